package unnamed;

/**
 * Receives session state, event, presence and roster callbacks, plus refresh requests.
 */
public interface AccountInfo2 {

    public void setWaiting(boolean waiting);

    public void onStateChanged(int state);

    public void onEvent(int event);

    public void onPresence(Presence presence);

    public void onContactsAdded(Contact3[] contacts);

    public void onContactsRemoved(Contact3[] contacts);

    public void refreshList();

    public void refreshScreen();

}
