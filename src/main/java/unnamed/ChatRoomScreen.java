/*
 * Runs the multi-user chat room screens as one state machine held in state. The modes are two
 * search forms (1 without text, 5 with a room-name text), their result lists (6 and 7), room
 * creation (2 plain, 3 protected, 4 for the password) and a password prompt for joining (8).
 * closeMenu rebuilds the items and soft-key labels for the current state. onLeftSoftKey checks the
 * input and sends requests through the app's room session, and onStanzaReceived moves the state on
 * when answers arrive. Paging keeps offset, total and parallel result arrays that closeMenu reads
 * back, and the static roomName and savedState are shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChatRoomScreen extends ListScreen implements ServerStanzaListener, StatusDialogListener {
  /**
   * Set only when the state 4 password form is confirmed, then passed to each configuration
   * submit.
   */
  private String pendingPassword;
  /**
   * Screen mode, 1 to 8, which every switch here branches on. Outside the constructor, each change
   * is followed by resetScreen so the items match the new mode.
   */
  private int state;
  /**
   * Static mode that enterRoom left. The right soft key in state 8 restores it, and a saved value
   * of 8 sends the app back instead.
   */
  private static int savedState;
  /**
   * Built only by the search forms (1 and 5). The list states reuse the box left from the form, so
   * further pages keep the same filter.
   */
  private CheckBoxItem skipProtectedBox;
  private TextInputField nameField;
  private TextInputField roomPasswordField;
  private TextInputField confirmField;
  /**
   * Built only in state 5 and read again in state 7 for further pages, so the list still sends the
   * text typed on the form.
   */
  private TextInputField searchTextField;
  /**
   * Built only for states 6 and 7. The scroll getters check the state as well because this may
   * still hold a list from an earlier mode.
   */
  private CheckableMenu chatList;
  /**
   * roomNames, userCounts, maxUsers and lockFlags are parallel arrays from one search answer,
   * indexed by list row. The length of roomNames also sets how far offset moves per page.
   */
  private String[] roomNames;
  private static String roomName;
  private String[] userCounts;
  private String[] maxUsers;
  private String[] lockFlags;
  /**
   * Zero-based position of the first shown result in the server's full result set. Each new search
   * resets it to 0.
   */
  private int offset;
  /**
   * Result count reported by the answer, used for the header and for hasMore.
   */
  private int total;
  /**
   * True when another page of 10 follows. For example, offset 10 with total 23 gives 20 < 23, so a
   * More key appears.
   */
  private boolean hasMore;
  /**
   * Returns false for every key, so no key is consumed here.
   */
  public boolean handleKey(int keyCode, int gameAction) {
    return false;
  }
  public void paintOverlay(Graphics g) {
  }
  public void onOptionChosen(MenuItem item) {
  }
  /**
   * The dialog callbacks, for prompts shown with this screen as listener, only ask the app to
   * refresh. The state is left unchanged, so the same form stays up.
   */
  public void leftKeyPressed(int dialogMode) {
    this.app.refreshScreen();
  }
  public void rightKeyPressed(int dialogMode) {
    this.app.refreshScreen();
  }
  public void onDialogTimeout(int dialogMode) {
    this.app.refreshScreen();
  }
  /**
   * The caller picks the starting mode, and this constructor builds no items itself.
   */
  public ChatRoomScreen(int state) {
    this.state = state;
    this.showMidHint = true;
  }
  /**
   * Stores the current mode in savedState before switching to the password prompt, so the right
   * soft key can return there. The static roomName is what state 8's left key joins.
   */
  public void enterRoom(String roomName) {
    ChatRoomScreen.roomName = roomName;
    savedState = state;
    state = 8;
    resetScreen();
  }
  /**
   * Scroll position and content height come from the list only in the result states, and the forms
   * report 0.
   */
  public int getScrollOffset() {
    if (chatList != null && (state == 7 || state == 6)) {
      return chatList.getScrollOffset();
    }
    return 0;
  }
  public int getContentHeight() {
    if (chatList != null && (state == 7 || state == 6)) {
      return chatList.getContentHeight();
    }
    return 0;
  }
  public void onRightSoftKey() {
    switch(state) {
      // result lists go back to the search form they came from
      case 6:
        state = 1;
        this.resetScreen();
        break;
      case 7:
        state = 5;
        this.resetScreen();
        break;
      // From the password prompt, the right key returns to the mode saved by enterRoom, unless
      // that was 8 too, in which case it leaves the screen.
      case 8:
        if(savedState == 8) {
          this.app.goBack();
        }else {
          state = savedState;
          this.resetScreen();
        }
        break;
      // Every form mode leaves the screen on the right key.
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        this.app.goBack();
        break;
    }
  }
  /**
   * Builds the screen for the current state in two passes: the first switch adds the title and
   * items, and the second sets the soft-key labels. States 6 and 7 read the result arrays, so a
   * search answer must have filled them first.
   */
  public void closeMenu() {
    this.scrollbarHeight = -1;
    switch(state) {
      case 5: {
        this.setTitle(ChatMessage.truncateWithSuffix(titleFont, width, ChatMessage.getText(RosterScreen.TITLE_ROOM_NAME_SEARCH)));
        this.addItem(new TextItem(0, 20, 2, 0, 2, 2, this, ChatMessage.getText(RosterScreen.INFO_ROOM_NAME_SEARCH), font));
        searchTextField = new TextInputField(0, 20, 8, 0, 2, 2, this, font,
                    0, 50, ChatMessage.getText(RosterScreen.LABEL_SEARCH_TEXT), titleFont);
                  this.addItem(searchTextField);
        skipProtectedBox = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, font, 1, ChatMessage.getText(RosterScreen.LABEL_SEARCH_CHECKBOX));
                  this.addItem(skipProtectedBox);
        break;
      }
      case 6:
      case 7: {
        this.setTitle(ChatMessage.truncateWithSuffix(titleFont, width, ChatMessage.getText(RosterScreen.TITLE_ROOM_LIST)));
        Image joinedIcon = this.app.getIconLoader().loadIcon("chatroomjoined");
        String m;
        String lastText;
        String totalText;
        String p;
        Image lockIcon = this.app.getIconLoader().loadIcon("lock");
        // Built at the full viewport height, since the list is the only item added in these
        // states.
        chatList = new CheckableMenu(width, this.viewportHeight, 4, this,
                      joinedIcon, lockIcon, true, font);
                  this.addItem(chatList);
        // Header numbers are 1-based, so offset 10 with 10 rooms and total 23 gives 11, 20, 23.
        // When first and last match, as with offset 20 and one room giving 21 and 21, the
        // single-result format is used.
        m = String.valueOf(offset + 1);
        lastText = String.valueOf(offset + roomNames.length);
        totalText = String.valueOf(total);
        if (!m.equals(lastText)) {
          String[] rangeArgs = new String[] {
            m, lastText, totalText};
          p = ChatMessage.formatString(RosterScreen.FORMAT_RESULT_RANGE, rangeArgs);
        } else {
          String[] singleArgs = new String[] {
            m, totalText};
          p = ChatMessage.formatString(RosterScreen.FORMAT_RESULT_SINGLE, singleArgs);
        }
        chatList.setHeader(p, font);
        final String[] items = new String[roomNames.length];
        for (int i = 0; i < items.length; i++) {
          // Each entry is shown as "name (users/max)", taken from the parallel arrays at the same
          // index.
          items[i] = roomNames[i] + " (" + userCounts[i] + "/" + maxUsers[i] + ")";
        }
        chatList.setItems(items);
        // A lock flag counts as set only when its text is "true" in any letter case, and anything
        // else leaves the row unchecked.
        for (int i = 0; i < lockFlags.length; i++) {
          chatList.setChecked(i, lockFlags[i].toLowerCase().equals("true"));
        }
        chatList.setDisabled(true);
        // The page size of 10 matches the limit sent with each search. For example, offset 0 with
        // total 10 gives 10 < 10, which is false, so no More key appears.
        hasMore = offset + 10 < total;
        break;
      }
      // Search form without a text field, whose search later sends an empty string.
      case 1: {
        this.setTitle(ChatMessage.truncateWithSuffix(titleFont, width, ChatMessage.getText(RosterScreen.TITLE_ROOM_SEARCH)));
        this.addItem(new TextItem(0, 20, 2, 0, 2, 2,
                      this, ChatMessage.getText(RosterScreen.INFO_ROOM_SEARCH),  this.font));
        skipProtectedBox = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, font, 1, ChatMessage.getText(RosterScreen.LABEL_SEARCH_CHECKBOX));
                  this.addItem(skipProtectedBox);
        break;
      }
      // Plain (2) and protected (3) creation share one name form, and only the intro text differs.
      case 2:
      case 3: {

        this.setTitle(ChatMessage.truncateWithSuffix(titleFont, width, ChatMessage.getText(RosterScreen.TITLE_ROOM_CREATE)));
        final String introText;
        if (this.state == 2) {
          introText = ChatMessage.getText(RosterScreen.INFO_CREATE_ROOM);
        } else {
          introText = ChatMessage.getText(RosterScreen.INFO_CREATE_PROTECTED_ROOM);
        }
        this.addItem(new TextItem(0, 20, 2, 0, 2, 2, this, introText, this.font));
        nameField = new TextInputField(0, 20, 8, 0, 2, 2,
                      this, this.font, 0, 50, ChatMessage.getText(RosterScreen.LABEL_ROOM_NAME), this.titleFont);
        this.addItem(nameField);
        break;
      }
      // Password and confirmation form, reached when the room configuration form arrives while the
      // state is not 2.
      case 4: {

        this.setTitle(ChatMessage.truncateWithSuffix(titleFont, width, ChatMessage.getText(RosterScreen.TITLE_ROOM_CREATE)));
        this.addItem(new TextItem(0, 20, 2, 0, 2, 2,
                      this, ChatMessage.getText(RosterScreen.INFO_SET_PASSWORD), font));
        roomPasswordField = new TextInputField(0, 20, 4, 0, 2, 2, this, font,
                    65536, 25, ChatMessage.getText(RosterScreen.LABEL_PASSWORD), titleFont);
        this.addItem(roomPasswordField);
        confirmField = new TextInputField(0, 20, 2, 0, 2, 2, this,
                    font, 65536, 25, ChatMessage.getText(RosterScreen.LABEL_CONFIRM_PASSWORD), titleFont);
        this.addItem(confirmField);
        break;
      }
      // Password prompt opened by enterRoom for the static roomName.
      case 8: {
        this.setTitle(ChatMessage.truncateWithSuffix(titleFont, width, ChatMessage.getText(RosterScreen.TITLE_ROOM_PASSWORD)));
        this.addItem(new TextItem(0, 20, 2, 0, 2, 2,
                      this, ChatMessage.getText(RosterScreen.INFO_ROOM_PASSWORD),  this.font));
        roomPasswordField = new TextInputField(0, 20, 8, 0, 2, 2, this,
                    this.font, 65536, 25, ChatMessage.getText(RosterScreen.LABEL_PASSWORD), titleFont);
        this.addItem(roomPasswordField);
        break;
      }
    }
    switch(state) {
      case 5: {
        this.setLeftText(ChatMessage.getText(RosterScreen.SOFTKEY_SEARCH));
        this.setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_FORM_RIGHT));
        break;
      }
      // List states show the More label only while hasMore holds, and otherwise the left label is
      // cleared with null.
      case 6: {
        if (hasMore) {
          this.setLeftText(ChatMessage.getText(RosterScreen.SOFTKEY_MORE));
        } else {
          this.setLeftText(null);
        }
        this.setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_LIST_RIGHT));
        break;
      }
      case 1: {
        this.setLeftText(ChatMessage.getText(RosterScreen.SOFTKEY_SEARCH));
        this.setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_FORM_RIGHT));
        break;
      }
      case 2:
      case 3: {
        this.setLeftText(ChatMessage.getText(RosterScreen.SOFTKEY_CREATE));
        this.setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_FORM_RIGHT));
        break;
      }
      case 4: {
        this.setLeftText(ChatMessage.getText(RosterScreen.SOFTKEY_CONFIRM));
        this.setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_FORM_RIGHT));
        break;
      }
      case 7: {
        if (hasMore) {
          this.setLeftText(ChatMessage.getText(RosterScreen.SOFTKEY_MORE));
        } else {
          this.setLeftText(null);
        }
        this.setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_LIST_RIGHT));
        break;
      }
      case 8: {
        this.setLeftText(ChatMessage.getText(RosterScreen.SOFTKEY_CONFIRM));
        this.setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_FORM_RIGHT));
        break;
      }
    }
  }
  public void onMenuRequested() {
    switch(state) {
      case 6:
      case 7: {
        ChatRoom contact = null;
        // The selected row is mapped back to its room name by index, and the chats screen is then
        // searched by that name, so an existing room is matched by name alone.
        final String roomName = roomNames[chatList.getSelectedIndex()];
        if (this.app.getChatsScreen().findItemByName(roomName) instanceof ChatRoom) {
          contact = (ChatRoom) this.app.getChatsScreen().findItemByName(roomName);
        }
        // A room already in the account is acted on only when roomConfigured is set. An unconfigured existing
        // contact gets no action. A room not in the account is joined.
        if (contact != null) {
          if (contact.roomConfigured) {
            this.app.showRoom(contact);
          }
        } else {
          joinNamedRoom(roomName, null);
        }
        break;
      }
    }
  }


  /**
   * Answers are told apart by iqType. Type 4 takes the error branch, the two configuration steps
   * go on only for type 3, and search answers are handled for any type other than 4.
   */
  public void onStanzaReceived(XmlElement element, int iqType) {
    if (element instanceof IqPacket) {
      final IqPacket iq = (IqPacket)element;
      if (iqType != 4) {
          if (ChatMessage.isRequestRoomConfigForm(iq)) {
            if (iqType == 3) {
              // A plain room is configured at once with pendingPassword. A protected room first goes
              // to the password step, which submits the configuration itself.
              if (this.state == 2) {
                this.app.getRoomSession().submitRoomConfig(this.app.getSelectedContact().name, pendingPassword);
              } else {
                this.state = 4;
                this.resetScreen();
                this.app.refreshScreen();
              }
            }
          } else if (ChatMessage.isSubmitRoomConfigForm(iq)) {
            if (iqType == 3) {
              final ChatRoom contact = this.app.getSelectedContact();
              this.app.showRoom(contact);
              this.app.setSelected(contact);
              // Setting roomConfigured marks the room as configured. onMenuRequested only acts on
              // configured rooms.
              contact.roomConfigured = true;
              this.app.refreshScreen();
            }
          } else if (ChatMessage.isSearchRooms(iq)) {
            // Field 1 holds the room names, and a null result means no rooms. The other fields are
            // read only when names are present.
            final String[] i = ChatMessage.getItemFieldValues(iq, 1);
            if(i != null) {
              this.userCounts = ChatMessage.getItemFieldValues(iq, 2);
              this.maxUsers = ChatMessage.getItemFieldValues(iq, 3);
              lockFlags = ChatMessage.getItemFieldValues(iq, 4);
              // total comes from the answer's set count, not from the length of the arrays.
              this.total = ChatMessage.getSetCount(iq);
              this.roomNames = i;
              // Results of the room-name search (state 5) and its further pages (state 7) go to
              // list 7, and every other search goes to list 6. The back key uses this split to
              // return to the right form.
              if(this.state != 5 && this.state != 7) {
                this.state = 6;
              } else {
                this.state = 7;
              }
              this.resetScreen();
              this.app.refreshScreen();
            } else {
              // A further page that brings no rooms puts the offset back on the page shown.
              if (this.state == 6 || this.state == 7) {
                // For example, a list at offset 10 showing 10 rooms moved to 20 on More, and
                // subtracting the 10 rooms still shown restores 10, since roomNames is replaced
                // only on success.
                offset = offset - roomNames.length;
              }
              this.app.showAlert(ChatMessage.getText(RosterScreen.MSG_NO_ROOMS_FOUND), false, false);
            }
          }
      } else {
          // As above: a failed further page leaves the offset on the page shown.
          if (this.state == 6 || this.state == 7) {
            offset = offset - roomNames.length;
          }
          // The server's error text is shown when present, and a generic failure message
          // otherwise.
          final String error = ChatMessage.getErrorText(iq);
          if (error != null) {
            this.app.showAlert(error, true, false);
          } else {
            this.app.showAlert(ChatMessage.getText(RosterScreen.MSG_REQUEST_FAILED), true, false);
          }
      }
    }
  }
  /**
   * Joins by making a fresh ChatRoom the current contact and asking the room session for its
   * users. The session's listener is set to the app, not this screen, so that answer goes there.
   * password is null from the list and the typed text from state 8.
   */
  private void joinNamedRoom(String name, String password) {
    ChatRoomScreen.roomName = name;
    this.app.showBusy(1, null, null, ChatMessage.formatMessage(RosterScreen.MSG_JOINING_ROOM,
                  ChatRoomScreen.roomName), this, null);
              ChatRoom contact = new ChatRoom(ChatRoomScreen.roomName);
              this.app.setCurrentContact(contact);
              this.app.setPassword(password);
              this.app.getRoomSession().setListener(this.app);
              this.app.getRoomSession().discoverRoomUsers(contact.name);
  }
  public void onLeftSoftKey() {
    String enteredText;
    switch(state) {
      case 6:
      case 7: {
        if(hasMore) {
          // State 6 came from the search without text, so it sends an empty string, while state 7
          // repeats the text from the state 5 form.
          enteredText = "";
          if(state == 7) {
            enteredText = searchTextField.getText();
          }
          // The next page starts after the rooms just shown, so offset advances by the count
          // received rather than by the page size; a failed or empty answer moves it back.
          offset = offset + roomNames.length;
          this.app.showBusy(1, null, null, ChatMessage.getText(RosterScreen.MSG_SEARCHING_ROOMS), this, null);
                      this.app.getRoomSession().setListener(this);
                      this.app.getRoomSession().searchRooms(enteredText, 10, offset, skipProtectedBox.isChecked());
        }
        break;
      }
      case 8: {
        {
          // An empty password is refused by focusing the field and showing a required-field
          // dialog, and nothing is sent.
          enteredText = roomPasswordField.getText();
          if (enteredText.length() != 0) {
            joinNamedRoom(ChatRoomScreen.roomName, enteredText);
          } else {
            this.setFocusedItem(roomPasswordField);
            final String fieldLabel = ChatMessage.getText(RosterScreen.LABEL_PASSWORD);
            this.app.showDialog(3, null, ChatMessage.formatMessage(RosterScreen.FORMAT_FIELD_REQUIRED, fieldLabel), this);
          }
          break;
        }
      }
      case 1:
      case 5: {
        enteredText = "";
        if(state == 5) {
          enteredText = searchTextField.getText();
        }
        // A new search always starts at the first result, and its answer replaces the whole list.
        offset = 0;
        this.app.showBusy(1, null, null, ChatMessage.getText(RosterScreen.MSG_SEARCHING_ROOMS), this, null);
                  this.app.getRoomSession().setListener(this);
                  this.app.getRoomSession().searchRooms(enteredText, 10, offset, skipProtectedBox.isChecked());
        break;
      }
      case 2:
      case 3: {
        {
          // The name must be non-empty and pass hasNoSpecialChars before any request is sent, and
          // each failure shows its own alert.
          roomName = nameField.getText();
          if (roomName.length() != 0) {
            if (ChatMessage.hasNoSpecialChars(roomName)) {
              ChatRoomScreen.roomName = roomName;
              this.app.showBusy(1, null, null, ChatMessage.formatMessage(RosterScreen.MSG_CREATING_ROOM,
                              ChatRoomScreen.roomName), this, null);
              this.app.setRoomName(ChatRoomScreen.roomName);
              ChatRoom contact = new ChatRoom(ChatRoomScreen.roomName);
              this.app.setCurrentContact(contact);
              this.app.clearInputs();
              // As in joinNamedRoom, the room session reports to the app rather than to this
              // screen.
              this.app.getRoomSession().setListener(this.app);
              this.app.getRoomSession().discoverRoomUsers(contact.name);
            } else {
              this.app.showAlert(ChatMessage.getText(RosterScreen.MSG_INVALID_ROOM_NAME), true, false);
            }
          } else {
            this.app.showAlert(ChatMessage.getText(RosterScreen.MSG_EMPTY_ROOM_NAME), true, false);
          }
          break;
        }
      }
      case 4: {
        {
          // Both fields must be filled and equal. An empty field focuses that field with a
          // required-field dialog, and a mismatch refocuses the first field.
          final String newPassword = roomPasswordField.getText();
          final String confirmedPassword = confirmField.getText();
          if (newPassword.length() != 0) {
            if (confirmedPassword.length() != 0) {
              if (confirmedPassword.equals(newPassword)) {
                // Kept for the configuration submit, which onStanzaReceived also reuses for the
                // unprotected path.
                this.pendingPassword = newPassword;
                this.app.showBusy(1, null, null, ChatMessage.formatMessage(RosterScreen.MSG_SETTING_ROOM_PASSWORD,
                                ChatRoomScreen.roomName), this, null);
                // Sends the configuration to the app's selected contact, and onStanzaReceived
                // opens the room when the success answer arrives.
                this.app.getRoomSession().submitRoomConfig(this.app.getSelectedContact().name, pendingPassword);
              } else {
                this.setFocusedItem(roomPasswordField);
                this.app.showDialog(3, null, ChatMessage.getText(RosterScreen.MSG_PASSWORDS_DIFFER), this);
              }
            } else {
              this.setFocusedItem(confirmField);
              final String fieldLabel = ChatMessage.getText(RosterScreen.LABEL_CONFIRM_PASSWORD);
              this.app.showDialog(3, null, ChatMessage.formatMessage(RosterScreen.FORMAT_FIELD_REQUIRED, fieldLabel), this);
            }
          } else {
            this.setFocusedItem(roomPasswordField);
            final String fieldLabel = ChatMessage.getText(RosterScreen.LABEL_PASSWORD);
            this.app.showDialog(3, null, ChatMessage.formatMessage(RosterScreen.FORMAT_FIELD_REQUIRED, fieldLabel), this);
          }
          break;
        }
      }
    }
  }
}
