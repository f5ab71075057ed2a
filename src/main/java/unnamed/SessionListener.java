package unnamed;

/**
 * Receives session state, event, presence and roster callbacks, plus refresh requests.
 */
public interface SessionListener {

    public void setWaiting(boolean waiting);

    public void onStateChanged(int state);

    public void onEvent(int event);

    public void onPresence(Presence presence);

    public void onContactsAdded(RosterItem[] contacts);

    public void onContactsRemoved(RosterItem[] contacts);

    public void refreshList();

    public void refreshScreen();

}
