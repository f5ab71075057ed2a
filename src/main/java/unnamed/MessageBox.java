/*
 * Text box for composing a message: Send hands the entered text to the entry listener and Cancel
 * hands it null, so the listener tells the two apart by null. The optional attach and emoticon
 * commands save the screen being shown and open another view. onMessagePicked or openWithText
 * later return to that screen and insert the chosen text at the caret. The controller's display is
 * updated after every command.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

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

    public MessageBox(String boxTitle, String initialText, int maxSize, int constraints, MainController appController, TextInputField textInputField, TextEntryListener entryListener, boolean pickerEnabled, String unusedText, String unusedExtra, boolean emoticonEnabled)
    {
        super(boxTitle, initialText, maxSize, constraints);
        app = appController;
        listener = entryListener;
        canAttach = pickerEnabled;
        allowEmoticons = emoticonEnabled;

        if (initialText != null)
            setString(initialText);

        String sendLabelText = ChatMessage.getText(RosterScreen.SEND_LABEL);
        String cancelLabelText = ChatMessage.getText(RosterScreen.CANCEL_LABEL);
        sendCommand = new Command(sendLabelText, Command.OK, 1);
        cancelCommand = new Command(cancelLabelText, Command.CANCEL, 1);

        // Without picking enabled, attachCommand stays null and is never added.
        if (canAttach)
            attachCommand = new Command(ChatMessage.getText(RosterScreen.QUICK_MESSAGE_COMMAND), Command.SCREEN, 1);

        if (allowEmoticons)
            emoticonCommand = new Command(ChatMessage.getText(RosterScreen.INSERT_SMILEY_COMMAND), Command.SCREEN, 1);
        // Send and cancel are always added, and the emoticon command goes in before attach when
        // both are enabled.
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
                // Saves the screen shown so it can be restored when the picker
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
            // This call sits outside the if chain, so it runs after every command, including send
            // and cancel.
            app.updateDisplay();
    }

    public void openWithText(String pickedText)
    {
        // Returns to the screen saved before the picker or emoticon view opened; a null pickedText
        // only returns and inserts nothing.
        app.returnToScreen(screenToRestore);
        app.restoreDisplay();

        if (pickedText != null)
            insertAtCursor(pickedText);
    }

    /**
     * Splices text in at the caret. For example, text "hello" with the caret at 2 and "X" inserted
     * becomes "heXllo"; with the caret at the end the text is simply appended. TextBox.setString
     * throws IllegalArgumentException if the result exceeds the box's maximum size.
     */
    private void insertAtCursor(String insertedText)
    {
        String beforeCaret = null;
        String afterCaret = null;
        String enteredText = getString();
        int caretPos = getCaretPosition();

        if (caretPos != enteredText.length())
        {
            beforeCaret = enteredText.substring(0, caretPos);
            afterCaret = enteredText.substring(caretPos);
            setString(new StringBuffer().append(beforeCaret).append(insertedText).append(afterCaret).toString());
        }
        else
        {
            setString(new StringBuffer().append(enteredText).append(insertedText).toString());
        }
    }

    public void onMessagePicked(ChatMessage pickedSession)
    {
        if (canAttach)
        {
            app.returnToScreen(screenToRestore);
            app.restoreDisplay();

            // Inserts the picked session's id, not a message body, and the whole pick is ignored
            // when attaching is off.
            if (pickedSession != null)
                insertAtCursor(pickedSession.sessionId);
        }
    }
}
