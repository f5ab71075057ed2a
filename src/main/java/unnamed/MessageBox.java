package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Text entry screen. Send passes the text to the listener and cancel passes null, so the listener
 * can tell a cancel from an empty message.
 */
public class MessageBox extends TextBox implements CommandListener, MessageListener
{
    private MainController app;

    private Command sendCommand;

    private Command cancelCommand;

    private Command attachCommand;

    private Command emoticonCommand;

    private TextEntryListener listener;

    private boolean canAttach;

    private ListScreen screenToRestore;

    private boolean allowEmoticons;

    /**
     * The attach and emoticon commands exist only when their flags are set, and emoticon is added
     * before attach.
     */
    public MessageBox(String str, String str2, int maxSize, int constraints, MainController accountInfo, TextInputField textInputField, TextEntryListener actionListener2, boolean pickerEnabled, String str3, String str4, boolean emoticonEnabled)
    {
        super(str, str2, maxSize, constraints);
        app = accountInfo;
        listener = actionListener2;
        canAttach = pickerEnabled;
        allowEmoticons = emoticonEnabled;

        if (str2 != null)
            setString(str2);

        String var_sendLabel = ChatMessage.getText(RosterScreen.SEND_LABEL);
        String var_cancelLabel = ChatMessage.getText(RosterScreen.CANCEL_LABEL);
        sendCommand = new Command(var_sendLabel, Command.OK, 1);
        cancelCommand = new Command(var_cancelLabel, Command.CANCEL, 1);

        if (canAttach)
            attachCommand = new Command(ChatMessage.getText(RosterScreen.QUICK_MESSAGE_COMMAND), Command.SCREEN, 1);

        if (allowEmoticons)
            emoticonCommand = new Command(ChatMessage.getText(RosterScreen.INSERT_SMILEY_COMMAND), Command.SCREEN, 1);
        addCommand(sendCommand);
        addCommand(cancelCommand);

        if (allowEmoticons)
            addCommand(emoticonCommand);
        if (canAttach)
            addCommand(attachCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable screen)
    {
        if (command == sendCommand)
        {
            if (listener != null)
                listener.onTextEntered(getString());
        }
        else if (command == cancelCommand)
        {
            if (listener != null)
                listener.onTextEntered(null);
        }
        else if (command == attachCommand)
        {
            if (canAttach)
            {
                // Saves the current color scheme so the screen can be restored when the picker
                // returns through onMessagePicked or openWithText.
                screenToRestore = app.getShownScreen();
                app.openPicker(2, this);
            }
        }
        else if (command == emoticonCommand)
            {
                screenToRestore = app.getShownScreen();
                app.showView(25);
            }
            // Runs after every command, including send and cancel.
            app.updateDisplay();
    }

    /**
     * Restores the saved scheme and display. With null text it only returns to this screen.
     */
    public void openWithText(String str)
    {
        app.returnToScreen(screenToRestore);
        app.restoreDisplay();

        if (str != null)
            insertAtCursor(str);
    }

    /**
     * Inserts at the caret, so "helo" with caret 3 and "l" gives "hello".
     */
    private void insertAtCursor(String str)
    {
        String var_start = null;
        String var_end = null;
        String var_text = getString();
        int var_caret = getCaretPosition();

        if (var_caret != var_text.length())
        {
            var_start = var_text.substring(0, var_caret);
            var_end = var_text.substring(var_caret);
            setString(new StringBuffer().append(var_start).append(str).append(var_end).toString());
        }
        else
        {
            setString(new StringBuffer().append(var_text).append(str).toString());
        }
    }

    public void onMessagePicked(ChatMessage var_jsession)
    {
        // Ignored unless attaching was enabled. The chosen session's sessionId is inserted at the
        // caret.
        if (canAttach)
        {
            app.returnToScreen(screenToRestore);
            app.restoreDisplay();

            if (var_jsession != null)
                insertAtCursor(var_jsession.sessionId);
        }
    }
}
