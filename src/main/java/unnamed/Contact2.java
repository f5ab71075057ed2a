package unnamed;

public class Contact2
{
	public String name;
	private ChatMessage chat;

	public String status = "none";

	public String note = "none";

	public boolean active;

	public boolean flagged;

	/**
	 * getChat returns null until this has been called.
	 */
	public void initChat()
	{
		chat = new ChatMessage(this);
	}

	/**
	 * Exact, case-sensitive name comparison; contact must be non-null.
	 */
	public boolean matches(Contact2 contact)
	{
		return name.equals(contact.name);
	}

	public ChatMessage getChat()
	{
		return chat;
	}

	public Contact2(String name)
	{
		this.name = name;
	}
}
