/*
 * A focusable bar that draws a label above either a row of cells or, in filled mode, one bordered
 * bar whose inner width follows the value. In cell mode the value counts lit cells, from 0 to
 * cellCount; in filled mode it is a pixel width from 0 to cellWidth. Every change, from handleKey,
 * setProgress or setToMax, goes through setValue, which clamps it and repaints unless autoRedraw
 * is off. Stacked cells grow taller from left to right with their bottoms aligned.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SegmentedBar extends Item implements ProgressMeter
{
	private Font font;
	private String label;
	private boolean stacked;
	private boolean allowZero = true;
	private boolean disabled = false;
	private boolean filled = false;
	private boolean autoRedraw = true;
	private int cellHeight;
	private int cellCount;
	private int rowHeight;
	private int innerWidth;
	private int cellWidth;
	private int value = 0;
	/**
	 * Height added per cell in stacked mode; only the constructor sets it, and only when stacked.
	 */
	private int stepSize;

	/**
	 * Sets the mode's maximum, the same bound getTotal returns and setValue clamps to.
	 */
	public void setToMax()
	{
		if(filled != true)
		{
			setValue(cellCount);
			return;
		}
		setValue(cellWidth);
	}

	/**
	 * The bar takes the progress itself.
	 */
	public ProgressMeter getMeter()
	{
		return this;
	}

	public int getTotal()
	{
		if(filled != true)
		{
			return cellCount;
		}
		return cellWidth;
	}

	public void setProgress(int position)
	{
		setValue(position);
	}

	public void complete()
	{
		setToMax();
	}

	public void paint(Graphics g)
	{
		int x = 0;
		// A local copy, so paint can move it without changing the item's position.
		int y = this.y;
		int barWidth;
		int barHeight = cellHeight;

		if(inFocus == true)
		{
			// Focus draws a track around the whole row, one pixel outside the padding on each side
			// and four pixels taller than rowHeight.
			ChatMessage.drawTrack(g, this.x + paddingLeft - 1, y + paddingTop - 1, width - this.x - paddingLeft - paddingRight + 2, rowHeight + 4);
		}

		if(label != null && label.length() > 0)
		{
			if(!inFocus)
			{
				if(0 != 0)
				{
					g.setColor(11053224);
				}
				else
				{
					g.setColor(0);
				}
			}
			else
			{
				g.setColor(16777215);
			}
			g.setFont(font);
			g.drawString(label, this.x + paddingLeft, y + paddingTop, Graphics.TOP|Graphics.LEFT);
		}

		if(0 == 0)
		{
			g.setColor(0);
		}
		else
		{
			g.setColor(11053224);
		}

		// Cells start below the label's font height plus a 2 px gap.
		y += paddingTop + font.getHeight() + 2;
		x = this.x + paddingLeft;

		// Stacked cells start shorter and grow by stepSize per cell
		if(stacked == false)
		{
			barHeight = cellHeight;
		}
		else
		{
			// The first cell is shortened by one step per remaining cell and moved down by the
			// same amount. Example: cellHeight 12, cellCount 4, stepSize 3 gives heights 3, 6, 9
			// and 12, all ending at the same bottom.
			barHeight = cellHeight - stepSize * (cellCount-1);
			y += cellHeight - barHeight;
		}

		barWidth = cellWidth;
		for(int i = 0; i < cellCount; i++)
		{
			if(filled != true)
			{
				// Cell i is lit when value exceeds i, so value 2 lights the first two cells.
				if(i + 1 <= value)
				{
					if(0 == 0)
					{
						g.setColor(16737792);
					}
					else
					{
						g.setColor(11053224);
					}
				}
				else
				{
					g.setColor(16777215);
				}
			}
			else
			{
				g.setColor(16737792);
				// In filled mode the loop runs once, since that constructor passes one segment.
				barWidth = value;
			}

			// Filled mode draws a bordered bar with an inner fill of the current value's width
			if(filled == true)
			{
				g.setColor(13553358);
				g.fillRect(x, y, cellWidth, barHeight);
				g.setColor(16750848);
				// The inner fill is inset 2 px from the top and left, with a width of value minus
				// 3.
				g.fillRect(x + 2, y + 2, barWidth - 3, barHeight - 3);
			}
			else
			{
				// Draw each individual cell rectangle fill separately
				g.fillRect(x, y, barWidth, barHeight);
			}

			// Draw each individual cell rectangle perimeter separately
			if(0 == 0)
			{
				g.setColor(0);
			}
			else
			{
				g.setColor(10066329);
			}
			g.drawRect(x, y, cellWidth, barHeight);
			// Each cell takes cellWidth plus a 2 px gap, the same spacing getContentWidth counts.
			x += cellWidth + 2;
			if(stacked == true)
			{
				barHeight += stepSize;
				y -= stepSize;
			}
		}
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * A bar takes the focus, so the left and right keys change its value (handleKey).
	 */
	public boolean isFocusable()
	{
		return true;
	}

	public void setAutoRedraw(boolean cond)
	{
		autoRedraw = cond;
	}

	public void setDisabled(boolean cond)
	{
		disabled = cond;
	}

	public boolean handleKey(int code, int action)
	{
		if(0 == 0 && disabled == false)
		{
			// LEFT steps down and RIGHT steps up, except from the number keys 4 and 6.
			if(action == Canvas.LEFT && code != Canvas.KEY_NUM4)
			{
				setValue(value - 1);
				return true;
			}
			if(action == Canvas.RIGHT && code != Canvas.KEY_NUM6)
			{
				setValue(value + 1);
				return true;
			}
		}
		return false;
	}

	public void setValue(int cells)
	{
		int maxValue = cellCount;

		if(filled)
		{
			maxValue = cellWidth;
		}
		// Values above the maximum become the maximum and negatives become 0. When allowZero is
		// false, an exact 0 is ignored and the old value stays. Example with 5 cells: 7 gives 5
		// and -1 gives 0.
		if(cells <= maxValue)
		{
			if(cells >= 0)
			{
				if(allowZero != true)
				{
					if(cells != 0)
					{
						value = cells;
					}
				}
				else
				{
					value = cells;
				}
			}
			else
			{
				value = 0;
			}
		}
		else
		{
			value = maxValue;
		}
		if(autoRedraw == true)
		{
			// Repaints after every call, even when the value did not change.
			refreshApp();
		}
	}

	public boolean isEnabled()
	{
		if(0 == 0 && disabled != true)
		{
			return true;
		}
		return false;
	}

	public void setOffsetX(int newX)
	{
		// newX becomes the horizontal offset used by paint and getOffsetX.
		x = newX;
	}

	public int getContentWidth()
	{
		// Counts a 2 px gap after every cell, including the last.
		return cellCount * (cellWidth + 2);
	}

	public int getHeight()
	{
		return rowHeight + paddingTop + paddingBottom;
	}

	public int getOffsetX()
	{
		return x;
	}

	public int getCellHeight()
	{
		return cellHeight;
	}

	public int getRightPadding()
	{
		return paddingRight;
	}

	public int getLeftPadding()
	{
		return paddingLeft;
	}

	public SegmentedBar(int itemX, int itemAnchor, int padTop, int padBottom, int padLeft, int padRight, ListScreen parent, Font font, String text, int itemHeight)
	{
		// A single-cell, unstacked bar; filled is set after the other constructor runs, so its
		// stepSize stays 0 and its value is a pixel width.
		this(itemX, itemAnchor, padTop, padBottom, padLeft, padRight, parent, font, text, itemHeight, 1, false);
		filled = true;
	}

	public SegmentedBar(int itemX, int itemAnchor, int padTop, int padBottom, int padLeft, int padRight, ListScreen parent, Font font, String text, int itemHeight, int segments, boolean stackedCells)
	{
		super(itemX, itemAnchor, padTop, padBottom, padLeft, padRight, parent);

		if(font != null)
		{
			this.font = font;
		}
		else
		{
			this.font = ChatMessage.mediumPlainFont;
		}
		label = text;
		cellHeight = itemHeight;
		cellCount = segments;
		stacked = stackedCells;
		innerWidth = width - x - paddingLeft - paddingRight;
		// Cells share the inner width after 2 px per segment; for example, inner 100 with 4
		// segments gives (100 - 8) / 4 = 23. segments must be at least 1, or the division throws.
		cellWidth = (innerWidth - (segments * 2)) / cellCount;
		// Label height plus the 2 px gap plus cell height; getHeight adds top and bottom
		// to this.
		rowHeight = this.font.getHeight() + 2 + cellHeight;
		if(stacked == true)
		{
			// Integer division, so height 10 over 3 cells gives a step of 3 and a first cell 10 -
			// 3 * 2 = 4 pixels tall.
			stepSize = cellHeight / cellCount;
		}
	}
}
