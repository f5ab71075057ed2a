package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class ChatMessage implements XmlListener, Runnable, PlayerListener, StateListener, ActionListener, ErrorListener {

    public static final int[] barColors;
    public static final Font smallFont3;
    public static final int[] displayHeights;
    public static final Font boldFont;
    public static final Font largeFont2;
    private static MainController session;
    private static int connectionState = 1;
    public static int counter;

    private ChatMessage parent;
    private RosterListener account;
    private QueueWorker backoff;
    private XmppConnection activeTransport;
    public boolean autoLogin;
    public long timestamp;
    public int bytesReceived;
    public Vector items;
    public String address;
    public String nickname;
    public boolean busy;
    public int recordId;
    public String sessionId;
    public int requestId;
    public String password;
    public String body;

    public static synchronized int saveCustomContent(Vector vector) {
        RecordStore recordStore = null;
        int maxRecordId = -1;
        try {
            if (vector == null) {
                return -1;
            }

            recordStore = RecordStore.openRecordStore("Nimbuzz_CustomContent", true);

            for (int i = 0; i < vector.size(); i++) {
                final StoredRecord record = (StoredRecord) vector.elementAt(i);
                if (record == null) {
                    continue;
                }

                final int id = record.recordId;

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(bout);

                data.writeInt(id);
                data.writeInt(record.version);
                data.writeUTF(record.key);
                if (record.label == null) {
                    data.writeUTF("");
                } else {
                    data.writeUTF(record.label);
                }

                if (record.payload != null) {
                    data.writeInt(record.payload.length);
                    data.write(record.payload);
                } else {
                    data.writeInt(0);
                }

                byte[] raw = bout.toByteArray();
                recordStore.addRecord(raw, 0, raw.length);

                // Track max id
                if (maxRecordId < id) {
                    maxRecordId = id;
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return maxRecordId;
    }



    public static synchronized boolean saveVisitedRooms(Contact2[] list) {
        ByteArrayOutputStream bout = null;
        DataOutputStream data = null;
        RecordStore recordStore = null;
        try {
            clearRecordStore("Nimbuzz_VisitedChatRooms");
            if (list == null) {
                return true;
            }
            recordStore = RecordStore.openRecordStore("Nimbuzz_VisitedChatRooms", true);
            bout = new ByteArrayOutputStream();
            data = new DataOutputStream(bout);

            for (int i = 0; i < list.length; i++) {
                Contact2 chatRoom = list[i];
                bout.reset();
                data.writeUTF(chatRoom.name);
                data.flush();
                // append the byte array stored in the ByteArrayOutputStream to the record store.
                byte[] raw = bout.toByteArray();
                recordStore.addRecord(raw, 0, raw.length);
            }
        } catch (RecordStoreFullException e) {
            reportStorageError("Visited chat rooms");
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (data != null) {
                    data.close();
                }
                if (bout != null) {
                    bout.close();
                }
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    public static synchronized boolean saveRoster(Contact3[] list) {
        ByteArrayOutputStream bout = null;
        DataOutputStream data = null;
        RecordStore recordStore = null;
        try {
            clearRecordStore("Nimbuzz_Roster");
            if (list == null) {
                return true;
            }
            recordStore = RecordStore.openRecordStore("Nimbuzz_Roster", true);
            bout = new ByteArrayOutputStream();
            data = new DataOutputStream(bout);

            for (int i = 0; i < list.length; i++) {
                Contact3 contact = list[i];
                bout.reset();
                data.writeUTF(contact.jid);
                data.writeUTF(contact.getDisplayName());
                data.writeUTF(Contact3.subscriptionToString(contact.subscription, false));
                data.writeUTF(Contact3.subscriptionAction(contact.subscribeRequest, false));
                if (contact.groups == null || contact.groups.length == 0) {
                    data.writeInt(0);
                } else {
                    data.writeInt(contact.groups.length);
                    for (int j = 0; j < contact.groups.length; j++) {
                        data.writeUTF(contact.groups[j]);
                    }
                }
                data.flush();
                // append the byte array stored in the ByteArrayOutputStream to the record store.
                byte[] raw = bout.toByteArray();
                recordStore.addRecord(raw, 0, raw.length);
            }
        } catch (RecordStoreFullException e) {
            reportStorageError("Contact list");
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (data != null) {
                    data.close();
                }
                if (bout != null) {
                    bout.close();
                }
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    public static synchronized boolean savePhoneEntry(Contact phone) {
        RecordStore recordStore = null;
        ByteArrayOutputStream bout = null;
        DataOutputStream data = null;
        try {
            if (phone == null) {
                return true;
            }
            recordStore = RecordStore.openRecordStore("Nimbuzz_PhoneList", true);
            bout = new ByteArrayOutputStream();
            data = new DataOutputStream(bout);

            String firstName = phone.getFirstName();
            String lastName = phone.getLastName();
            firstName = (firstName == null ? "" : firstName);
            lastName = (lastName == null ? "" : lastName);
            data.writeUTF(firstName);
            data.writeUTF(lastName);

            String[] phoneNumbers = phone.getAliases();
            int[] types = phone.getKeyCodes();
            data.writeInt(phoneNumbers.length);
            for (int j = 0; j < phoneNumbers.length; j++) {
                data.writeUTF(phoneNumbers[j] + "|" + types[j]);
            }
            data.flush();
            // append the byte array stored in the ByteArrayOutputStream to the record store.
            byte[] raw = bout.toByteArray();
            phone.priority = recordStore.addRecord(raw, 0, raw.length);

        } catch (RecordStoreFullException e) {
            reportStorageError("Nimbuzz Phone list");
            return false;
        }   catch (Exception e) {
            return false;
        } finally {
            try {
                if (data != null) {
                    data.close();
                }
                if (bout != null) {
                    bout.close();
                }
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    public static synchronized boolean saveTemplate(ChatMessage template) {
        RecordStore recordStore = null;
        ByteArrayOutputStream bout = null;
        DataOutputStream data = null;
        try {
            recordStore = RecordStore.openRecordStore("Nimbuzz_Templates", true);
            bout = new ByteArrayOutputStream();
            data = new DataOutputStream(bout);

            data.writeUTF(template.address);
            data.writeUTF(template.sessionId);

            data.flush();
            // append the byte array stored in the ByteArrayOutputStream to the record store.
            byte[] raw = bout.toByteArray();
            if (template.recordId != -1) {
                recordStore.setRecord(template.recordId, raw, 0, raw.length);
            } else {
                recordStore.addRecord(raw, 0, raw.length);
            }
        } catch (RecordStoreFullException e) {
            reportStorageError("Template");
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (data != null) {
                    data.close();
                }
                if (bout != null) {
                    bout.close();
                }
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;

    }

    public static synchronized boolean saveByteCount(ChatMessage byteCountWrapper) {
        RecordStore recordStore = null;
        ByteArrayOutputStream bout = null;

        DataOutputStream data = null;

        try {
            clearRecordStore("Nimbuzz_ByteCount");

            recordStore = RecordStore.openRecordStore("Nimbuzz_ByteCount", true);
            bout = new ByteArrayOutputStream();
            data = new DataOutputStream(bout);

            data.writeLong(byteCountWrapper.timestamp);
            data.writeInt(byteCountWrapper.bytesReceived);
            data.writeInt(byteCountWrapper.recordId);

            // append the byte array stored in the ByteArrayOutputStream to the record store.
            byte[] raw = bout.toByteArray();
            recordStore.addRecord(raw, 0, raw.length);
        } catch (RecordStoreFullException e) {
            reportStorageError("Settings");
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (data != null) {
                    data.close();
                }
                if (bout != null) {
                    bout.close();
                }
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    public static synchronized boolean saveSettings(MainController object) {
        RecordStore recordStore = null;
        ByteArrayOutputStream bout = null;

        DataOutputStream data = null;

        try {
            clearRecordStore("Nimbuzz_Settings");

            recordStore = RecordStore.openRecordStore("Nimbuzz_Settings", true);
            bout = new ByteArrayOutputStream();
            data = new DataOutputStream(bout);

            data.writeBoolean(object.autoSave);
            data.writeBoolean(object.vibrate);
            data.writeInt(object.fontSize);
            data.writeInt(object.colorScheme);
            data.writeInt(object.pageSize);
            data.writeInt(object.timeout);
            data.writeInt(object.volume);
            data.writeInt(object.maxEntries);

            data.writeUTF(object.homeUrl);
            data.writeUTF(object.proxyHost);

            data.writeBoolean(object.soundEnabled);
            data.writeBoolean(object.showOnline);
            data.writeUTF(object.defaultRoom);
            data.writeBoolean(object.notifications);
            data.writeBoolean(object.hideStatus);
            data.writeUTF(object.locale);
            data.writeInt(object.retries);
            data.writeInt(object.port);
            data.writeInt(object.timeoutSeconds);
            data.writeBoolean(object.compact);
            data.writeBoolean(object.ipLookup);
            data.writeBoolean(object.logging);
            data.writeUTF(object.skin);
            data.writeBoolean(object.encryption);
            data.writeBoolean(object.proxy);
            data.writeBoolean(object.reconnect);
            data.writeUTF(object.lastPath);
            data.writeBoolean(object.startOnBoot);
            data.writeBoolean(object.sortByName);
            data.writeBoolean(object.hideOffline);

            data.flush();
            // append the byte array stored in the ByteArrayOutputStream to the record store.
            byte[] raw = bout.toByteArray();
            recordStore.addRecord(raw, 0, raw.length);
        } catch (RecordStoreFullException e) {
            reportStorageError("Settings");
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (data != null) {
                    data.close();
                }
                if (bout != null) {
                    bout.close();
                }
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }


    public static synchronized boolean saveAccount(ChatMessage wrapper) {
        RecordStore recordStore = null;
        ByteArrayOutputStream bout = null;
        DataOutputStream data = null;
        try {
            clearRecordStore("Nimbuzz_Account");
            recordStore = RecordStore.openRecordStore("Nimbuzz_Account", true);


            bout = new ByteArrayOutputStream();
            data = new DataOutputStream(bout);

            // A write failure here is ignored and the save still counts as done
            try {
                data.writeUTF(wrapper.nickname);
                data.writeUTF(wrapper.password);
                data.writeUTF(wrapper.body);

                data.writeBoolean(wrapper.autoLogin);

                data.flush();
                // append the byte array stored in the ByteArrayOutputStream to the record store.
                byte[] raw = bout.toByteArray();
                recordStore.addRecord(raw, 0, raw.length);

                data.close();
                bout.close();
            } catch (IOException e) {
            }

        } catch (RecordStoreFullException e) {
            reportStorageError("Account");
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
        return true;
    }



    public void sendPacket(XmlElement packet) {
        if (requestId != 1) {
            ChatMessage wrapper = parent;
            OutputStreamWriter streamWriter = null;
            String xml = null;
            String userXml = packet.toString();
            if (MainController.needsUtf8Encoding()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    streamWriter = new OutputStreamWriter(out, "UTF-8");
                    streamWriter.write(userXml);
                    streamWriter.flush();
                    xml = out.toString();
                } catch (Exception e) {
                } finally {
                    try {
                        if (streamWriter != null) {
                            streamWriter.close();
                        }
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }

            if (xml == null) {
                xml = userXml;
            }

            // Wrap the stanza in a BOSH body element and queue it on the parent
            synchronized (wrapper.items) {
                String request = new StringBuffer()
                .append("<body rid=\"")
                .append(++wrapper.requestId)
                .append("\" ")
                .append("sid=\"")
                .append(wrapper.sessionId)
                .append("\" ")
                .append("xmlns=\"")
                .append("http://jabber.org/protocol/httpbind")
                .append("\">")
                .append(xml)
                .append("</body>").toString();

                wrapper.addItem(request);
            }
        } else if (activeTransport == null) {
            items.addElement(packet);
            busy = false;
            if (account != null) {
                account.setWaiting(false);
            }
        } else {
            try {
                activeTransport.writeElement(packet);
            } catch (Exception e) {
                items.addElement(packet);
                busy = false;
                if (account != null) {
                    account.setWaiting(false);
                }
            }
        }
    }
}
