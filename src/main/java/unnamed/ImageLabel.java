/*
 * A non-focusable item that draws an icon at its anchor and, when given a caption, black text 4
 * pixels to the right of the icon. Its height is the icon height plus the paddings, or the caption
 * font height plus the paddings when the font is taller.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLabel extends Item {
    private Image icon;
    private Font font;
    private String caption;
    private int iconHeight;
    private int captionHeight;

    public boolean handleKey(int code, int scope) {
        return false;
    }

    public boolean isFocusable() {
        return false;
    }

    /**
     * Drops the icon when the screen is left, so the image can be collected; nothing is drawn
     * afterwards.
     */
    public void dispose() {
        this.icon = null;
    }

    public int getHeight() {
        return this.iconHeight + this.paddingTop + this.paddingBottom;
    }

    public void paint(Graphics g) {
        int adjust = 0;
        // Anchors 17, 65, 33 and 3 all include Graphics.HCENTER. An item centred at exactly half
        // the screen width is shifted left by half the padded scrollbar width, rounded up to even;
        // for example, 7 becomes 8, a shift of 4 pixels.
        if ((this.anchor == 17 || this.anchor == 65 || this.anchor == 33 || this.anchor == 3) && this.app != null && this.x == this.app.getScreenWidth() / 2) {
            int scrollbarWidth = ListScreen.getScrollbarWidthPadded();
            if (scrollbarWidth % 2 != 0) {
                scrollbarWidth++;
            }
            adjust = scrollbarWidth / 2;
        }
        if (this.icon != null) {
            g.drawImage(this.icon, this.x - adjust, this.y + this.paddingTop, this.anchor);
            if (this.caption != null) {
                g.setColor(0);
                g.setFont(this.font);
                // The caption x adds the icon width and a 4-pixel gap to the item x; y is a
                // baseline (anchor 68 is BASELINE | LEFT).
                g.drawString(this.caption, (this.x + this.icon.getWidth()) + 4 - adjust, this.y + this.paddingTop + this.captionHeight + 1, 68);
            }
        }
    }

    public ImageLabel(int itemX, int itemAnchor, int padTop, int padBottom, int padLeft, int padRight, ListScreen screen, Image icon) {
        super(itemX, itemAnchor, padTop, padBottom, padLeft, padRight, screen);
        this.icon = icon;
        // The icon must be non-null, because its height is read here.
        this.iconHeight = icon.getHeight();
    }

    public ImageLabel(int itemX, int itemAnchor, int padTop, int padBottom, int padLeft, int padRight, ListScreen screen, Image icon, String caption, Font givenFont) {
        this(itemX, itemAnchor, padTop, padBottom, padLeft, padRight, screen, icon);
        this.caption = caption;
        if (givenFont == null) {
            this.font = ChatMessage.mediumPlainFont;
        } else {
            this.font = givenFont;
        }
        this.captionHeight = ChatMessage.baselineOf(this.font);
        // Caption text taller than the icon raises the height that getHeight reports.
        if (caption != null && this.font.getHeight() > this.iconHeight) {
            this.iconHeight = this.font.getHeight();
        }
    }
}
