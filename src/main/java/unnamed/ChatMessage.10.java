package unnamed;

import com.nimbuzz.Nimbuzz;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Static fields are shared by every instance, so the one player, the pending slot counter and the
 * enabled-slot flags are shared by all messages.
 */
public class ChatMessage implements XmlListener, Runnable, PlayerListener, StateListener, ActionListener, ErrorListener {
    public static final int[] PALETTE;
    public static final Font DEFAULT_FONT;
    public static final int[] HIGHLIGHT_PALETTE;
    public static final Font BOLD_FONT;
    public static final Font LARGE_FONT;
    public static final Font TITLE_FONT;
    private XmppConnection transport;
    private static MainController session;
    private static Player player;
    private static int mediaState;
    private static boolean mediaReady;
    private static int pendingCount;
    private static Vector sharedQueue;
    private static boolean storeLoaded;
    private static int[] cachedOffsets;
    private static int[] cachedWidths;
    private static boolean playing;
    public static boolean[] enabledFlags;
    public static int selectedIndex;
    public static String lastMessage;
    public static int messageCount;
    public static String headerText;
    public static String footerText;
    private XmlElement currentElement;
    private ChatMessage parent;
    private Image icon;
    private IqPacket currentStanza;
    private XmlListener owner;
    private ProgressListener display;
    private SelectionListener mediaListener;
    private RosterListener account;
    private QueueWorker backoff;
    private boolean aborted;
    private ChatMessage delegate;
    private XmppConnection activeTransport;
    private boolean closing;
    public Vector items;
    public String address;
    public String password2;
    public String address2;
    public String nickname;
    public boolean unread;
    public int recordId;
    public String displayName;
    public String password;
    public int duration;
    public String statusText;

