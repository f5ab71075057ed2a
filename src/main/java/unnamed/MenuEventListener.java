/*
 * Callbacks for a menu selection and the overlay's left and right keys.
 */
package unnamed;

public interface MenuEventListener
{
	abstract void onSelect(MenuItem item);
	abstract void onOverlayLeftKey(int index);
	abstract void onOverlayRightKey(int level);
}
