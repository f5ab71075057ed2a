package unnamed;

import java.util.Vector;

public class BuddyGroup extends ContactListGroup
{
    private static byte instanceCounter = 1;

    private Vector contacts;
    private Vector visibleContacts;
    private boolean onlineOnly;
    private boolean sortByProtocol;
    public String inviterJid;

    public void setName(String name)
    {
        this.name = name;
    }

    public int getEntryCount()
    {
        if (contacts != null) {
            return contacts.size();
        }
        return 0;
    }

    public Vector getContacts()
    {
        return contacts;
    }

    public Vector getVisibleContacts()
    {
        return visibleContacts;
    }

    public void removeContact(Object contact)
    {
        contacts.removeElement(contact);
        visibleContacts.removeElement(contact);
    }

    public void addContact(Object contact)
    {
        contacts.addElement(contact);
        insertSorted((RosterItem) contact);
    }

    public void refreshContact(RosterItem contact)
    {
        // Under the lock applyFilter holds, so a filter run between the two steps cannot list the
        // contact twice.
        synchronized (contacts) {
            if (contacts.indexOf(contact) != -1) {
                visibleContacts.removeElement(contact);
                insertSorted(contact);
            }
        }
    }

    public BuddyGroup(String title)
    {
        super(title);
        name = MainController.getInstance().getAccount().nickname.toLowerCase() + instanceCounter++;
        contacts = new Vector<>();
        visibleContacts = new Vector<>();
    }

    private String buildSortKey(RosterItem contact)
    {
        String extras = "";
        if (contact.type == Presence.TYPE_AVAILABLE) {
            extras = extras + "1";
        } else {
            extras = extras + "2";
        }
        if (sortByProtocol) {
            String protocol = contact.protocol;
            if (protocol.equals("nimbuzz")) {
                protocol = "\u0000";
            }
            extras = extras + protocol;
        }
        return extras + contact.label;
    }

    public RosterItem[] getAvailableContacts()
    {
        int count = visibleContacts.size();
        Vector<RosterItem> available = new Vector<>();
        for (int i = 0; i < count; i++) {
            RosterItem contact = (RosterItem) visibleContacts.elementAt(i);
            if (contact.isFullContact()) {
                available.addElement(contact);
            }
        }
        RosterItem[] result = new RosterItem[available.size()];
        available.copyInto(result);
        return result;
    }

    /**
     * A group with more than one available contact lets the user pick among them; with one or
     * none, a group action goes to getAvailableContacts directly.
     */
    public boolean isMultiSelect()
    {
        return getAvailableContacts().length > 1;
    }

    public void clearUnread()
    {
        headerRow = 0;
    }

    public boolean hasAvailableContacts()
    {
        int count = visibleContacts.size();
        for (int i = 0; i < count; i++) {
            RosterItem contact = (RosterItem) visibleContacts.elementAt(i);
            if (contact.isFullContact()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasOwnNetworkContacts()
    {
        if (getEntryCount() > 0) {
            for (int i = 0; i < getEntryCount(); i++) {
                RosterItem contact = (RosterItem) contacts.elementAt(i);
                if (contact.isNimbuzzFamily()) {
                    return true;
                }
            }
        }
        return false;
    }

    public int countOnline()
    {
        int count = 0;
        if (contacts != null) {
            int total = contacts.size();
            for (int i = 0; i < total; i++) {
                RosterItem contact = (RosterItem) contacts.elementAt(i);
                if (contact.type == Presence.TYPE_AVAILABLE) {
                    count++;
                }
            }
            return count;
        }
        return 0;
    }

    public void applyFilter(boolean onlineOnly, boolean sortByProtocol)
    {
        this.onlineOnly = onlineOnly;
        this.sortByProtocol = sortByProtocol;
        synchronized (contacts) {
            if (contacts.size() > 0) {
                visibleContacts.removeAllElements();
                int total = contacts.size();
                for (int i = 0; i < total; i++) {
                    insertSorted((RosterItem) contacts.elementAt(i));
                }
            }
        }
    }

    private void insertSorted(RosterItem contact)
    {
        synchronized (contacts) {
            if (!onlineOnly || contact.type == Presence.TYPE_AVAILABLE) {
                if (visibleContacts.size() == 0) {
                    visibleContacts.addElement(contact);
                } else {
                    boolean inserted = false;
                    int count = visibleContacts.size();
                    for (int i = 0; i < count; i++) {
                        RosterItem current = (RosterItem) visibleContacts.elementAt(i);
                        String currentKey = buildSortKey(contact);
                        String otherKey = buildSortKey(current);
                        if (currentKey.toLowerCase().compareTo(otherKey.toLowerCase()) <= 0) {
                            visibleContacts.insertElementAt(contact, i);
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted) {
                        visibleContacts.addElement(contact);
                    }
                }
            }
        }
    }

    public boolean isDefaultGroup()
    {
        if (title == null || !title.equals(ChatMessage.getText(RosterScreen.DEFAULT_GROUP))) {
            return false;
        }
        return true;
    }

    public boolean hasVoiceContacts()
    {
        if (getEntryCount() > 0) {
            Vector filtered = ChatMessage.filterContacts(contacts, true, new String[] {
                ChatMessage.voiceRpFeature, ChatMessage.voiceFeatureV1
            }, true);
            if (filtered.size() > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasGroupChatContacts()
    {
        if (getEntryCount() > 0) {
            Vector filtered = ChatMessage.filterContacts(contacts, true, new String[] {
                ChatMessage.groupchatFeatureV1
            }, true);
            if (filtered.size() > 0) {
                return true;
            }
        }
        return false;
    }
}
