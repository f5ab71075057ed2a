package unnamed;

/**
 * Receives session state, event, presence and roster callbacks, plus refresh requests.
 */
public interface AccountInfo2 {

    public void setWaiting(boolean waiting);

    public void onStateChanged(int state);

    public void onEvent(int event);

    public void onPresence(PresenceStanza presence);

    public void onContactsAdded(Contact2[] contacts);

    public void onContactsRemoved(Contact2[] contacts);

    public void refreshList();

    public void refreshScreen();

}
