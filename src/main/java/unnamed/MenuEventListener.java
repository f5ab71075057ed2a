package unnamed;

/**
 * Receives item selection, index change and level change notifications.
 */
public interface MenuEventListener
{
	abstract void onSelect(MenuItem item);
	abstract void onIndex(int index);
	abstract void onLevel(int level);
}
