package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class ChatMessage implements StanzaHandler, Runnable, PlayerListener, ChatListener, Renderable, ActionListener {
    public static final int[] displayHeights;
    public static final char[] base64Alphabet;
    public static final Font largeFont;
    public static final int[] barColors;
    private Controller controller;
    public static int state;
    public static int subState;

    /**
     * Static and synchronized, so loads and deletes on these record stores never interleave.
     */
    public static synchronized Contact2[] loadRoster() {
        RecordStore recordStore = null;
        try {
            // The store is opened without creating it, so a roster never saved raises
            // RecordStoreNotFoundException and the method returns null rather than an empty array.
            recordStore = RecordStore.openRecordStore("Nimbuzz_Roster", false);
            final long time = System.currentTimeMillis();
            final RecordEnumeration enumeration = recordStore.enumerateRecords(
                    null, null, false);
            ByteArrayInputStream byteIn = null;
            DataInputStream dataIn = null;
            try {
                // Sized from the enumeration, and filled in enumeration order.
                final Contact2[] contacts = new Contact2[enumeration
                        .numRecords()];
                // One buffer is shared by every record and only grows. A record larger than it
                // gets a new array with 10 spare bytes, e.g. 120 bytes gives 130.
                byte[] data = new byte[50];
                int dataLength;
                byteIn = new ByteArrayInputStream(data);
                int iJID = 0;
                int recordId;
                dataIn = new DataInputStream(byteIn);
                while (enumeration.hasNextElement()) {
                    recordId = enumeration.nextRecordId();
                    dataLength = recordStore.getRecordSize(recordId);
                    if (dataLength > data.length) {
                        // The streams wrap the old array, so they must be rebuilt whenever the
                        // array is replaced. Otherwise they would read from the stale buffer.
                        data = new byte[dataLength + 10];
                        byteIn = new ByteArrayInputStream(data);
                        dataIn = new DataInputStream(byteIn);
                    }
                    recordStore.getRecord(recordId, data, 0);
                    // This rewinds the stream to offset 0 so each record is parsed from its start.
                    // Bytes left over from a longer earlier record lie past the fields and are
                    // never read.
                    dataIn.reset();
                    // Record layout: jid, name, status and groups as UTF strings, then an int
                    // count followed by that many UTF group names.
                    final String jid = dataIn.readUTF();
                    final String name = dataIn.readUTF();
                    final String status = dataIn.readUTF();
                    final String groups = dataIn.readUTF();
                    String groupz[] = null;
                    final int gSize = dataIn.readInt();
                    // A count of zero or less leaves the group array null, not empty.
                    if (gSize > 0) {
                        groupz = new String[gSize];
                        for (int i = 0; i < gSize; i++) {
                            groupz[i] = dataIn.readUTF();
                        }
                    }
                    contacts[iJID] = new Contact2(jid, name, status, groups, 0,
                            groupz);
                    iJID++;
                }
                return contacts;
            } finally {
                if (dataIn != null)
                    dataIn.close();
                if (byteIn != null)
                    byteIn.close();
                // The enumeration is destroyed in the inner finally, so it is released before the
                // outer finally closes the store.
                enumeration.destroy();
            }
        } catch (final RecordStoreNotFoundException notFoundExc) {
        } catch (final Exception generalExc) {
        } finally {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (final RecordStoreException ignored) {
            }
        }
        // Reached only after an exception. Any read failure drops the whole result instead of
        // returning a partial array.
        return null;
    }

    public static synchronized Vector loadCustomContent() {
        RecordStore recordStore = null;
        Vector custom = new Vector();
        try {
            DataInputStream dataIn = null;
            recordStore = RecordStore.openRecordStore(
                    "Nimbuzz_CustomContent", false);
            final RecordEnumeration enumeration = recordStore.enumerateRecords(
                    null, null, false);
            int recordId;
            ByteArrayInputStream byteIn = null;
            try {
                byte[] data = new byte[50];
                int dataLength;
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                while (enumeration.hasNextElement()) {
                    recordId = enumeration.nextRecordId();
                    dataLength = recordStore.getRecordSize(recordId);
                    if (dataLength > data.length) {
                        data = new byte[dataLength + 10];
                        byteIn = new ByteArrayInputStream(data);
                        dataIn = new DataInputStream(byteIn);
                    }
                    recordStore.getRecord(recordId, data, 0);
                    dataIn.reset();
                    // Record layout: int rowId, int power, UTF jid, UTF name, then an int length
                    // followed by that many raw bytes.
                    int rowId = dataIn.readInt();
                    int power = dataIn.readInt();
                    String jid = dataIn.readUTF();
                    String name = dataIn.readUTF();
                    int DATALen = dataIn.readInt();
                    byte DATA[] = null;
                    // A zero length stores null bytes, not an empty array.
                    if (DATALen > 0) {
                        DATA = new byte[DATALen];
                        int ret = dataIn.read(DATA, 0, DATA.length);
                    }
                    custom.addElement(new StoredRecord(rowId, power, jid, name,
                            DATA));
                }
                return custom;
            } finally {
                if (dataIn != null)
                    dataIn.close();
                if (byteIn != null)
                    byteIn.close();
                enumeration.destroy();
            }
        } catch (final RecordStoreNotFoundException notFoundExc) {
        } catch (final Exception generalExc) {
        } finally {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (final RecordStoreException ignored) {
            }
        }
        // On a missing store or any error the caller gets null, not an empty Vector.
        custom = null;
        return null;
    }

    public static synchronized Vector loadTemplates() {
        RecordStore recordStore = null;
        Vector templates = null;
        DataInputStream dataIn = null;
        try {
            recordStore = RecordStore.openRecordStore("Nimbuzz_Templates",
                    false);
            final RecordEnumeration enumeration = recordStore.enumerateRecords(
                    null, null, false);
            ByteArrayInputStream byteIn = null;
            try {
                byte[] data = new byte[50];
                int recID;
                int dataLength;
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                // Capacity is preset to the record count so the Vector does not grow while
                // filling.
                templates = new Vector(recordStore.getNumRecords());
                // walks the records backwards
                while (enumeration.hasPreviousElement()) {
                    recID = enumeration.previousRecordId();
                    dataLength = recordStore.getRecordSize(recID);
                    if (dataLength > data.length) {
                        data = new byte[dataLength + 10];
                        byteIn = new ByteArrayInputStream(data);
                        dataIn = new DataInputStream(byteIn);
                    }
                    recordStore.getRecord(recID, data, 0);
                    dataIn.reset();
                    // Record layout: UTF from, then UTF subject. The record ID is kept so the
                    // entry can be matched back to its record.
                    String from = dataIn.readUTF();
                    String subject = dataIn.readUTF();
                    templates.addElement(new ChatMessage(from, subject, recID));
                }
            } finally {
                if (dataIn != null)
                    dataIn.close();
                if (byteIn != null)
                    byteIn.close();
                enumeration.destroy();
            }
            return templates;
        } catch (final RecordStoreNotFoundException notFoundExc) {
        } catch (final Exception generalExc) {
        } finally {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (final RecordStoreException ignored) {
            }
        }
        return null;
    }

    public static synchronized Contact[] loadVisitedRooms() {
        RecordStore recordStore = null;
        try {
            DataInputStream dataIn = null;
            recordStore = RecordStore.openRecordStore(
                    "Nimbuzz_VisitedChatRooms", false);
            final RecordEnumeration enumeration = recordStore.enumerateRecords(
                    null, null, false);

            ByteArrayInputStream byteIn = null;
            try {
                final Contact[] rooms = new Contact[enumeration.numRecords()];
                byte[] data = new byte[50];
                int recordId;
                int dataLength;
                byteIn = new ByteArrayInputStream(data);
                int iJID = 0;
                dataIn = new DataInputStream(byteIn);
                while (enumeration.hasNextElement()) {
                    recordId = enumeration.nextRecordId();
                    dataLength = recordStore.getRecordSize(recordId);
                    if (dataLength > data.length) {
                        data = new byte[dataLength + 10];
                        byteIn = new ByteArrayInputStream(data);
                        dataIn = new DataInputStream(byteIn);
                    }
                    recordStore.getRecord(recordId, data, 0);
                    dataIn.reset();
                    // Only the leading UTF jid is read. Any further bytes in the record are
                    // ignored.
                    final String jid = dataIn.readUTF();
                    rooms[iJID] = new Contact(jid);
                    iJID++;
                }
                return rooms;
            } finally {
                if (dataIn != null)
                    dataIn.close();
                if (byteIn != null)
                    byteIn.close();
                enumeration.destroy();
            }
        } catch (final RecordStoreNotFoundException notFoundExc) {
        } catch (final Exception generalExc) {
        } finally {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (final RecordStoreException ignored) {
            }
        }
        return null;
    }

    public static synchronized boolean deleteCustomContent(final int maxRowID,
                                                           String type) {
        RecordStore recordStore = null;
        boolean success = false;
        // -1 means no row-ID bound and a null type means no type filter. With neither given,
        // nothing is opened and the result is false.
        boolean hasMax = (maxRowID != -1);
        boolean hasType = (type != null);
        if (!hasMax && !hasType)
            return false;
        try {
            int rowID;
            recordStore = RecordStore.openRecordStore("Nimbuzz_CustomContent",
                    false);
            int power;
            String strType = null;
            final RecordEnumeration enumeration = recordStore.enumerateRecords(
                    null, null, false);
            ByteArrayInputStream byteIn = null;
            try {
                byte[] data = new byte[50];
                int recordId;
                int dataLength;
                byteIn = new ByteArrayInputStream(data);
                DataInputStream dataIn = new DataInputStream(byteIn);
                while (enumeration.hasNextElement()) {
                    recordId = enumeration.nextRecordId();
                    dataLength = recordStore.getRecordSize(recordId);
                    if (dataLength > data.length) {
                        data = new byte[dataLength + 10];
                        byteIn = new ByteArrayInputStream(data);
                        dataIn = new DataInputStream(byteIn);
                    }
                    recordStore.getRecord(recordId, data, 0);
                    dataIn.reset();
                    try {
                        rowID = dataIn.readInt();
                        power = dataIn.readInt();
                        if (hasType) {
                            // The type is compared against the third field, the UTF string that
                            // follows rowId and power.
                            strType = dataIn.readUTF();
                        }
                        boolean to_delete = false;
                        // The bound is exclusive: with maxRowID 10, row 9 is deleted and row 10 is
                        // kept.
                        if (hasMax && rowID < maxRowID) {
                            to_delete = true;
                        }
                        // When a type is given, the type comparison alone decides deletion and
                        // replaces the row-ID result. The row-ID bound applies only when the type
                        // is null.
                        if (hasType) {
                            type = toLowerNullSafe(type);
                            strType = toLowerNullSafe(strType);
                            to_delete = type.toLowerCase().equals(
                                    strType.toLowerCase());
                        }
                        if (to_delete) {
                            // The enumeration is not kept updated, so deleting the current record
                            // does not disturb the IDs still to come.
                            recordStore.deleteRecord(recordId);
                        }
                    } finally {
                        dataIn.close();
                        byteIn.close();
                    }
                }
                // Set only after every record has been visited. A missing store or any exception
                // leaves the result false.
                success = true;
                return success;
            } finally {
                enumeration.destroy();
            }
        } catch (final RecordStoreNotFoundException notFoundExc) {
        } catch (final Exception generalExc) {
        } finally {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (final RecordStoreException ignored) {
            }
        }
        return success;
    }
}
