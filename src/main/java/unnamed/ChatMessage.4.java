package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class ChatMessage implements XmppUtil, Runnable, PlayerListener, StateListener, ActionListener, ErrorListener
{
    public static final int[] PRIMARY_TABLE;
    public static final Font PRIMARY_FONT;
    public static final Font SECONDARY_FONT;
    public static final int[] SECONDARY_TABLE;
    public static final Font ALTERNATE_FONT;
    private Worker worker;
    private static MainController session;
    private static boolean enabled;
    private static int counter;
    private static int sequence = 1;
    public static int selectedIndex;
    public static String currentText;
    public static int mode;
    /**
     * loadRecords stores the record's hidden flag here.
     */
    public boolean autoLogin;
    public long timestamp;
    /**
     * loadRecords stores the record type here.
     */
    public int bytesReceived;
    public String address;
    /**
     * parseVoicemailList stores the date and time of a voice message here.
     */
    public String password2;
    public String fileInfo;
    /**
     * parseVoicemailList stores the tags field here.
     */
    public String nickname;
    public String caption;
    public int requestId;
    /**
     * Voice message length. loadRecords also puts the size of a type 3 record here.
     */
    public int duration;

    public void requestRoster()
    {
	IqPacket iq = new IqPacket ();
	iq.setAttribute("type", "get");
	iq.setAttribute("id", "Nimbuzz_Roster");
	XmlElement query = new XmlElement( "query", null, null);
	query.setAttribute("xmlns", "jabber:iq:roster");
	iq.addChild(query);
        sendPacket(iq);
    }

    public void requestRegistration()
    {
        IqPacket iq = new IqPacket();
        iq.setAttribute( "xmlns", "jabber:client");
        iq.setAttribute( "type", "get");
        iq.setAttribute( "id", "Nimbuzz_GetRegistration");
        XmlElement query = new XmlElement( "query", null, null);
        query.setAttribute( "xmlns", "jabber:iq:register");
        iq.addChild( query);
        sendPacket(iq);
    }

    public void requestTransportRegistration(String jid)
    {
        IqPacket iq = new IqPacket();
        iq.setAttribute( "to", jid);
        iq.setAttribute( "type", "get");
        // The get and the remove use the same id, so their replies cannot be told apart by id
        // alone.
        iq.setAttribute( "id", "Nimbuzz_TransportRegistration");
        XmlElement query = new XmlElement( "query", null, null);
        query.setAttribute( "xmlns", "jabber:iq:register");
        iq.addChild( query);
        sendPacket(iq);
    }

    public void removeTransportRegistration(String jid)
    {
        IqPacket iq = new IqPacket();
        iq.setAttribute( "to", jid);
        iq.setAttribute( "type", "set");
        iq.setAttribute( "id", "Nimbuzz_TransportRegistration");
        XmlElement query = new XmlElement( "query", null, null);
        query.setAttribute( "xmlns", "jabber:iq:register");
        iq.addChild( query);
        // An empty remove element inside the register query asks to cancel the registration with
        // that transport.
        XmlElement remove = new XmlElement( "remove", null, null);
        query.addChild( remove);
        sendPacket(iq);
    }

    public void updateEmail(String email) {
        // The username sent is the current account's nickname.
        String username = session.getCurrentAccount().nickname;
        IqPacket iq = new IqPacket();
        iq.setAttribute("xmlns", "jabber:client");
        iq.setAttribute("type", "set");
        iq.setAttribute("id", "Nimbuzz_UpdateEmail");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute( "xmlns", "jabber:iq:register");
        iq.addChild(query);
        XmlElement tmp = new XmlElement("username", null, null);
        tmp.appendText(username);
        query.addChild(tmp);
        tmp = new XmlElement("email", null, null);
        tmp.appendText(email);
        query.addChild(tmp);
        sendPacket(iq);
    }

    public void setAccountSetting(String setting, String value) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("id", "Nimbuzz_PXS_Set");
        iq.setAttribute("type", "set");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute( "xmlns", "jabber:iq:private");
        iq.addChild(query);
        XmlElement nimbuzz = new XmlElement("nimbuzz", null, null);
        nimbuzz.setAttribute("xmlns", "http://messenger.example/protocol/accountsettings");
        query.addChild(nimbuzz);
        // The setting name becomes the element name as given, while its value is escaped first.
        XmlElement element = new XmlElement(setting, null, null);
        element.appendText(escapeXml(value));
        nimbuzz.addChild(element);
        sendPacket(iq);
    }

    public void requestAccountSettings() {
        IqPacket iq = new IqPacket();
        iq.setAttribute("id", "Nimbuzz_PXS_Get");
        iq.setAttribute("type", "get");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute( "xmlns", "jabber:iq:private");
        iq.addChild(query);
        XmlElement nimbuzz = new XmlElement("nimbuzz", null, null);
        nimbuzz.setAttribute("xmlns", "http://messenger.example/protocol/accountsettings");
        query.addChild(nimbuzz);
        sendPacket(iq);
    }

    /**
     * Refuses a request from the saf service with a cancel not-allowed error in the XMPP stanza
     * error namespace. The id must echo the request's id.
     */
    private static IqPacket buildErrorStanza(String from, String requestId) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "error");
        iq.setAttribute("to", "saf." + MainController.getDomain());
        iq.setAttribute("from", from);
        iq.setAttribute("id", requestId);
        XmlElement error = new XmlElement("error", null, null);
        error.setAttribute("type", "cancel");
        iq.addChild(error);
        XmlElement condition = new XmlElement("not-allowed", null, null);
        condition.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
        error.addChild(condition);
        return iq;
    }

    /**
     * Empty result acknowledging a request from the saf service, with the request's id echoed.
     */
    private static IqPacket buildResultStanza(String from, String requestId) {
        IqPacket iq = new IqPacket();
        iq.setAttribute("type", "result");
        iq.setAttribute("to", "saf." + MainController.getDomain());
        iq.setAttribute("from", from);
        iq.setAttribute("id", requestId);
        return iq;
    }

    private void handleRosterPush(Contact contact, String requestId, Vector vector) {
        int i=0;
        // Only the first non-null group among add, modify and delete is applied, in that order, so
        // a push carrying adds ignores its modifies and deletes.
        Contact[] added = filterByAction(vector, "add");
        Contact[] modified = filterByAction(vector, "modify");
        Contact[] removed = filterByAction(vector, "delete");
        if (added != null) {
            // A push whose id has no @ and ends with "." plus the domain, for example x.domain,
            // adds contacts straight to the roster store, skipping any jid already known to the
            // session.
            if (requestId.indexOf("@") == -1 && requestId.endsWith("." + MainController.getDomain())) {
                for (i = 0; i < added.length; i++) {
                    Contact c = added[i];
                    if (session.getContact(c.jid) == null) {
                        session.getRosterStore().addEntry(c.jid, c.getDisplayName(), 0, null);
                        session.getRosterStore().addStatusEntry(5, c.jid, "0", 0);
                    }
                }
            } else if (contact != null) {
                // Adds from any other id go through the session, and only when a contact was
                // given.
                session.updateContacts(6, contact, added);
            }
        } else if (modified != null) {
            for (i = 0; i < modified.length; i++) {
                session.getRosterStore().addEntry(modified[i].jid,
                        modified[i].getDisplayName(),
                        0, modified[i].groups);
                session.getRosterStore().addStatusEntry(5, modified[i].jid, "0", 0);
            }
        } else if (removed != null) {
            for (i = 0; i < removed.length; i++) {
                // Removal is recorded as an entry with status 4 and no name rather than by
                // deleting it.
                session.getRosterStore().addEntry(removed[i].jid, null, 4, null);
            }
        }
    }

    public static Vector parseVoicemailList(IqPacket iq) {
        XmlElement list = iq.getChild("list");
        if (list == null)
            return null;
        Vector files = list.getChildrenNamed("file");
        // No file elements gives null rather than an empty vector.
        if (files == null || files.size() <= 0) {
            return null;
        }
        Vector voicemails = new Vector();
        for (int i=0; i<files.size(); i++) {
            XmlElement file = (XmlElement)files.elementAt(i);
            XmlElement desc = file.getChild("desc");
            XmlElement sender = file.getChild("sender");
            XmlElement x = file.getChild("x");
            String description = null;
            String sender2 = null;
            if (desc != null) {
                String tmp = desc.getText();
                // The description is trimmed but the sender text is kept as sent.
                if (!isBlank(tmp))
                    description = tmp.trim();
            }
            if (sender != null) {
                String tmp = sender.getText();
                if (!isBlank(tmp))
                    sender2 = tmp;
            }
            String name = file.getAttribute("name");
            String size = file.getAttribute("size");
            ChatMessage voicemail = new ChatMessage(name, false, null, size, description);
            Hashtable fields = parseFields(x);
            if (fields != null) {
                String tags = (String)fields.get("tags");
                // Duration and timestamp are read only for files tagged voicemessage. A missing or
                // non-numeric duration becomes 0.
                if (tags != null && tags.equals("voicemessage")) {
                    try {
                        voicemail.duration = Integer.parseInt((String)fields.get("duration"));
                    } catch (NumberFormatException e) {
                        voicemail.duration = 0;
                    }
                    String[] timestamps = parseIsoDateTime((String)fields.get("timestamp"));
                    // password2 holds the first two parts from parseIsoDateTime joined by a space.
                    voicemail.password2 = timestamps[0] + " " + timestamps[1];
                }
                // nickname takes the tags value for every file that has fields, voice or not.
                voicemail.nickname = tags;
            }
            if (sender2 != null)
                voicemail.address = sender2;
            voicemails.addElement(voicemail);
        }
        return voicemails;
    }

    public static ChatMessage parseSetResponse(IqPacket iq) {
        int setId = -1;
        Vector contents = null;
        XmlElement ncc = iq.getChild("ncc");
        if (ncc != null) {
            XmlElement set = ncc.getChild("set");
            try {
                // A missing or non-numeric set id drops the whole set: setId becomes -1 and
                // contents stays empty.
                setId = Integer.parseInt(set.getAttribute("id"));
            } catch (NumberFormatException e) {
                set = null;
                setId = -1;
            }
            // contents is empty when the set was dropped and null only when there is no ncc
            // element.
            contents = new Vector();
            if (set != null) {
                Vector v = set.getChildrenNamed("content"); // Container
                if (v != null) {
                    // a content without a text child keeps the text of the previous one
                    String text = null;
                    for (Enumeration enumeration = v.elements(); enumeration.hasMoreElements();) {
                        XmlElement content = (XmlElement)enumeration.nextElement();
                        try {
                            // A content with a non-numeric id, or with no screen attribute, is
                            // skipped.
                            int id = Integer.parseInt(content.getAttribute("id"));
                            String screen = content.getAttribute("screen");
                            if (screen == null) {
                                continue;
                            }
                            Vector v3 = content.getChildrenNamed("text");
                            if (v3 != null) {
                                 if (v3.size() > 0) {
                                    XmlElement be = (XmlElement)v3.elementAt(0);
                                    if (be != null)
                                        text = be.getText();
                                }
                            }
                            if (text == null)
                                text = "";
                            StoredRecord sr = new StoredRecord(setId, id, screen, text, null);
                            // Duplicates, as judged by StoredRecord equality, are kept once.
                            if (!contents.contains(sr))
                                contents.addElement(sr);
                        } catch (NumberFormatException e) {
                            // invalid content origin id
                        }
                    }
                }
            }
        }
        return new ChatMessage(setId, contents);
    }

    /**
     * Reads every record stored for the given record type.
     * Records whose flag is set are only returned when getPasswords is true.
     * @return Vector with ChatMessages sorted by descending requestId, or null if nothing could be read
    */
    public static synchronized Vector loadRecords(int recordType, boolean getPasswords)
    {
        Vector vc = new Vector();
        RecordStore r = null;
        RecordEnumeration records = null;
        DataInputStream in = null;
        ByteArrayInputStream bytesIn = null;
        try
        {
            r = openRecordStore( recordType, false );
            // An empty store also yields null, so callers cannot tell it from a missing store or a
            // failed read.
            if (r.getNumRecords() <= 0)
            {
                return null;
            }
            try
            {
                records = r.enumerateRecords( null, null, false );
                try
                {
                    byte[] data = new byte[50];
                    bytesIn = new ByteArrayInputStream( data );
                    in = new DataInputStream( bytesIn );
                    while ( records.hasNextElement() )
                    {
                        int sId = records.nextRecordId();
                        int dataLength = r.getRecordSize(sId);
                        // The buffer starts at 50 bytes and grows to the record size plus 10 when
                        // a record is larger. The streams wrap the array itself, so they are
                        // rebuilt whenever it is replaced.
                        if (dataLength > data.length) {
                            data = new byte[dataLength+10];
                            bytesIn = new ByteArrayInputStream( data );
                            in = new DataInputStream( bytesIn );
                        }
                        String from = "";
                        String to = "";
                        String timeStamp = "";
                        String error = "";
                        boolean flag = true;
                        // These defaults are what a record cut short keeps for the fields it never
                        // reached.
                        int rcp = 1;
                        int filesize = -1;
                        String fileInfo = "";
                        long timestamp = 0;
                        boolean hidden = false;
                        r.getRecord( sId, data, 0);
                        // Each record is copied to offset 0 of the shared buffer, and reset
                        // returns the stream to the start of that buffer.
                        in.reset();
                        try
                        {
                            from = in.readUTF();
                            to = in.readUTF();
                            timeStamp = in.readUTF();
                            error = in.readUTF();
                            flag = in.readBoolean();
                            // Record layout is four UTF strings and a boolean, then per type: 4
                            // has a UTF and an int, 3 has a UTF and an int size, 6 and 7 have two
                            // UTFs and a long. Every type ends with the hidden boolean.
                            if (recordType == 4) {
                                in.readUTF(); // skipped field
                                rcp = in.readInt();
                            } else if (recordType == 3) {
                                in.readUTF(); // skipped field
                                filesize = in.readInt();
                            } else if (recordType == 6 || recordType == 7) {
                                in.readUTF(); // skipped field
                                fileInfo = in.readUTF();
                                timestamp = in.readLong();
                            }
                            hidden = in.readBoolean();
                        } finally {
                            // a partly read record is still added before the error propagates
                            ChatMessage bg = new ChatMessage(sId, from, to, timeStamp, error, flag, rcp);
                            if (recordType == 3) {
                                bg.duration = filesize;
                            } else if (recordType == 6 || recordType == 7) {
                                bg.fileInfo = fileInfo;
                                bg.timestamp = timestamp;
                            }
                            bg.bytesReceived = recordType;
                            bg.autoLogin = hidden;
                            // Hidden records are returned only when getPasswords is true.
                            if (!bg.autoLogin || getPasswords)
                            {
                                if (vc.size() == 0)
                                {
                                    vc.addElement(bg);
                                }
                                else
                                {
                                    // Keeps vc in descending requestId order, and a tie goes after
                                    // the existing entries. With ids 5 and 3 already present, a
                                    // new 4 lands at index 1.
                                    boolean inserted = false;
                                    int j = vc.size();
                                    for (int i=0; i<j; i++)
                                    {
                                        if (bg.requestId > ((ChatMessage)vc.elementAt(i)).requestId)
                                        {
                                            inserted = true;
                                            vc.insertElementAt(bg, i);
                                            break;
                                        }
                                    }
                                    if (!inserted)
                                        vc.addElement(bg);
                                }
                            }
                        }
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    if (bytesIn != null) {
                        bytesIn.close();
                    }
                    records.destroy();
                }
            } finally {
                try
                {
                    r.closeRecordStore();
                } catch (RecordStoreException rse) {
                    // do nothing - the file will not be closed until finalize() is invoked on the VM termination
                }
            }
        } catch (RecordStoreNotFoundException rsnfe)
        {
            vc = null;
        } catch (Exception e) {
            vc = null;
        }
        return vc;
    }

    public static synchronized PhoneEntry[] loadPhoneList() {
        PhoneEntry[] phoneList = null;
        RecordStore r = null;
        RecordEnumeration records = null;
        DataInputStream in = null;
        ByteArrayInputStream bytesIn = null;
        byte[] data = new byte[50];
        int dataLength = 0;
        try
        {
            r = RecordStore.openRecordStore( "Nimbuzz_PhoneList", false );
            records = r.enumerateRecords(null, null, false);
            try {
                // The array is sized from the enumeration's record count and filled in enumeration
                // order.
                phoneList = new PhoneEntry[records.numRecords()];
                bytesIn = new ByteArrayInputStream( data );
                in = new DataInputStream( bytesIn );
                int recordId;
                int index=0;
                while ( records.hasNextElement() )
                {
                    recordId = records.nextRecordId();
                    dataLength = r.getRecordSize(recordId);
                    if (dataLength > data.length) {
                        data = new byte[dataLength+10];
                        bytesIn = new ByteArrayInputStream( data );
                        in = new DataInputStream( bytesIn );
                    }
                    r.getRecord( recordId, data, 0);
                    in.reset();
                    String caption = in.readUTF();
                    String minJid = in.readUTF();
                    int platforms = in.readInt();
                    String[] res = null;
                    int[] ver = null;
                    // With zero or fewer platforms, res and ver stay null.
                    if (platforms > 0) {
                        res = new String[platforms];
                        ver = new int[platforms];
                        // Each platform entry is "resource|version", for example "abc|12" giving
                        // resource abc and version 12. An entry with no bar or with a non-numeric
                        // version throws, and the whole list becomes null.
                        for (int i = 0; i < platforms; i++) {
                            String tmp = in.readUTF();
                            int idx2 = tmp.indexOf("|");
                            res[i] = tmp.substring(0, idx2);
                            ver[i] = Integer.valueOf(tmp.substring(idx2+1)).intValue();
                        }
                    }
                    PhoneEntry p = new PhoneEntry(caption, minJid, res, ver);
                    p.recordId = recordId;
                    phoneList[index++] = p;
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                if (bytesIn != null) {
                    bytesIn.close();
                }
                if (records != null) {
                    records.destroy();
                }
            }
        } catch (RecordStoreNotFoundException rsnfe)
        {
            phoneList = null;
        } catch (Exception e) {
            phoneList = null;
        } finally {
            // The store is closed here whether reading succeeded or not.
            if (r != null)
                try {
                    r.closeRecordStore();
                } catch (RecordStoreException rse) {
                    // ignored, the store stays open
                }
        }
        return phoneList;
    }

}
