package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Each loader opens its store without creating it. A missing store yields null, not a default
 * object.
 */
public class ChatMessage implements XmlListener, Runnable, PlayerListener, StateListener, ActionListener, ErrorListener {
    public static final int[] barColors;

    public static final Font smallFont;
    public static final Font smallFont2;
    public int requestId;

    private static LruHashtable cache;

    public String body;
    public String displayName;
    public String nickname;
    public String password;
    public boolean busy;
    public boolean autoLogin;
    public int recordId;
    public int bytesReceived;
    public int duration;
    public long timestamp;
    public String address2;

    private static StringBuffer logBuffer;
    public static int counter;

    public static synchronized ChatMessage loadAccount() {
        RecordStore store = null;
        String displayName = "", password = "", nickname = "";
        boolean autoLogin = false;
        RecordEnumeration enumeration = null;
        try {
            // A missing store or any read failure gives null. An empty store gives an account with
            // empty strings and autoLogin false.
            store = RecordStore.openRecordStore("Nimbuzz_Account", false);
            enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                byte[] data = enumeration.nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // The read order is the record layout. Reordering or inserting a read misreads
                // every field after it.
                try {
                    displayName = dis.readUTF();
                    password = dis.readUTF();
                    nickname = dis.readUTF();
                    autoLogin = dis.readBoolean();
                } finally {
                    dis.close();
                    bais.close();
                }
            }
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // The enumeration is destroyed before its store is closed. Close errors are
                // ignored so they cannot replace the value being returned.
                if (enumeration != null) enumeration.destroy();
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreException e) {}
        }
        return new ChatMessage(displayName, password, nickname, autoLogin);
    }

    public static synchronized ChatMessage loadByteCount() {
        RecordStore store = null;
        ChatMessage chatMessage = new ChatMessage();
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("Nimbuzz_ByteCount", false);
            enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                byte[] data = enumeration.nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                try {
                    chatMessage.timestamp = dis.readLong();
                    chatMessage.bytesReceived = dis.readInt();
                    chatMessage.recordId = dis.readInt();
                } finally {
                    dis.close();
                    bais.close();
                }
            }
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (Exception e) {
            // A damaged record keeps the fields read before the failure, and the rest stay at
            // their defaults. Only a missing store returns null.
            return chatMessage;
        } finally {
            try {
                if (enumeration != null) enumeration.destroy();
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreException e) {}
        }
        return chatMessage;
    }

    public static synchronized MainController loadSettings() {
        RecordStore store = null;
        MainController settings = new MainController();
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("Nimbuzz_Settings", false);
            enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                byte[] data = enumeration.nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // The fields are read strictly in stored order. A record written with fewer fields
                // fails partway, and the partly filled settings are returned.
                try {
                    settings.soundOn = dis.readBoolean();
                    settings.vibrate = dis.readBoolean();
                    settings.pagingStart = dis.readInt();
                    settings.pagingEnd = dis.readInt();
                    settings.total = dis.readInt();
                    settings.limit = dis.readInt();
                    settings.offset = dis.readInt();
                    settings.sortOrder = dis.readInt();
                    settings.language = dis.readUTF();
                    settings.country = dis.readUTF();
                    settings.soundEnabled = dis.readBoolean();
                    settings.showTyping = dis.readBoolean();
                    settings.theme = dis.readUTF();
                    settings.autoSave = dis.readBoolean();
                    settings.hideOffline = dis.readBoolean();
                    settings.proxyHost = dis.readUTF();
                    settings.proxyPort = dis.readInt();
                    settings.retryLimit = dis.readInt();
                    settings.timeout = dis.readInt();
                    settings.keepAlive = dis.readBoolean();
                    settings.reconnect = dis.readBoolean();
                    settings.notifications = dis.readBoolean();
                    settings.ringtone = dis.readUTF();
                    settings.showAvatars = dis.readBoolean();
                    settings.compactView = dis.readBoolean();
                    settings.logEnabled = dis.readBoolean();
                    settings.serverHost = dis.readUTF();
                    settings.secure = dis.readBoolean();
                    settings.debug = dis.readBoolean();
                    settings.enabled = dis.readBoolean();
                } finally {
                    dis.close();
                    bais.close();
                }
            }
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (Exception e) {
            return settings;
        } finally {
            try {
                if (enumeration != null) enumeration.destroy();
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreException e) {}
        }
        return settings;
    }

    /**
     * Returns the sixth field of a message record, which addRecord writes from its displayName
     * argument. Any failure, including a bad recordId, gives null.
     */
    public static synchronized String getRecordField(int storeIndex, int recordId) {
        RecordStore store = null;
        try {
            store = openRecordStore(storeIndex, false);
            byte[] data = store.getRecord(recordId);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            String field = null;
            try {
                // Four strings and a boolean must be consumed to reach the sixth field, matching
                // the layout addRecord writes.
                dis.readUTF();  // Skip body
                dis.readUTF();  // Skip display name
                dis.readUTF();
                dis.readUTF();
                dis.readBoolean();
                field = dis.readUTF();
            } finally {
                dis.close();
                bais.close();
            }
            return field;
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreException e) {}
        }
    }

    /**
     * Rewrites one record with the same layout addRecord uses. The busy flag and the trailing
     * boolean (from dummy) are replaced, and the stores 4 and 3 counters may change.
     */
    public static synchronized boolean updateRecord(int storeIndex, int recordId, boolean busy, int updateField, boolean dummy) {
        RecordStore store = null;
        try {
            store = openRecordStore(storeIndex, false);
            byte[] data = store.getRecord(recordId);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Fields that could not be read are written back with these defaults: 1 for the stores
            // 4 counter, -1 for store 3, and 0 for the timestamp.
            String body = "", displayName = "", other = "", field5 = "", id = "", address2 = "";
            int field7 = 1;
            int field8 = -1;
            long timestamp = 0;
            try {
                body = dis.readUTF();
                displayName = dis.readUTF();
                other = dis.readUTF();
                field5 = dis.readUTF();
                dis.readBoolean();
                id = dis.readUTF();
                // The per-store field must be read and written under the same storeIndex cases.
                // Other indexes have no field in this position.
                switch (storeIndex) {
                    case 4:
                        field7 = dis.readInt();
                        break;
                    case 3:
                        field8 = dis.readInt();
                        break;
                    case 6:
                    case 7:
                        address2 = dis.readUTF();
                        timestamp = dis.readLong();
                        break;
                }
                dis.readBoolean();
            } catch (Exception e) {
                // A short or damaged record keeps the fields read so far
            } finally {
                dis.close();
                bais.close();
            }

            // For store 4, updateField -1 decrements the counter and 1 increments it and stamps
            // the third field with the current time. Any other value leaves it unchanged.
            if (!busy) {
                if (storeIndex == 4) {
                    if (updateField == -1) {
                        field7--;
                    } else if (updateField == 1) {
                        field7++;
                        other = formatDateTime(System.currentTimeMillis());
                    }
                }
            } else {
                // A busy update sets the counter to 0 whatever updateField is. For stores other
                // than 4 this value is never written.
                field7 = 0;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                dos.writeUTF(body);
                dos.writeUTF(displayName);
                dos.writeUTF(other);
                dos.writeUTF(field5);
                dos.writeBoolean(busy);
                dos.writeUTF(id);
                switch (storeIndex) {
                    case 4:
                        dos.writeInt(field7);
                        break;
                    case 3:
                        dos.writeInt(field8);
                        break;
                    case 6:
                    case 7:
                        dos.writeUTF(address2);
                        dos.writeLong(timestamp);
                        break;
                }
                dos.writeBoolean(dummy);
                dos.flush();
                byte[] newData = baos.toByteArray();
                store.setRecord(recordId, newData, 0, newData.length);
            } finally {
                dos.close();
                baos.close();
            }
            return true;
        } catch (RecordStoreFullException e) {
            showError("Message");
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreException e) {}
        }
    }

    /**
     * Trims the store so that at most 24 older entries remain, then appends one. For example, 30
     * loaded records lose 6, leaving 25 after the add.
     */
    public static synchronized boolean addRecord(int storeIndex, ChatMessage chatMessage, String displayName) {
        try {
            Vector records = loadRecords(storeIndex, false);
            if (records != null) {
                int size = records.size();
                // Drop the entries past the first 24 before adding a new one
                if (size > 24) {
                    int toDelete = size - 24;
                    RecordStore store = openRecordStore(storeIndex, false);
                    try {
                        for (int i = 0; i < toDelete; i++) {
                            // Deletes from the end of the loaded vector, using each entry's
                            // requestId as the record id to delete.
                            ChatMessage old = (ChatMessage) records.elementAt(records.size() - 1 - i);
                            store.deleteRecord(old.requestId);
                        }
                    } finally {
                        try {
                            store.closeRecordStore();
                        } catch (RecordStoreException e) {}
                    }
                }
            }
            // Opening with create set lets the first add make the store when loadRecords found
            // nothing.
            RecordStore store = openRecordStore(storeIndex, true);  // Reopen for adding
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    dos.writeUTF(chatMessage.body);
                    dos.writeUTF(chatMessage.displayName);
                    // An empty or null nickname is replaced by the current formatted time, so this
                    // field is never empty.
                    String fallbackTime = (chatMessage.nickname != null && chatMessage.nickname.length() > 0) ? chatMessage.nickname : formatDateTime(System.currentTimeMillis());
                    dos.writeUTF(fallbackTime);
                    dos.writeUTF(chatMessage.password);
                    dos.writeBoolean(chatMessage.busy);
                    dos.writeUTF(displayName);
                    switch (storeIndex) {
                        case 4:
                            // A new store 4 record starts its counter at 1. updateRecord later
                            // raises or lowers it.
                            dos.writeInt(1);
                            break;
                        case 3:
                            dos.writeInt(chatMessage.duration);
                            break;
                        case 6:
                        case 7:
                            dos.writeUTF(chatMessage.address2);
                            dos.writeLong(chatMessage.timestamp);
                            break;
                    }
                    // autoLogin is stored as the trailing boolean. updateRecord overwrites it with
                    // its dummy argument.
                    dos.writeBoolean(chatMessage.autoLogin);
                    dos.flush();
                    byte[] data = baos.toByteArray();
                    store.addRecord(data, 0, data.length);
                } finally {
                    dos.close();
                    baos.close();
                }
                return true;
            } finally {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {}
            }
        } catch (RecordStoreFullException e) {
            showError("Message");
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
