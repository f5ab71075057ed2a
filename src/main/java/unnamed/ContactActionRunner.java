package unnamed;

/**
 * Runs the action that a contact or group menu entry picks for the selected item: the entry sets
 * the mode, then perform() runs it. Mode 1 opens the chat with the contact or the group, 2 calls
 * the contact or the group's available contacts, 3 sends them a camera picture and 4 writes the
 * contact a buzz.
 */
public class ContactActionRunner {

    private static int mode;
    private final MainController app;
    private Object item;

    public ContactActionRunner(MainController app) {
        this.app = app;
    }

    public static void setMode(int newMode) {
        mode = newMode;
    }

    public void setItem(Object item) {
        this.item = item;
    }

    public void setContact(RosterItem contact) {
        setItem(contact);
    }

    /**
     * Forgets the action picked earlier. The item stays: the contact list sets its payload (the
     * item) just before it clears its selection, for the entries of the menu it opens next.
     */
    public void clear() {
        mode = 0;
    }

    /** Forgets the call targets of an earlier action. */
    public void reset() {
        app.setCallTargets(null);
    }

    public void perform() {
        switch (mode) {
        case 1:
            // A group's chat that is not open yet enters its room (the group's name), which the
            // controller makes and invites the group's available contacts to (onRoomPresence).
            if (item instanceof BuddyGroup && app.getChatsScreen().findItemByName(((BuddyGroup) item).name) == null) {
                app.getSession().enterRoom(((BuddyGroup) item).name, app.getAccount().nickname, true, null);
            }
            app.getChatsScreen().setSelectedItem(item);
            app.showScreen(app.getChatsScreen());
            break;
        case 2:
            app.startCall(targets());
            break;
        case 4:
            app.runAction(32, (TextEntryListener) null, false, new RosterItem[] {(RosterItem) item}, (RosterItem) null, 0L);
            break;
        case 3:
            // A camera picture, shown as a thumbnail to send to the contact or the group.
            byte[] picture = ThumbnailScreen.takePicture(app);
            if (picture != null) {
                new ThumbnailScreen(picture, targets());
            }
            break;
        default:
            break;
        }
    }

    /** The contact, or the group's available contacts. */
    private RosterItem[] targets() {
        return item instanceof BuddyGroup ? ((BuddyGroup) item).getAvailableContacts() : new RosterItem[] {(RosterItem) item};
    }
}
