/*
 * Draws a vertically scrolling list of wrapped text rows, each led by a checkbox, radio button or
 * image marker, and moves the selection, scroll position and check flags in response to keys.
 * setItems wraps each item, plus the first line of its hint, through layoutItems, which also
 * totals contentHeight. paint then walks the rows from the top, shifted by scrollOffset, and draws
 * only those that overlap the view. A row is rowHeight tall plus lineHeight for each further line,
 * and paint, isItemVisible, ensureSelectedVisible and handleKey each recompute it that way, so
 * they must change together. Hints only take effect if setHints runs before setItems.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CheckableMenu extends Item {

	private String headerLines[];
	private int headerHeight;
	private Font headerFont;
	/**
	 * One array of wrapped lines per item; when the item has a hint, the hint's first wrapped line
	 * is appended as the last entry.
	 */
	private String itemLines[][];
	/**
	 * Parallel to itemLines with one flag per item; reallocated, all false, on every non-empty
	 * setItems.
	 */
	private boolean checked[];
	private Font itemFont;
	/**
	 * Visible height: paint skips rows outside y to y + viewHeight, and isItemVisible tests
	 * against it.
	 */
	private int viewHeight;
	
	private int rowHeight, //height of a single menu item
				lineHeight, //height of a single line of text within item
				boxSize, //size of checkbox
				fontAscent,
				style; //item marker style: 1 checkbox, 2 radio button, 3 image
	
	private Image iconImage, iconOn;
	private boolean overlayCheckIcon;
	private boolean disabled;
	
	private String[] hints;
	/**
	 * Stays -1 until the first non-empty setItems sets it to 0.
	 */
	private int selectedIndex;
	
	public int getHeight() {
		return viewHeight;
	}
	public boolean[] getChecked() {
		// Returns the live array, so writes through it change what paint and countChecked see.
		return checked;
	}
	
	/**
	 * Returns each item's joined lines prefixed with its index, starting after the selected item
	 * and wrapping round to end with it; with four items and selection 1 the order is 2, 3, 0, 1.
	 */
	public synchronized String[] getNumberedLines()
	{
		int i = selectedIndex;
		if (itemLines != null)
		{
			int n = i + 1;
			int c = 0, count = itemLines.length;
			String[] result = new String[count];
			while(n < count)
			{
				String line = ChatMessage.joinStrings(itemLines[n]);
				result[c] = n + " " + line;
				n++;
				c++;
			}
			
			// This second pass fills the remaining i + 1 slots, so the array ends up holding
			// exactly count entries.
			for (int h=0;h<i+1;h++)
			{
				String line = ChatMessage.joinStrings(itemLines[h]);
				result[c] = h + " " + line;
				c++;
			}
			
			return result;
		}
		return null;
	}
	
	public void setChecked(int index, boolean c) {
		if (checked != null) checked[index] = c;
	}
	
	public void setAllChecked(boolean c) {
		if (checked != null)
			for (int i = 0; i < checked.length; i++) checked[i] = c;
	}
	
	/**
	 * checked only exists after setItems has had a non-empty array; before that none is checked.
	 */
	public int countChecked() {
		int result = 0;
		for (int i = 0; checked != null && i < checked.length; i++) if (checked[i]) result++;
		return result;
	}
	
	public int getSelectedIndex()
	{
		return selectedIndex;
	}
	
	public boolean isScrollable() {
		return false;
	}
	
	/**Sets a hint line for each item*/
	public void setHints(String[] hints)
	{
		this.hints = hints;
	}
	
	/**Sets the selected index*/
	public void setSelectedIndex(int index)
	{
		selectedIndex = index;
	}
	
	/**Sets the scroll offset*/
	public void setScrollOffset(int s)
	{
		// scrollOffset is zero at the top and negative once scrolled: paint adds it to y, so -30
		// draws the list 30 pixels higher.
		scrollOffset = s;
	}
	
	public void setDisabled(boolean disabledState)
	{
		disabled = disabledState;
	}
	public void setViewHeight(int height)
	{
		viewHeight = height;
	}
	
	/**
	 * overlayCheckIcon is set after delegating because the base constructor always resets it to false.
	 */
	public CheckableMenu(int width, int viewHeight, int margin, ListScreen screen, Image iconImage, Image iconOn, boolean overlayCheckIcon, Font font)
	{
		this(width, viewHeight, margin, screen, iconImage, iconOn, font);
		this.overlayCheckIcon = overlayCheckIcon;
	}
	
	private Image[] overlayImages;
	private int[] overlayKeys;
	private boolean useOverlays;
	
	/**
	 * useOverlays must be set after delegating, since the base constructor clears it.
	 */
	public CheckableMenu(int width, int viewHeight, int margin, ListScreen screen, Image iconImage, Image[] overlayImages, int[] overlayKeys, Font font)
	{
		// Passes a null iconOn and no check overlay, so in image style only iconImage and the
		// keyed overlays are drawn.
		this(width, viewHeight, margin, screen, iconImage, null, false, font);
		// paint reads overlayKeys by item index, so it needs an entry for each item, with -1
		// meaning no overlay.
		this.overlayImages = overlayImages;
		this.overlayKeys = overlayKeys;
		useOverlays = true;
	}
	
	public CheckableMenu(int width, int viewHeight, int margin, ListScreen screen, Image iconImage, Image iconOn, Font font)
	{
		this(width, viewHeight, margin, screen, 3, font);
		this.iconImage = iconImage;
		this.iconOn = iconOn;
		
		// Row height is the taller of icon and font plus 4 pixels, so a tall icon fits inside its
		// row.
		if (this.iconImage == null) rowHeight = itemFont.getHeight() + 4;
		else if (this.iconImage.getHeight() > itemFont.getHeight()) rowHeight = this.iconImage.getHeight() + 4;
		else rowHeight = itemFont.getHeight() + 4;
	}
	
	public CheckableMenu(int width, int viewHeight, int margin, ListScreen screen, int style, Font font)
	{
		super(0, 20, 0, 0, 0, 0, screen);
		overlayCheckIcon = false;
		disabled = false;
		selectedIndex = -1;
		useOverlays = false;
		this.margin = margin;
		this.width = width;
		this.requestedWidth = this.width;
		this.clampWidth();
		this.viewHeight = viewHeight;
		this.style = style;
				
		if (font == null) this.itemFont = ChatMessage.mediumPlainFont;
		else this.itemFont = font;
		
		fontAscent = ChatMessage.baselineOf(itemFont);
		rowHeight = itemFont.getHeight() + 4;
		lineHeight = itemFont.getHeight();
		// The checkbox side is three quarters of the font height, made even: a 13-pixel font gives
		// 9, then 8.
		boxSize = itemFont.getHeight() * 3 / 4;
		if (boxSize % 2 != 0) boxSize--;
	}
	
	public void setHeader(String header, Font font)
	{
		if (font == null) headerFont = ChatMessage.mediumPlainFont;
		else headerFont = font;
		
		headerLines = ChatMessage.wrapText(header, headerFont, width - 4, width - 4, true);
		headerHeight = (headerLines.length * headerFont.getHeight()) + margin;
		// When contentHeight is already positive the header height is added now; otherwise
		// layoutItems adds it once items are set.
		if (contentHeight > 0) contentHeight += headerHeight;
	}
	
	public void setItems(String[] items)
	{
		// A null or empty array leaves the previous items, checks and selection untouched, though
		// refreshApp still runs.
		if (items != null && items.length > 0)
		{
			// Text starts after the marker, at the icon width plus 4 or at boxSize plus 8; an
			// 8-pixel box gives 16.
			int textx = 4;
			
			if (style == 3) { // image style
				if (iconImage != null) textx += iconImage.getWidth();
			} else {
				textx += boxSize + 4;
			}
			
			itemLines = new String[items.length][];
			
			layoutItems(items, textx, width);
			
			// The first layout produces the contentHeight compared here with the screen's
			// viewport.
			if (contentHeight > screen.getViewportHeight())
			{
				//narrower layout when the content overflows the viewport
				int deduct = 5 + 1;
				layoutItems(items, textx, width - deduct);
			}
			
			// A selection past the new list's end moves to its last item; it starts at 0 on the
			// first set.
			if (selectedIndex != -1)
			{		
				if (selectedIndex >= itemLines.length)
				{
					selectedIndex = itemLines.length - 1;
				}
			}
			else selectedIndex = 0;
			
			// Replacing the array drops every earlier check, even when the same items are set
			// again.
			checked = new boolean[itemLines.length];
			setAllChecked(false);
		}
		refreshApp();
	}
	
	private void layoutItems(String[] items, int textx, int width)
	{
		// The total is reset before summing, so laying out again at a narrower width does not
		// double it.
		contentHeight = 0;
		for (int i=0;i<items.length;i++)
		{
			String h = null;
			String[] chunk = ChatMessage.wrapText(items[i], itemFont, width - (x + 4 + textx), width - (x + 4 + textx), true);
			// hints is indexed by item position, so once set it must be at least as long as items.
			if (hints != null && hints[i] != null && !hints[i].trim().equals(""))
			{
				String[] hintChunk = ChatMessage.wrapText(hints[i], itemFont, width - (x + 4 + textx), width - (x + 4 + textx), true);
				if (hintChunk[0] != null) h = hintChunk[0];
			}
			
			if (h != null)
			{
				String[] newItems = new String[chunk.length + 1];
				for (int chunkIndex=0;chunkIndex<chunk.length;chunkIndex++)
				{
					newItems[chunkIndex] = chunk[chunkIndex];
				}
				newItems[chunk.length] = h;
				itemLines[i] = newItems;
				chunk = newItems;
			}
			else
			{
				itemLines[i] = chunk;
			}
			
			// Each item adds rowHeight for its first line and lineHeight for every further one;
			// with rowHeight 17 and lineHeight 13, a two-line item adds 30.
			contentHeight += rowHeight + ((chunk.length - 1) * lineHeight);
		}
		contentHeight += 4;
		
		if (headerLines != null) contentHeight += headerHeight;
	}
	
	public void paint(Graphics g)
	{
		if (itemLines != null && itemLines.length > 0)
		{

			// py tracks each element's top in screen coordinates, starting from y shifted by
			// scrollOffset and margin.
			int py = super.y + scrollOffset + margin;

			// Draw header
			if (headerLines != null) {
				g.setColor(0x000000);
				g.setFont(headerFont);
				for (int i = 0; i < headerLines.length; i++) {
			
					// only draw what may be visible
					if (py + headerFont.getHeight() > super.y && py < (super.y + viewHeight)) {
						
						g.drawString(headerLines[i], x + 2, py + fontAscent,
								Graphics.LEFT | Graphics.BASELINE);
					}

					py += headerFont.getHeight();
				}

				py += 4;
			}
		
			for (int i=0;i<itemLines.length;i++)
			{
				int itemHeight = rowHeight + ((itemLines[i].length - 1) * lineHeight);
			
				// only draw what may be visible
				if (py + itemHeight > super.y && py < (super.y + viewHeight)) {
			
					//highlight a selected menu item
					if (i == selectedIndex)
					{
						
						// The highlight starts 1 pixel in and is 2 pixels shorter than the item,
						// leaving a gap between adjacent rows.
						int hiHeight = rowHeight + ((itemLines[selectedIndex].length - 1) * lineHeight) - 2;
						g.setColor(0x6699CC);
						g.fillRect(x + 1, py + 1, width - 2, hiHeight);
						
					}
					
					//draw the checkbox/image/radiobutton
					switch(style)
					{
						case 1: // checkbox
							//check box is a square box with an x sign inside if marked
							int boxX = x + 2;
							// The marker is centred in the first line's row, not in the whole
							// multi-line item.
							int boxY = py + (rowHeight - boxSize)/2;
							boolean boxChecked = checked[i];
							
							g.setColor(0x000000);
							g.drawRect(boxX, boxY, boxSize, boxSize);
							g.setColor(0xFFFFFF);
							g.fillRect(boxX + 1, boxY + 1, boxSize - 1, boxSize - 1);
							if (boxChecked)
							{
								g.setColor(0xFF6600);
								//draw the first dash of the X
								int ax = boxX + 3; int ay = boxY + 3;
								g.drawLine(ax, ay, 
										   boxX + boxSize - 3, boxY + boxSize - 3);
								//thicken the first dash with a line on each side
								ax++; ay++;
								g.drawLine(ax, ay - 1, boxX + boxSize - 3, boxY + boxSize - 4);
								g.drawLine(ax - 1, ay, boxX + boxSize - 4, boxY + boxSize - 3);
								
								//draw the second dash of the X
								ax = boxX + 3; ay = boxY + boxSize - 3;
								g.drawLine(ax, ay, boxX + boxSize - 3, boxY + 3);
								
								//thicken the second dash with a line on each side
								g.drawLine(ax, ay - 1, boxX + boxSize - 4, boxY + 3);
								g.drawLine(ax + 1, ay, boxX + boxSize - 3, boxY + 4);
							}
							
							break;
							
						case 2: // radio button
							boxX = x + 2;
							boxY = py + (rowHeight - boxSize)/2;
							boxChecked = checked[i];
							
							g.setColor(0xFFFFFF);
							g.fillRoundRect(boxX, boxY, boxSize, boxSize, boxSize, boxSize);
							g.setColor(0x000000);
							g.drawRoundRect(boxX, boxY, boxSize, boxSize, boxSize, boxSize);
							if (boxChecked)
							{
								g.setColor(0xFF6600);
								// The inner dot is inset by a quarter of the box: for boxSize 8,
								// off is 2 and the dot is 5 pixels across.
								int off = boxSize/4;
								g.fillRoundRect(boxX + off, boxY + off, boxSize - ((off * 2) - 1), boxSize - ((off * 2) - 1), boxSize - ((off * 2) - 1), boxSize - ((off * 2) - 1));
							}
							
							break;
							
						case 3: // image
							Image markerImage;
							if (!useOverlays)
							{
								// Without overlayCheckIcon, iconOn replaces the icon when checked. With
								// it, iconOn is drawn on top further down.
								if (!overlayCheckIcon)
								{
									if (!checked[i])
										markerImage = iconImage;
									else
										markerImage = iconOn;
								}
								else
									markerImage = iconImage;
							}
							else markerImage = iconImage;
							
							if (markerImage != null)
							{
								// Centring uses the height of the image drawn; the overlays below
								// are drawn only over iconImage and use its height.
								g.drawImage(markerImage, x + 2, py + (rowHeight - markerImage.getHeight())/2, Graphics.LEFT | Graphics.TOP);
								
								if (useOverlays)
								{
									int taskKey = overlayKeys[i];
									// A key of -1, or one beyond the end of overlayImages, draws
									// no overlay.
									if (taskKey != -1 && overlayImages != null && taskKey < overlayImages.length)
										g.drawImage(overlayImages[taskKey], x + 2, py + (rowHeight - iconImage.getHeight())/2, Graphics.LEFT | Graphics.TOP);
								}
								else if (overlayCheckIcon && checked[i])
								{
									g.drawImage(iconOn, x + 2, py + (rowHeight - iconImage.getHeight())/2, Graphics.LEFT | Graphics.TOP);
								}
							}
						break;
					}
					
					int textx = 4;
					
					if (style == 3) { // image style
						if (iconImage != null) textx += iconImage.getWidth();
					} else {
						textx += boxSize + 4;
					}
				
					if (i != selectedIndex) g.setColor(0x000000);
					else g.setColor(0xFFFFFF);
					int iy = 0;
					g.setFont(itemFont);
					
					for (int h=0;h<itemLines[i].length;h++)
					{
						//the first line is centred within the row
						if (h == 0)
						{
							// With the usual 4 pixels of padding, (rowHeight - lineHeight)/2 is 2,
							// which centres the first line in its row; later lines start below
							// that row and advance one lineHeight each.
							g.drawString(itemLines[i][h], x + 2 + textx, py + fontAscent + 1 + (rowHeight-lineHeight)/2, Graphics.LEFT | Graphics.BASELINE);
							iy = py + rowHeight;
						}
						//other lines should be spaced by one line
						else
						{
							g.drawString(itemLines[i][h], x + 2 + textx, iy + fontAscent - 3, Graphics.LEFT | Graphics.BASELINE);
							iy += lineHeight;
						}
					}
					py += itemHeight;
				}
				else {
					//we still have to iterate through all lines to get py for the item's height
					for (int h=0;h<itemLines[i].length;h++)
					{
						if (h==0)
							py+=rowHeight;
						else
							py+=lineHeight;
					}
				}
			}
		}
	}
	
	private boolean isItemVisible(int index)
	{
		// Positions here are measured from the top of the list contents rather than the screen:
		// headerHeight, plus every earlier item, plus scrollOffset.
		int yoffset = 0;
		for (int i=0;i<index;i++)
		{
			yoffset += rowHeight + ((itemLines[i].length - 1) * lineHeight);
		}
		// The span adds 4 pixels below the item, which must also fit. With header 0 and
		// scrollOffset -20, index 1 after a 17-pixel item has its top at -3, so it is not visible.
		int itemSpan = rowHeight + ((itemLines[index].length - 1) * lineHeight) + 4;
		return (headerHeight + yoffset + scrollOffset) >= 0 &&
		(headerHeight + yoffset + scrollOffset + itemSpan) <= viewHeight;
	}
	
	/**
	 * Needs a non-empty item list and a valid selectedIndex, because it reads
	 * itemLines[selectedIndex] and itemLines[0].
	 */
	public synchronized void ensureSelectedVisible()
	{
		if (!isItemVisible(selectedIndex))
		{
			int yoffset = 0;
			for (int i=0;i<selectedIndex;i++)
			{
				yoffset += rowHeight + ((itemLines[i].length - 1) * lineHeight);
			}
			int itemSpan = rowHeight + ((itemLines[selectedIndex].length - 1) * lineHeight) + 4;
			// If the item is cut off at the top, scroll down by the hidden amount plus y;
			// otherwise scroll up until the item's span ends at viewHeight.
			if (scrollOffset + headerHeight + yoffset < 0)
			{
				scrollOffset += -(scrollOffset + headerHeight + yoffset) + super.y;
			}
			else
			{
				scrollOffset -= (scrollOffset + headerHeight + yoffset + itemSpan) - (viewHeight);
			}
		}
		
		int firstItemHeight = rowHeight + ((itemLines[0].length - 1) * lineHeight);
		int firstItemSpan = rowHeight + ((itemLines[0].length - 1) * lineHeight) + 4;
		// py is the bottom of the first item; below it is compared with the screen's content band,
		// from bar height plus margin down to above the soft keys.
		int py = headerHeight + scrollOffset + firstItemHeight;
		
		int contentTop = screen.getBarHeight() + margin;
		int contentBottom = screen.getHeight() - screen.getSoftKeyHeight();
		
		if (headerLines != null)
		{
			// With a header, the scroll resets to 0 once scrollOffset plus the first item's height
			// reaches contentTop.
			if (py - headerHeight >= contentTop)
			{
				scrollOffset = 0;
			}
		}
		else 
		{
			// Without a header, the reset happens only while the first item and its 4-pixel margin
			// lie inside the content band.
			if (py >= contentTop && py + firstItemSpan <= contentBottom){
				scrollOffset = 0;
				return;
			}
		}
	}
	
	public boolean handleKey(int keyCode, int gameAction) {
		int jump = rowHeight;
		

		// The digit key '8' is excluded even when it maps to DOWN; UP and FIRE likewise skip '2'
		// and '5'.
		if (gameAction == Canvas.DOWN && keyCode != '8') {
			// A selected item that is not fully visible, such as one taller than the view, is
			// scrolled through one row at a time before the selection moves on.
			if (!isItemVisible(selectedIndex)) {
				scrollOffset -= jump;
			} else {
		
				int n = selectedIndex + 1;
				if (n >= itemLines.length) {
					// Past the last item, the selection wraps to the first and the list returns to
					// the top.
					scrollOffset = 0;
					selectedIndex = 0;
				} else {
					selectedIndex++;
					if (!isItemVisible(n)) {
		
						int nextHeight = rowHeight + ((itemLines[selectedIndex].length - 1) * lineHeight);
						// canScroll is the content left below the view: contentHeight 200,
						// scrollOffset -100 and viewHeight 80 give 20, so a 30-pixel item scrolls
						// only 20.
						int canScroll = contentHeight - (-scrollOffset + viewHeight);
		
						if (nextHeight > canScroll) nextHeight = canScroll;
						scrollOffset -= nextHeight;
					}
				}
		
			}
			return true;
			
		}
		else if (gameAction == Canvas.UP && keyCode != '2') {
			// While scrolled down, the selection moves up and the view scrolls by that item's
			// height only if it is hidden; at index 0 the view scrolls by one rowHeight and the
			// selection stays.
			if (scrollOffset < 0) {
		
				int p = selectedIndex - 1;
				if (p >= 0) {
		
					selectedIndex--;
					if (!isItemVisible(p)) {
		
						int prevHeight = rowHeight + ((itemLines[selectedIndex].length - 1) * lineHeight);
						jump = prevHeight;
					}
					else
						jump = 0;
				}
		
				// The jump is capped at -scrollOffset, so the offset never rises above 0.
				if (jump > -scrollOffset) jump = -scrollOffset;
				scrollOffset += jump;
		
			} else {
				// At the top with the first item selected, the selection wraps to the last item
				// and the view jumps to the end: contentHeight 200 and viewHeight 80 give -120,
				// and a list that fits is clamped to 0.
				if (selectedIndex == 0)
					scrollOffset = -contentHeight + viewHeight;
				if (scrollOffset > 0) scrollOffset = 0;
		
				
				if (selectedIndex == 0) {
					selectedIndex = itemLines.length - 1;
				}
				else
					selectedIndex--;
			}
			return true;
		}
		else if (gameAction == Canvas.FIRE && keyCode != '5' && !disabled)
		{
			// Checkbox and image styles toggle the flag. Radio style acts only on an unchecked
			// item and clears all the others first, so FIRE on a checked radio returns false.
			switch(style)
			{
				case 1:
				case 3:
					checked[selectedIndex] = !checked[selectedIndex];
					return true;
				case 2:
					if (!checked[selectedIndex])
					{
						//unselect all the checked items
						setAllChecked(false);
						checked[selectedIndex] = !checked[selectedIndex];
						return true;
					}
					break;
			}
		}
		// False tells the caller the key was not used, including FIRE while disabled.
		return false;
	}
}
