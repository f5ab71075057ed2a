/*
 * Callbacks for a typing session: a start, typed text and a finish.
 */
package unnamed;

public interface TypeAheadListener {
    void onStart();

    void onTypedText(String textstring);

    void onFinish();
}
