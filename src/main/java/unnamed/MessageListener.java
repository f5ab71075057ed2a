/*
 * Single-method callback interface that hands over a ChatMessage.
 */
package unnamed;

public interface MessageListener {
    public void onMessagePicked(ChatMessage chatMessage);
}
