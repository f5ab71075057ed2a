/*
 * A page over one stored record (context) that has two states. State 1 shows the record's date,
 * address and message with an options menu chosen by mode. State 2 shows a CheckableMenu of roster
 * contacts whose rows line up by index with the contacts vector; it is used to forward the
 * message, edit a group's members or pick room invitees. closeMenu builds the items for the
 * current state, and switching states calls updateMenuState, updateMidHint and resetScreen in that
 * order. Soft keys and dialog callbacks then send, save, invite or navigate, while the type-ahead
 * callbacks move the selection and shrink the viewport while the popup is shown.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ContactListPage extends ListScreen implements TypeAheadListener, StatusDialogListener {
    /**
     * The selection list of state 2; null until state 2 is first built, and it stays null when
     * getRosterContacts returns null.
     */
    private CheckableMenu list;
    /**
     * The contact of the last action chosen through ids 11 to 14, handed to the
     * ContactActionRunner.
     */
    private RosterItem selectedContact;
    /**
     * Contacts shown in state 2 after filtering; element i is row i of the list, which the send,
     * save and invite loops rely on.
     */
    private Vector contacts;
    private ChatMessage context;
    /**
     * Record kind; it picks the title format, the option set, the source of the message and the
     * screen shown when leaving.
     */
    private int mode;
    private int returnScreen = -1;
    /**
     * Text sent to each checked contact in state 2; it is set while state 1 is built.
     */
    private String message;
    /**
     * When true, the right soft key in state 1 goes back instead of opening a numbered screen.
     */
    private boolean inviteMode;
    // 1: details view, 2: checkable contact selection list
    private int state;
    // The group whose members state 2 edits (openGroup), or null.
    private BuddyGroup group;
    // The contacts to invite to the group's chat room (runAction 11), or null.
    private RosterItem[] invitees;

    public boolean handleKey(int keyCode, int type) {
        return false;
    }

    public boolean canWrap() {
        if (this.state == 1) {
            return false;
        }
        return true;
    }

    /**
     * Looks up the typed code among the list's numbered lines; -1 means no match and leaves the
     * selection unchanged.
     */
    public synchronized void onTypedText(String id) {
        if (this.list != null) {
            String[] data = this.list.getNumberedLines();
            if (data != null) {
                int index = ChatMessage.lookupCode(data, id);
                if (index != -1) {
                    this.list.setSelectedIndex(index);
                    this.list.ensureSelectedVisible();
                    app.repaint();
                }
            }
        }
    }

    public synchronized void onStart() {
        // Shrinks the viewport by the popup height while typing; onFinish adds the same amount
        // back, so the two calls must come in pairs or the list height drifts.
        this.viewportHeight -= this.popup.getHeight();
        if (this.list != null) {
            this.list.setViewHeight(this.viewportHeight);
        }
    }

    public synchronized void onFinish() {
        this.viewportHeight += this.popup.getHeight();
        if (this.list != null) {
            this.list.setViewHeight(this.viewportHeight);
            // Scrolls back to the top before ensureSelectedVisible, so the selection is placed
            // against the restored height.
            this.list.setScrollOffset(0);
            this.list.ensureSelectedVisible();
        }
    }

    public void onMenuRequested() {
    }

    public void paintOverlay(Graphics g) {
    }

    /**
     * A returnScreen of -1 means "use screen 8" when leaving through the right soft key, and the
     * record's own list (its mode) after leftKeyPressed.
     */
    public ContactListPage(int mode, ChatMessage model, int returnScreen) {
        this(mode, model, false);
        this.returnScreen = returnScreen;
    }

    /**
     * Starts in state 1; the other constructors call this one and then change the state or
     * returnScreen.
     */
    public ContactListPage(int mode, ChatMessage model, boolean isInvite) {
        this.mode = mode;
        this.context = model;
        this.state = 1;
        this.inviteMode = isInvite;
        updateMidHint();
        updateMenuState();
    }

    /**
     * A group's members (openGroup 1): the selection list with the group's contacts checked; Save
     * moves the contacts checked into the group, and those unchecked out of it.
     */
    public ContactListPage(BuddyGroup group) {
        // The record is a ChatMessage made from the group name. Mode 5 has no option set in
        // closeMenu, and the title there becomes the group name.
        this(5, new ChatMessage(group.name, group.name, ""), true);
        this.group = group;
        this.state = 2;
        updateMidHint();
        updateMenuState();
    }

    /**
     * The contacts to pick from for the group chat's room (runAction 11): Invite invites those
     * checked.
     */
    public ContactListPage(BuddyGroup group, RosterItem[] invitees) {
        this(group);
        this.invitees = invitees;
    }

    private void updateMidHint() {
        switch (this.state) {
            case 1:
                this.showMidHint = false;
                return;
            case 2:
                this.showMidHint = true;
                return;
            default:
                return;
        }
    }

    /**
     * The popup is created the first time state 2 is shown; after that it is only enabled or
     * disabled, never replaced.
     */
    private void updateMenuState() {
        switch (this.state) {
            case 2:
                if (this.popup == null) {
                    this.popup = new MenuItem(1, this.font, this.softKeyHeight, this);
                }
                this.popup.setEnabled(true);
                return;
            default:
                if (this.popup != null) {
                    this.popup.setEnabled(false);
                    return;
                }
                return;
        }
    }

    public int getContentHeight() {
        // In state 2 the list scrolls itself, so the height and offset come from it; with no list
        // both are 0.
        if (this.state != 2) {
            return super.getContentHeight();
        }
        if (this.list != null) {
            return this.list.getContentHeight();
        }
        return 0;
    }

    public int getScrollOffset() {
        if (this.state != 2) {
            return super.getScrollOffset();
        }
        if (this.list != null) {
            return this.list.getScrollOffset();
        }
        return 0;
    }

    /**
     * Checked in this order: invitees, then group, then the forwarding selection; in state 1
     * without a group nothing happens.
     */
    public void onLeftSoftKey() {
        if (this.invitees != null) {
            invite();
            return;
        }
        if (this.group != null) {
            saveMembers();
            return;
        }
        if (this.state == 2) {
            // Without contacts there is no list, or one without items: nothing is selected.
            if (this.list != null && this.list.countChecked() != 0) {
                boolean[] selected = this.list.getChecked();
                for (int i = 0; i < selected.length; i++) {
                    if (selected[i]) {
                        RosterItem contact = (RosterItem) this.contacts.elementAt(i);
                        // Sends the same message once per checked contact; row i maps to element i
                        // of contacts.
                        app.getConnection().sendMessage(contact.jid, this.message);
                    }
                }
                // The result dialog has this page as its listener, so its key and timeout handlers
                // decide where to go next.
                app.showDialog(2, null, ChatMessage.getText(RosterScreen.MESSAGES_SENT), this);
                return;
            }
            app.showDialog(2, null, ChatMessage.getText(RosterScreen.NOTHING_SELECTED), this);
        }
    }

    /**
     * A contact checked that is not in the group is moved into it (its only group); a member
     * unchecked leaves it (with no group left, it goes to the default group). The server's roster
     * push puts them in their groups.
     */
    private void saveMembers() {
        // Example: for group "Work", a checked non-member gets groups {"Work"}, and an unchecked
        // member of {"Work","Home"} gets {"Home"}. Rows that already match are skipped, so only
        // changes are sent.
        boolean[] selected = this.list != null ? this.list.getChecked() : null;
        Vector members = this.group.getContacts();
        for (int i = 0; selected != null && i < selected.length; i++) {
            RosterItem c = (RosterItem) this.contacts.elementAt(i);
            String[] groups = null;
            if (selected[i] && !members.contains(c)) {
                groups = new String[] {this.group.name};
            } else if (!selected[i] && members.contains(c)) {
                Vector rest = new Vector();
                // An unchecked member whose groups array is null is sent an empty array.
                for (int j = 0; c.groups != null && j < c.groups.length; j++) {
                    if (!c.groups[j].equals(this.group.name)) {
                        rest.addElement(c.groups[j]);
                    }
                }
                groups = new String[rest.size()];
                rest.copyInto(groups);
            } else {
                continue;
            }
            app.getConnection().updateRosterItem(c.jid, c.getDisplayName(), 0, groups);
        }
        app.goBack();
    }

    /**
     * The contacts checked are invited to the group's chat room, all in one message.
     */
    private void invite() {
        boolean[] selected = this.list.getChecked();
        Vector jids = new Vector();
        for (int i = 0; selected != null && i < selected.length; i++) {
            if (selected[i]) {
                jids.addElement(((RosterItem) this.contacts.elementAt(i)).jid);
            }
        }
        String[] to = new String[jids.size()];
        jids.copyInto(to);
        // With nothing checked, no invitation is sent, but the page still goes back.
        if (to.length > 0) {
            app.getConnection().inviteToRoom(this.group.name, to);
        }
        app.goBack();
    }

    public void closeMenu() {
        // Mode 3 uses the missed-call title format and every other mode the from-format; both are
        // cut to the screen width with a suffix. A group replaces the title with its name.
        String title = mode != 3 ?
                ChatMessage.truncateWithSuffix(this.titleFont, this.width, ChatMessage.formatMessage(RosterScreen.FROM_TITLE_FORMAT, this.context.displayName)) :
                ChatMessage.truncateWithSuffix(this.titleFont, this.width, ChatMessage.formatMessage(RosterScreen.MISSED_CALL_TITLE_FORMAT, this.context.displayName));
        if (group != null) {
            title = ChatMessage.truncateWithSuffix(this.titleFont, this.width, group.name);
        }
        setTitle(title);
        MenuItem[] recordOptions;
        switch (this.state) {
            case 1:
                addItem(new TextItem(0, 20, 4, 0, 2, 2, this, new StringBuffer().append(this.context.dateText).append(" ").append(this.context.address).toString(), this.titleFont));
                // Mode 4 builds the message from the display name. Mode 7 keeps whatever message
                // is already set. All other modes take it from getRecordField for this mode
                // and requestId.
                if (mode == 4 || mode == 7) {
                    if (mode == 4) {
                        message = ChatMessage.formatMessage(RosterScreen.VOICE_MESSAGE_FORMAT, context.displayName);
                    }
                } else {
                    this.message = ChatMessage.getRecordField(mode, this.context.requestId);
                }
                if (this.message != null) {
                    addItem(new TextItem(0, 20, 8, 4, 2, 2, this, this.message, this.font));
                }
                recordOptions = null;
                // Option ids: 1 opens the contact submenu, 2 switches to the selection state and 3
                // asks to confirm deletion; modes other than 1 to 4 get no options.
                switch (this.mode) {
                    case 1:
                        recordOptions = new MenuItem[4];
                        recordOptions[0] = new MenuItem(1, ChatMessage.getText(RosterScreen.CONTACT_OPTIONS), null, true, true);
                        recordOptions[1] = new MenuItem(2, ChatMessage.getText(RosterScreen.FORWARD_OPTION));
                        recordOptions[2] = new MenuItem(false);
                        recordOptions[3] = new MenuItem(3, ChatMessage.getText(RosterScreen.DELETE_OPTION));
                        break;
                    case 2:
                        recordOptions = new MenuItem[3];
                        recordOptions[0] = new MenuItem(2, ChatMessage.getText(RosterScreen.FORWARD_OPTION));
                        recordOptions[1] = new MenuItem(false);
                        recordOptions[2] = new MenuItem(3, ChatMessage.getText(RosterScreen.DELETE_OPTION));
                        break;
                    case 3:
                        recordOptions = new MenuItem[1];
                        recordOptions[0] = new MenuItem(3, ChatMessage.getText(RosterScreen.DELETE_OPTION));
                        break;
                    case 4:
                        recordOptions = new MenuItem[3];
                        recordOptions[0] = new MenuItem(1, ChatMessage.getText(RosterScreen.CONTACT_OPTIONS), null, true, true);
                        recordOptions[1] = new MenuItem(false);
                        recordOptions[2] = new MenuItem(3, ChatMessage.getText(RosterScreen.DELETE_OPTION));
                        break;
                }
                setMenuOptions(recordOptions);
                break;
            case 2:
                this.contacts = app.getRosterContacts(false);
                // When invitees are given, they replace the roster contacts in a new Vector, so
                // the filtering below never changes the invitees array.
                if (invitees != null) {
                    this.contacts = new Vector();
                    for (int i = 0; i < invitees.length; i++) {
                        this.contacts.addElement(invitees[i]);
                    }
                }
                if (this.contacts != null) {
                    int i = 0;
                    this.list = new CheckableMenu(this.width, this.viewportHeight, 4, this, 1, this.font);
                    addItem(this.list);
                    this.list.setHeader(ChatMessage.getText(RosterScreen.CONTACT_LIST_HEADER), this.font);
                    if (group != null) {
                        // This header replaces the one set just above.
                        this.list.setHeader(ChatMessage.getText(invitees != null ? RosterScreen.TXT_INVITE : RosterScreen.TEXT_4037), this.font);
                    }
                    // Removes in place and advances i only when a contact is kept; contacts
                    // matching context.body and contacts of any other protocol are dropped.
                    while (i < this.contacts.size()) {
                        RosterItem c = (RosterItem) this.contacts.elementAt(i);
                        if (!c.matchesJid(this.context.body) && c.protocol.equals("nimbuzz")) {
                            i++;
                        } else {
                            this.contacts.removeElementAt(i);
                        }
                    }
                    if (this.contacts.size() > 0) {
                        String[] items = new String[this.contacts.size()];
                        for (int rowIndex = 0; rowIndex < this.contacts.size(); rowIndex++) {
                            items[rowIndex] = ((RosterItem) this.contacts.elementAt(rowIndex)).label;
                        }
                        // Rows are the contacts' labels in the same order, which keeps index i of
                        // the list and of contacts in step.
                        this.list.setItems(items);
                        setLeftText(ChatMessage.getText(RosterScreen.SEND));
                        if (group != null) {
                            for (int rowIndex = 0; rowIndex < this.contacts.size(); rowIndex++) {
                                // Pre-checks the group's current members so that saveMembers can
                                // tell who was added or removed.
                                this.list.setChecked(rowIndex, group.getContacts().contains(this.contacts.elementAt(rowIndex)));
                            }
                            setLeftText(ChatMessage.getText(invitees != null ? RosterScreen.TXT_INVITE : RosterScreen.SAVE_COMMAND));
                        }
                    } else {
                        // The list was already added but has no items, so this text is shown with
                        // it and the middle hint is turned off.
                        addItem(new TextItem(0, 20, 8, 0, 2, 2, this, ChatMessage.getText(RosterScreen.NO_CONTACTS), this.font));
                        this.showMidHint = false;
                    }
                } else {
                    addItem(new TextItem(0, 20, 8, 0, 2, 2, this, ChatMessage.getText(RosterScreen.NO_CONTACTS), this.font));
                    this.showMidHint = false;
                }
                // State 2 has no options menu.
                setMenuOptions(null);
                break;
        }
        // Both states end with Back on the right soft key.
        setRightText(ChatMessage.getText(RosterScreen.BACK));
    }

    public void onOptionChosen(MenuItem item) {
        // Id 1 builds a four-item submenu for the session's contact. If the contact is not in the
        // roster, a temporary RosterItem is made from context.body and displayName.
        switch (item.id) {
            case 1:
                RosterItem c = this.app.findContact(this.context.body);
                if (c == null) {
                    c = new RosterItem(this.context.body, this.context.displayName, null, null, 0, null);
                }
                boolean sendFileEnabled = c.hasVoiceFeature();
                String s = ChatMessage.getText(RosterScreen.CHAT_OPTION);
                boolean hasOpenChat = false;
                ChatsScreen chatsScreen = this.app.getChatsScreen();
                // If the chats screen already holds this contact, the chat entry reads as going to
                // the chat; its enabled flag comes from isReachable given that fact.
                if (chatsScreen != null) {
                    hasOpenChat = chatsScreen.containsItem(c);
                    if (hasOpenChat) {
                        s = ChatMessage.getText(RosterScreen.GO_TO_CHAT_OPTION);
                    }
                }
                MenuItem[] contactActions = new MenuItem[4];
                contactActions[0] = new MenuItem(12, s, null, c.isReachable(hasOpenChat), false);
                contactActions[1] = new MenuItem(11, ChatMessage.getText(RosterScreen.SEND_FILE_OPTION), null, sendFileEnabled, false);
                contactActions[2] = new MenuItem(13, ChatMessage.getText(RosterScreen.FREE_CALL_OPTION), null, c.isNimbuzzConnected(), false);
                contactActions[3] = new MenuItem(14, ChatMessage.getText(RosterScreen.BUZZ_OPTION), null, c.isNimbuzzAccepted(), false);
                openSubmenu(contactActions, item, c.label);
                return;
            case 2:
                // Enters the selection state and rebuilds the page, updating the popup and mid
                // hint before resetScreen.
                this.state = 2;
                updateMenuState();
                updateMidHint();
                resetScreen();
                return;
            case 3:
                // Opens the confirmation dialog with this page as its listener; leftKeyPressed
                // handles the answer.
                this.app.showDialog(7, null, ChatMessage.getText(RosterScreen.DISMISS_CONFIRM), this);
                return;
            // Ids 11 to 14 share one step: resolve the contact and reset the feedback screen
            // before a mode is picked. The mapping is 11 to mode 3, 12 to mode 1, 13 to mode 2
            // (which also sets pendingPrompt to 3), and 14 to mode 4.
            case 11:
            case 12:
            case 13:
            case 14:
                RosterItem targetContact = this.app.findContact(this.context.body);
                if (targetContact == null) {
                    targetContact = new RosterItem(this.context.body, this.context.displayName, null, null, 0, null);
                }
                this.selectedContact = targetContact;
                this.app.getContactActionRunner().setContact(this.selectedContact);
                this.app.getContactActionRunner().reset();
                switch (item.id) {
                    case 11:
                        ContactActionRunner.setMode(3);
                        this.app.getContactActionRunner().perform();
                        return;
                    case 12:
                        ContactActionRunner.setMode(1);
                        this.app.getContactActionRunner().perform();
                        return;
                    case 13:
                        this.pendingPrompt = 3;
                        ContactActionRunner.setMode(2);
                        this.app.getContactActionRunner().perform();
                        return;
                    case 14:
                        ContactActionRunner.setMode(4);
                        this.app.getContactActionRunner().perform();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public void onRightSoftKey() {
        // Group pages always just go back.
        if (this.group != null) {
            this.app.goBack();
            return;
        }
        if (this.state != 2) {
            if (!this.inviteMode) {
                // A returnScreen of -1 falls back to screen 8.
                if (this.returnScreen == -1) {
                    this.app.showScreen(8);
                    return;
                } else {
                    this.app.showScreen(this.returnScreen);
                    return;
                }
            } else {
                this.app.goBack();
                return;
            }
        }
        // From the selection state, Back returns to the details state and rebuilds it.
        this.state = 1;
        updateMenuState();
        updateMidHint();
        resetScreen();
    }

    /**
     * Status 2 navigates without touching the store. Any other status first deletes the stored
     * entry for this mode and requestId, then shows returnScreen or the list of this mode.
     */
    public void leftKeyPressed(int dialogMode) {
        if (dialogMode == 2) {
            // In state 2 the list for this mode is shown; otherwise the home screen is.
            if (this.state == 2) {
                this.app.showScreen(this.mode);
            } else {
                this.app.showHome();
            }
        } else {
            // Deletes the entry before navigating, whichever screen follows.
            ChatMessage.deleteFromStore(this.mode, this.context.requestId);
            if (this.returnScreen != -1) {
                this.app.showScreen(this.returnScreen);
            } else {
                this.app.showScreen(this.mode);
            }
        }
    }

    /**
     * In the selection state, mode 3 stays on this page. Every other case navigates away.
     * onDialogTimeout behaves identically.
     */
    public void rightKeyPressed(int dialogMode) {
        if (this.state == 2) {
            if (this.mode != 3) {
                this.app.showScreen(this.mode);
            }
        } else {
            this.app.showHome();
        }
    }

    public void onDialogTimeout(int dialogMode) {
        if (this.state == 2) {
            if (this.mode != 3) {
                this.app.showScreen(this.mode);
            }
        } else {
            this.app.showHome();
        }
    }
}
