/*
 * Draws and drives a scrollable list screen on a MIDP canvas: a title bar on top, a soft-key bar
 * at the bottom, and a column of Item rows between them that the up and down keys scroll and
 * focus. Items are added with addItem and sized against the values computed in layout(). paint
 * assigns each row its y position, and the key handler later tests visibility against those
 * positions, so scrolling depends on the last paint. handleKeyEvent passes a key down a priority
 * chain: an open request handler, the inline popup, popup menus, stacked submenus, the alternate
 * menu, the items, and finally the empty hook methods that subclasses override. The static images
 * and the scrollbar width are shared by every instance.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListScreen implements Runnable, MenuEventListener, StatusDialogListener {
    /**
     * Shared by all screens through static accessors. It starts at -1, the constructor sets it to
     * 0, and each paint that draws a scrollbar sets it to 5.
     */
    private static int sharedScrollbarWidth = -1;
    public static boolean layoutValid;
    public static int fontSize = 2;
    private static Image connectionIcon;
    /**
     * Pixels the content is shifted up, so it stays zero or negative under the key handling. Rows
     * are drawn starting at barHeight plus this value.
     */
    private int scrollOffset;
    /**
     * Sum of the item heights, never less than viewportHeight, so the hidden part below the view
     * is contentHeight minus (viewportHeight minus scrollOffset).
     */
    private int contentHeight;
    public int width;
    public int height;
    public int barHeight;
    private int titleOffset;
    private int textOffset;
    public int softKeyHeight;
    private String title;
    private Image titleIcon;
    public String hintText;
    public Font font;
    public Font titleFont;
    /**
     * Indexes of the first and last focusable items, or -1 when there are none. refreshFocus fills
     * them and resetFocus clears them.
     */
    private int firstFocusable;
    private int lastFocusable;
    /**
     * Index into items of the focused row, or -1 when no row has focus.
     */
    public int focusIndex;
    public Item[] items;
    /**
     * Height of the strip between the title bar and the soft-key bar in which rows are visible.
     */
    public int viewportHeight;
    public String leftText;
    public String rightText;
    public MenuItem popup;
    public boolean menuOpen;
    public Menu mainMenu;
    public MainController app;
    /**
     * Thumb length in pixels, set from outside through setScrollbarHeight. paint draws the
     * scrollbar only while this is above zero.
     */
    public int scrollbarHeight;
    public static Image backgroundImage;
    private static Image opaqueImage;
    /**
     * Stack of submenus opened from the main menu. The top element receives keys and later
     * elements are painted over earlier ones. It is set to null once emptied.
     */
    public Stack menuStack;
    /**
     * Stack of popup menus. While it is non-empty it takes key input ahead of the submenus and the
     * items.
     */
    public Stack popupStack;
    private MenuItem[] menuOptions;
    public boolean needsRefresh;
    public boolean showMidHint;
    private static Image midhintImage;
    public boolean altMenuOpen;
    public Menu altMenu;
    public int pendingPrompt;

    public boolean handleKey(int keyCode, int action) {
        return false;
    }

    public boolean canWrap() {
        return true;
    }

    public int getSoftKeyHeight() {
        return this.softKeyHeight;
    }

    public int getScrollOffset() {
        return this.scrollOffset;
    }

    public int getContentHeight() {
        return this.contentHeight;
    }

    public int getWidth() {
        return this.width;
    }

    public synchronized int getScrollbarHeight() {
        return this.scrollbarHeight;
    }

    public synchronized int getViewportHeight() {
        return this.viewportHeight;
    }

    public int getBarHeight() {
        return this.barHeight;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Reads the app before the screen size and runs layout() before loading images, because layout
     * reads the height and loads an icon through the app. Each of the three static images is
     * loaded only by the first screen that finds it null, so later screens reuse it.
     */
    public ListScreen() {
        this.hintText = ChatMessage.getText(RosterScreen.MENU_HINT_TEXT);
        this.scrollOffset = 0;
        this.contentHeight = 0;
        this.firstFocusable = -1;
        this.lastFocusable = -1;
        this.focusIndex = -1;
        this.scrollbarHeight = -1;
        this.altMenuOpen = false;
        this.needsRefresh = false;
        this.showMidHint = false;
        this.app = MainController.getInstance();
        this.width = this.app.getScreenWidth();
        this.height = this.app.getScreenHeight();
        this.layout();
        if (backgroundImage == null) {
            backgroundImage = this.app.getChatMessage().loadIcon("background");
        }

        if (opaqueImage == null) {
            opaqueImage = this.app.getChatMessage().loadIcon("opaque");
        }

        if (midhintImage == null) {
            midhintImage = this.app.getChatMessage().loadIcon("midhint");
        }

        this.scrollbarHeight = 1;
        sharedScrollbarWidth = 0;
    }

    /**
     * Derives the bar heights and text baselines from the current item font size. Example: a
     * 14-pixel font with a 20-pixel notification icon gives barHeight 16, softKeyHeight max(16,
     * 24) = 24, and on a 320-pixel screen viewportHeight 320 - 16 - 24 = 280.
     */
    public void layout() {
        fontSize = ChatMessage.getItemTextSize();
        this.font = ChatMessage.plainFontFor(fontSize);
        this.titleFont = ChatMessage.boldFontFor(fontSize);
        layoutValid = true;
        // The extra 2 pixels leave a 1-pixel margin above and below the text, which matches the +1
        // applied to the baselines when drawing.
        this.barHeight = this.font.getHeight() + 2;
        this.softKeyHeight = this.font.getHeight() + 2;
        Image notificationIcon = this.app.getChatMessage().loadIcon("notificationmessage");
        int iconHeight = 0;
        if (notificationIcon != null) {
            iconHeight = notificationIcon.getHeight();
            if (iconHeight + 4 > this.softKeyHeight) {
                this.softKeyHeight = iconHeight + 4;
            }
        }

        this.viewportHeight = this.height - this.barHeight - this.softKeyHeight;
        // Content starts as one viewport high, which keeps getThumbPosition from dividing by zero
        // before updateContentHeight runs, as long as the viewport is not zero.
        this.contentHeight = this.viewportHeight;
        this.titleOffset = ChatMessage.baselineOf(this.font);
        this.textOffset = ChatMessage.baselineOf(this.font);
        // center the soft key text when the bar was enlarged for the notification icon
        if (iconHeight > 0 && this.softKeyHeight == iconHeight + 4) {
            // Example: with a 24-pixel bar and a 14-pixel font, the text moves down (24 - 14) / 2
            // = 5 pixels.
            this.textOffset += (this.softKeyHeight - this.font.getHeight()) / 2;
        }

    }

    /**
     * Fills the bottom bar, then chooses the labels. With a request handler open, only the
     * handler's texts are drawn. When the inline popup is shown, its close text goes on the right.
     * When any menu is open, the left key reads the menu-left text and the right key the
     * menu-right text. Otherwise the screen's own leftText and rightText are used. Anchor 68 is
     * LEFT|BOTTOM and 72 is RIGHT|BOTTOM.
     */
    private void drawSoftKeys(Graphics graphics) {
        ChatMessage.drawBar(graphics, 0, this.height - this.softKeyHeight, this.width, this.softKeyHeight);
        // The middle hint is centred horizontally (anchor 17 is HCENTER|TOP) and vertically within
        // the bar. It appears only while no request handler exists.
        if (this.app.getRequestHandler() == null && this.showMidHint && midhintImage != null) {
            int hintHeight = midhintImage.getHeight();
            int x = this.width / 2;
            int y = this.height - this.softKeyHeight + (this.softKeyHeight - hintHeight) / 2;
            graphics.drawImage(midhintImage, x, y, 17);
        }

        graphics.setFont(this.font);
        if (this.leftText != null && false) {
            int inset = this.softKeyHeight / 2 - 4;
            graphics.setColor(16737792);
            graphics.fillRect(0, this.height - this.softKeyHeight + 1, this.width / 2 - inset - 5, this.softKeyHeight - 2);
        }

        graphics.setColor(16777215);
        MenuItem handler = this.app.getRequestHandler();
        // The menu hint stands in for the left label only when a main menu exists, leftText is
        // null, and no handler, inline popup, menu, popup menu or alternate menu is showing.
        if ((handler == null || !handler.isOpen()) && (this.popup == null || !this.popup.isShown()) && this.mainMenu != null && this.leftText == null && !this.menuOpen && (this.popupStack == null || this.popupStack.empty()) && !this.altMenuOpen) {
            graphics.drawString(this.hintText, 2, this.height - this.softKeyHeight + this.textOffset + 1, 68);
        }

        boolean handlerOpen = false;
        boolean popupShown = false;
        if (this.app.getRequestHandler() != null && this.app.getRequestHandler().isOpen()) {
            handlerOpen = true;
        } else if (this.popup != null && this.popup.isShown()) {
            popupShown = true;
        }

        if (!handlerOpen) {
            if (popupShown) {
                if (this.rightText != null && false) {
                    int inset = this.softKeyHeight / 2 - 4;
                    graphics.setColor(16737792);
                    graphics.fillRect(this.width / 2 + inset + 5, this.height - this.softKeyHeight + 1, this.width / 2 - inset - 5, this.softKeyHeight - 2);
                }

                graphics.setColor(16777215);
                graphics.drawString(this.popup.getCloseKeyText(), this.width - 3, this.height - this.softKeyHeight + this.textOffset + 1, 72);
            } else {
                if (!this.menuOpen && (this.popupStack == null || this.popupStack.size() <= 0) && !this.altMenuOpen) {
                    if (this.leftText != null) {
                        graphics.drawString(this.leftText, 2, this.height - this.softKeyHeight + this.textOffset + 1, 68);
                    }
                } else {
                    graphics.drawString(ChatMessage.getText(RosterScreen.MENU_LEFT_TEXT), 2, this.height - this.softKeyHeight + this.textOffset + 1, 68);
                }

                if (this.rightText != null && false) {
                    int inset = this.softKeyHeight / 2 - 4;
                    graphics.setColor(16737792);
                    graphics.fillRect(this.width / 2 + inset + 5, this.height - this.softKeyHeight + 1, this.width / 2 - inset - 5, this.softKeyHeight - 2);
                }

                graphics.setColor(16777215);
                if (this.menuOpen || this.popupStack != null && this.popupStack.size() > 0 || this.altMenuOpen) {
                    graphics.drawString(ChatMessage.getText(RosterScreen.MENU_RIGHT_TEXT), this.width - 3, this.height - this.softKeyHeight + this.textOffset + 1, 72);
                } else if (this.rightText != null) {
                    graphics.drawString(this.rightText, this.width - 3, this.height - this.softKeyHeight + this.textOffset + 1, 72);
                }
            }
        } else {
            // An open handler with key texts puts its left key text on the left soft key and its label on
            // the right.
            MenuItem activeHandler = this.app.getRequestHandler();
            if (activeHandler.hasKeyTexts()) {
                String label = activeHandler.getLabel();
                String leftKeyText = activeHandler.getLeftKeyText();
                if (leftKeyText != null) {
                    graphics.drawString(leftKeyText, 2, this.height - this.softKeyHeight + this.textOffset + 1, 68);
                }

                if (this.rightText != null && false) {
                    int inset = this.softKeyHeight / 2 - 4;
                    graphics.setColor(16737792);
                    graphics.fillRect(this.width / 2 + inset + 5, this.height - this.softKeyHeight + 1, this.width / 2 - inset - 5, this.softKeyHeight - 2);
                }

                graphics.setColor(16777215);
                if (label != null) {
                    graphics.drawString(label, this.width - 3, this.height - this.softKeyHeight + this.textOffset + 1, 72);
                }
            }
        }
    }

    /**
     * The paint order fixes what covers what: background, rows, title bar, soft keys, inline
     * popup, the paintOverlay hook, scrollbar, dimming layer, popup or main or alternate menu,
     * stacked submenus, and last the request handler on top of everything.
     */
    public void paint(Graphics graphics) {
        if (false) {
            this.drawSoftKeys(graphics);
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.width, this.height);
            if (backgroundImage != null) {
                // Anchor 24 is RIGHT|TOP, so the image is pinned to the right edge just below the
                // title bar.
                graphics.drawImage(backgroundImage, this.width, this.barHeight, 24);
            }

            if (this.items != null && this.items.length > 0) {
                // Every row gets its y here on every paint, even rows that are not drawn.
                // isItemVisible and the scroll distances in handleKeyEvent read these values.
                int y = this.scrollOffset + this.barHeight;

                for (int index = 0; index < this.items.length; ++index) {
                    this.items[index].setY(y);
                    Item item = this.items[index];
                    boolean visible;
                    // A row that is only partly inside the strip is still painted, while
                    // isItemVisible counts only rows that fit fully.
                    if (item.getY() + item.getHeight() > this.barHeight && item.getY() < this.barHeight + this.viewportHeight) {
                        visible = true;
                    } else {
                        visible = false;
                    }

                    if (visible) {
                        this.items[index].paint(graphics);
                    }

                    y += this.items[index].getHeight();
                }
            }

            ChatMessage.drawHorizontalBar(graphics, 0, 0, this.width, this.barHeight);
            graphics.setColor(16777215);
            graphics.setFont(this.titleFont);
            if (this.title == null) {
                this.title = ChatMessage.getText(RosterScreen.DEFAULT_TITLE_TEXT);
            }

            // Anchor 65 is HCENTER|BOTTOM, so the title baseline sits at titleOffset + 1, centred
            // on the screen.
            graphics.drawString(this.title, this.width / 2, this.titleOffset + 1, 65);
            int titleWidth = this.titleFont.stringWidth(this.title);
            if (this.titleIcon != null) {
                // The icon is placed 8 pixels past the right end of the centred title and
                // vertically centred in the bar.
                graphics.drawImage(this.titleIcon, this.width / 2 + titleWidth / 2 + 8, (this.barHeight - this.titleIcon.getHeight()) / 2, 20);
            }

            if (MainController.showConnectionIcon) {
                if (connectionIcon == null) {
                    connectionIcon = this.app.getChatMessage().loadIcon("connection");
                }

                int iconX = this.width / 2;
                int iconY = this.barHeight;
                if (MainController.connected && connectionIcon != null) {
                    // Anchor 3 centres the icon on the point at mid-width on the lower edge of the
                    // title bar. It shows only while MainController.connected is set.
                    graphics.drawImage(connectionIcon, iconX, iconY, 3);
                }
            }

            this.drawSoftKeys(graphics);
            if (this.popup != null && this.popup.isShown()) {
                this.popup.paintInline(graphics);
            }

            this.paintOverlay(graphics);
            if (this.scrollbarHeight > 0) {
                // sharedScrollbarWidth is forced to 5 here and used as the scrollbar width; the divider
                // falls at width - 4.
                sharedScrollbarWidth = 5;
                int dividerX = this.width - sharedScrollbarWidth / 2 - 1 - 1;
                graphics.setColor(13448192);
                this.drawDivider(graphics, dividerX);
                int thumbY = this.getThumbPosition();
                if (thumbY != 0) {
                    // Except at the very top, the thumb is moved down 1 pixel.
                    ++thumbY;
                }

                // The gradient fill is 3 pixels wide starting at width - 5. The outline drawn next
                // starts 1 pixel further left and is 4 wide, so it frames the fill.
                ChatMessage.drawGradientBar(graphics, this.width - sharedScrollbarWidth + 1 - 1, thumbY, sharedScrollbarWidth - 2, this.scrollbarHeight - 2, 1);
                graphics.setColor(13448192);
                graphics.drawRect(this.width - sharedScrollbarWidth - 1, thumbY, sharedScrollbarWidth - 1, this.scrollbarHeight - 2);
            }

            graphics.setColor(13448192);
            MenuItem handler = this.app.getRequestHandler();
            // dim the content area while a dialog, popup or menu is open
            if ((handler != null && handler.isOpen() || this.popupStack != null && !this.popupStack.empty() || this.menuOpen && this.mainMenu != null || this.altMenuOpen && this.altMenu != null) && opaqueImage != null) {
                int tileHeight = opaqueImage.getHeight();
                int tileWidth = opaqueImage.getWidth();
                int y = this.barHeight;
                int h = this.height - this.softKeyHeight;
                int w = this.width;

                // Tiles the overlay image in rows and columns from the title bar down to the
                // soft-key bar. The clip keeps the tiles inside the list strip, and the
                // full-screen clip is restored afterwards so the menus drawn next are not cut.
                graphics.setClip(0, this.barHeight, this.width, this.viewportHeight);

                for (; y < h; y += tileHeight) {
                    for (int x = 0; x < w; x += tileWidth) {
                        graphics.drawImage(opaqueImage, x, y, 20);
                    }
                }

                graphics.setClip(0, 0, this.width, this.height);
            }

            if (this.popupStack != null && !this.popupStack.empty()) {
                // Every popup menu in the stack is painted from bottom to top, so the newest one
                // appears over its parents.
                for (int index = 0; index < this.popupStack.size(); ++index) {
                    ((Menu) this.popupStack.elementAt(index)).paint(graphics);
                }
            } else if (this.menuOpen && this.mainMenu != null) {
                this.mainMenu.paint(graphics);
            } else if (this.altMenuOpen && this.altMenu != null) {
                this.altMenu.paint(graphics);
            }

            // Submenus are painted after the main menu so that each one covers the menu it came
            // from.
            if (this.menuStack != null && !this.menuStack.empty()) {
                for (int index = 0; index < this.menuStack.size(); ++index) {
                    ((Menu) this.menuStack.elementAt(index)).paint(graphics);
                }
            }

            if (handler != null && handler.isOpen()) {
                handler.paint(graphics);
            }

        }
    }

    public void paintOverlay(Graphics graphics) {
    }

    /**
     * Routes one key event. While a request handler is open, it receives only the left soft key
     * (-6) and the right soft key (-7). Otherwise the branches below are tried in priority order
     * and at most one runs. Actions follow the Canvas game actions: 1 is UP, 2 is LEFT, 6 is DOWN
     * and 8 is FIRE.
     */
    private void handleKeyEvent(int keyCode, int action) {
        MenuItem handler = this.app.getRequestHandler();
        if (handler == null || !handler.isOpen()) {
            // popup.onKey is called as part of the condition, so the inline popup sees the key
            // even when it does not consume it. In that case the chain continues with the next
            // branch.
            if (this.popup != null && (this.popupStack == null || this.popupStack.empty()) && (this.mainMenu == null || !this.menuOpen) && !this.altMenuOpen && (handler == null || !handler.isOpen()) && this.popup.isEnabled() && this.popup.onKey(keyCode, action)) {
                this.app.refreshView();
            } else if (this.mainMenu != null && keyCode == -6 && !this.menuOpen && !this.altMenuOpen && (this.popupStack == null || this.popupStack.empty())) {
                this.menuOpen = true;
                this.mainMenu.open();
                this.app.refreshView();
            } else if (this.popupStack != null && !this.popupStack.empty()) {
                if (this.popupStack.size() > 0) {
                    // LEFT closes only the newest popup menu, and the right soft key closes all of
                    // them. Other keys go to the top menu.
                    if (action == 2) {
                        if (this.popupStack != null) {
                            this.popupStack.pop();
                            if (this.popupStack.size() == 0) {
                                this.popupStack = null;
                            }
                        }

                        this.app.refreshView();
                        return;
                    }

                    if (keyCode == -7) {
                        this.clearPopupStack();
                        this.app.refreshView();
                        return;
                    }
                }

                if (((Menu) this.popupStack.peek()).handleKey(keyCode, action)) {
                    this.app.refreshView();
                }
            } else if (this.menuStack != null && !this.menuStack.empty()) {
                if (this.menuStack.size() > 0) {
                    // Same rules as for popup menus: LEFT pops one submenu, and the right soft key
                    // clears the stack and closes the main menu. refreshIfNeeded then lets a
                    // roster screen apply any refresh that was held back while the menu was open.
                    if (action == 2) {
                        if (this.menuStack != null) {
                            this.menuStack.pop();
                            if (this.menuStack.size() == 0) {
                                this.menuStack = null;
                            }
                        }

                        this.app.refreshView();
                        return;
                    }

                    if (keyCode == -7) {
                        this.clearMenuStack();
                        this.menuOpen = false;
                        this.app.refreshView();
                        this.refreshIfNeeded();
                        return;
                    }
                }

                if (((Menu) this.menuStack.peek()).handleKey(keyCode, action)) {
                    this.app.refreshView();
                    return;
                }
            } else if (!this.menuOpen) {
                if (this.altMenuOpen) {
                    if (keyCode == -7) {
                        this.altMenuOpen = false;
                        this.app.refreshView();
                        return;
                    }

                    if (this.altMenu.handleKey(keyCode, action)) {
                        this.app.refreshView();
                    }
                } else {
                    if (this.items != null) {
                        if (this.items.length > 0) {
                            int step = ChatMessage.mediumPlainFont.getHeight();
                            // DOWN, except from the digit-8 key (KEY_NUM8). Example: contentHeight
                            // 300, viewportHeight 200 and scrollOffset -40 leave 300 - (40 + 200)
                            // = 60 pixels hidden below. The default step of one medium font line
                            // is clamped to that 60.
                            if (action == 6 && keyCode != 56) {
                                int remaining = this.contentHeight - (-this.scrollOffset + this.viewportHeight);
                                if (remaining > 0 || this.focusIndex != -1 && this.focusIndex != this.lastFocusable) {
                                    int next = -1;
                                    // The next focusable row is searched for only while the
                                    // focused row is fully visible. Otherwise the key just scrolls
                                    // by one line until that row is back in view.
                                    if (this.focusIndex != -1 && this.isItemVisible(this.items[this.focusIndex]) && this.items != null && this.items.length > 0) {
                                        for (int index = this.focusIndex + 1; index < this.items.length; ++index) {
                                            if (this.items[index].isFocusable()) {
                                                next = index;
                                                break;
                                            }
                                        }
                                    }

                                    if (next != -1) {
                                        Item nextItem = this.items[next];
                                        if (!this.isItemVisible(nextItem)) {
                                            Item current = this.items[this.focusIndex];
                                            // The scroll step is the distance between the bottoms
                                            // of the two rows, which brings the new row's bottom
                                            // edge into view. If that distance is not smaller than
                                            // the viewport, focus stays put and the screen scrolls
                                            // one line.
                                            int distance = nextItem.getY() + nextItem.getHeight() - (current.getY() + current.getHeight());
                                            if (distance < this.viewportHeight) {
                                                step = distance;
                                                this.setFocusIndex(next);
                                            }
                                        } else {
                                            // When the next row is already fully visible, focus
                                            // moves without scrolling.
                                            step = 0;
                                            this.setFocusIndex(next);
                                        }
                                    }

                                    if (step > remaining) {
                                        step = remaining;
                                    }

                                    this.scrollOffset -= step;
                                } else if (this.canWrap()) {
                                    // At the bottom edge with nothing left to focus, a wrapping
                                    // screen jumps back to the top and focuses the first focusable
                                    // row.
                                    this.scrollOffset = 0;
                                    if (this.firstFocusable != -1) {
                                        this.setFocusIndex(this.firstFocusable);
                                    }
                                }

                                this.app.refreshView();
                            } else if (action == 1 && keyCode != 50) {
                                int remaining = -this.scrollOffset;
                                if (remaining > 0 || this.focusIndex != -1 && this.focusIndex != this.firstFocusable) {
                                    int previous = -1;
                                    if (this.items != null && this.items.length > 0) {
                                        for (int index = this.focusIndex - 1; index >= 0; --index) {
                                            if (this.items[index].isFocusable()) {
                                                previous = index;
                                                break;
                                            }
                                        }
                                    }

                                    if (previous != -1) {
                                        Item previousItem = this.items[previous];
                                        if (!this.isItemVisible(previousItem)) {
                                            // Going up, the step is the distance between the tops
                                            // of the two rows, so the previous row's top edge
                                            // comes into view.
                                            int distance = this.items[this.focusIndex].getY() - previousItem.getY();
                                            if (distance < this.viewportHeight) {
                                                this.setFocusIndex(previous);
                                                step = distance;
                                            }
                                        } else {
                                            step = 0;
                                            this.setFocusIndex(previous);
                                        }
                                    }

                                    if (step > remaining) {
                                        step = remaining;
                                    }

                                    this.scrollOffset += step;
                                } else if (this.canWrap()) {
                                    // Wrapping upward shows the bottom of the content. Example:
                                    // 200 - 300 = -100 puts the last 200 pixels in view.
                                    this.scrollOffset = this.viewportHeight - this.contentHeight;
                                    if (this.lastFocusable != -1) {
                                        this.setFocusIndex(this.lastFocusable);
                                    }
                                }

                                this.app.refreshView();
                            }
                        }

                        // Every key except the two soft keys also goes to the focused row, which
                        // may take it after scrolling has already happened. With no focus, a
                        // single row still receives keys.
                        if (keyCode != -6 && keyCode != -7) {
                            if (this.focusIndex == -1) {
                                if (this.items.length == 1 && this.items[0].handleKey(keyCode, action)) {
                                    this.app.refreshView();
                                }
                            } else if (this.items[this.focusIndex].handleKey(keyCode, action)) {
                                this.app.refreshView();
                            }
                        }
                    }

                    // The soft keys, FIRE (except the digit-5 key, KEY_NUM5) and everything else
                    // reach the screen's hooks, whether or not a row used the key.
                    if (keyCode == -6) {
                        this.onLeftSoftKey();
                    } else if (keyCode == -7) {
                        this.onRightSoftKey();
                    } else if (action == 8 && keyCode != 53) {
                        this.onMenuRequested();
                    } else {
                        this.handleKey(keyCode, action);
                    }

                }
            } else if (keyCode == -7) {
                this.menuOpen = false;
                this.app.refreshView();
                this.refreshIfNeeded();
            } else if (this.mainMenu.handleKey(keyCode, action)) {
                this.app.refreshView();
            }
        } else if (keyCode == -6) {
            handler.onLeftKey();
        } else if (keyCode == -7) {
            handler.onRightKey();
        }
    }

    public void openMenuWithTitle(MenuItem[] options, MenuItem source, String label) {
        // From a popup (a contact's or a group's menu) the submenu is a popup of its own.
        this.openSubmenu(options, source, label);
    }

    /**
     * Opens a submenu beside the newest submenu, or beside the main menu when the stack is empty,
     * 2 pixels to the right of its right edge. The source item's position is passed to the Menu
     * constructor. A main menu must exist, because the submenu is recorded only in that case.
     */
    public void openMenu(MenuItem[] options, MenuItem source) {
        Menu parent;
        if (this.menuStack != null && !this.menuStack.empty()) {
            parent = (Menu) this.menuStack.peek();
        } else {
            parent = this.mainMenu;
        }

        int position = source.position;
        int x = parent.getX() + parent.getWidth() + 2;
        Menu submenu = new Menu(options, x, this, this, true, position, 2);
        if (this.mainMenu != null) {
            if (this.menuStack == null) {
                this.menuStack = new Stack();
            }

            this.menuOpen = true;
            this.menuStack.addElement(submenu);
        }

    }

    /**
     * With popup menus open, the new submenu starts at the right edge of the newest popup, limited
     * to the screen width less 20 pixels, and is pushed onto the popup stack.
     */
    public void openSubmenu(MenuItem[] options, MenuItem source, String label) {
        if (this.popupStack != null && !this.popupStack.empty()) {
            Menu parent = (Menu) this.popupStack.peek();
            int x = parent.getX() + parent.getWidth();
            int position = source.position;
            this.pushPopup(new Menu(options, this, this, x, this.getWidth() - 20, label, true, position, 1));
        } else {
            // No popup open: the item is one of the main menu's, so the submenu opens beside it.
            this.openMenu(options, source);
        }

    }

    /**
     * Pushing a popup menu closes the inline popup, so the two never show together.
     */
    public void pushPopup(Menu item) {
        if (this.popupStack == null) {
            this.popupStack = new Stack();
        }

        this.popupStack.addElement(item);
        if (this.popup != null && this.popup.isShown()) {
            this.popup.close();
        }

    }

    /**
     * Draws the vertical scrollbar track from the title bar down to just above the soft keys. The
     * track is shortened by the inline popup's height while that popup is shown.
     */
    public void drawDivider(Graphics graphics, int x) {
        int top = this.barHeight;
        int bottom = this.height - this.softKeyHeight - 1;
        if (this.popup != null && this.popup.isShown()) {
            bottom -= this.popup.getHeight();
        }

        graphics.drawLine(x, top, x, bottom);
    }

    /**
     * Grows the array by one on every call, copying the old rows. Each item learns its screen and
     * its array index, which setFocusedItem later uses to restore focusIndex.
     */
    public void addItem(Item item) {
        item.setScreen(this);
        int count = this.items != null ? this.items.length + 1 : 1;
        Item[] grown = new Item[count];
        if (this.items != null) {
            System.arraycopy(this.items, 0, grown, 0, this.items.length);
        }

        grown[grown.length - 1] = item;
        item.setIndex(grown.length - 1);
        this.items = grown;
    }

    // Passes the popup's input to its listener after a short pause and closes the popup after a longer one.
    public synchronized void run() {
        // menuOpen doubles as the loop flag here, so the synchronized closeMenu ends the loop.
        // wait releases the monitor, which lets closeMenu run, and the loop sees the change within
        // one 300 ms wait. It expects popup to be set, as the private constructor does.
        this.menuOpen = true;
        long lastHandledTime = 0L;

        while (this.menuOpen) {
            try {
                long now = System.currentTimeMillis();
                // Input is passed on once per activity timestamp. lastHandledTime stops the same
                // pause from firing onTypedText again on the next 300 ms wake-up, and blank or
                // whitespace-only input is never sent.
                if (this.popup.lastActivityTime != 0L && lastHandledTime != this.popup.lastActivityTime && now - this.popup.lastActivityTime > 500) {
                    lastHandledTime = this.popup.lastActivityTime;
                    if (MenuItem.getListener(this.popup) != null && this.popup.getInputText() != null && this.popup.getInputText().trim().length() > 0) {
                        MenuItem.getListener(this.popup).onTypedText(this.popup.getInputText());
                    }
                }

                // After 4 seconds without activity the popup is closed and the loop ends.
                if (this.popup.lastActivityTime != 0L && now - this.popup.lastActivityTime > 4000L) {
                    this.menuOpen = false;
                    this.popup.close();
                    continue;
                }

                try {
                    this.wait(300L);
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Recomputes the content height and scans the rows for focusable entries, then gives focus to
     * the first one. firstFocusable is filled only while it is -1, so resetFocus must run first
     * for a new set of rows, as reset() does.
     */
    public void refreshFocus() {
        this.updateContentHeight();
        if (this.items != null) {
            for (int index = 0; index < this.items.length; ++index) {
                if (this.items[index].isFocusable()) {
                    if (this.firstFocusable == -1) {
                        this.firstFocusable = index;
                        this.lastFocusable = index;
                    } else {
                        this.lastFocusable = index;
                    }
                }
            }
        }

        if (this.firstFocusable != -1) {
            this.items[this.firstFocusable].setInFocus(true);
            this.focusIndex = this.firstFocusable;
        }

    }

    public void updateItems() {
        if (this.items != null) {
            for (int index = 0; index < this.items.length; ++index) {
                // Each row's width is recomputed and then clamped, in that order.
                this.items[index].computeWidth();
                this.items[index].clampWidth();
            }
        }

    }

    public void clearItems() {
        if (this.items != null && this.items.length > 0) {
            for (int index = 0; index < this.items.length; ++index) {
                this.items[index] = null;
            }

            this.items = null;
        }

    }

    /**
     * Example: rows of 20, 30 and 40 pixels total 90. With a 280-pixel viewport, contentHeight
     * becomes 280, so the hidden amount used by scrolling never goes negative and the divisor in
     * getThumbPosition is not zero.
     */
    private void updateContentHeight() {
        if (this.items != null && this.items.length != 0) {
            int total = 0;

            for (int index = 0; index < this.items.length; ++index) {
                total += this.items[index].getHeight();
            }

            if (total < this.viewportHeight) {
                total = this.viewportHeight;
            }

            this.contentHeight = total;
        } else {
            this.contentHeight = this.viewportHeight;
        }

    }

    /**
     * The previous row loses focus before the new one gains it, so at most one row is marked
     * focused.
     */
    public void setFocusIndex(int index) {
        if (this.focusIndex != -1) {
            this.items[this.focusIndex].setInFocus(false);
        }

        // -1 leaves no item focused (a closed chat, ChatPanel.removeCurrentChat).
        if (index != -1) {
            this.items[index].setInFocus(true);
        }
        this.focusIndex = index;
    }

    /**
     * Expects a row to hold focus already, because it clears focusIndex's row without checking for
     * -1. The new index comes from the item itself, as set by addItem.
     */
    public void setFocusedItem(Item item) {
        this.items[this.focusIndex].setInFocus(false);
        item.setInFocus(true);
        this.focusIndex = item.getIndex();
    }

    /**
     * Menus and popup menus close unless the chosen item keeps them open. The menu flags are
     * cleared in every case before the onOptionChosen hook runs, and a pending roster refresh runs
     * after it.
     */
    public void onSelect(MenuItem item) {
        if (!item.keepsMenusOpen()) {
            this.clearMenuStack();
            this.clearPopupStack();
        }

        this.menuOpen = false;
        this.altMenuOpen = false;
        this.onOptionChosen(item);
        this.refreshIfNeeded();
    }

    public void setMenuOptions(MenuItem[] options) {
        this.menuOptions = options;
        if (this.menuOptions != null) {
            // The main menu is built at x 2 from the options. Passing null removes it, which also
            // hides the menu hint and stops the left soft key from opening a menu.
            this.mainMenu = new Menu(options, 2, this, this, false, -1, 2);
        } else {
            this.mainMenu = null;
        }

    }

    public void onOverlayLeftKey(int index) {
    }

    public void onOverlayRightKey(int level) {
    }

    public void leftKeyPressed(int mode) {
    }

    public void rightKeyPressed(int mode) {
    }

    public void onDialogTimeout(int mode) {
    }

    public void onMenuRequested() {
    }

    /**
     * A deferred refresh applies only to a RosterScreen: its state is reset before onRefresh runs.
     * The flag is cleared for every screen type.
     */
    private void refreshIfNeeded() {
        if (this instanceof RosterScreen && this.needsRefresh) {
            ((RosterScreen) this).resetState();
            this.onRefresh();
        }

        this.needsRefresh = false;
    }

    public void clearPopupStack() {
        if (this.popupStack != null) {
            this.popupStack.removeAllElements();
            this.popupStack = null;
        }

    }

    public void clearMenuStack() {
        if (this.menuStack != null) {
            this.menuStack.removeAllElements();
            this.menuStack = null;
        }

    }

    public synchronized void closeMenu() {
        this.menuOpen = false;
    }

    public Item getFocusedItem() {
        return this.focusIndex != -1 ? this.items[this.focusIndex] : null;
    }

    public boolean isActiveScreen() {
        return this.app.getActiveItem() == this;
    }

    public static boolean isActionKey(int action) {
        // True for every action except UP, DOWN, LEFT, RIGHT and FIRE.
        return (action == 6 || action == 1 || action == 2 || action == 5 || action == 8) ? false : true;
    }

    /**
     * A row counts as visible only when it lies fully inside the strip. Example: with barHeight 16
     * and viewport 280, a 20-pixel row at y 280 ends at 300, which is past 296, so it is not
     * visible.
     */
    private boolean isItemVisible(Item item) {
        return item.getY() >= this.barHeight && item.getY() + item.getHeight() <= this.viewportHeight + this.barHeight;
    }

    /**
     * Thumb length is the viewport scaled by the fraction of the content it shows. Example: 200 *
     * 200 / 300 = 133 pixels, at least 1. It returns 0 when everything fits.
     */
    public int getScrollbarLength() {
        this.updateContentHeight();
        if (this.getContentHeight() != 0 && this.getContentHeight() > this.viewportHeight) {
            int length = this.viewportHeight * this.viewportHeight / this.getContentHeight();
            if (length < 1) {
                return 1;
            } else {
                return length;
            }
        } else {
            return 0;
        }
    }

    public int getThumbPosition() {
        // Maps the scroll offset onto the track. Example: barHeight 16, scrollOffset -100,
        // viewport 200 and content 300 give 16 - (-20000 / 300) = 16 + 66 = 82. If the thumb would
        // reach the soft-key bar, it moves up 1 pixel.
        int position = this.barHeight - this.getScrollOffset() * this.viewportHeight / this.getContentHeight();
        if (position + this.scrollbarHeight > this.height - this.softKeyHeight - 1) {
            --position;
        }

        return position;
    }

    public void setTitleIcon(Image icon) {
        this.titleIcon = icon;
        if (this.titleIcon != null && this.title != null) {
            // Truncates the existing title so the icon fits. Room is reserved for the icon's width
            // on both sides of the centred title plus an 8-pixel gap. A title set after this call
            // is truncated only to width - 16.
            this.title = ChatMessage.truncateWithSuffix(this.titleFont, this.width - 16 - this.titleIcon.getWidth() * 2 - 8, this.title);
        }

    }

    /**
     * Sets only the popup. Every other field keeps its default, and neither layout nor the app
     * lookup runs.
     */
    private ListScreen(MenuItem popup) {
        this.popup = popup;
    }

    public void setLeftText(String text) {
        this.leftText = text;
    }

    public void setRightText(String text) {
        this.rightText = text;
    }

    public void setTitle(String text) {
        // Needs titleFont, which layout() sets, to measure the text. It leaves 8 pixels on each
        // side.
        this.title = ChatMessage.truncateWithSuffix(this.titleFont, this.width - 16, text);
    }

    public static synchronized void setScrollbarWidth(int scrollbarWidth) {
        sharedScrollbarWidth = scrollbarWidth;
    }

    public synchronized void setScrollbarHeight(int scrollbarHeight) {
        this.scrollbarHeight = scrollbarHeight;
    }

    public void clearRightText() {
        this.rightText = null;
    }

    /**
     * Order matters: rows and menu options go first, focus and scroll are zeroed before
     * refreshFocus recomputes them, and closeMenu also ends any running popup loop.
     */
    public void reset() {
        this.clearItems();
        this.setMenuOptions(null);
        this.leftText = null;
        this.rightText = null;
        this.resetFocus();
        this.closeMenu();
        this.refreshFocus();
    }

    public void resetScreen() {
        // A height of -1 hides the scrollbar until setScrollbarHeight sets a positive value again.
        this.scrollbarHeight = -1;
        this.reset();
        this.app.refreshView();
    }

    public void requestRepaint() {
        this.app.refreshView();
    }

    public void resetFocus() {
        this.firstFocusable = -1;
        this.lastFocusable = -1;
        this.focusIndex = -1;
        this.scrollOffset = 0;
    }

    public static int getScrollbarWidthPadded() {
        // Example: a width of 5 gives 6, the extra pixel covering the outline drawn left of the
        // fill. A width of 0 or less gives 0.
        if (sharedScrollbarWidth <= 0) {
            return 0;
        } else {
            return sharedScrollbarWidth + 1;
        }
    }

    public static synchronized int getScrollbarWidth() {
        return sharedScrollbarWidth;
    }

    public static int getFontSize() {
        return fontSize;
    }

    public static boolean isLayoutValid() {
        return layoutValid;
    }

    public static void setLayoutValid(boolean valid) {
        layoutValid = valid;
    }

    public void keyReleased(int keyCode, int action) {
        // Releases and presses share one handler, so every key path above runs for both events.
        this.handleKeyEvent(keyCode, action);
    }

    public void keyPressed(int keyCode, int action) {
        this.handleKeyEvent(keyCode, action);
    }

    public void onRightSoftKey() {
    }

    public void onLeftSoftKey() {
    }

    public void onRefresh() {
    }

    /**
     * Leaves every field at its default and runs no layout.
     */
    public ListScreen(ContactListGroup widget) {
    }

    public ListScreen(MenuItem popup, ContactListGroup widget) {
        this(popup);
    }

    public void onOptionChosen(MenuItem item) {
    }

}
