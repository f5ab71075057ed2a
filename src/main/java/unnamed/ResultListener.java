package unnamed;

/**
 * Callbacks around a task that reports text: start, messages, then finish.
 */
public interface ResultListener {
    void onStart();

    void onMessage(String textstring);

    void onFinish();
}
