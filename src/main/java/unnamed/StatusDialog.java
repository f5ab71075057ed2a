/*
 * Shows a modal notice, choice or progress screen whose items, soft-key labels, menu permission,
 * timeout and key handling all depend on an integer mode. The constructors only store the mode,
 * contact, message and listener and set the middle hint. closeMenu then builds the items, which
 * are usually a single DialogBody and sometimes checkboxes or labels, sets the soft-key labels,
 * and starts an optional timeout. Soft keys, menu requests and option choices are then sent by
 * mode to the app controller or to the StatusDialogListener. Scrolling and scrollbar queries go to
 * the DialogBody whenever its content does not fit on screen.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StatusDialog extends ListScreen {
    /**
     * Static, so all instances share it and it holds whatever closeMenu built most recently for
     * modes 8 to 10. onMenuRequested compares the focused item with it by identity to decide which
     * choice was taken.
     */
    private static CheckBoxItem primaryButton;
    private static CheckBoxItem secondaryButton;
    private static CheckBoxItem tertiaryButton;
    /**
     * When checked, onMenuRequested stores the focused choice as 1 to 3 in savedChoice; when
     * unchecked it stores 0.
     */
    private static CheckBoxItem rememberCheckBox;
    /**
     * Created only for modes 36 and 37, and read by syncStatus, so syncStatus needs closeMenu to
     * have built one of those modes first.
     */
    private static CheckBoxItem autoDetectCheckBox;
    /**
     * May be null; every place that notifies it checks for null first.
     */
    private StatusDialogListener listener;
    /**
     * Created for modes 51, 52, 59, 60, 63, 64, 66 and 67; getProgressBarWidth reads it only for
     * 51, 52, 66 and 67.
     */
    private SegmentedBar progressBar;
    /**
     * May be null, as the three-argument-message constructor passes null.
     */
    private RosterItem dialogContact;
    /**
     * Stays null until closeMenu runs, and stays null afterwards in modes 8 to 10 and 36 to 37,
     * which build other items; hence the null checks in the methods that use it.
     */
    private DialogBody dialog;
    /**
     * When set, modes 1, 16 and 38 show these lines instead of message.
     */
    private String[] messageLines;
    private TextItem titleLabel;
    /**
     * In modes 36 and 37 this is assigned twice, so it ends up holding the item that shows
     * message.
     */
    private TextItem statusLabel;
    /**
     * May be null at construction; closeMenu replaces null with the default title text before
     * building.
     */
    private String dialogTitle;
    /**
     * Fixed at construction except in onRightSoftKey, where mode 32 switches the same screen to
     * mode 39.
     */
    private int mode;
    /**
     * Assigned only by startTimer and only for modes with a nonzero timeout; otherwise it stays
     * null.
     */
    public Timer timer;
    /**
     * Never null after construction, because a null argument becomes an empty string.
     */
    public String message;

    /**
     * Gives other classes access to the app controller of a given screen; this method and the next
     * both return the same field.
     */
    public static MainController getController(StatusDialog screen) {
        return screen.app;
    }

    public static MainController getDialogController(StatusDialog screen) {
        return screen.app;
    }

    /**
     * Returns null until closeMenu has built a DialogBody for the mode.
     */
    public static DialogBody getDialog(StatusDialog screen) {
        return screen.dialog;
    }

    public static StatusDialogListener getListener(StatusDialog screen) {
        return screen.listener;
    }

    /**
     * Reads the current mode, which is 39 rather than 32 after the right soft key was pressed in
     * mode 32.
     */
    public static int getMode(StatusDialog screen) {
        return screen.mode;
    }

    /**
     * Stores state only; no items exist until closeMenu runs. updateMidHint runs last because it
     * reads the mode assigned first.
     */
    public StatusDialog(int mode, RosterItem dialogContact, String message, StatusDialogListener listener) {
        this.mode = mode;
        this.dialogContact = dialogContact;
        // A null message becomes an empty string, so the DialogBody builders and the text
        // concatenation in modes 4 to 6 always receive a string.
        if (message == null) {
            this.message = "";
        } else {
            this.message = message;
        }
        this.listener = listener;
        updateMidHint();
    }

    /**
     * Does nothing when startTimer created no timer; java.util.Timer.cancel has no effect on a
     * timer that is already cancelled.
     */
    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * dialogTitle becomes the dialog's title. If it is null, closeMenu falls back to the default
     * title.
     */
    public StatusDialog(int mode, RosterItem dialogContact, String dialogTitle, String message,
            StatusDialogListener listener) {
        // The title is stored after the chained constructor has run; closeMenu reads it later.
        this(mode, dialogContact, message, listener);
        this.listener = listener;
        this.dialogTitle = dialogTitle;
    }

    /**
     * This constructor passes a null dialogContact. Modes that read dialogContact.label (4–6, 17, 35,
     * 58–61, 66) cannot be built from it; only 36 and 37 check for null.
     */
    public StatusDialog(int mode, String message, String[] messageLines, StatusDialogListener listener) {
        // Passes a null title, so closeMenu falls back to the default title. The lines are stored
        // after chaining because the chained constructors do not take them.
        this(mode, null, message, null, listener);
        this.messageLines = messageLines;
    }

    /**
     * Before closeMenu has built a dialog, and in modes without one, this does nothing.
     */
    public void updateDialog() {
        if (dialog != null) {
            dialog.refresh();
        }
    }

    /**
     * The timer is cancelled first so a pending timeout task cannot fire on a dialog already
     * marked finished.
     */
    public void onFinish() {
        cancelTimer();
        if (dialog != null) {
            dialog.setFinished(true);
        }
    }

    /**
     * The title is stored so a later closeMenu uses it, and it is also pushed to the DialogBody if
     * one already exists.
     */
    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
        if (dialog != null) {
            dialog.setTitle(dialogTitle);
        }
    }

    public void setDialogFlag(boolean selected) {
        if (dialog != null) {
            dialog.setFlag(selected);
        }
    }

    /**
     * Keys go to the DialogBody only in modes 51, 52, 66 and 67, which use the progress-bar
     * DialogBody constructor; in every other mode the key is ignored.
     */
    public void handleKeyPress(int key) {
        if ((mode == 67 || mode == 66 || mode == 51 || mode == 52) && dialog != null) {
            dialog.handleKey(key);
        }
    }

    public void confirm() {
        int mode = this.mode;
        // Confirmation covers the four key-handling modes plus the waiting modes 59 and 63.
        if ((mode == 67 || mode == 66 || mode == 51 || mode == 52 || mode == 59 || mode == 63) && dialog != null) {
            dialog.confirm();
        }
    }

    /**
     * Builds the screen content in three steps: the first switch adds the items for the mode, the
     * second sets the soft-key labels, and startTimer runs last. Each call adds new items, so this
     * runs once per built screen.
     */
    public void closeMenu() {
        if (dialogTitle == null) {
            dialogTitle = ChatMessage.getText(RosterScreen.DEFAULT_TITLE);
        }

        // Most DialogBody items sit at offset 2,2 with width getWidth() - 5 and this height, which
        // leaves a small margin inside the viewport.
        int height = viewportHeight - 4;
        int mode = this.mode;
        switch (mode) {
        case 1:
        case 16:
        case 38:
            // Only a missing or default title is replaced. Mode 16 gets the signing-out text, and
            // modes 1 and 38 get the wait text; a title the caller supplied is kept.
            if (dialogTitle == null || dialogTitle.equals(ChatMessage.getText(RosterScreen.DEFAULT_TITLE))) {
                dialogTitle = ChatMessage.getText(RosterScreen.WAIT_DETAIL_TEXT);
                if (this.mode == 16) {
                    dialogTitle = ChatMessage.getText(RosterScreen.SIGNING_OUT_TEXT);
                }
            }
            // A caller-supplied array of lines takes priority over the single message string.
            if (messageLines != null) {
                dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                        height, font, messageLines, null, null, true, dialogTitle);
            } else {
                dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                        height, font, message, null, true, true, null, true,
                        dialogTitle);
            }
            addItem(dialog);
            break;
        case 4:
        case 5:
        case 6:
        {
            // The result is the buzz line, a blank line and then the message; with an empty
            // message the text ends in two newlines.
            String text = new StringBuffer()
                    .append(ChatMessage.formatMessage(RosterScreen.BUZZED_YOU_FORMAT, dialogContact.label))
                    .append("\n\n").append(message).toString();
            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height, font, text, null, false, true,
                    null, false, ChatMessage.getText(RosterScreen.BUZZ_DIALOG_TITLE));
            addItem(dialog);
            break;
        }
        case 8:
        case 9:
        case 10:
        {
            // Three choices plus a checkbox that remembers the selected one
            String choiceMessage;
            String firstOptionText;
            String secondOptionText;
            // Mode 9 swaps in the extra message and first option, mode 10 the alternate message
            // and second option, and mode 8 uses the plain texts.
            if (mode == 9) {
                choiceMessage = ChatMessage.getText(RosterScreen.CHOICE_EXTRA_MESSAGE);
                firstOptionText = ChatMessage.getText(RosterScreen.CHOICE_EXTRA_FIRST_OPTION);
                secondOptionText = ChatMessage.getText(RosterScreen.CHOICE_SECOND_OPTION);
            } else if (mode == 10) {
                choiceMessage = ChatMessage.getText(RosterScreen.CHOICE_ALTERNATE_MESSAGE);
                firstOptionText = ChatMessage.getText(RosterScreen.CHOICE_FIRST_OPTION);
                secondOptionText = ChatMessage.getText(RosterScreen.CHOICE_ALTERNATE_SECOND_OPTION);
            } else {
                choiceMessage = ChatMessage.getText(RosterScreen.CHOICE_MESSAGE);
                firstOptionText = ChatMessage.getText(RosterScreen.CHOICE_FIRST_OPTION);
                secondOptionText = ChatMessage.getText(RosterScreen.CHOICE_SECOND_OPTION);
            }
            // The title text is placed at half the screen width, above the three choice items.
            titleLabel = new TextItem(width / 2, 17, 2, 0, 2, 2, this, choiceMessage, font);
            addItem(titleLabel);
            // All three choice items use the same icon and differ only in label and in the third
            // constructor argument, which is 4 for the first item and 2 for the others.
            primaryButton = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, font,
                    app.getResources().loadIcon("nimbuzzonline"), null, null, firstOptionText);
            addItem(primaryButton);
            secondaryButton = new CheckBoxItem(0, 20, 2, 0, 2, 2, this, font,
                    app.getResources().loadIcon("nimbuzzonline"), null, null, secondOptionText);
            addItem(secondaryButton);
            tertiaryButton = new CheckBoxItem(0, 20, 2, 0, 2, 2, this, font,
                    app.getResources().loadIcon("nimbuzzonline"), null, null,
                    ChatMessage.getText(RosterScreen.CHOICE_THIRD_OPTION));
            addItem(tertiaryButton);
            // Unlike the choice items, this checkbox takes a numeric argument of 1 in place of an
            // icon.
            rememberCheckBox = new CheckBoxItem(0, 20, 8, 2, 2, 2, this, font, 1,
                    ChatMessage.getText(RosterScreen.REMEMBER_CHOICE));
            addItem(rememberCheckBox);
            // The checkbox starts checked whenever a choice 1 to 3 was remembered earlier, since
            // onMenuRequested stores 0 when it is unchecked.
            if (app.getAccountInfo().savedChoice > 0) {
                rememberCheckBox.setChecked(true);
            }
            break;
        }
        case 11:
        case 12:
        case 13:
            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height, font, ChatMessage.getText(RosterScreen.CONNECTION_CHOICE_HINT), null, false, true,
                    null, false, ChatMessage.getText(RosterScreen.INFO_DIALOG_TITLE));
            addItem(dialog);
            break;
        case 14:
            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height, font, message, null, false, true,
                    null, false, ChatMessage.getText(RosterScreen.INFO_DIALOG_TITLE));
            addItem(dialog);
            break;
        case 17:
            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height, font, ChatMessage.formatMessage(RosterScreen.CONTACT_NOTICE, dialogContact.label), null, false, true, null,
                    false, ChatMessage.getText(RosterScreen.NOTICE_TITLE));
            addItem(dialog);
            break;
        case 18:
            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height, font, ChatMessage.getText(RosterScreen.SIGN_IN_FAILED_NOTICE), null, false, true, null, false,
                    ChatMessage.getText(RosterScreen.INFO_DIALOG_TITLE));
            addItem(dialog);
            break;
        case 19:
        {
            // Mode 19 adds the service label as its own item and shrinks the dialog by the label's
            // height, so the label and the dialog share the viewport.
            Image icon = app.getResources().loadIcon("gtalkonline");
            ImageLabel serviceLabel = new ImageLabel(2, 20, 4, 0,
                    0, 0, this, icon,
                    RosterItem.protocolLabel("gtalk"), titleFont);
            addItem(serviceLabel);
            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height - serviceLabel.getHeight(), font,
                    ChatMessage.getText(RosterScreen.GTALK_NOTICE), null, false, true, null, false,
                    ChatMessage.getText(RosterScreen.INFO_DIALOG_TITLE));
            addItem(dialog);
            break;
        }
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 34:
        case 65:
        {
            String serviceTitle = null;
            Image icon = null;
            switch (mode) {
            case 20:
                icon = app.getResources().loadIcon("aimonline");
                serviceTitle = RosterItem.protocolLabel("aim");
                break;
            case 21:
                icon = app.getResources().loadIcon("icqonline");
                serviceTitle = RosterItem.protocolLabel("icq");
                break;
            case 22:
                icon = app.getResources().loadIcon("yahooonline");
                serviceTitle = RosterItem.protocolLabel("yahoo");
                break;
            case 23:
                icon = app.getResources().loadIcon("skypeonline");
                serviceTitle = RosterItem.protocolLabel("skype");
                break;
            case 24:
                icon = app.getResources().loadIcon("gtalkonline");
                serviceTitle = RosterItem.protocolLabel("gtalk");
                break;
            case 25:
                icon = app.getResources().loadIcon("hyvesonline");
                serviceTitle = RosterItem.protocolLabel("hyves");
                break;
            case 26:
                icon = app.getResources().loadIcon("xmpponline");
                serviceTitle = RosterItem.protocolLabel("xmpp");
                break;
            case 27:
                icon = app.getResources().loadIcon("studivzonline");
                serviceTitle = RosterItem.protocolLabel("studivz");
                break;
            case 34:
                icon = app.getResources().loadIcon("msnonline");
                serviceTitle = RosterItem.protocolLabel("msn");
                break;
            case 65:
                icon = app.getResources().loadIcon("gadugaduonline");
                serviceTitle = RosterItem.protocolLabel("gadugadu");
                break;
            default:
                break;
            }
            // This label goes to DialogBody as its header instead of being added as a separate
            // item, unlike in mode 19. The outer case list guarantees that one of the inner cases
            // sets icon and title.
            ImageLabel serviceLabel = new ImageLabel(2, 20, 8, 0,
                    8, 0, this, icon, serviceTitle, titleFont);
            // The dialog height is reduced by the header label's height here as well, and the
            // success text is formatted with the same service name shown in the header.
            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height - serviceLabel.getHeight(), font, ChatMessage
                            .formatMessage(RosterScreen.SIGN_IN_SUCCESS, serviceTitle), null, false,
                    true, serviceLabel, false, ChatMessage.getText(RosterScreen.INFO_DIALOG_TITLE));
            addItem(dialog);
            break;
        }
        case 28:
        {
            String roamingMsg = ChatMessage.getText(RosterScreen.ROAMING_INFO);
            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height, font, roamingMsg,
                    null, false, true, null, false, ChatMessage.getText(RosterScreen.INFO_DIALOG_TITLE));
            addItem(dialog);
            break;
        }
        case 29:
        case 30:
        case 31:
        {
            // Mode 29 gets the sign-in title and the back-key flag set to true, mode 31 the
            // message title, and mode 30 keeps the info title and no back-key flag.
            String boxTitle = ChatMessage.getText(RosterScreen.INFO_DIALOG_TITLE);
            boolean showBackSoftKey = false;

            if (this.mode == 29) {
                showBackSoftKey = true;
                boxTitle = ChatMessage.getText(RosterScreen.SIGN_IN_TITLE);
            } else if (this.mode == 31) {
                boxTitle = ChatMessage.getText(RosterScreen.MESSAGE_TITLE);
            }

            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5, height, font,
                    message, null, false, true, null, showBackSoftKey,
                    boxTitle);
            addItem(dialog);
            break;
        }
        case 32:
            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height, font, ChatMessage.getText(RosterScreen.SERVER_NOTICE), null, false, true, null, false,
                    ChatMessage.getText(RosterScreen.NOTICE_TITLE));
            addItem(dialog);
            break;
        case 35:
            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height, font, ChatMessage.formatMessage(RosterScreen.CONTACT_PENDING_NOTICE, dialogContact.label), null, false,
                    true, null, false, ChatMessage.getText(RosterScreen.INFO_DIALOG_TITLE));
            addItem(dialog);
            break;
        case 36:
        case 37:
        {
            String contactTitle = null;

            // The name falls back in two steps: no contact, or a contact with a null label, both
            // lead to the default contact name.
            if (dialogContact != null) {
                contactTitle = dialogContact.label;
            }

            if (contactTitle == null) {
                contactTitle = ChatMessage.getText(RosterScreen.DEFAULT_CONTACT_NAME);
            }

            // The title is cut to fit the screen width using the title font before it is set.
            setTitle(ChatMessage.truncateWithSuffix(titleFont, width,
                    ChatMessage.formatMessage(RosterScreen.CALL_WITH_TITLE, contactTitle)));
            autoDetectCheckBox = new CheckBoxItem(0, 20, 6, 2, 2, 2, this, font, 1,
                    ChatMessage.getText(RosterScreen.AUTO_DETECT_OPTION));
            addItem(autoDetectCheckBox);
            String statusMessage = ChatMessage.getText(RosterScreen.DETECT_MESSAGE);
            // Mode 37 replaces the generic detection text with a failure message that names the
            // contact.
            if (this.mode == 37) {
                statusMessage = ChatMessage.formatMessage(RosterScreen.DETECT_FAILED_MESSAGE, contactTitle);
            }
            statusLabel = new TextItem(0, 20, 4, 4, 2, 2, this, statusMessage, font);
            addItem(statusLabel);
            // A second TextItem shows the caller's message below the status text.
            statusLabel = new TextItem(0, 20, 4, 4, 2, 2, this, message, font);
            addItem(statusLabel);
            break;
        }
        case 39:
            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height, font, ChatMessage.getText(RosterScreen.INVOICING_NOTICE), null,
                    false, true, null, false,
                    ChatMessage.getText(RosterScreen.NOTICE_TITLE));
            addItem(dialog);
            break;
        case 43:
        case 44:
        case 46:
        {
            String boxTitle = ChatMessage.getText(RosterScreen.NOTICE_TITLE);
            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height, font, message, null, false, true, null, false,
                    boxTitle);
            addItem(dialog);
            break;
        }
        case 45:
            setTitle(ChatMessage.truncateWithSuffix(titleFont, width,
                    ChatMessage.getText(RosterScreen.PHONE_NUMBER_TITLE)));
            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height, font, message, null, false,
                    true, null, false, ChatMessage.getText(RosterScreen.INFO_DIALOG_TITLE));
            addItem(dialog);
            break;
        case 47:
        case 48:
        {
            String boxTitle = ChatMessage.getText(RosterScreen.NOTICE_TITLE);
            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height, font, message, null, false, true, null, false,
                    boxTitle);
            addItem(dialog);
            break;
        }
        case 51:
        case 52:
        case 67:
        {
            // A filled progress bar whose cells are one font line high.
            progressBar = new SegmentedBar(0, 17, 2, 0, 6, 6, this, font, null, font.getHeight());
            // The bar redraws itself and is enabled, in contrast to mode 66, which disables it.
            progressBar.setAutoRedraw(true);
            progressBar.setDisabled(false);
            String title = ChatMessage.getText(RosterScreen.COMPOSE_TITLE);
            String hint = ChatMessage.getText(RosterScreen.COMPOSE_HINT);
            // Mode 51 keeps the compose texts; modes 52 and 67 overwrite them with reply or invite
            // texts.
            if (this.mode == 52) {
                title = ChatMessage.getText(RosterScreen.REPLY_TITLE);
                hint = ChatMessage.getText(RosterScreen.REPLY_HINT);
            }
            if (this.mode == 67) {
                title = ChatMessage.getText(RosterScreen.INVITE_TITLE);
                hint = ChatMessage.getText(RosterScreen.INVITE_HINT);
            }
            // The sixth argument is true here, while the waiting modes 59, 60, 63, 64 and 66 pass
            // false.
            dialog = new DialogBody(this, getWidth() - 5, height, font, progressBar, true, title, hint);
            addItem(dialog);
            break;
        }
        case 53:
            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height, font, ChatMessage.getText(RosterScreen.INVITE_SENT), null, false, true, null, false,
                    ChatMessage.getText(RosterScreen.NOTICE_TITLE));
            addItem(dialog);
            break;
        case 54:
            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height, font, ChatMessage.getText(RosterScreen.INVITE_FAILED), null, false, true, null, false,
                    ChatMessage.getText(RosterScreen.NOTICE_TITLE));
            addItem(dialog);
            break;
        case 58:
        {
            setTitle(ChatMessage.truncateWithSuffix(titleFont, width,
                    ChatMessage.formatMessage(RosterScreen.CONTACT_HEADER, dialogContact.label)));
            String[] args = {ChatMessage.getText(RosterScreen.CALL_ACTION), dialogContact.label,
                    ChatMessage.formatSeconds(30000L)};
            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height, font, ChatMessage.formatString(RosterScreen.CALL_REQUEST, args), null, false, true, null, false,
                    ChatMessage.getText(RosterScreen.CALL_REQUEST_TITLE));
            addItem(dialog);
            break;
        }
        case 59:
        case 63:
        {
            String title;
            // Mode 59 names the contact in the title, and mode 63 uses the generic wait title; the
            // same truncated string is used for the screen and the dialog.
            if (mode == 59) {
                title = ChatMessage.truncateWithSuffix(titleFont, width,
                        ChatMessage.formatMessage(RosterScreen.CONTACT_HEADER, dialogContact.label));
            } else {
                title = ChatMessage.truncateWithSuffix(titleFont, width,
                        ChatMessage.getText(RosterScreen.WAIT_TITLE));
            }
            setTitle(title);
            progressBar = new SegmentedBar(0, 17, 2, 0, 6, 6, this, font, null, font.getHeight());
            progressBar.setAutoRedraw(true);
            progressBar.setDisabled(false);
            dialog = new DialogBody(this, getWidth() - 5, height, font, progressBar, false, title,
                    ChatMessage.getText(RosterScreen.WAITING_LABEL));
            // The dialog is set to alert and blink with a fixed highlight colour, which the other
            // progress modes do not set.
            dialog.setHighlightColor(16711680);
            dialog.setAlert(true);
            dialog.setBlinking(true);
            // Mode 59 counts 30000 ms, the same 30 seconds that mode 58 quotes through
            // formatSeconds(30000L); mode 63 counts 5000 ms.
            if (this.mode != 59) {
                dialog.setTimerDuration(5000L);
            } else {
                dialog.setTimerDuration(30000L);
            }
            dialog.setTimerVisible(true);
            addItem(dialog);
            break;
        }
        case 60:
        case 64:
        {
            String title;
            if (mode == 60) {
                title = ChatMessage.truncateWithSuffix(titleFont, width,
                        ChatMessage.formatMessage(RosterScreen.CONTACT_HEADER, dialogContact.label));
            } else {
                title = ChatMessage.truncateWithSuffix(titleFont, width,
                        ChatMessage.getText(RosterScreen.WAIT_TITLE));
            }
            setTitle(title);
            progressBar = new SegmentedBar(0, 17, 2, 0, 6, 6, this, font, null, font.getHeight());
            progressBar.setAutoRedraw(true);
            progressBar.setDisabled(false);
            dialog = new DialogBody(this, getWidth() - 5, height, font, progressBar, false, title,
                    ChatMessage.getText(RosterScreen.PROGRESS_LABEL));
            dialog.setTimerVisible(true);
            // Unlike modes 59 and 63, the countdown length here comes from the controller instead
            // of a constant.
            long timeout = app.getTimeout();
            if (dialog != null) {
                dialog.setTimerDuration(timeout);
            }
            addItem(dialog);
            break;
        }
        case 61:
            setTitle(ChatMessage.truncateWithSuffix(titleFont, width,
                    ChatMessage.formatMessage(RosterScreen.CONTACT_HEADER, dialogContact.label)));
            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height, font, ChatMessage.getText(RosterScreen.UNREACHABLE_MESSAGE), null, false, true, null, true,
                    ChatMessage.getText(RosterScreen.INFO_DIALOG_TITLE));
            addItem(dialog);
            break;
        case 62:
        {
            setTitle(ChatMessage.truncateWithSuffix(titleFont, width,
                    ChatMessage.getText(RosterScreen.WAIT_TITLE)));
            String action = ChatMessage.getText(RosterScreen.CALL_ACTION);
            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height, font, ChatMessage.formatMessage(RosterScreen.RETRY_MESSAGE, action), null, false, true, null, false,
                    ChatMessage.getText(RosterScreen.INFO_DIALOG_TITLE));
            addItem(dialog);
            break;
        }
        case 66:
            // The bar is disabled in this mode, while every other progress mode enables it.
            progressBar = new SegmentedBar(0, 17, 2, 0, 6, 6, this, font, null, font.getHeight());
            progressBar.setAutoRedraw(true);
            progressBar.setDisabled(true);
            dialog = new DialogBody(this, getWidth() - 5, height, font, progressBar, false,
                    ChatMessage.getText(RosterScreen.INCOMING_TITLE),
                    ChatMessage.formatMessage(RosterScreen.INCOMING_MESSAGE, dialogContact.label));
            addItem(dialog);
            break;
        case 68:
        case 69:
        {
            setTitle(ChatMessage.truncateWithSuffix(titleFont, width,
                    ChatMessage.getText(RosterScreen.MESSAGE_TITLE)));
            // Mode 68 reports an added contact, and mode 69 a created one.
            String text = ChatMessage.getText(RosterScreen.VIRTUAL_CONTACT_ADDED);
            if (this.mode == 69) {
                text = ChatMessage.getText(RosterScreen.VIRTUAL_CONTACT_CREATED);
            }
            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height, font, text, null,
                    false, true, null, false, ChatMessage.getText(RosterScreen.INFO_DIALOG_TITLE));
            addItem(dialog);
            break;
        }
        default:
        {
            // By default, dialogTitle truncated to the screen width becomes the button label. Modes
            // 2, 3, 38 and 49 replace it with OK, mode 7 with Back and mode 40 with Menu.
            String boxTitle = ChatMessage.truncateWithSuffix(font, width,
                    dialogTitle);
            // These overrides replace the truncated dialogTitle; every other mode that reaches the
            // default case keeps it.
            int currentMode = this.mode;
            if (currentMode == 2 || currentMode == 3 || currentMode == 38 || currentMode == 49) {
                boxTitle = ChatMessage.getText(RosterScreen.INFO_DIALOG_TITLE);
            } else if (currentMode == 7) {
                boxTitle = ChatMessage.getText(RosterScreen.NOTICE_TITLE);
            } else if (currentMode == 40) {
                boxTitle = ChatMessage.getText(RosterScreen.MESSAGE_TITLE);
            }

            dialog = new DialogBody(true, 2, 2, this, getWidth() - 5,
                    height, font, message, null, false, true, null, false,
                    boxTitle);
            addItem(dialog);
            break;
        }
        }
        // Soft key labels
        switch (this.mode) {
        case 2:
        case 3:
        case 40:
        case 45:
        case 49:
        case 68:
        case 69:
            // No right label, and Back on the left.
            setRightText(null);
            setLeftText(ChatMessage.getText(RosterScreen.SOFTKEY_BACK));
            break;
        case 4:
        case 5:
        case 6:
            setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_EDIT));
            setLeftText(ChatMessage.getText(RosterScreen.SOFTKEY_MAIN_MENU));
            break;
        case 7:
        case 14:
        case 17:
        case 32:
        case 39:
        case 43:
        case 44:
        case 46:
        case 47:
        case 48:
        case 53:
        case 54:
            setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_NO));
            setLeftText(ChatMessage.getText(RosterScreen.SOFTKEY_YES));
            break;
        case 8:
        case 9:
        case 10:
            setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_CLOSE));
            setLeftText(ChatMessage.getText(RosterScreen.SOFTKEY_HELP));
            break;
        case 11:
        case 12:
        case 13:
            setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_CONTINUE));
            // Only the right label is set here, so any existing left label is left unchanged.
            break;
        case 16:
            // Mode 16 leaves both labels as they are.
            break;
        case 18:
            setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_CLOSE));
            setLeftText(ChatMessage.getText(RosterScreen.SOFTKEY_FORGOT_PASSWORD));
            break;
        case 28:
            setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_CLOSE));
            setLeftText(ChatMessage.getText(RosterScreen.SOFTKEY_RECONNECT));
            break;
        case 30:
            setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_CLOSE));
            setLeftText(ChatMessage.getText(RosterScreen.SOFTKEY_TRY_AGAIN));
            break;
        case 31:
            // Option ids 1 and 2 are the codes that onOptionChosen handles for mode 31.
            setMenuOptions(new MenuItem[] {
                    new MenuItem(1, ChatMessage.getText(RosterScreen.MENU_REPORT_CRASHLOG)),
                    new MenuItem(2, ChatMessage.getText(RosterScreen.MENU_GO_HOME))
            });
            setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_CLOSE));
            break;
        case 33:
            setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_CLOSE));
            setLeftText(null);
            break;
        case 36:
        case 37:
            setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_OK));
            setLeftText(ChatMessage.getText(RosterScreen.SOFTKEY_EDIT_NUMBER));
            break;
        case 58:
        case 61:
            setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_OK));
            setLeftText(ChatMessage.getText(RosterScreen.CALL_ACTION));
            break;
        case 59:
            setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_STOP));
            setLeftText(null);
            break;
        case 60:
        case 64:
        case 66:
            setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_STOP));
            setLeftText(null);
            break;
        case 62:
            setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_OK));
            setLeftText(ChatMessage.getText(RosterScreen.CALL_ACTION));
            break;
        default:
            setLeftText(null);
            setRightText(ChatMessage.getText(RosterScreen.SOFTKEY_OK));
            break;
        }
        // The timer starts only after the items and labels exist, so a timeout never finds a
        // half-built screen.
        startTimer();
    }

    public void paintOverlay(Graphics g) {
    }

    /**
     * Sends the left soft key by mode: some modes go straight to controller screens or views, some
     * save settings first, and the rest notify the listener.
     */
    public void onLeftSoftKey() {
        int mode = this.mode;
        switch (mode) {
        case 4:
            // Mode 4 opens the contact, mode 5 opens the contact through app.open, and mode 6
            // switches to section 1; modes 4 and 5 need a non-null dialogContact.
            app.getContactList().showContact(dialogContact, false);
            break;
        case 5:
            app.open(dialogContact);
            break;
        case 6:
            app.showSection(1);
            break;
        // The three choice modes open connection-choice screens 11, 12 and 13, whose right keys in
        // turn lead to screens 9, 10 and 8.
        case 9:
            app.showScreen(11, null, null, null);
            break;
        case 10:
            app.showScreen(12, null, null, null);
            break;
        case 8:
            app.showScreen(13, null, null, null);
            break;
        case 18:
            // The timeout is cancelled and the header released before switching to screen 8, so
            // the pending task cannot act on this screen after it is left.
            this.cancelTimer();
            if (dialog != null
                    && dialog.getHeader() != null) {
                dialog.getHeader().dispose();
            }
            app.showScreen(8, null, null, null);
            break;
        case 32:
        {
            MainController account = app.getAccountInfo();
            // The notice is marked as shown and saved before the view changes, so it is not shown
            // again; the right key in mode 32 does the same.
            account.unavailableNoticeShown = true;
            ChatMessage.saveSettings(account);
            app.showView(20);
            break;
        }
        case 28:
            app.showSignIn();
            break;
        case 30:
            app.retrySignIn();
            break;
        case 36:
        case 37:
            // The checkbox state is written back before the listener runs, so the listener sees
            // the updated autoDetectEnabled value.
            syncStatus();
            if (listener != null) {
                listener.leftKeyPressed(this.mode);
            }
            break;
        case 39:
        {
            MainController account = app.getAccountInfo();
            account.invoicingNoticeShown = true;
            // Stores when the notice was acknowledged, along with the flag, before saving.
            account.invoicingNoticeTime = Nimbuzz.currentTime();
            ChatMessage.saveSettings(account);
            app.showNotice(null, 7);
            break;
        }
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 34:
        case 25:
        case 26:
        case 27:
        case 65:
        case 67:
            // The sign-in success modes and mode 67 ignore the left key.
            break;
        default:
            // Every mode not handled above, including modes 1, 2 and 7, is passed to the listener
            // with the current mode.
            if (listener != null) {
                listener.leftKeyPressed(this.mode);
            }
            break;
        }
    }

    /**
     * Sends the right soft key by mode. After the switch, modes 8 to 10 and 18 also refresh the
     * display.
     */
    public void onRightSoftKey() {
        int mode = this.mode;
        switch (mode) {
        case 11:
            app.showScreen(9, null, null, null);
            break;
        case 12:
            app.showScreen(10, null, null, null);
            break;
        case 13:
            app.showScreen(8, null, null, null);
            break;
        case 4:
        case 5:
        case 6:
            app.showEdit();
            break;
        case 32:
        {
            MainController account = app.getAccountInfo();
            account.unavailableNoticeShown = true;
            ChatMessage.saveSettings(account);
            // The mode must change before updateMidHint, which reads it, and before rebuild. The
            // same screen then shows the mode 39 notice instead of navigating away.
            this.mode = 39;
            // Mode 39 is not among the mid-hint modes, so this clears the hint before the screen
            // is rebuilt.
            updateMidHint();
            resetScreen();
            break;
        }
        case 28:
        case 29:
        case 30:
        case 31:
            // Modes 28 to 31 only refresh the display; navigation for them is on the left key or
            // the menu.
            Nimbuzz.refreshDisplay();
            break;
        case 35:
            if (listener != null) {
                listener.rightKeyPressed(this.mode);
            }
            break;
        case 36:
        case 37:
            syncStatus();
            if (listener != null) {
                listener.rightKeyPressed(this.mode);
            }
            break;
        case 3:
        case 40:
        case 45:
            // These modes ignore the right key.
            break;
        case 39:
        {
            MainController account = app.getAccountInfo();
            account.invoicingNoticeShown = true;
            account.invoicingNoticeTime = Nimbuzz.currentTime();
            ChatMessage.saveSettings(account);
            // Same bookkeeping as the left key in mode 39, but this returns to the previous screen
            // instead of showing notice 7.
            app.goBack();
            break;
        }
        case 43:
        case 44:
        case 46:
        case 47:
        case 48:
            if (listener != null) {
                listener.rightKeyPressed(this.mode);
            }
            break;
        default:
            // The default path also stops the timeout and releases the dialog header before
            // notifying the listener; modes 1, 16 and 64 reach it.
            this.cancelTimer();
            if (dialog != null && dialog.getHeader() != null) {
                dialog.getHeader().dispose();
            }
            if (listener != null) {
                listener.rightKeyPressed(this.mode);
            }
            break;
        }

        // This reads the mode after the switch, so mode 32, which is now 39, is not refreshed
        // here.
        if (this.mode == 18 || this.mode == 9 || this.mode == 10 || this.mode == 8) {
            Nimbuzz.refreshDisplay();
        }
    }

    /**
     * Writes the checkbox state to the account and reapplies settings only when it differs, so an
     * unchanged setting triggers no applySettings call. The checkbox is static, so this reads the
     * one built most recently for mode 36 or 37.
     */
    private void syncStatus() {
        if (app.getAccountInfo().autoDetectEnabled != autoDetectCheckBox.isChecked()) {
            app.getAccountInfo().autoDetectEnabled = autoDetectCheckBox.isChecked();
            app.applySettings();
        }
    }

    /**
     * The middle hint is shown for the choice modes 8 to 10 and the call-detection modes 36 and
     * 37, and hidden for every other mode.
     */
    private void updateMidHint() {
        switch (mode) {
        case 8:
        case 9:
        case 10:
        case 36:
        case 37:
            showMidHint = true;
            return;
        default:
            showMidHint = false;
            return;
        }
    }

    /**
     * In modes 8 to 10 the focused item decides the action, and the remembered choice is saved
     * before acting. savedChoice becomes 1 for the first button, 2 for the second and 3 for any
     * other focused item, or 0 if remember is unchecked. For example, with remember checked and
     * focus on the remember checkbox itself, 3 is saved but no branch below matches, so nothing
     * else happens.
     */
    public void onMenuRequested() {
        if (this.mode == 9 || this.mode == 10 || this.mode == 8) {
            MainController acc = app.getAccountInfo();
            if (rememberCheckBox.isChecked()) {
                if (getFocusedItem() != StatusDialog.primaryButton) {
                    if (getFocusedItem() != secondaryButton) {
                        acc.savedChoice = 3;
                    } else {
                        acc.savedChoice = 2;
                    }
                } else {
                    acc.savedChoice = 1;
                }
            } else {
                acc.savedChoice = 0;
            }
            ChatMessage.saveSettings(acc);
            // The first choice selects transport type 1, the second type 2, and both reconnect;
            // the third choice goes home without connecting.
            if (getFocusedItem() == StatusDialog.primaryButton) {
                ChatMessage.setTransportType(app.getSession(), 1);
                app.connect(app, true);
                return;
            }
            if (getFocusedItem() == secondaryButton) {
                ChatMessage.setTransportType(app.getSession(), 2);
                app.connect(app, true);
            } else if (getFocusedItem() == tertiaryButton) {
                app.goHome();
                return;
            }
        }
    }

    /**
     * Returns false for every key.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    /**
     * When the dialog has a header and its content overflows, the divider starts just below the
     * header at barHeight plus header height plus 3 and runs down to the soft-key bar; otherwise
     * the base class draws it.
     */
    public void drawDivider(Graphics g, int lineX) {
        if (dialog != null
                && dialog.getHeader() != null) {
            if (!dialog.fitsOnScreen()) {
                g.drawLine(lineX, barHeight + dialog.getHeader().getHeight() + 3, lineX,
                        height - softKeyHeight);
            } else {
                super.drawDivider(g, lineX);
            }
        } else {
            super.drawDivider(g, lineX);
        }
    }

    /**
     * Returns false for the listed modes. The other modes, such as 31, which has its own menu
     * options, return true.
     */
    public boolean allowsMenu() {
        switch (mode) {
        case 1:
        case 7:
        case 8:
        case 4:
        case 5:
        case 6:
        case 14:
        case 32:
        case 33:
        case 37:
        case 36:
        case 38:
        case 39:
        case 43:
        case 46:
        case 44:
        case 45:
        case 47:
        case 48:
        case 51:
        case 52:
        case 67:
        case 66:
        case 68:
        case 69:
        case 53:
        case 54:
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
            return false;
        default:
            return true;
        }
    }

    /**
     * Only the mode 8 choice screen wraps.
     */
    public boolean canWrap() {
        if (this.mode == 8) {
            return true;
        }
        return false;
    }

    /**
     * Acts only in mode 31, using the option ids set in closeMenu. Id 1 sends the crash log when a
     * session exists, id 2 goes home, and any other id does nothing.
     */
    public void onOptionChosen(MenuItem option) {
        int code = option.id;
        if (mode == 31) {
            switch (code) {
            case 1:
                if (app != null) {
                    ChatMessage session = app.getSession();
                    if (session != null) {
                        session.sendCrashLog();
                        return;
                    }
                }
                break;
            case 2:
                if (app != null) {
                    app.goHome();
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Timeouts are in milliseconds: mode 1 waits 60 s, mode 2 waits 2 s, modes 16 and 18 wait 10
     * s, and mode 64 waits 6.5 s. Any other mode leaves 0 and no timer is created.
     */
    public void startTimer() {
        int timeout = 0;

        switch (mode) {
        case 1:
            timeout = 60000;
            break;
        case 2:
            timeout = 2000;
            break;
        case 16:
            timeout = 10000;
            break;
        case 18:
            timeout = 10000;
            break;
        case 64:
            timeout = 6500;
            break;
        default:
            break;
        }
        if (timeout != 0) {
            timer = new Timer();
            // Each scheduling creates a new Timer with a single one-shot DialogTimeoutTask that
            // receives this screen.
            timer.schedule(new DialogTimeoutTask(this, null), timeout);
        }
    }

    /**
     * Cancelling first means the earlier task is dropped before a new one is scheduled for the
     * same mode.
     */
    public void restartTimer() {
        cancelTimer();
        startTimer();
    }

    /**
     * Returns 0 in every other mode, or when no bar was built.
     */
    public int getProgressBarWidth() {
        if (mode == 67 || mode == 66 || mode == 51 || mode == 52) {
            if (progressBar != null) {
                return progressBar.getContentWidth();
            }
        }
        return 0;
    }

    /**
     * While the dialog content overflows, scrolling follows the DialogBody instead of the list;
     * otherwise the base class value is used.
     */
    public int getScrollOffset() {
        if (dialog != null && dialog.fitsOnScreen() == false) {
            return dialog.getScrollOffset();
        } else {
            return super.getScrollOffset();
        }
    }

    /**
     * Uses the same overflow test as getScrollOffset, so the offset and the height always come
     * from the same source.
     */
    public int getContentHeight() {
        if (dialog != null && dialog.fitsOnScreen() == false) {
            return dialog.getContentHeight();
        } else {
            return super.getContentHeight();
        }
    }

    /**
     * Maps the dialog's scroll offset into the area below the header. With a viewport of 200, a
     * header of 20, a bar of 18, an offset of -50 and a content height of 356: visible = 178,
     * yOffset = 41, and -50 * 178 / 356 = -25, so scrollPos = 66. If the thumb would end past the
     * soft-key bar, it is moved up by one pixel.
     */
    public int getThumbPosition() {
        if (dialog != null && dialog.getHeader() != null && dialog.fitsOnScreen() == false) {
            int scrollAreaVisibleHeight = viewportHeight - (dialog.getHeader().getHeight()) - 2;
            int yOffset = barHeight + (dialog.getHeader().getHeight()) + 3;
            int scrollPos = yOffset - (getScrollOffset() * scrollAreaVisibleHeight) / getContentHeight();
            if (scrollPos + scrollbarHeight > height - softKeyHeight - 1) {
                return scrollPos - 1;
            } else {
                return scrollPos;
            }

        } else {
            return super.getThumbPosition();
        }
    }
}
