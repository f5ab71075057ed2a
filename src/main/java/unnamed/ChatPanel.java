/*
 * Keeps several chats side by side: chats holds each chat's key, and chatLines holds that chat's
 * Vector of ChatMessage rows at the same index, while selectedIndex and selected name the chat on
 * show. appendMessage, appendTagged and removeTagged add a header plus wrapped text rows, or
 * tagged status rows, trim each chat to about 50 rows, then call recalcScroll. recalcScroll turns
 * the rows' heights into contentHeight and scrollOffset; handleKey's up and down keys step that
 * offset, and paint reads it to place rows below the tab strip. Left and right keys switch chats.
 * initStyles must set the fonts before any layout, and the constructor calls it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChatPanel extends Item {

    /**
     * Full panel height; rows may use only height - fontHeight - 3 of it, because the tab strip is
     * fontHeight high and a 3 pixel gap follows it.
     */
    private int height;
    /**
     * Key of the chat on show, or null when no chat is open.
     */
    private Object selected;
    /**
     * Chat keys in tab order; every add or remove here must be matched at the same index in
     * chatLines.
     */
    private Vector chats;
    /**
     * One Vector of ChatMessage rows per chat, each trimmed to 50 rows by the append methods.
     */
    private Vector chatLines;
    private ChatTabStrip tabStrip;
    /**
     * Static, so every panel shares it; while true, recalcScroll keeps the current offset instead
     * of pinning the last row to the bottom.
     */
    private static boolean userScrolling;

    /**
     * Looked up with a chat index for sender gradient colours, and its entries are dropped along
     * with chats.
     */
    private ChatMessage colors = null;

    private Font font;
    /**
     * Bold font height + 2, the height of every header and status row.
     */
    private int headerRowHeight;
    private int textBaseline;
    private Font plainFont;
    private int plainBaseline;
    /**
     * Once computeRowHeight clears it, text is drawn at the top of its row instead of being
     * centred.
     */
    private boolean centerText = true;
    /**
     * Screen width minus 8, the width message text is wrapped to; it is fixed when the panel is
     * built.
     */
    private int wrapWidth;
    /**
     * -1 when no chat is open.
     */
    private int selectedIndex;
    private int fontHeight;

    public Vector getChats() {
        return chats;
    }

    public Object getSelected() {
        return selected;
    }

    public ChatTabStrip getTabStrip() {
        return tabStrip;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Game-action keys move the view, but the number keys 2, 4, 6 and 8 that map to the same
     * actions are passed on. Returns true only when the selection or offset changed.
     */
    public boolean handleKey(int keyVal, int keyType) {
        if (keyType == Canvas.LEFT && keyVal != Canvas.KEY_NUM4) {
            if (chats.size() > 1) {
                // keyLeft
                if (selectedIndex > 0) {
                    // Clearing the flag first lets recalcScroll pin the newly shown chat to its
                    // last row.
                    userScrolling = false;
                    selectedIndex -= 1;
                    selected = chats.elementAt(selectedIndex);
                    // The newly shown chat loses its OTHER rows before recalcScroll measures it.
                    removeTagged(selected, "OTHER");
                    recalcScroll();
                    return true;
                }
            }
        }
        else {
            if (keyType == Canvas.RIGHT && keyVal != Canvas.KEY_NUM6) {
                if (chats.size() > 1) {
                    // keyRight
                    if (selectedIndex < chats.size() - 1) {
                        userScrolling = false;
                        selectedIndex += 1;
                        selected = chats.elementAt(selectedIndex);
                        removeTagged(selected, "OTHER");
                        recalcScroll();
                        return true;
                    }
                }

            }
            else {
                if (keyType == Canvas.UP && keyVal != Canvas.KEY_NUM2) {
                    // Set even when already at the top, so pressing UP there still stops
                    // bottom-pinning.
                    userScrolling = true;

                    // scrollOffset is 0 or negative, so s is how far the content sits above the
                    // view's top.
                    int s = -scrollOffset;
                    if (s > 0) {
                        int rowStep = ChatMessage.getImageHeight();
                        if (rowStep == 0) {
                            rowStep = font.getHeight();
                        }
                        // The step is one emoticon row, or one font height if images have no
                        // height, and is capped so the offset never goes above 0. Example: offset
                        // -30 and a 16 pixel step give -14, then a step of 14 gives 0.
                        if (rowStep > s) {
                            rowStep = s;
                        }
                        scrollOffset += rowStep;
                        return true;
                    }
                }
                else {
                    if (keyType == Canvas.DOWN && keyVal != Canvas.KEY_NUM8) {
                        // s is how far the last row is below the view's bottom. Example: content
                        // 200, offset -80 and view 105 give s = 15, so the step is 15 and the
                        // offset becomes -95, the same value recalcScroll pins to.
                        final int s = contentHeight + scrollOffset - (height - fontHeight - 3);
                        if (s > 0) {
                            int rowStep = ChatMessage.getImageHeight();
                            if (rowStep == 0) {
                                rowStep = font.getHeight();
                            }
                            if (rowStep > s) {
                                rowStep = s;
                            }
                            scrollOffset -= rowStep;
                            return true;

                        }
                        else {
                            // Reaching the bottom ends user scrolling, so later messages pin the
                            // view to the last row again.
                            userScrolling = false;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * A null chatKey means an own line added to the selected chat; otherwise the chat for chatKey is
     * created if needed. The header row has the form "\tFROM:<nick>\t\tTIME:<time>\t", and paint
     * parses it at exactly those positions. An empty messageText adds no rows, but the chat is
     * still created.
     */
    public void appendMessage(Object chatKey, String nick, String messageText, String idList) {
        String senderNick = null;

        if (chatKey != null) {
            addChat(chatKey);
            senderNick = nick;
        }

        if (messageText.length() > 0) {
            String header;
            if (senderNick == null) {
                header = "\tFROM:" + ChatMessage.getText(RosterScreen.OWN_NICK_TEXT) + "\t";
            }
            else {
                header = "\tFROM:" + senderNick + "\t";
            }

            // paint reads exactly five characters of this time, the length of "00:00".
            String timeToShow = ChatMessage.formatTime(System.currentTimeMillis());
            header = header + "\tTIME:" + timeToShow + "\t";

            int chatIndex;
            // With no chat open, selectedIndex is -1 and the message is dropped below.
            if (chatKey == null) {
                chatIndex = selectedIndex;
            }
            else {
                chatIndex = indexOfChat(chatKey);
            }
            if (chatIndex != -1) {
                Vector currentChatLines = ((Vector) chatLines.elementAt(chatIndex));

                // remove
                if (currentChatLines.size() + 1 > 50) {
                    currentChatLines.removeElementAt(0);
                }
                currentChatLines.addElement(new ChatMessage(header));

                ChatMessage parsed = ChatMessage.parseKeywords(messageText);
                ChatMessage wrappedRows[];
                int j;
                // A parsed result with requestId 2 wraps itself into rows that paint can draw from
                // their items; any other result is wrapped as plain text, one ChatMessage per
                // line.
                if (parsed.requestId != 2) {
                    String rawLines[] = ChatMessage.wrapText(parsed.textOrName, plainFont, wrapWidth, wrapWidth, true);
                    wrappedRows = new ChatMessage[rawLines.length];
                    for (int i = 0; i < rawLines.length; i++) {
                        wrappedRows[i] = new ChatMessage(rawLines[i]);
                    }
                }
                else {
                    wrappedRows = parsed.wrapText(plainFont, wrapWidth);
                }

                // remove
                while (currentChatLines.size() + wrappedRows.length > 50 && currentChatLines.size() > 1) {
                    currentChatLines.removeElementAt(0);
                }

                // add
                if (wrappedRows.length > 49) {
                    j = wrappedRows.length - 49;
                }
                else {
                    j = 0;
                }
                while (j < wrappedRows.length) {
                    currentChatLines.addElement(wrappedRows[j]);
                    j++;
                }

                // A message for a chat that is not on screen puts an OTHER notice into the
                // selected chat. ChatRoom chats never get this notice. The notice is cleared when
                // the user switches chats.
                if (chatKey != null && indexOfChat(chatKey) != selectedIndex &&
                    !(chatKey instanceof ChatRoom)) {
                    appendTagged(selected, "OTHER", ChatMessage.formatMessage(RosterScreen.FROM_NOTICE_FORMAT, senderNick));
                }
                recalcScroll();
                refreshApp();
            }
        }
    }

    /**
     * Adds statusMessage to the chat for chatKey as rows of the form "\t<tag>\t<line>", wrapped
     * with the bold font to width - 4. An unknown chat is ignored. paint and isSpecialLine treat
     * only the STATUS, CHATSTATE, OTHER, GROUP and ROOMINFO tags as status rows.
     */
    public void appendTagged(Object chatKey, String statusTag, String statusMessage) {
        int ind = indexOfChat(chatKey);
        if (ind > -1) {
            Vector currentChatLines = ((Vector) chatLines.elementAt(ind));
            String wrappedLines[] = ChatMessage.wrapText(statusMessage, font, width - 4, width - 4, true);
            // Oldest rows, headers included, are dropped until the new rows fit within 50.
            while (currentChatLines.size() + wrappedLines.length > 50) {
                currentChatLines.removeElementAt(0);
            }
            for (int i = 0; i < wrappedLines.length; i++) {
                currentChatLines.addElement(new ChatMessage("\t" + statusTag + "\t" + wrappedLines[i]));
            }
            recalcScroll();
            refreshApp();
        }
    }

    /**
     * Deletes every row of the chat for chatKey that starts with "\t<tag>\t"; headers start with
     * "\tFROM:" and never match.
     */
    public void removeTagged(Object chatKey, String statusTag) {
        boolean refresh = false;
        statusTag = "\t" + statusTag + "\t";
        int index = indexOfChat(chatKey);
        if (index != -1) {
            Vector currentChatLines = ((Vector) chatLines.elementAt(index));
            // Walking backwards keeps the indices of rows not yet visited unchanged when one is
            // removed.
            for (int i = currentChatLines.size() - 1; i >= 0; i--) {
                String lineText = ((ChatMessage) currentChatLines.elementAt(i)).textOrName;
                if (lineText != null && lineText.startsWith(statusTag)) {
                    refresh = true;
                    currentChatLines.removeElementAt(i);
                }
            }
            // Layout, focus and repaint are touched only if a row was actually removed.
            if (refresh) {
                recalcScroll();
                getScreen().setFocusIndex(-1);
                refreshApp();
            }
        }
    }

    /**
     * Rows that are headers or status lines use headerRowHeight; every other row uses the
     * emoticon-based row height. If the content is taller than the view, the offset pins the last
     * row to the bottom unless the user has scrolled; otherwise the offset is 0. Example: content
     * 200 and view 105 give an offset of -95.
     */
    public void recalcScroll() {

        // Needs a valid selectedIndex, which is why refresh checks for at least one chat first.
        Vector currentChatLines = ((Vector) chatLines.elementAt(selectedIndex));

        int plainTextHeight = computeRowHeight();
        contentHeight = 0;
        String message;
        if (currentChatLines != null) {
            for (int i = 0; i < currentChatLines.size(); i++) {
                ChatMessage chatMessage = (ChatMessage) currentChatLines.elementAt(i);
                if (chatMessage != null) {
                    message = chatMessage.textOrName;
                    if (isSpecialLine(message)) {
                        contentHeight +=headerRowHeight;
                    }
                    else {
                        contentHeight += plainTextHeight;
                    }
                }
            }
        }
        if (contentHeight > height - fontHeight - 3) {
            if (!userScrolling) {
                scrollOffset = height - fontHeight - 3 - contentHeight;
            }
        }
        else {
            scrollOffset = 0;
            // Shorter content counts as one view high, as in the other lists: a chat without rows
            // would give 0, by which the screen's thumb position divides.
            contentHeight = height - fontHeight - 3;
        }
    }

    public void paint(Graphics g) {
        int barStartColor = 0x6699CC;
        int barEndColor = 0x336699;
        int tabColor = 0;
        if (chats.size() > 0) {
            // Rows start just below the tab strip and its 3 pixel gap, moved up by the 0 or
            // negative scrollOffset.
            int yPos = scrollOffset + y + fontHeight + 3;
            Vector currentChatLines = ((Vector) chatLines.elementAt(selectedIndex));
            boolean contactAvailable = true;
            if (selected instanceof RosterItem) {
                // contactAvailable only changes the text colour: white or black when true, grey when
                // false.
                contactAvailable = ((RosterItem) selected).getCategory() != 5 || ((RosterItem) selected).protocol.equals(
                        "skype");
                // senderColor gives the gradient start with true and the end with false; tabColor
                // takes the end colour, so only RosterItem chats give the tab strip a colour other
                // than 0.
                barStartColor = colors.senderColor(selectedIndex, ((RosterItem) selected).label, true);
                barEndColor = tabColor = colors.senderColor(selectedIndex, ((RosterItem) selected).label, false);
            }
            // One pixel on the right is left free when the screen shows a scrollbar.
            int scrollbarWidth = 0;
            if (screen.getScrollbarHeight() > 0) {
                scrollbarWidth = 1;
            }
            int plainTextHeight = computeRowHeight();
            for (int i = 0; i < currentChatLines.size(); i++) {
                ChatMessage msg = ((ChatMessage) currentChatLines.elementAt(i));
                String text = msg.textOrName;
                int iterHeight;
                if (isSpecialLine(text)) {
                    iterHeight = headerRowHeight;
                }
                else {
                    iterHeight = plainTextHeight;
                }
                // Only rows that overlap the area between the strip's gap and the panel's bottom
                // are drawn, but yPos advances past every row.
                if ((yPos + iterHeight >
                     y + fontHeight + 3) &&
                    (yPos <
                     y + height)) {
                    if (text != null && text.startsWith("\tFROM:")) {
                        // The nick ends at the first tab after index 0; the time begins after the
                        // second tab and "TIME:". Example: "\tFROM:ann\t\tTIME:12:34\t" gives
                        // fromEndIndex 9 and a time taken from 16 to 21, which is "12:34".
                        int fromEndIndex = text.indexOf("\t", 1);
                        String from = text.substring("\tFROM:".length(), fromEndIndex);
                        String time = text.substring(fromEndIndex + 1 + "\tTIME:".length(),
                                                     fromEndIndex + 1 + "\tTIME:".length() + "00:00".length());
                        // Lines from the own nick get a fixed orange gradient instead of a sender
                        // colour.
                        if (!from.equals(ChatMessage.getText(RosterScreen.OWN_NICK_TEXT))) {

                            g.setColor(0x6699CC);
                            // For a RosterItem chat, the colours come from its label and are set
                            // once above; otherwise each header is coloured by its sender's nick.
                            if (!(selected instanceof RosterItem)) {
                                barStartColor = colors.senderColor(selectedIndex, from, true);
                                barEndColor = colors.senderColor(selectedIndex, from, false);
                            }
                            ChatMessage.drawGradientBar(g, 0, yPos, width - scrollbarWidth, font.getHeight(),
                                                        barStartColor, barEndColor, true);
                        }
                        else {
                            ChatMessage.drawGradientBar(g, 0, yPos, width - scrollbarWidth, font.getHeight(),
                                                        0xFE6500, 0xCD3400, true);
                        }

                        if (contactAvailable) {
                            g.setColor(0xFFFFFF);
                        }
                        else {
                            g.setColor(0x777777);
                        }
                        g.setFont(font);
                        // The time is right-aligned, and the nick is shortened to leave room for
                        // it plus a 3 pixel gap.
                        int usefulWidth = width - 3 - scrollbarWidth;
                        usefulWidth -= font.stringWidth(time) + 3;
                        from = ChatMessage.truncateWithSuffix(font, usefulWidth, from);
                        g.drawString(from, 2, yPos + textBaseline, Graphics.LEFT | Graphics.BASELINE);
                        g.setFont(plainFont);
                        g.drawString(time, width - 3 - scrollbarWidth, yPos + plainBaseline,
                                     Graphics.RIGHT | Graphics.BASELINE);
                    }
                    else if (text != null && (
                        text.startsWith("\tSTATUS\t") || text.startsWith("\tCHATSTATE\t") ||
                        text.startsWith("\tOTHER\t") || text.startsWith("\tGROUP\t") ||
                        text.startsWith("\tROOMINFO\t"))) {
                        g.setColor(0xFFD270);
                        g.fillRect(0, yPos, width - scrollbarWidth, plainFont.getHeight());
                        // Cuts the "\t<tag>\t" prefix at the tab that closes the tag.
                        text = text.substring(text.indexOf("\t", 1) + 1);
                        if (contactAvailable) {
                            g.setColor(0x000000);
                        }
                        else {
                            g.setColor(0x777777);
                        }
                        g.setFont(plainFont);
                        g.drawString(text, 2, yPos + textBaseline, Graphics.LEFT | Graphics.BASELINE);
                    }
                    else {
                        // plain message line, text parts mixed with emoticon images
                        if (contactAvailable) {
                            g.setColor(0x000000);
                        }
                        else {
                            g.setColor(0x777777);
                        }
                        g.setFont(plainFont);
                        Vector items = msg.items;
                        if (items != null) {
                            int currentX = 2;
                            for (int j = 0; j < items.size(); j++) {
                                if (!msg.isEmoticonAt(j)) {
                                    String part = msg.getPartText(j);
                                    // Centres the text within the row. Example: a row of 20 and a
                                    // font of 14 move the text 3 pixels down.
                                    int textY = centerText ? yPos + (plainTextHeight - plainFont.getHeight()) / 2 : yPos;
                                    g.drawString(part, currentX, textY, Graphics.LEFT | Graphics.TOP);
                                    currentX += plainFont.stringWidth(part);
                                }
                                else {
                                    Image icon = msg.getEmoticonImage(j);
                                    if (icon != null) {
                                        // The icon is centred in the row and raised by one pixel.
                                        g.drawImage(icon, currentX,
                                                    yPos + (plainTextHeight - icon.getHeight()) / 2 - 1,
                                                    Graphics.LEFT | Graphics.TOP);
                                        currentX += icon.getWidth();
                                    }
                                    else {
                                        // A missing image still takes the standard emoticon width,
                                        // so the parts that follow keep their places.
                                        currentX += ChatMessage.getImageWidth();
                                    }
                                }
                            }
                        }
                        else {
                            final int plainTextY = centerText ? yPos + (plainTextHeight - plainFont.getHeight()) / 2 : yPos;
                            g.drawString(text, 2, plainTextY, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
                yPos += iterHeight;
            }
            // Drawn after the rows, with tabColor.
            tabStrip.paint(g, chats, selected, x, y, tabColor);
        }
    }

    private int indexOfChat(Object chatKey) {
        int ind = -1;
        // Uses the same lock that addChat and removeCurrentChat take while changing the list.
        synchronized (chats) {
            if (chats != null && chats.size() > 0) {
                // If the exact object is not found, a RosterItem matches any listed RosterItem for
                // which isSameContact is true. This way a new instance for the same contact reuses
                // the existing chat.
                ind = chats.indexOf(chatKey);
                if (ind == -1) {
                    if (chatKey instanceof RosterItem) {
                        int len = chats.size();
                        for (int i = 0; i < len; i++) {
                            Object listContact = chats.elementAt(i);
                            if (listContact instanceof RosterItem && ((RosterItem) listContact).isSameContact(
                                    (RosterItem) chatKey)) {
                                return i;
                            }
                        }
                    }
                }
            }
        }
        return ind;
    }

    /**
     * Removes the shown chat's rows and key at the same index, so the two vectors stay in step.
     * The selection then moves to the first chat. Needs a selected chat.
     */
    public void removeCurrentChat() {
        ((Vector) chatLines.elementAt(selectedIndex)).removeAllElements();
        chatLines.removeElementAt(selectedIndex);
        synchronized (chats) {
            chats.removeElementAt(selectedIndex);
        }
        // The colour entry is removed only while chats remain; removing the last chat clears all
        // colour entries instead.
        if (chats.size() > 0) {
            colors.removeEntry(selectedIndex);
            selectedIndex = 0;
            selected = chats.elementAt(selectedIndex);
            recalcScroll();
        }
        else {
            selectedIndex = -1;
            selected = null;
            colors.clearItems();
        }
        getScreen().setFocusIndex(-1);
        refreshApp();
    }

    public void addChat(Object chatKey) {
        // A key already listed is ignored, including a different RosterItem for the same contact.
        if (indexOfChat(chatKey) == -1) {
            synchronized (chats) {
                chats.addElement(chatKey);
            }
            // Capacity 50 matches the row limit used by the append methods.
            Vector linesVector = new Vector(50);
            chatLines.addElement(linesVector);
            // With none selected (the first chat, or the last was closed) the new chat is the one
            // shown: it is selected, and the screen takes its keys.
            if (selected == null) {
                selected = chatKey;
                selectedIndex = chats.size() - 1;
                getScreen().onRefresh();
            }
        }
    }

    public ChatPanel(int panelWidth, int panelHeight, ListScreen ownerScreen) {
        super(0, 20, 0, 0, 0, 0, ownerScreen);
        this.width = panelWidth;
        // requestedWidth carries the tab strip's width; it must be set before initStyles, which sizes
        // the strip from it.
        requestedWidth = this.width;
        clampWidth();
        this.height = panelHeight;
        chats = new Vector();
        chatLines = new Vector();
        colors = new ChatMessage(false, false, false);
        initStyles(ownerScreen);
        // Screen width minus 8; reset does not recompute it.
        wrapWidth = screen.getWidth() - 5 - 1 - 2;
    }

    /**
     * Selects chatKey, creating its chat first if needed. selected becomes this exact object even
     * when an existing RosterItem entry for the same contact supplied the index.
     */
    public void selectChat(Object chatKey) {
        addChat(chatKey);
        this.selected = chatKey;
        selectedIndex = indexOfChat(chatKey);
        recalcScroll();
    }

    /**
     * parentGroup must be a BuddyGroup, or the cast throws ClassCastException.
     */
    public void removeEntry(Object parentGroup, RosterItem entry) {
        BuddyGroup parent = ((BuddyGroup) parentGroup);
        parent.removeContact(entry);
    }

    public void addEntryIfAbsent(Object parentGroup, RosterItem entry) {
        BuddyGroup parent = ((BuddyGroup) parentGroup);
        Vector groupContacts = parent.getContacts();
        // The check uses indexOf, so a contact that equals one already in the group is not added
        // twice.
        if (groupContacts.indexOf(entry) == -1) {
            parent.addContact(entry);
        }
    }

    public boolean isFocusable() {
        return false;
    }

    /**
     * A null key makes this an own line in the selected chat, with a header under the own nick.
     */
    public void appendNotice(String line) {
        appendMessage(null, null, line, null);
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Reads the fonts again, as after a change of the font settings.
     */
    public void reset() {
        initStyles(screen);
    }

    /**
     * Lays the selected chat's rows out again and repaints.
     */
    public void refresh() {
        if (chats.size() > 0) {
            recalcScroll();
        }
        refreshApp();
    }

    public void initStyles(ListScreen form) {
        // Message text uses a plain font at the item text size; headers and status rows use a bold
        // font at the chat text size.
        plainFont = ChatMessage.plainFontFor(ChatMessage.getItemTextSize());
        plainBaseline = ChatMessage.baselineOf(plainFont);
        font = ChatMessage.boldFontFor(ChatMessage.getChatTextSize());
        textBaseline = ChatMessage.baselineOf(font);
        fontHeight = font.getHeight();

        // The strip is built once, with requestedWidth; later calls only give it the new font
        // height.
        if (tabStrip == null) {
            tabStrip = new ChatTabStrip(form, requestedWidth, fontHeight);
        }
        else {
            tabStrip.setHeight(fontHeight);
        }
        headerRowHeight = font.getHeight() + 2;

    }

    /**
     * Row height for plain message rows. Example: emoticons 16 high and a bold font of 14 give 20;
     * with emoticons 0 high, 14 > 4, so the result is 16.
     */
    private int computeRowHeight() {
        int emoticonHeight = ChatMessage.getImageHeight();
        if (emoticonHeight + 4 != 0 && font.getHeight() <= emoticonHeight + 4) {
            return emoticonHeight + 4;
        }
        else {
            // Text rows then start at the top of their row, and nothing in this class sets this
            // back to true.
            centerText = false;
            return font.getHeight() + 2;
        }
    }

    /**
     * The six prefixes that paint draws as header or status rows of headerRowHeight.
     */
    private boolean isSpecialLine(String s) {
        if ((s != null) && (s.startsWith("\tFROM:") || s.startsWith("\tSTATUS\t") || s.startsWith(
                "\tCHATSTATE\t") || s.startsWith("\tOTHER\t") || s.startsWith("\tGROUP\t") || s.startsWith(
                "\tROOMINFO\t"))) {
            return true;
        }
        return false;
    }
}
