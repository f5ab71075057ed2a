/*
 * Single-line text item for a list screen: an optional caption above a framed box, with editing
 * done on a separate input screen. A digit key or action 8 on the focused field calls
 * app.startInput with this field as listener, and onTextEntered stores the result through setText.
 * setText masks password-mode text and shortens it to fit the box before refreshing. The
 * constructor fixes the layout heights from the two fonts.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextInputField extends Item
    implements TextEntryListener
{

    private Font labelFont;
    private Font font;
    private String text;
    private String displayText;
    private String label;
    private int inputMode;
    private int maxLength;
    /**
     * Height of the whole block without padding: the caption line when there is a caption, the
     * box, and one more pixel.
     */
    private int labelAreaHeight;
    private int fieldHeight;
    /**
     * Baseline offset of the text font from ChatMessage.baselineOf. It places the caption, and
     * adding 3 gives textBaseline inside the box.
     */
    private int textOffset;
    private int textBaseline;
    /**
     * Set while an input screen is open so repeated key presses cannot start a second one.
     * onTextEntered clears it whether or not new text arrives.
     */
    private boolean busy;

    public String getText()
    {
        return text;
    }

    public boolean isFocusable()
    {
        return true;
    }

    /**
     * Only the focused field opens the editor.
     */
    public boolean isEditable()
    {
        return inFocus;
    }

    /**
     * Padding is added to labelAreaHeight. With the 29-pixel block from the constructor example
     * and top and bottom paddings of 2 and 0, as LoginForm passes them, the item is 31 pixels
     * tall.
     */
    public int getHeight()
    {
        return labelAreaHeight + paddingTop + paddingBottom;
    }

    /**
     * A null result leaves the current text unchanged; both branches clear busy so the editor can
     * open again.
     */
    public void onTextEntered(String newText)
    {
        if (newText != null) {
            busy = false;
            setText(newText);
        } else {
            busy = false;
        }
    }

    public boolean handleKey(int keyCode, int action)
    {
        // Key codes 49 to 57 are the digit keys 1 to 9; 48, the 0 key, does not open the editor.
        if (action == 8 || 49 <= keyCode && keyCode <= 57) {
            if (isEditable() && !busy) {
                busy = true;
                // This field is the listener, so the entered text comes back through
                // onTextEntered, which clears busy.
                app.startInput(null, this, label, text, maxLength, inputMode, false, null, null, false);
            }
        }
        // The key is never reported as handled, even when the editor was opened.
        return false;
    }

    public void paint(Graphics g)
    {
        int y = super.y;
        int currentY = y;
        g.setFont(font);
        if (label != null && label.length() > 0) {
            g.setColor(0);
            g.setFont(labelFont);
            // Anchor 68 is Graphics.BASELINE | Graphics.LEFT, so y is the baseline; currentY then
            // moves below the caption line.
            g.drawString(label, x + paddingLeft, currentY + paddingTop + textOffset, 68);
            currentY += labelFont.getHeight();
        }
        if (inFocus) {
            g.setColor(0x6699cc);
            // Box width spans from the left padding to the right padding less one pixel: a width
            // of 240 with x 0 and paddings of 2 and 2 gives 235.
            g.fillRect(x + paddingLeft, currentY + paddingTop, (width - x - paddingLeft) - paddingRight - 1,
                fieldHeight);
        } else {
            g.setColor(0xffffff);
            g.fillRect(x + paddingLeft, currentY + paddingTop, (width - x - paddingLeft) - paddingRight - 1,
                fieldHeight);
        }
        g.setColor(0);
        g.drawRect(x + paddingLeft, currentY + paddingTop, (width - x - paddingLeft) - paddingRight - 1,
            fieldHeight);
        // The colours swap with focus: white text on the blue fill, black text on white.
        if (inFocus) {
            g.setColor(0xffffff);
        } else {
            g.setColor(0);
        }
        g.setFont(font);
        g.drawString(displayText, x + paddingLeft + 4,
            (currentY + paddingTop) + textBaseline, 68);
    }

    public void setText(String newText)
    {
        if (newText != null) {
            text = newText;
        } else {
            text = "";
        }
        String shownText;
        // Password mode shows one '*' per character, so the wrapping below measures the masked
        // string rather than the real text.
        if (inputMode == 0x10000) {
            char chars[] = text.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = '*';
            }
            shownText = String.valueOf(chars);
        } else {
            shownText = text;
        }
        // The wrap width equals the box width used in paint.
        int maxWidth = (width - x - paddingLeft) - paddingRight - 1;
        String lines[] = ChatMessage.wrapText(shownText, font, maxWidth,
            maxWidth, false);
        // Text that wraps onto two or more lines is cut to its first line, with the last three
        // characters (all of a shorter line, as one before a line break) replaced by "...".
        if (lines.length >= 2) {
            String firstLine = lines[0];
            displayText = firstLine.substring(0, Math.max(0, firstLine.length() - 3)) +
                "...";
        } else {
            displayText = shownText;
        }
        refreshApp();
    }

    public TextInputField(int itemX, int itemAnchor, int padTop, int padBottom, int padLeft, int padRight,
        ListScreen ownerScreen, Font textFont, int mode, int limit, String caption, Font captionFont)
    {
        super(itemX, itemAnchor, padTop, padBottom, padLeft, padRight, ownerScreen);
        text = "";
        displayText = "";
        busy = false;
        if (textFont == null) {
            font = ChatMessage.defaultFont;
        } else {
            font = textFont;
        }
        if (captionFont == null) {
            labelFont = ChatMessage.defaultFont;
        } else {
            labelFont = captionFont;
        }
        inputMode = mode;
        maxLength = limit;
        // A null or empty caption leaves label null, which removes the caption line from paint and
        // from the height.
        if (caption != null && caption.length() > 0) {
            label = caption + ":";
        }
        // The box is the font height plus 4, under the caption's line. With 12-pixel fonts and a
        // caption the block is 12 + 16 + 1 = 29 pixels.
        fieldHeight = font.getHeight() + 4;
        if (label != null && label.length() > 0) {
            labelAreaHeight = labelFont.getHeight() + fieldHeight + 1;
        } else {
            labelAreaHeight = fieldHeight + 1;
        }
        textOffset = ChatMessage.baselineOf(font);
        textBaseline = textOffset + 3;
    }
}
