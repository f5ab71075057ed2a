package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wrapped, non-focusable text. Lines and height are computed once in the constructor, and the
 * stored text never changes afterwards.
 */
public class TextItem extends Item
{
	private String text;

	private int textHeight;

	private int lineHeight;

	private String[] lines;

	private Font font;

	public TextItem(int left, int top, int right, int bottom, int layout, int margin, ListScreen colorScheme, String str, Font font)
	{
		super(left, top, right, bottom, layout, margin, colorScheme);
		text = str;

		if (font == null)
			this.font = Font.getDefaultFont();
		else
			this.font = font;

		lineHeight = this.font.getHeight();
		// Full screen width less 6. Wrapping then also removes the left and right padding.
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

	public boolean onPointerPressed(int var_pointerX, int var_pointerY)
    {
        return false;
    }

	public void paint(Graphics graphics)
	{
		if (text != null && text.length() > 0)
		{
			int var_y = y + paddingTop;
			graphics.setFont(font);
			graphics.setColor(0);
			int left = paddingLeft;
			int var_offset = 0;

			// Centered anchors: ignore the left padding and shift by half the scrollbar width
			if (anchor == 17 || anchor == 65 || anchor == 33 || anchor == 3)
			{
				var_offset = ListScreen.getScrollbarWidthPadded();
				left = 0;

				// Odd widths are rounded up before halving, so 7 gives an offset of 4.
				if (var_offset % 2 != 0) var_offset++;
				var_offset /= 2;
			}

			for (int i = 0; i < lines.length; i++)
			{
				graphics.drawString(lines[i], x + left - var_offset, var_y, anchor);
				var_y += lineHeight;
			}
		}
	}
}
