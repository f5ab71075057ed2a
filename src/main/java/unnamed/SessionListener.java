/*
 * Callbacks through which a session reports connection loss, state changes, events, presence,
 * roster additions and pushes, connect failures and redraw requests.
 */
package unnamed;

public interface SessionListener {

    public void onConnectionLost(boolean streamEnded);

    public void onStateChanged(int state);

    public void onEvent(int event);

    public void onPresence(Presence presence);

    public void onContactsAdded(RosterItem[] contacts);

    public void onRosterPush(RosterItem[] contacts);

    public void onConnectFailed();

    public void refreshScreen();

}
