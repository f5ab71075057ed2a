package unnamed;

import com.nimbuzz.Nimbuzz;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Static fields (fonts, player, text cache, protocol names) are shared by every instance, so a
 * change made through one instance is seen by all.
 */
public class ChatMessage implements XmlListener, Runnable, PlayerListener, StateListener, ActionListener, ErrorListener {

    public static final int[] barColors;
    public static final char[] base64Alphabet;

    public static final Font largeFont;
    public static final Font smallFont3;
    public static final int[] displayHeights;
    public static final Font smallFont;
    public static final Font smallFont2;
    public static final Font boldFont;
    public static final Font largeFont2;

    private static MainController session;
    private static LruHashtable cache;
    private static StringBuffer logBuffer;
    private static int connectionState = 1;
    private static Player player;
    private static boolean mediaBusy;
    private static int pendingCount;
    private static int imageHeight;
    public static int barHeight;
    private static boolean initialized;
    private static boolean connected;


    public static boolean[] enabledFlags;
    private static boolean playing;

    public static int counter;
    public static String statusText;
    public static String lastError;
    public static String voiceFeatureV1   = "voice-v1";
    public static String voiceRpFeature;
    public static String currentResource;
    public static String lastRoom;
    public static String lastError2;
    public static String currentJid;
    public static String defaultLocale;
    public static String mobileClientName;

    private IqPacket currentStanza;
    private XmlElement currentElement;
    private RosterListener account;

    public long  timestamp;
    public String displayName;
    public String address;
    public String nickname;
    public String password2;
    public String sessionId;
    public String password;
    public String address2;
    public boolean autoLogin;
    public boolean busy;
    public int bytesReceived;
    public Vector items;

    private static int retryCount;
    private static int counter2;
    private static int[] indexes;
    public static int displayIndex;
    public static int headerHeight;
    public static int boldHeight;
    public static int boldBaseline;
    public static int boldLargeBaseline;

    private static int[] indexes2;


    public ChatMessage(boolean flag) {
        // This condition guards an empty block and has no effect.
        if (MainController.getInstance().getScreenWidth() <= 320 && MainController.getInstance().getScreenWidth() <= 320
                && (320 < MainController.getInstance().getScreenWidth() || MainController.getInstance().getScreenWidth() <= 128)
                && 320 >= MainController.getInstance().getScreenHeight() && MainController.getInstance().getScreenHeight() <= 128) {
        }
        // Only on this phone model are the layout metrics set, each to 3/4 of a font height, e.g.
        // a height of 16 gives 12. displayIndex is one less than that.
        if (MainController.getInstance().getPhoneModel() != null && MainController.getInstance().getPhoneModel().toLowerCase().startsWith("nokia6230i")) {
            boldHeight    = largeFont.getHeight() * 3 / 4;
            boldBaseline    = smallFont.getHeight() * 3 / 4;
            displayIndex    = smallFont2.getHeight() * 3 / 4 - 1 ;
            barHeight       = boldFont.getHeight() * 3 / 4;
            headerHeight    = largeFont2.getHeight() * 3 / 4;
            boldLargeBaseline   = smallFont3.getHeight() * 3 / 4;
        }
    }


    public void onConnectResult(int code) {
        // Codes 36 and 37 always retry the login; code 7 does so only when autoLogin is set. The
        // current panel is shown again in every case.
        if (code == 7 && autoLogin || code == 36 || code == 37) {
            this.loginWith(displayName, sessionId);
        }
        session.showCurrentPanel();
    }

    public void onLoginResult(int code) {
        // Same code rule as onConnectResult. The stanza id, when present, is stored in password
        // before the direct send.
        if (code == 7 && autoLogin || code == 36 || code == 37) {
            if (currentStanza != null)  {
                password = currentStanza.getAttribute("id");
            }
            sendDirect(address, nickname, password2, "nimbuzz");
        }
        session.showCurrentPanel();
    }

