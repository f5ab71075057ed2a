package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * Reads the phone's own address book (JSR-75 PIM) on its own thread and hands its entries, as
 * phone-book entries, to the listener's onPackets; a failure, such as a SecurityException when
 * the user does not allow the access, goes to onException instead. An entry keeps its given and
 * family name and its numbers; each number's type is its PIM attributes (0 when it has none).
 * Entries without a number are left out, since the backup stores numbers.
 */
public class PhoneBookReader implements Runnable {
    private StreamListener listener;

    public PhoneBookReader(StreamListener listener) {
        this.listener = listener;
    }

    public void startReading() {
        new Thread(this).start();
    }

    public void run() {
        Contact[] entries;
        try {
            ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            try {
                Vector read = new Vector();
                Enumeration items = list.items();
                while (items.hasMoreElements()) {
                    Contact entry = toEntry((javax.microedition.pim.Contact) items.nextElement());
                    if (entry != null) {
                        read.addElement(entry);
                    }
                }
                entries = new Contact[read.size()];
                read.copyInto(entries);
            } finally {
                list.close();
            }
        } catch (Exception e) {
            listener.onException(e);
            return;
        }
        listener.onPackets(entries);
    }

    private static Contact toEntry(javax.microedition.pim.Contact item) {
        int count = item.countValues(javax.microedition.pim.Contact.TEL);
        if (count == 0) {
            return null;
        }
        String[] numbers = new String[count];
        int[] types = new int[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = item.getString(javax.microedition.pim.Contact.TEL, i);
            types[i] = item.getAttributes(javax.microedition.pim.Contact.TEL, i);
        }
        String firstName = null;
        String lastName = null;
        if (item.countValues(javax.microedition.pim.Contact.NAME) > 0) {
            String[] name = item.getStringArray(javax.microedition.pim.Contact.NAME, 0);
            firstName = name[javax.microedition.pim.Contact.NAME_GIVEN];
            lastName = name[javax.microedition.pim.Contact.NAME_FAMILY];
        }
        return new Contact(firstName, lastName, numbers, types);
    }
}
