package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The contact tree of the contact list screen: one row per entry of the groups Vector and, under
 * each expanded entry, one row per member. A group (BuddyGroup) lists its visible contacts; a recent
 * list lists its entries; any other ContactListGroup is a row of its own. A ContactListGroup is expanded while its
 * visible flag is set. Rows are numbered from 0 in the order they are drawn, and the selection,
 * getItem, select and findGroup use these numbers; the contacts of an expanded group follow its
 * row in the group's visible order, which the contact list screen relies on when it searches by
 * number.
 * The widget is as high as the view it is given and scrolls inside it: scrollOffset is 0 or
 * negative, and the screen's scroll bar reads it and contentHeight.
 * Fire on a row opens the screen's menu for it: the contact menu, the group menu, or the status
 * menu for another ContactListGroup.
 */
public class ContactListModel extends Item {
    private Vector groups;
    /** The rows, rebuilt by layout; paint reads the current Vector, which layout only replaces. */
    private Vector rows = new Vector();
    private int viewHeight;
    private int selectedIndex = -1;
    private Font font;
    private Font groupFont;
    private int rowHeight;
    private int fontAscent;
    private int indent;
    private Image onlineIcon;
    private Image awayIcon;
    private Image dndIcon;

    /**
     * sidePadding is the space left and right of a row's content, rowPadding the space above and
     * below it.
     */
    public ContactListModel(int width, int height, int sidePadding, int rowPadding, Font font, ListScreen screen) {
        super(0, 20, rowPadding, rowPadding, sidePadding, sidePadding, screen);
        this.width = width;
        this.viewHeight = height;
        this.font = font;
        measure();
    }

    /**
     * Takes the Vector of groups and entries to show; it is read again on every layout.
     */
    public void setGroups(Vector groups) {
        synchronized (this) {
            this.groups = groups;
            layout();
        }
        refreshApp();
    }

    /**
     * Reads the fonts and icons and works out the row height.
     */
    public synchronized void measure() {
        if (font == null) {
            font = ChatMessage.mediumPlainFont;
        }
        groupFont = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
        fontAscent = font.getBaselinePosition();
        onlineIcon = ChatMessage.getCachedIcon("nimbuzzonline");
        awayIcon = ChatMessage.getCachedIcon("away");
        dndIcon = ChatMessage.getCachedIcon("dnd");
        int iconHeight = 0;
        if (onlineIcon != null) {
            iconHeight = onlineIcon.getHeight();
        }
        int textHeight = groupFont.getHeight() > font.getHeight() ? groupFont.getHeight() : font.getHeight();
        rowHeight = (iconHeight > textHeight ? iconHeight : textHeight) + 2 + paddingTop + paddingBottom;
        // Members are indented past the expand arrow of their group's row.
        indent = rowHeight / 2 + 4;
    }

    /**
     * Rebuilds the rows from the groups. The selection stays on the same entry when it is still
     * listed; otherwise it keeps its number, within the new rows. The scroll is kept within the
     * content.
     */
    public synchronized void layout() {
        Object selected = getSelectedItem();
        Vector newRows = new Vector();
        if (groups != null) {
            synchronized (groups) {
                for (int i = 0; i < groups.size(); i++) {
                    Object entry = groups.elementAt(i);
                    newRows.addElement(entry);
                    if (entry instanceof ContactListGroup && ((ContactListGroup) entry).expanded) {
                        addMembers(newRows, (ContactListGroup) entry);
                    }
                }
            }
        }
        rows = newRows;

        if (rows.size() == 0) {
            selectedIndex = -1;
        } else if (selected == null || selectedIndex >= rows.size() || rows.elementAt(selectedIndex) != selected) {
            // A contact can be listed in several groups; the first row that holds it is taken.
            int index = selected != null ? rows.indexOf(selected) : -1;
            if (index != -1) {
                selectedIndex = index;
            } else if (selectedIndex < 0) {
                selectedIndex = 0;
            } else if (selectedIndex >= rows.size()) {
                selectedIndex = rows.size() - 1;
            }
        }

        // At least one view high, like the screen's own content height, so the scroll bar never
        // divides by 0.
        contentHeight = rows.size() * rowHeight;
        if (contentHeight < viewHeight) {
            contentHeight = viewHeight;
        }
        clampScroll();
    }

