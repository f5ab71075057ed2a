package unnamed;

/**
 * Receives the result of a text entry (MessageBox): the entered text, or null when the entry was
 * cancelled.
 */
public interface TextEntryListener {
    void onTextEntered(String text);
}
