package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An entry of a Menu: an id, a label, an optional icon, and flags for enabled and for opening a
 * submenu; or a separator line. The same class is also the inline type-ahead search box of a
 * screen (ListScreen.popup) and the overlay the controller shows over every screen (its request
 * handler). The static create builds the titled popup Menu that the screens stack.
 */
public class MenuItem {
    // The type-ahead letters of keys 0 to 9, taken in turn on repeated presses.
    private static final String[] KEY_LETTERS = {" 0", ".,-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    public int id;
    public String label;
    public Image icon;
    public Image overlay;
    public int dx;
    public int dy;
    public boolean enabled;
    public boolean hasSubmenu;
    public boolean separator;
    // The entry's slot in the options array of its menu, set by the menu.
    public int index;
    // The y of the entry's row when its menu was last painted; a submenu opens there.
    public int position;
    // When the search box was last typed in, 0 before that; ListScreen.run watches it.
    public long lastActivityTime;
    private TypeAheadListener listener;
    private Font font;
    private int softKeyHeight;
    private StringBuffer input;
    private ListScreen watcher;
    private int lastKey;
    private int tap;
    // Open means shown, for the search box and for the overlay.
    private boolean open;
    private String text;
    private String leftKeyText;
    private MenuEventListener menuEventListener;
    private ListScreen screen;

    public MenuItem(int id, String label) {
        this(id, label, null, true, false);
    }

    public MenuItem(int id, String label, Image icon, boolean enabled, boolean hasSubmenu) {
        this.id = id;
        this.label = label;
        this.icon = icon;
        this.enabled = enabled;
        this.hasSubmenu = hasSubmenu;
    }

    /**
     * overlay is drawn over icon, moved dx, dy from its top left corner.
     */
    public MenuItem(int id, String label, Image icon, Image overlay, int dx, int dy, boolean enabled, boolean hasSubmenu) {
        this(id, label, icon, enabled, hasSubmenu);
        this.overlay = overlay;
        this.dx = dx;
        this.dy = dy;
    }

    public MenuItem(int id, String label, boolean disabled, boolean hasSubmenu) {
        this(id, label, null, !disabled, hasSubmenu);
    }

    /**
     * A separator line; it can never be chosen.
     */
    public MenuItem(boolean enabled) {
        this.separator = true;
        this.enabled = enabled;
    }

    /**
     * An entry that opens a submenu keeps the open menus and popups, on which the submenu is
     * stacked; any other entry closes them when chosen.
     */
    public boolean keepsMenusOpen() {
        return this.hasSubmenu;
    }

    /**
     * The titled popup list, centred on the screen.
     */
    public static Menu create(MenuItem[] options, MenuEventListener menuEventListener, StatusDialogListener dialogListener, String title) {
        return new Menu(options, menuEventListener, dialogListener, -1, MainController.getInstance().getScreenWidth() - 20, title, false, -1, 1);
    }

    // ---- The inline type-ahead search box ----

    /**
     * The box is as high as the soft key bar and sits just above it. Typing opens it, which calls
     * listener.onStart; closing calls onFinish, and a pause in typing passes the text to onTypedText.
     */
    public MenuItem(int id, Font font, int softKeyHeight, TypeAheadListener listener) {
        this.id = id;
        this.font = font;
        this.softKeyHeight = softKeyHeight;
        this.listener = listener;
        this.input = new StringBuffer();
    }

    public static TypeAheadListener getListener(MenuItem item) {
        return item.listener;
    }

    /**
     * Only an enabled box takes keys.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isShown() {
        return this.open;
    }

    public int getHeight() {
        return this.softKeyHeight;
    }

    public void resize(int softKeyHeight, Font font) {
        this.softKeyHeight = softKeyHeight;
        this.font = font;
    }

    public String getInputText() {
        return this.input.toString();
    }

    /**
     * The right soft key text while the box is open; that key closes it.
     */
    public String getCloseKeyText() {
        return ChatMessage.getText(RosterScreen.CMD_CANCEL);
    }

    /**
     * Keys 0 to 9 type letters, a repeated press within a second taking the key's next letter;
     * character keys of a keyboard type themselves. While the box is open, the clear key (-8)
     * deletes the last character and the right soft key (-7) closes the box. Other keys are left
     * to the screen, which gets false.
     */
    public boolean onKey(int keyCode, int action) {
        long now = System.currentTimeMillis();
        if (keyCode >= 48 && keyCode <= 57) {
            String letters = KEY_LETTERS[keyCode - 48];
            if (this.open && keyCode == this.lastKey && now - this.lastActivityTime < 1000 && this.input.length() > 0) {
                this.tap = (this.tap + 1) % letters.length();
                this.input.setCharAt(this.input.length() - 1, letters.charAt(this.tap));
            } else {
                this.tap = 0;
                this.type(letters.charAt(0));
            }
        } else if (keyCode >= 32) {
            this.type((char) keyCode);
        } else if (this.open && keyCode == -8) {
            if (this.input.length() > 0) {
                this.input.setLength(this.input.length() - 1);
            }
        } else if (this.open && keyCode == -7) {
            this.close();
            return true;
        } else {
            return false;
        }

        this.lastKey = keyCode;
        this.lastActivityTime = now;
        return true;
    }

    /**
     * The first character opens the box and starts a watcher, a bare ListScreen whose run passes
     * the text on after a pause and closes the box after four idle seconds.
     */
    private void type(char c) {
        if (!this.open) {
            this.open = true;
            this.input.setLength(0);
            this.listener.onStart();
            this.watcher = new ListScreen(this, null);
            new Thread(this.watcher).start();
        }

        this.input.append(c);
    }

    public void close() {
        if (this.open) {
            this.open = false;
            this.watcher.closeMenu();
            this.listener.onFinish();
            MainController.getInstance().refreshView();
        }
    }

    /**
     * Draws the box across the screen above the soft key bar, ending the text with a cursor; a
     * text too long for the box shows its end.
     */
    public void paintInline(Graphics graphics) {
        int width = MainController.getInstance().getScreenWidth();
        int top = MainController.getInstance().getScreenHeight() - this.softKeyHeight - this.getHeight();
        int height = this.getHeight();
        graphics.setColor(16777215);
        graphics.fillRect(0, top, width, height);
        graphics.setColor(13448192);
        graphics.drawRect(0, top, width - 1, height - 1);
        graphics.setFont(this.font);
        graphics.setColor(0);
        String shown = this.input.toString();
        int textX = 4;
        int textWidth = this.font.stringWidth(shown);
        if (textX + textWidth > width - 6) {
            textX = width - 6 - textWidth;
        }

        int textY = top + (height - this.font.getHeight()) / 2;
        graphics.setClip(1, top + 1, width - 2, height - 2);
        graphics.drawString(shown, textX, textY, Graphics.TOP | Graphics.LEFT);
        graphics.drawLine(textX + textWidth + 1, textY, textX + textWidth + 1, textY + this.font.getHeight() - 1);
        graphics.setClip(0, 0, width, MainController.getInstance().getScreenHeight());
    }

    // ---- The overlay shown over every screen ----

    private MenuItem(int id, String text, MenuEventListener menuEventListener, ListScreen screen, String leftKeyText, String rightKeyText, Image icon) {
        this.id = id;
        this.text = text;
        this.menuEventListener = menuEventListener;
        this.screen = screen;
        this.leftKeyText = leftKeyText;
        this.label = rightKeyText;
        this.icon = icon;
        this.open = true;
    }

    /**
     * The overlay showing text (and icon, when not null) over screen. The left soft key, titled
     * leftText, calls listener.onOverlayLeftKey(id); the right one, titled rightText, onOverlayRightKey(id). Either
     * closes the overlay. cancelText is not shown: the overlay answers only the two soft keys.
     */
    public static MenuItem create(int id, String text, MenuEventListener listener, ListScreen screen, String leftText, String cancelText, String rightText, Image icon) {
        return new MenuItem(id, text, listener, screen, leftText, rightText, icon);
    }

    public boolean isOpen() {
        return this.open;
    }

    /**
     * True when the overlay has soft key texts; the screen then draws them.
     */
    public boolean hasKeyTexts() {
        return this.leftKeyText != null || this.label != null;
    }

    /**
     * The right soft key text.
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * The left soft key text.
     */
    public String getLeftKeyText() {
        return this.leftKeyText;
    }

    public void onLeftKey() {
        this.open = false;
        this.menuEventListener.onOverlayLeftKey(this.id);
        this.screen.requestRepaint();
    }

    public void onRightKey() {
        this.open = false;
        this.menuEventListener.onOverlayRightKey(this.id);
        this.screen.requestRepaint();
    }

    /**
     * A box of the wrapped text, 10 px in from the screen's sides and centred in its viewport,
     * with the icon above the text.
     */
    public void paint(Graphics graphics) {
        Font textFont = this.screen.font;
        int width = this.screen.width - 20;
        String[] lines = ChatMessage.wrapText(this.text, textFont, width - 8, width - 8, true);
        int iconHeight = this.icon != null ? this.icon.getHeight() + 4 : 0;
        int height = iconHeight + lines.length * textFont.getHeight() + 8;
        int x = 10;
        int y = this.screen.barHeight + (this.screen.viewportHeight - height) / 2;
        graphics.setColor(16777215);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(13448192);
        graphics.drawRect(x, y, width - 1, height - 1);
        int lineY = y + 4;
        if (this.icon != null) {
            graphics.drawImage(this.icon, x + width / 2, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += iconHeight;
        }

        graphics.setColor(0);
        graphics.setFont(textFont);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], x + width / 2, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += textFont.getHeight();
        }
    }
}
