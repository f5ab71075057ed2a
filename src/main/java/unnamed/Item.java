package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the widgets a ListScreen lists. Built from layout values, it holds the position, anchor,
 * paddings and width of one item; ListScreen sets y on each paint and index when it adds the item.
 */
public class Item {
    public int x;
    public MainController app;
    public boolean inFocus;
    public ListScreen screen;
    public int index;
    public int anchor;
    public int width;
    public int paddingTop;
    public int paddingBottom;
    public int paddingLeft;
    public int paddingRight;
    public int lastRow;
    public int requestedWidth;
    public int clampedWidth;
    public int y;
    public int scrollOffset;
    public int contentHeight;
    public int margin;

    public void paint(Graphics g) {
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setScreen(ListScreen screen) {
        this.screen = screen;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getY() {
        return this.y;
    }

    /**
     * width is the screen width, less 6 when a scrollbar takes space. Example: width 176 with a
     * scrollbar gives 170.
     */
    public void computeWidth() {
        if (this.screen.getScrollbarHeight() <= 0) {
            this.width = this.screen.getWidth();
        } else {
            this.width = this.screen.getWidth() - 5 - 1;
        }

    }

    /**
     * clampedWidth is requestedWidth capped at width.
     */
    public void clampWidth() {
        if (this.requestedWidth > this.width) {
            this.clampedWidth = this.width;
        } else {
            this.clampedWidth = this.requestedWidth;
        }

    }

    /**
     * computeWidth needs screen, so it runs last.
     */
    public Item(int x, int anchor, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight, ListScreen screen) {
        this.x = x;
        this.anchor = anchor;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
        this.screen = screen;
        this.app = MainController.getInstance();
        this.computeWidth();
    }

    public boolean isFocusable() {
        return false;
    }

    public boolean isInFocus() {
        return this.inFocus;
    }

    public int getHeight() {
        return 0;
    }

    public boolean handleKey(int keyCode, int keyAction) {
        return false;
    }

    public int getIndex() {
        return this.index;
    }

    public int getScrollOffset() {
        return this.scrollOffset;
    }

    public int getContentHeight() {
        return this.contentHeight;
    }

    public int getLastRow() {
        return this.lastRow;
    }

    public ListScreen getScreen() {
        return this.screen;
    }

    public void setInFocus(boolean ready) {
        this.inFocus = ready;
        this.refreshApp();
    }

    public void refreshApp() {
        MainController.getInstance().refreshView();
    }
}
