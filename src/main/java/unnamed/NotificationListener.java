/*
 * Single-method callback interface that passes an int progress value.
 */
package unnamed;

public interface NotificationListener {

    public void onNotification(int progress);
}