    /**
     * Only index 0 is handled. With autoLogin a login prompt is shown instead of answering the
     * invite at once.
     */
    public void onIndex(int i) {
        switch (i) {
            case 0: {
                session.cancelPolling();
                if (autoLogin) {
                    session.showPrompt(7, null, getText(TextResources.loginPrompt), this);
                } else {
                    answerInvite(true);
                }
                break;
            }
        }
    }

    public void onLevel(int i) {
        switch (i) {
            case 0: {
                session.cancelPolling();
                answerInvite(false);
                break;
            }
        }
    }

    /**
     * Mode 0 or 1 selects the long feature and client names, and mode 2 their short forms. Any
     * other mode leaves the names unchanged but still stores the mode and refreshes the settings.
     */
    private void applyProtocolMode(int mode) {
        counter = mode;
        switch (mode)
        {
            case 0:
            case 1: {
                voiceFeatureV1  = "voice-v1";
                lastRoom   = "nimbuzz-wap";
                currentJid  = "nimbuzz-windows";
                lastError2 = "nimbuzz-midp";
                currentResource = "groupchat-v1";
                voiceRpFeature = "voice-rp-v1";
                statusText  = "nimbuzz-web";
                defaultLocale = "nimbuzz-pc";
                mobileClientName = "nimbuzz-mobile";
                // In both branches lastError is lastError2 and currentResource joined by a space;
                // keep these in step when editing.
                lastError   = "nimbuzz-midp groupchat-v1";
                setStoreMode(1);
                break;
            }

            case 2: {
                voiceFeatureV1  = "v1";
                lastRoom   = "nwp";
                currentJid  = "nw";
                lastError2 = "nmp";
                currentResource = "gc1";
                voiceRpFeature = "vrp1";
                statusText  = "nwb";
                defaultLocale = "np";
                mobileClientName = "nm";
                lastError   = "nmp gc1";
                setStoreMode(2);
                break;
            }
        }
        session.refreshSettings();
    }

    /**
     * With no alert showing, only the system info sound plays. Otherwise the shared player is
     * started, and the playing flag stops it from being started a second time. Media errors are
     * ignored.
     */
    public void refreshDisplay() {
        try {
            if (MainController.getInstance().getCurrentAlert() == null) {
                AlertType.INFO.playSound(MainController.getInstance().getDisplay());
            } else if (player != null
                    && !ChatMessage.playing) {
                player.start();
                ChatMessage.playing = true;
            }
        } catch (MediaException exception) {
            // do nothing
        }
    }

