package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A popup list of MenuItems, drawn over the current screen. Style 2 is the options menu of the
 * left soft key and its submenus, style 3 the menu of the right soft key, and style 1 the titled
 * popups that the screens stack with pushPopup. A submenu is a separate Menu that the screen
 * stacks; it opens at the y of its source entry, which paint stores in that entry's position.
 * Choosing an entry calls the state listener's onSelect with it.
 */
public class Menu {
    private static final int SEPARATOR_HEIGHT = 5;
    private MenuItem[] options;
    private MenuEventListener listener;
    private String title;
    private boolean isSubmenu;
    private int position;
    private int style;
    // The screen width less 4 when 0, as for the menus without a title.
    private int maxWidth;
    private int requestedX;
    private int x;
    private int y;
    private int width;
    private int height;
    private int rowHeight;
    private int titleHeight;
    private Font font;
    private Font titleFont;
    // The focused entry and the first entry shown; -1 when no entry can be chosen.
    private int focus;
    private int top;

    /**
     * x below 0 puts the menu at the right edge (style 3) or in the middle (style 1). A submenu
     * opens at position, the y of its source entry; other menus of style 1 are centred in the
     * viewport and those of styles 2 and 3 sit on the soft key bar.
     */
    public Menu(MenuItem[] options, int x, MenuEventListener menuEventListener, StatusDialogListener dialogListener, boolean isSubmenu, int position, int style) {
        this(options, menuEventListener, dialogListener, x, 0, null, isSubmenu, position, style);
    }

    /**
     * The popup with a title; it is at most maxWidth wide. A null title draws no title bar.
     */
    public Menu(MenuItem[] options, MenuEventListener menuEventListener, StatusDialogListener dialogListener, int x, int maxWidth, String title, boolean isSubmenu, int position, int style) {
        this.options = options;
        this.listener = menuEventListener;
        this.requestedX = x;
        this.maxWidth = maxWidth;
        this.title = title;
        this.isSubmenu = isSubmenu;
        this.position = position;
        this.style = style;
        // Entries may be null (unfilled slots); they are skipped everywhere.
        for (int i = 0; i < options.length; i++) {
            if (options[i] != null) {
                options[i].index = i;
            }
        }

        this.open();
    }

    /**
     * Focuses the first entry that can be chosen and scrolls back to the top.
     */
    public void open() {
        this.focus = this.nextSelectable(-1, 1);
        this.top = 0;
    }

    public int getX() {
        return this.x;
    }

    public int getWidth() {
        return this.width;
    }

    private boolean isSelectable(int i) {
        return this.options[i] != null && !this.options[i].separator && this.options[i].enabled;
    }

    /**
     * Steps from index from in direction dir (1 or -1), wrapping around; -1 when no entry can be
     * chosen.
     */
    private int nextSelectable(int from, int dir) {
        int count = this.options.length;
        for (int step = 1; step <= count; step++) {
            int i = ((from + dir * step) % count + count) % count;
            if (this.isSelectable(i)) {
                return i;
            }
        }

        return -1;
    }

    private int rowHeightOf(MenuItem item) {
        if (item == null) {
            return 0;
        }

        return item.separator ? SEPARATOR_HEIGHT : this.rowHeight;
    }

    /**
     * Sizes and places the menu with the fonts and bars of the screen being painted, so a change
     * of font size takes effect at the next paint.
     */
    private void layout() {
        ListScreen screen = MainController.getInstance().getActiveItem();
        this.font = screen.font;
        this.titleFont = screen.titleFont;
        int arrow = this.font.getHeight() / 3;
        this.rowHeight = this.font.getHeight() + 4;
        int contentWidth = 0;
        int contentHeight = 0;
        for (int i = 0; i < this.options.length; i++) {
            MenuItem item = this.options[i];
            if (item != null && !item.separator) {
                int itemWidth = this.font.stringWidth(item.label);
                if (item.icon != null) {
                    itemWidth += item.icon.getWidth() + 4;
                    if (item.icon.getHeight() + 4 > this.rowHeight) {
                        this.rowHeight = item.icon.getHeight() + 4;
                    }
                }

                if (item.hasSubmenu) {
                    itemWidth += arrow + 4;
                }

                if (itemWidth > contentWidth) {
                    contentWidth = itemWidth;
                }
            }
        }

        for (int i = 0; i < this.options.length; i++) {
            contentHeight += this.rowHeightOf(this.options[i]);
        }

        this.width = contentWidth + 8;
        this.titleHeight = 0;
        if (this.title != null) {
            this.titleHeight = this.titleFont.getHeight() + 2;
            if (this.titleFont.stringWidth(this.title) + 8 > this.width) {
                this.width = this.titleFont.stringWidth(this.title) + 8;
            }
        }

        int limit = this.maxWidth > 0 ? this.maxWidth : screen.width - 4;
        if (this.width > limit) {
            this.width = limit;
        }

        int viewTop = screen.barHeight;
        int viewBottom = screen.height - screen.softKeyHeight;
        this.height = this.titleHeight + contentHeight + 2;
        if (this.height > viewBottom - viewTop) {
            this.height = viewBottom - viewTop;
        }

        if (this.isSubmenu) {
            this.y = this.position;
        } else if (this.style == 1) {
            this.y = viewTop + (viewBottom - viewTop - this.height) / 2;
        } else {
            this.y = viewBottom - this.height;
        }

        if (this.y + this.height > viewBottom) {
            this.y = viewBottom - this.height;
        }

        if (this.y < viewTop) {
            this.y = viewTop;
        }

        this.x = this.requestedX;
        if (this.x < 0) {
            this.x = this.style == 3 ? screen.width - this.width - 2 : (screen.width - this.width) / 2;
        }

        // A submenu that would run off the right edge overlaps its parent instead.
        if (this.x + this.width > screen.width) {
            this.x = screen.width - this.width;
        }

        if (this.x < 0) {
            this.x = 0;
        }
    }