    /**
     * Opens the store with create set to false, so a missing store throws and is swallowed along
     * with any delete failure. The caller gets no signal either way.
     */
    public static synchronized void deleteTemplate(ChatMessage chatmessage) {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("Nimbuzz_Templates", false);
            try {
                recordstore.deleteRecord(chatmessage.recordId);
            } finally {
                try {
                    if (recordstore != null)
                        recordstore.closeRecordStore();
                } catch (Exception exception1) {
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Same pattern as deleteTemplate: a missing store or a bad record id is silently ignored.
     */
    public static synchronized void deletePhoneListRecord(int i) {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("Nimbuzz_PhoneList", false);
            try {
                recordstore.deleteRecord(i);
            } finally {
                try {
                    if (recordstore != null)
                        recordstore.closeRecordStore();
                } catch (Exception exception1) {
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * The store is picked through openRecordStore(i, false), and j is the record id inside it.
     * Failures are swallowed.
     */
    public static synchronized void deleteFromStore(int i, int j) {
        try {
            RecordStore recordstore = openRecordStore(i, false);
            try {
                recordstore.deleteRecord(j);
            } finally {
                try {
                    if (recordstore != null)
                        recordstore.closeRecordStore();
                } catch (Exception exception1) {
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Fetches address over HTTP and passes the reply to the login form. A code of -1 (unknown) is
     * handled like 200.
     */
    public void run() {
        try {
            HttpConnection httpconnection = (HttpConnection) Connector.open(address);
            InputStream inputstream = httpconnection.openInputStream();
            try {
                switch (httpconnection.getResponseCode()) {
                case 200:
                case -1:
                    String s = "";
                    byte abyte0[] = new byte[255];
                    int count;
                    // Each chunk of up to 255 bytes is trimmed on its own before it is appended.
                    while ((count = inputstream.read(abyte0)) != -1)
                        s = (new StringBuffer()).append(s).append((new String(abyte0, 0, count)).trim()).toString();
                    if (XmppConnection.getLoginForm(transport) != null)
                        if (s.startsWith("<result>")) {
                            // "<result>" is 8 characters and "</result>" is 9, so
                            // "<result>ok</result>" yields "ok".
                            String s1 = s.substring(8, s.length() - 9);
                            XmppConnection.getLoginForm(transport).handleResult(s1);
                        } else if (s.startsWith("<error>")) {
                            // "<error>" is 7 characters and "</error>" is 8, so "<error>x</error>"
                            // yields "x".
                            String s2 = s.substring(7, s.length() - 8);
                            XmppConnection.getLoginForm(transport).handleError(s2);
                        }
                    break;

                default:
                    if (XmppConnection.getLoginForm(transport) != null)
                        XmppConnection.getLoginForm(transport).handleFailure(httpconnection.getResponseMessage());
                    break;
                }
            } finally {
                // The stream is closed here; the connection itself is not.
                if (inputstream != null)
                    inputstream.close();
            }
        } catch (SecurityException securityexception) {
            XmppConnection.getLoginForm(transport).handleFailure(null);
        } catch (IOException ioexception) {
            if (XmppConnection.getLoginForm(transport) != null)
                XmppConnection.getLoginForm(transport).handleFailure(ioexception.getMessage());
        } catch (OutOfMemoryError outofmemoryerror) {
            MainController.runGarbageCollection();
        }
    }

    /**
     * POSTs s as XML to the URL held in chatmessage.password. Any reply other than 400/403/404 is
     * parsed with the message's owner as the listener.
     */
    public static void postXml(ChatMessage chatmessage, String s) {
        String statusText = chatmessage.statusText;
        try {
            HttpConnection httpconnection = (HttpConnection) Connector.open(chatmessage.password);
            InputStreamReader inputstreamreader = null;
            InputStream inputstream = null;
            try {
                httpconnection.setRequestMethod("POST");
                httpconnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                httpconnection.setRequestProperty("Connection", "close");
                OutputStream outputstream = httpconnection.openOutputStream();
                outputstream.write(s.getBytes());
                outputstream.flush();
                outputstream.close();
                // The sent-byte count is reported only after the body has been written and
                // flushed.
                if (chatmessage.delegate != null)
                    chatmessage.delegate.addSentBytes(s.getBytes().length);
                switch (httpconnection.getResponseCode()) {
                default:
                    inputstream = httpconnection.openInputStream();
                    inputstreamreader = new InputStreamReader(inputstream);
                    Feedback feedback = new Feedback(chatmessage.owner);
                    feedback.parse(inputstreamreader);
                    break;

                // For these codes the body is not read. The backoff is told through onException
                // with a null cause.
                case 403:
                case 404:
                case 400:
                    chatmessage.aborted = false;
                    chatmessage.backoff.onException((Exception) null);
                    break;
                }
            } finally {
                if (inputstreamreader != null)
                    inputstreamreader.close();
                if (inputstream != null)
                    inputstream.close();
                httpconnection.close();
            }
        } catch (SecurityException securityexception) {
            MainController.getText().showDialog(33, null, getText(ContactListScreen.TEXT_ERROR_TITLE), getText(ContactListScreen.TEXT_CONNECTION_DENIED), MainController.getText(), null);
        } catch (IOException ioexception) {
            // aborted is cleared on every I/O failure. A pending close goes to onException and
            // clears the closing flag; otherwise the failure goes to onError.
            chatmessage.aborted = false;
            if (chatmessage.closing) {
                chatmessage.closing = false;
                chatmessage.backoff.onException(ioexception);
            } else {
                chatmessage.backoff.onError(ioexception);
            }
        }
    }

    /**
     * player is static, so starting playback stops and releases whatever any instance was playing.
     */
    public void startPlayback(String id) {
        if (playing)
            stopPlayback();
        if (player != null)
            releasePlayer();

        String protocol = MainController.getText().getAudioExtension();
        String vrLocator = "/" + id + "." + protocol;
        String contentType = MainController.getText().getAudioContentType();
        if (vrLocator != null) {
            try {
                player = Manager.createPlayer(Nimbuzz.getResourceStream(vrLocator), contentType);
                player.addPlayerListener(this);
                player.realize();
                // A failed prefetch is ignored. The realized player is kept and address2 is still
                // set.
                try {
                    player.prefetch();
                } catch (Exception e) {
                }
                // address2 is set only after the player was created and realized.
                this.address2 = id;
            } catch (MediaException e) {
            } catch (IOException ex) {
            }
        }
    }

    /**
     * The "From" line appears only when address is non-empty and the resolved name is not blank.
     * Voice messages add a second line with duration in seconds and password2.
     */
    public String getDisplayText() {
        String s = "";
        if (address != null && !address.equals("")) {
            s = getContactName();
            if (!isBlank(s))
                s = (new StringBuffer()).append(getText(ContactListScreen.TEXT_FROM)).append(" ").append(s).toString();
        }
        if (nickname == null || !nickname.equals("voicemessage"))
            return s;
        else
            return (new StringBuffer()).append(s).append("\n").append(duration).append(" s - ").append(password2).toString();
    }

    public String getContactName() {
        String s = address;
        // A bare id without "@" is looked up under the app's domain, e.g. "bob" becomes "bob@"
        // plus MainController.getDomain().
        if (s.indexOf("@") == -1)
            s = (new StringBuffer()).append(s).append("@").append(MainController.getDomain()).toString();
        Contact3 contact = MainController.getText().getContact(s);
        // Falls back to the raw address when no contact matches.
        return contact != null ? contact.label : address;
    }

    public Contact3 findContact(String s) {
        Contact3 contact = session.getContact(address);
        if (contact == null) {
            String s1 = (new StringBuffer()).append(s.replace('@', '%')).append("@msn.").append(MainController.getDomain()).toString();
            contact = session.getContact(s1);
            if (contact == null) {
                s1 = (new StringBuffer()).append(s.replace('@', '%')).append("@live.").append(MainController.getDomain()).toString();
                contact = session.getContact(s1);
                if (contact == null) {
                    s1 = (new StringBuffer()).append(s.replace('@', '%')).append("@gtalk.").append(MainController.getDomain()).toString();
                    contact = session.getContact(s1);
                }
            }
        }
        return contact;
    }

    public static String truncateWithSuffix(Font font, int i, String s) {
        String s1;
        if (font.stringWidth(s) > i) {
            System.out.println("ADD SUFFIX");
            int j = font.stringWidth("...");
            // The width of "..." is reserved first, so the first wrapped line plus the suffix fits
            // within i.
            String as[] = wrapText(s, font, i - j, i - j, false);
            s1 = (new StringBuffer()).append(as[0]).append("...").toString();
        } else {
            s1 = s;
        }
        return s1;
    }

    /**
     * Adds s2 to the s-separated list s1 unless it is already present. appendIfAbsent(",", "a,b",
     * "c") gives "a,b,c", and an empty list gives just "c". Presence is a plain substring test, so
     * "b" counts as present in "ab".
     */
    public static String appendIfAbsent(String s, String s1, String s2) {
        String s3;
        if (s1.indexOf(s2) == -1) {
            if (s1.length() != 0)
                s3 = (new StringBuffer()).append(s1).append(s).append(s2).toString();
            else
                s3 = s2;
        } else {
            s3 = s1;
        }
        return s3;
    }

    /**
     * Removes s2 and one adjacent separator s from list s1. In the middle the separator after it
     * goes: (",", "a,b,c", "b") gives "a,c". At the end the separator before it goes: (",", "a,b",
     * "b") gives "a". At the start the separator after it goes: (",", "a,b", "a") gives "b".
     */
    public static String removeSubstring(String s, String s1, String s2) {
        String s3;
        int i = s1.indexOf(s2);
        if (i != -1)
            if (s1.length() != s2.length()) {
                if (i != 0) {
                    if (i != s1.length() - s2.length())
                        s3 = (new StringBuffer()).append(s1.substring(0, i)).append(s1.substring(s.length() + i + s2.length())).toString();
                    else
                        s3 = s1.substring(0, (s1.length() - s2.length()) - s.length());
                } else {
                    s3 = s1.substring(s.length() + s2.length());
                }
            } else {
                s3 = "";
            }
        else
            s3 = s1;
        return s3;
    }

    private static String replaceAll(String s, String s1, String s2) {
        // After each replacement the search resumes one character past where s2 was inserted.
        for (int i = 0; (i = s.indexOf(s1, i)) != -1; i++) {
            StringBuffer stringbuffer = new StringBuffer(s1.length() + s2.length());
            String s3 = s.substring(0, i);
            if (!s3.equals(""))
                stringbuffer.append(s3);
            stringbuffer.append(s2);
            String s4 = s.substring(i + s1.length());
            if (!s4.equals(""))
                stringbuffer.append(s4);
            s = stringbuffer.toString();
        }

        return s;
    }

    /**
     * Splits s on its first two '-' and s1 on its first ':'. ("1-2-3", "4:5") gives {1, 2, 3, 4,
     * 5}. A blank argument, a missing separator, or a non-numeric part such as "3-4" or "5:6"
     * gives null.
     */
    public static int[] parseDateTime(String s, String s1) {
        try {
            if (!isBlank(s) && !isBlank(s1)) {
                int ai[] = new int[5];
                int i = s.indexOf("-");
                if (i != -1) {
                    int j = s.indexOf("-", i + 1);
                    if (j != -1) {
                        int k = s1.indexOf(":");
                        if (k != -1) {
                            ai[0] = Integer.parseInt(s.substring(0, i));
                            ai[1] = Integer.parseInt(s.substring(i + 1, j));
                            ai[2] = Integer.parseInt(s.substring(j + 1));
                            ai[3] = Integer.parseInt(s1.substring(0, k));
                            ai[4] = Integer.parseInt(s1.substring(k + 1));
                            return ai;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            return null;
        }
        return null;
    }

    public static String getValidateCode(IqPacket iqpacket) {
        try {
            XmlElement xmlelement = iqpacket.getChild("validate");
            if (xmlelement != null) {
                xmlelement = xmlelement.getChild("p");
                if (xmlelement != null)
                    return xmlelement.getText();
            }
        } catch (Exception exception) {
            return null;
        }
        return null;
    }

    public static String getCorrectValue(IqPacket iqpacket) {
        try {
            XmlElement xmlelement = iqpacket.getChild("correct");
            if (xmlelement != null) {
                xmlelement = xmlelement.getChild("n");
                if (xmlelement != null)
                    return xmlelement.getText();
            }
        } catch (Exception exception) {
            return null;
        }
        return null;
    }

    public static String getDescriptiveUrl(IqPacket iqpacket) {
        try {
            XmlElement xmlelement = iqpacket.getChild("vm");
            if (xmlelement != null) {
                xmlelement = xmlelement.getChild("version");
                if (xmlelement != null)
                    return xmlelement.getChild("descriptive_url").getText();
            }
        } catch (Exception exception) {
            return null;
        }
        return null;
    }

    /**
     * Returns "major.minor.build". If any of the three children is missing, the caught exception
     * makes the result null.
     */
    public static String getVersionString(IqPacket iqpacket) {
        try {
            XmlElement xmlelement = iqpacket.getChild("vm");
            if (xmlelement != null) {
                xmlelement = xmlelement.getChild("version");
                if (xmlelement != null) {
                    XmlElement xmlelement1 = xmlelement.getChild("major");
                    XmlElement xmlelement2 = xmlelement.getChild("minor");
                    XmlElement xmlelement3 = xmlelement.getChild("build");
                    return (new StringBuffer()).append(xmlelement1.getText()).append(".").append(xmlelement2.getText()).append(".").append(xmlelement3.getText()).toString();
                }
            }
        } catch (Exception exception) {
            return null;
        }
        return null;
    }

    public static String getPhone(IqPacket iqpacket) {
        try {
            XmlElement xmlelement = iqpacket.getChild("rp");
            if (xmlelement != null)
                return xmlelement.getAttribute("phone");
        } catch (Exception exception) {
            return null;
        }
        return null;
    }

    public static String getResponse(IqPacket iqpacket) {
        try {
            XmlElement xmlelement = iqpacket.getChild("rp");
            if (xmlelement != null)
                return xmlelement.getAttribute("response");
        } catch (Exception exception) {
            return null;
        }
        return null;
    }

    public static boolean isCallback(IqPacket iqpacket) {
        try {
            XmlElement xmlelement = iqpacket.getChild("rp");
            if (xmlelement != null) {
                String s = xmlelement.getAttribute("callback");
                if (s != null && s.equals("true"))
                    return true;
            }
        } catch (Exception exception) {
            return false;
        }
        return false;
    }

    public static boolean isDirect(IqPacket iqpacket) {
        try {
            XmlElement xmlelement = iqpacket.getChild("rp");
            if (xmlelement != null) {
                String s = xmlelement.getAttribute("direct");
                if (s != null && s.equals("true"))
                    return true;
            }
        } catch (Exception exception) {
            return false;
        }
        return false;
    }

    public static boolean isLongDistance(IqPacket iqpacket) {
        try {
            XmlElement xmlelement = iqpacket.getChild("rp");
            if (xmlelement != null) {
                String s = xmlelement.getAttribute("longdistance");
                if (s != null && s.equals("true"))
                    return true;
            }
        } catch (Exception exception) {
            return false;
        }
        return false;
    }

    public static boolean isRegistered(IqPacket iqpacket) {
        try {
            XmlElement xmlelement = iqpacket.getQuery();
            if (xmlelement != null) {
                XmlElement xmlelement1 = xmlelement.getChild("registered");
                if (xmlelement1 != null)
                    return true;
            }
        } catch (Exception exception) {
            return false;
        }
        return false;
    }

    public static int getMaxConferenceParticipants(IqPacket iqpacket) {
        try {
            XmlElement xmlelement = iqpacket.getChild("rp");
            if (xmlelement != null) {
                xmlelement = xmlelement.getChild("maxConferenceParticipants");
                if (xmlelement != null) {
                    // Missing elements and non-numeric text both give -1.
                    int i = Integer.parseInt(xmlelement.getText());
                    return i;
                }
            }
        } catch (Exception exception) {
            return -1;
        }
        return -1;
    }

    /**
     * Unlike the rp getters this has no try, so non-numeric count text throws
     * NumberFormatException to the caller. A missing element gives 0.
     */
    public static int getSetCount(IqPacket iqpacket) {
        XmlElement xmlelement = iqpacket.getQuery();
        if (xmlelement != null) {
            XmlElement xmlelement1 = xmlelement.getChild("set");
            if (xmlelement1 != null) {
                XmlElement xmlelement2 = xmlelement1.getChild("count");
                if (xmlelement2 != null) {
                    int i = Integer.parseInt(xmlelement2.getText());
                    return i;
                }
            }
        }
        return 0;
    }

    public static String getHash(IqPacket iqpacket) {
        XmlElement xmlelement = iqpacket.getQuery();
        if (xmlelement != null) {
            XmlElement xmlelement1 = xmlelement.getChild("hash");
            if (xmlelement1 != null) {
                String s = xmlelement1.getText();
                return s;
            }
        }
        return null;
    }

    public static String getErrorText(IqPacket iqpacket) {
        XmlElement xmlelement = iqpacket.getChild("error");
        if (xmlelement != null) {
            XmlElement xmlelement1 = xmlelement.getChild("text");
            if (xmlelement1 != null) {
                String s = xmlelement1.getText();
                return s;
            }
        }
        return null;
    }

    /**
     * A non-numeric code attribute throws to the caller. A missing error element or attribute
     * gives -1.
     */
    public static int getErrorCode(XmlElement xmlelement) {
        xmlelement = xmlelement.getChild("error");
        if (xmlelement != null) {
            String s = xmlelement.getAttribute("code");
            if (s != null)
                return Integer.parseInt(s);
        }
        return -1;
    }

    /**
     * Maps cancel, continue, modify, auth and wait to 1 to 5. An unknown or missing type gives -1.
     */
    public static int getErrorType(XmlElement xmlelement) {
        xmlelement = xmlelement.getChild("error");
        if (xmlelement != null) {
            String s = xmlelement.getAttribute("type");
            if (s != null)
                if (s.equals("cancel"))
                    return 1;
                else if (s.equals("continue"))
                    return 2;
                else if (s.equals("modify"))
                    return 3;
                else if (s.equals("auth"))
                    return 4;
                else if (s.equals("wait"))
                    return 5;
        }
        return -1;
    }

    /**
     * Only the first child of the error element is checked. Unknown, missing or empty conditions
     * give 1, not -1, so 1 is the catch-all.
     */
    public static int getErrorCondition(XmlElement xmlelement) {
        XmlElement xmlelement1 = xmlelement.getChild("error");
        if (xmlelement1 != null) {
            Vector vector = xmlelement1.getChildren();
            if (vector != null && vector.size() > 0) {
                String s = ((XmlElement) vector.elementAt(0)).getTagName();
                if (s.equals("service-unavailable"))
                    return 2;
                if (s.equals("recipient-unavailable"))
                    return 3;
                if (s.equals("resource-constraint"))
                    return 4;
                if (s.equals("not-acceptable"))
                    return 5;
                if (s.equals("registration-required"))
                    return 6;
                if (s.equals("not-authorized"))
                    return 7;
                if (s.equals("conflict"))
                    return 8;
                if (s.equals("forbidden"))
                    return 9;
                if (s.equals("item-not-found"))
                    return 10;
                if (s.equals("not-allowed"))
                    return 11;
                if (s.equals("jid-malformed"))
                    return 12;
            }
        }
        return 1;
    }

    /**
     * True only for this fixed id, presence type 1, condition 7 (not-authorized) and an x child
     * that holds a password element.
     */
    public static boolean isReservedRoomPrompt(Presence presence) {
        boolean flag = false;
        String s = presence.getAttribute("id");
        if (s != null && s.equals("Nimbuzz_EnterReservedRoom"))
            flag = true;
        if (flag && presence.getType() == 1) {
            int i = getErrorCondition(presence);
            if (i == 7) {
                XmlElement xmlelement = presence.getChild("x");
                if (xmlelement != null && xmlelement.getChild("password") != null)
                    return true;
            }
        }
        return false;
    }

    /**
     * Only audio/midi and audio/amr can pass. The type must also have some protocol other than
     * "capture"; a type available only for capture, or with no protocols, gives false.
     */
    public static boolean isPlaybackSupported(String s) {
        try {
            boolean flag = false;
            if (s.equals("audio/midi")) {
                String as[] = Manager.getSupportedContentTypes(null);
                if (as != null) {
                    for (int i = 0; i < as.length; i++) {
                        if (!as[i].equals("audio/midi"))
                            continue;
                        flag = true;
                        break;
                    }

                }
            } else if (s.equals("audio/amr"))
                flag = isAmrSupported(null);
            if (flag) {
                String as1[] = Manager.getSupportedProtocols(s);
                if (as1 != null && as1.length > 0) {
                    for (int j = 0; j < as1.length; j++)
                        if (!as1[j].equals("capture"))
                            return true;

                } else {
                    return false;
                }
            } else {
                return flag;
            }
        } catch (RuntimeException runtimeexception) {
        }
        return false;
    }

    /**
     * With s null, types for all protocols are checked. An exact "audio/amr" wins. A generic
     * "audio" entry counts only if no audio/amr was found, and it then becomes the content type
     * whatever s is.
     */
    private static boolean isAmrSupported(String s) {
        String as[] = Manager.getSupportedContentTypes(s);
        boolean flag = false;
        boolean flag1 = false;
        if (as != null) {
            for (int i = 0; i < as.length; i++) {
                if (!as[i].equals("audio")) {
                    if (as[i].equals("audio/amr")) {
                        flag1 = true;
                        // The content type is set to audio/amr only when checking for capture.
                        if (s != null && s.equals("capture"))
                            MainController.getText().setContentType(as[i]);
                        break;
                    }
                } else {
                    flag = true;
                }
            }

            if (!flag1 && flag) {
                flag1 = true;
                MainController.getText().setContentType("audio");
            }
        }
        return flag1;
    }

    /**
     * Picks a slot in 0..5, so enabledFlags needs at least six entries. It starts after
     * pendingCount and wraps to 0 once pendingCount reaches 5. A disabled slot is skipped by
     * scanning forward cyclically; if every slot is disabled, the chosen one is kept anyway.
     */
    private int addToQueue(int i, String s) {
        int j = 0;
        if (pendingCount < 5)
            j = pendingCount + 1;
        if (!enabledFlags[j]) {
            boolean flag = false;
            int k = j + 1;
            if (k > 5)
                k = 0;
            while (!flag && k != j) {
                if (!enabledFlags[k]) {
                    k++;
                    if (k > 5)
                        k = 0;
                } else {
                    j = k;
                    flag = true;
                }
            }
        }
        NameKey namekey = new NameKey(this, i, s);
        // A null list or an equal key already queued gives -1 and leaves pendingCount and the
        // flags unchanged.
        if (items == null || items.contains(namekey))
            return -1;
        namekey.flags = j;
        items.addElement(namekey);
        pendingCount = j;
        // The used slot is marked disabled so later calls move past it, e.g. pendingCount 5 with
        // slot 0 disabled and slot 2 enabled gives 2.
        enabledFlags[pendingCount] = false;
        return pendingCount;
    }
}
