/*
 * Holds a chat room's name, the user's own role and affiliation there (both start as "none"), and
 * a ChatMessage created only by initChat.
 */
package unnamed;

public class ChatRoom
{
	public String name;
	private ChatMessage chat;

	public String ownRole = "none";

	public String ownAffiliation = "none";

	public boolean active;

	public boolean roomConfigured;

	public void initChat()
	{
		chat = new ChatMessage(this);
	}

	public boolean matches(ChatRoom contact)
	{
		return name.equals(contact.name);
	}

	public ChatMessage getChat()
	{
		return chat;
	}

	public ChatRoom(String name)
	{
		this.name = name;
	}
}
