package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A list to pick one entry from. Without a listener it lists the records of a record store
 * (openInbox and openRecordList: 1 and 8 the received messages, 2 the saved ones, 3 missed calls
 * and buzzes, 4 voicemail, 6 outgoing messages, 7 outgoing calls); the record picked opens its
 * details (ContactListPage), and an unread one is marked read. List 5 holds no records: it lists
 * the waiting authorization requests, and the one picked opens its Yes/No dialog. With a listener it lists the
 * message templates (openPicker and startLookup): the list closes and the template picked goes to
 * the listener, or null when the list is left. Templates are added through the text box and deleted from the menu.
 */
public class RecordListScreen extends ListScreen implements TextEntryListener {
    private final int store;
    private final MessageListener listener;
    private Vector entries;

    public RecordListScreen(int store, MessageListener listener) {
        this.store = store == 8 ? 1 : store;
        this.listener = listener;
    }

    public void closeMenu() {
        String title;
        if (listener == null) {
            entries = store == 5 ? MainController.getAuthRequests() : ChatMessage.loadRecords(store, false);
            title = ChatMessage.getText(store == 5 ? RosterScreen.TEXT_575 : store == 2 ? RosterScreen.TEXT_4028 : store == 3 ? RosterScreen.TEXT_4029
                    : store == 4 ? RosterScreen.TEXT_4049 : store == 6 ? RosterScreen.TEXT_4074
                    : store == 7 ? RosterScreen.TEXT_4092 : RosterScreen.TEXT_4027);
        } else {
            entries = ChatMessage.loadTemplates();
            title = ChatMessage.getText(RosterScreen.TEXT_8001);
            setMenuOptions(new MenuItem[] {new MenuItem(1, ChatMessage.getText(RosterScreen.TEXT_8002)),
                    new MenuItem(2, ChatMessage.getText(RosterScreen.TEXT_8003))});
        }
        setTitle(ChatMessage.truncateWithSuffix(titleFont, width, title));
        if (entries == null) {
            entries = new Vector();
        }
        for (int i = 0; i < entries.size(); i++) {
            ChatMessage entry = store == 5 ? null : (ChatMessage) entries.elementAt(i);
            String text = store == 5 ? ((RosterItem) entries.elementAt(i)).getLabel() : listener != null ? entry.sessionId
                    : entry.displayName + " " + entry.dateText + " " + entry.address;
            if (store == 4) {
                // A voice message's length in seconds, kept as its record's text.
                text += " " + ChatMessage.formatMessage(RosterScreen.TEXT_13007, ChatMessage.getRecordField(4, entry.requestId));
            }
            addItem(new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font, null, null, null, text));
        }
        setRightText(ChatMessage.getText(RosterScreen.BACK));
    }

    /** Fire picks the entry in focus. */
    public void onMenuRequested() {
        if (focusIndex < 0 || focusIndex >= entries.size()) {
            return;
        }
        if (store == 5) {
            app.openContactDetails(1, (RosterItem) entries.elementAt(focusIndex), true);
            return;
        }
        ChatMessage entry = (ChatMessage) entries.elementAt(focusIndex);
        if (listener != null) {
            app.goBack();
            listener.onMessagePicked(entry);
            return;
        }
        app.showRecord(store, entry, false);
        if (!entry.busy) {
            ChatMessage.markRecordRead(store, entry.requestId, true);
            if (store == 3) {
                // A buzz read here is read on the server too, as from its notice.
                app.getConnection().markBuzzRead(entry.password);
            }
        }
    }

    public void onRightSoftKey() {
        app.goBack();
        if (listener != null) {
            listener.onMessagePicked(null);
        }
    }

    /**
     * Menu 1 asks for a new template's text, 2 deletes the template in focus. The text box is not
     * the controller's text box: that one may be the message the template is picked for.
     */
    public void onOptionChosen(MenuItem item) {
        if (item.id == 1) {
            app.getDisplay().setCurrent(new MessageBox(ChatMessage.getText(RosterScreen.TEXT_7501), null, 250, 0, app, null, this, false, null, null, false));
        } else if (item.id == 2 && focusIndex >= 0 && focusIndex < entries.size()) {
            ChatMessage.deleteTemplate((ChatMessage) entries.elementAt(focusIndex));
            resetScreen();
        }
    }

    /** The new template's text (null when cancelled) is stored and the list shown again. */
    public void onTextEntered(String text) {
        if (text != null && text.length() > 0) {
            ChatMessage.saveTemplate(new ChatMessage(text, text, -1));
        }
        resetScreen();
    }

    public boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    public void paintOverlay(Graphics graphics) {
    }
}