    public void stopPlayback() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (MediaException exception) {
            // do nothing
        }
    }

    /**
     * Does nothing when there is no player or it offers no VolumeControl.
     */
    public void setVolume(int level) {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }

    public void reportProgress(int value) {
        if (account != null) {
            account.onProgress(value);
        }
    }

    public void reportStatus(int value) {
        if (account != null) {
            account.onStatus(value);
        }
    }

    /**
     * Both media callbacks clear mediaBusy; only normal completion also sets busy.
     */
    public void onMediaError(Exception error) {
        mediaBusy = false;
        if (account != null) {
            account.onFailure();
        }
    }

    private void onMediaFinished() {
        mediaBusy = false;
        busy = true;
        if (account != null) {
            account.onFinished();
        }
    }

    /**
     * Drops the flags and the item list and resets pendingCount to -1.
     */
    public void clearItems() {
        enabledFlags = null;
        pendingCount = -1;
        if (items != null) {
            items.removeAllElements();
            items = null;
        }
    }

    public void releasePlayer() {
        address2 = null;
        // The player is static, so releasing it here stops playback for every instance.
        if (player != null) {
            player.deallocate();
            player.close();
            player = null;
        }
    }

    /**
     * Allocates six flags on first use and reuses the array after that; every flag ends up true.
     */
    private void resetSentFlags() {
        if (ChatMessage.enabledFlags == null) {
            ChatMessage.enabledFlags = new boolean[6];
        }
        for (int i = 0; i < ChatMessage.enabledFlags.length; i++) {
            ChatMessage.enabledFlags[i] = true;
        }
    }

    /**
     * presenceType 0 keeps the default type, and an empty status or show is left out. The version
     * extension is added only for type 2 with a non-empty clientVersion.
     */
    public void sendPresence(int presenceType, String status, String show, int priority) {
        Presence presence = new Presence();
        if (presenceType != 0) {
            presence.setType(presenceType);
        }

        if (status != null && status.length() > 0) {
            presence.setStatus(status);
        }
        if (show != null && show.length() > 0) {
            presence.setShow(show);
        }
        presence.setPriority(priority);
        if (MainController.clientVersion != null  && MainController.clientVersion.length() > 0 && presenceType == 2) {
            presence.addExtension("0.9.5", MainController.clientVersion);
        }
        sendPacket(presence);
    }

    /**
     * The text is escaped before it is packed. A chat state is attached for a pending buddy or
     * when msg is set. An empty text is sent only to a pending buddy.
     */
    public void addChatItem(Contact3 personalBuddy, String text_msg, int subtype, boolean msg) {
        Message message = new Message(personalBuddy.getFullJid(), escapeXml(text_msg));
        message.setMessageType(2);
        if (personalBuddy.pending || msg) {
            message.setChatState(subtype);
        }
        if (text_msg != null && text_msg.length() > 0 || personalBuddy.pending) {
            sendPacket(message);
        }
    }

    // Base64 encoding with a line break after every 15 groups of four characters
    public static String encodeBase64(byte[] data) {
        // limit is length - 3, so the loop runs only while three whole bytes remain; empty input
        // returns "". For example, 4 bytes give one full group plus two characters and "==", 8
        // characters in all.
        int length = data.length;
        int limit = length - 3;
        int pos = 0;
        int lineGroups = 0;
        // The capacity of 1.5 times the input covers the 4/3 growth plus the line breaks.
        StringBuffer buf = new StringBuffer(data.length * 3 / 2);
        while (pos <= limit) {
            int bits = (data[pos] & 0xff) << 16 | (data[pos + 1] & 0xff) << 8 | data[pos + 2] & 0xff;
            buf.append(base64Alphabet[bits >> 18 & 0x3f]);
            buf.append(base64Alphabet[bits >> 12 & 0x3f]);
            buf.append(base64Alphabet[bits >> 6 & 0x3f]);
            buf.append(base64Alphabet[bits & 0x3f]);
            pos += 3;
            // The post-increment means the break comes after the 15th group, so each full line
            // holds 60 characters.
            if (lineGroups++ >= 14) {
                lineGroups = 0;
                buf.append("\r\n");
            }
        }
        // Two bytes left over give three characters and one '='; one byte gives two characters and
        // "==".
        if (pos == length - 2) {
            int bits = (data[pos] & 0xff) << 16 | (data[pos + 1] & 0xff) << 8;
            buf.append(base64Alphabet[bits >> 18 & 0x3f]);
            buf.append(base64Alphabet[bits >> 12 & 0x3f]);
            buf.append(base64Alphabet[bits >> 6 & 0x3f]);
            buf.append("=");
        } else if (pos == length - 1) {
            int bits = (data[pos] & 0xff) << 16;
            buf.append(base64Alphabet[bits >> 18 & 0x3f]);
            buf.append(base64Alphabet[bits >> 12 & 0x3f]);
            buf.append("==");
        }
        return buf.toString();
    }

    /**
     * Draws one horizontal line per color, stacked downward. A borderColor of -1 means no border;
     * otherwise a border line is drawn at y and the colors move down one row, so the total height
     * is Colors.length + 1.
     */
    public static void drawColorBars(Graphics g, int x, int y, int width,
            int space, int borderColor, int[] Colors) {
        if (borderColor != -1) {
            g.setColor(borderColor);
            g.drawLine(x, y, x + width - 1, y);
        }
        for (int i = 0; i < Colors.length; i++) {
            g.setColor(Colors[i]);
            if (borderColor != -1) {
                g.drawLine(x, 1 + (y + i), x + width - 1, y + i + 1);
            } else {
                g.drawLine(x, y + i, x + width - 1, y + i);
            }
        }
    }

    public static String getItemAffiliation(XmlElement child) {
        XmlElement element = child.getChild("item");
        if (element != null) {
            String s = element.getAttribute("affiliation");
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    public static String getItemRole(XmlElement child) {
        XmlElement element = child.getChild("item");
        if (element != null) {
            String s = element.getAttribute("role");
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    public static Image scaleImage(Image image, int scale) {
        if (image == null) {
            return null;
        }
        int height = image.getHeight();
        Image scaledImage = Image.createImage(image.getWidth() / scale, height);
        Graphics g2 = scaledImage.getGraphics();
        g2.drawImage(image, 0, 0, Graphics.TOP|Graphics.LEFT);
        return scaledImage;
    }

    public static String getGetUrl(IqPacket packet) {
        XmlElement element = packet.getChild("get");
        if (element != null) {
            return element.getAttribute("url");
        }
        return null;
    }

    /**
     * Returns "" rather than null when the data element or its text is missing.
     */
    public static String getDataText(IqPacket packet) {
        XmlElement element = packet.getChild("data");
        if (element != null) {
            String str = element.getText();
            if (str != null) {
                return str;
            }
        }
        return "";
    }

    /**
     * The attribute is parsed as an int and cut to char, so 65537 becomes 1. A missing element or
     * attribute gives 0, and non-numeric text throws NumberFormatException.
     */
    public static char getDataSeq(IqPacket packet) {
        XmlElement element = packet.getChild("data");
        if (element != null) {
            String str = element.getAttribute("seq");
            if (str != null) {
                return (char)Integer.parseInt(str);
            }
        }
        return 0;
    }

    /**
     * Returns the text after the last '_', e.g. "a_b_7" gives "7". With no id or no underscore it
     * returns null.
     */
    public static String getIdSuffix(IqPacket packet) {
        String id = packet.getAttribute("id");
        if (id != null) {
            int pos = id.lastIndexOf('_');
            if (pos != -1) {
                return id.substring(pos + 1);
            }
        }
        return null;
    }

    /**
     * Splits at the first '=', so a value may itself contain '='. For example, "1203=Back" with
     * key "1203" gives "Back"; a line with no '=' or another key gives null.
     */
    private static String extractValue(String key, String data) {
        int idx = data.indexOf("=");
        if (idx > -1 && !data.equals("")) {
            String k = data.substring(0, idx);
            String v = data.substring(idx + 1);
            if (k.equals(key)) {
                return v;
            }
        }
        return null;
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().equals("");
    }

    public static boolean isValidJid(String jid) {
        if (jid == null || jid.trim().equals("") || jid.trim().indexOf(" ") != -1
                || jid.indexOf("@") == -1) {
            return false;
        }
        String domain = jid.substring(jid.indexOf("@") + 1);
        if (domain != null && domain.indexOf("@") != -1
                || domain.indexOf(".") == -1) {
            return false;
        }
        return true;
    }

    /**
     * Joins with no separator. A null array gives null, and a null element is appended as "null".
     */
    public static String joinStrings(String[] elements) {
        if (elements != null) {
            StringBuffer buf = new StringBuffer();
            for (int idx = 0; idx < elements.length; idx++) {
                buf.append(elements[idx]);
            }
            return buf.toString();
        }
        return null;
    }

    /**
     * Returns the text for a numeric id, or null for ids below 1. A cached id is returned without
     * reading any file; otherwise the resource file is scanned for a "key=value" line. A missing
     * text returns "" and is not cached, so the file is read again on the next call.
     */
    public static String getText(int id) {
        if (id >= 1) {
            String msg = null;
            String key = String.valueOf(id);
            if (!cache.containsKey(key)) {
                String file = "/title.txt";
                logBuffer = new StringBuffer(256);
                // each resource file holds a block of 500 text ids
                if (id >= 1 && id <= 500) {
                    file = "/application.txt";
                } else if (id > 500 && id <= 1000) {
                    file = "/title.txt";
                } else if (id > 1000 && id <= 1500) {
                    file = "/command.txt";
                } else if (id > 1500 && id <= 2000) {
                    file = "/text_authorization.txt";
                } else if (id > 2000 && id <= 2500) {
                    file = "/text_nimbuzz.txt";
                } else if (id > 2500 && id <= 3000) {
                    file = "/text_chatfield.txt";
                } else if (id > 3000 && id <= 3500) {
                    file = "/text_chat.txt";
                } else if (id > 3500 && id <= 4000) {
                    file = "/text_chatrooms.txt";
                } else if (id > 4000 && id <= 4500) {
                    file = "/text_menu.txt";
                } else if (id > 4500 && id <= 5000) {
                    file = "/text_serverconnection.txt";
                } else if (id > 5000 && id <= 5500) {
                    file = "/text_settings.txt";
                } else if (id > 5500 && id <= 6000) {
                    file = "/text_contact.txt";
                } else if (id > 6000 && id <= 6500) {
                    file = "/text_info.txt";
                } else if (id > 6500 && id <= 7000) {
                    file = "/text_sendmessage.txt";
                } else if (id > 7000 && id <= 7500) {
                    file = "/text_buzz.txt";
                } else if (id > 7500 && id <= 8000) {
                    file = "/text_template.txt";
                } else if (id > 8000 && id <= 8500) {
                    file = "/text_templatelist.txt";
                } else if (id > 8500 && id <= 9000) {
                    file = "/text_messagelist.txt";
                } else if (id > 9000 && id <= 9500) {
                    file = "/text_message.txt";
                } else if (id > 9500 && id <= 10000) {
                    file = "/text_error.txt";
                } else if (id > 10000 && id <= 10500) {
                    file = "/text_groups.txt";
                } else if (id > 10500 && id <= 11000) {
                    file = "/text_testconnection.txt";
                } else if (id > 11000 && id <= 11500) {
                    file = "/text_profile.txt";
                } else if (id > 11500 && id <= 12000) {
                    file = "/text_searchcontacts.txt";
                } else if (id > 12000 && id <= 12500) {
                    file = "/text_phonelist.txt";
                } else if (id > 12500 && id <= 13000) {
                    file = "/text_file.txt";
                } else if (id > 13000 && id <= 13500) {
                    file = "/text_voicemail.txt";
                } else if (id > 13500 && id <= 14000) {
                    file = "/text_testaudio.txt";
                } else if (id > 14000 && id <= 14500) {
                    file = "/text_popupnotification.txt";
                } else if (id > 14500 && id <= 15000) {
                    file = "/text_popupdisconnection.txt";
                } else if (id > 15000 && id <= 15500) {
                    file = "/month.txt";
                } else if (id > 15500 && id <= 16000) {
                    file = "/emoticon.txt";
                }
                try {
                    new Object().getClass();
                    boolean found = false;
                    InputStream stream = Nimbuzz.openResource(file);
                    byte[] buffer = new byte[256];
                    int pos1;
                    // The file is read in 256-byte chunks, and a line may be cut across two
                    // chunks. The part after the last newline is carried in logBuffer and prefixed
                    // to the first line of the next chunk.
                    while (true) {
                        pos1 = stream.read(buffer, 0, buffer.length);
                        if (pos1 == -1) {
                            break;
                        }
                        // Bytes are decoded with the platform default encoding.
                        String tmp = new String(buffer, 0, pos1);
                        int pos2 = 0;
                        msg = null;
                        int pos3 = -1;
                        // Each complete line is tested as soon as it is found; the loop stops at
                        // the first match or when the chunk has no more newlines.
                        do {
                            pos3 = tmp.indexOf("\n", pos3 + 1);
                            if (pos3 == -1) {
                                break;
                            }
                            logBuffer.append(tmp.substring(pos2, pos3));
                            msg = extractValue(key, logBuffer.toString());
                            // A fresh buffer per line keeps one line's text from leaking into the
                            // next key test.
                            logBuffer = null;
                            logBuffer = new StringBuffer(256);
                            pos2 = pos3 + 1;
                        } while (msg == null);
                        logBuffer.append(tmp.substring(pos2, pos1));
                        if (msg != null) {
                            found = true;
                            break;
                        }
                    }

                    // The last line of a file without a trailing newline is only in logBuffer, so
                    // it gets one final test here.
                    if (!found) {
                        String fragment = logBuffer.toString();
                        if (fragment.length() > 0) {
                            msg = extractValue(key, fragment);
                        }
                    }
                    stream.close();
                    if (msg != null) {
                        try {
                            // Strips the '\r' left by CRLF line endings, then turns a literal
                            // backslash-n in the file into a real newline. An empty value makes
                            // charAt throw; the catch leaves it as it is and it is still cached.
                            if (msg.charAt(msg.length() - 1) == '\r') {
                                msg = msg.substring(0, msg.length() - 1);
                            }
                            msg = replaceAll(msg, "\\n", "\n");
                        } catch (Exception exception) {
                        }

                        // add message to cache
                        cache.putBounded(key, msg);
                    }
                } catch (Exception exception) {
                }

                // logBuffer is static and is dropped after every lookup.
                logBuffer = null;
                if (msg != null) {
                    return unescapeText(msg);
                }
                return "";
            }
            return unescapeText((String) cache.get(key));
        }
        return null;
    }

    private static void addVectorEntry(Vector vector, String text) {
        if (!text.equals("")) {
            vector.addElement(new ChatMessage(1, text, -1, -1));
        }
    }

    public static String mimeToExtension(String mimeType) {
        if (mimeType.equals("audio/amr") || !mimeType.equals("audio")) {
            return "amr";
        }
        return null;
    }

    /**
     * Gives false when the id attribute is missing.
     */
    public static boolean isLoginStanza(IqPacket packet) {
        if (packet.getAttribute("id") != null) {
            return packet.getAttribute("id").equals("Nimbuzz_Login");
        }
        return false;
    }

    public static boolean isSetOrGetStanza(IqPacket packet) {
        return packet.getAttribute("id").equals("Nimbuzz_PXS_Get")
                || packet.getAttribute("id").equals("Nimbuzz_PXS_Set");
    }

    public static boolean isInstantRoomStanza(IqPacket packet) {
        return packet.getAttribute("id").equals("Nimbuzz_InstantRoom");
    }

    public static boolean isUnreadBuzzStanza(IqPacket packet) {
        return packet.getAttribute("id").equals("Nimbuzz_UnreadBUZZ");
    }

    public static boolean isIpLocationStanza(IqPacket packet) {
        return packet.getAttribute("id").equals("Nimbuzz_IPLocation");
    }

    public static boolean isRegisterStanza(IqPacket packet) {
        return packet.getAttribute("id").equals("Nimbuzz_Register");
    }

    public static boolean isTransportRegStanza(IqPacket packet) {
        return packet.getAttribute("id").equals("Nimbuzz_TransportRegistration");
    }

    public static boolean isBuzzStanza(IqPacket packet) {
        return packet.getAttribute("id").equals("Nimbuzz_BUZZ");
    }

    public static boolean isRoomInfoStanza(IqPacket packet) {
        return packet.getAttribute("id").equals("Nimbuzz_RoomInfo");
    }


    public static boolean isVoicemailStanza(IqPacket packet) {
        return packet.getAttribute("id").equals("Nimbuzz_VM");
    }

    public static boolean isPhoneValidationStanza(IqPacket packet) {
        return packet.getAttribute("id").equals("Nimbuzz_PhoneNrValidation");
    }

    public boolean isNotDisconnected() {
        return bytesReceived != 5;
    }

    /**
     * A keyword with leading or trailing whitespace fails the trim-length test; otherwise it
     * matches by substring of the list.
     */
    private static boolean isEmoticonText(String keyword) {
        return keyword != null && keyword.trim().length() == keyword.length()
                && ":) ;) :D :( :P :@ :s :'( >:) :o :| :-) ;-) :d :-( :-P :p :-p :-@ >( :-s :S :-S ;( ;-( >:D :-o :O :-O :-| >) >D"
                .indexOf(keyword) != -1;
    }

    public static boolean isLongText(String keyword) {
        return keyword != null && keyword.length() > 8;
    }

    public boolean isPasteKey(int keyCode) {
        return keyCode == 62 || keyCode == 32;
    }

    public static boolean hasSessionInit(IqPacket packet) {
        return packet.getChild("si") != null;
    }

    public static boolean hasOpenTag(IqPacket packet) {
        return packet.getChild("open") != null;
    }

    public static boolean hasCloseTag(IqPacket packet) {
        return packet.getChild("close") != null;
    }

    public static boolean hasDataTag(IqPacket packet) {
        if (packet.getChild("data") == null) {
            return false;
        }
        return true;
    }

    /**
     * Text that arrives while no element is open is dropped.
     */
    public void onText(String text) {
        if (currentElement != null) {
            currentElement.appendText(text);
        }
    }

    private static void appendField(XmlElement parent, String name, String attrValue, String value) {
        XmlElement child1 = new XmlElement("field", null, null);
        child1.setAttribute(name, attrValue);
        XmlElement child2 = new XmlElement("value", null, null);
        child2.appendText(value);
        child1.addChild(child2);
        parent.addChild(child1);
    }

    /**
     * The field is left out entirely when value is null or empty; label is optional.
     */
    private static void appendLabeledField(XmlElement parent, String label, String varName, String value, String type) {
        if (value != null && !value.equals("")) {
            XmlElement child1 = new XmlElement("field", null, null);
            child1.setAttribute("type", type);
            child1.setAttribute("var", varName);
            if (label != null) {
                child1.setAttribute("label", label);
            }
            parent.addChild(child1);
            XmlElement child3 = new XmlElement("value", null, null);
            child3.appendText(value);
            child1.addChild(child3);
        }
    }

    /**
     * Collects consecutive ASCII digits from pos, e.g. ("ab123x", 2) gives "123". It returns ""
     * when there is no digit at pos or pos is past the end.
     */
    public static String readDigits(String text, int pos) {
        int offset = pos;
        StringBuffer buf = new StringBuffer();
        while (offset < text.length()) {
            char ch = text.charAt(offset);
            if (ch >= '0' && ch <= '9') {
                buf.append(ch);
                offset++;
            } else {
                break;
            }
        }
        return buf.toString();
    }

    /**
     * idx counts the children of the buzz element. An out-of-range index or a missing element
     * gives null.
     */
    public static String getBuzzBody(IqPacket packet, int idx) {
        XmlElement child = packet.getChild("buzz");
        if (child != null) {
            Vector v = child.getChildren();
            if (v != null && v.size() > idx) {
                XmlElement child2 = (XmlElement) v.elementAt(idx);
                if (child2 != null) {
                    XmlElement child3 = child2.getChild("body");
                    if (child3 != null) {
                        return child3.getText();
                    }
                }
            }
        }
        return null;
    }

    public static String getBuzzType(IqPacket packet, int idx) {
        XmlElement child = packet.getChild("buzz");
        if (child != null) {
            Vector v = child.getChildren();
            if (v != null && v.size() > idx) {
                XmlElement child2 = (XmlElement) v.elementAt(idx);
                if (child2 != null) {
                    XmlElement child3 = child2.getChild("x");
                    if (child3 != null) {
                        return child3.getAttribute("type");
                    }
                }
            }
        }
        return null;
    }
}