    /**
     * Moves top so the focused entry is shown whole.
     */
    private void scrollToFocus(int rowsHeight) {
        if (this.focus == -1) {
            return;
        }

        if (this.focus < this.top) {
            this.top = this.focus;
        }

        while (this.top < this.focus) {
            int used = 0;
            for (int i = this.top; i <= this.focus; i++) {
                used += this.rowHeightOf(this.options[i]);
            }

            if (used <= rowsHeight) {
                break;
            }

            ++this.top;
        }
    }

    public void paint(Graphics graphics) {
        this.layout();
        int rowY = this.title != null ? this.y + this.titleHeight : this.y + 1;
        int bottom = this.y + this.height - 1;
        this.scrollToFocus(bottom - rowY);
        graphics.setColor(16777215);
        graphics.fillRect(this.x, this.y, this.width, this.height);
        if (this.title != null) {
            ChatMessage.drawHorizontalBar(graphics, this.x, this.y, this.width, this.titleHeight);
            graphics.setColor(16777215);
            graphics.setFont(this.titleFont);
            graphics.drawString(ChatMessage.truncateWithSuffix(this.titleFont, this.width - 8, this.title), this.x + this.width / 2, this.y + 1, Graphics.TOP | Graphics.HCENTER);
        }

        int arrow = this.font.getHeight() / 3;
        graphics.setFont(this.font);
        for (int i = this.top; i < this.options.length; i++) {
            MenuItem item = this.options[i];
            if (item == null) {
                continue;
            }

            int itemHeight = this.rowHeightOf(item);
            if (rowY + itemHeight > bottom) {
                break;
            }

            // A submenu opened from this entry starts at its row.
            item.position = rowY;
            if (item.separator) {
                graphics.setColor(11053224);
                graphics.drawLine(this.x + 4, rowY + SEPARATOR_HEIGHT / 2, this.x + this.width - 5, rowY + SEPARATOR_HEIGHT / 2);
            } else {
                // Focused entries are white on the blue track, disabled ones grey, others black.
                if (i == this.focus) {
                    ChatMessage.drawTrack(graphics, this.x + 1, rowY, this.width - 2, this.rowHeight);
                    graphics.setColor(16777215);
                } else if (item.enabled) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(11053224);
                }

                int textX = this.x + 4;
                if (item.icon != null) {
                    int iconY = rowY + (this.rowHeight - item.icon.getHeight()) / 2;
                    graphics.drawImage(item.icon, textX, iconY, Graphics.TOP | Graphics.LEFT);
                    // The overlay sits dx, dy into the icon, at its lower right corner.
                    if (item.overlay != null) {
                        graphics.drawImage(item.overlay, textX + item.dx, iconY + item.dy, Graphics.TOP | Graphics.LEFT);
                    }

                    textX += item.icon.getWidth() + 4;
                }

                int textWidth = this.x + this.width - 4 - textX;
                if (item.hasSubmenu) {
                    textWidth -= arrow + 4;
                    int arrowX = this.x + this.width - 4 - arrow;
                    int arrowY = rowY + this.rowHeight / 2;
                    graphics.fillTriangle(arrowX, arrowY - arrow, arrowX, arrowY + arrow, arrowX + arrow, arrowY);
                }

                graphics.drawString(ChatMessage.truncateWithSuffix(this.font, textWidth, item.label), textX, rowY + (this.rowHeight - this.font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }

            rowY += itemHeight;
        }

        graphics.setColor(13448192);
        graphics.drawRect(this.x, this.y, this.width - 1, this.height - 1);
    }

    /**
     * UP (1) and DOWN (6) move the focus, wrapping around. The left soft key (-6) and FIRE (8)
     * choose the focused entry, and RIGHT (5) an entry with a submenu. The right soft key and
     * LEFT, which close menus, are left to the screen. Returns true when the menu changed.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        if (this.focus == -1) {
            return false;
        }

        if (gameAction == Canvas.UP) {
            this.focus = this.nextSelectable(this.focus, -1);
            return true;
        } else if (gameAction == Canvas.DOWN) {
            this.focus = this.nextSelectable(this.focus, 1);
            return true;
        } else if (keyCode == -6 || gameAction == Canvas.FIRE || gameAction == Canvas.RIGHT && this.options[this.focus].hasSubmenu) {
            this.listener.onSelect(this.options[this.focus]);
            return true;
        }

        return false;
    }
}