    private void addMembers(Vector newRows, ContactListGroup entry) {
        if (entry instanceof BuddyGroup) {
            BuddyGroup group = (BuddyGroup) entry;
            // BuddyGroup changes its contact lists under this lock.
            synchronized (group.getContacts()) {
                Vector members = group.getVisibleContacts();
                for (int j = 0; j < members.size(); j++) {
                    newRows.addElement(members.elementAt(j));
                }
            }
        } else if (entry instanceof RecentRoomList) {
            Vector members = ((RecentRoomList) entry).getItems();
            for (int j = 0; j < members.size(); j++) {
                newRows.addElement(members.elementAt(j));
            }
        }
    }

    /**
     * Lays the rows out again and repaints.
     */
    public void refresh() {
        layout();
        refreshApp();
    }

    /**
     * Reads fonts, icons and groups again, as on entering the screen, and repaints.
     */
    public void reload() {
        synchronized (this) {
            measure();
            layout();
        }
        refreshApp();
    }

    /**
     * Re-sorts the contact in every group that holds it, after its name or presence changed.
     */
    public synchronized void updateContact(RosterItem contact) {
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                Object entry = groups.elementAt(i);
                if (entry instanceof BuddyGroup) {
                    ((BuddyGroup) entry).refreshContact(contact);
                }
            }
        }
    }

    /**
     * Sets the height of the view, as when the search box opens or closes under the list.
     */
    public synchronized void setHeight(int height) {
        viewHeight = height;
        layout();
    }

    public int getHeight() {
        return viewHeight;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public boolean isFocusable() {
        return true;
    }

    /**
     * The selection is drawn only while the list has the focus.
     */
    public void setFocused(boolean focused) {
        setInFocus(focused);
    }

    /**
     * The entry on the selected row, or null when the list is empty.
     */
    public synchronized Object getSelectedItem() {
        return getItem(selectedIndex);
    }

    public synchronized int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * The entry on row index, or null when there is no such row.
     */
    public synchronized Object getItem(int index) {
        if (index < 0 || index >= rows.size()) {
            return null;
        }
        return rows.elementAt(index);
    }

    /**
     * Selects row index; a number with no row leaves the selection as it is.
     */
    public synchronized void select(int index) {
        if (index >= 0 && index < rows.size()) {
            selectedIndex = index;
        }
    }

    /**
     * Expands the selected ContactListGroup, so its members are listed under it.
     */
    public void expand() {
        setExpanded(true);
        refreshApp();
    }

    /**
     * Collapses the selected ContactListGroup; the selection stays on its row.
     */
    public void collapse() {
        setExpanded(false);
        refreshApp();
    }

    private synchronized void setExpanded(boolean expanded) {
        Object item = getSelectedItem();
        if (item instanceof ContactListGroup) {
            ((ContactListGroup) item).expanded = expanded;
            layout();
        }
    }

    /**
     * Finds an expanded group, the only kind whose contacts are rows. With next set, it is the
     * first one after row index, going round to the top of the list; otherwise it is the one on
     * row index or the nearest above it, or, when there is none above, the first one below. The
     * group's headerRow is set to the number of its row, which is how the contact list screen
     * reads a group's position. Null when no group is expanded.
     */
    public synchronized BuddyGroup findGroup(int index, boolean next) {
        int count = rows.size();
        if (!next) {
            for (int i = index; i >= 0; i--) {
                if (isExpandedGroup(i)) {
                    return groupAt(i);
                }
            }
        }
        for (int n = 1; n <= count; n++) {
            int i = (index + n) % count;
            if (i < 0) {
                i += count;
            }
            if (isExpandedGroup(i)) {
                return groupAt(i);
            }
        }
        return null;
    }

    private boolean isExpandedGroup(int index) {
        Object entry = getItem(index);
        return entry instanceof BuddyGroup && ((BuddyGroup) entry).expanded;
    }

    private BuddyGroup groupAt(int index) {
        BuddyGroup group = (BuddyGroup) rows.elementAt(index);
        group.headerRow = index;
        return group;
    }

    /**
     * Scrolls as little as needed to show the whole selected row.
     */
    public synchronized void scrollToSelection() {
        if (selectedIndex >= 0) {
            int top = selectedIndex * rowHeight;
            if (top + scrollOffset < 0) {
                scrollOffset = -top;
            } else if (top + rowHeight + scrollOffset > viewHeight) {
                scrollOffset = viewHeight - top - rowHeight;
            }
        }
        clampScroll();
    }

    /**
     * Keeps scrollOffset between the end of the content and 0.
     */
    private void clampScroll() {
        int lowest = viewHeight - contentHeight;
        if (scrollOffset < lowest) {
            scrollOffset = lowest;
        }
        if (scrollOffset > 0) {
            scrollOffset = 0;
        }
    }

    /**
     * Up and down move the selection, going round at either end. Right expands a collapsed
     * ContactListGroup and left collapses an expanded one; left on a member selects the row of its group.
     * Fire opens the menu of the selected row. The number keys that give the same game actions
     * are left to the screen.
     */
    public boolean handleKey(int keyCode, int action) {
        Object item;
        synchronized (this) {
            int count = rows.size();
            if (count == 0) {
                return false;
            }
            item = getSelectedItem();
            if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
                selectedIndex = selectedIndex + 1 < count ? selectedIndex + 1 : 0;
                scrollToSelection();
                return true;
            } else if (action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
                selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : count - 1;
                scrollToSelection();
                return true;
            } else if (action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
                if (item instanceof ContactListGroup && !((ContactListGroup) item).expanded) {
                    setExpanded(true);
                    return true;
                }
                return false;
            } else if (action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
                if (item instanceof ContactListGroup) {
                    if (((ContactListGroup) item).expanded) {
                        setExpanded(false);
                        return true;
                    }
                    return false;
                }
                for (int i = selectedIndex - 1; i >= 0; i--) {
                    if (rows.elementAt(i) instanceof ContactListGroup) {
                        selectedIndex = i;
                        scrollToSelection();
                        return true;
                    }
                }
                return false;
            } else if (action != Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                return false;
            }
        }
        // The menu is opened outside the lock, since the screen builds it.
        return openMenu(item);
    }

    /**
     * Hands the entry to the contact list screen as its payload, which the menus act on, and
     * opens the menu for it.
     */
    private boolean openMenu(Object item) {
        if (!(screen instanceof RosterScreen)) {
            return false;
        }
        RosterScreen owner = (RosterScreen) screen;
        if (item instanceof RosterItem) {
            owner.setPayload(item);
            owner.buildContactItemMenu((RosterItem) item);
            return true;
        } else if (item == MainController.getInstance().getChatroomEntry()) {
            // The chat-room entry: search, browse and create rooms.
            owner.buildStatusMenu();
            return true;
        } else if (item instanceof BuddyGroup) {
            owner.setPayload(item);
            owner.buildGroupMenu((BuddyGroup) item, ((BuddyGroup) item).isDefaultGroup());
            return true;
        } else if (item instanceof ContactListGroup) {
            owner.buildStatusMenu();
            return true;
        } else if (item instanceof ChatRoom) {
            // A visited room of the chat-room entry is joined again, as ChatRoomScreen joins one.
            MainController app = MainController.getInstance();
            app.setCurrentContact((ChatRoom) item);
            app.setPassword(null);
            app.getRoomSession().setListener((ServerStanzaListener) app);
            app.getRoomSession().discoverRoomUsers(((ChatRoom) item).name);
            return true;
        }
        return false;
    }

    public synchronized void paint(Graphics g) {
        Vector current = rows;
        int count = current.size();
        // The screen's scroll bar takes the right edge once the rows do not fit.
        int rowWidth = width;
        if (count * rowHeight > viewHeight) {
            rowWidth -= ListScreen.getScrollbarWidthPadded();
        }
        int first = -scrollOffset / rowHeight;
        for (int i = first; i < count; i++) {
            int rowY = y + scrollOffset + i * rowHeight;
            if (rowY >= y + viewHeight) {
                break;
            }
            paintRow(g, current.elementAt(i), x, rowY, rowWidth, i == selectedIndex && inFocus);
        }
    }

    private void paintRow(Graphics g, Object entry, int rowX, int rowY, int rowWidth, boolean selected) {
        int textX = rowX + paddingLeft;
        int textY = rowY + (rowHeight - font.getHeight()) / 2 + fontAscent;
        if (entry instanceof ContactListGroup) {
            ContactListGroup widget = (ContactListGroup) entry;
            if (selected) {
                ChatMessage.drawGradientBar(g, rowX, rowY, rowWidth, rowHeight, 1);
            } else {
                ChatMessage.drawTrack(g, rowX, rowY, rowWidth, rowHeight);
            }
            g.setColor(0xFFFFFF);
            // A right arrow for a collapsed entry, a down arrow for an expanded one.
            int size = rowHeight / 2 - 2;
            int ax = textX + 1;
            int ay = rowY + (rowHeight - size) / 2;
            if (widget.expanded) {
                g.fillTriangle(ax, ay, ax + size, ay, ax + size / 2, ay + size);
            } else {
                g.fillTriangle(ax, ay, ax, ay + size, ax + size / 2, ay + size / 2);
            }
            g.setFont(groupFont);
            String label = widget.title != null ? widget.title : "";
            if (widget instanceof BuddyGroup) {
                BuddyGroup group = (BuddyGroup) widget;
                // countOnline counts the contacts of type 2, the available ones.
                label = label + " (" + group.countOnline() + "/" + group.getEntryCount() + ")";
            } else if (widget.getEntryCount() > 0) {
                label = label + " (" + widget.getEntryCount() + ")";
            }
            int labelX = textX + indent;
            label = ChatMessage.truncateWithSuffix(groupFont, rowX + rowWidth - labelX - paddingRight, label);
            g.drawString(label, labelX, textY, Graphics.LEFT | Graphics.BASELINE);
            return;
        }

        if (selected) {
            g.setColor(0x6699CC);
            g.fillRect(rowX, rowY, rowWidth, rowHeight);
        }
        int labelX = textX + indent;
        String label = "";
        int color = 0x000000;
        if (entry instanceof RosterItem) {
            RosterItem contact = (RosterItem) entry;
            label = contact.getLabel();
            Image icon = null;
            switch (contact.getCategory()) {
                case 1:
                    icon = onlineIcon;
                    break;
                case 2:
                    icon = awayIcon;
                    break;
                case 4:
                    icon = dndIcon;
                    break;
                default:
                    // offline, or not subscribed: no icon and grey text
                    color = 0x777777;
                    break;
            }
            if (icon != null) {
                g.drawImage(icon, labelX, rowY + (rowHeight - icon.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
            }
            if (onlineIcon != null) {
                labelX += onlineIcon.getWidth() + 3;
            }
        } else if (entry instanceof ChatRoom) {
            label = ((ChatRoom) entry).name;
        }
        if (selected) {
            color = 0xFFFFFF;
        }
        g.setColor(color);
        g.setFont(font);
        label = ChatMessage.truncateWithSuffix(font, rowX + rowWidth - labelX - paddingRight, label);
        g.drawString(label, labelX, textY, Graphics.LEFT | Graphics.BASELINE);
    }
}
