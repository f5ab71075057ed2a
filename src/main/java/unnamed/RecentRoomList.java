package unnamed;

import java.util.Vector;

/**
 * Keeps at most five contacts, most recent first, with no two entries whose names match.
 */
public class RecentRoomList extends ContactListGroup
{
	private Vector items = new Vector(5);

	public int getEntryCount()
	{
		return items.size();
	}

	public void clear()
	{
		items.removeAllElements();
	}

	public void clearUnread()
	{
		headerRow = 0;
	}

	/**
	 * The number of rooms kept (the contact list's Chat rooms entry enables its menu by it).
	 */
	public int getUnreadCount()
	{
		return items.size();
	}

	public void add(Object o)
	{
		int size = items.size();
		ChatRoom t = (ChatRoom)o;

		// An existing entry with the same name is removed first, so re-adding a contact moves it
		// to the front instead of duplicating it.
		if(size > 0)
		{
			for(int i = 0; i < size; i++)
			{
				ChatRoom c = (ChatRoom)items.elementAt(i);
				if(c.matches(t))
				{
					items.removeElement(c);
					size--;
					break;
				}
			}
		}

		// Items are cached in descending order, most recent entries first
		if(size == 5)
		{
			// Drops the oldest entry so the list never exceeds five.
			items.removeElementAt(4);
		}
		items.insertElementAt(t, 0);
	}

	/**
	 * Case-insensitive name match; returns null when nothing matches.
	 */
	public ChatRoom findByName(String name)
	{
		ChatRoom t = null;

		if(items != null)
		{
			int size = getEntryCount();
			for(int i = 0; i < size; i++)
			{
				t = (ChatRoom)items.elementAt(i);
				if(t.name.toLowerCase().equals(name.toLowerCase()))
				{
					break;
				}
				t = null;
			}
		}
		return t;
	}

	public void setAll(Object[] o)
	{
		items.removeAllElements();
		int size = o.length;
		if(size > 5)
		{
			size = 5;
		}
		for(int i = 0; i < size; i++)
		{
			// Inserting at index 0 reverses the order: {a, b, c} is stored as c, b, a.
			items.insertElementAt(o[i], 0);
		}
	}

	public ChatRoom[] toArray()
	{
		int size = getEntryCount();
		if(size > 0)
		{
			ChatRoom[] t = new ChatRoom[size];
			items.copyInto(t);
			return t;
		}
		// An empty list yields null rather than an empty array.
		return null;
	}

	public Vector getItems()
	{
		return items;
	}

	public RecentRoomList(String name)
	{
		super(name);
		// The menu's Collapse and Expand entries name it.
		this.name = name;
	}
}
