/*
 * Read-only list item that wraps its text once, at construction, to the owner screen's width less
 * padding, and paints the lines top to bottom in black. Its height is the line count times the
 * font height, plus the vertical padding.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends Item
{
	private String text;

	private int textHeight;

	private int lineHeight;

	private String[] lines;

	private Font font;

	public TextItem(int itemX, int itemAnchor, int padTop, int padBottom, int padLeft, int padRight, ListScreen ownerScreen, String itemText, Font font)
	{
		super(itemX, itemAnchor, padTop, padBottom, padLeft, padRight, ownerScreen);
		text = itemText;

		if (font == null)
			this.font = Font.getDefaultFont();
		else
			this.font = font;

		lineHeight = this.font.getHeight();
		// The width is the screen width minus 6, and the same usable width is passed for both wrap
		// widths.
		width = screen.getWidth() - 5 - 1;
		lines = ChatMessage.wrapText(text, this.font, width - paddingLeft - paddingRight, width - paddingLeft - paddingRight, true);
		textHeight = lines.length * lineHeight;
	}

	public int getHeight()
	{
		return textHeight + paddingTop + paddingBottom;
	}

	public boolean isFocusable()
	{
		return false;
	}

	public boolean onPointerPressed(int pointerX, int pointerY)
    {
        return false;
    }

	public void paint(Graphics graphics)
	{
		if (text != null && text.length() > 0)
		{
			int lineY = y + paddingTop;
			graphics.setFont(font);
			graphics.setColor(0);
			int left = paddingLeft;
			int centerShift = 0;

			// Centered anchors: ignore the left padding and shift by half the scrollbar width
			if (anchor == 17 || anchor == 65 || anchor == 33 || anchor == 3)
			{
				centerShift = ListScreen.getScrollbarWidthPadded();
				left = 0;

				// Rounds the scrollbar width up to an even number before halving; for example, 7
				// becomes 8 and the shift is 4.
				if (centerShift % 2 != 0) centerShift++;
				centerShift /= 2;
			}

			for (int i = 0; i < lines.length; i++)
			{
				graphics.drawString(lines[i], x + left - centerShift, lineY, anchor);
				lineY += lineHeight;
			}
		}
	}
}
