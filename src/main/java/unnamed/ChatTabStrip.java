package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The strip of open chats at the top of the chat panel: one tab per chat, named after it, with the
 * selected chat's tab filled. When the tabs do not all fit, the strip shows a run of them that
 * holds the selected one, and a small arrow on each side that has more. The strip is one text line
 * plus 1 pixel high; the chat panel leaves 2 more pixels under it.
 */
public class ChatTabStrip {
    private int width;
    private int height;
    private Font font;
    /** Index of the first tab shown; it moves only as far as needed to keep the selection shown. */
    private int first;

    /**
     * form is the screen of the chat panel; the strip takes nothing from it.
     */
    public ChatTabStrip(ListScreen form, int width, int fontHeight) {
        this.width = width;
        setHeight(fontHeight);
    }

    /**
     * Takes the height of the text line; the strip is 1 pixel taller.
     */
    public void setHeight(int fontHeight) {
        this.height = fontHeight + 1;
        this.font = fontFor(fontHeight);
    }

    public int getHeight() {
        return height;
    }

    /**
     * Shows the tabs from the first chat again.
     */
    public void reset() {
        first = 0;
    }

    /**
     * Draws the strip at x, y. The selected tab is filled with color, the selected chat's own
     * colour, or orange when color is 0 (a chat without one).
     */
    public void paint(Graphics g, Vector chats, Object selected, int x, int y, int color) {
        ChatMessage.drawTrack(g, x, y, width, height);
        int count = chats.size();
        if (count == 0) {
            return;
        }
        int selectedIndex = chats.indexOf(selected);
        // As in the chat panel, another instance of a listed contact selects that contact's tab.
        for (int j = 0; selectedIndex < 0 && selected instanceof RosterItem && j < count; j++) {
            Object chat = chats.elementAt(j);
            if (chat instanceof RosterItem && ((RosterItem) chat).isSameContact((RosterItem) selected)) {
                selectedIndex = j;
            }
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (first >= count) {
            first = count - 1;
        }
        if (selectedIndex < first) {
            first = selectedIndex;
        }
        int arrow = height / 2;
        int maxTab = width / 2;
        // Moves the first tab right until the selected tab fits between the two arrow spaces.
        while (first < selectedIndex && runWidth(chats, first, selectedIndex, maxTab) > width - 2 * (arrow + 2)) {
            first++;
        }

        g.setFont(font);
        int textY = y + 1 + (height - 1 - font.getHeight()) / 2;
        int left = x + arrow + 2;
        int right = x + width - arrow - 2;
        int tabX = left;
        int i = first;
        for (; i < count; i++) {
            String name = ChatMessage.truncateWithSuffix(font, maxTab - 6, nameOf(chats.elementAt(i)));
            int tabWidth = font.stringWidth(name) + 6;
            // A tab that does not fit is left for the right arrow, unless it is the only one.
            if (tabX + tabWidth > right && i > first) {
                break;
            }
            if (i == selectedIndex) {
                g.setColor(color != 0 ? color : 0xFF6600);
                g.fillRect(tabX, y + 1, tabWidth, height - 1);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0xDDDDDD);
            }
            g.drawString(name, tabX + 3, textY, Graphics.LEFT | Graphics.TOP);
            tabX += tabWidth;
            // a thin divider between tabs
            g.setColor(0x336699);
            g.drawLine(tabX, y + 1, tabX, y + height - 1);
            tabX++;
        }

        g.setColor(0xFFFFFF);
        int mid = y + height / 2;
        if (first > 0) {
            g.fillTriangle(x + 1, mid, x + 1 + arrow, mid - arrow / 2 - 1, x + 1 + arrow, mid + arrow / 2 + 1);
        }
        if (i < count) {
            g.fillTriangle(x + width - 2, mid, x + width - 2 - arrow, mid - arrow / 2 - 1, x + width - 2 - arrow, mid + arrow / 2 + 1);
        }
    }

    /**
     * The width of the tabs from index from to index to, with their dividers.
     */
    private int runWidth(Vector chats, int from, int to, int maxTab) {
        int total = 0;
        for (int i = from; i <= to; i++) {
            String name = ChatMessage.truncateWithSuffix(font, maxTab - 6, nameOf(chats.elementAt(i)));
            total += font.stringWidth(name) + 6 + 1;
        }
        return total;
    }

    /**
     * A contact's label, a group chat's title or a chat room's name, as the chat screen names
     * them.
     */
    private static String nameOf(Object chat) {
        String name = "";
        if (chat instanceof RosterItem) {
            name = ((RosterItem) chat).getLabel();
        } else if (chat instanceof BuddyGroup) {
            name = ((BuddyGroup) chat).title;
        } else if (chat instanceof ChatRoom) {
            name = ((ChatRoom) chat).name;
        }
        return name;
    }

    /**
     * The largest bold system font that is no taller than fontHeight, or the small one.
     */
    private static Font fontFor(int fontHeight) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        if (font.getHeight() > fontHeight) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
        if (font.getHeight() > fontHeight) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        }
        return font;
    }
}
