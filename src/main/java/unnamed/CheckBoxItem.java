/*
 * A selectable list row that draws a marker to the left of wrapped text. Style 1 draws a square
 * box that is crossed when checked, style 2 a circle with a filled inner disc, and style 3 one of
 * two icons. The constructors fix the font, the marker size and the item width, then wrap the text
 * with layoutText so that contentHeight is the line count times lineHeight; getHeight adds the
 * paddings to it. handleKey changes the checked flag on a fire action, and paint reads the
 * checked, focus and highlight flags to choose colours. Style 3 needs the icon constructor, which
 * wraps the text again once the icon width is known.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CheckBoxItem extends Item {
    /**
     * Icon for the unchecked state in style 3; its width and height also drive wrapping, the text
     * indent and the line height.
     */
    private Image iconOff;
    private Image iconOn;
    private Image altIcon;
    /**
     * Side length of the style 1 and style 2 markers: three quarters of the font height, made
     * even.
     */
    private int boxSize;
    /**
     * Font height; paint also uses it as the step between lines after the first.
     */
    private int itemHeight;
    /**
     * Height per wrapped line, used for contentHeight and as the step after the first painted
     * line.
     */
    private int lineHeight;
    private int contentHeight;
    /**
     * Baseline offset of the font, added so that text drawn with a BASELINE anchor sits inside its
     * line.
     */
    private int textTop;
    private String[] lines;
    private Font font;
    private boolean checked;
    private boolean highlighted;
    /**
     * 1, 2 or 3 as described above; any other value draws no marker but still indents the text by
     * boxSize + 4.
     */
    private int style;

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Unlike setHighlighted, this also asks the app to refresh so the new mark appears.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        refreshApp();
    }

    public int getHeight() {
        return this.contentHeight + this.paddingTop + this.paddingBottom;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public boolean isFocusable() {
        if (0 == 0) {
            return true;
        }
        return false;
    }

    /**
     * Acts only when scope is Canvas.FIRE and code is not KEY_NUM5, and returns true only when the
     * state changed. Styles 1 and 3 toggle; style 2 can only be turned on by a key, so pressing it
     * on a checked row returns false.
     */
    public boolean handleKey(int code, int scope) {
        if (0 != 0 || scope != Canvas.FIRE || code == Canvas.KEY_NUM5) {
            return false;
        }
        switch (this.style) {
            case 1:
            case 3:
                this.checked = !this.checked;
                return true;
            case 2:
                if (!this.checked) {
                    this.checked = true;
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * The width left for text is the item width minus both paddings, a 4-pixel gap and the marker
     * width, passed as both width arguments of wrapText. The marker is the unchecked icon for
     * style 3 with an icon, otherwise boxSize. Example: width 234, paddings 2 and 2, and boxSize
     * 10 give 216.
     */
    private void layoutText(String itemText) {
        if (this.style == 3 && this.iconOff != null) {
            this.lines = ChatMessage.wrapText(itemText, this.font, ((super.width - this.paddingLeft) - this.paddingRight) - 4 - this.iconOff.getWidth(), ((super.width - this.paddingLeft) - this.paddingRight) - 4 - this.iconOff.getWidth(), true);
        } else {
            this.lines = ChatMessage.wrapText(itemText, this.font, ((super.width - this.paddingLeft) - this.paddingRight) - 4 - this.boxSize, ((super.width - this.paddingLeft) - this.paddingRight) - 4 - this.boxSize, true);
        }
    }

    public void paint(Graphics g) {
        int top = super.y;
        // A focused row that is not highlighted gets one filled background; a highlighted row
        // instead gets a fill behind each text line further down.
        if (this.inFocus) {
            g.setColor(6724044);
            if (!this.highlighted) {
                g.fillRect(this.x + this.paddingLeft - 1, top + this.paddingTop, (super.width - this.x) - this.paddingLeft - this.paddingRight + 2, this.contentHeight - 2);
            }
        }
        switch (this.style) {
            case 1:
                int x = this.x + this.paddingLeft;
                // Centres the marker vertically in the first text line; for example, itemHeight 16
                // and boxSize 12 put it 2 pixels below the top padding.
                int y = top + this.paddingTop + ((this.itemHeight - this.boxSize) / 2);
                if (0 != 0) {
                    g.setColor(11053224);
                } else {
                    g.setColor(0);
                }
                g.drawRect(x, y, this.boxSize, this.boxSize);
                g.setColor(16777215);
                g.fillRect(x + 1, y + 1, this.boxSize - 1, this.boxSize - 1);
                // The six lines draw both diagonals of the box, each three pixels thick and inset
                // 3 pixels from the border.
                if (this.checked) {
                    int tickTop = y + 3;
                    g.setColor(16737792);
                    g.drawLine(x + 3, tickTop, (x + this.boxSize) - 3, (y + this.boxSize) - 3);
                    g.drawLine(x + 4, tickTop, (x + this.boxSize) - 3, (y + this.boxSize) - 4);
                    g.drawLine(x + 3, y + 4, (x + this.boxSize) - 4, (y + this.boxSize) - 3);
                    g.drawLine(x + 3, (y + this.boxSize) - 3, (x + this.boxSize) - 3, tickTop);
                    g.drawLine(x + 3, (y + this.boxSize) - 4, (x + this.boxSize) - 4, tickTop);
                    g.drawLine(x + 4, (y + this.boxSize) - 3, (x + this.boxSize) - 3, y + 4);
                }
                break;
            case 2:
                int radioX = this.x + this.paddingLeft;
                int radioY = top + this.paddingTop + ((this.itemHeight - this.boxSize) / 2);
                g.setColor(16777215);
                // Arc sizes equal to the side turn the rounded rectangle into a circle, which is
                // filled white and then outlined.
                g.fillRoundRect(radioX, radioY, this.boxSize, this.boxSize, this.boxSize, this.boxSize);
                if (0 != 0) {
                    g.setColor(11053224);
                } else {
                    g.setColor(0);
                }
                g.drawRoundRect(radioX, radioY, this.boxSize, this.boxSize, this.boxSize, this.boxSize);
                if (this.checked) {
                    g.setColor(16737792);
                    // The inner disc is inset by a quarter of boxSize; for example, boxSize 12
                    // gives an inset of 3 and a diameter of 12 - (6 - 1) = 7.
                    g.fillRoundRect(radioX + (this.boxSize / 4), radioY + (this.boxSize / 4), this.boxSize - ((this.boxSize / 4) * 2 - 1), this.boxSize - ((this.boxSize / 4) * 2 - 1), this.boxSize - ((this.boxSize / 4) * 2 - 1), this.boxSize - ((this.boxSize / 4) * 2 - 1));
                }
                break;
            case 3:
                Image icon = 0 != 0 ? this.altIcon : this.checked ? this.iconOn : this.iconOff;
                if (icon != null) {
                    // With several lines, the icon is anchored top-left (20) and centred on the
                    // first line using iconOff's height. With one line, it is anchored left and
                    // vertically centre (6) on the content's midpoint.
                    if (this.lines.length > 1) {
                        g.drawImage(icon, this.x + this.paddingLeft, (top + this.paddingTop) + ((this.itemHeight - this.iconOff.getHeight()) / 2) + 1, 20);
                    } else {
                        g.drawImage(icon, this.x + this.paddingLeft, ((top + this.paddingTop) + (this.contentHeight / 2)) - 1, 6);
                    }
                }
                break;
            default:
                break;
        }
        int center = 0;
        int offset = 0;
        // Anchor 65 is Graphics.BASELINE | HCENTER; only highlighted rows with this anchor centre
        // each line within the item width.
        if (this.highlighted && super.anchor == 65) {
            center = 1;
        }
        if (this.lines != null && this.lines.length > 0) {
            if (0 == 0) {
                if (!this.inFocus) {
                    if (!this.highlighted) {
                        g.setColor(0);
                    } else {
                        g.setColor(3368601);
                    }
                } else {
                    g.setColor(16777215);
                }
            } else {
                g.setColor(11053224);
            }
            // Text starts after the marker plus a 4-pixel gap, matching the width that layoutText
            // subtracts.
            int iconWidth = 0;
            if (this.style == 3) {
                if (this.iconOff != null) {
                    iconWidth = this.iconOff.getWidth() + 4;
                }
            } else {
                iconWidth = this.boxSize + 4;
            }
            g.setFont(this.font);
            for (int j = 0; j < this.lines.length; j++) {
                if (center != 0) {
                    offset = (super.width - this.font.stringWidth(this.lines[j])) / 2;
                }
                if (this.highlighted) {
                    if (this.inFocus) {
                        g.setColor(6724044);
                        g.fillRect((this.x + this.paddingLeft) + iconWidth - 1 + offset, top + this.paddingTop - 1, this.font.stringWidth(this.lines[j]) + 1, this.itemHeight + 3);
                        g.setColor(16777215);
                    } else {
                        g.setColor(3368601);
                    }
                }
                // The first line advances top by lineHeight, later lines by itemHeight. Each
                // line's y adds textTop and (lineHeight - font height) / 2, which is 2 pixels when
                // lineHeight is the font height + 4.
                if (j == 0) {
                    g.drawString(this.lines[j], this.x + this.paddingLeft + iconWidth + offset, top + this.paddingTop + this.textTop + ((this.lineHeight - this.font.getHeight()) / 2), 68);
                    top += this.lineHeight;
                } else {
                    g.drawString(this.lines[j], this.x + this.paddingLeft + iconWidth + offset, top + this.paddingTop + this.textTop + ((this.lineHeight - this.font.getHeight()) / 2), 68);
                    top += this.itemHeight;
                }
            }
        }
    }

    /**
     * Delegates with style 3 before the icons are set, so the first wrap used boxSize; the second
     * layoutText below uses the icon width. A missing on-icon or alternate icon falls back to
     * iconOff.
     */
    public CheckBoxItem(int itemX, int itemAnchor, int padTop, int padBottom, int padLeft, int padRight, ListScreen screen, Font font, Image iconOff, Image iconOn, Image altIcon, String itemText) {
        this(itemX, itemAnchor, padTop, padBottom, padLeft, padRight, screen, font, 3, itemText);
        this.iconOff = iconOff;
        this.iconOn = iconOn;
        this.altIcon = altIcon;
        if (this.iconOff != null && this.iconOn == null) {
            this.iconOn = this.iconOff;
        }
        if (this.iconOff != null && this.altIcon == null) {
            this.altIcon = this.iconOff;
        }
        layoutText(itemText);
        // Line height is the larger of the icon height and the font height, plus 4; for example,
        // an icon of 20 and a font of 16 give 24.
        if (this.iconOff != null) {
            this.lineHeight = this.iconOff.getHeight() + 4;
            if (this.lineHeight < this.font.getHeight() + 4) {
                this.lineHeight = this.font.getHeight() + 4;
            }
        } else {
            this.lineHeight = this.itemHeight + 4;
        }
        this.contentHeight = this.lines.length * this.lineHeight;
    }

    public CheckBoxItem(int itemX, int itemAnchor, int padTop, int padBottom, int padLeft, int padRight, ListScreen screen, Font font, int style, String itemText) {
        super(itemX, itemAnchor, padTop, padBottom, padLeft, padRight, screen);
        // A null font falls back to the plain font for the configured item text size.
        if (font == null) {
            this.font = ChatMessage.plainFontFor(ChatMessage.getItemTextSize());
        } else {
            this.font = font;
        }
        this.textTop = ChatMessage.baselineOf(this.font);
        this.itemHeight = this.font.getHeight();
        this.lineHeight = this.itemHeight + 4;
        // For example, font height 15 gives 45 / 4 = 11, which is odd, so boxSize becomes 10; font
        // height 16 gives 12, which stays.
        this.boxSize = (this.itemHeight * 3) / 4;
        if (this.boxSize % 2 != 0) {
            this.boxSize--;
        }
        this.style = style;
        // The item spans the screen width minus 6 (240 gives 234); this is set before layoutText
        // because wrapping reads it.
        super.width = (this.screen.getWidth() - 5) - 1;
        layoutText(itemText);
        this.contentHeight = this.lines.length * this.lineHeight;
    }
}
