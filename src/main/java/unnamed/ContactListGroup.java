/*
 * Abstract titled group of entries whose subclasses supply the count; createHandle builds a
 * ListScreen bound to it, and getHandle returns null before that.
 */
package unnamed;

public abstract class ContactListGroup {

	public boolean expanded;
	public String title;
	public int headerRow;
	public String name;
	public abstract int getEntryCount();
	
	private ListScreen handle;
	
	public void createHandle() {
		handle = new ListScreen(this);
	}
	
	public ListScreen getHandle() {
		return handle;
	}

	/**
	 * Returns headerRow as it stands; no separate tally is kept.
	 */
	public int getUnreadCount() {
		return headerRow;
	}
	
	public ContactListGroup(String title) {
		this.title = title;
	}
}
