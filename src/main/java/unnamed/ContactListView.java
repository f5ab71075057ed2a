package unnamed;

import java.util.Vector;

/**
 * The view of the roster that the session keeps up to date (set with setContactListView): it is handed
 * the groups to show, told when a contact or the whole list changed, and, as a NotificationListener,
 * told which kind of notification arrived (onNotification).
 */
public interface ContactListView extends NotificationListener {
    void addContacts(Vector groups);

    void refreshContact(RosterItem contact);

    void refreshList();
}
