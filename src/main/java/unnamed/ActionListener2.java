package unnamed;

/**
 * Receives the result of a text entry (MessageBox): the entered text, or null when the entry was
 * cancelled.
 */
public interface ActionListener2 {
    void onTextEntered(String text);
}
