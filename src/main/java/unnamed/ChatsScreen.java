/*
 * Keeps the list of open chats (contacts, buddy groups and rooms) in one ChatPanel and adds
 * status, typing and membership notices to it as callbacks arrive. Every menu choice goes through
 * onOptionChosen, which records its id in lastAction. The room user list and the moderation lists
 * are requested from the chat service with this screen as listener. onStanzaReceived stores the
 * returned names in serviceNames and changes mode, and then onMenuRequested or onLeftSoftKey act
 * on the selected name. onRefresh rebuilds the menu and soft key labels after almost every change,
 * and in mode 1 the scroll methods allow for the panel's tab strip.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Chat screen with three modes: the open chats list, a room's user list, and a moderation user
 * list for one room. Room and moderation replies arrive through onStanzaReceived, and closeMenu
 * rebuilds the screen for whichever mode is current.
 */
public class ChatsScreen extends ListScreen
        implements TextEntryListener, ServerStanzaListener, StatusDialogListener, MessageListener {
    /**
     * Created anew by closeMenu for modes 2 and 3 and filled from serviceNames. Its selected index
     * picks the user name that onMenuRequested, actions 11, 12 and 14, and onLeftSoftKey act on.
     */
    private CheckableMenu optionList;
    /**
     * User names from the last room or moderation reply. A null reply leaves the mode unchanged.
     * It is read by the optionList index, so both must come from the same reply.
     */
    private String[] serviceNames;
    // 1: open chats, 2: room user list, 3: moderation user list
    private int mode = 1;
    /**
     * The id of the last chosen action, kept after the menu closes. onRefresh uses it to label the
     * left key in modes 2 and 3, and onLeftSoftKey uses it to pick the command. Example: after
     * action 16 and its reply, mode 3 shows the ban label and the left key calls banUser.
     */
    private int lastAction;
    /**
     * Created once by closeMenu in mode 1 and reused afterwards, so open chats survive trips to
     * the user lists. Most methods dereference it, so closeMenu must have run in mode 1 first.
     */
    private ChatPanel itemList;
    /**
     * Set by the room users action and the moderation actions. It names the room in the mode 2
     * header and in every moderation command.
     */
    private String roomName;

    /**
     * Draws nothing over the list.
     */
    public void paintOverlay(Graphics graphics) {
    }

    /**
     * The menu entries depend on the kind of chat selected, so the menu is rebuilt after
     * selecting.
     */
    public void setSelectedItem(Object item) {
        this.itemList.selectChat(item);
        this.onRefresh();
    }

    /**
     * Drops the contact's STATUS notice and rebuilds the menu.
     */
    public void clearStatus(RosterItem contact) {
        this.itemList.removeTagged(contact, "STATUS");
        this.onRefresh();
    }

    /**
     * The notice goes under the STATUS tag, so clearStatus can later remove it by that tag.
     */
    public void appendStatus(RosterItem contact) {
        this.itemList.appendTagged(contact, "STATUS", ChatMessage.formatMessage(RosterScreen.TXT_STATUS_CHANGED, contact.label));
        this.onRefresh();
    }

    /**
     * The contact is added to the group's entry only if absent, but the joined notice is always
     * appended, so a repeated call posts a second notice. Unlike the status methods, the menu is
     * not rebuilt.
     */
    public void addGroupEntry(BuddyGroup group, RosterItem contact) {
        this.itemList.addEntryIfAbsent(group, contact);
        this.itemList.appendTagged(group, "GROUP", ChatMessage.formatMessage(RosterScreen.TXT_GROUP_MEMBER_JOINED, contact.label));
    }

    /**
     * Removes the contact from the entry and appends a left notice under GROUP, without rebuilding
     * the menu.
     */
    public void removeGroupEntry(Object item, RosterItem contact) {
        this.itemList.removeEntry(item, contact);
        this.itemList.appendTagged(item, "GROUP", ChatMessage.formatMessage(RosterScreen.TXT_GROUP_MEMBER_LEFT, contact.label));
    }

    /**
     * The five room notice methods differ only in their message template. Each appends under the
     * GROUP tag and none rebuilds the menu.
     */
    public void appendGroupNotice(ChatRoom room, String text) {
        this.itemList.appendTagged(room, "GROUP", ChatMessage.formatMessage(RosterScreen.TXT_ROOM_NOTICE, text));
    }

    public void appendGroupJoin(ChatRoom room, String text) {
        this.itemList.appendTagged(room, "GROUP", ChatMessage.formatMessage(RosterScreen.TXT_ROOM_USER_JOINED, text));
    }

    public void appendGroupLeave(ChatRoom room, String text) {
        this.itemList.appendTagged(room, "GROUP", ChatMessage.formatMessage(RosterScreen.TXT_ROOM_USER_LEFT, text));
    }

    public void appendGroupBan(ChatRoom room, String text) {
        this.itemList.appendTagged(room, "GROUP", ChatMessage.formatMessage(RosterScreen.TXT_ROOM_USER_BANNED, text));
    }

    public void appendGroupKick(ChatRoom room, String text) {
        this.itemList.appendTagged(room, "GROUP", ChatMessage.formatMessage(RosterScreen.TXT_ROOM_USER_KICKED, text));
    }

    /**
     * The old CHATSTATE notice is removed in every case, so any state other than 12 just clears
     * the typing line, while state 12 replaces it with a typing notice.
     */
    public void onChatState(RosterItem contact, int state) {
        this.itemList.removeTagged(contact, "CHATSTATE");
        if (state == 12) {
            this.itemList.appendTagged(contact, "CHATSTATE", ChatMessage.formatMessage(RosterScreen.TXT_TYPING, contact.label));
        }

    }

    /**
     * Null or empty text is dropped silently.
     */
    public void appendTaggedIfSet(Object item, String tag, String text) {
        if (text != null && text.length() > 0) {
            this.itemList.appendTagged(item, tag, text);
        }

    }

    /**
     * Unlike appendTaggedIfSet, text must not be null, because length is called on it directly.
     * Empty text is skipped.
     */
    public void appendMessageIfSet(Object item, String sender, String text, String extra) {
        if (text.length() > 0) {
            this.itemList.appendMessage(item, sender, text, null);
        }

    }

    /**
     * Echoes the user's own text in the panel, and callers run it before sending so the text shows
     * at once. Null or empty text is ignored.
     */
    public void showNotice(String text) {
        if (text != null && text.length() > 0) {
            this.itemList.appendNotice(text);
        }

    }

    /**
     * Opens the text entry dialog titled with the selected chat's name, with this screen as
     * listener, so the result comes back in onTextEntered.
     */
    private void openComposeDialog() {
        boolean canWrite = true;
        String name = null;
        if (this.itemList.getSelected() instanceof RosterItem) {
            RosterItem contact = (RosterItem)this.itemList.getSelected();
            // A contact in category 5 can be written to only on the protocol named in this test.
            // Otherwise canWrite becomes false and no dialog opens. onRefresh uses the same test
            // to decide whether the Write key is offered.
            if (contact != null && (contact.getCategory() != 5 || contact.protocol.equals("skype"))) {
                // Sends item type 12 to the contact before the composer opens, the same call
                // onOptionChosen makes for the smiley and quick message actions.
                app.getChatService().sendChatMessage(contact, null, 12, false);
            } else {
                canWrite = false;
            }

            // contact is never null here because the instanceof test passed, so name is always the
            // contact's label.
            name = contact.label;
        } else if (!(this.itemList.getSelected() instanceof BuddyGroup)) {
            if (this.itemList.getSelected() instanceof ChatRoom) {
                name = ((ChatRoom)this.itemList.getSelected()).name;
            }
        } else {
            // The dialog title uses a group's title, while sending uses its name.
            name = ((BuddyGroup)this.itemList.getSelected()).title;
        }

        if (canWrite) {
            // The last argument offers emoticon images only when ChatMessage has them.
            app.showDialog(null, this, ChatMessage.formatMessage(RosterScreen.TXT_COMPOSE_TITLE, name), null, 250,
                    0, true, null, null, ChatMessage.hasEmoticonImages());
        }

    }

    /**
     * Callback from the compose dialog. The text is echoed locally as a notice before sending.
     * One-to-one chats send item type 11, while groups and rooms go through joinRoom with the
     * text. Empty or null text sends no message (a contact gets the active chat state), but the
     * screen is still shown again and the request panel cleared.
     */
    public void onTextEntered(String text) {
        // The busy flag is cleared on every path, including a cancelled entry with null text.
        MainController.setBusy(false);
        if (text != null && text.length() > 0) {
            // The notice is shown before sending, so it appears even when a group or room has no
            // name and nothing is sent.
            this.showNotice(text);
            if (!(this.itemList.getSelected() instanceof RosterItem)) {
                String name = null;
                if (!(this.itemList.getSelected() instanceof BuddyGroup)) {
                    if (this.itemList.getSelected() instanceof ChatRoom) {
                        name = ((ChatRoom)this.itemList.getSelected()).name;
                    }
                } else {
                    name = ((BuddyGroup)this.itemList.getSelected()).name;
                }

                if (name != null) {
                    // Group and room text goes through joinRoom with the name, the same route
                    // sendToSelectedChat takes.
                    app.getChatService().joinRoom(name, text);
                }
            } else {
                app.getChatService().sendChatMessage((RosterItem)this.itemList.getSelected(), text, 11, false);
            }
        } else if (this.itemList.getSelected() instanceof RosterItem) {
            // Nothing was sent: the contact, told of the writing (12), gets the active state again.
            app.getChatService().sendChatMessage((RosterItem)this.itemList.getSelected(), null, 11, false);
        }

        // Both calls run on every path, including empty input.
        app.showScreen(this);
        app.clearRequestPanel();
    }

    /**
     * With keepRoom true, a room or group tab closes without a leaveRoom call. A contact gets item
     * type 15 first, whatever keepRoom is.
     */
    public void removeSelected(boolean keepRoom) {
        if (!(this.itemList.getSelected() instanceof RosterItem)) {
            if (this.itemList.getSelected() instanceof ChatRoom || this.itemList.getSelected() instanceof BuddyGroup) {
                String name = null;
                if (!(this.itemList.getSelected() instanceof BuddyGroup)) {
                    if (this.itemList.getSelected() instanceof ChatRoom) {
                        name = ((ChatRoom)this.itemList.getSelected()).name;
                    }
                } else {
                    name = ((BuddyGroup)this.itemList.getSelected()).name;
                }

                if (name != null && !keepRoom) {
                    app.getChatService().leaveRoom(name);
                }
            }
        } else {
            app.getChatService().sendChatMessage((RosterItem)this.itemList.getSelected(), null, 15, false);
        }

        // The chat is removed whatever kind was selected.
        this.itemList.removeCurrentChat();
        // Example: with one chat open, closing it leaves size 0, so the whole screen closes
        // instead of showing an empty panel.
        if (this.itemList.getChats().size() <= 0) {
            app.closeAndReturn();
        } else {
            this.onRefresh();
        }

    }

    public void onOptionChosen(MenuItem item) {
        int action = item.id;
        // Stored before dispatch, even for actions that return early.
        this.lastAction = action;
        switch(action) {
            case 1:
            case 8: {
                if (this.itemList.getSelected() instanceof RosterItem) {
                    app.getChatService().sendChatMessage((RosterItem)this.itemList.getSelected(), null, 12, false);
                }

                // Action 8 opens a smiley submenu whose entries carry action 50. Action 1 starts a
                // lookup with this screen as listener, and its result arrives in onMessagePicked.
                if (action != 1) {
                    // The submenu array is sized by the smiley list, and an index whose emoticon
                    // info is null leaves a null slot. Case 50 reads the same list by item.index.
                    int count = ChatMessage.getSmileys(false).size();
                    MenuItem[] smileyItems = new MenuItem[count];

                    for(int i = 0; i < count; ++i) {
                        String[] info = ChatMessage.getEmoticonInfo(i);
                        if (info != null) {
                            smileyItems[i] = new MenuItem(50, info[0], app.getIconLoader().loadIcon(info[1]), true, false);
                        }
                    }

                    this.openMenuWithTitle(smileyItems, item, ChatMessage.getText(RosterScreen.TXT_SMILEYS));
                } else {
                    app.startLookup(2, this);
                }
                break;
            }
            case 2:
                this.removeSelected(false);
                break;
            case 3: {
                // Only one-to-one contacts get item type 14. Rooms and groups close with the
                // screen without any leave call.
                Vector chats = this.itemList.getChats();
                int count = chats.size();

                for(int i = 0; i < count; ++i) {
                    if (chats.elementAt(i) instanceof RosterItem) {
                        app.getChatService().sendChatMessage((RosterItem)chats.elementAt(i), null, 14, false);
                    }
                }

                app.closeAndReturn();
                break;
            }
            case 4: {
                Object selected = this.itemList.getSelected();
                if (selected instanceof BuddyGroup) {
                    BuddyGroup group = (BuddyGroup)selected;
                    Vector members = group.getContacts();
                    Vector candidates = ChatMessage.filterContacts(app.getContactList(false), true, null, true);
                    int count = candidates.size();
                    if (count > 0) {
                        // Walks backward because removeElement shifts later elements down, so
                        // going forward would skip the element after each removal.
                        for(int i = count - 1; i >= 0; --i) {
                            RosterItem contact = (RosterItem)candidates.elementAt(i);
                            // A candidate is dropped if its protocol differs from the one named,
                            // if it is already a member, or if it is the group's inviter. Example:
                            // 6 candidates, 2 of them members and 1 the inviter, leave 3 invitees.
                            if (!contact.protocol.equals("nimbuzz") || members != null && members.indexOf(contact) != -1 || contact.jid.equals(group.inviterJid)) {
                                candidates.removeElement(contact);
                            }
                        }

                        int remaining = candidates.size();
                        // When nobody remains, or there were no candidates at all, the action does
                        // nothing and the screen stays as it is.
                        if (remaining > 0) {
                            RosterItem[] invitees = new RosterItem[remaining];
                            candidates.copyInto(invitees);
                            app.runAction(11, null, invitees);
                            return;
                        }
                    }
                }
                break;
            }
            case 5: {
                Object selected = this.itemList.getSelected();
                // A selection that is neither a group nor a room ends the action here.
                if (!(selected instanceof BuddyGroup)) {
                    if (selected instanceof ChatRoom) {
                        this.roomName = ((ChatRoom)selected).name;
                        // The room user list arrives asynchronously in onStanzaReceived, which
                        // switches to mode 2.
                        app.showDialog(1, null, null, ChatMessage.getText(RosterScreen.TXT_LOADING_ROOM_USERS), this, null);
                        app.getChatService().setListener(this);
                        app.getChatService().discoverRoomUsers(this.roomName);
                    }

                    return;
                }

                BuddyGroup group = (BuddyGroup)selected;
                Vector visible = group.getVisibleContacts();
                RosterItem[] contacts = null;
                // contacts stays null when no member is visible, and runAction 10 then receives
                // that null.
                if (visible != null && visible.size() > 0) {
                    contacts = new RosterItem[visible.size()];
                    visible.copyInto(contacts);
                }

                app.runAction(10, null, contacts);
                break;
            }
            case 6: {
                Object selected = this.getSelectedItem();
                if (selected instanceof RosterItem) {
                    RosterItem contact = (RosterItem)selected;
                    if (contact == null) {
                        return;
                    }

                    // A call needs the user's own presence to be online, and dialog 46 reports
                    // when it is not.
                    if (!app.getPresence().online) {
                        app.showDialog(46, null, null, ChatMessage.getText(RosterScreen.TXT_NOT_ONLINE), this.app, null);
                        return;
                    }

                    app.startCall(new RosterItem[]{contact});
                }
                break;
            }
            case 7: {
                Object selected = this.getSelectedItem();
                if (selected instanceof BuddyGroup) {
                    BuddyGroup group = (BuddyGroup)selected;
                    // One slot is the user's own. Example: with maxParticipants 4, maxOthers is 3,
                    // so four voice-capable members show the too-many dialog with 3, and three
                    // members start the call.
                    int maxOthers = app.getPresence().maxParticipants - 1;
                    // Only members offering one of the two voice features count.
                    Vector voiceContacts = ChatMessage.filterContacts(group.getContacts(), true, new String[]{ChatMessage.voiceFeatureV1, ChatMessage.voiceRpFeature}, true);
                    if (voiceContacts.size() > maxOthers) {
                        String limit = String.valueOf(maxOthers);
                        app.showDialog(3, null, ChatMessage.formatMessage(RosterScreen.TXT_TOO_MANY_PARTICIPANTS, limit), this);
                        return;
                    }

                    // This is checked after the limit, so an empty list gives the
                    // no-callable-members message.
                    if (voiceContacts.size() <= 0) {
                        app.showMessage(ChatMessage.getText(RosterScreen.TXT_NO_CALLABLE_MEMBERS), false, false);
                        return;
                    }

                    RosterItem[] targets = new RosterItem[voiceContacts.size()];
                    voiceContacts.copyInto(targets);
                    app.startCall(targets);
                }
                break;
            }
            case 9: {
                Object selected = this.getSelectedItem();
                if (selected instanceof RosterItem) {
                    RosterItem contact = (RosterItem)selected;
                    if (contact == null) {
                        return;
                    }

                    // The contact is stored and the screen shown before the editor opens over it.
                    app.rememberContacts(new RosterItem[]{contact});
                    app.showScreen(this);
                    app.openProfileEditor();
                }
                break;
            }
            case 10: {
                Object selected = this.getSelectedItem();
                if (selected instanceof RosterItem) {
                    RosterItem contact = (RosterItem)selected;
                    if (contact == null) {
                        return;
                    }

                    app.showScreen(this);
                    // Action 32 goes to the app with this contact as the only target.
                    app.runAction(32, null, false, new RosterItem[]{contact}, null, 0L);
                }
                break;
            }
            case 11:
            case 12:
            case 14: {
                // These actions come from the mode 2 popup, so optionList and serviceNames
                // describe the same list. Example: a selected name "Bob" becomes "bob", and the
                // jid is "bob@" followed by the server domain.
                String userName = this.serviceNames[this.optionList.getSelectedIndex()].toLowerCase();
                String jid = userName + "@" + MainController.getDomain();
                RosterItem[] contacts = app.getAllContacts();
                boolean found = false;
                RosterItem contact = null;

                // Stops at the first contact whose jid matches, and found stays false if none
                // does.
                for(int i = 0; i < contacts.length; ++i) {
                    if (contacts[i].matchesJid(jid)) {
                        found = true;
                        contact = contacts[i];
                        break;
                    }
                }

                switch(action) {
                    case 11:
                        if (found) {
                            String label = contact.label;
                            app.showDialog(3, null, ChatMessage.formatMessage(RosterScreen.TXT_ALREADY_IN_CONTACTS, label), this);
                            return;
                        }

                        // Presence type 5 goes to the jid, then the screen returns to the chats
                        // list.
                        app.getChatService().sendPresence(5, jid, null, 0);
                        this.mode = 1;
                        this.showMidHint = true;
                        this.resetScreen();
                        return;
                    case 12:
                        if (!found) {
                            // An unknown user gets a fresh RosterItem for the jid, so a chat can
                            // start without a roster entry.
                            contact = new RosterItem(jid, null, null, null, 0, null);
                        }

                        // setSelectedItem refreshes while mode is still 2, and resetScreen
                        // afterwards lays the screen out for mode 1.
                        this.setSelectedItem(contact);
                        this.mode = 1;
                        this.itemList.recalcScroll();
                        this.showMidHint = true;
                        this.resetScreen();
                        return;
                    case 14:
                        if (!found) {
                            contact = new RosterItem(jid, null, null, null, 0, null);
                        }

                        // Unlike actions 11 and 12, this one leaves the mode unchanged.
                        app.showScreen(this);
                        // openChat takes the jid rather than the RosterItem, with mode 4.
                        app.openChat(contact.jid, 4);
                        return;
                    default:
                        return;
                }
            }
            case 15:
            case 16:
            case 17:
            case 18:
                // Assumes a room is selected. These actions are only offered from the moderation
                // submenu built under the room menu. The list comes back in onStanzaReceived and
                // opens mode 3.
                this.roomName = ((ChatRoom)this.itemList.getSelected()).name;
                // The listener is set before the load request so that the reply reaches
                // onStanzaReceived.
                app.showDialog(1, null, null, ChatMessage.getText(RosterScreen.TXT_LOADING_USER_LIST), this, null);
                app.getChatService().setListener(this);
                switch(action) {
                    case 15:
                        app.getChatService().loadUsersToKick(this.roomName);
                        break;
                    case 16:
                        app.getChatService().loadUsersToBan(this.roomName);
                        break;
                    case 17:
                        app.getChatService().loadBannedUsers(this.roomName);
                        break;
                    case 18:
                        app.getChatService().loadNonModerators(this.roomName);
                        break;
                    default:
                        break;
                }
                break;
            case 19: {
                MenuItem[] moderationItems = new MenuItem[4];
                // Kicking needs the moderator role, while ban, unban and granting moderator need
                // the admin or owner affiliation. An entry whose check fails is built but
                // disabled.
                moderationItems[0] = new MenuItem(15, ChatMessage.getText(RosterScreen.TXT_KICK_USER), null, this.isModerator(), false);
                moderationItems[1] = new MenuItem(16, ChatMessage.getText(RosterScreen.TXT_BAN_USER), null, this.isAdminOrOwner(), false);
                moderationItems[2] = new MenuItem(17, ChatMessage.getText(RosterScreen.TXT_UNBAN_USER), null, this.isAdminOrOwner(), false);
                moderationItems[3] = new MenuItem(18, ChatMessage.getText(RosterScreen.TXT_GRANT_MODERATOR), null, this.isAdminOrOwner(), false);
                this.openMenu(moderationItems, item);
                break;
            }
            case 50: {
                String smiley = (String)ChatMessage.getSmileys(false).elementAt(item.index);
                // Same steps as onMessagePicked: clear busy, hand the selection to the app, echo
                // the text, then send it.
                MainController.setBusy(false);
                app.setSelectedObject(this.itemList.getSelected());
                String text = null;
                // A null smiley still calls sendToSelectedChat, with null text.
                if (smiley != null) {
                    this.showNotice(smiley);
                    text = smiley;
                }

                this.sendToSelectedChat(text);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Rebuilds the options menu and soft key labels from the mode and current selection. Almost
     * every change that can alter which entries apply calls it.
     */
    public void onRefresh() {
        switch(this.mode) {
            case 1: {
                Object selected = this.itemList.getSelected();
                // This branch handles rooms, contacts that cannot be written to (the
                // openComposeDialog test), and a null or other selection. Groups and writable
                // contacts go on to the full chat menu below.
                if (!(selected instanceof BuddyGroup) && (!(selected instanceof RosterItem) || ((RosterItem)selected).getCategory() == 5 && !((RosterItem)selected).protocol.equals("skype"))) {
                    if (selected instanceof ChatRoom) {
                        MenuItem[] items = new MenuItem[8];
                        items[0] = new MenuItem(8, ChatMessage.getText(RosterScreen.TXT_INSERT_SMILEY), null, true, true);
                        items[1] = new MenuItem(1, ChatMessage.getText(RosterScreen.TXT_QUICK_MESSAGE));
                        items[2] = new MenuItem(5, ChatMessage.getText(RosterScreen.TXT_ROOM_USERS));
                        items[3] = new MenuItem(false);
                        String moderationText = ChatMessage.getText(RosterScreen.TXT_MODERATION);
                        boolean enabled;
                        // The moderation entry is enabled and opens a submenu only for a
                        // moderator, admin or owner, and is disabled otherwise.
                        if (!this.isModerator() && !this.isAdminOrOwner()) {
                            enabled = false;
                        } else {
                            enabled = true;
                        }

                        boolean hasSubmenu;
                        if (!this.isModerator() && !this.isAdminOrOwner()) {
                            hasSubmenu = false;
                        } else {
                            hasSubmenu = true;
                        }

                        items[4] = new MenuItem(19, moderationText, null, enabled, hasSubmenu);
                        items[5] = new MenuItem(false);
                        items[6] = new MenuItem(2, ChatMessage.getText(RosterScreen.TXT_LEAVE_ROOM));
                        items[7] = new MenuItem(3, ChatMessage.getText(RosterScreen.TXT_CLOSE_ALL));
                        this.setMenuOptions(items);
                        this.setRightText(ChatMessage.getText(RosterScreen.TXT_WRITE));
                        break;
                    }

                    // A selection that is not a room and cannot be written to gets only the two
                    // close entries and no right key text.
                    this.setMenuOptions(new MenuItem[]{new MenuItem(2, ChatMessage.getText(RosterScreen.TXT_CLOSE_CHAT)), new MenuItem(3, ChatMessage.getText(RosterScreen.TXT_CLOSE_ALL))});
                    this.setRightText(null);
                    return;
                }

                // the smiley and quick message entries are always offered here
                boolean showChatActions = true;
                MenuItem[] items;
                if (selected instanceof RosterItem) {
                    boolean canCall = false;
                    // count starts at 2 for the two close entries and grows with each optional
                    // entry.
                    int count = 2;
                    int index = 0;
                    // Calling is offered only for a contact of type 2 that has a resource with
                    // either voice feature.
                    if (((RosterItem)selected).type == 2 && (((RosterItem)selected).hasResourceMatching(ChatMessage.voiceFeatureV1) || ((RosterItem)selected).hasResourceMatching(ChatMessage.voiceRpFeature))) {
                        count = 2 + 1;
                        canCall = true;
                    }

                    if (showChatActions) {
                        count += 2;
                    }

                    boolean fullContact = ((RosterItem)selected).isFullContact();
                    boolean allowBuzz = app.isBuzzEnabled();
                    boolean showDetails = false;
                    if (allowBuzz && fullContact) {
                        ++count;
                    }

                    if (fullContact) {
                        ++count;
                        showDetails = true;
                    }

                    boolean withSeparator = false;
                    // showChatActions has already added 2, so count is at least 4 and the
                    // separator is always added. Example: a callable full contact with buzz
                    // enabled gives 2+1+2+1+1 = 7, plus the separator = 8: smiley, quick message,
                    // call, edit, buzz, separator, close, close all.
                    if (count > 2) {
                        withSeparator = true;
                        ++count;
                    }

                    items = new MenuItem[count];
                    if (showChatActions) {
                        items[0] = new MenuItem(8, ChatMessage.getText(RosterScreen.TXT_INSERT_SMILEY), null, true, true);
                        items[1] = new MenuItem(1, ChatMessage.getText(RosterScreen.TXT_QUICK_MESSAGE), null, true, false);
                        index = 2;
                    }

                    int next;
                    if (canCall) {
                        String label = ((RosterItem)selected).label;
                        if (label != null) {
                            // Example: a 25-character label becomes its first 20 characters plus
                            // "...", 23 in all, while a 22-character label is kept.
                            if (label.length() >= 23) {
                                label = label.substring(0, 20) + "...";
                            }
                        } else {
                            label = "";
                        }

                        // next tracks the first free slot. The fills below must follow the counts
                        // above, or the array overflows or keeps null slots.
                        next = index + 1;
                        items[index] = new MenuItem(6, ChatMessage.getText(RosterScreen.TXT_CALL) + " " + label);
                    } else {
                        next = index;
                    }

                    if (showDetails) {
                        items[next] = new MenuItem(9, ChatMessage.getText(RosterScreen.TXT_EDIT_CONTACT), null, fullContact, false);
                        ++next;
                    }

                    if (allowBuzz && fullContact) {
                        items[next] = new MenuItem(10, ChatMessage.getText(RosterScreen.TXT_BUZZ), null, true, false);
                        ++next;
                    }

                    if (withSeparator) {
                        items[next] = new MenuItem(false);
                        ++next;
                    }

                    // The last two slots always hold the close entries.
                    items[next] = new MenuItem(2, ChatMessage.getText(RosterScreen.TXT_CLOSE_CHAT));
                    items[next + 1] = new MenuItem(3, ChatMessage.getText(RosterScreen.TXT_CLOSE_ALL));
                } else {
                    // Groups get a fixed menu of eight entries that includes group call, invite
                    // and members.
                    items = new MenuItem[8];
                    items[0] = new MenuItem(8, ChatMessage.getText(RosterScreen.TXT_INSERT_SMILEY), null, true, true);
                    items[1] = new MenuItem(1, ChatMessage.getText(RosterScreen.TXT_QUICK_MESSAGE));
                    items[2] = new MenuItem(7, ChatMessage.getText(RosterScreen.TXT_GROUP_CALL));
                    items[3] = new MenuItem(4, ChatMessage.getText(RosterScreen.TXT_INVITE));
                    items[4] = new MenuItem(5, ChatMessage.getText(RosterScreen.TXT_GROUP_MEMBERS));
                    items[5] = new MenuItem(false);
                    items[6] = new MenuItem(2, ChatMessage.getText(RosterScreen.TXT_LEAVE_GROUP));
                    items[7] = new MenuItem(3, ChatMessage.getText(RosterScreen.TXT_CLOSE_ALL));
                }

                this.setMenuOptions(items);
                if (showChatActions) {
                    this.setRightText(ChatMessage.getText(RosterScreen.TXT_WRITE));
                    return;
                }

                this.setRightText(null);
                return;
            }
            case 2:
            case 3:
                // In mode 2, lastAction is 5, so the left key has no label. In mode 3 the label
                // names the command onLeftSoftKey will run.
                switch(this.lastAction) {
                    case 15:
                        this.setLeftText(ChatMessage.getText(RosterScreen.TXT_KICK));
                        break;
                    case 16:
                        this.setLeftText(ChatMessage.getText(RosterScreen.TXT_BAN));
                        break;
                    case 17:
                        this.setLeftText(ChatMessage.getText(RosterScreen.TXT_UNBAN));
                        break;
                    case 18:
                        this.setLeftText(ChatMessage.getText(RosterScreen.TXT_GRANT));
                        break;
                    default:
                        this.setLeftText(null);
                }

                this.setRightText(ChatMessage.getText(RosterScreen.TXT_BACK));
                return;
            default:
                break;
        }

    }

    /**
     * Only mode 3 acts. It runs the command chosen by lastAction on the selected name and returns
     * to mode 1 without waiting for a reply.
     */
    public void onLeftSoftKey() {
        switch(this.mode) {
            case 3: {
                String userName = this.serviceNames[this.optionList.getSelectedIndex()].toLowerCase();
                String jid = userName + "@" + MainController.getDomain();
                switch(this.lastAction) {
                    case 15:
                        // Kick and grant use the bare lowercased user name, while ban and unban
                        // use the full jid.
                        app.getChatService().kickUser(this.roomName, userName);
                        break;
                    case 16:
                        app.getChatService().banUser(this.roomName, jid);
                        break;
                    case 17:
                        app.getChatService().unbanUser(this.roomName, jid);
                        break;
                    case 18:
                        app.getChatService().grantModerator(this.roomName, userName);
                        break;
                    default:
                        break;
                }

                this.mode = 1;
                this.showMidHint = true;
                this.resetScreen();
                break;
            }
            default:
                break;
        }

    }

    /**
     * Handles server replies for room and moderation lists. Type 4 is treated as an error and
     * shows the server's text or a generic failure message. Discovery replies open mode 2; the
     * four moderation lists open mode 3 through showModerationList.
     */
    public void onStanzaReceived(XmlElement element, int type) {
        // Only IqPacket replies are handled, and replies matching none of the checks are ignored.
        if (element instanceof IqPacket) {
            IqPacket packet = (IqPacket)element;
            if (type != 4) {
                // The checks run in order (discovery, banned, non-moderators, users to ban, users
                // to kick), and the first match wins.
                if (!ChatMessage.isDiscoverRoomUsers(packet)) {
                    if (!ChatMessage.isBannedUsersList(packet)) {
                        if (!ChatMessage.isNonModeratorUsersList(packet)) {
                            if (ChatMessage.isUsersToBanList(packet)) {
                                this.serviceNames = ChatMessage.getUsersToBan(packet);
                                this.showModerationList(ChatMessage.getText(RosterScreen.TXT_NO_USERS_TO_BAN));
                            } else if (ChatMessage.isUsersToKickList(packet)) {
                                this.serviceNames = ChatMessage.getUsersToKick(packet);
                                this.showModerationList(ChatMessage.getText(RosterScreen.TXT_NO_USERS_TO_KICK));
                            }
                        } else {
                            this.serviceNames = ChatMessage.getNonModerators(packet);
                            this.showModerationList(ChatMessage.getText(RosterScreen.TXT_NO_NON_MODERATORS));
                        }
                    } else {
                        this.serviceNames = ChatMessage.getBannedUsers(packet);
                        this.showModerationList(ChatMessage.getText(RosterScreen.TXT_NO_BANNED_USERS));
                    }
                } else {
                    this.serviceNames = ChatMessage.getResources(packet);
                    if (this.serviceNames != null) {
                        this.mode = 2;
                        this.showMidHint = true;
                        this.resetScreen();
                    }

                    // showCurrentPanel runs even when no names came back, in which case the mode
                    // stays as it was.
                    app.showCurrentPanel();
                }
            } else {
                // Example: an error reply without text shows the generic request-failed message.
                String errorText = ChatMessage.getErrorText(packet);
                if (errorText == null) {
                    app.showMessage(ChatMessage.getText(RosterScreen.TXT_REQUEST_FAILED), true, false);
                } else {
                    app.showMessage(errorText, true, false);
                }
            }
        }

    }

    /**
     * Only a null list counts as empty. Then emptyMessage is shown and the mode stays. Any other
     * list switches to mode 3 for closeMenu to build.
     */
    private void showModerationList(String emptyMessage) {
        if (this.serviceNames != null) {
            this.mode = 3;
            this.showMidHint = true;
            this.resetScreen();
            app.showCurrentPanel();
        } else {
            app.showMessage(emptyMessage, false, false);
        }

    }

    /**
     * Contacts get item type 11, while groups and rooms go through joinRoom with their name. With
     * null text a contact still gets type 11 without text, the same call onTextEntered makes on
     * empty input.
     */
    private void sendToSelectedChat(String text) {
        Object selected = this.itemList.getSelected();
        if (!(selected instanceof RosterItem)) {
            if (!(selected instanceof BuddyGroup)) {
                if (selected instanceof ChatRoom) {
                    app.getChatService().joinRoom(((ChatRoom)selected).name, text);
                }
            } else {
                app.getChatService().joinRoom(((BuddyGroup)selected).name, text);
            }
        } else {
            app.getChatService().sendChatMessage((RosterItem)selected, text, 11, false);
        }

    }

    /**
     * Compares the name of groups and rooms ignoring case, skips contacts, returns the first
     * match, and returns null when none matches. name must not be null.
     */
    public Object findItemByName(String name) {
        Vector chats = this.itemList.getChats();
        if (chats != null) {
            int count = chats.size();
            if (count > 0) {
                for(int i = 0; i < count; ++i) {
                    Object chat = chats.elementAt(i);
                    if (!(chat instanceof BuddyGroup)) {
                        if (chat instanceof ChatRoom) {
                            ChatRoom room = (ChatRoom)chat;
                            if (room.name.toLowerCase().equals(name.toLowerCase())) {
                                return room;
                            }
                        }
                    } else {
                        BuddyGroup group = (BuddyGroup)chat;
                        if (group.name.toLowerCase().equals(name.toLowerCase())) {
                            return group;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Groups match on title exactly, case included, while rooms match on name ignoring case.
     * Contacts never match.
     */
    public Object findItemById(String id) {
        Vector chats = this.itemList.getChats();
        if (chats != null) {
            int count = chats.size();
            if (count > 0) {
                for(int i = 0; i < count; ++i) {
                    Object chat = chats.elementAt(i);
                    if (chat instanceof BuddyGroup) {
                        BuddyGroup group = (BuddyGroup)chat;
                        if (group.title.equals(id)) {
                            return group;
                        }
                    } else if (chat instanceof ChatRoom) {
                        ChatRoom room = (ChatRoom)chat;
                        if (room.name.toLowerCase().equals(id.toLowerCase())) {
                            return room;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Mode 1 reuses the single ChatPanel, while modes 2 and 3 each build a new list from
     * serviceNames. Only mode 2 has a header naming the room.
     */
    public void closeMenu() {
        switch(this.mode) {
            case 1:
                this.setTitle(ChatMessage.truncateWithSuffix(this.titleFont, this.width, ChatMessage.getText(RosterScreen.TXT_CHATS_TITLE)));
                if (this.itemList == null) {
                    this.itemList = new ChatPanel(this.width, this.viewportHeight, this);
                }

                this.addItem(this.itemList);
                this.onRefresh();
                break;
            case 2:
                this.setTitle(ChatMessage.truncateWithSuffix(this.titleFont, this.width, ChatMessage.getText(RosterScreen.TXT_ROOM_USERS_TITLE)));
                this.optionList = new CheckableMenu(this.width, this.viewportHeight, 4, this, 3, this.font);
                this.addItem(this.optionList);
                this.optionList.setHeader(ChatMessage.formatMessage(RosterScreen.TXT_ROOM_USERS_HEADER, this.roomName), this.font);
                this.optionList.setItems(this.serviceNames);
                this.onRefresh();
                break;
            case 3:
                this.setTitle(ChatMessage.truncateWithSuffix(this.titleFont, this.width, ChatMessage.getText(RosterScreen.TXT_MODERATION_TITLE)));
                this.optionList = new CheckableMenu(this.width, this.viewportHeight, 4, this, 3, this.font);
                this.addItem(this.optionList);
                this.optionList.setItems(this.serviceNames);
                this.onRefresh();
                break;
            default:
                break;
        }

    }

    /**
     * Lays out the chats list again: it clears items and soft keys, restores the title, re-adds
     * the same panel sized to the viewport and rebuilds the menu. The mode field is not changed
     * here.
     */
    public void onFinish() {
        ChatPanel panel = this.itemList;
        panel.selectChat(this);
        panel.setHeight(this.viewportHeight);
        panel.recalcScroll();
        this.clearItems();
        this.setMenuOptions(null);
        this.setLeftText(null);
        this.setRightText(null);
        this.resetFocus();
        this.setTitle(ChatMessage.truncateWithSuffix(this.titleFont, this.width, ChatMessage.getText(RosterScreen.TXT_CHATS_TITLE)));
        this.addItem(panel);
        this.refreshFocus();
        this.onRefresh();
    }

    /**
     * Receives the result of the lookup started by action 1. The message's sessionId is both
     * echoed and sent, and a null message sends null text.
     */
    public void onMessagePicked(ChatMessage message) {
        MainController.setBusy(false);
        app.setSelectedObject(this.itemList.getSelected());
        String text = null;
        if (message != null) {
            text = message.sessionId;
            this.showNotice(message.sessionId);
        }

        this.sendToSelectedChat(text);
    }

    public void drawDivider(Graphics graphics, int x) {
        switch(this.mode) {
            case 1:
                // The divider runs from below the title bar and the tab strip, plus 2 pixels, to
                // the soft key bar, so the tab strip must exist in mode 1.
                graphics.drawLine(x, this.barHeight + this.itemList.getTabStrip().getHeight() + 2, x, this.height - this.softKeyHeight);
                break;
            default:
                super.drawDivider(graphics, x);
        }

    }

    public int getThumbPosition() {
        switch(this.mode) {
            case 1:
                int rows = this.visibleListHeight();
                // The panel's offset is scaled by visible height over content height with integer
                // math, and content height must not be zero.
                int position = this.barHeight - this.getScrollOffset() * rows / this.getContentHeight();
                if (this.itemList != null && this.itemList.getTabStrip() != null) {
                    // The thumb is shifted below the tab strip by the same 2-pixel gap the divider
                    // uses.
                    position += this.itemList.getTabStrip().getHeight() + 2;
                }

                // Pulls the thumb up by one pixel if its bottom would reach the soft key bar. Only
                // a one-pixel overlap is corrected.
                if (position + this.scrollbarHeight > this.height - this.softKeyHeight - 1) {
                    --position;
                }

                return position;
            default:
                return super.getThumbPosition();
        }
    }

    public int getScrollbarLength() {
        switch(this.mode) {
            case 1:
                int rows = this.visibleListHeight();
                if (this.getContentHeight() != 0 && this.getContentHeight() > rows) {
                    // The length is visible height squared over content height, at least 1, and 0
                    // when everything fits. Example: 100 visible pixels over 400 of content give
                    // 25, and over 20000 give 0, raised to 1.
                    int length = rows * rows / this.getContentHeight();
                    return length >= 1 ? length : 1;
                }

                return 0;
            default:
                return super.getScrollbarLength();
        }
    }

    /**
     * Mode 1 asks the chat panel and mode 2 the user list, each giving 0 when not yet built. Mode
     * 3 falls back to the base class.
     */
    public int getContentHeight() {
        switch(this.mode) {
            case 1:
                if (this.itemList != null) {
                    return this.itemList.getContentHeight();
                }
                break;
            case 2:
                if (this.optionList != null) {
                    return this.optionList.getContentHeight();
                }
                break;
            default:
                return super.getContentHeight();
        }

        return 0;
    }

    /**
     * Splits the modes the same way getContentHeight does.
     */
    public int getScrollOffset() {
        switch(this.mode) {
            case 1:
                if (this.itemList != null) {
                    return this.itemList.getScrollOffset();
                }
                break;
            case 2:
                if (this.optionList != null) {
                    return this.optionList.getScrollOffset();
                }
                break;
            default:
                return super.getScrollOffset();
        }

        return 0;
    }

    /**
     * In mode 1 the menu key opens the composer, like the right key. In mode 2 it pops up add,
     * chat and view entries titled with the selected user name. Mode 3 ignores it.
     */
    public void onMenuRequested() {
        switch(this.mode) {
            case 1:
                this.openComposeDialog();
                break;
            case 2:
                MenuItem[] userItems = new MenuItem[3];
                userItems[0] = new MenuItem(11, ChatMessage.getText(RosterScreen.TXT_ADD_CONTACT), null, true, false);
                userItems[1] = new MenuItem(12, ChatMessage.getText(RosterScreen.TXT_START_CHAT), null, true, false);
                userItems[2] = new MenuItem(14, ChatMessage.getText(RosterScreen.TXT_VIEW_USER), null, true, false);
                this.pushPopup(MenuItem.create(userItems, this, this, this.serviceNames[this.optionList.getSelectedIndex()]));
                break;
            default:
                break;
        }

    }

    /**
     * In mode 1 the right key writes, and from either user list it goes back to the chats list.
     */
    public void onRightSoftKey() {
        switch(this.mode) {
            case 1:
                this.openComposeDialog();
                break;
            case 2:
            case 3:
                this.mode = 1;
                this.showMidHint = true;
                this.resetScreen();
                break;
            default:
                break;
        }

    }

    /**
     * In mode 1 the panel is reset and refreshed. If it has a tab strip, that is reset too and the
     * panel refreshed a second time so it reflects the strip.
     */
    public void updateItems() {
        switch(this.mode) {
            case 1:
                if (this.itemList != null) {
                    this.itemList.reset();
                    this.itemList.refresh();
                    if (this.itemList.getTabStrip() != null) {
                        this.itemList.getTabStrip().reset();
                        this.itemList.refresh();
                    }
                }
                break;
            default:
                super.updateItems();
        }

    }

    /**
     * Height left for chat rows. Example: a 200-pixel viewport with an 18-pixel tab strip gives
     * 180. The 2 matches the gap added below the tab strip elsewhere.
     */
    private int visibleListHeight() {
        int headerHeight = 0;
        if (this.itemList != null && this.itemList.getTabStrip() != null) {
            headerHeight = this.itemList.getTabStrip().getHeight();
        }

        return this.viewportHeight - headerHeight - 2;
    }

    /**
     * Tests membership through Vector.indexOf, which compares with equals.
     */
    public boolean containsItem(Object item) {
        return this.itemList.getChats().indexOf(item) != -1;
    }

    /**
     * Affiliation is read from the room's ownAffiliation field. This method and isModerator assume the
     * selection is a ChatRoom and are only called from room menus.
     */
    private boolean isAdminOrOwner() {
        ChatRoom room = (ChatRoom)this.itemList.getSelected();
        String affiliation = room.ownAffiliation;
        // Any affiliation other than admin or owner gives false, and the field must not be null.
        return !affiliation.equals("admin") && !affiliation.equals("owner") ? false : true;
    }

    private boolean isModerator() {
        ChatRoom room = (ChatRoom)this.itemList.getSelected();
        // The room role is read from the ownRole field.
        return room.ownRole.equals("moderator");
    }

    /**
     * Left and right game actions rebuild the menu and consume the key, except when they come from
     * number keys 4 and 6 (MIDP key codes 52 and 54), which are passed back to the caller.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        if (gameAction == 2) {
            if (keyCode != 52) {
                this.onRefresh();
                return true;
            }
        } else if (gameAction == 5 && keyCode != 54) {
            this.onRefresh();
            return true;
        }

        return false;
    }

    public Vector getItems() {
        return this.itemList.getChats();
    }

    public Object getSelectedItem() {
        return this.itemList.getSelected();
    }

    /**
     * Whatever dialog timed out, the app leaves the chat room.
     */
    public void onDialogTimeout(int dialogMode) {
        app.leaveChatRoom();
    }

    /**
     * Both soft keys of the status dialog return to the current panel, and dialogMode is not
     * consulted.
     */
    public void rightKeyPressed(int dialogMode) {
        app.showCurrentPanel();
    }

    public void leftKeyPressed(int dialogMode) {
        app.showCurrentPanel();
    }

    /**
     * itemList stays null until closeMenu runs in mode 1.
     */
    public ChatsScreen() {
        this.showMidHint = true;
    }
}
