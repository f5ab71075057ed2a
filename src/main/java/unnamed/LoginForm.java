/*
 * Runs a login and account screen through a static numbered state: 1 chooses a new or existing
 * account, 2 and 8 show the account form, 3 asks for the stored password, and 4 to 7 take a phone
 * number for a password SMS. closeMenu adds the items and soft-key labels for the current state,
 * while onMenuRequested, onLeftSoftKey and onRightSoftKey change the state and call resetScreen.
 * Each phone state returns to the state it came from: 4 to 1, 5 to 3, 6 to 8 and 7 to 2. Dialogs
 * opened with this form as listener reach its key and timeout handlers, and each of these only
 * calls app.goBack.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LoginForm extends ListScreen
    implements StatusDialogListener
{

    /**
     * Static, so the choice made on one form carries over to later LoginForm instances, and
     * setNewAccount can set it before a form is built; in states 2 and 8 it selects the
     * new-account fields and the extra checks.
     */
    private static boolean newAccount;
    /**
     * Static as well: every constructor overwrites it, and the handlers change it just before
     * calling resetScreen.
     */
    private static int state;
    /**
     * Saved account loaded by closeMenu in states 2, 3 and 8; onLeftSoftKey compares the entered
     * credentials with it, and null means there is nothing to compare against.
     */
    private ChatMessage account;
    private TextItem infoLabel;
    private TextInputField usernameField;
    private TextInputField passwordField;
    private TextInputField passwordConfirmField;
    private TextInputField emailField;
    private TextInputField phoneField;
    private CheckBoxItem newAccountButton;
    private CheckBoxItem existingAccountButton;
    private CheckBoxItem retrievePasswordLink;
    /**
     * Checked means the password is asked for: a loaded account sets it to the negation of its
     * autoLogin, and the new session is given the negation of its checked state.
     */
    private CheckBoxItem askPasswordBox;

    public static void setNewAccount(boolean value)
    {
        newAccount = value;
    }

    /**
     * The mode becomes the shared state, so it decides what closeMenu builds.
     */
    public LoginForm(int mode)
    {
        state = mode;
        showMidHint = true;
    }

    public void leftKeyPressed(int dialogMode)
    {
        app.goBack();
    }

    public void rightKeyPressed(int dialogMode)
    {
        app.goBack();
    }

    public void onDialogTimeout(int dialogMode)
    {
        app.goBack();
    }

    public boolean handleKey(int keyCode, int action)
    {
        return false;
    }

    public void paintOverlay(Graphics g)
    {
    }

    public void onOptionChosen(MenuItem popup)
    {
    }

    public void onLink(String url)
    {
    }

    /**
     * The argument is not displayed; the user always sees the fixed PASSWORD_REQUEST_REPLY text,
     * and showError does the same with PASSWORD_REQUEST_ERROR.
     */
    public void showReply(String replyText)
    {
        String msg = ChatMessage.getText(RosterScreen.PASSWORD_REQUEST_REPLY);
        app.showMessage(msg, true, false);
    }

    public void showError(String error)
    {
        String msg = ChatMessage.getText(RosterScreen.PASSWORD_REQUEST_ERROR);
        app.showMessage(msg, true, false);
    }

    /**
     * Acts only when a link or button has focus; with nothing matching, the state stays as it is.
     * Example: in state 8 with the retrieve link focused the state becomes 6, and Cancel there
     * brings it back to 8.
     */
    public void onMenuRequested()
    {
        switch (state) {
        case 2:
        case 8:
            // From the account form the link leads to the phone state that later returns to this
            // same form.
            if (retrievePasswordLink != null && retrievePasswordLink.isInFocus()) {
                if (state == 8) {
                    state = 6;
                } else {
                    state = 7;
                }
                resetScreen();
                return;
            }
            break;

        case 1:
            // The two option buttons differ only in the newAccount value they set; both open state
            // 2.
            if (newAccountButton != null && newAccountButton.isInFocus()) {
                newAccount = true;
                state = 2;
                resetScreen();
                return;
            }
            if (existingAccountButton != null && existingAccountButton.isInFocus()) {
                newAccount = false;
                state = 2;
                resetScreen();
                return;
            }
            if (retrievePasswordLink != null && retrievePasswordLink.isInFocus()) {
                state = 4;
                resetScreen();
                return;
            }
            break;

        case 3:
            if (retrievePasswordLink != null && retrievePasswordLink.isInFocus()) {
                state = 5;
                resetScreen();
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Goes one step back: each phone state returns to its origin, 8 goes to the main screen, 2
     * goes to the main screen only while a session is active and otherwise to state 1, and states
     * 1 and 3 quit the application.
     */
    public void onRightSoftKey()
    {
        switch (state) {
        case 3:
        case 1:
            Nimbuzz.quit();
            return;

        case 2:
            if (app.isSessionActive()) {
                app.returnToMain();
                return;
            } else {
                state = 1;
                resetScreen();
                return;
            }

        case 4:
            state = 1;
            resetScreen();
            return;

        case 5:
            state = 3;
            resetScreen();
            return;

        case 6:
            state = 8;
            resetScreen();
            return;

        case 7:
            state = 2;
            resetScreen();
            return;

        case 8:
            app.returnToMain();
            return;
        }
    }

    /**
     * Adds the items for the current state, then sets the soft-key labels in a second switch on
     * the same state.
     */
    public void closeMenu()
    {
        switch (state) {
        case 1:
            newAccountButton = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font, app
                    .getSession().loadIcon("nimbuzzonline"), null, null,
                ChatMessage.getText(RosterScreen.NEW_ACCOUNT_OPTION));
            addItem(newAccountButton);
            existingAccountButton = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font, app
                    .getSession().loadIcon("nimbuzzonline"), null, null,
                ChatMessage.getText(RosterScreen.EXISTING_ACCOUNT_OPTION));
            addItem(existingAccountButton);
            // Font style 4 is Font.STYLE_UNDERLINED, so the link text is drawn underlined; the
            // same link is built again in states 2, 3 and 8.
            retrievePasswordLink = new CheckBoxItem(0, 20, 12, 0, 4, 2, this, Font.getFont(
                    font.getFace(), 4, font.getSize()), null, null, null,
                ChatMessage.getText(RosterScreen.RETRIEVE_PASSWORD_LINK));
            retrievePasswordLink.setHighlighted(true);
            addItem(retrievePasswordLink);
            break;

        case 2:
        case 8:
            setTitle(ChatMessage.truncateWithSuffix(titleFont, width,
                ChatMessage.getText(RosterScreen.ACCOUNT_TITLE)));
            String infoText;
            if (newAccount) {
                infoText = ChatMessage.getText(RosterScreen.NEW_ACCOUNT_INFO);
            } else {
                infoText = ChatMessage.getText(RosterScreen.LOGIN_INFO);
            }
            infoLabel = new TextItem(0, 20, 2, 0, 2, 2, this, infoText, font);
            addItem(infoLabel);
            // Input mode 0 and a 32-character limit for the name; the password fields use 0x10000,
            // which TextInputField shows as asterisks.
            usernameField = new TextInputField(0, 20, 2, 0, 2, 2, this, font,
                0, 32, ChatMessage.getText(RosterScreen.USERNAME_LABEL), titleFont);
            addItem(usernameField);
            passwordField = new TextInputField(0, 20, 2, 0, 2, 2, this, font,
                0x10000, 32, ChatMessage.getText(RosterScreen.PASSWORD_LABEL), titleFont);
            addItem(passwordField);
            // Only a new account gets a confirmation field, an email field limited to 60
            // characters, and a note below them.
            if (newAccount) {
                passwordConfirmField = new TextInputField(0, 20, 2, 0, 2, 2,
                    this, font, 0x10000, 32,
                    ChatMessage.getText(RosterScreen.CONFIRM_PASSWORD_LABEL), titleFont);
                addItem(passwordConfirmField);
                emailField = new TextInputField(0, 20, 2, 0, 2, 2, this, font, 1,
                    60, ChatMessage.getText(RosterScreen.EMAIL_LABEL), titleFont);
                addItem(emailField);
                addItem(new TextItem(0, 20, 4, 0, 2, 2, this,
                    ChatMessage.getText(RosterScreen.EMAIL_NOTE), font));
            }
            askPasswordBox = new CheckBoxItem(0, 20, 8, 2, 2, 2, this, font, 1,
                ChatMessage.getText(RosterScreen.LOGIN_CHECKBOX_LABEL));
            askPasswordBox.setChecked(true);
            addItem(askPasswordBox);
            // A saved account fills in the name and password and sets the ask-password box from
            // its autoLogin flag, overriding the default checked state.
            account = ChatMessage.loadAccount();
            if (account != null) {
                usernameField.setText(account.nickname);
                passwordField.setText(account.password);
                askPasswordBox.setChecked(!account.autoLogin);
            }
            // The retrieve link is added only on the login variant of the form.
            if (!newAccount) {
                retrievePasswordLink = new CheckBoxItem(0, 20, 12, 0, 4, 2, this,
                    Font.getFont(font.getFace(), 4, font.getSize()), null, null,
                    null, ChatMessage.getText(RosterScreen.RETRIEVE_PASSWORD_LINK));
                retrievePasswordLink.setHighlighted(true);
                addItem(retrievePasswordLink);
            }
            break;

        case 3:
            setTitle(ChatMessage.truncateWithSuffix(titleFont, width,
                ChatMessage.getText(RosterScreen.PASSWORD_CHECK_TITLE)));
            // Loaded because onLeftSoftKey checks the typed password against this account in state
            // 3.
            account = ChatMessage.loadAccount();
            infoLabel = new TextItem(0, 20, 2, 0, 2, 2, this,
                ChatMessage.getText(RosterScreen.PASSWORD_CHECK_INFO), font);
            addItem(infoLabel);
            passwordField = new TextInputField(0, 20, 2, 0, 2, 2, this, font,
                0x10000, 32, ChatMessage.getText(RosterScreen.PASSWORD_LABEL), titleFont);
            addItem(passwordField);
            retrievePasswordLink = new CheckBoxItem(0, 20, 12, 0, 4, 2, this, Font.getFont(
                    font.getFace(), 4, font.getSize()), null, null, null,
                ChatMessage.getText(RosterScreen.RETRIEVE_PASSWORD_LINK));
            retrievePasswordLink.setHighlighted(true);
            addItem(retrievePasswordLink);
            break;

        case 4:
        case 5:
        case 6:
        case 7:
            String title = ChatMessage.getText(RosterScreen.ACCOUNT_TITLE);
            setTitle(ChatMessage.truncateWithSuffix(titleFont, width, title));
            infoLabel = new TextItem(0, 20, 2, 0, 2, 2, this,
                ChatMessage.getText(RosterScreen.PHONE_INFO), font);
            addItem(infoLabel);
            int inputMode = ChatMessage.getPhoneNumberConstraint();
            phoneField = new TextInputField(0, 20, 6, 0, 2, 2, this, font,
                inputMode, 32, ChatMessage.getText(RosterScreen.PHONE_LABEL), titleFont);
            // The phone field starts as "+"; onLeftSoftKey trims what the user leaves and checks
            // it.
            phoneField.setText("+");
            addItem(phoneField);
            break;
        }
        switch (state) {
        // State 1 has no left label; its choices are made through onMenuRequested.
        case 1:
            setLeftText(null);
            setRightText(ChatMessage.getText(RosterScreen.EXIT_COMMAND));
            break;

        case 2:
        case 8:
            setLeftText(ChatMessage.getText(RosterScreen.OK_COMMAND));
            setRightText(ChatMessage.getText(RosterScreen.BACK_COMMAND));
            return;

        case 3:
            setLeftText(ChatMessage.getText(RosterScreen.OK_COMMAND));
            setRightText(ChatMessage.getText(RosterScreen.EXIT_COMMAND));
            return;

        case 4:
        case 5:
        case 6:
        case 7:
            setLeftText(ChatMessage.getText(RosterScreen.SEND_COMMAND));
            setRightText(ChatMessage.getText(RosterScreen.CANCEL_COMMAND));
            return;

        default:
            return;
        }
    }

    /**
     * Submits the form of the current state. In states 2 and 8 the checks run in this order and
     * stop at the first failure, which focuses the field and opens a mode-3 dialog: missing name,
     * blank password, missing confirmation, invalid name for a new account, mismatched passwords,
     * then an invalid non-empty email.
     */
    public void onLeftSoftKey()
    {
        switch (state) {
        case 2:
        case 8:
            try {
                // Each missing field throws an Exception whose message is that field's label, so
                // one catch formats MISSING_FIELD_ERROR for all three. Only the password is
                // trimmed, so a password of spaces counts as missing while a name of spaces does
                // not.
                if (usernameField.getText().length() == 0) {
                    setFocusedItem(usernameField);
                    throw new Exception(ChatMessage.getText(RosterScreen.USERNAME_LABEL));
                }
                if (passwordField.getText().trim().length() == 0) {
                    setFocusedItem(passwordField);
                    throw new Exception(ChatMessage.getText(RosterScreen.PASSWORD_LABEL));
                }
                if (newAccount && passwordConfirmField.getText().length() == 0) {
                    setFocusedItem(passwordConfirmField);
                    throw new Exception(ChatMessage.getText(RosterScreen.CONFIRM_PASSWORD_LABEL));
                }
            } catch (Exception missingFieldError) {
                String missingFieldText = missingFieldError.getMessage();
                missingFieldText = ChatMessage.formatMessage(RosterScreen.MISSING_FIELD_ERROR,
                    missingFieldText);
                app.showDialog(3, null, missingFieldText, this);
                break;
            }
            try {
                // Only a new account's name goes through ChatMessage.isValidDomain; a login name
                // is used as typed.
                if (newAccount &&
                    !ChatMessage.isValidDomain(usernameField.getText())) {
                    setFocusedItem(usernameField);
                    throw new Exception(ChatMessage.getText(RosterScreen.USERNAME_LABEL));
                }
            } catch (Exception invalidFieldError) {
                String invalidFieldText = invalidFieldError.getMessage();
                invalidFieldText = ChatMessage.formatMessage(RosterScreen.INVALID_FIELD_ERROR,
                    invalidFieldText);
                app.showDialog(3, null, invalidFieldText, this);
                break;
            }
            if (newAccount &&
                !passwordConfirmField.getText().equals(
                passwordField.getText())) {
                setFocusedItem(passwordField);
                app.showDialog(3, null,
                    ChatMessage.getText(RosterScreen.PASSWORD_MISMATCH), this);
                break;
            }
            String email = null;
            // Email is optional: when empty or only spaces it stays null, and only a non-empty one
            // is checked with ChatMessage.isValidJid and passed on trimmed.
            if (newAccount && emailField != null &&
                emailField.getText().trim().length() > 0) {
                if (!ChatMessage.isValidJid(emailField.getText().trim())) {
                    setFocusedItem(emailField);
                    app.showDialog(3, null,
                        ChatMessage.getText(RosterScreen.INVALID_EMAIL), this);
                    break;
                }
                email = emailField.getText().trim();
            }
            // The name is passed as both the jid and the nick, and the last argument is true when
            // the ask-password box is unchecked.
            String jid = usernameField.getText();
            String password = passwordField.getText();
            String nick = usernameField.getText();
            ChatMessage session = new ChatMessage(jid, password, nick, email,
                !askPasswordBox.isChecked());
            ChatMessage.setTransportType(session, app.getSettings().connectionMode);
            // With no saved account the session is applied and the next screen opened right away,
            // without the reconnect steps below.
            if (account == null) {
                app.applySession(session, newAccount);
                app.openScreen(this, true);
                break;
            }
            // Same name and password while a session runs: the new settings are saved and the user
            // returns to the main screen with no reconnect.
            if (account.nickname.equals(usernameField.getText()) &&
                account.password.equals(passwordField.getText()) &&
                app.isSessionActive()) {
                ChatMessage.saveAccount(session);
                app.returnToMain();
                break;
            }
            // Otherwise clearConnecting is called on the session getActiveSession returns, before
            // applySession takes the new one. Then the saving, verifying and reloading flags are
            // set, the roster and status are refreshed and a reconnect starts. A mode-1 dialog
            // with app as its listener shows the connecting text.
            app.getActiveSession().clearConnecting();
            app.applySession(session, newAccount);
            app.setSaving(true);
            app.setVerifying(true);
            app.setReloading(true);
            app.refreshRoster();
            app.updateStatus(false, true);
            app.reconnect();
            String loginMessage = ChatMessage.getText(RosterScreen.CONNECTING_MESSAGE);
            app.showDialog(1, null, null, loginMessage, app, null);
            break;

        case 3:
            if (passwordField.getText().length() == 0) {
                app.showDialog(3, null,
                    ChatMessage.getText(RosterScreen.EMPTY_PASSWORD), this);
                break;
            }
            // Compared with the password of the account loaded when state 3 was built; a match
            // opens the next screen in the same way state 2 does without a saved account.
            if (passwordField.getText().equals(account.password)) {
                app.openScreen(this, true);
            } else {
                app.showDialog(3, null,
                    ChatMessage.getText(RosterScreen.WRONG_PASSWORD), this);
            }
            return;

        case 4:
        case 5:
        case 6:
        case 7:
            // The trimmed number must be non-blank and pass ChatMessage.isLongText. On success the
            // state goes back to its origin, the sending message is shown, and a Connection built
            // only with this form sends the request.
            String phone = phoneField.getText().trim();
            if (!ChatMessage.isBlank(phone)) {
                if (ChatMessage.isLongText(phone)) {
                    if (state == 4) {
                        state = 1;
                    } else if (state == 6) {
                        state = 8;
                    } else if (state == 7) {
                        state = 2;
                    } else {
                        // Only state 5 reaches this branch, which returns to the password check of
                        // state 3.
                        state = 3;
                    }
                    resetScreen();
                    String msgSending = ChatMessage.getText(RosterScreen.SMS_SENDING);
                    app.showMessage(msgSending, false, false);
                    (new Connection(this)).requestPasswordSms(phone);
                    break;
                }
                // A non-blank number that fails isLongText gets the invalid-phone message, and the
                // form stays in its phone state.
                String msgInvalid = ChatMessage.getText(RosterScreen.INVALID_PHONE);
                app.showMessage(msgInvalid, true, false);
                break;
            }
            String msgEmpty = ChatMessage.getText(RosterScreen.EMPTY_PHONE);
            app.showMessage(msgEmpty, true, false);
            break;

        default:
            return;
        }
    }

}
