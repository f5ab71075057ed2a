package unnamed;

import com.nimbuzz.Nimbuzz;

/**
 * Built from a ChatMessage host, it runs the login and listens to its dialogs.
 */
public class LoginTask implements SessionListener, Runnable, StatusDialogListener {
    private ChatMessage host;
    private int state;
    public SessionListener savedListener;
    public int result;

    public void leftKeyPressed(int keyCode) {
    }

    public void onStateChanged(int state) {
    }

    public void onEvent(int eventCode) {
    }

    public void onPresence(Presence presence) {
    }

    public void onContactsAdded(RosterItem[] contacts) {
    }

    public void onRosterPush(RosterItem[] contacts) {
    }

    public void setState(int state) {
        this.state = state;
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
        ChatMessage.setListenerMuted(false);
        ChatMessage.setConnecting(this.host, false);
        ChatMessage.setRosterListener(this.host, this.savedListener);
        ChatMessage.getSession().updateStatus(2, 0);

        try {
            this.savedListener = ChatMessage.getRosterListener(this.host);
            if (this.state != 1) {
                ChatMessage.setTransportType(this.host, 2);
                ChatMessage.setRosterListener(this.host, this);
                ChatMessage.getSession().showDialog(1, null, null, ChatMessage.getText(RosterScreen.CONNECTING_TEXT), this, null);
                this.host.reconnect();
            }
        } catch (OutOfMemoryError e) {
            MainController.runGarbageCollection();
        }

    }

    public void run() {
        this.state = 0;

        try {
            ChatMessage.getSession().showDialog(1, null, null, ChatMessage.getText(RosterScreen.CONNECTING_TEXT), this, null);
            // Keeps the current chat handler in savedListener, so it can be put back as roster listener
            // when the login ends.
            this.savedListener = ChatMessage.getRosterListener(this.host);
            ChatMessage.setRosterListener(this.host, this);
            this.host.reconnect();
        } catch (SecurityException e) {
            // A SecurityException from reconnect shows dialog 33, with the session as its
            // listener.
            ChatMessage.getSession().showDialog(33, null, ChatMessage.getText(RosterScreen.SECURITY_ERROR_TITLE), ChatMessage.getText(RosterScreen.SECURITY_ERROR_TEXT), ChatMessage.getSession(), null);
        } catch (OutOfMemoryError e) {
            MainController.runGarbageCollection();
        }

    }

    /**
     * Called when the dialog's timer runs out. After a first attempt (state not 0) it reports
     * result 2, restores the saved listener and closes the session. During the first attempt it
     * reconnects instead.
     */
    public void onDialogTimeout(int retry) {
        if (this.state != 0) {
            this.result = 2;
            ChatMessage.setRosterListener(this.host, this.savedListener);
            ChatMessage.getSession().updateStatus(this.state, this.result);
            this.host.closeSession();
        } else {
            this.connect();
        }

    }

    public void onConnectFailed() {
        // A refused direct connection (TCP chosen) is not tried again over HTTP binding: the
        // attempt over TCP (1) ends, and the user chooses how to connect.
        if (this.state == 0 && ChatMessage.getType(this.host) == 1) {
            this.state = 1;
        }
        // Status is reported only while no result has been recorded yet.
        if (this.state != 0) {
            if (this.result == 0) {
                ChatMessage.setRosterListener(this.host, this.savedListener);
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

    private LoginTask(ChatMessage host) {
        this.host = host;
    }

    public int getResult() {
        return this.result;
    }

    public int getState() {
        return this.state;
    }

    /**
     * The argument is ignored; only the saved roster listener is restored.
     */
    public void onConnectionLost(boolean streamEnded) {
        ChatMessage.setRosterListener(this.host, this.savedListener);
    }

    /**
     * Confirming any dialog shown with this listener exits the application.
     */
    public void rightKeyPressed(int reason) {
        Nimbuzz.exitApplication();
    }
}
