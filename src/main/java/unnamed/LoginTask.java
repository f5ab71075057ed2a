package unnamed;

import com.nimbuzz.Nimbuzz;

import javax.microedition.lcdui.Graphics;

/**
 * Serves two roles. Built from a ChatMessage host, it runs the login and listens to its dialogs.
 * Built from layout values, it only holds sizes for a ListScreen. The other role's fields keep
 * their defaults.
 */
public class LoginTask implements RosterListener, Runnable, ActionListener {
    private ChatMessage host;
    private int state;
    public int type;
    public MainController app;
    public RosterListener form;
    public boolean ready;
    public ListScreen screen;
    public int index;
    public int rowCount;
    public int maxRows;
    public int colCount;
    public int gapX;
    public int gapY;
    public int spacing;
    public int lastRow;
    public int result;
    public int requestedRows;
    public int visibleRows;

    public void onKeyEvent(int keyCode) {
    }

    public void onStateChanged(int state) {
    }

    public void onEvent(int eventCode) {
    }

    public void paintOverlay(Graphics g) {
    }

    public void onPresence(Presence presence) {
    }

    public void onContactsAdded(Contact3[] contacts) {
    }

    public void onContactsRemoved(Contact3[] contacts) {
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setScreen(ListScreen screen) {
        this.screen = screen;
    }

    /**
     * The second argument is not kept.
     */
    public LoginTask(ChatMessage host, ChatMessage chatTask) {
        this(host);
    }

    /**
     * Reached when a first attempt (state 0) is dismissed. It closes the session and reconnects
     * with sound off. state becomes 2, so later callbacks take the non-zero branches.
     */
    private void connect() {
        this.host.closeSession();
        this.state = 2;
        ChatMessage.setSoundEnabled(false);
        ChatMessage.setConnecting(this.host, false);
        ChatMessage.setRosterListener(this.host, this.form);
        ChatMessage.getSession().updateStatus(2, 0);

        try {
            this.form = ChatMessage.getChatHandler(this.host);
            if (this.state != 1) {
                ChatMessage.setLoginState(this.host, 2);
                ChatMessage.setRosterListener(this.host, this);
                ChatMessage.getSession().showDialog(1, null, null, ChatMessage.getText(ContactListScreen.CONNECTING_TEXT), this, null);
                this.host.reconnect();
            }
        } catch (OutOfMemoryError e) {
            MainController.runGarbageCollection();
        }

    }

    public void run() {
        this.state = 0;

        try {
            ChatMessage.getSession().showDialog(1, null, null, ChatMessage.getText(ContactListScreen.CONNECTING_TEXT), this, null);
            // Keeps the current chat handler in form, so it can be put back as roster listener
            // when the login ends.
            this.form = ChatMessage.getChatHandler(this.host);
            ChatMessage.setRosterListener(this.host, this);
            this.host.reconnect();
        } catch (SecurityException e) {
            // A SecurityException from reconnect shows dialog 33, with the session as its
            // listener.
            ChatMessage.getSession().showDialog(33, null, ChatMessage.getText(ContactListScreen.SECURITY_ERROR_TITLE), ChatMessage.getText(ContactListScreen.SECURITY_ERROR_TEXT), ChatMessage.getSession(), null);
        } catch (OutOfMemoryError e) {
            MainController.runGarbageCollection();
        }

    }

    /**
     * Cancelling after a first attempt (state not 0) reports result 2, restores the saved listener
     * and closes the session. During the first attempt it reconnects instead.
     */
    public void onDialogCancel(int retry) {
        if (this.state != 0) {
            this.result = 2;
            ChatMessage.setRosterListener(this.host, this.form);
            ChatMessage.getSession().updateStatus(this.state, this.result);
            this.host.closeSession();
        } else {
            this.connect();
        }

    }

    public void refreshList() {
        // Status is reported only while no result has been recorded yet.
        if (this.state != 0) {
            if (this.result == 0) {
                ChatMessage.setRosterListener(this.host, this.form);
                ChatMessage.getSession().updateStatus(this.state, 2);
            }
        } else {
            this.connect();
        }

    }

    public void refreshScreen() {
        this.host.closeSession();
        if (this.state != 0) {
            if (this.result == 0) {
                ChatMessage.getSession().updateStatus(this.state, 1);
            }
        } else {
            ChatMessage.getSession().updateStatus(1, 0);
        }

    }

    /**
     * maxRows is the screen width, less 6 when a scrollbar takes space. Example: width 176 with a
     * scrollbar gives 170.
     */
    public void computeMaxRows() {
        if (this.screen.getScrollbarHeight() <= 0) {
            this.maxRows = this.screen.getWidth();
        } else {
            this.maxRows = this.screen.getWidth() - 5 - 1;
        }

    }

    /**
     * visibleRows is requestedRows capped at maxRows.
     */
    public void clampRows() {
        if (this.requestedRows > this.maxRows) {
            this.visibleRows = this.maxRows;
        } else {
            this.visibleRows = this.requestedRows;
        }

    }

    /**
     * The parameter names do not match the fields: anchorX goes to type, gap to rowCount, align to
     * colCount, valign to gapX, width to gapY and color to spacing. computeMaxRows needs screen,
     * so it runs last.
     */
    public LoginTask(int anchorX, int gap, int align, int valign, int width, int color, ListScreen screen) {
        this.type = anchorX;
        this.rowCount = gap;
        this.gapY = width;
        this.spacing = color;
        this.colCount = align;
        this.gapX = valign;
        this.screen = screen;
        this.app = MainController.getInstance();
        this.computeMaxRows();
    }

    private LoginTask(ChatMessage host) {
        this.host = host;
    }

    public boolean isFocusable() {
        return false;
    }

    public boolean isHighlighted() {
        return this.ready;
    }

    public int getItemHeight() {
        return 0;
    }

    public boolean handleItemKey(int keyCode, int keyAction) {
        return false;
    }

    public int getIndex() {
        return this.index;
    }

    public int getResult() {
        return this.result;
    }

    public int getState() {
        return this.state;
    }

    public int getLastRow() {
        return this.lastRow;
    }

    public ListScreen getScreen() {
        return this.screen;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
        this.refreshApp();
    }

    public void refreshApp() {
        MainController.getInstance().refreshView();
    }

    /**
     * The argument is ignored; only the saved roster listener is restored.
     */
    public void setWaiting(boolean waiting) {
        ChatMessage.setRosterListener(this.host, this.form);
    }

    /**
     * Confirming any dialog shown with this listener exits the application.
     */
    public void onDialogConfirm(int reason) {
        Nimbuzz.exitApplication();
    }
}
