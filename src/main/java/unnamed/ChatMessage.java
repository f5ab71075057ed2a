package unnamed;

import com.nimbuzz.Nimbuzz;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Instances of this class fill several roles. One is an HTTP-binding session that queues request
 * bodies in items and tracks rid and sid. Another is a text or image segment built by
 * parseKeywords and wrapText. A third is a search result.
 *
 * One chat message (ids, body, names, date and time) plus static helpers for text wrapping, XML
 * escaping, gradients, images, camera encodings and record stores.
 *
 * Builds the client's outgoing XMPP stanzas (iq, message, presence) and hands each to sendPacket;
 * most iq ids are fixed strings that replies are matched against.
 *
 * Each loader opens its store without creating it. A missing store yields null, not a default
 * object.
 *
 * Static fields are shared by every instance, so the one player, the pending slot counter and the
 * enabled-slot flags are shared by all messages.
 *
 * Instance fields describe one item. The static members inspect XMPP stanzas and validate user
 * input.
 *
 * Static fields (fonts, player, text cache, protocol names) are shared by every instance, so a
 * change made through one instance is seen by all.
 *
 * Besides its listener roles, this class builds IQ stanzas and hands them to sendPacket. Each
 * request goes to a service subdomain of MainController.getDomain(), for example "saf." plus the
 * domain. Every request of one kind carries the same fixed id, so replies to repeated calls cannot
 * be told apart by id.
 */
public class ChatMessage implements XmlListener, Runnable, PlayerListener, MenuEventListener, StatusDialogListener, ErrorListener {

    // Light and dark variants of the same six theme colours
    public static final int[] lightSlotColors;
    public static final char[] base64Alphabet;
    public static final Font mediumPlainFont;
    public static final Font largeBoldFont;
    public static final int[] darkSlotColors;
    public static final Font mediumBoldFont;
    public static final Font smallPlainFont;
    public static final Font smallBoldFont;
    public static final Font largePlainFont;
    public static final Font defaultFont;
    private Connection transport;
    private static FifoHashtable textCache;
    private static StringBuffer lineBuffer;
    private static MainController session;
    private static Hashtable iconCache;
    public static String webClientId;
    public static String midpClientId;
    private static Player player;
    private static int lastColorSlot;
    private static Vector smileyTokens;
    private static boolean errorsMuted;
    private static boolean playing;
    public static int smallPlainBaseline;
    public static int protocolMode;
    public static int smallBoldBaseline;
    public static boolean[] freeColorSlots;
    public static String baseFeatureList;
    public static String voiceFeatureV1   = "voice-v1";
    public static String voiceRpFeature;
    public static String groupchatFeatureV1;
    public static String wapClientId;
    public static String windowsClientId;
    public static String pcClientId;
    public static String mobileClientId;
    public static int largePlainBaseline;
    public static int mediumPlainBaseline;
    public static int mediumBoldBaseline;
    public static int largeBoldBaseline;
    private static boolean mediaBusy;
    private static int reconnectCount;
    private static int iconCacheLimit;
    private static String[] monthNames;
    private static int rosterHashSeq;
    // mode 2 uses the abbreviated roster tag names
    private static int tagNameMode = 1;
    /**
     * Cached gradients, rebuilt when the requested length changes. trackGradient serves drawTrack,
     * barGradient serves drawBar and drawHorizontalBar, and greyBarGradient and orangeBarGradient serve the
     * grey and orange bars of drawGradientBar.
     */
    private static int[] trackGradient;
    private static int[] barGradient;
    private static int[] greyBarGradient;
    private static int[] orangeBarGradient;
    private Timer keepAliveTimer;
    private Image waitIcon;
    private IqPacket callRequest;
    private XmlElement currentElement; // current parsing node
    private NotificationListener notificationView;
    private ServerStanzaListener stanzaListener;
    private SessionListener sessionListener;
    private boolean pollingActive;
    private Connection activeTransport;
    private boolean closing;
    private ChatMessage httpBinding;
    private QueueWorker stanzaWorker;
    private XmlListener parseListener;
    private ChatMessage boundSession;
    /**
     * loadRecords stores the record's hidden flag here.
     */
    public boolean autoLogin;
    public Vector items;
    /***********************************/
    /** Time of the message as HH:MM. **/
    /***********************************/
    public String address;
    /**
     * parseVoicemailList stores the date and time of a voice message here.
     */
    /***********************************/
    /** Date of the message as        **/
    /** DD-MM-YYYY.                   **/
    /***********************************/
    public String dateText;
    public String textOrName;
    /**
     * parseVoicemailList stores the tags field here.
     */
    /***********************************/
    /** Raw timestamp string given to **/
    /** the constructor.              **/
    /***********************************/
    public String nickname;
    public String sessionId;
    /**
     * True until a session response carrying an authid has been handled.
     */
    public boolean busy;
    /**
     * For a session this is the rid. For a segment it holds the kind: 1 for text, 2 for image.
     */
    public int requestId;
    public String displayName;
    public String body;
    public String password;
    /**
     * Voice message length. loadRecords also puts here the length stored with a type 3 record.
     */
    // polling interval in milliseconds
    public int duration;
    public long timestamp;
    /**
     * loadRecords stores the record type here.
     */
    public int bytesReceived;
    public int recordId;
    public int status;
    public String fileInfo;

	static
	{
		wapClientId = "nimbuzz-wap";
		windowsClientId = "nimbuzz-windows";
		midpClientId = "nimbuzz-midp";
		groupchatFeatureV1 = "groupchat-v1";
		voiceRpFeature = "voice-rp-v1";
		webClientId = "nimbuzz-web";
		pcClientId = "nimbuzz-pc";
		mobileClientId = "nimbuzz-mobile";
		baseFeatureList = "nimbuzz-midp groupchat-v1";
		// These are the 64 base64 symbols, in order, so that a 6-bit value indexes its character
		// directly.
		base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
		textCache = new FifoHashtable();
		mediumPlainFont = Font.getDefaultFont();
		mediumBoldFont = Font.getFont(mediumPlainFont.getFace(), Font.STYLE_BOLD, mediumPlainFont.getSize());
		smallPlainFont = Font.getFont(mediumPlainFont.getFace(), mediumPlainFont.getStyle(), Font.SIZE_SMALL);
		smallBoldFont = Font.getFont(mediumPlainFont.getFace(), Font.STYLE_BOLD, Font.SIZE_SMALL);
		largePlainFont = Font.getFont(mediumPlainFont.getFace(), mediumPlainFont.getStyle(), Font.SIZE_LARGE);
		largeBoldFont = Font.getFont(mediumPlainFont.getFace(), Font.STYLE_BOLD, Font.SIZE_LARGE);
		trackGradient = null;
		barGradient = null;
		greyBarGradient = null;
		orangeBarGradient = null;
		// Baselines are read once, when the class loads, and cached for drawing.
		mediumPlainBaseline = mediumPlainFont.getBaselinePosition();
		mediumBoldBaseline = mediumBoldFont.getBaselinePosition();
		smallPlainBaseline = smallPlainFont.getBaselinePosition();
		smallBoldBaseline = smallBoldFont.getBaselinePosition();
		largePlainBaseline = largePlainFont.getBaselinePosition();
		largeBoldBaseline = largeBoldFont.getBaselinePosition();
		iconCacheLimit = 10;
		// -1: no colour slot taken yet, so assignSlot takes slot 0 first.
		lastColorSlot = -1;
		lightSlotColors = new int[]{3368601, 6723840, 10066329, 26367, 10040217, 6736896};
		darkSlotColors = new int[]{13158, 3368448, 3355443, 13260, 6697830, 3381504};
		defaultFont = mediumPlainFont;
	}

    /**
     * An empty record, filled field by field (loadByteCount).
     */
    public ChatMessage() {
    }

    /**
     * A copy whose fields copyMessage sets one by one.
     */
    public ChatMessage(boolean unusedFirst, boolean unusedSecond) {
    }

    /**
     * A colour-slot table: senderColor and clearItems build and drop its state.
     */
    public ChatMessage(boolean unusedFirst, boolean unusedSecond, boolean unusedThird) {
    }

    /**
     * One plain text line, kept in textOrName.
     */
    public ChatMessage(String text) {
        textOrName = text;
    }

    /**
     * A line made of segments; requestId 2 marks it as wrapped by wrapText(Font, int).
     */
    public ChatMessage(Vector segments) {
        requestId = 2;
        items = segments;
    }

    /**
     * A custom-content set: the set id and its StoredRecord list.
     */
    public ChatMessage(int setId, Vector contents) {
        requestId = setId;
        items = contents;
    }

    /**
     * The stored custom content, with the latest set id and content id.
     */
    public ChatMessage(Vector contents, int lastId, int lastVersion) {
        items = contents;
        requestId = lastId;
        recordId = lastVersion;
    }

    /**
     * A template: the fields saveTemplate writes, and its record id.
     */
    public ChatMessage(String from, String subject, int recId) {
        address = from;
        sessionId = subject;
        recordId = recId;
    }

    /**
     * A search result: the user name is its label, the jid its address.
     */
    public ChatMessage(String username, String fullname, String jid) {
        password = username;
        displayName = fullname;
        body = jid;
    }

    /**
     * A segment of a parsed text: kind 1 is text, kind 2 an emoticon.
     */
    public ChatMessage(int kind, String text, int emoticon, int position) {
        requestId = kind;
        nickname = text;
        recordId = emoticon;
        bytesReceived = position;
    }

    /**
     * The stored account, in the order saveAccount writes it.
     */
    public ChatMessage(String nickname, String password, String body, boolean autoLogin) {
        this.nickname = nickname;
        this.password = password;
        this.body = body;
        this.autoLogin = autoLogin;
        // As a session it queues here the stanzas sent while its TCP stream is not open.
        items = new Vector();
    }

    /**
     * A new account, with the e-mail address given at registration.
     */
    public ChatMessage(String nickname, String password, String body, String email, boolean autoLogin) {
        this(nickname, password, body, autoLogin);
        address = email;
    }

    /**
     * A message that carries an id (buzz, audio), kept in password.
     */
    public ChatMessage(int requestId, String body, String displayName, String nickname, String id, boolean busy) {
        this(requestId, body, displayName, nickname, busy);
        if (id != null) {
            password = id;
        }
    }

    /**
     * A stored record, as loadRecords reads it; the counter goes to status.
     */
    public ChatMessage(int requestId, String body, String displayName, String nickname, String id, boolean busy, int count) {
        this(requestId, body, displayName, nickname, id, busy);
        status = count;
    }

    /**
     * A file or voice message: its name, size and description.
     */
    public ChatMessage(String name, boolean busy, String displayName, String size, String text) {
        textOrName = name;
        this.busy = busy;
        this.displayName = displayName;
        fileInfo = size;
        body = text;
    }

    /**
     * A file record to send again, with its time stamp.
     */
    public ChatMessage(String name, boolean busy, String displayName, long timestamp, String text) {
        this(name, busy, displayName, (String) null, text);
        this.timestamp = timestamp;
    }

    /**
     * The chat of a room.
     */
    public ChatMessage(ChatRoom room) {
    }

    /**
     * The primary resource of a roster contact.
     */
    public ChatMessage(RosterItem contact) {
    }

    /**
     * One resource of a roster contact, matched by its name in textOrName.
     */
    public ChatMessage(RosterItem contact, String resource) {
        textOrName = resource;
    }

    /**
     * True when this resource of a roster contact has the given name (compared as findResource
     * does).
     */
    public boolean matchesResource(String resource) {
        return textOrName.equals(resource);
    }

    /**
     * The helper of a phone-book entry.
     */
    public ChatMessage(Contact phoneEntry) {
    }

    /**
     * An HTTP GET of address whose reply run() hands to the connection's login form.
     */
    public ChatMessage(Connection connection, String url) {
        transport = connection;
        address = url;
    }

	/**
	 * Sends a stream-initiation file-transfer offer to the given recipients,
	 * optionally tagged as a voice message with its duration.
	 */
	public void sendFileOffer(RosterItem[] recipients, String fileName, String fileSize,
			String description, String streamId, boolean isVoiceMessage, long duration) {
		// The sender comes from the static session, which must be set before this is called.
		String from = session.getJid();

		IqPacket iq = new IqPacket();
		iq.setAttribute("type", "set");
		iq.setAttribute("to", "saf." + MainController.getDomain());
		iq.setAttribute("from", from);
		// The id embeds streamId, so offers with different stream ids carry different stanza ids.
		iq.setAttribute("id", "Nimbuzz_FT_StreamInitiation_" + streamId);

		XmlElement siElem = new XmlElement("si", null, null);
		siElem.setAttribute("xmlns", "http://jabber.org/protocol/si");
		siElem.setAttribute("id", streamId);
		siElem.setAttribute("profile", "http://jabber.org/protocol/si/profile/file-transfer");

		// The suffix check is case-sensitive, so ".AMR" gets no mime-type. A null file name also
		// skips it.
		if (fileName != null && fileName.endsWith(".amr")) {
			siElem.setAttribute("mime-type", "audio/amr");
		}

		iq.addChild(siElem);

		XmlElement addressesElem = new XmlElement("addresses", null, null);
		addressesElem.setAttribute("xmlns", "http://jabber.org/protocol/address");
		siElem.addChild(addressesElem);

		// Each recipient gets one address element. An empty array still sends an empty addresses
		// element.
		for(int i = 0; i < recipients.length; i++) {
			XmlElement addr = new XmlElement("address", null, null);
			addr.setAttribute("type", "to");
			addr.setAttribute("jid", recipients[i].jid);
			addressesElem.addChild(addr);
		}

		XmlElement fileElem = new XmlElement("file", null, null);
		fileElem.setAttribute("xmlns", "http://jabber.org/protocol/si/profile/file-transfer");
		fileElem.setAttribute("name", fileName);
		fileElem.setAttribute("size", fileSize);
		siElem.addChild(fileElem);

		// A null description leaves out the desc element entirely.
		if (description != null) {
			String escaped = escapeXml(description);
			XmlElement descElem = new XmlElement("desc", null, null);
			descElem.appendText(escaped);
			fileElem.addChild(descElem);
		}

		// The voice tags form is nested inside the file element, not the feature element. Its
		// duration value is the output of formatSeconds.
		if (isVoiceMessage) {
			XmlElement xElem = new XmlElement("x", null, null);
			xElem.setAttribute("xmlns", "jabber:x:data");
			xElem.setAttribute("type", "result");
			fileElem.addChild(xElem);

			XmlElement tagsField = new XmlElement("field", null, null);
			tagsField.setAttribute("var", "tags");
			xElem.addChild(tagsField);

			XmlElement tagValue = new XmlElement("value", null, null);
			tagValue.appendText("voicemessage");
			tagsField.addChild(tagValue);

			XmlElement durField = new XmlElement("field", null, null);
			durField.setAttribute("var", "duration");
			xElem.addChild(durField);

			XmlElement durValue = new XmlElement("value", null, null);
			durValue.appendText(formatSeconds(duration));
			durField.addChild(durValue);
		}

		XmlElement featureElem = new XmlElement("feature", null, null);
		featureElem.setAttribute("xmlns", "http://jabber.org/protocol/feature-neg");
		siElem.addChild(featureElem);

		XmlElement xForm = new XmlElement("x", null, null);
		xForm.setAttribute("xmlns", "jabber:x:data");
		xForm.setAttribute("type", "form");
		featureElem.addChild(xForm);

		XmlElement streamMethodField = new XmlElement("field", null, null);
		streamMethodField.setAttribute("var", "stream-method");
		streamMethodField.setAttribute("type", "list-multi");
		xForm.addChild(streamMethodField);

		XmlElement optElem = new XmlElement("option", null, null);
		streamMethodField.addChild(optElem);

		XmlElement valElem = new XmlElement("value", null, null);
		// This is the only stream-method option offered, so the recipient's answer can only choose
		// in-band bytestreams.
		valElem.appendText("http://jabber.org/protocol/ibb");
		optElem.addChild(valElem);

		sendPacket(iq);
	}


    /**
     * Dispatches an incoming stanza: IQ packets, messages and presences go to the session, the
     * roster or the listeners; stream features and compression replies drive the connection setup.
     */
    public void handlePacket(XmlElement element) {
        try {
            if (element instanceof IqPacket) {
                IqPacket iq = (IqPacket) element;
                switch (iq.getType()) {
                    case 3:
                        if (!isRosterResult(iq)) {
                            if (isRpResult(iq)) {
                                String rpAnswer = getResponse(iq);
                                if (isMaxConference(iq)) {
                                    session.getPresence().maxParticipants = getMaxConferenceParticipants(iq);
                                }
                                if (rpAnswer == null) break;
                                if (rpAnswer.equals("accept")) {
                                    if (stanzaListener != null) {
                                        stanzaListener.onStanzaReceived(iq, 3);
                                    }
                                } else if (rpAnswer.equals("cancel")) {
                                    String cancelInitiator = getRpInitiator(iq);
                                    if (cancelInitiator != null && !cancelInitiator.toLowerCase().equals(session.getUserJid().toLowerCase()) && iq.getId() != null && !iq.getId().equals(password)) {
                                        session.cancelPolling();
                                        address = null;
                                        session.handleCancel(cancelInitiator, getRpInitiatorType(iq));
                                    }
                                    session.showCurrentPanel();
                                    // The own call request was cancelled: the call cannot be placed.
                                    if (cancelInitiator != null && cancelInitiator.toLowerCase().equals(session.getUserJid().toLowerCase())) {
                                        session.showCallCancelled();
                                    }
                                }
                            } else if (isFileTransferStanza(iq)) {
                                session.handleIq(iq, 3);
                            } else if (isCustomContent(iq)) {
                                session.handleStanza(element, 3);
                            } else if (isServiceDiscovery(iq)) {
                                if (stanzaListener != null) {
                                    stanzaListener.onStanzaReceived(element, 3);
                                }
                            } else if (isFtPacketData(iq)) {
                                if (stanzaListener != null) {
                                    stanzaListener.onStanzaReceived(element, 3);
                                }
                            } else if (isBannedUsersList(iq) || isNonModeratorUsersList(iq) || isUsersToBanList(iq) || isUsersToKickList(iq)) {
                                if (stanzaListener != null) {
                                    stanzaListener.onStanzaReceived(element, 3);
                                }

                            } else if (isLoginStanza(iq)) {
                                if (keepAliveTimer != null) {
                                    keepAliveTimer.cancel();
                                }
                                keepAliveTimer = new Timer();
                                keepAliveTimer.schedule(new KeepAliveTask(this, null), 80000, 80000);
                                if (requestId == 1 && activeTransport != null) {
                                    try {
                                        while (items.size() > 0) {
                                            activeTransport.writeElement((XmlElement) items.elementAt(0));
                                            items.removeElementAt(0);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (stanzaListener != null) {
                                    stanzaListener.onStanzaReceived(element, 3);
                                }
                            } else if (stanzaListener != null) {
                                stanzaListener.onStanzaReceived(element, 3);
                            }
                        } else {
                            RosterItem[] contacts = parseRosterItems(iq);
                            if (sessionListener != null) {
                                sessionListener.onContactsAdded(contacts);
                            }
                        }
                        break;
                    case 4:
                        if (isCustomContent(iq)) {
                            session.handleStanza(element, 4);
                        } else if (isFileTransferStanza(iq)) {
                            session.handleIq(iq, 4);
                        } else if (stanzaListener != null) {
                            stanzaListener.onStanzaReceived(element, 4);
                        }
                        break;
                    case 1:
                        XmlElement queryElem = iq.getQuery();
                        String ns;
                        boolean queryMatches = queryElem != null && (ns = queryElem.getAttribute("xmlns")) != null && ns.equals("jabber:iq:version");
                        if (queryMatches) {
                            String from = iq.getFrom();
                            String id = iq.getId();

                            IqPacket packet = new IqPacket();
                            packet.setAttribute("id", id);
                            packet.setAttribute("type", "result");
                            packet.setAttribute("to", from);

                            queryElem = new XmlElement("query", null, null);
                            queryElem.setAttribute("xmlns", "jabber:iq:version");

                            XmlElement nameElem = new XmlElement("name", queryElem, null);
                            nameElem.appendText("Nimbuzz MIDP");

                            XmlElement versionElem = new XmlElement("version", queryElem, null);
                            versionElem.appendText(Nimbuzz.getVersion() + " "
                                    + Nimbuzz.getBrand()
                                    + "_" + Nimbuzz.getModel());

                            queryElem.addChild(nameElem);
                            queryElem.addChild(versionElem);
                            packet.addChild(queryElem);

                            sendPacket(packet);
                            break;
                        }
                        queryMatches = false;
                        try {
                            queryElem = iq.getChild("query");
                            if (queryElem != null) {
                                queryMatches = (ns = queryElem.getAttribute("xmlns")) != null && ns.equals("http://jabber.org/protocol/disco#info");
                            }
                        } catch (Exception e) {
                            queryMatches = false;
                        }
                        if (queryMatches) {
                            String from = iq.getFrom();
                            String id = iq.getId();
                            String appVer = Nimbuzz.getVersion();
                            if (appVer == null || appVer.length() == 0) {
                                appVer = "0.0.0";
                            }
                            IqPacket packet = new IqPacket();
                            packet.setAttribute("id", id);
                            packet.setAttribute("type", "result");
                            packet.setAttribute("to", from);

                            queryElem = new XmlElement("query", null, null);
                            queryElem.setAttribute("xmlns", "http://jabber.org/protocol/disco#info");

                            XmlElement identity = new XmlElement("identity", null, null);
                            identity.setAttribute("category", "client");
                            identity.setAttribute("type", "phone");
                            queryElem.addChild(identity);

                            XmlElement feature = new XmlElement("feature", null, null);
                            feature.setAttribute("var", "http://jabber.org/protocol/disco#info");
                            queryElem.addChild(feature);

                            feature = new XmlElement("feature", null, null);
                            feature.setAttribute("var", "http://jabber.org/protocol/ibb");
                            queryElem.addChild(feature);
                            packet.addChild(queryElem);

                            XmlElement x = new XmlElement("x", null, null);
                            x.setAttribute("type", "result");
                            x.setAttribute("xmlns", "jabber:x:data");
                            queryElem.addChild(x);

                            XmlElement field = new XmlElement("field", null, null);
                            field.setAttribute("var", "FORM_TYPE");
                            field.setAttribute("type", "hidden");
                            x.addChild(field);

                            XmlElement value = new XmlElement("value", null, null);
                            value.appendText("http://www.nimbuzz.com/en/protocol/clientversion");
                            field.addChild(value);

                            String locale = Nimbuzz.getLanguage();
                            String version[] = splitString(appVer, '.');

                            appendField(x, "label", "branch", "J2ME");
                            appendField(x, "label", "brand", Nimbuzz.getBrand());
                            appendField(x, "label", "model", Nimbuzz.getModel());

                            appendField(x, "label", "major", version[0]);
                            appendField(x, "label", "minor", version[1]);
                            appendField(x, "label", "build", version[2]);
                            appendField(x, "label", "language", locale);

                            sendPacket(packet);
                            break;
                        }
                        break;
                    case 2:
                        if (!isRosterResult(iq)) {
                            boolean isRpSet;
                            XmlElement rpElem;
                            isRpSet = iq.getAttribute("type").equals("set") && (rpElem = iq.getChild("rp")) != null ? rpElem.getAttribute("xmlns").equals("http://nimbuzz.com/protocol/rp") : false;
                            if (isRpSet) {
                                callRequest = iq;
                                if (isLongDistance(callRequest)) {
                                    autoLogin = isLongDistance(callRequest);
                                    dateText = callRequest.getAttribute("id");
                                    address = getRpInitiator(callRequest);
                                    nickname = getRpInitiatorType(callRequest);
                                    session.showDialog(7, null, getText(RosterScreen.pendingText), this);
                                    return;
                                }
                                String callerPhone = getPhone(callRequest);
                                autoLogin = isLongDistance(callRequest);
                                dateText = callRequest.getAttribute("id");
                                String initiator = getRpInitiator(callRequest);
                                nickname = getRpInitiatorType(callRequest);
                                closing = isDirect(callRequest);
                                if (isCallback(callRequest)) {
                                    session.showDialog(3, null, getText(RosterScreen.callbackText), this);
                                } else if (callerPhone != null) {
                                    if (session.getSettings().incomingCallDialog) {
                                        showIncoming(callerPhone, initiator);
                                        return;
                                    }
                                    body = callerPhone;
                                    sessionId = initiator;

                                    RosterItem contact;
                                    if (nickname == null || !nickname.equals("widget")) {
                                        contact = findContact(sessionId);
                                    } else {
                                        contact = new RosterItem(initiator, null, null, null, 0, null);
                                    }

                                    if (contact != null) {
                                        if (!closing) {
                                            session.showDialog(36, contact, formatMessage(RosterScreen.acceptPrompt, callerPhone), this);
                                        } else {
                                            session.showDialog(37, contact, formatMessage(RosterScreen.acceptPrompt, callerPhone), this);
                                        }
                                    }
                                } else if (address == null && initiator != null) {
                                    pollingActive = false;
                                    address = initiator;
                                    RosterItem contact;
                                    if (nickname == null || !nickname.equals("widget")) {
                                        contact = findContact(address);
                                    } else {
                                        contact = new RosterItem(initiator, null, null, null, 0, null);
                                    }
                                    if (contact != null) {
                                        ListScreen listScreen = session.getActiveItem();
                                        MenuItem menu = MenuItem.create(0, contact.label + "\n\n" + " " + getText(RosterScreen.requestPrompt), this, listScreen, getText(RosterScreen.okLabel), getText(RosterScreen.laterLabel), getText(RosterScreen.declineLabel), null);
                                        session.showMenu(menu);
                                        session.showPanel(4);
                                    } else {
                                        if (callRequest != null) {
                                            password = callRequest.getAttribute("id");
                                        }
                                        rejectCallRequest(address, nickname, dateText, "nimbuzz");
                                    }
                                }
                            } else {
                                boolean isRosterX;
                                XmlElement rosterxElem = iq.getChild("x");
                                isRosterX = rosterxElem != null ? rosterxElem.getAttribute("xmlns").equals("http://jabber.org/protocol/rosterx") : false;
                                if (!isRosterX) {
                                    if (isStreamRejectSet(iq)) {
                                        if (stanzaListener != null) {
                                            stanzaListener.onStanzaReceived(iq, 4);
                                        }
                                    } else if (hasOpenTag(iq) || hasDataTag(iq) || hasCloseTag(iq) || hasSessionInit(iq)) {
                                        if (stanzaListener != null) {
                                            stanzaListener.onStanzaReceived(iq, 2);
                                        }
                                    }
                                } else {
                                    Vector rosterItems = null;
                                    String from = iq.getFrom();
                                    XmlElement child = iq.getChild("x");
                                    if (child != null && child.getAttribute("xmlns").equals("http://jabber.org/protocol/rosterx")) {
                                        rosterItems = child.getChildren();
                                    }
                                    if (rosterItems != null) {
                                        handleRosterPush(null, from, rosterItems);
                                    }
                                }
                            }
                        } else {
                            RosterItem[] contacts = parseRosterItems(iq);
                            if (sessionListener != null) {
                                sessionListener.onRosterPush(contacts);
                            }
                        }
                        break;
                }
            } else if (element instanceof MessageStanza) {
                MessageStanza message = (MessageStanza) element;
                String body = message.getBody();
                RosterItem contact = null;
                String from = message.getFrom();
                String delayStamp = message.getDelayStamp();
                if (message.getMessageType() == 3) {
                    int pos = from.indexOf("/");
                    if (pos != -1) {
                        String nick = from.substring(pos + 1);
                        // A room nickname is the member's user name on this domain.
                        String jid = nick + "@" + MainController.getDomain();

                        contact = session.findContact(jid);
                        if (contact == null) {
                            contact = new RosterItem(jid, nick, null, null, 0, null);
                        }
                    }
                } else {
                    contact = session.findContact(from);
                    if (contact == null) {
                        contact = new RosterItem(from, null, null, null, 0, null);
                    }
                }
                XmlElement child = message.getChild("nick");
                boolean hasNick = child != null;
                if (hasNick) {
                    if (contact != null) {
                        String nickname = null;
                        child = message.getChild("nick");
                        if (child != null) {
                            nickname = child.getText();
                        }
                        if (nickname != null) {
                            contact.setNick(nickname);
                            session.onContactChanged(contact);
                            session.getCurrentPanel().refreshContact(contact);
                        }
                    }
                } else {
                    boolean isRosterX = false;
                    child = message.getChild("x");
                    if (child != null) {
                        isRosterX = child.getAttribute("xmlns").equals("http://jabber.org/protocol/rosterx");
                    }
                    if (!isRosterX) {
                        boolean isBuzzStatus = false;
                        child = message.getChild("buzz");
                        if (child != null) {
                            isBuzzStatus = child.getAttribute("xmlns").equals("http://nimbuzz.com/protocol/buzz-status");
                        }
                        if (!isBuzzStatus) {
                            boolean isRoomInvite = false;
                            child = message.getChild("x");
                            if (child != null) {
                                isRoomInvite = child.getChild("invite") != null;
                            }
                            if (!isRoomInvite) {
                                boolean taggedVoiceMessage = false;
                                if (isFileTransfer(message)) {
                                    XmlElement fileForm = message.getChild("file").getChild("x");
                                    if (fileForm != null) {
                                        Hashtable fields = parseFields(fileForm);
                                        if (fields != null) {
                                            String value = (String) fields.get("tags");
                                            if (value != null && value.toLowerCase().equals("voicemessage")) {
                                                taggedVoiceMessage = true;
                                            }
                                        }
                                    }
                                }
                                if (taggedVoiceMessage) {
                                    session.handleVoiceMessage(message);
                                } else if (isFileTransfer(message)) {
                                    session.handleFileOffer(message);
                                } else {
                                    boolean isVoicemailNotice = false;
                                    child = message.getChild("voicemail");
                                    if (child != null) {
                                        isVoicemailNotice = child.getAttribute("xmlns").equals("http://nimbuzz.com/protocol/voicemail");
                                    }
                                    if (isVoicemailNotice) {
                                        return;
                                    }
                                    switch (message.getMessageType()) {
                                        case 1:
                                            if (contact != null) {
                                                int chatState = message.getChatState();
                                                if (chatState != -1) {
                                                    boolean hasChatState;
                                                    if (chatState != -1) {
                                                        hasChatState = true;
                                                    } else {
                                                        hasChatState = false;
                                                    }
                                                    contact.sendsChatStates = hasChatState;
                                                    session.applyChatMessage(contact, null, null, chatState);
                                                } else if (body != null && body.length() > 0) {
                                                    addRecord(1, new ChatMessage(0, contact.jid, contact.label, delayStamp, false), body);
                                                    if (notificationView != null) {
                                                        notificationView.onNotification(1);
                                                        session.showPanel(3);
                                                    }
                                                }
                                            }
                                            break;
                                        case 6:
                                            String audioStamp = message.getDelayStamp();
                                            String audioId = message.getXId();
                                            String text = message.getBody();
                                            RosterItem audioSender = session.findContact(message.getFrom());
                                            if (audioSender != null) {
                                                ChatMessage audio = new ChatMessage(0, audioSender.jid, audioSender.label, audioStamp, audioId, false);
                                                String dur = message.getXType();
                                                if (dur != null) {
                                                    audio.duration = session.parseDuration(dur);
                                                }
                                                addRecord(3, audio, text);
                                                session.getCurrentPanel().onNotification(6);
                                                session.showPanel(6);
                                            }
                                            break;
                                        case 3:
                                            if (contact != null && !session.getUserJid().toLowerCase().startsWith(contact.jid.toLowerCase())) {
                                                String sender = getSenderName(message);
                                                Object item = session.getChatsScreen().findItemByName(sender);
                                                if (item != null) {
                                                    session.applyGroupMessage(item, contact, body, delayStamp);
                                                    if (body != null && body.length() > 0) {
                                                        if (notificationView != null) {
                                                            notificationView.onNotification(3);
                                                        }
                                                        session.showPanel(2);
                                                    }
                                                }
                                            }
                                            break;
                                        case 2:
                                            if (contact != null) {
                                                String name = RosterItem.extractResource(from);
                                                if (name != null) {
                                                    contact.setResource(name);
                                                }
                                                int chatState = message.getChatState();
                                                contact.sendsChatStates = chatState != -1;
                                                session.applyChatMessage(contact, body, delayStamp, chatState);
                                                if (body != null && body.length() > 0) {
                                                    if (notificationView != null) {
                                                        notificationView.onNotification(2);
                                                    }
                                                    session.showPanel(2);
                                                }
                                            }
                                            break;
                                        case 5:
                                            if (body != null && !body.equals("") && (message.getErrorCode() != 406 || getErrorType(message) != 3 || getErrorCondition(message) != 5)) {
                                                session.showUndelivered(body, true, true);
                                            }
                                            break;
                                    }
                                }
                            } else {
                                String inviteFrom = null;
                                child = message.getChild("x");
                                if (child != null) {
                                    child = child.getChild("invite");
                                    if (child != null) {
                                        inviteFrom = child.getAttribute("from");
                                    }
                                }
                                RosterItem roomInviter = session.findContact(inviteFrom);
                                if (roomInviter != null) {
                                    String inviteRoom = getSenderName(message);
                                    enterRoom(inviteRoom, session.getAccount().nickname, true, null);

                                    String groupName;
                                    groupName = inviteFrom.substring(0, inviteFrom.indexOf("@"));
                                    BuddyGroup roomGroup = new BuddyGroup(groupName);
                                    roomGroup.name = inviteRoom;
                                    roomGroup.inviterJid = inviteFrom;
                                    session.addRosterGroup(roomGroup);
                                    session.getChatsScreen().appendTaggedIfSet(roomGroup, "GROUP", formatMessage(RosterScreen.groupInvite, roomInviter.label));
                                }
                            }
                        } else {
                            child = message.getChild("buzz");
                            String buzzId = child == null ? null : child.getAttribute("id");
                            if (buzzId != null) {
                                Vector buzzHistory = loadRecords(3, false);
                                if (buzzHistory != null) {
                                    for (int i = 0; i < buzzHistory.size(); i++) {
                                        ChatMessage buzzRecord = (ChatMessage) buzzHistory.elementAt(i);
                                        if (buzzRecord.password.equals(buzzId)) {
                                            markRecordRead(3, buzzRecord.requestId, true);
                                            session.getCurrentPanel().reset();
                                            session.setBusy(false);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Vector rosterItems = null;
                        child = message.getChild("x");
                        if (child != null && child.getAttribute("xmlns").equals("http://jabber.org/protocol/rosterx")) {
                            rosterItems = child.getChildren();
                        }
                        if (rosterItems != null) {
                            handleRosterPush(contact, from, rosterItems);
                        }
                    }
                }
            } else if (element instanceof Presence) {
                Presence presence = (Presence) element;
                if (presence.getType() == 1 && stanzaListener != null) {
                    stanzaListener.onStanzaReceived(presence, presence.getType());
                }
                if (sessionListener != null) {
                    sessionListener.onPresence(presence);
                }
            } else if (element.getTagName().equals("stream:features")) {
                if (protocolMode == 0) {
                    // stream compression negotiation is switched off
                    if (false) {
                        String methods[] = null;
                        boolean compression = false;
                        XmlElement child = element.getChild("compression");
                        if (child != null) {
                            Vector methodElems = child.getChildrenNamed("method");
                            if (methodElems != null) {
                                methods = new String[methodElems.size()];
                                for (int i = 0; i < methods.length; i++) {
                                    methods[i] = ((XmlElement) methodElems.elementAt(i)).getText();
                                }
                            }
                        }
                        if (methods != null) {
                            for (int i = 0; i < methods.length; i++) {
                                if (methods[i].toLowerCase().equals("nm1")) {
                                    compression = true;
                                    break;
                                }
                            }
                        }
                        if (compression) {
                            XmlElement compress = new XmlElement("compress", null, null);
                            compress.setAttribute("xmlns", "http://jabber.org/protocol/compress");

                            XmlElement methodElem = new XmlElement("method", null, null);
                            methodElem.appendText("nm1");
                            compress.addChild(methodElem);
                            sendPacket(compress);
                        } else {
                            applyProtocolMode(1);
                            startSignIn();
                        }
                    } else {
                        applyProtocolMode(1);
                        startSignIn();
                    }
                }
            } else {
                boolean isCompress = false;
                String ns = element.getAttribute("xmlns");
                if (ns != null) {
                    isCompress = ns.equals("http://jabber.org/protocol/compress");
                }
                if (isCompress) {
                    String tagName = element.getTagName();
                    boolean isCompressed = false;
                    if (tagName != null) {
                        isCompressed = tagName.equals("compressed");
                    }
                    if (isCompressed) {
                        applyProtocolMode(2);
                        new ConnectThread(this, null).start(this);
                    } else {
                        applyProtocolMode(1);
                        startSignIn();
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            MainController.runGarbageCollection();
        } catch (Exception e) {
            // a stanza that cannot be handled is dropped
        }
    }


    public void sendVersionCheck() {
        String appVersion = Nimbuzz.getVersion();
        if (appVersion == null || appVersion.length() == 0) {
            appVersion = "0.0.0";
        }

        String vmBrand = Nimbuzz.getBrand();
        String vmModel = Nimbuzz.getModel();
        IqPacket data = new IqPacket();
        data.setAttribute("to", "update." + MainController.getDomain());
        data.setAttribute("type", "get");
        data.setAttribute("id", "Nimbuzz_VM");
        XmlElement xml = new XmlElement("vm", null, null);
        xml.setAttribute("xmlns", "http://nimbuzz.com/protocol/versionmanagement");
        xml.setAttribute("type", "short");
        data.addChild(xml);
        // vm keeps the root so that version can later be attached beside variant; parent moves
        // down as each level is filled. The result is vm > variant > (branch, brand, model) and vm
        // > version > (major, minor, build).
        XmlElement vm = xml;
        XmlElement parent = xml;
        xml = new XmlElement("variant", null, null);
        parent.addChild(xml);
        parent = xml;
        xml = new XmlElement("branch", null, null);
        xml.appendText("J2ME");
        parent.addChild(xml);
        xml = new XmlElement("brand", null, null);
        xml.appendText(vmBrand);
        parent.addChild(xml);
        xml = new XmlElement("model", null, null);
        xml.appendText(vmModel);
        parent.addChild(xml);
        xml = new XmlElement("version", null, null);
        vm.addChild(xml);
        parent = xml;
        // major, minor and build read versionParts[0..2], so the version must split into at least three
        // parts; the "0.0.0" fallback above gives exactly three for a null or empty version.
        String[] versionParts = splitString(appVersion, '.');
        xml = new XmlElement("major", null, null);
        xml.appendText(versionParts[0]);
        parent.addChild(xml);
        xml = new XmlElement("minor", null, null);
        xml.appendText(versionParts[1]);
        parent.addChild(xml);
        xml = new XmlElement("build", null, null);
        xml.appendText(versionParts[2]);
        parent.addChild(xml);
        sendPacket(data);
    }

    public void registerTransport(String transport, String username, String password) {
        IqPacket data = new IqPacket();
        data.setAttribute("to", transport);
        data.setAttribute("type", "set");
        data.setAttribute("id", "Nimbuzz_TransportRegistration");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        data.addChild(query);
        String usernameVarname, passwordVarname;
        // The MSN transport expects user/pass element names; every other transport gets
        // username/password.
        if (!transport.equals("msn." + MainController.getDomain())) {
            usernameVarname = "username";
            passwordVarname = "password";
        } else {
            usernameVarname = "user";
            passwordVarname = "pass";
        }
        XmlElement xml = new XmlElement(usernameVarname, null, null);
        xml.appendText(escapeXml(username));
        query.addChild(xml);
        xml = new XmlElement(passwordVarname, null, null);
        xml.appendText(escapeXml(password));
        query.addChild(xml);
        sendPacket(data);
    }

    /**
     * Only the first two name/value pairs of attributes are used, so it needs at least two; the
     * reason, when given, is nested inside item rather than beside it.
     */
    private static IqPacket buildMucAdminItem(String room, String id, String[][] attributes, String reason) {
        IqPacket data = new IqPacket();
        // The room name is lowercased and escaped before the conference host is appended, e.g.
        // "Lobby" becomes lobby@conference. plus the domain.
        data.setAttribute("to", escapeXml(room.toLowerCase()) + "@" + "conference." + MainController.getDomain());
        data.setAttribute("id", id);
        data.setAttribute("type", "set");

        XmlElement xml = new XmlElement("query", null, null);
        xml.setAttribute("xmlns", "http://jabber.org/protocol/muc#admin");
        data.addChild(xml);
        XmlElement parent = xml;
        xml = new XmlElement("item", null, null);
        xml.setAttribute(attributes[0][0], attributes[0][1]);
        xml.setAttribute(attributes[1][0], attributes[1][1]);
        parent.addChild(xml);
        if (reason != null) {
            parent = xml;
            xml = new XmlElement("reason", null, null);
            xml.appendText(reason);
            parent.addChild(xml);
        }

        return data;
    }

    /**
     * The item carries one filter attribute, for example affiliation with a value, which selects
     * the matching occupants.
     */
    public static IqPacket buildMucItemQuery(String room, String id, String filterType, String filterValue) {
        IqPacket data = new IqPacket();
        data.setAttribute("to", escapeXml(room.toLowerCase()) + "@" + "conference." + MainController.getDomain());
        data.setAttribute("id", id);
        data.setAttribute("type", "get");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "http://jabber.org/protocol/muc#admin");
        data.addChild(query);
        XmlElement xml = new XmlElement("item", null, null);
        xml.setAttribute(filterType, filterValue);
        query.addChild(xml);
        return data;
    }

    /**
     * An empty submitted data form asks the room service to create the room with its default
     * configuration.
     */
    public void createInstantRoom(String room) {
        IqPacket data = new IqPacket();
        data.setAttribute("to", escapeXml(room.toLowerCase()) + "@" + "conference." + MainController.getDomain());
        data.setAttribute("id", "Nimbuzz_InstantRoom");
        data.setAttribute("type", "set");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");
        data.addChild(query);
        XmlElement xml = new XmlElement("x", null, null);
        xml.setAttribute("xmlns", "jabber:x:data");
        xml.setAttribute("type", "submit");
        query.addChild(xml);
        sendPacket(data);
    }

    public void requestRoomConfig(String room) {
        IqPacket data = new IqPacket();
        data.setAttribute("to", escapeXml(room.toLowerCase()) + "@" + "conference." + MainController.getDomain());
        data.setAttribute("id", "Nimbuzz_RequestRoomConfigForm");
        data.setAttribute("type", "get");
        XmlElement xml = new XmlElement("query", null, null);
        xml.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");
        data.addChild(xml);
        sendPacket(data);
    }

    public void discoverRoomUsers(String roomid) {
        IqPacket data = new IqPacket();
        data.setAttribute("to", roomid.toLowerCase() + "@conference." + MainController.getDomain());
        data.setAttribute("id", "Nimbuzz_DiscoverRoomUsers");
        data.setAttribute("type", "get");
        XmlElement xml = new XmlElement("query", null, null);
        xml.setAttribute("xmlns", "http://jabber.org/protocol/disco#items");
        data.addChild(xml);
        sendPacket(data);
    }

    public void downloadPhonebook() {
        IqPacket data = new IqPacket();
        data.setAttribute("to", "phonebook." + MainController.getDomain());
        data.setAttribute("id", "Nimbuzz_PL_Download");
        data.setAttribute("type", "get");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "nimbuzz:phonebook");
        data.addChild(query);
        XmlElement xml = new XmlElement("phonebook", null, null);
        xml.setAttribute("name", "phone book");
        query.addChild(xml);
        sendPacket(data);
    }

    public void deletePhonebook() {
        IqPacket data = new IqPacket();
        data.setAttribute("to", "phonebook." + MainController.getDomain());
        data.setAttribute("id", "Nimbuzz_PL_Delete");
        data.setAttribute("type", "set");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "nimbuzz:phonebook");
        data.addChild(query);
        XmlElement xml = new XmlElement("phonebook", null, null);
        xml.setAttribute("name", "phone book");
        query.addChild(xml);
        sendPacket(data);
    }

    public void requestMaxConference() {
        IqPacket data = new IqPacket();
        data.setAttribute("to", "rp." + MainController.getDomain());
        data.setAttribute("type", "get");
        data.setAttribute("id", "Nimbuzz_MaxConference");
        XmlElement xml = new XmlElement("rp", null, null);
        xml.setAttribute("xmlns", "http://nimbuzz.com/protocol/rp");
        data.addChild(xml);
        // The empty child names the single value being requested.
        xml.addChild(new XmlElement("maxConferenceParticipants", null, null));
        sendPacket(data);
    }

    public void requestIpLocation(String countryCode, String number) {
        IqPacket data = new IqPacket();
        data.setAttribute("to", "iplocation." + MainController.getDomain());
        data.setAttribute("type", "get");
        data.setAttribute("id", "Nimbuzz_IPLocation");
        XmlElement correct = new XmlElement("correct", null, null);
        correct.setAttribute("xmlns", "http://nimbuzz.com/protocol/correct");
        data.addChild(correct);
        // The number goes in as text with the country code as the cc attribute.
        XmlElement xml = new XmlElement("n", null, null);
        xml.setAttribute("cc", countryCode);
        xml.appendText(number);
        correct.addChild(xml);
        sendPacket(data);
    }

    public void requestFileList(String type) {
        IqPacket data = new IqPacket();
        data.setAttribute("type", "get");
        data.setAttribute("id", "Nimbuzz_FT_StoreFileList");
        data.setAttribute("to", "saf." + MainController.getDomain());
        XmlElement list = new XmlElement("list", null, null);
        list.setAttribute("xmlns", "nimbuzz:filestore");
        data.addChild(list);
        XmlElement xml = new XmlElement("type", null, null);
        // The type name selects which stored-file list the service returns.
        xml.setAttribute("name", type);
        list.addChild(xml);
        sendPacket(data);
    }

    public void acceptFileTransfer(String id) {
        IqPacket data = new IqPacket();
        data.setAttribute("type", "result");
        data.setAttribute("to", "saf." + MainController.getDomain());
        data.setAttribute("id", id);
        XmlElement si = new XmlElement("si", null, null);
        si.setAttribute("xmlns", "http://jabber.org/protocol/si");
        data.addChild(si);
        XmlElement feature = new XmlElement("feature", null, null);
        feature.setAttribute("xmlns", "http://jabber.org/protocol/feature-neg");
        si.addChild(feature);
        XmlElement x = new XmlElement("x", null, null);
        x.setAttribute("xmlns", "jabber:x:data");
        x.setAttribute("type", "submit");
        feature.addChild(x);
        XmlElement field = new XmlElement("field", null, null);
        field.setAttribute("var", "stream-method");
        x.addChild(field);
        XmlElement xml = new XmlElement("value", null, null);
        xml.appendText("http://jabber.org/protocol/ibb");
        field.addChild(xml);
        sendPacket(data);
    }

    public void forwardFiles(RosterItem[] fileRecipients, String id) {
        IqPacket data = new IqPacket();
        data.setAttribute("id", "Nimbuzz_FT_Forward");
        data.setAttribute("type", "set");
        data.setAttribute("to", "saf." + MainController.getDomain());
        XmlElement forward = new XmlElement("forward", null, null);
        forward.setAttribute("xmlns", "nimbuzz:filestore");
        forward.setAttribute("name", id);
        data.addChild(forward);
        // One to element per contact; an empty array sends a forward with no recipients.
        for (int i = 0; i < fileRecipients.length; i++) {
            XmlElement xml = new XmlElement("to", null, null);
            xml.appendText(fileRecipients[i].jid);
            forward.addChild(xml);
        }

        sendPacket(data);
    }

    public void inviteToRoom(String room, String[] friendIds) {
        MessageStanza data = new MessageStanza();
        data.setAttribute("to", escapeXml(room) + "@" + "conference."
                + MainController.getDomain());
        XmlElement x = new XmlElement("x", null, null);
        x.setAttribute("xmlns", "http://jabber.org/protocol/muc#user");
        data.addChild(x);

        // One invite per friend id inside a single muc#user element; an empty array sends the
        // element with no invites.
        for (int i = 0; i < friendIds.length; i++) {
            XmlElement xml = new XmlElement("invite", null, null);
            xml.setAttribute("to", friendIds[i]);
            x.addChild(xml);
        }

        sendPacket(data);
    }

    public void sendRosterX(RosterItem[] friends, RosterItem friend) {
        MessageStanza data = new MessageStanza();
        data.setAttribute("to", friend.jid);

        XmlElement x = new XmlElement("x", null, null);
        data.addChild(x);

        x.setAttribute("xmlns", "http://jabber.org/protocol/rosterx");

        // Each contact becomes an add item with its display name escaped; an empty array sends an
        // empty rosterx element.
        for (int i = 0; i < friends.length; i++) {
            XmlElement xml = new XmlElement("item", null, null);
            x.addChild(xml);
            xml.setAttribute("action", "add");
            xml.setAttribute("jid", friends[i].jid);
            xml.setAttribute("name", escapeXml(friends[i].getDisplayName()));
        }

        sendPacket(data);
    }

    public void enterRoom(String room, String nickname, boolean fixed, String password) {
        Presence data = new Presence();
        // The nickname is appended as the resource after the slash.
        data.setAttribute("to", escapeXml(room.toLowerCase()) + "@" + "conference." + MainController.getDomain() + "/" + nickname);
        // fixed false yields the reserved-room id and true the instant-room id, so callers must
        // pass the flag that matches the reply they expect.
        data.setAttribute("id", (!fixed ? "Nimbuzz_EnterReservedRoom" : "Nimbuzz_EnterInstantRoom"));

        XmlElement x = new XmlElement("x", null, null);
        x.setAttribute("xmlns", "http://jabber.org/protocol/muc");
        data.addChild(x);

        // A null or empty password omits the password element entirely.
        if (password != null && password.length() > 0) {
            XmlElement xml = new XmlElement("password", null, null);
            xml.appendText(password);
            x.addChild(xml);
        }

        sendPacket(data);
    }

    public void validatePhoneNumber(String type, String id, String recoveryEmail, String countryCode) {
        IqPacket data = new IqPacket();
        data.setAttribute("to", "validate." + MainController.getDomain());
        // The caller's type becomes the iq type, so one method serves both get and set.
        data.setAttribute("type", type);
        data.setAttribute("id", "Nimbuzz_PhoneNrValidation");

        XmlElement validate = new XmlElement("validate", null, null);
        validate.setAttribute("xmlns", "http://nimbuzz.com/protocol/validate");
        data.addChild(validate);

        // Without an id the validate element is sent empty; cc is added only for a non-empty
        // country code.
        if (id != null) {
            XmlElement xml = new XmlElement("p", null, null);
            xml.appendText(id);
            if (countryCode != null && countryCode.length() > 0) {
                xml.setAttribute("cc", countryCode);
            }
            validate.addChild(xml);
        }
        sendPacket(data);
    }

    public static IqPacket buildRpResponse(String[] ids, String proposer, String proposerType, String requestIqId, String action, String[] idTypes) {
        IqPacket data = new IqPacket();
        data.setAttribute("id", requestIqId);
        data.setAttribute("to", "rp." + MainController.getDomain());
        data.setAttribute("type", "result");
        XmlElement rp = new XmlElement("rp", null, null);
        rp.setAttribute("xmlns", "http://nimbuzz.com/protocol/rp");
        rp.setAttribute("response", action);
        XmlElement x = new XmlElement("initiator", null, null);
        x.setAttribute("type", proposerType);
        x.appendText(escapeXml(proposer));
        rp.addChild(x);

        // idTypes is read at the same index as ids, so it must be at least as long as ids.
        for (int i = 0; i < ids.length; i++) {
            x = new XmlElement("recipient", null, null);
            x.setAttribute("type", idTypes[i]);
            x.appendText(escapeXml(ids[i]));
            rp.addChild(x);
        }
        // rp is attached after its children are built; the id attribute carries requestIqId.
        data.addChild(rp);
        return data;
    }

    public void updateRosterItem(String jid, String displayName, int subscription, String[] groups) {
        IqPacket data = new IqPacket();
        data.setAttribute("id", "Nimbuzz_RosterUpdate");
        data.setAttribute("type", "set");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:roster");
        data.addChild(query);
        String itemTag, jidAttr, nameAttr, subscriptionAttr, groupTag;

        // Both name sets must stay in step with the tag names the roster parser reads for the same
        // tagNameMode.
        if (tagNameMode != 2) {
            itemTag = "item";
            groupTag = "group";
            jidAttr = "jid";
            nameAttr = "name";
            subscriptionAttr = "subscription";
        } else {
            itemTag = "i";
            groupTag = "g";
            jidAttr = "j";
            nameAttr = "n";
            subscriptionAttr = "s";
        }
        XmlElement xml = new XmlElement(itemTag, null, null);
        xml.setAttribute(jidAttr, jid);
        // Null or empty names are left out rather than sent as an empty attribute.
        if (displayName != null && displayName.length() > 0) {
            xml.setAttribute(nameAttr, escapeXml(displayName));
        }
        // Subscription 0 means no subscription attribute is sent; other values are converted in
        // the short form when tagNameMode is 2.
        if (subscription != 0) {
            xml.setAttribute(subscriptionAttr, RosterItem.subscriptionToString(subscription, (tagNameMode == 2)));
        }
        // A null groups array adds no group children; each group name is escaped.
        if (groups != null) {
            for (int i = 0; i < groups.length; i++) {
                XmlElement group = new XmlElement(groupTag, null, null);
                group.appendText(escapeXml(groups[i]));
                xml.addChild(group);
            }
        }
        query.addChild(xml);
        sendPacket(data);
    }

    public void updateRosterItems(String[] jids, String[] displayNames, String[][] groups) {
        IqPacket data = new IqPacket();
        data.setAttribute("id", "Nimbuzz_RosterUpdate");
        data.setAttribute("type", "set");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:roster");
        data.addChild(query);
        String itemTag, jidAttr, nameAttr, groupTag;

        if (tagNameMode != 2) {
            itemTag = "item";
            groupTag = "group";
            jidAttr = "jid";
            nameAttr = "name";
        } else {
            itemTag = "i";
            groupTag = "g";
            jidAttr = "j";
            nameAttr = "n";
        }
        // displayNames and groups are parallel to jids and must be at least as long; a null entry
        // in either just drops that item's name or groups.
        for (int i = 0; i < jids.length; i++) {
            XmlElement xml = new XmlElement(itemTag, null, null);
            xml.setAttribute(jidAttr, jids[i]);
            String displayName = displayNames[i];
            if (displayName != null && displayName.length() > 0) {
                xml.setAttribute(nameAttr, escapeXml(displayName));
            }
            if (groups[i] != null) {
                for (int j = 0; j < groups[i].length; j++) {
                    XmlElement group = new XmlElement(groupTag, null, null);
                    group.appendText(escapeXml(groups[i][j]));
                    xml.addChild(group);
                }
            }
            query.addChild(xml);
        }
        sendPacket(data);
    }

    public void sendLogin(String username, String password) {
        IqPacket data = new IqPacket();
        data.setAttribute("id", "Nimbuzz_Login");
        data.setAttribute("type", "set");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:auth");
        data.addChild(query);
        XmlElement xml;
        // A null username or password omits that element; the resource element is always added
        // with a fixed value.
        if (username != null) {
            xml = new XmlElement("username", null, null);
            xml.appendText(username);
            query.addChild(xml);
        }
        if (password != null) {
            xml = new XmlElement("password", null, null);
            xml.appendText(escapeXml(password));
            query.addChild(xml);
        }
        xml = new XmlElement("resource", null, null);
        xml.appendText("Nimbuzz_MIDP");
        query.addChild(xml);
        sendPacket(data);
    }

    public void sendRegister(String username, String password, String recoveryEmail) {
        IqPacket data = new IqPacket();
        data.setAttribute("id", "Nimbuzz_Register");
        data.setAttribute("type", "set");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        data.addChild(query);
        XmlElement xml;
        if (username != null) {
            xml = new XmlElement("username", null, null);
            xml.appendText(username);
            query.addChild(xml);
        }
        if (password != null) {
            xml = new XmlElement("password", null, null);
            xml.appendText(escapeXml(password));
            query.addChild(xml);
        }
        // The email element is sent only for a non-null, non-empty address.
        if (recoveryEmail != null && !recoveryEmail.equals("")) {
            xml = new XmlElement("email", null, null);
            xml.appendText(recoveryEmail);
            query.addChild(xml);
        }
        sendPacket(data);
    }

    public void requestProfile(String jid, int command) {
        String bareJid = session.getBareJid();
        if (jid == null) {
            jid = bareJid;
        }
        // Identity comparison, not equals(): it is true only when jid is the very object returned
        // by getBareJid(), which a null argument guarantees; an equal but separate string takes
        // the other-profile branch.
        boolean onMyOwnProfile = (jid == bareJid);
        IqPacket data = new IqPacket();
        if (!onMyOwnProfile) {
            // Commands 2, 3 and 4 pick a tagged id; every other value falls back to the plain
            // other-profile id.
            switch (command) {
                case 2:
                    data.setAttribute("id", "Nimbuzz_OtherProfileFromSearch");
                    break;
                case 3:
                    data.setAttribute("id", "Nimbuzz_OtherProfileFromRequest");
                    break;
                case 4:
                    data.setAttribute("id", "Nimbuzz_OtherProfileFromChatRoom");
                    break;
                default:
                    data.setAttribute("id", "Nimbuzz_OtherProfile");
                    break;
            }
        } else {
            // For the own profile only commands 5, 6 and 7 set an id; any other command sends the
            // request with no id attribute.
            switch (command) {
                case 5:
                    data.setAttribute("id", "Nimbuzz_Profile_Get");
                    break;
                case 6:
                    data.setAttribute("id", "Nimbuzz_ProfileSettings_Get");
                    break;
                case 7:
                    data.setAttribute("id", "Nimbuzz_ProfileWizard_Get");
                    break;
            }
        }
        data.setAttribute("type", "get");
        data.setAttribute("to", jid);
        XmlElement xml = new XmlElement("profile", null, null);
        xml.setAttribute("xmlns", "http://jabber.org/protocol/profile");
        data.addChild(xml);
        sendPacket(data);
    }

    public void sendCustomContentRequest(int[] lastIds) {
        // Any exception, such as a short lastIds array, skips sendPacket, so nothing at all
        // goes out.
        try {
            // The ncc host is built from this message's body, not from MainController.getDomain(),
            // so body must hold the domain before this is called.
            String domain = body;
            // lastIds needs at least two entries: [0] becomes lastset and [1] becomes lastcont,
            // crossed relative to their order in the array.
            int lastSetId = lastIds[0];
            int lastContentId = lastIds[1];
            int screenWidth = session.getScreenWidth();
            int screenHeight = session.getScreenHeight();
            IqPacket data = new IqPacket();
            data.setAttribute("type", "get");
            data.setAttribute("to", "ncc." + domain);
            data.setAttribute("id", "Nimbuzz_CustomContent");
            XmlElement ncc = new XmlElement("ncc", null, null);
            ncc.setAttribute("xmlns", "http://nimbuzz.com/protocol/ncc");
            String language = Nimbuzz.getLanguage();
            XmlElement xml = new XmlElement("request", null, null);
            xml.setAttribute("lastcont", "" + lastContentId);
            xml.setAttribute("lastset", "" + lastSetId);
            xml.setAttribute("sheight", "" + screenHeight);
            xml.setAttribute("swidth", "" + screenWidth);
            xml.setAttribute("language", language);
            xml.setAttribute("branch", "MIDP");
            xml.setAttribute("brand", Nimbuzz.getBrand());
            xml.setAttribute("model", Nimbuzz.getModel());
            ncc.addChild(xml);
            data.addChild(ncc);
            sendPacket(data);
        } catch (Exception e) {
            // failures are ignored
        }
    }

    public void requestInviteLang(int inviteOrigin) {
        IqPacket data = new IqPacket();
        data.setAttribute("type", "get");
        data.setAttribute("to", "invite." + MainController.getDomain());
        // Only 12 and 14 map to ids; any other value sends the query without an id.
        switch (inviteOrigin) {
            case 12:
                data.setAttribute("id", "Nimbuzz_Invite_Lang");
                break;
            case 14:
                data.setAttribute("id", "Nimbuzz_Invite_Lang_PL");
                break;
        }
        XmlElement xml = new XmlElement("query", null, null);
        xml.setAttribute("xmlns", "http://nimbuzz.com/protocol/inviteafriend");
        data.addChild(xml);
        sendPacket(data);
    }

    public void requestRosterHash() {
        IqPacket data = new IqPacket();
        // Post-increment then modulo keeps the suffix in 1..999999 while rosterHashSeq is
        // non-negative: index 0 gives rh-1, 999998 gives rh-999999 and 999999 wraps to rh-1.
        data.setAttribute("id", "rh-" + ((rosterHashSeq++) % 999999 + 1));
        data.setAttribute("type", "get");
        data.setAttribute("to", MainController.getDomain());
        XmlElement xml = new XmlElement("query", null, null);
        xml.setAttribute("xmlns", "http://nimbuzz.com/protocols/rosterhash");
        data.addChild(xml);
        sendPacket(data);
    }

    public void requestServiceDiscovery() {
        IqPacket data = new IqPacket();
        data.setAttribute("type", "get");
        data.setAttribute("to", MainController.getDomain());
        data.setAttribute("id", "Nimbuzz_ServiceDiscovery");
        XmlElement xml = new XmlElement("query", null, null);
        xml.setAttribute("xmlns", "http://jabber.org/protocol/disco#items");
        data.addChild(xml);
        sendPacket(data);
    }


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
        XmlElement childElement = new XmlElement("username", null, null);
        childElement.appendText(username);
        query.addChild(childElement);
        childElement = new XmlElement("email", null, null);
        childElement.appendText(email);
        query.addChild(childElement);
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

    private void handleRosterPush(RosterItem contact, String senderJid, Vector rosterItems) {
        int i=0;
        // Only the first non-null group among add, modify and delete is applied, in that order, so
        // a push carrying adds ignores its modifies and deletes.
        RosterItem[] added = filterByAction(rosterItems, "add");
        RosterItem[] modified = filterByAction(rosterItems, "modify");
        RosterItem[] removed = filterByAction(rosterItems, "delete");
        if (added != null) {
            // A push whose id has no @ and ends with "." plus the domain, for example x.domain,
            // adds contacts straight to the roster store, skipping any jid already known to the
            // session.
            if (senderJid.indexOf("@") == -1 && senderJid.endsWith("." + MainController.getDomain())) {
                for (i = 0; i < added.length; i++) {
                    RosterItem c = added[i];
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
            String senderText = null;
            if (desc != null) {
                String descText = desc.getText();
                // The description is trimmed but the sender text is kept as sent.
                if (!isBlank(descText))
                    description = descText.trim();
            }
            if (sender != null) {
                String senderValue = sender.getText();
                if (!isBlank(senderValue))
                    senderText = senderValue;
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
                    // dateText holds the first two parts from parseIsoDateTime joined by a space.
                    voicemail.dateText = timestamps[0] + " " + timestamps[1];
                }
                // nickname takes the tags value for every file that has fields, voice or not.
                voicemail.nickname = tags;
            }
            if (senderText != null)
                voicemail.address = senderText;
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
                // A missing set, or a missing or non-numeric set id, drops the whole set: setId
                // becomes -1 and contents stays empty.
                setId = Integer.parseInt(set.getAttribute("id"));
            } catch (RuntimeException e) {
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
                            Vector textElems = content.getChildrenNamed("text");
                            if (textElems != null) {
                                 if (textElems.size() > 0) {
                                    XmlElement textElem = (XmlElement)textElems.elementAt(0);
                                    if (textElem != null)
                                        text = textElem.getText();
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
     * Records whose flag is set are only returned when includeHidden is true.
     * @return Vector with ChatMessages sorted by descending requestId, or null if nothing could be read
    */
    public static synchronized Vector loadRecords(int recordType, boolean includeHidden)
    {
        Vector recordList = new Vector();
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
                r.closeRecordStore();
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
                        int recId = records.nextRecordId();
                        int dataLength = r.getRecordSize(recId);
                        // The buffer starts at 50 bytes and grows to the record size plus 10 when
                        // a record is larger. The streams wrap the array itself, so they are
                        // rebuilt whenever it is replaced.
                        if (dataLength > data.length) {
                            data = new byte[dataLength+10];
                            bytesIn = new ByteArrayInputStream( data );
                            in = new DataInputStream( bytesIn );
                        }
                        String from = "";
                        String senderLabel = "";
                        String timeStamp = "";
                        String storedMessageId = "";
                        boolean isRead = true;
                        // These defaults are what a record cut short keeps for the fields it never
                        // reached.
                        int recordCounter = 1;
                        int voiceLength = -1;
                        String fileInfo = "";
                        long timestamp = 0;
                        boolean hidden = false;
                        r.getRecord( recId, data, 0);
                        // Each record is copied to offset 0 of the shared buffer, and reset
                        // returns the stream to the start of that buffer.
                        in.reset();
                        try
                        {
                            from = in.readUTF();
                            senderLabel = in.readUTF();
                            timeStamp = in.readUTF();
                            storedMessageId = in.readUTF();
                            isRead = in.readBoolean();
                            // Record layout is four UTF strings and a boolean, then per type: 4
                            // has a UTF and an int, 3 has a UTF and an int size, 6 and 7 have two
                            // UTFs and a long. Every type ends with the hidden boolean.
                            if (recordType == 4) {
                                in.readUTF(); // skipped field
                                recordCounter = in.readInt();
                            } else if (recordType == 3) {
                                in.readUTF(); // skipped field
                                voiceLength = in.readInt();
                            } else if (recordType == 6 || recordType == 7) {
                                in.readUTF(); // skipped field
                                fileInfo = in.readUTF();
                                timestamp = in.readLong();
                            }
                            hidden = in.readBoolean();
                        } finally {
                            // a partly read record is still added before the error propagates
                            ChatMessage loadedRecord = new ChatMessage(recId, from, senderLabel, timeStamp, storedMessageId, isRead, recordCounter);
                            if (recordType == 3) {
                                loadedRecord.duration = voiceLength;
                            } else if (recordType == 6 || recordType == 7) {
                                loadedRecord.fileInfo = fileInfo;
                                loadedRecord.timestamp = timestamp;
                            }
                            loadedRecord.bytesReceived = recordType;
                            loadedRecord.autoLogin = hidden;
                            // Hidden records are returned only when includeHidden is true.
                            if (!loadedRecord.autoLogin || includeHidden)
                            {
                                if (recordList.size() == 0)
                                {
                                    recordList.addElement(loadedRecord);
                                }
                                else
                                {
                                    // Keeps recordList in descending requestId order, and a tie goes after
                                    // the existing entries. With ids 5 and 3 already present, a
                                    // new 4 lands at index 1.
                                    boolean inserted = false;
                                    int j = recordList.size();
                                    for (int i=0; i<j; i++)
                                    {
                                        if (loadedRecord.requestId > ((ChatMessage)recordList.elementAt(i)).requestId)
                                        {
                                            inserted = true;
                                            recordList.insertElementAt(loadedRecord, i);
                                            break;
                                        }
                                    }
                                    if (!inserted)
                                        recordList.addElement(loadedRecord);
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
            recordList = null;
        } catch (Exception e) {
            recordList = null;
        }
        return recordList;
    }

    public static synchronized Contact[] loadPhoneList() {
        Contact[] phoneList = null;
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
                phoneList = new Contact[records.numRecords()];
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
                    String storedFirstName = in.readUTF();
                    String storedLastName = in.readUTF();
                    int numberCount = in.readInt();
                    String[] storedNumbers = null;
                    int[] numberTypes = null;
                    // With zero or fewer numbers, storedNumbers and numberTypes stay null.
                    if (numberCount > 0) {
                        storedNumbers = new String[numberCount];
                        numberTypes = new int[numberCount];
                        // Each entry is "number|type", for example "abc|12" giving number abc
                        // and type 12. An entry with no bar or with a non-numeric type throws,
                        // and the whole list becomes null.
                        for (int i = 0; i < numberCount; i++) {
                            String numberEntry = in.readUTF();
                            int barPos = numberEntry.indexOf("|");
                            storedNumbers[i] = numberEntry.substring(0, barPos);
                            numberTypes[i] = Integer.valueOf(numberEntry.substring(barPos+1)).intValue();
                        }
                    }
                    Contact p = new Contact(storedFirstName, storedLastName, storedNumbers, numberTypes);
                    p.phoneRecordId = recordId;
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


    /**
     * Static and synchronized, so loads and deletes on these record stores never interleave.
     */
    public static synchronized RosterItem[] loadRoster() {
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
                final RosterItem[] contacts = new RosterItem[enumeration
                        .numRecords()];
                // One buffer is shared by every record and only grows. A record larger than it
                // gets a new array with 10 spare bytes, e.g. 120 bytes gives 130.
                byte[] data = new byte[50];
                int dataLength;
                byteIn = new ByteArrayInputStream(data);
                int contactCount = 0;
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
                    // Record layout: jid, name, subscription and ask as UTF strings, then an int
                    // count followed by that many UTF group names.
                    final String jid = dataIn.readUTF();
                    final String name = dataIn.readUTF();
                    final String storedSubscription = dataIn.readUTF();
                    final String storedAsk = dataIn.readUTF();
                    String groupNames[] = null;
                    final int groupCount = dataIn.readInt();
                    // A count of zero or less leaves the group array null, not empty.
                    if (groupCount > 0) {
                        groupNames = new String[groupCount];
                        for (int i = 0; i < groupCount; i++) {
                            groupNames[i] = dataIn.readUTF();
                        }
                    }
                    contacts[contactCount] = new RosterItem(jid, name, storedSubscription, storedAsk, 0,
                            groupNames);
                    contactCount++;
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
                    // Record layout: int rowId, int version, UTF key, UTF label, then an int length
                    // followed by that many raw bytes.
                    int rowId = dataIn.readInt();
                    int contentVersion = dataIn.readInt();
                    String contentKey = dataIn.readUTF();
                    String contentLabel = dataIn.readUTF();
                    int payloadLength = dataIn.readInt();
                    byte payloadBytes[] = null;
                    // A zero length stores null bytes, not an empty array.
                    if (payloadLength > 0) {
                        payloadBytes = new byte[payloadLength];
                        dataIn.read(payloadBytes, 0, payloadBytes.length);
                    }
                    custom.addElement(new StoredRecord(rowId, contentVersion, contentKey, contentLabel,
                            payloadBytes));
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
                // (forwards: a new enumeration of the phone's store has nothing before it)
                while (enumeration.hasNextElement()) {
                    recID = enumeration.nextRecordId();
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

    public static synchronized ChatRoom[] loadVisitedRooms() {
        RecordStore recordStore = null;
        try {
            DataInputStream dataIn = null;
            recordStore = RecordStore.openRecordStore(
                    "Nimbuzz_VisitedChatRooms", false);
            final RecordEnumeration enumeration = recordStore.enumerateRecords(
                    null, null, false);

            ByteArrayInputStream byteIn = null;
            try {
                final ChatRoom[] rooms = new ChatRoom[enumeration.numRecords()];
                byte[] data = new byte[50];
                int recordId;
                int dataLength;
                byteIn = new ByteArrayInputStream(data);
                int roomCount = 0;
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
                    rooms[roomCount] = new ChatRoom(jid);
                    roomCount++;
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
            int storedVersion;
            String storedType = null;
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
                        storedVersion = dataIn.readInt();
                        if (hasType) {
                            // The type is compared against the third field, the UTF string that
                            // follows rowId and the version.
                            storedType = dataIn.readUTF();
                        }
                        boolean shouldDelete = false;
                        // The bound is exclusive: with maxRowID 10, row 9 is deleted and row 10 is
                        // kept.
                        if (hasMax && rowID < maxRowID) {
                            shouldDelete = true;
                        }
                        // When a type is given, the type comparison alone decides deletion and
                        // replaces the row-ID result. The row-ID bound applies only when the type
                        // is null.
                        if (hasType) {
                            type = toLowerNullSafe(type);
                            storedType = toLowerNullSafe(storedType);
                            shouldDelete = type.toLowerCase().equals(
                                    storedType.toLowerCase());
                        }
                        if (shouldDelete) {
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

    public static synchronized ChatMessage loadAccount() {
        RecordStore store = null;
        String storedUser = "", password = "", storedNick = "";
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
                    storedUser = dis.readUTF();
                    password = dis.readUTF();
                    storedNick = dis.readUTF();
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
        return new ChatMessage(storedUser, password, storedNick, autoLogin);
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
                    settings.showStatusMessages = dis.readBoolean();
                    settings.playSounds = dis.readBoolean();
                    settings.callVolume = dis.readInt();
                    settings.callVibration = dis.readInt();
                    settings.chatVolume = dis.readInt();
                    settings.chatVibration = dis.readInt();
                    settings.messageVolume = dis.readInt();
                    settings.messageVibration = dis.readInt();
                    settings.password = dis.readUTF();
                    settings.region = dis.readUTF();
                    settings.showTypingNotices = dis.readBoolean();
                    settings.autoSignIn = dis.readBoolean();
                    settings.cameraResolution = dis.readUTF();
                    settings.keepContactList = dis.readBoolean();
                    settings.vibrateEnabled = dis.readBoolean();
                    settings.phoneNumber = dis.readUTF();
                    settings.connectionMode = dis.readInt();
                    settings.listTextSize = dis.readInt();
                    settings.chatTextSize = dis.readInt();
                    settings.hideOfflineContacts = dis.readBoolean();
                    settings.autoDetectEnabled = dis.readBoolean();
                    settings.invoicingNoticeShown = dis.readBoolean();
                    settings.allowBuzz = dis.readUTF();
                    settings.unavailableNoticeShown = dis.readBoolean();
                    settings.incomingCallDialog = dis.readBoolean();
                    settings.phoneVerified = dis.readBoolean();
                    settings.serverHost = dis.readUTF();
                    settings.sortMode = dis.readBoolean();
                    settings.sortByNetwork = dis.readBoolean();
                    settings.directCall = dis.readBoolean();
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
     * Rewrites one record with the same layout addRecord uses. The read flag and the trailing
     * boolean (from hiddenFlag) are replaced, and the stores 4 and 3 counters may change.
     */
    public static synchronized boolean updateRecord(int storeIndex, int recordId, boolean isRead, int counterStep, boolean hiddenFlag) {
        RecordStore store = null;
        try {
            store = openRecordStore(storeIndex, false);
            byte[] data = store.getRecord(recordId);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Fields that could not be read are written back with these defaults: 1 for the stores
            // 4 counter, -1 for store 3, and 0 for the timestamp.
            String body = "", displayName = "", storedTime = "", storedMessageId = "", storedText = "", storedFileName = "";
            int recordCounter = 1;
            int voiceLength = -1;
            long timestamp = 0;
            try {
                body = dis.readUTF();
                displayName = dis.readUTF();
                storedTime = dis.readUTF();
                storedMessageId = dis.readUTF();
                dis.readBoolean();
                storedText = dis.readUTF();
                // The per-store field must be read and written under the same storeIndex cases.
                // Other indexes have no field in this position.
                switch (storeIndex) {
                    case 4:
                        recordCounter = dis.readInt();
                        break;
                    case 3:
                        voiceLength = dis.readInt();
                        break;
                    case 6:
                    case 7:
                        storedFileName = dis.readUTF();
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

            // For store 4, counterStep -1 decrements the counter and 1 increments it and stamps
            // the third field with the current time. Any other value leaves it unchanged.
            if (!isRead) {
                if (storeIndex == 4) {
                    if (counterStep == -1) {
                        recordCounter--;
                    } else if (counterStep == 1) {
                        recordCounter++;
                        storedTime = formatDateTime(System.currentTimeMillis());
                    }
                }
            } else {
                // A read update sets the counter to 0 whatever counterStep is. For stores other
                // than 4 this value is never written.
                recordCounter = 0;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                dos.writeUTF(body);
                dos.writeUTF(displayName);
                dos.writeUTF(storedTime);
                dos.writeUTF(storedMessageId);
                dos.writeBoolean(isRead);
                dos.writeUTF(storedText);
                switch (storeIndex) {
                    case 4:
                        dos.writeInt(recordCounter);
                        break;
                    case 3:
                        dos.writeInt(voiceLength);
                        break;
                    case 6:
                    case 7:
                        dos.writeUTF(storedFileName);
                        dos.writeLong(timestamp);
                        break;
                }
                dos.writeBoolean(hiddenFlag);
                dos.flush();
                byte[] newData = baos.toByteArray();
                store.setRecord(recordId, newData, 0, newData.length);
            } finally {
                dos.close();
                baos.close();
            }
            return true;
        } catch (RecordStoreFullException e) {
            reportStorageError("Message");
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
    public static synchronized boolean addRecord(int storeIndex, ChatMessage chatMessage, String recordBody) {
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
                    dos.writeUTF(recordBody);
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
                            dos.writeUTF(chatMessage.textOrName);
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
            reportStorageError("Message");
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized int saveCustomContent(Vector contentRecords) {
        RecordStore recordStore = null;
        int maxRecordId = -1;
        try {
            if (contentRecords == null) {
                return -1;
            }

            recordStore = RecordStore.openRecordStore("Nimbuzz_CustomContent", true);

            for (int i = 0; i < contentRecords.size(); i++) {
                final StoredRecord record = (StoredRecord) contentRecords.elementAt(i);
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



    public static synchronized boolean saveVisitedRooms(ChatRoom[] list) {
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
                ChatRoom chatRoom = list[i];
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

    public static synchronized boolean saveRoster(RosterItem[] list) {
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
                RosterItem contact = list[i];
                bout.reset();
                data.writeUTF(contact.jid);
                data.writeUTF(contact.getDisplayName());
                data.writeUTF(RosterItem.subscriptionToString(contact.subscription, false));
                data.writeUTF(RosterItem.subscriptionAction(contact.subscribeRequest, false));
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

            String[] phoneNumbers = phone.getTelNumbers();
            int[] types = phone.getTelTypes();
            data.writeInt(phoneNumbers.length);
            for (int j = 0; j < phoneNumbers.length; j++) {
                data.writeUTF(phoneNumbers[j] + "|" + types[j]);
            }
            data.flush();
            // append the byte array stored in the ByteArrayOutputStream to the record store.
            byte[] raw = bout.toByteArray();
            phone.phoneRecordId = recordStore.addRecord(raw, 0, raw.length);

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
                template.recordId = recordStore.addRecord(raw, 0, raw.length);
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

    public static synchronized boolean saveSettings(MainController appSettings) {
        RecordStore recordStore = null;
        ByteArrayOutputStream bout = null;

        DataOutputStream data = null;

        try {
            // The record is built before the store is cleared, so a failure leaves the old one.
            bout = new ByteArrayOutputStream();
            data = new DataOutputStream(bout);

            data.writeBoolean(appSettings.showStatusMessages);
            data.writeBoolean(appSettings.playSounds);
            data.writeInt(appSettings.callVolume);
            data.writeInt(appSettings.callVibration);
            data.writeInt(appSettings.chatVolume);
            data.writeInt(appSettings.chatVibration);
            data.writeInt(appSettings.messageVolume);
            data.writeInt(appSettings.messageVibration);

            data.writeUTF(appSettings.password);
            data.writeUTF(appSettings.region);

            data.writeBoolean(appSettings.showTypingNotices);
            data.writeBoolean(appSettings.autoSignIn);
            data.writeUTF(appSettings.cameraResolution);
            data.writeBoolean(appSettings.keepContactList);
            data.writeBoolean(appSettings.vibrateEnabled);
            data.writeUTF(appSettings.phoneNumber);
            data.writeInt(appSettings.connectionMode);
            data.writeInt(appSettings.listTextSize);
            data.writeInt(appSettings.chatTextSize);
            data.writeBoolean(appSettings.hideOfflineContacts);
            data.writeBoolean(appSettings.autoDetectEnabled);
            data.writeBoolean(appSettings.invoicingNoticeShown);
            data.writeUTF(appSettings.allowBuzz == null ? "" : appSettings.allowBuzz);
            data.writeBoolean(appSettings.unavailableNoticeShown);
            data.writeBoolean(appSettings.incomingCallDialog);
            data.writeBoolean(appSettings.phoneVerified);
            data.writeUTF(appSettings.serverHost);
            data.writeBoolean(appSettings.sortMode);
            data.writeBoolean(appSettings.sortByNetwork);
            data.writeBoolean(appSettings.directCall);

            data.flush();
            clearRecordStore("Nimbuzz_Settings");

            recordStore = RecordStore.openRecordStore("Nimbuzz_Settings", true);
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


    public static synchronized boolean saveAccount(ChatMessage savedAccount) {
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
                data.writeUTF(savedAccount.nickname);
                data.writeUTF(savedAccount.password);
                data.writeUTF(savedAccount.body);

                data.writeBoolean(savedAccount.autoLogin);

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
            ChatMessage parentBinding = httpBinding;
            OutputStreamWriter streamWriter = null;
            String xml = null;
            // Inside a body the stanza must name the client namespace itself, or its children
            // arrive in the HTTP-binding namespace.
            packet.setAttribute("xmlns", "jabber:client");
            String userXml = packet.toString();
            if (MainController.needsUtf8Encoding()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    streamWriter = new OutputStreamWriter(out, "UTF-8");
                    streamWriter.write(userXml);
                    streamWriter.flush();
                    xml = new String(out.toByteArray(), "UTF-8");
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

            // Wrap the stanza in a BOSH body element and queue it on httpBinding
            synchronized (parentBinding.items) {
                String request = new StringBuffer()
                .append("<body rid=\"")
                .append(++parentBinding.requestId)
                .append("\" ")
                .append("sid=\"")
                .append(parentBinding.sessionId)
                .append("\" ")
                .append("xmlns=\"")
                .append("http://jabber.org/protocol/httpbind")
                .append("\">")
                .append(xml)
                .append("</body>").toString();

                parentBinding.addItem(request);
            }
        } else if (activeTransport == null) {
            items.addElement(packet);
            busy = false;
            if (sessionListener != null) {
                sessionListener.onConnectionLost(false);
            }
        } else {
            try {
                activeTransport.writeElement(packet);
            } catch (Exception e) {
                items.addElement(packet);
                busy = false;
                if (sessionListener != null) {
                    sessionListener.onConnectionLost(false);
                }
            }
        }
    }


    public void closeSession()
    {

        // A requestId of 1 means only the constructor's session-creation request has been
        // numbered. In that case the transport is disconnected directly instead of queueing a
        // terminate body on httpBinding.
        if (requestId != 1) {
            if(httpBinding!=null){
                
                // httpBinding's rid is incremented inside the lock on httpBinding.items. This keeps rid
                // order and queue order the same for every writer that takes this lock.
                synchronized(httpBinding.items) 
                {
                    httpBinding.addItem(new StringBuffer()
                    .append("<body rid=\"").append(++httpBinding.requestId).append("\" ")
                    .append("sid=\"").append(httpBinding.sessionId).append("\" ")
                    .append("type=\"terminate\" ").append("xmlns=\"")
                    .append("http://jabber.org/protocol/httpbind").append("\">")
                    .append("<presence type=\"unavailable\" xmlns=\"jabber:client\" />") 
                    .append("</body>")
                    .toString());
                }
                
            }
        }
        else {
            if (activeTransport != null) {
                activeTransport.disconnect();
            }
        }

    }

    public ChatMessage(String targetDomain, String bindingUrl, ChatMessage chatSession)
    {
        this.displayName = targetDomain;
        this.password = bindingUrl;
        items = new Vector();
        stanzaWorker = new QueueWorker();
        if (chatSession != null) {
            boundSession = chatSession;
            stanzaWorker.setListener(chatSession);
        }
        parseListener = this;
        pollingActive = true;
        new SessionWatcher(this);
        sessionId = null;
        busy = true;
        synchronized(items) {
            // The first request opens the session with rid 1, because requestId starts at 0. It
            // uses wait 0 and hold 0.
            addItem(new StringBuffer().append("<body content=\"text/xml; ")
            .append("charset=utf-8\" to=\"").append(this.displayName)
            .append("\" ").append("xml:lang=\"en\" wait=\"")
            .append("0").append("\" hold=\"0\" ").append("xmlns=\"")
            .append("http://jabber.org/protocol/httpbind").append("\" ")
            .append("rid=\"").append(String.valueOf(++requestId)).append("\" ")
            .append("/>").toString());
        }
        
    }

    public void onTagStart(String name, Hashtable attrs)
    {
        if (name.equals("body") && attrs != null) {
            // While busy, each body response is read as part of session setup. The polling value
            // must be present and numeric. It is given in seconds and stored in milliseconds, so
            // "5" becomes 5000.
            if (busy) {
                sessionId = (String) attrs.get("sid");
                duration = Integer.valueOf((String) attrs.get("polling")).intValue()*1000;
                String authid = (String) attrs.get("authid");
                // Without an authid the setup is not finished, so another request body is queued.
                if (authid == null) {
                    synchronized(items) {
                        addItem(buildBody());
                    }
                } else {
                    // An authid ends setup. After this, body wrappers in the HTTP-binding
                    // namespace are skipped, so only their stanzas become elements.
                    busy = false;
                    closing = true;
                    stanzaWorker.deliverStreamStart(attrs);
                }
                return;
            } else {
                String xmlns = (String) attrs.get("xmlns");
                if (xmlns != null) {
                    if (xmlns.equals("http://jabber.org/protocol/httpbind")) {
                        // A terminate body ends the session: the poll loop stops and the session
                        // is told, as for a refused request.
                        if ("terminate".equals(attrs.get("type"))) {
                            pollingActive = false;
                            stanzaWorker.onException((Exception) null);
                        }
                        return;
                    }
                }
            }
        }

        if (!name.equals("message")) {
            if (!name.equals("iq")) {
                if (name.equals("presence")) {
                    // Each new element takes the current element as its parent, which builds the
                    // tree as tags open.
                    currentElement = new Presence(currentElement, attrs);
                } else {
                    currentElement = new XmlElement(name, currentElement, attrs);
                }
            } else {
                currentElement = new IqPacket(currentElement, attrs);
            }
        } else {
            currentElement = new MessageStanza(currentElement, attrs);
        }

    }


    /**
     * Returns null when items is null, and an empty Vector when nothing matches.
     */
    public Vector findEntries(String key)
    {
        if(items != null) {
            Vector foundNodes = new Vector();
            for (int i = 0; i < items.size(); i++) {
                StoredRecord matchRecord = (StoredRecord)items.elementAt(i);
                // Keys are compared case-insensitively, and a null key is handled by
                // toLowerNullSafe.
                if (toLowerNullSafe(matchRecord.key).equals(toLowerNullSafe(key))) {
                    try{
                        // If randomInt throws, the record's index is used as its position instead.
                        matchRecord.position = randomInt(100, (i+1)*12*System.currentTimeMillis()/1000+i);
                        
                    }catch(java.lang.Exception e){
                        matchRecord.position = i;
                        
                    }
                    foundNodes.addElement(matchRecord);
                }
            }
            try{
                Vector orderedNodes = new Vector();
                for(int i = 0; i < foundNodes.size(); i++) {
                    boolean addedBefore = false;
                    int lastPassedPos = 0;

                    StoredRecord unsortedRecord = (StoredRecord)foundNodes.elementAt(i);
                    for( int j = 0; j < orderedNodes.size(); j++ )
                    {
                        // This is an insertion sort, ascending by position. The comparison is
                        // strict, so a record goes after existing records with an equal position.
                        // If sorting throws, the matches are returned in list order.
                        if (unsortedRecord.position < (((StoredRecord)orderedNodes.elementAt(j)).position)) {
                            lastPassedPos = j; addedBefore = true; break;
                        }
                        lastPassedPos = j;
                    }
                    if (addedBefore) {
                        orderedNodes.insertElementAt(unsortedRecord, lastPassedPos);
                    } else {
                        orderedNodes.addElement(unsortedRecord);
                    }
                }
                return orderedNodes;
            } catch (java.lang.Exception e) {
                return foundNodes;
            }
        }
        else return null;
    }

    public ChatMessage[] wrapText(Font font, int paperWidth)
    {
        ChatMessage entryList[] = null;
        Vector lines = new Vector();

        // This consumes items: each entry is removed as it is placed, so items is empty
        // afterwards. Entries with requestId 2 are measured as images, and all others as text from
        // nickname. Each line starts 2 pixels in.
        if(items!=null) {
            int lineWidth=2;
            Vector line = new Vector();
            while(!items.isEmpty()) {
                ChatMessage entry = (ChatMessage)items.elementAt(0);
                if (entry.requestId != 2) {
                    String text = entry.nickname;
                    // Overlong text is split so that the first piece fits the space left and later
                    // pieces fit a full line. Every piece except the last closes a line. If
                    // wrapText returns no pieces, the text is dropped.
                    if ((lineWidth + font.stringWidth(text)) >= paperWidth) {
                        String textPieces[] = wrapText(text, font,
                                                            (paperWidth-lineWidth), paperWidth, true);
                        if (textPieces.length > 0) {
                            for (int i = 0; i < textPieces.length; i++) {
                                if (i != (textPieces.length-1)) {
                                    line.addElement(new ChatMessage(1, textPieces[i],
                                                                          -1, -1));
                                    lines.addElement(new ChatMessage(line));
                                    line = new Vector();
                                    lineWidth = 2;
                                } else {
                                    line.addElement(new ChatMessage(1, textPieces[i],
                                                                          -1, -1));
                                    lineWidth+=font.stringWidth(textPieces[i]);
                                }
                            }
                        }
                    } else {
                        line.addElement(entry);
                        lineWidth+=font.stringWidth(text);
                    }
                }
                else {
                    // An image that does not fit closes the current line and starts a new one at
                    // width 2 plus the image width.
                    if( (lineWidth+getImageWidth()) >=  paperWidth){
                        lines.addElement(new ChatMessage(line));
                        line = new Vector();
                        line.addElement(entry);
                        lineWidth=2+getImageWidth();
                    }
                    else {
                        line.addElement(entry);
                        lineWidth+=getImageWidth();
                    }
                }
                items.removeElementAt(0);
            }
            if (line.size()>0) {
                lines.addElement(new ChatMessage(line));
            }
            entryList = new ChatMessage[lines.size()];
            lines.copyInto(entryList);
        }
        return entryList;
    }

    public static ChatMessage parseKeywords(String s)
    {
        // When getImageHeight returns 0, no keyword splitting is done.
        if(getImageHeight()!=0)
    	{
        Vector lines = new Vector();
        Vector foundNodes = new Vector();
        if(smileyTokens==null) {
            // The keyword list is loaded once and kept in a static field.
            smileyTokens = getSmileys(true);
        }
        for (int i = 0; i<smileyTokens.size(); i++) {

            int start = 0, end = 0;
            String keyword = (String)smileyTokens.elementAt(i);
            // Every occurrence of each keyword is scanned. A match is dropped if the one character
            // before it plus the keyword, or the keyword plus the one character after it, is
            // itself emoticon text. For example, if "ab" is a keyword and "xab" is also emoticon
            // text, the "ab" inside "xab" is not split out. Only one character on each side is
            // checked.
            while ((end = s.indexOf(keyword, start))!=-1) {
                boolean ok = false;
                if(end > 0){
                    String widerText = s.substring(end-1, end);
                    widerText += keyword;
                    ok = isEmoticonText(widerText);
                }
                end+=keyword.length();
                if((!ok)&&(end<s.length())){
                    String widerText = keyword;
                    widerText +=s.substring(end, end+1);
                    ok = isEmoticonText(widerText);
                }

                if(!ok)foundNodes.addElement(new ChatMessage(2,
                                                   s.substring(end-keyword.length(), end), i, end-keyword.length()));
                start=end;
            }
        }

        int keywordCount = foundNodes.size();

        // If two accepted matches overlap, a later substring gets an end before its start. The
        // resulting exception is caught here, and the whole text is returned as a single unsplit
        // message.
        try{
            if(keywordCount>0){
                ChatMessage orderedNodes[] = new ChatMessage[foundNodes.size()];
                foundNodes.copyInto(orderedNodes);
                // order the matches by their position in the text
                for(int i=0; i<foundNodes.size()-1; i++) {
                    ChatMessage lowestFoundNode = orderedNodes[i];
                    int lowestIndex=i;
                    for(int j=i+1; j<orderedNodes.length; j++) {

                        ChatMessage candidate = orderedNodes[j];
                        boolean earlierOrEqual = candidate.bytesReceived<=lowestFoundNode.bytesReceived;
                        if (earlierOrEqual) {
                            lowestFoundNode = orderedNodes[j];
                            lowestIndex=j;
                        }
                    }
                    ChatMessage tmpMsg = orderedNodes[i];
                    orderedNodes[i]=orderedNodes[lowestIndex];
                    orderedNodes[lowestIndex]=tmpMsg;
                }
                foundNodes.removeAllElements();
                for (int i = 0; i < orderedNodes.length; i++) {
                    foundNodes.addElement(orderedNodes[i]);
                }
                // The text is rebuilt as: text before the first match, then each match followed by
                // the text up to the next match, then the text after the last match. The match
                // text is read from nickname.
                for(int i=0; i<keywordCount; i++) {
                    ChatMessage node = (ChatMessage)foundNodes.elementAt(i);
                    int startIndex = node.bytesReceived;
                    int keywordEnd = startIndex+node.nickname.length();
                    String leftOver;
                    if (i==0) {
                        leftOver = s.substring(0, startIndex);
                        addVectorEntry(lines, leftOver);
                    }
                    lines.addElement(node);
                    if (i!=(keywordCount - 1)) {
                        leftOver = s.substring (keywordEnd,
                                (((ChatMessage)foundNodes.elementAt(i+1)).bytesReceived));
                        addVectorEntry(lines, leftOver);
                    } else {
                        leftOver = s.substring(keywordEnd);
                        addVectorEntry(lines, leftOver);
                    }
                    leftOver = null;
                }
            }
            else
            {
                return new ChatMessage(s);
            }
        } catch (Exception e) {
            return new ChatMessage(s);
        }

        return new ChatMessage(lines);
    }
	else return new ChatMessage(s);
    }

    
    /**
     * Returns null for empty input or when no node has the given action. Entries are built with
     * type 8, no subscription and no ask. Groups stay null when there are no group children.
     */
    public static RosterItem[] filterByAction(Vector nodes, String action)
    {
        if (nodes.size()>0) {
            Vector items = new Vector();    // list of items
            int nodeCount = nodes.size();
            for (int i=0; i < nodeCount; i++) {
                XmlElement node = (XmlElement)nodes.elementAt(i);
                if (node.getAttribute("action").equals(action)) {
                    String jid = node.getAttribute("jid");
                    String name = node.getAttribute("name");
                    String groups[] = null;
                    Vector groupList = node.getChildrenNamed("group");
                    if (groupList != null) {
                        groups = new String[groupList.size()];
                        for (int k = 0; k < groups.length; k++) {
                            XmlElement group = (XmlElement)groupList.elementAt(k);
                            groups[k] = group.getText();
                        }
                    }
                    RosterItem entry = new RosterItem(jid, name,
                                  null, null, 8, groups);
                    items.addElement(entry);
                }
            }
            if(items.size()>0) {
                RosterItem[] rosterNodes = new RosterItem[items.size()];
                items.copyInto(rosterNodes);
                return rosterNodes;
            }
        }
        return null;
    }

    
    public static RosterItem[] parseRosterItems(IqPacket iq)
    {

        XmlElement query = iq.getQuery();
        RosterItem[] rosterNodes = null;
        if (query != null) {
            Vector nodeList = query.getChildren();
            if (nodeList != null) {
                int iCount = nodeList.size();
                // Every child of the query becomes an entry, whatever its element name. The array
                // stays null when the query or its child list is absent.
                rosterNodes = new RosterItem[iCount];

                // attribute names are shortened in connection state 2
                String attrName, attrUserId, attrSubscription, attrGroup, attrAsk;
                // When tagNameMode is 2, the single-letter attribute names are read.
                if(tagNameMode == 2) {
                    attrName = "n";
                    attrUserId = "j";
                    attrSubscription = "s";
                    attrGroup = "g";
                    attrAsk = "a";
                } else {
                    attrName = "name";
                    attrUserId = "jid";
                    attrSubscription = "subscription";
                    attrGroup = "group";
                    attrAsk = "ask";
                }
                for (int i=0; i < iCount; i++) {
                    String groups[] = null;
                    XmlElement childNode = (XmlElement)nodeList.elementAt(i);
                    String nickname = childNode.getAttribute(attrName);
                    String jid = childNode.getAttribute(attrUserId);
                    String subscription = childNode.getAttribute(attrSubscription);
                    String ask = childNode.getAttribute(attrAsk);
                    Vector groupList = childNode.getChildrenNamed(attrGroup);
                    if (groupList != null) {
                        groups = new String[groupList.size()];
                        for (int k = 0; k < groups.length; k++) {
                            XmlElement group = (XmlElement)groupList.elementAt(k);
                            groups[k] = group.getText();
                        }
                    }

                    RosterItem entry = new RosterItem(jid, nickname, subscription, ask, 0, groups);
                    rosterNodes[i] = entry;
                }
            }
        }
        return rosterNodes;
    }


    
    public static Contact[] parsePhonebook(IqPacket packet)
    {
        Vector items = new Vector();

        XmlElement eleQuery = packet.getQuery();
        if (eleQuery != null) {
            XmlElement elePhonebook = eleQuery.getChild("phonebook");
            if (elePhonebook != null) {
                Vector vtEntry = elePhonebook.getChildrenNamed("entry");
                if (vtEntry != null) {
                    int iEntryCount = vtEntry.size();
                    for (int i=0; i < iEntryCount; i++) {
                        String givenName = null;

                        XmlElement bookEntry = (XmlElement)vtEntry.elementAt(i);
                        XmlElement eleGivenName = null;
                        String numberList[] = null;
                        String familyName = null;
                        int typeList[] = null;


                        eleGivenName = bookEntry.getChild("givenname");
                        if (eleGivenName != null) {
                            givenName = eleGivenName.getText();
                            // Names are unescaped, but numbers are used as given.
                            givenName = unescapeXml(givenName);
                        }
                        XmlElement eleFamilyName = bookEntry.getChild("familyname");
                        if (eleFamilyName != null) {
                            familyName = eleFamilyName.getText();
                            familyName = unescapeXml(familyName);
                        }

                        Vector vtNumber = bookEntry.getChildrenNamed("number");

                        if (vtNumber != null) {
                            int iNumberCount = vtNumber.size();
                            numberList = new String[iNumberCount];
                            typeList = new int[iNumberCount];
                            for (int j = 0; j < iNumberCount; j++) {
                                XmlElement eleNumber = (XmlElement)vtNumber
                                        .elementAt(j);
                                numberList[j] = eleNumber.getText();

                                String numType = eleNumber.getAttribute("type");
                                if ( numType != null && numType.length() > 0 ) {
                                    // A non-numeric type throws NumberFormatException out of this
                                    // method. A missing or empty type gives 0.
                                    typeList[j] = Integer.parseInt(numType);
                                } else {
                                    typeList[j] = 0;
                                }
                            }
                        }

                        // An entry is kept only if it has number elements and a given name or a
                        // family name.
                        if(numberList!=null && (givenName !=null || familyName!=null)) {
                            Contact entry = new Contact(givenName, familyName,numberList ,typeList);
                            items.addElement(entry);
                        }
                    }
                }
            }
        }

        int iCount = items.size();
        if (iCount > 0) {
            Contact[] users = new Contact[iCount];
            items.copyInto(users);
            return users;
        } else {
            // Returns null rather than an empty array.
            return null;
        }
    }

    public static Vector parseSearchResults(IqPacket response)
    {
        XmlElement topNodes[] = null;
        Vector searchResults;
        topNodes = getItems(response, true);
        if (topNodes!=null) {
            searchResults = new Vector();

            for (int i = 0; i<topNodes.length; i++) {
                String username = "", fullname = "", resultJid="";
                XmlElement child = topNodes[i];
                Vector fields = child.getChildrenNamed("field");
                if (fields!=null) {
                    for (int j = 0; j<fields.size(); j++) {
                        XmlElement fieldNode = (XmlElement)fields.elementAt(j);
                        // Field names are compared case-insensitively. An item with no field
                        // children adds no result.
                        if (fieldNode.getAttribute("var").
                                toLowerCase().equals("username")) {
                            username = fieldNode.getChild("value").getText();
                        } else if (fieldNode.getAttribute("var").toLowerCase().equals("name")) {
                            fullname = fieldNode.getChild("value").getText();
                        } else if(fieldNode.getAttribute("var").toLowerCase().equals("jid")) {
                            resultJid = fieldNode.getChild("value").getText();
                        }
                    }
                    searchResults.addElement
                    (new ChatMessage(username, fullname,
                                           resultJid));
                }
            }
            return searchResults;
        } else {
            return null;
        }
    }

    
    public static String[] getItemFieldValues(IqPacket packet,
            int informationType)
    {
        XmlElement topNodes[] = null;
        topNodes = getItems(packet, true);

        String[] items = null;
        if (topNodes!=null) {
            // Result slots line up with topNodes. A slot stays null when its field or value is
            // missing. The first matching field is used.
            items = new String[topNodes.length];
            String k = null;
            // An informationType outside 1 to 4 leaves k null, so no field matches and every slot
            // stays null.
            if (informationType==1) {
                k = "name";
            } else if (informationType==2) {
                k = "num_users";
            } else if (informationType==3) {
                k = "num_max_users";
            } else if (informationType==4) {
                k = "is_password_protected";
            }
            
            for (int i = 0; i<topNodes.length; i++) {
                XmlElement child = topNodes[i];
                Vector fields = child.getChildren();
                if (fields!=null) {
                    for (int j = 0, max = fields.size(); j < max; j++) {
                        XmlElement fieldNode = (XmlElement)fields.elementAt(j);
                        
                        if (fieldNode.getAttribute("var").equals(k)) {
                            XmlElement value = fieldNode.getChild("value");
                            if (value!=null) {
                                items[i] = value.getText();
                            }
                            break;
                        }
                    }
                }
            }
        } else {
            return null;
        }
        return items;
    }
    
    public static ChatMessage createFromEntries() 
    {
        int lastId = 0;
        int lastVersion = 0;
        
        Vector items = loadCustomContent();
        if (items!=null) {
            for(int  i = 0, max = items.size(); i < max; i++) {
                StoredRecord storedRecord = (StoredRecord)items.elementAt(i);
                int currentId = storedRecord.recordId;
                int currentVersion = storedRecord.version;
                // The latest id and version are found over all records, including those dropped
                // below. Both start at 0, and they stay 0 when there are no records.
                if (StoredRecord.isLaterThan
                (currentId, currentVersion, lastId, lastVersion)) {
                    lastId = currentId;
                    lastVersion = currentVersion;
                }
            }
        }
        int[] latestIdVersion = new int[]
        {
            lastId,  lastVersion
        };
        
        Vector newItems = null;
        if (items!=null) {
            newItems = new Vector();
            for(int i = 0, max = items.size(); i<max; i++) {
                StoredRecord storedRecord = (StoredRecord)items.elementAt(i);
                
                if (storedRecord!=null) {
                    // not empty
                    if (!(storedRecord.label.equals("") && storedRecord.payload== null)) {
                        newItems.addElement(storedRecord);
                    }
                }
            }
        }
        
        ChatMessage customContent = new ChatMessage(newItems,
                latestIdVersion[0], latestIdVersion[1]);
        return customContent;
    }
    
    
    
    public static Vector filterContacts(Vector nodes, 
            boolean wantOnline, String requiredFeatures[], boolean skipSelf)
    {
        Vector foundNodes = new Vector();   // filtered entries
        // The current user is recognised by bare JID, compared case-insensitively against the
        // node's jid.
        String activeBareJid = RosterItem.extractBareJid
        ((MainController.getInstance()
        .getJid()));
        
        int count = nodes.size();
        for (int i=0; i < count; i++) {
            RosterItem node = (RosterItem)nodes.elementAt(i);    // buddy list entry
            if ((skipSelf &&
                    node.jid.toLowerCase().equals
                    (activeBareJid.toLowerCase())) == false) {
                // Do not include yourself in the list
                boolean selectEntry;
                // With wantOnline set, only type 2 nodes are kept. Otherwise every node except
                // type 2 is kept.
                if (wantOnline) {
                    selectEntry = node.type == 2;
                } else {
                    selectEntry = node.type != 2;
                }
                if (selectEntry) {
                    // A null requiredFeatures applies no resource filter, while an empty array keeps
                    // nothing. Each node is added at most once.
                    if (requiredFeatures != null) {
                        for (int o = 0; o < requiredFeatures.length; o++) {
                            if (node.hasResourceMatching(requiredFeatures[o])) {
                                foundNodes.addElement(node);
                                break;
                            }
                        }
                    } else {
                        foundNodes.addElement(node);
                    }
                }
            }
        }
        return foundNodes;
    }
    
    public static Vector sortNodes(Vector children)
    {

        Vector nodes = null;
        int childCount = 0;
        
        if (children!= null) {
            childCount = children.size();
        }
        // Returns null for null or empty input.
        if (children != null && childCount > 0) {
            nodes = new Vector(childCount);
            Enumeration e = children.elements();
            
            for( int j = 0; j < childCount; j++ )
            {
                ChatMessage newNode = (ChatMessage) e.nextElement();
                if( nodes.size() != 0 )
                {
                    boolean addedBefore = false;
                    
                    for( int i = 0, max = nodes.size(); i < max; i++ )
                    {
                        ChatMessage placedNode =
                                (ChatMessage)nodes.elementAt(i);
                        // Dates are parsed again on every comparison, from dateText and address.
                        int newDate[] = parseDateTime(
                                newNode.dateText, newNode.address);
                        int placedDate[] = parseDateTime(
                                placedNode.dateText, placedNode.address);
                        // compare the parsed fields in the order 2, 1, 0, 3, 4
                        int order;
                        if (newDate!=null && placedDate!=null) {
                            if (newDate[2]
                            < placedDate[2]) {
                                order = -1;
                            } else if (newDate[2]
                            > placedDate[2]) {
                                order = 1;
                            } else {
                                if (newDate[1]
                                < placedDate[1]) {
                                    order = -1;
                                } else if (newDate[1]
                                > placedDate[1]) {
                                    order = 1;
                                } else {
                                    if (newDate[0]
                                    < placedDate[0]) {
                                        order = -1;
                                    } else if (newDate[0]
                                    > placedDate[0]) {
                                        order = 1;
                                    } else {
                                        if (newDate[3]
                                        < placedDate[3]) {
                                            order = -1;
                                        } else if (newDate[3]
                                        > placedDate[3]) {
                                            order = 1;
                                        } else {
                                            if (newDate[4]
                                            < placedDate[4]) {
                                                order = -1;
                                            } else if (newDate[4]
                                            > placedDate[4]) {
                                                order = 1;
                                            } else {
                                                order = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            order = 0;
                        }
                        // A new node is inserted before the first existing node it does not sort
                        // earlier than. The list therefore ends up newest first, and a new node
                        // goes ahead of equal ones. If either date does not parse, order is 0, so
                        // the node is inserted at that point.
                        if (order>=0) {
                            nodes.insertElementAt(newNode, i);
                            addedBefore = true;
                            break;
                        }
                    }
                    if (!addedBefore) {
                            nodes.addElement(newNode);
                    }

                }
                else
                {
                    nodes.addElement(newNode);
                }
            }
        }
        return nodes;
    }

	/***************************************************/
	/** Lists the snapshot encodings the camera can   **/
	/** take. The first entry is always left empty.   **/
	/***************************************************/
	public static String[] getSnapshotEncodings(MainController controller) {
		String property = System.getProperty("video.snapshot.encodings");
		Vector encodingList;
		String format;
		try {
			if (property == null) {
				return null;
			}
			encodingList = new Vector();
			// When the property mentions png anywhere, only png entries are kept. Otherwise
			// entries must start with the preferred format up to its first '&'.
			if (property.indexOf("png") == -1) {
				String preferred = getSnapshotFormat();
				String prefix;
				if (preferred.indexOf("&") != -1) {
					prefix = preferred.substring(0, preferred.indexOf("&"));
				} else {
					prefix = preferred.substring(0);
				}
				addMatchingEncodings(property, encodingList, prefix);
			} else {
				addMatchingEncodings(property, encodingList, "png");
			}
			// With a single match only the empty first entry is returned.
			if (encodingList.size() == 1) {
				encodingList.removeAllElements();
				encodingList.insertElementAt(null, 0);
				String[] encodings = new String[encodingList.size()];
				encodingList.copyInto(encodings);
				return encodings;
			}
			if (encodingList.size() > 0) {
				// Index 0 of every returned array is null; real encodings start at index 1.
				encodingList.insertElementAt(null, 0);
				String[] encodings = new String[encodingList.size()];
				encodingList.copyInto(encodings);
				return encodings;
			}
			format = getSnapshotFormat();
		} catch (Exception e) {
			return null;
		}
		// No match in the property: derive sizes from the camera's source size.
		Player player = null;
		String[] encodings = null;
		try {
			try {
				player = Manager.createPlayer("capture://image");
			} catch (Exception e) {
				// If the image locator cannot be created, video capture is tried. If that also
				// fails, the catch below returns null.
				player = Manager.createPlayer("capture://video");
			}
			player.realize();
			VideoControl control = (VideoControl) player.getControl("VideoControl");
			// Without a VideoControl, encodings stays null and null is returned after the player
			// is closed.
			if (control != null) {
				control.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, controller.getCanvas());
				control.setVisible(false);
				int sourceWidth = control.getSourceWidth();
				int sourceHeight = control.getSourceHeight();
				int maxSide;
				if (sourceHeight > sourceWidth) {
					maxSide = sourceHeight;
				} else {
					maxSide = sourceWidth;
				}
				int scaledHeight = sourceHeight;
				// In this fallback, format is used whole, not cut at '&' as in the property path
				// above.
				encodingList.addElement(new StringBuffer().append("encoding=").append(format).append("&width=")
						.append(sourceWidth).append("&height=").append(sourceHeight).toString());
				// Doubled sizes while the longer side stays within 640.
				int scaledWidth = sourceWidth;
				int scaledSide = maxSide;
				// Example: a 160x120 source adds 320x240 and 640x480 here, then stops at 1280. The
				// halving loop below adds nothing, as 80 is under 160.
				while (scaledSide <= 640) {
					scaledHeight *= 2;
					scaledWidth *= 2;
					scaledSide *= 2;
					if (scaledSide <= 640) {
						encodingList.addElement(new StringBuffer().append("encoding=").append(format).append("&width=")
								.append(scaledWidth).append("&height=").append(scaledHeight).toString());
					}
				}
				// Halved sizes while the longer side stays at least 160.
				while (maxSide >= 160) {
					maxSide /= 2;
					sourceWidth /= 2;
					sourceHeight /= 2;
					if (maxSide >= 160) {
						encodingList.addElement(new StringBuffer().append("encoding=").append(format).append("&width=")
								.append(sourceWidth).append("&height=").append(sourceHeight).toString());
					}
				}
				if (encodingList.size() > 0) {
					encodingList.insertElementAt(null, 0);
					encodings = new String[encodingList.size()];
					encodingList.copyInto(encodings);
				}
			}
		} catch (Exception e) {
			try {
				if (player != null) {
					player.close();
				}
			} catch (Exception closeError) {
				// Ignore.
			}
			return null;
		} catch (Error e) {
			try {
				if (player != null) {
					player.close();
				}
			} catch (Exception closeError) {
				return null;
			}
			throw e;
		}
		try {
			player.close();
		} catch (Exception e) {
			return null;
		}
		return encodings;
	}

	/***************************************************/
	/** Adds each "encoding=" entry of the property   **/
	/** that starts with the format and names both a  **/
	/** width and a height.                           **/
	/***************************************************/
	private static void addMatchingEncodings(String property, Vector encodingList, String format) {
		int next = 0;
		do {
			int start = property.indexOf("encoding=", next);
			if (start == -1) {
				return;
			}
			// 9 is the length of "encoding=". Each entry runs to the next "encoding=" or to the
			// end of the property, and is trimmed.
			next = property.indexOf("encoding=", start + 9);
			String entry;
			if (next != -1) {
				entry = property.substring(start + 9, next).trim();
			} else {
				entry = property.substring(start + 9).trim();
			}
			if (entry.startsWith(format)) {
				int widthPos = entry.indexOf("width=");
				int heightPos = entry.indexOf("height=");
				if (widthPos != -1 && heightPos != -1) {
					// 6 and 7 skip "width=" and "height=", so readDigits starts at the first char
					// of each value.
					String width = readDigits(entry, widthPos + 6);
					String height = readDigits(entry, heightPos + 7);
					encodingList.addElement(new StringBuffer().append("encoding=").append(format).append("&width=")
							.append(width).append("&height=").append(height).toString());
				}
			}
		} while (next != -1);
	}

	/**
	 * Every String field starts as "" and is only replaced by a non-null value, so none is null
	 * after construction.
	 */
	public ChatMessage(int requestId, String contactJid, String displayName, String stampText, boolean busy) {
		this.displayName = "";
		this.body = "";
		this.nickname = "";
		dateText = "";
		address = "";
		password = "";
		textOrName = "";
		status = 1;
		duration = 4;
		recordId = -1;
		this.requestId = requestId;
		if (contactJid != null) {
			this.body = contactJid;
		}
		if (displayName != null) {
			this.displayName = displayName;
		}
		// Used to set date,time of msg.
		if (stampText != null && stampText.length() > 0) {
			this.nickname = stampText;
			// A 24-char value goes to parseIsoDateTime, whose [0] becomes the date and [1] the
			// time. Any other length is cut by position as YYYYMMDDTHH:MM (year 0-3, month 4-5,
			// day 6-7, hour 9-10, minute 12-13), so it needs at least 14 chars or substring
			// throws.
			if (stampText.length() != 24) {
				// Assume message format is:
				// YYYYMMDDTHH:MM
				String year = stampText.substring(0, 4);
				String month = stampText.substring(4, 6);
				String day = stampText.substring(6, 8);
				dateText = new StringBuffer().append(day).append("-").append(month).append("-").append(year).toString();
				String hour = stampText.substring(9, 11);
				String minute = stampText.substring(12, 14);
				address = new StringBuffer().append(hour).append(":").append(minute).toString();
			} else {
				String dateAndTime[] = parseIsoDateTime(stampText);
				dateText = dateAndTime[0];
				address = dateAndTime[1];
			}
		} else {
			dateText = ChatMessage.formatDate(System.currentTimeMillis());
			address = ChatMessage.formatTime(System.currentTimeMillis());
		}
		this.busy = busy;
	}

	public static String escapeXml(String input) {
		if (input == null || input.length() <= 0) {
			return input;
		}
		String specialChars = "<>&'\"";
		String escaped = null;
		int where = 0;
		for (int i = 0; i < input.length(); ) {
			// Find the nearest special char at or after i.
			where = -1;
			for (int k = 0; k < specialChars.length(); k++) {
				int found = input.indexOf(specialChars.charAt(k), i);
				if (found != -1 && (where == -1 || found < where)) {
					where = found;
				}
			}
			if (where == -1) {
				// Done converting it - no more chars to
				// convert!
				break;
			}
			switch (input.charAt(where)) {
			case '<':
				escaped = "&lt;";
				break;
			case '>':
				escaped = "&gt;";
				break;
			case '&':
				escaped = "&amp;";
				break;
			case '\'':
				escaped = "&apos;";
				break;
			case '\"':
				escaped = "&quot;";
				break;
			}
			// Break the string apart then concatenate
			// them with "escaped" in the middle
			String result = new StringBuffer().append(input.substring(0, where)).append(escaped).toString();
			if (where < input.length() - 1) {
				result = new StringBuffer().append(result).append(input.substring(where + 1)).toString();
			}
			input = result;
			// Resuming after the inserted entity keeps its '&' from being escaped again. For
			// "a<b", where is 1, the text becomes "a&lt;b" and i moves to 5, the 'b'.
			i = where + escaped.length();
		}
		return input;
	}

	public static String unescapeXml(String input) {
		if (input == null || input.length() <= 0) {
			return input;
		}
		int where = 0;
		where = input.indexOf("&lt;");
		while (where != -1) {
			input = new StringBuffer().append(input.substring(0, where)).append("<").append(input.substring(where + 4))
					.toString();
			where = input.indexOf("&lt;");
		}
		where = input.indexOf("&gt;");
		while (where != -1) {
			input = new StringBuffer().append(input.substring(0, where)).append(">").append(input.substring(where + 4))
					.toString();
			where = input.indexOf("&gt;");
		}
		where = input.indexOf("&apos;");
		while (where != -1) {
			input = new StringBuffer().append(input.substring(0, where)).append("'").append(input.substring(where + 6))
					.toString();
			where = input.indexOf("&apos;");
		}
		where = input.indexOf("&quot;");
		while (where != -1) {
			input = new StringBuffer().append(input.substring(0, where)).append("\"").append(input.substring(where + 6))
					.toString();
			where = input.indexOf("&quot;");
		}
		// Last, and past each '&' it gives, so that an escaped entity is decoded once.
		where = input.indexOf("&amp;");
		while (where != -1) {
			input = new StringBuffer().append(input.substring(0, where)).append("&").append(input.substring(where + 5))
					.toString();
			where = input.indexOf("&amp;", where + 1);
		}
		return input;
	}

	/************************************************/
	/** Reads brand, model and region from the     **/
	/** lines of "/device.txt", with defaults.     **/
	/************************************************/
	public String[] loadDeviceInfo() {

		String phoneModel, phoneBrand, regionCoding;
		phoneBrand = "Other";
		phoneModel = "Cldc11Midp2SmallMmapiPdaapi";
		regionCoding = "en_US";

		final String ERROR_MESSAGE_DOES_NOT_EXIST = " does Not Exist";
		final String slash = "/";
		final String device = "device";
		final String extension = ".txt";
		final String character_encoding = "UTF-8";
		final String default_modelInfo = new StringBuffer().append(slash).append(device).append(extension).toString();

		// read from "/device.txt"
		InputStream resourceStream = null;
		StringBuffer inputStringBuffer = null;
		try {
			resourceStream = Nimbuzz.getResourceStream(default_modelInfo);

			if (resourceStream == null) {
				throw new Exception(new StringBuffer().append(default_modelInfo).append(ERROR_MESSAGE_DOES_NOT_EXIST)
						.toString());
			}
			InputStreamReader in = new InputStreamReader(resourceStream, character_encoding);
			// Read the file one char at a time.
			inputStringBuffer = new StringBuffer();
			int readChar;
			while ((readChar = in.read()) > -1) {
				inputStringBuffer.append((char) readChar);
			}
			in.close();
		} catch (Exception e) {
			// Fall back to the defaults.
		}

		String deviceText = (inputStringBuffer == null) ? null : inputStringBuffer.toString();

		// Parse the lines of the device file.
		if (deviceText != null) {

			int offset = 0, nextPos = -1;

			// Line one is the brand and line two the model. Everything after the second newline,
			// trimmed, is the region. Without any newline all three defaults stay.
			nextPos = deviceText.indexOf('\n');

			// Is the file formatted correctly?
			if (nextPos != -1) {
				offset = nextPos + 1;
				phoneBrand = deviceText.substring(0, nextPos);
				phoneBrand = phoneBrand.trim();
				int lineEnd = deviceText.indexOf('\n', offset);
				phoneModel = (lineEnd != -1) ? deviceText.substring(offset, lineEnd) : deviceText.substring(offset);
				phoneModel = phoneModel.trim();
				if (lineEnd != -1) {
					regionCoding = deviceText.substring(lineEnd + 1);
					regionCoding = regionCoding.trim();
				}
			}
		}

		// populate array if all model data were found.
		if (phoneBrand != null && phoneModel != null) {
			return new String[] {
					phoneBrand, phoneModel, regionCoding
			};
		}
		return null;
	}

	public static String[] wrapText(String message, Font fontToDrawWith, int startingWidth, int tabWidth,
			boolean wordWrap) {

		if (startingWidth > 0 && tabWidth > 0) {
			boolean hasNewlineChars = (message.indexOf('\n') != -1);
			int messageWidth = fontToDrawWith.stringWidth(message);

			// Text comes back as a single entry unless it is wider than startingWidth or holds a
			// newline, and is longer than one char. Non-positive widths also return it unchanged.
			if (messageWidth > startingWidth || hasNewlineChars) {
				if (message.length() > 1) {
					StringList output = new StringList();
					if (hasNewlineChars) {
						char chars[] = message.toCharArray();
						int lineStart = 0;
						for (int i = 0; i < chars.length; i++) {
							// Is this the end of the string or a newline char?
							if (chars[i] == '\n' || i == chars.length - 1) {
								String line = (i != (chars.length - 1)) ? new String(chars, lineStart, i - lineStart)
										: new String(chars, lineStart, (i + 1) - lineStart);
								messageWidth = fontToDrawWith.stringWidth(line);
								// If the line is still too long, then we have to
								// wrap it.
								if (messageWidth > startingWidth) {
									ChatMessage.wrapLine(line, fontToDrawWith, messageWidth, startingWidth, tabWidth,
											output, wordWrap);
								} else {
									output.add(line);
								}
								// Remember position of where the 'new' line
								// begins in string.
								startingWidth = tabWidth;
								lineStart = i + 1;
							}
						}
					} else {
						ChatMessage.wrapLine(message, fontToDrawWith, messageWidth, startingWidth, tabWidth, output,
								wordWrap);
					}
					// Put in the correctly formatted lines.
					String wrapped[] = (String[]) output.copyInto(new String[output.getCount()]);
					return wrapped;
				}
			}
		}
		return new String[] {
				message
		};
	}

	/***************************************************/
	/** This method splits up a string into a string  **/
	/** array based on the desired char to split it   **/
	/** up by.                                        **/
	/***************************************************/
	public static String[] splitString(String string, char delimeter) {
		// "a,,b" split by ',' gives "a", "" and "b". A trailing delimiter gives an empty last
		// entry.
		StringList pieceList = null;
		int position = 0;
		char chars[] = string.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == delimeter) {
				// Create the list on the first match.
				if (pieceList == null) {
					pieceList = new StringList();
				}
				pieceList.add(new String(chars, position, i - position));
				position = i + 1;
			}
		}
		if (pieceList != null) {
			pieceList.add(new String(chars, position, chars.length - position));
			return (String[]) pieceList.copyInto(new String[pieceList.getCount()]);
		}
		// We don't split by this char.
		return new String[] {
				string
		};
	}

	/***********************************************/
	/** This method wraps a line of text for the  **/
	/** user. Call this if you want manual power  **/
	/** for how to wrap your requested string.    **/
	/** The first line is limited to startWidth,  **/
	/** the following ones to tabWidth. The full  **/
	/** width passed in is not used.              **/
	/***********************************************/
	public static void wrapLine(String line, Font fontToDrawWith, int fullWidth, int startWidth, int tabWidth,
			StringList outputList, boolean breakAtSpaces) {
		// Only with breakAtSpaces are spaces and tabs kept as break points; otherwise each line
		// is cut at the char whose width reaches the limit. A line broken at a space drops that
		// space, and the width of the chars after it carries into the next line.
		int lineWidth = 0, lastGoodLineWidth = 0, lineIndex = 0, lastGoodLineIndex = -1;
		char chars[] = line.toCharArray(), c;

		// Iterate through the chars and wrap accordingly
		for (int i = 0; i < chars.length; i++) {
			c = chars[i];
			// A line breaks once its width is no longer below the limit, so a char that makes it
			// exactly equal already breaks.
			lineWidth += fontToDrawWith.charWidth(c);
			// If we have a line that has a new line in it we need to account
			// for that.
			if (c == '\n') {
				// Need to reset width.
				lineWidth = 0;
				outputList.add(new String(chars, lineIndex, i - lineIndex));
				startWidth = tabWidth;
				// The char after the newline starts the next line and is
				// skipped by the scan.
				i++;
				lineIndex = i;
				lastGoodLineIndex = -1;
			} else if (lineWidth < startWidth) {
				// Remember the last space or tab as a break point.
				if (breakAtSpaces) {
					if (c == ' ' || c == '\t') {
						lastGoodLineWidth = lineWidth;
						lastGoodLineIndex = i;
					}
				}
			} else {
				// Easy check, do we have a good line index saved?
				if (lastGoodLineIndex != -1) {
					// Use the last line we found a space.
					lineWidth -= lastGoodLineWidth;
					outputList.add(new String(chars, lineIndex, lastGoodLineIndex - lineIndex));
					// The next line index starts off where the last found space
					// was.
					lineIndex = lastGoodLineIndex + 1;
					// Reset some of the flags now that we know where to start
					// from for next line.
					lastGoodLineIndex = -1;
				} else {
					// Easiest case - we need to use this line length right
					// here.
					outputList.add(new String(chars, lineIndex, i - lineIndex));
					// The next line starts with the current char.
					lineIndex = i;
					// Reset some of the flags now that we know where to start
					// from for next line.
					lineWidth = 0;
					lastGoodLineIndex = -1;
				}
				// Following lines use the second width.
				startWidth = tabWidth;
			}
		}
		// Add the last line we found.
		outputList.add(new String(chars, lineIndex, chars.length - lineIndex));
	}

	public static int[] interpolateColors(int fromColor, int toColor, int numColors) {
		// Channels are stepped in 8.8 fixed point over numColors - 1 steps, so numColors must be
		// at least 2: 1 divides by zero and 0 fails at colors[0]. From 0x000000 to 0x0000FF over 3
		// colors the blue step is (255 << 8) / 2 = 32640, giving 0, 127 and 255.
		int colors[] = new int[numColors], stepCount = colors.length - 1, redLevel = (fromColor >>> 16) & 0xFF, greenLevel = (fromColor >>> 8) & 0xFF, blueLevel = (fromColor) & 0xFF, alphaLevel = fromColor >>> 24, redStep = ((((toColor >>> 16) & 0xFF) - redLevel) << 8)
				/ stepCount, greenStep = ((((toColor >>> 8) & 0xFF) - greenLevel) << 8) / stepCount, blueStep = ((((toColor) & 0xFF) - blueLevel) << 8) / stepCount, alphaStep = (((toColor >>> 24) - alphaLevel) << 8) / stepCount;
		redLevel <<= 8;
		greenLevel <<= 8;
		blueLevel <<= 8;
		alphaLevel <<= 8;
		colors[0] = fromColor;
		for (int p = 1; p < colors.length; p++) {
			redLevel += redStep;
			greenLevel += greenStep;
			blueLevel += blueStep;
			alphaLevel += alphaStep;
			// Alpha comes from the top byte of the inputs, so RGB-only colors such as 0xFF9900
			// give entries with alpha 0.
			colors[p] = ((alphaLevel << 16) & 0xFF000000) | ((redLevel << 8) & 0xFF0000) | (greenLevel & 0xFF00) | (blueLevel >>> 8);
		}
		return (colors);
	}

	public static Image toGrayscale(Image image) {
		// Converts an image to grayscale by averaging the red, green, and blue
		// components.
		int width = image.getWidth();
		int height = image.getHeight();
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);

		for (int i = 0, gray; i < rgb.length; i++) {
			// Example: (30, 60, 90) becomes 60 in all three channels. The alpha byte is kept as
			// is, hence true for processAlpha below.
			gray = (((rgb[i] & 0x00FF0000) >> 16) + // red
					((rgb[i] & 0x0000FF00) >> 8) + // green
					(rgb[i] & 0x000000FF) // blue
			) / 3;
			rgb[i] = (rgb[i] & 0xFF000000) + (gray << 16) + (gray << 8) + gray;
		}
		// Create a new image from the rgb int array, that includes
		// transparency
		return (Image.createRGBImage(rgb, width, height, true));
	}

	public static Image scaleImage(Image src, int w, int h, boolean incompatibleTrans) {
		int srcW = src.getWidth(), srcH = src.getHeight();
		// The height is always derived from the width to keep the aspect
		// ratio of the image; h is not used.
		int newH = -1;
		if (newH == -1) {
			// Example: a 200x100 source scaled to w = 50 gives newH = 50 * 100 / 200 = 25. srcW
			// must not be 0, and a result of 0 rows makes createImage throw
			// IllegalArgumentException.
			newH = (w * srcH) / srcW;
		}

		// Nearest neighbour: draw the source shifted so that the wanted
		// pixel lands in each clipped destination pixel.
		Image newImage = Image.createImage(w, newH);
		Graphics gd = newImage.getGraphics();
		int x, y, x0, y0;
		// Each destination pixel costs one clipped drawImage, so the work grows with w * newH.
		for (y = 0; y < newH; y++) {
			for (x = 0; x < w; x++) {
				x0 = x * srcW / w;
				y0 = y * srcH / newH;
				gd.setClip(x, y, 1, 1);
				gd.drawImage(src, x - x0, y - y0, Graphics.TOP | Graphics.LEFT);
			}
		}
		// createImage(Image) returns an immutable copy of the mutable image drawn into.
		return Image.createImage(newImage);
	}

	/**********************************************/
	/** Draws a horizontal gradient made of      **/
	/** vertical lines, orange when highlighted, **/
	/** grey otherwise.                          **/
	/**********************************************/
	public static void drawGradientBar(Graphics g, int x, int y, int width, int height, int highlighted) {
		int colorStart = 0;
		int colorEnd = 0;
		int gradientColors[] = null;
		if (highlighted != 0) {
			gradientColors = ChatMessage.orangeBarGradient;
			colorStart = 0xFF6600;
			colorEnd = 0xFF9900;
		} else {
			gradientColors = ChatMessage.greyBarGradient;
			colorStart = 0x777777;
			colorEnd = 0x999999;
		}
		// Reuse the cached colors when the length fits.
		if (gradientColors == null || gradientColors.length != width - 1) {
			if (gradientColors != null) {
				if (highlighted != 0) {
					ChatMessage.orangeBarGradient = null;
				} else {
					ChatMessage.greyBarGradient = null;
				}
			}
			gradientColors = ChatMessage.interpolateColors(colorStart, colorEnd, width);
		}
		if (highlighted == 0) {
			ChatMessage.greyBarGradient = gradientColors;
		} else {
			ChatMessage.orangeBarGradient = gradientColors;
		}
		for (int i = 0; i < gradientColors.length; i++) {
			g.setColor(gradientColors[i]);
			g.drawLine(x + i, y, x + i, y + height - 1);
		}
	}

	/**********************************************/
	/** Draws a vertical orange gradient made of **/
	/** horizontal lines, closed by a darker     **/
	/** line at the bottom.                      **/
	/**********************************************/
	public static void drawHorizontalBar(Graphics g, int x, int y, int width, int height) {
		// Setup the color array we need.
		if (barGradient == null || barGradient.length != height - 1) {
			if (barGradient != null) {
				barGradient = null;
			}
			barGradient = ChatMessage.interpolateColors(0xFF9900, 0xFF6600, height - 1);
		}
		int i = 0;
		for (; i < barGradient.length; i++) {
			g.setColor(barGradient[i]);
			g.drawLine(x, y + i, x + width - 1, y + i);
		}
		// Draw the final cap line.
		g.setColor(0xCD3400);
		g.drawLine(x, y + i, x + width - 1, y + i);
	}

	/**********************************************/
	/** Draws the orange gradient bar with a     **/
	/** darker edge color.                       **/
	/**********************************************/
	public static void drawBar(Graphics g, int x, int y, int width, int height) {
		// Setup the color array we need.
		if (barGradient == null || barGradient.length != height - 1) {
			if (barGradient != null) {
				barGradient = null;
			}
			barGradient = ChatMessage.interpolateColors(0xFF9900, 0xFF6600, height - 1);
		}
		ChatMessage.drawColorBars(g, x, y, width, height, 0xCD3400, barGradient);
	}

	public static void drawTrack(Graphics g, int x, int y, int w, int h) {
		// Setup the color array we need.
		if (ChatMessage.trackGradient == null || ChatMessage.trackGradient.length != h - 1) {
			if (ChatMessage.trackGradient != null) {
				ChatMessage.trackGradient = null;
			}
			ChatMessage.trackGradient = ChatMessage.interpolateColors(0x6699CC, 0x336699, h - 1);
		}
		// Keep the track clear of the scrollbar.
		if (w > MainController.getDisplayWidth() - ListScreen.getScrollbarWidth()) {
			w = MainController.getDisplayWidth() - ListScreen.getScrollbarWidth();
		}
		ChatMessage.drawColorBars(g, x, y, w, h, 0x336699, ChatMessage.trackGradient);
	}

	/*****************************************/
	/** This method deletes the record store **/
	/** specified. If it cannot be deleted,  **/
	/** or still opens afterwards, its       **/
	/** records are deleted one by one.      **/
	/*****************************************/
	public static void clearRecordStore(String name) {
		boolean mayHaveRecords = true;
		try {
			// deleteRecordStore throws while the store is still open. That leaves mayHaveRecords
			// true and falls through to deleting records one by one.
			RecordStore.deleteRecordStore(name);
			mayHaveRecords = false;
		} catch (RecordStoreException storeError) {
			// ignore
		}
		if (!mayHaveRecords) {
			// Check whether the store is really gone.
			RecordStore db = null;
			try {
				// Opening with createIfNecessary false only succeeds if the store still exists.
				db = RecordStore.openRecordStore(name, false);
				db.closeRecordStore();
				mayHaveRecords = true;
			} catch (RecordStoreException storeError) {// Ignore.
			}
		}
		if (!mayHaveRecords) {
			return;
		}
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore(name, false);
			// With keepUpdated false the ids are enumerated as a fixed set, so deleting inside the
			// loop does not disturb it. destroy runs even if a delete throws.
			RecordEnumeration recEnum = db.enumerateRecords(null, null, false);
			try {
				while (recEnum.hasNextElement()) {
					int i = recEnum.nextRecordId();
					db.deleteRecord(i);
				}
			} finally {
				recEnum.destroy();
			}
		} catch (RecordStoreNotFoundException e) {// Ignore.
		} catch (Exception e) {// Ignore.
		} finally {
			try {
				if (db != null) {
					db.closeRecordStore();
				}
			} catch (RecordStoreException closeFailure) {}
		}
	}

    /**
     * Opens the store with create set to false, so a missing store throws and is swallowed along
     * with any delete failure. The caller gets no signal either way.
     */
    public static synchronized void deleteTemplate(ChatMessage templateToDelete) {
        try {
            RecordStore openedStore = RecordStore.openRecordStore("Nimbuzz_Templates", false);
            try {
                openedStore.deleteRecord(templateToDelete.recordId);
            } finally {
                try {
                    if (openedStore != null)
                        openedStore.closeRecordStore();
                } catch (Exception closeFailure) {
                }
            }
        } catch (Exception ignoredError) {
        }
    }

    /**
     * Same pattern as deleteTemplate: a missing store or a bad record id is silently ignored.
     */
    public static synchronized void deletePhoneListRecord(int i) {
        try {
            RecordStore openedStore = RecordStore.openRecordStore("Nimbuzz_PhoneList", false);
            try {
                openedStore.deleteRecord(i);
            } finally {
                try {
                    if (openedStore != null)
                        openedStore.closeRecordStore();
                } catch (Exception closeFailure) {
                }
            }
        } catch (Exception ignoredError) {
        }
    }

    /**
     * The store is picked through openRecordStore(i, false), and j is the record id inside it.
     * Failures are swallowed.
     */
    public static synchronized void deleteFromStore(int i, int j) {
        try {
            RecordStore openedStore = openRecordStore(i, false);
            try {
                openedStore.deleteRecord(j);
            } finally {
                try {
                    if (openedStore != null)
                        openedStore.closeRecordStore();
                } catch (Exception closeFailure) {
                }
            }
        } catch (Exception ignoredError) {
        }
    }

    /**
     * Starts the HTTP GET of url (run) on a thread of its own.
     */
    public void startSending(String url) {
        address = url;
        new Thread(this).start();
    }

    /**
     * Fetches address over HTTP and passes the reply to the login form. A code of -1 (unknown) is
     * handled like 200.
     */
    public void run() {
        try {
            HttpConnection httpConn = (HttpConnection) Connector.open(address);
            InputStream responseStream = httpConn.openInputStream();
            try {
                switch (httpConn.getResponseCode()) {
                case 200:
                case -1:
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    byte readBuffer[] = new byte[255];
                    int count;
                    while ((count = responseStream.read(readBuffer)) != -1)
                        reply.write(readBuffer, 0, count);
                    String s = new String(reply.toByteArray(), "UTF-8").trim();
                    if (Connection.getLoginForm(transport) != null)
                        if (s.startsWith("<result>")) {
                            // "<result>" is 8 characters and "</result>" is 9, so
                            // "<result>ok</result>" yields "ok".
                            String resultText = s.substring(8, s.length() - 9);
                            Connection.getLoginForm(transport).showReply(resultText);
                        } else if (s.startsWith("<error>")) {
                            // "<error>" is 7 characters and "</error>" is 8, so "<error>x</error>"
                            // yields "x".
                            String errorDetail = s.substring(7, s.length() - 8);
                            Connection.getLoginForm(transport).showError(errorDetail);
                        }
                    break;

                default:
                    if (Connection.getLoginForm(transport) != null)
                        Connection.getLoginForm(transport).onLink(httpConn.getResponseMessage());
                    break;
                }
            } finally {
                if (responseStream != null)
                    responseStream.close();
                httpConn.close();
            }
        } catch (SecurityException denied) {
            if (Connection.getLoginForm(transport) != null)
                Connection.getLoginForm(transport).onLink(null);
        } catch (IOException ioError) {
            if (Connection.getLoginForm(transport) != null)
                Connection.getLoginForm(transport).onLink(ioError.getMessage());
        } catch (OutOfMemoryError memoryError) {
            MainController.runGarbageCollection();
        }
    }

    /**
     * POSTs bodyXml as XML to the URL held in bindingSession.password. Any reply other than 400/403/404 is
     * parsed with the message's parseListener as the listener.
     */
    public static void postXml(ChatMessage bindingSession, String bodyXml) {
        try {
            HttpConnection httpConn = (HttpConnection) Connector.open(bindingSession.password);
            InputStreamReader responseReader = null;
            InputStream responseStream = null;
            try {
                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                httpConn.setRequestProperty("Connection", "close");
                OutputStream requestStream = httpConn.openOutputStream();
                requestStream.write(bodyXml.getBytes("UTF-8"));
                requestStream.flush();
                requestStream.close();
                // The sent-byte count is reported only after the body has been written and
                // flushed.
                if (bindingSession.boundSession != null)
                    bindingSession.boundSession.addSentBytes(bodyXml.getBytes("UTF-8").length);
                switch (httpConn.getResponseCode()) {
                default:
                    responseStream = httpConn.openInputStream();
                    responseReader = new InputStreamReader(responseStream, "UTF-8");
                    XmlStreamParser feedback = new XmlStreamParser(bindingSession.parseListener);
                    feedback.parse(responseReader);
                    break;

                // For these codes the body is not read. The stanzaWorker is told through onException
                // with a null cause.
                case 403:
                case 404:
                case 400:
                    bindingSession.pollingActive = false;
                    bindingSession.stanzaWorker.onException((Exception) null);
                    break;
                }
            } finally {
                if (responseReader != null)
                    responseReader.close();
                if (responseStream != null)
                    responseStream.close();
                httpConn.close();
            }
        } catch (SecurityException denied) {
            MainController.getInstance().showDialog(33, null, getText(RosterScreen.CONNECTION_ERROR_TITLE), getText(RosterScreen.CONNECTION_DENIED_TEXT), MainController.getInstance(), null);
        } catch (IOException ioError) {
            // pollingActive is cleared on every I/O failure. A pending close goes to onException and
            // clears the closing flag; otherwise the failure goes to onError.
            bindingSession.pollingActive = false;
            if (bindingSession.closing) {
                bindingSession.closing = false;
                bindingSession.stanzaWorker.onException(ioError);
            } else {
                bindingSession.stanzaWorker.onError(ioError);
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

        String audioExtension = MainController.getInstance().getAudioExtension();
        String resourcePath = "/" + id + "." + audioExtension;
        String contentType = MainController.getInstance().getAudioContentType();
        if (resourcePath != null) {
            try {
                player = Manager.createPlayer(Nimbuzz.getResourceStream(resourcePath), contentType);
                player.addPlayerListener(this);
                player.realize();
                // A failed prefetch is ignored. The realized player is kept and textOrName is still
                // set.
                try {
                    player.prefetch();
                } catch (Exception e) {
                }
                // textOrName is set only after the player was created and realized.
                this.textOrName = id;
            } catch (MediaException e) {
            } catch (IOException ex) {
            }
        }
    }

    /**
     * The "From" line appears only when address is non-empty and the resolved name is not blank.
     * Voice messages add a second line with duration in seconds and dateText.
     */
    public String getDisplayText() {
        String s = "";
        if (address != null && !address.equals("")) {
            s = getContactName();
            if (!isBlank(s))
                s = (new StringBuffer()).append(getText(RosterScreen.FROM_LABEL)).append(" ").append(s).toString();
        }
        if (nickname == null || !nickname.equals("voicemessage"))
            return s;
        else
            return (new StringBuffer()).append(s).append("\n").append(duration).append(" s - ").append(dateText).toString();
    }

    public String getContactName() {
        String s = address;
        // A bare id without "@" is looked up under the app's domain, e.g. "bob" becomes "bob@"
        // plus MainController.getDomain().
        if (s.indexOf("@") == -1)
            s = (new StringBuffer()).append(s).append("@").append(MainController.getDomain()).toString();
        RosterItem contact = MainController.getInstance().getContact(s);
        // Falls back to the raw address when no contact matches.
        return contact != null ? contact.label : address;
    }

    public RosterItem findContact(String s) {
        RosterItem contact = session.getContact(address);
        if (contact == null) {
            String gatewayJid = (new StringBuffer()).append(s.replace('@', '%')).append("@msn.").append(MainController.getDomain()).toString();
            contact = session.getContact(gatewayJid);
            if (contact == null) {
                gatewayJid = (new StringBuffer()).append(s.replace('@', '%')).append("@live.").append(MainController.getDomain()).toString();
                contact = session.getContact(gatewayJid);
                if (contact == null) {
                    gatewayJid = (new StringBuffer()).append(s.replace('@', '%')).append("@gtalk.").append(MainController.getDomain()).toString();
                    contact = session.getContact(gatewayJid);
                }
            }
        }
        return contact;
    }

    public static String truncateWithSuffix(Font font, int i, String s) {
        String fitted;
        if (font.stringWidth(s) > i) {
            System.out.println("ADD SUFFIX");
            int j = font.stringWidth("...");
            // The width of "..." is reserved first, so the first wrapped line plus the suffix fits
            // within i.
            String as[] = wrapText(s, font, i - j, i - j, false);
            fitted = (new StringBuffer()).append(as[0]).append("...").toString();
        } else {
            fitted = s;
        }
        return fitted;
    }

    /**
     * Adds newEntry to the listSeparator-separated list listText unless it is already present. appendIfAbsent(",", "a,b",
     * "c") gives "a,b,c", and an empty list gives just "c". Presence is a plain substring test, so
     * "b" counts as present in "ab".
     */
    public static String appendIfAbsent(String listSeparator, String listText, String newEntry) {
        String extendedList;
        if (listText.indexOf(newEntry) == -1) {
            if (listText.length() != 0)
                extendedList = (new StringBuffer()).append(listText).append(listSeparator).append(newEntry).toString();
            else
                extendedList = newEntry;
        } else {
            extendedList = listText;
        }
        return extendedList;
    }

    /**
     * Removes oldEntry and one adjacent separator listSeparator from list listText. In the middle the separator after it
     * goes: (",", "a,b,c", "b") gives "a,c". At the end the separator before it goes: (",", "a,b",
     * "b") gives "a". At the start the separator after it goes: (",", "a,b", "a") gives "b".
     */
    public static String removeSubstring(String listSeparator, String listText, String oldEntry) {
        String shortenedList;
        int i = listText.indexOf(oldEntry);
        if (i != -1)
            if (listText.length() != oldEntry.length()) {
                if (i != 0) {
                    if (i != listText.length() - oldEntry.length())
                        shortenedList = (new StringBuffer()).append(listText.substring(0, i)).append(listText.substring(listSeparator.length() + i + oldEntry.length())).toString();
                    else
                        shortenedList = listText.substring(0, (listText.length() - oldEntry.length()) - listSeparator.length());
                } else {
                    shortenedList = listText.substring(listSeparator.length() + oldEntry.length());
                }
            } else {
                shortenedList = "";
            }
        else
            shortenedList = listText;
        return shortenedList;
    }

    private static String replaceAll(String sourceText, String targetText, String substitute) {
        // After each replacement the search resumes one character past where substitute was inserted.
        for (int i = 0; (i = sourceText.indexOf(targetText, i)) != -1; i++) {
            StringBuffer rebuiltText = new StringBuffer(targetText.length() + substitute.length());
            String headText = sourceText.substring(0, i);
            if (!headText.equals(""))
                rebuiltText.append(headText);
            rebuiltText.append(substitute);
            String tailText = sourceText.substring(i + targetText.length());
            if (!tailText.equals(""))
                rebuiltText.append(tailText);
            sourceText = rebuiltText.toString();
        }

        return sourceText;
    }

    /**
     * Splits dateText on its first two '-' and timeText on its first ':'. ("1-2-3", "4:5") gives {1, 2, 3, 4,
     * 5}. A blank argument, a missing separator, or a non-numeric part such as "3-4" or "5:6"
     * gives null.
     */
    public static int[] parseDateTime(String dateText, String timeText) {
        try {
            if (!isBlank(dateText) && !isBlank(timeText)) {
                int dateFields[] = new int[5];
                int i = dateText.indexOf("-");
                if (i != -1) {
                    int j = dateText.indexOf("-", i + 1);
                    if (j != -1) {
                        int k = timeText.indexOf(":");
                        if (k != -1) {
                            dateFields[0] = Integer.parseInt(dateText.substring(0, i));
                            dateFields[1] = Integer.parseInt(dateText.substring(i + 1, j));
                            dateFields[2] = Integer.parseInt(dateText.substring(j + 1));
                            dateFields[3] = Integer.parseInt(timeText.substring(0, k));
                            dateFields[4] = Integer.parseInt(timeText.substring(k + 1));
                            return dateFields;
                        }
                    }
                }
            }
        } catch (Exception ignoredError) {
            return null;
        }
        return null;
    }

    public static String getValidateCode(IqPacket iqReply) {
        try {
            XmlElement cursorNode = iqReply.getChild("validate");
            if (cursorNode != null) {
                cursorNode = cursorNode.getChild("p");
                if (cursorNode != null)
                    return cursorNode.getText();
            }
        } catch (Exception ignoredError) {
            return null;
        }
        return null;
    }

    public static String getCorrectValue(IqPacket iqReply) {
        try {
            XmlElement cursorNode = iqReply.getChild("correct");
            if (cursorNode != null) {
                cursorNode = cursorNode.getChild("n");
                if (cursorNode != null)
                    return cursorNode.getText();
            }
        } catch (Exception ignoredError) {
            return null;
        }
        return null;
    }

    public static String getDescriptiveUrl(IqPacket iqReply) {
        try {
            XmlElement cursorNode = iqReply.getChild("vm");
            if (cursorNode != null) {
                cursorNode = cursorNode.getChild("version");
                if (cursorNode != null)
                    return cursorNode.getChild("descriptive_url").getText();
            }
        } catch (Exception ignoredError) {
            return null;
        }
        return null;
    }

    /**
     * Returns "major.minor.build". If any of the three children is missing, the caught exception
     * makes the result null.
     */
    public static String getVersionString(IqPacket iqReply) {
        try {
            XmlElement cursorNode = iqReply.getChild("vm");
            if (cursorNode != null) {
                cursorNode = cursorNode.getChild("version");
                if (cursorNode != null) {
                    XmlElement majorNode = cursorNode.getChild("major");
                    XmlElement minorNode = cursorNode.getChild("minor");
                    XmlElement buildNode = cursorNode.getChild("build");
                    return (new StringBuffer()).append(majorNode.getText()).append(".").append(minorNode.getText()).append(".").append(buildNode.getText()).toString();
                }
            }
        } catch (Exception ignoredError) {
            return null;
        }
        return null;
    }

    public static String getPhone(IqPacket iqReply) {
        try {
            XmlElement rpNode = iqReply.getChild("rp");
            if (rpNode != null)
                return rpNode.getAttribute("phone");
        } catch (Exception ignoredError) {
            return null;
        }
        return null;
    }

    public static String getResponse(IqPacket iqReply) {
        try {
            XmlElement rpNode = iqReply.getChild("rp");
            if (rpNode != null)
                return rpNode.getAttribute("response");
        } catch (Exception ignoredError) {
            return null;
        }
        return null;
    }

    public static boolean isCallback(IqPacket iqReply) {
        try {
            XmlElement rpNode = iqReply.getChild("rp");
            if (rpNode != null) {
                String s = rpNode.getAttribute("callback");
                if (s != null && s.equals("true"))
                    return true;
            }
        } catch (Exception ignoredError) {
            return false;
        }
        return false;
    }

    public static boolean isDirect(IqPacket iqReply) {
        try {
            XmlElement rpNode = iqReply.getChild("rp");
            if (rpNode != null) {
                String s = rpNode.getAttribute("direct");
                if (s != null && s.equals("true"))
                    return true;
            }
        } catch (Exception ignoredError) {
            return false;
        }
        return false;
    }

    public static boolean isLongDistance(IqPacket iqReply) {
        try {
            XmlElement rpNode = iqReply.getChild("rp");
            if (rpNode != null) {
                String s = rpNode.getAttribute("longdistance");
                if (s != null && s.equals("true"))
                    return true;
            }
        } catch (Exception ignoredError) {
            return false;
        }
        return false;
    }

    public static boolean isRegistered(IqPacket iqReply) {
        try {
            XmlElement queryNode = iqReply.getQuery();
            if (queryNode != null) {
                XmlElement registeredNode = queryNode.getChild("registered");
                if (registeredNode != null)
                    return true;
            }
        } catch (Exception ignoredError) {
            return false;
        }
        return false;
    }

    public static int getMaxConferenceParticipants(IqPacket iqReply) {
        try {
            XmlElement cursorNode = iqReply.getChild("rp");
            if (cursorNode != null) {
                cursorNode = cursorNode.getChild("maxConferenceParticipants");
                if (cursorNode != null) {
                    // Missing elements and non-numeric text both give -1.
                    return Integer.parseInt(cursorNode.getText());
                }
            }
        } catch (Exception ignoredError) {
            return -1;
        }
        return -1;
    }

    /**
     * Unlike the rp getters this has no try, so non-numeric count text throws
     * NumberFormatException to the caller. A missing element gives 0.
     */
    public static int getSetCount(IqPacket iqReply) {
        XmlElement queryNode = iqReply.getQuery();
        if (queryNode != null) {
            XmlElement setNode = queryNode.getChild("set");
            if (setNode != null) {
                XmlElement countNode = setNode.getChild("count");
                if (countNode != null) {
                    return Integer.parseInt(countNode.getText());
                }
            }
        }
        return 0;
    }

    public static String getHash(IqPacket iqReply) {
        XmlElement queryNode = iqReply.getQuery();
        if (queryNode != null) {
            XmlElement hashNode = queryNode.getChild("hash");
            if (hashNode != null) {
                return hashNode.getText();
            }
        }
        return null;
    }

    public static String getErrorText(IqPacket iqReply) {
        XmlElement errorNode = iqReply.getChild("error");
        if (errorNode != null) {
            XmlElement textNode = errorNode.getChild("text");
            if (textNode != null) {
                return textNode.getText();
            }
        }
        return null;
    }

    /**
     * A non-numeric code attribute throws to the caller. A missing error element or attribute
     * gives -1.
     */
    public static int getErrorCode(XmlElement stanzaNode) {
        stanzaNode = stanzaNode.getChild("error");
        if (stanzaNode != null) {
            String s = stanzaNode.getAttribute("code");
            if (s != null)
                return Integer.parseInt(s);
        }
        return -1;
    }

    /**
     * Maps cancel, continue, modify, auth and wait to 1 to 5. An unknown or missing type gives -1.
     */
    public static int getErrorType(XmlElement stanzaNode) {
        stanzaNode = stanzaNode.getChild("error");
        if (stanzaNode != null) {
            String s = stanzaNode.getAttribute("type");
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
    public static int getErrorCondition(XmlElement stanzaNode) {
        XmlElement errorNode = stanzaNode.getChild("error");
        if (errorNode != null) {
            Vector errorChildren = errorNode.getChildren();
            if (errorChildren != null && errorChildren.size() > 0) {
                String s = ((XmlElement) errorChildren.elementAt(0)).getTagName();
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
        boolean idMatches = false;
        String s = presence.getAttribute("id");
        if (s != null && s.equals("Nimbuzz_EnterReservedRoom"))
            idMatches = true;
        if (idMatches && presence.getType() == 1) {
            int i = getErrorCondition(presence);
            if (i == 7) {
                XmlElement extensionNode = presence.getChild("x");
                if (extensionNode != null && extensionNode.getChild("password") != null)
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
            boolean typeSupported = false;
            if (s.equals("audio/midi")) {
                String as[] = Manager.getSupportedContentTypes(null);
                if (as != null) {
                    for (int i = 0; i < as.length; i++) {
                        if (!as[i].equals("audio/midi"))
                            continue;
                        typeSupported = true;
                        break;
                    }

                }
            } else if (s.equals("audio/amr"))
                typeSupported = isAmrSupported(null);
            if (typeSupported) {
                String typeProtocols[] = Manager.getSupportedProtocols(s);
                if (typeProtocols != null && typeProtocols.length > 0) {
                    for (int j = 0; j < typeProtocols.length; j++)
                        if (!typeProtocols[j].equals("capture"))
                            return true;

                } else {
                    return false;
                }
            } else {
                return typeSupported;
            }
        } catch (RuntimeException ignoredError) {
        }
        return false;
    }

    /**
     * With s null, types for all protocols are checked. An exact "audio/amr" wins. A generic
     * "audio" entry counts only if no audio/amr was found, and it then becomes the content type
     * whatever s is.
     */
    static boolean isAmrSupported(String s) {
        String as[] = Manager.getSupportedContentTypes(s);
        boolean genericAudio = false;
        boolean amrFound = false;
        if (as != null) {
            for (int i = 0; i < as.length; i++) {
                if (!as[i].equals("audio")) {
                    if (as[i].equals("audio/amr")) {
                        amrFound = true;
                        // The content type is set to audio/amr only when checking for capture.
                        if (s != null && s.equals("capture"))
                            MainController.getInstance().setContentType(as[i]);
                        break;
                    }
                } else {
                    genericAudio = true;
                }
            }

            if (!amrFound && genericAudio) {
                amrFound = true;
                MainController.getInstance().setContentType("audio");
            }
        }
        return amrFound;
    }

    /**
     * Picks a slot in 0..5, so freeColorSlots needs at least six entries. It starts after
     * lastColorSlot and wraps to 0 once lastColorSlot reaches 5. A disabled slot is skipped by
     * scanning forward cyclically; if every slot is disabled, the chosen one is kept anyway.
     */
    private int assignSlot(int i, String s) {
        int j = 0;
        if (lastColorSlot < 5)
            j = lastColorSlot + 1;
        if (!freeColorSlots[j]) {
            boolean slotFound = false;
            int k = j + 1;
            if (k > 5)
                k = 0;
            while (!slotFound && k != j) {
                if (!freeColorSlots[k]) {
                    k++;
                    if (k > 5)
                        k = 0;
                } else {
                    j = k;
                    slotFound = true;
                }
            }
        }
        NameKey newKey = new NameKey(this, i, s);
        // A null list or an equal key already queued gives -1 and leaves lastColorSlot and the
        // flags unchanged.
        if (items == null || items.contains(newKey))
            return -1;
        newKey.slotIndex = j;
        items.addElement(newKey);
        lastColorSlot = j;
        // The used slot is marked disabled so later calls move past it, e.g. lastColorSlot 5 with
        // slot 0 disabled and slot 2 enabled gives 2.
        freeColorSlots[lastColorSlot] = false;
        return lastColorSlot;
    }

   public int senderColor(int index, String name, boolean useBarColor) {
      // The returned value comes from darkSlotColors, or from lightSlotColors when useBarColor is set.
      // The slot is taken from a stored key's slotIndex or from assignSlot.
      if(this.items == null) {
         this.items = new Vector();
         this.freeAllColorSlots();
         int slot = this.assignSlot(index, name);
         return !useBarColor?darkSlotColors[slot]:lightSlotColors[slot];
      } else {
         NameKey key = new NameKey(this, index, name);
         if(this.items.contains(key)) {
            int position = this.items.indexOf(key);
            NameKey existing = (NameKey)this.items.elementAt(position);
            return useBarColor?lightSlotColors[existing.slotIndex]:darkSlotColors[existing.slotIndex];
         } else {
            int slot = this.assignSlot(index, name);
            return !useBarColor?darkSlotColors[slot]:lightSlotColors[slot];
         }
      }
   }

   public void removeEntry(int index) {
      if(this.items != null) {
         int i;
         for(i = 0; i < this.items.size(); ++i) {
            NameKey key = (NameKey)this.items.elementAt(i);
            if(key.index == index) {
               this.items.removeElementAt(i--);
            }
         }

         this.freeAllColorSlots();

         // Entries above the removed index move down by one so they stay aligned with the list.
         // For example, removing 3 turns index 5 into 4.
         for(i = 0; i < this.items.size(); ++i) {
            NameKey key = (NameKey)this.items.elementAt(i);
            if(key.index > index) {
               --key.index;
               this.items.setElementAt(key, i);
            }

            // Clears the enabled flag for the slot of every remaining entry, not only the shifted
            // ones.
            if(freeColorSlots[key.slotIndex]) {
               freeColorSlots[key.slotIndex] = false;
            }
         }
      }

   }

   public static void copyContacts(Vector source, Vector target) {
      if(source != null) {
         for(int i = 0; i < source.size(); ++i) {
            // Every element must be a ChatMessage, or the cast throws. A null source leaves target
            // unchanged.
            target.addElement((ChatMessage)source.elementAt(i));
         }
      }

   }

   /**
    * Never returns null. The vector is empty when the query, the templates or the languages are
    * absent.
    */
   public static Vector parseLanguages(IqPacket packet) {
      XmlElement query = packet.getQuery();
      Vector languages = new Vector();
      if(query != null) {
         Vector templates = query.getChildrenNamed("template");
         if(templates != null) {
            XmlElement template = null;

            // Stops at the first template whose type is "sms". If none matches, the loop ends with
            // the last template, and its languages are used.
            for(int i = 0; i < templates.size(); ++i) {
               template = (XmlElement)templates.elementAt(i);
               if(template.getAttribute("type").toLowerCase().equals("sms")) {
                  break;
               }
            }

            if(template != null) {
               Vector languageElements = template.getChildrenNamed("language");
               if(languageElements != null) {
                  for(int i = 0; i < languageElements.size(); ++i) {
                     XmlElement language = (XmlElement)languageElements.elementAt(i);
                     // Each entry is a two-element array of {ISO 639-3 code, ISO 639-3 name}.
                     String[] entry = new String[]{language.getAttribute("iso_639_3_code"), language.getAttribute("iso_639_3_name")};
                     languages.addElement(entry);
                  }

                  return languages;
               }
            }
         }
      }

      return languages;
   }

   public static UserProfile parseDataForm(IqPacket packet) {
      UserProfile result = new UserProfile(false, false);
      XmlElement profile = packet.getChild("profile");
      if(profile != null) {
         XmlElement form = profile.getChild("x");
         if(form != null) {
            Vector fields = form.getChildren();
            if(fields != null) {
               for(int i = 0; i < fields.size(); ++i) {
                  XmlElement field = (XmlElement)fields.elementAt(i);
                  String name = field.getAttribute("var");
                  XmlElement value = field.getChild("value");
                  if(value != null) {
                     String text = value.getText();
                     if(text != null) {
                        result.addField(name, text);
                     }
                  }
               }
            }
         }
      }

      return result;
   }

   public static ChatMessage[] parseBuzzes(IqPacket packet) {
      XmlElement buzz = packet.getChild("buzz");
      if(buzz != null) {
         Vector children = buzz.getChildren();
         if(children != null) {
            int count = children.size();
            // One slot per child. A null child leaves its slot null, and every non-null child must
            // carry an "x" element.
            ChatMessage[] buzzes = new ChatMessage[count];

            for(int i = 0; i < count; ++i) {
               XmlElement child = (XmlElement)children.elementAt(i);
               if(child != null) {
                  String from = child.getAttribute("from");
                  XmlElement extension = child.getChild("x");
                  String stamp = extension.getAttribute("stamp");
                  String id = extension.getAttribute("id");
                  buzzes[i] = new ChatMessage(0, from, from, stamp, id, false);
               }
            }

            return buzzes;
         }
      }

      return null;
   }

   /**
    * Returns null rather than an empty array when there are no items. With inExtension, the items
    * come from the query's "x" child.
    */
   public static XmlElement[] getItems(IqPacket packet, boolean inExtension) {
      XmlElement parentElement = packet.getQuery();
      if(inExtension && parentElement != null) {
         parentElement = parentElement.getChild("x");
      }

      if(parentElement != null) {
         Vector itemElements = parentElement.getChildrenNamed("item");
         if(itemElements != null) {
            int count = itemElements.size();
            if(count > 0) {
               XmlElement[] result = new XmlElement[count];

               for(int i = 0; i < count; ++i) {
                  result[i] = (XmlElement)itemElements.elementAt(i);
               }

               return result;
            }
         }
      }

      return null;
   }

   public static String[] parseFileInfo(MessageStanza message, boolean withExtras) {
      XmlElement file = message.getChild("file");
      if(file != null) {
         String from = message.getAttribute("from");
         String name = file.getAttribute("name");
         String size = file.getAttribute("size");
         XmlElement descElement = file.getChild("desc");
         String description = null;
         if(descElement != null) {
            description = descElement.getText();
         }

         String[] info;
         if(!withExtras) {
            // Layout: [name, size, description or "", from]. When withExtras is set, [duration,
            // timestamp] follow and stay null if there is no "x" form.
            info = new String[]{name, size, description != null?description:"", from};
         } else {
            info = new String[]{name, size, description != null?description:"", from, null, null};
            XmlElement extension = file.getChild("x");
            if(extension != null) {
               Hashtable fields = parseFields(extension);
               if(fields != null) {
                  info[4] = (String)fields.get("duration");
                  info[5] = (String)fields.get("timestamp");
               }
            }
         }

         return info;
      } else {
         return null;
      }
   }

   public static String[] getResources(IqPacket packet) {
      XmlElement[] itemElements = getItems(packet, false);
      if(itemElements != null) {
         String[] resources = new String[itemElements.length];

         for(int i = 0; i < itemElements.length; ++i) {
            String jid = itemElements[i].getAttribute("jid");
            // Adding 1 makes start 0 when there is no slash. For example, "a@b/res" gives "res",
            // and a jid without a slash gives "".
            int start = jid.indexOf("/") + 1;
            if(start > 0) {
               resources[i] = jid.substring(start);
            } else {
               resources[i] = "";
            }
         }

         return resources;
      } else {
         return null;
      }
   }

   private static String[] getUserNames(IqPacket packet) {
      XmlElement[] itemElements = getItems(packet, false);
      if(itemElements != null) {
         String[] userNames = new String[itemElements.length];

         for(int i = 0; i < itemElements.length; ++i) {
            String jid = itemElements[i].getAttribute("jid");
            // Requiring at > 0 means a jid starting with "@" gives "" too. For example, "bob@host"
            // gives "bob".
            int at = jid.indexOf("@");
            if(at > 0) {
               userNames[i] = jid.substring(0, at);
            } else {
               userNames[i] = "";
            }
         }

         return userNames;
      } else {
         return null;
      }
   }

   public static Vector getJids(IqPacket packet) {
      XmlElement[] itemElements = getItems(packet, false);
      if(itemElements != null) {
         Vector jids = new Vector();

         for(int i = 0; i < itemElements.length; ++i) {
            String jid = itemElements[i].getAttribute("jid");
            // Null or empty jids are skipped, so the vector can be shorter than the item count.
            if(jid != null && jid.length() > 0) {
               jids.addElement(jid);
            }
         }

         return jids;
      } else {
         return null;
      }
   }

   public static Vector toContacts(Vector source) {
      Vector contacts = new Vector();
      if(source != null) {
         for(int i = 0; i < source.size(); ++i) {
            RosterItem entry = (RosterItem)source.elementAt(i);
            ChatMessage contact = new ChatMessage(0, entry.jid, entry.label, null, false);
            contact.bytesReceived = 5;
            contacts.addElement(contact);
         }
      }

      return contacts;
   }

   public static Vector getSmileys(boolean extended) {
      Vector smileys = new Vector();
      String text = ":) ;) :D :( :P :@ :s :\'( >:) :o :|";
      if(extended) {
         text = ":) ;) :D :( :P :@ :s :\'( >:) :o :| :-) ;-) :d :-( :-P :p :-p :-@ >( :-s :S :-S ;( ;-( >:D :-o :O :-O :-| >) >D";
      }

      int start = 0;
      // Splits on single spaces. The token after the last space is added separately below.
      for(int end; (end = text.indexOf(" ", start)) != -1; start = end + 1) {
         smileys.addElement(text.substring(start, end));
      }

      String last = text.substring(start);
      if(last != null && !last.trim().equals("")) {
         smileys.addElement(last);
      }

      // Only the extended list is stored in smileyTokens. It begins with the same eleven tokens as the
      // basic list.
      if(extended) {
         smileyTokens = smileys;
      }

      return smileys;
   }

   public static String formatDate(long millis) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date(millis));
      // MONTH is zero-based, hence the +1. The output looks like DD-MM-YYYY in the default zone.
      String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
      if(day.length() == 1) {
         day = new StringBuffer().append("0").append(day).toString();
      }

      String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
      if(month.length() == 1) {
         month = new StringBuffer().append("0").append(month).toString();
      }

      String year = String.valueOf(calendar.get(Calendar.YEAR));
      return new StringBuffer().append(day).append("-").append(month).append("-").append(year).toString();
   }

   public static String formatTime(long millis) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date(millis));
      // HOUR_OF_DAY is on a 24-hour clock, giving HH:MM.
      String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
      if(hour.length() == 1) {
         hour = new StringBuffer().append("0").append(hour).toString();
      }

      String minute = String.valueOf(calendar.get(Calendar.MINUTE));
      if(minute.length() == 1) {
         minute = new StringBuffer().append("0").append(minute).toString();
      }

      return new StringBuffer().append(hour).append(":").append(minute).toString();
   }

   public static String formatDateTime(long millis) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date(millis));
      String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
      if(day.length() == 1) {
         day = new StringBuffer().append("0").append(day).toString();
      }

      String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
      if(month.length() == 1) {
         month = new StringBuffer().append("0").append(month).toString();
      }

      String year = String.valueOf(calendar.get(Calendar.YEAR));
      String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
      if(hour.length() == 1) {
         hour = new StringBuffer().append("0").append(hour).toString();
      }

      String minute = String.valueOf(calendar.get(Calendar.MINUTE));
      if(minute.length() == 1) {
         minute = new StringBuffer().append("0").append(minute).toString();
      }

      // The output looks like YYYYMMDDTHH:MM, with no separators in the date part.
      return new StringBuffer().append(year).append(month).append(day).append("T").append(hour).append(":").append(minute).toString();
   }

   /**
    * Reads fixed character positions, so the input must have at least 16 characters laid out as
    * YYYY?MM?DD?HH?MM; the separator characters are never checked.
    */
   public static String[] parseIsoDateTime(String value) {
      String[] result = new String[2];

      try {
         String yearText = value.substring(0, 4);
         String monthText = value.substring(5, 7);
         String dayText = value.substring(8, 10);
         String hourText = value.substring(11, 13);
         String minuteText = value.substring(14, 16);
         String[] parts = new String[]{dayText, monthText, yearText, hourText, minuteText};
         int dayValue = Integer.parseInt(parts[0]);
         int monthValue = Integer.parseInt(parts[1]) - 1;
         int yearValue = Integer.parseInt(parts[2]);
         int hourValue = Integer.parseInt(parts[3]);
         int minuteValue = Integer.parseInt(parts[4]);
         Calendar calendar = Calendar.getInstance();
         calendar.set(Calendar.DAY_OF_MONTH, dayValue);
         calendar.set(Calendar.MONTH, monthValue);
         calendar.set(Calendar.YEAR, yearValue);
         calendar.set(Calendar.HOUR_OF_DAY, hourValue);
         calendar.set(Calendar.MINUTE, minuteValue);
         // Calendar.getInstance() uses the default zone, and seconds and milliseconds keep their
         // current values because only five fields are set.
         long localMillis = calendar.getTime().getTime();
         // Treats the parsed value as UTC and shifts it by the zone's raw offset. For example,
         // 12:30 with a raw offset of one hour becomes 13:30.
         long offset = TimeZone.getDefault().getRawOffset();
         localMillis += offset;
         // A zone that observes daylight time adds its daylight saving on the parsed date. So
         // 12:30 on a summer date with a one-hour offset becomes 14:30 in such a zone.
         if(TimeZone.getDefault().useDaylightTime()) {
            localMillis += TimeZone.getDefault().getOffset(1, yearValue, monthValue, dayValue, calendar.get(Calendar.DAY_OF_WEEK), (hourValue * 60 + minuteValue) * 60000) - offset;
         }

         calendar.setTime(new Date(localMillis));
         int day = calendar.get(Calendar.DAY_OF_MONTH);
         int month = calendar.get(Calendar.MONTH) + 1;
         int hour = calendar.get(Calendar.HOUR_OF_DAY);
         int minute = calendar.get(Calendar.MINUTE);
         int year = calendar.get(Calendar.YEAR);
         String dayString = new StringBuffer().append("").append(day).toString();
         if(day < 10) {
            dayString = new StringBuffer().append("0").append(dayString).toString();
         }

         String monthString = new StringBuffer().append("").append(month).toString();
         if(month < 10) {
            monthString = new StringBuffer().append("0").append(monthString).toString();
         }

         String hourString = new StringBuffer().append("").append(hour).toString();
         if(hour < 10) {
            hourString = new StringBuffer().append("0").append(hourString).toString();
         }

         String minuteString = new StringBuffer().append("").append(minute).toString();
         if(minute < 10) {
            minuteString = new StringBuffer().append("0").append(minuteString).toString();
         }

         result[0] = new StringBuffer().append(dayString).append("-").append(monthString).append("-").append(year).toString();
         result[1] = new StringBuffer().append(hourString).append(":").append(minuteString).toString();
         return result;
      } catch (Exception e) {
         String yearText = value.substring(0, 4);
         String monthText = value.substring(5, 7);
         String dayText = value.substring(8, 10);
         result[0] = new StringBuffer().append(dayText).append("-").append(monthText).append("-").append(yearText).toString();
         String hourText = value.substring(11, 13);
         String minuteText = value.substring(14, 16);
         result[1] = new StringBuffer().append(hourText).append(":").append(minuteText).toString();
         return result;
      }
   }

   public static ChatMessage copyMessage(ChatMessage source) {
      ChatMessage copy = new ChatMessage(false, false);
      copy.sessionId = randomString(6, source.requestId);
      copy.textOrName = null;
      // Values change roles in the copy: the source textOrName becomes body, the source body becomes
      // address, and textOrName is cleared.
      copy.body = source.textOrName;
      copy.address = source.body;
      copy.requestId = source.requestId;
      copy.timestamp = source.timestamp;
      if(source.bytesReceived == 7) {
         // Narrowing the long timestamp to int keeps only its low 32 bits.
         copy.duration = (int)source.timestamp;
         // The result is dateText and address joined by a single space.
         copy.dateText = new StringBuffer().append(source.dateText).append(" ").append(source.address).toString();
      }

      return copy;
   }

   /**
    * Maps the standard Base64 alphabet: 'A'-'Z' give 0-25, 'a'-'z' give 26-51, '0'-'9' give 52-61,
    * '+' gives 62 and '/' gives 63. For example, 'a' gives 26 and '0' gives 52.
    */
   public static int base64Value(char c) {
      if(c >= 65 && c <= 90) {
         return c - 65;
      } else if(c >= 97 && c <= 122) {
         return c - 97 + 26;
      } else if(c >= 48 && c <= 57) {
         return c - 48 + 26 + 26;
      } else {
         switch(c) {
         case 43:
            return 62;
         case 47:
            return 63;
         // The '=' padding character decodes as 0, so the caller must account for padding length
         // itself. Any other character throws a RuntimeException.
         case 61:
            return 0;
         default:
            throw new RuntimeException(new StringBuffer().append("unexpected code: ").append(c).toString());
         }
      }
   }

   // Replaces the placeholders {0}, {1}, ... of the given text with the arguments.
   public static String formatString(int textId, String[] args) {
      String text = null;
      // A textId of zero or less gives "" without reading args. Otherwise args must be non-null.
      if(textId > 0) {
         text = getText(textId);
         for(int i = 0; i < args.length; ++i) {
            text = replaceAll(text, new StringBuffer().append("{").append(i).append("}").toString(), args[i]);
         }
      }

      if(text != null) {
         return text;
      }

      return "";
   }

   // Formats a value given in thousandths with one decimal place, e.g. 1234 -> "1.2".
   public static String formatDecimal(int value) {
      String text = String.valueOf(value);
      int length = text.length();
      // Values with fewer than two characters, 0 to 9 among them, give "0.0".
      if(length >= 2) {
         if(length < 4) {
            for(int i = 0; i < 4 - length; ++i) {
               text = new StringBuffer().append("0").append(text).toString();
            }
         }

         // Pads to four digits, then keeps all digits before the last three plus one more. For
         // example, 45 becomes "0045" and gives "0.0", and 1299 gives "1.2" because the value is
         // truncated, not rounded.
         int point = text.length() - 3;
         return new StringBuffer().append(text.substring(0, point)).append(".").append(text.substring(point, point + 1)).toString();
      }

      return "0.0";
   }

   public void joinRoom(String room, String password) {
      // Nothing is sent when the password is null or empty. The room name is lowercased, and the
      // target is room@conference.<body>.
      if(password != null && password.length() > 0) {
         MessageStanza message = new MessageStanza(new StringBuffer().append(room.toLowerCase()).append("@conference.").append(this.body).toString(), escapeXml(password));
         message.setMessageType(3);
         this.sendPacket(message);
      }

   }

   public void leaveRoom(String room) {
      String nick = session.getAccount().nickname;
      Presence presence = new Presence();
      presence.setAttribute("to", new StringBuffer().append(escapeXml(room.toLowerCase())).append("@").append("conference.").append(MainController.getDomain()).append("/").append(nick).toString());
      // Connection state 2 sends the short attribute t="u" in place of type="unavailable".
      if(tagNameMode != 2) {
         presence.setAttribute("type", "unavailable");
      } else {
         presence.setAttribute("t", "u");
      }

      this.sendPacket(presence);
   }

   public void answerInvite(boolean accept) {
      String jid = new StringBuffer().append(session.getAccount().nickname).append("@").append(this.body).append("/").append("Nimbuzz_MIDP").toString();
      String action;
      if(!accept) {
         action = "reject";
      } else {
         action = "accept";
      }

      this.sendPacket(buildRpResponse(new String[]{jid}, this.address, this.nickname, this.dateText, action, new String[]{"nimbuzz"}));
      // address is cleared only after sending, because the response above is built from it. On
      // accept it is kept.
      if(!accept) {
         this.address = null;
      }

   }

   public void rejectCallRequest(String callInitiator, String initiatorType, String rpStanzaId, String recipientType) {
      String jid = new StringBuffer().append(session.getAccount().nickname).append("@").append(this.body).append("/").append("Nimbuzz_MIDP").toString();
      this.rejectCallRequestFor(callInitiator, initiatorType, rpStanzaId, jid, recipientType);
   }

   private String buildBody() {
      // The pre-increment gives each body a rid one higher than the last one sent. For example,
      // requestId 41 produces rid="42". The namespace is the BOSH (HTTP binding) one.
      return new StringBuffer().append("<body sid=\"").append(this.sessionId).append("\" ").append("xmlns=\"").append("http://jabber.org/protocol/httpbind").append("\" ").append("rid=\"").append(String.valueOf(++this.requestId)).append("\" ").append("/>").toString();
   }

   public String nextName() {
      // Puts the value from randomInt(9, -1L) before the first dot of textOrName, so textOrName must
      // contain a dot. For example, "host.domain" with 3 gives "host3.domain".
      int dot = this.textOrName.indexOf(".");
      String head = this.textOrName.substring(0, dot);
      String tail = this.textOrName.substring(dot);
      int number = randomInt(9, -1L);
      return new StringBuffer().append(head).append(number).append(tail).toString();
   }

   public static String formatSeconds(long millis) {
      // Integer division truncates toward zero. For example, 1999 gives "1".
      int seconds = (int)(millis / 1000L);
      return new StringBuffer().append("").append(seconds).toString();
   }

   public void dialNumber(String number) {
      try {
         Nimbuzz.getMidlet().platformRequest(new StringBuffer().append("tel:").append(number).toString());
      } catch (ConnectionNotFoundException e) {
         ;
      }

   }

   public Image loadIcon(String name) {
      try {
         return Nimbuzz.loadImage(new StringBuffer().append("/").append(name).append(".png").toString());
      } catch (IOException e) {
         return null;
      }
   }

   public static String encodePlus(String value) {
      // Only a leading plus becomes %2B, so it is not read as a space in a URL. For example,
      // "+4912" gives "%2B4912".
      return value.startsWith("+")?new StringBuffer().append("%2B").append(value.substring(1)).toString():value;
   }

   /**
    * Keeps the text before the first dot. Null or dotless input comes back unchanged.
    */
   public static String stripDomain(String value) {
      if(value != null) {
         int dot = value.indexOf(".");
         if(dot != -1) {
            return value.substring(0, dot);
         }
      }

      return value;
   }

   public static String toLowerNullSafe(String value) {
      return value != null?value.toLowerCase():value;
   }

   public void endSession() {
      if(this.keepAliveTimer != null) {
         this.keepAliveTimer.cancel();
      }

      this.clearConnecting();
      this.closeSession();
   }

   public Image getWaitIcon() {
      // A failed load leaves waitIcon null, so the next call tries again.
      if(this.waitIcon == null) {
         this.waitIcon = this.loadIcon("dialog-wait");
      }

      return this.waitIcon;
   }

   public void stopTransport() {
      // Branches on requestId, the same field that buildBody increments.
      switch(this.requestId) {
      case 1:
         if(this.activeTransport != null) {
            this.activeTransport.stopParser();
         }
         break;
      case 2:
         if(this.httpBinding != null) {
            this.httpBinding.pollingActive = false;
         }
         break;
      default:
      }
   }

   public void reconnect() {
      // While busy, nothing reconnects and only the screen is refreshed. reconnectCount is reset before
      // the task starts.
      if(!this.busy) {
         this.applyProtocolMode(0);
         reconnectCount = 0;
         (new ConnectThread(this, null)).start(this);
      } else if(this.sessionListener != null) {
         this.sessionListener.refreshScreen();
      }

   }

   public void sendKeepAlive() {
      if(this.activeTransport == null) {
         this.busy = false;
         if(this.sessionListener != null) {
            this.sessionListener.onConnectionLost(false);
         }
      } else {
         try {
            // A single space serves as a whitespace keep-alive. A missing transport or a write
            // failure clears the waiting state.
            this.activeTransport.writeText(" ");
         } catch (Exception e) {
            if(this.sessionListener != null) {
               this.busy = false;
               this.sessionListener.onConnectionLost(false);
            }
         }
      }

   }

   public void refreshView() {
      if(!this.busy && !errorsMuted && this.sessionListener != null) {
         this.sessionListener.onConnectionLost(false);
      }

   }

   public void onError(Exception error) {
      if(!errorsMuted && this.sessionListener != null && this.busy) {
         this.busy = false;
         // Waiting is switched on only when the error is null.
         this.sessionListener.onConnectionLost(error == null);
      }

   }

   public void playerUpdate(Player player, String event, Object eventData) {
      // These are the PlayerListener STOPPED, ERROR, END_OF_MEDIA and DEVICE_UNAVAILABLE events.
      // The busy flag makes releasePlayer run once per playback.
      if(event.equals("stopped") || event.equals("error") || event.equals("endOfMedia") || event.equals("deviceUnavailable")) {
         playing = false;
         if(this.busy) {
            this.busy = false;
            this.releasePlayer();
         }
      }

   }

   public void applyProperties(Hashtable properties) {
      Object from = properties.get("from");
      if(from != null) {
         // A non-String "from" value throws ClassCastException.
         this.body = (String)from;
      }

      if(protocolMode != 0) {
         this.startSignIn();
      }

   }

   public static Image getCachedIcon(String name) {
      if(iconCache == null) {
         iconCache = new Hashtable(iconCacheLimit);
      }

      Image image = (Image)iconCache.get(name);
      // Failed loads are not cached, so a missing icon is looked up again on every call.
      if(image == null) {
         image = (new ChatMessage(false)).loadIcon(name);
         if(image == null) {
            return null;
         }

         // Evict one entry once the cache is full.
         if(iconCache.size() == iconCacheLimit) {
            // The entry removed is whichever key the Hashtable enumerates first. Hashtable keeps
            // no insertion order, so this need not be the oldest entry.
            String evictedKey = (String)iconCache.keys().nextElement();
            iconCache.remove(evictedKey);
         }

         iconCache.put(name, image);
      }

      return image;
   }

   /**
    * Returns null, not an empty table, when the form or its fields are absent. Fields without a
    * value element are skipped.
    */
   private static Hashtable parseFields(XmlElement form) {
      if(form != null) {
         Vector fieldElements = form.getChildrenNamed("field");
         if(fieldElements != null && fieldElements.size() > 0) {
            Hashtable fields = new Hashtable(fieldElements.size());

            for(int i = 0; i < fieldElements.size(); ++i) {
               XmlElement field = (XmlElement)fieldElements.elementAt(i);
               if(field != null) {
                  XmlElement value = field.getChild("value");
                  if(value != null) {
                     // Hashtable.put throws NullPointerException for a null key or value, so each
                     // field needs a var attribute and value text.
                     fields.put(field.getAttribute("var"), value.getText());
                  }
               }
            }

            return fields;
         }
      }

      return null;
   }

    /**
     * names and codes grow in step, so one index pairs a name with its code. The code is null when
     * cc is absent. Exceptions are swallowed, leaving any pairs added before the failure.
     */
    public static void parseCountryList(IqPacket stanza, Vector names, Vector codes) {
        try {
            XmlElement countryListElement = stanza.getChild("countrylist");
            if (countryListElement != null) {
                Vector countries = countryListElement.getChildren();
                if (countries != null && countries.size() > 0) {
                    int count = countries.size();
                    for (int i = 0; i < count; ++i) {
                        XmlElement countryElement = (XmlElement) countries.elementAt(i);
                        String countryCode = countryElement.getAttribute("cc");
                        names.addElement(countryElement.getText());
                        codes.addElement(countryCode);
                    }
                }
            }
        } catch (Exception e) {
            // Silently ignore
        }
    }

    /**
     * Calendar months are zero-based, hence the minus one. Non-numeric input returns false. The
     * date counts only when it is not after the current instant and the year is at least 1900.
     */
    public static boolean isValidDate(String day, String month, String year) {
        try {
            int dayOfMonth = Integer.parseInt(day);
            int monthOfYear = Integer.parseInt(month) - 1;
            int yearValue = Integer.parseInt(year);
            Calendar selectedDate = Calendar.getInstance();
            selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            selectedDate.set(Calendar.MONTH, monthOfYear);
            selectedDate.set(Calendar.YEAR, yearValue);
            return !selectedDate.after(Calendar.getInstance()) && yearValue >= 1900;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Parts are compared as numbers, so "2.10.0" is newer than "2.9.5". Equal versions return
     * false. A missing part or non-numeric text throws, and that is reported as false.
     */
    public static boolean isNewerVersion(String newVersion, String existingVersion) {
        try {
            String[] newParts = splitString(newVersion, '.');
            String[] existingParts = splitString(existingVersion, '.');
            int newMajor = Integer.parseInt(newParts[0]);
            int existingMajor = Integer.parseInt(existingParts[0]);
            if (newMajor > existingMajor) {
                return true;
            } else if (newMajor == existingMajor) {
                // The minor and patch parts are only read when the higher parts tie. "3.0"
                // therefore compares fine against "2.9.9" but fails against "3.0.1".
                int newMinor = Integer.parseInt(newParts[1]);
                int existingMinor = Integer.parseInt(existingParts[1]);
                if (newMinor > existingMinor) {
                    return true;
                } else if (newMinor == existingMinor) {
                    int newPatch = Integer.parseInt(newParts[2]);
                    int existingPatch = Integer.parseInt(existingParts[2]);
                    return newPatch > existingPatch;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    // Paging state codes: 0 more pages follow, 3 last page reached, 4 middle page, 5 everything shown
    public static int getPagingStatus(XmlElement resultElement, int increment) {
        XmlElement setElement = resultElement.getChild("set");
        try {
            if (setElement == null) {
                return 5;
            }
            XmlElement firstElement = setElement.getChild("first");
            if (firstElement == null) {
                return 5;
            }
            String firstIndex = firstElement.getAttribute("index");
            XmlElement countElement = setElement.getChild("count");
            if (countElement == null) {
                return 5;
            }
            String totalCount = countElement.getText();
            // Only an exact match with the total counts as the end. With index 0, increment 10 and
            // total 25 the result is 0. With index 20, increment 5 and total 25 it is 3. With
            // index 10, increment 10 and total 25 it is 4. With index 0, increment 25 and total 25
            // it is 5.
            int nextPosition = Integer.parseInt(firstIndex) + increment;
            if (Integer.parseInt(firstIndex) == 0 && nextPosition < Integer.parseInt(totalCount)) {
                return 0;
            } else if (Integer.parseInt(firstIndex) == 0 && nextPosition == Integer.parseInt(totalCount)) {
                return 5;
            } else if (Integer.parseInt(firstIndex) != 0 && nextPosition == Integer.parseInt(totalCount)) {
                return 3;
            } else {
                return 4;
            }
        } catch (NumberFormatException e) {
            return 5;
        }
    }

    public static int[] getPagingRange(XmlElement resultElement) {
        XmlElement setElement = resultElement.getChild("set");
        if (setElement != null) {
            XmlElement firstElement = setElement.getChild("first");
            if (firstElement != null) {
                String firstIndex = firstElement.getAttribute("index");
                XmlElement countElement = setElement.getChild("count");
                if (countElement != null) {
                    String totalCount = countElement.getText();
                    try {
                        // The first position is made one-based. Index 20 with count 45 gives {21,
                        // 45}. Any missing element or unparsable number gives {0, 0}.
                        return new int[] { Integer.parseInt(firstIndex) + 1, Integer.parseInt(totalCount) };
                    } catch (NumberFormatException e) {
                        return new int[] { 0, 0 };
                    }
                }
            }
        }
        return new int[] { 0, 0 };
    }

    /**
     * The text is taken from query, then nimbuzz, then tagName. It is null if any level is missing
     * or any exception occurs.
     */
    public static String getQueryValue(IqPacket iqStanza, String tagName) {
        try {
            XmlElement queryElement = iqStanza.getChild("query");
            if (queryElement != null) {
                XmlElement nimbuzzElement = queryElement.getChild("nimbuzz");
                if (nimbuzzElement != null) {
                    XmlElement tagElement = nimbuzzElement.getChild(tagName);
                    if (tagElement != null) {
                        return tagElement.getText();
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getQueryChildText(IqPacket iqStanza, String tagName) {
        try {
            XmlElement queryElement = iqStanza.getQuery();
            if (queryElement != null) {
                XmlElement tagElement = queryElement.getChild(tagName);
                if (tagElement != null) {
                    return tagElement.getText();
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The rp attribute wins when present. Only when it is absent is the child element's text used.
     * result is never anything but null, so any exception yields null.
     */
    public static String getRpInitiator(IqPacket iqStanza) {
        String result = null;
        try {
            XmlElement rpElement = iqStanza.getChild("rp");
            if (rpElement != null) {
                String initiatorAttr = rpElement.getAttribute("initiator");
                if (initiatorAttr == null) {
                    result = initiatorAttr;
                    XmlElement initiatorElement = rpElement.getChild("initiator");
                    if (initiatorElement != null) {
                        return initiatorElement.getText();
                    }
                }
                return initiatorAttr;
            } else {
                return null;
            }
        } catch (Exception e) {
            return result;
        }
    }

    public static String getRpRecipient(IqPacket iqStanza) {
        String result = null;
        try {
            XmlElement rpElement = iqStanza.getChild("rp");
            if (rpElement != null) {
                String recipientAttr = rpElement.getAttribute("recipient");
                if (recipientAttr == null) {
                    result = recipientAttr;
                    XmlElement recipientElement = rpElement.getChild("recipient");
                    if (recipientElement != null) {
                        return recipientElement.getText();
                    }
                }
                return recipientAttr;
            } else {
                return null;
            }
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * The type attribute on rp itself is tried first. Without it, the recipient child's own type
     * attribute is returned.
     */
    public static String getRpRecipientType(IqPacket iqStanza) {
        String result = null;
        try {
            XmlElement rpElement = iqStanza.getChild("rp");
            if (rpElement != null) {
                String typeAttr = rpElement.getAttribute("type");
                if (typeAttr == null) {
                    result = typeAttr;
                    XmlElement recipientElement = rpElement.getChild("recipient");
                    if (recipientElement != null) {
                        return recipientElement.getAttribute("type");
                    }
                }
                return typeAttr;
            } else {
                return null;
            }
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * This reads the same rp type attribute as the recipient variant. It differs only when that
     * attribute is absent, falling back to the initiator child's type.
     */
    public static String getRpInitiatorType(IqPacket iqStanza) {
        String result = null;
        try {
            XmlElement rpElement = iqStanza.getChild("rp");
            if (rpElement != null) {
                String typeAttr = rpElement.getAttribute("type");
                if (typeAttr == null) {
                    result = typeAttr;
                    XmlElement initiatorElement = rpElement.getChild("initiator");
                    if (initiatorElement != null) {
                        return initiatorElement.getAttribute("type");
                    }
                }
                return typeAttr;
            } else {
                return null;
            }
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Surrounding whitespace is trimmed. A null text passes through as null.
     */
    public static String getEmail(IqPacket iqStanza) {
        XmlElement queryElement = iqStanza.getChild("query");
        if (queryElement != null) {
            XmlElement emailElement = queryElement.getChild("email");
            if (emailElement != null) {
                String emailText = emailElement.getText();
                if (emailText != null) {
                    emailText = emailText.trim();
                }
                return emailText;
            }
        }
        return null;
    }

    /**
     * Returns 0 when si, file or size is absent. A malformed size is not caught: Long.parseLong
     * throws NumberFormatException to the caller.
     */
    public static long getFileSize(IqPacket iqStanza) {
        XmlElement siElement = iqStanza.getChild("si");
        if (siElement != null) {
            XmlElement fileElement = siElement.getChild("file");
            if (fileElement != null) {
                String sizeAttr = fileElement.getAttribute("size");
                if (sizeAttr != null) {
                    return Long.parseLong(sizeAttr);
                }
            }
        }
        return 0;
    }

    /**
     * Returns -1 when x, status or code is absent. A non-numeric code propagates
     * NumberFormatException.
     */
    public static int getStatusCode(Presence presenceStanza) {
        XmlElement xElement = presenceStanza.getChild("x");
        if (xElement != null) {
            XmlElement statusElement = xElement.getChild("status");
            if (statusElement != null) {
                String codeAttr = statusElement.getAttribute("code");
                if (codeAttr != null) {
                    return Integer.parseInt(codeAttr);
                }
            }
        }
        return -1;
    }

    /**
     * A prefix match, so namespaces extending the base muc one, such as its #user form, also
     * count.
     */
    public static boolean isMucNamespace(Presence presenceStanza) {
        XmlElement xElement = presenceStanza.getChild("x");
        if (xElement != null) {
            String namespace = xElement.getAttribute("xmlns");
            if (namespace != null) {
                return namespace.startsWith("http://jabber.org/protocol/muc");
            }
        }
        return false;
    }

    public static boolean isRosterHash(IqPacket iqStanza) {
        XmlElement queryElement = iqStanza.getQuery();
        if (queryElement != null) {
            String xmlnsAttr = queryElement.getAttribute("xmlns");
            return xmlnsAttr != null && xmlnsAttr.equals("http://nimbuzz.com/protocols/rosterhash");
        }
        return false;
    }

    public static boolean isRosterResult(IqPacket iqStanza) {
        XmlElement queryElement = iqStanza.getQuery();
        if (queryElement != null) {
            return queryElement.getAttribute("xmlns").equals("jabber:iq:roster");
        }
        return false;
    }

    public static boolean isRpResult(IqPacket iqStanza) {
        if (iqStanza.getAttribute("type").equals("result")) {
            XmlElement rpElement = iqStanza.getChild("rp");
            if (rpElement != null) {
                return rpElement.getAttribute("xmlns").equals("http://nimbuzz.com/protocol/rp");
            }
        }
        return false;
    }

    public static boolean isFileTransfer(MessageStanza incomingMessage) {
        XmlElement fileElement = incomingMessage.getChild("file");
        if (fileElement == null || !fileElement.getAttribute("xmlns").equals("http://jabber.org/protocol/si/profile/file-transfer")) {
            return false;
        }
        return true;
    }

    public static boolean isUsersToBanList(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_UsersToBan_List")) {
            return false;
        }
        return true;
    }

    public static boolean isNonModeratorUsersList(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_NonModerator_Users_List")) {
            return false;
        }
        return true;
    }

    public static boolean isPlDelete(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_PL_Delete")) {
            return false;
        }
        return true;
    }

    public static boolean isUpdateEmail(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_UpdateEmail")) {
            return false;
        }
        return true;
    }

    public static boolean isSearchRooms(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_SearchRooms")) {
            return false;
        }
        return true;
    }

    public static boolean isRequestRoomConfigForm(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_RequestRoomConfigForm")) {
            return false;
        }
        return true;
    }

    public static boolean isBannedUsersList(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_Banned_Users_List")) {
            return false;
        }
        return true;
    }

    public static boolean isInviteSendSms(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_Invite_SendSMS")) {
            return false;
        }
        return true;
    }

    public static boolean isCustomContent(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_CustomContent")) {
            return false;
        }
        return true;
    }

    public static boolean isUsersToKickList(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_UsersToKick_List")) {
            return false;
        }
        return true;
    }

    public static boolean isPlUpload(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_PL_Upload")) {
            return false;
        }
        return true;
    }

    public static boolean isGetRegistration(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_GetRegistration")) {
            return false;
        }
        return true;
    }

    public static boolean isPlDownload(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_PL_Download")) {
            return false;
        }
        return true;
    }

    public static boolean isSubmitRoomConfigForm(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_SubmitRoomConfigForm")) {
            return false;
        }
        return true;
    }

    public static boolean isServiceDiscovery(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_ServiceDiscovery")) {
            return false;
        }
        return true;
    }

    public static boolean isDiscoverRoomUsers(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_DiscoverRoomUsers")) {
            return false;
        }
        return true;
    }

    /**
     * The file-transfer ids match by prefix, so ids carrying a suffix still match. The other id
     * checks require the exact string.
     */
    public static boolean isFtStoreFileList(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.startsWith("Nimbuzz_FT_StoreFileList")) {
            return false;
        }
        return true;
    }

    public static boolean isFtDeleteFile(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.startsWith("Nimbuzz_FT_DeleteFile")) {
            return false;
        }
        return true;
    }

    public static boolean isFtForward(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.startsWith("Nimbuzz_FT_Forward")) {
            return false;
        }
        return true;
    }

    public static boolean isFtGetFileLink(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.startsWith("Nimbuzz_FT_GetFileLink")) {
            return false;
        }
        return true;
    }

    public static boolean isFtInitIbb(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.startsWith("Nimbuzz_FT_InitIBB")) {
            return false;
        }
        return true;
    }

    public static boolean isFtCloseIbb(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.startsWith("Nimbuzz_FT_CloseIBB")) {
            return false;
        }
        return true;
    }

    public static boolean isFtPacketData(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.startsWith("Nimbuzz_FT_PacketData")) {
            return false;
        }
        return true;
    }

    public static boolean isFtStreamInitiation(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.startsWith("Nimbuzz_FT_StreamInitiation")) {
            return false;
        }
        return true;
    }

    public static boolean isSearchContacts(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_SearchContacts")) {
            return false;
        }
        return true;
    }

    public static boolean isGetProfileSet(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        // && binds tighter than ||. The result is false when the id is null or matches none of the
        // three names.
        if (idAttr == null || !idAttr.equals("Nimbuzz_GetProfile_Set") && !idAttr.equals("Nimbuzz_GetProfileWizard_Set") && !idAttr.equals("Nimbuzz_GetProfileSettings_Set")) {
            return false;
        }
        return true;
    }

    public static boolean isProfileGet(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_Profile_Get") && !idAttr.equals("Nimbuzz_ProfileWizard_Get") && !idAttr.equals("Nimbuzz_ProfileSettings_Get")) {
            return false;
        }
        return true;
    }

    public static boolean isOtherProfile(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_OtherProfile") && !idAttr.equals("Nimbuzz_OtherProfileFromSearch") && !idAttr.equals("Nimbuzz_OtherProfileFromRequest") && !idAttr.equals("Nimbuzz_OtherProfileFromChatRoom")) {
            return false;
        }
        return true;
    }

    public static boolean isInviteLang(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null || !idAttr.equals("Nimbuzz_Invite_Lang") && !idAttr.equals("Nimbuzz_Invite_Lang_PL")) {
            return false;
        }
        return true;
    }

    public static boolean isMaxConference(IqPacket iqStanza) {
        String idAttr = iqStanza.getAttribute("id");
        if (idAttr == null) {
            return false;
        }
        return idAttr.equals("Nimbuzz_MaxConference");
    }

    /**
     * The outcome rests only on messageBody containing type="terminate". A null messageBody throws
     * NullPointerException.
     */
    public static boolean isTerminateMessage(ChatMessage sourceMessage, String messageBody) {
        String bodyText = sourceMessage.body;
        if (messageBody.indexOf("type=\"terminate\"") != -1) {
            return true;
        }
        return false;
    }

    /**
     * A case-sensitive substring match on dateText. A null dateText always gives false.
     */
    public boolean containsSearchText(String searchText) {
        if (dateText != null) {
            if (dateText.indexOf(searchText) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the item at that index has requestId 2. An out-of-range index throws.
     */
    public boolean isEmoticonAt(int index) {
        ChatMessage lineSegment = (ChatMessage) items.elementAt(index);
        if (lineSegment.requestId == 2) {
            return true;
        }
        return false;
    }

    /**
     * The argument indexes items, and that item's recordId picks the icon. Several codes share one
     * icon, and codes 0 to 10 follow the order of getEmoticonInfo. Any other code yields null.
     */
    public Image getEmoticonImage(int segmentIndex) {
        ChatMessage lineSegment = (ChatMessage) items.elementAt(segmentIndex);
        switch (lineSegment.recordId) {
            case 0:
            case 11:
                return getCachedIcon("smile");
            case 1:
            case 12:
                return getCachedIcon("wink");
            case 2:
            case 13:
                return getCachedIcon("laugh");
            case 3:
            case 14:
                return getCachedIcon("sad");
            case 4:
            case 15:
            case 16:
            case 17:
                return getCachedIcon("tongue");
            case 5:
            case 18:
            case 19:
                return getCachedIcon("angry");
            case 6:
            case 20:
            case 21:
            case 22:
                return getCachedIcon("confused");
            case 7:
            case 23:
            case 24:
                return getCachedIcon("crying");
            case 8:
            case 25:
            case 30:
            case 31:
                return getCachedIcon("evil");
            case 9:
            case 26:
            case 27:
            case 28:
                return getCachedIcon("surprised");
            case 10:
            case 29:
                return getCachedIcon("speechless");
            default:
                return null;
        }
    }

    public static String[] getEmoticonInfo(int emoticonIndex) {
        switch (emoticonIndex) {
            case 0:
                return new String[] { getText(RosterScreen.SMILE), "smile" };
            case 1:
                return new String[] { getText(RosterScreen.WINK), "wink" };
            case 2:
                return new String[] { getText(RosterScreen.LAUGH), "laugh" };
            case 3:
                return new String[] { getText(RosterScreen.SAD), "sad" };
            case 4:
                return new String[] { getText(RosterScreen.TONGUE), "tongue" };
            case 5:
                return new String[] { getText(RosterScreen.ANGRY), "angry" };
            case 6:
                return new String[] { getText(RosterScreen.CONFUSED), "confused" };
            case 7:
                return new String[] { getText(RosterScreen.CRYING), "crying" };
            case 8:
                return new String[] { getText(RosterScreen.EVIL), "evil" };
            case 9:
                return new String[] { getText(RosterScreen.SURPRISED), "surprised" };
            case 10:
                return new String[] { getText(RosterScreen.SPEECHLESS), "speechless" };
            default:
                return null;
        }
    }

    public static String getMonthName(int index) {
        // The names are built once on first use and reused afterwards. The valid index range is 0
        // to 11, and anything outside it throws ArrayIndexOutOfBoundsException.
        if (monthNames == null) {
            monthNames = new String[12];
            monthNames[0] = getText(RosterScreen.MONTH_JANUARY);
            monthNames[1] = getText(RosterScreen.MONTH_FEBRUARY);
            monthNames[2] = getText(RosterScreen.MONTH_MARCH);
            monthNames[3] = getText(RosterScreen.MONTH_APRIL);
            monthNames[4] = getText(RosterScreen.MONTH_MAY);
            monthNames[5] = getText(RosterScreen.MONTH_JUNE);
            monthNames[6] = getText(RosterScreen.MONTH_JULY);
            monthNames[7] = getText(RosterScreen.MONTH_AUGUST);
            monthNames[8] = getText(RosterScreen.MONTH_SEPTEMBER);
            monthNames[9] = getText(RosterScreen.MONTH_OCTOBER);
            monthNames[10] = getText(RosterScreen.MONTH_NOVEMBER);
            monthNames[11] = getText(RosterScreen.MONTH_DECEMBER);
        }
        return monthNames[index];
    }

    public static boolean isFileTransferStanza(IqPacket iqStanza) {
        // The store-file-list check is not part of this test.
        if (isFtDeleteFile(iqStanza) || isFtGetFileLink(iqStanza) || isFtStreamInitiation(iqStanza) || isFtInitIbb(iqStanza) || isFtPacketData(iqStanza) || isFtCloseIbb(iqStanza) || isFtForward(iqStanza)) {
            return true;
        }
        return false;
    }

    /**
     * Any space, quote, ampersand, apostrophe, slash, colon, angle bracket or '@' rejects the
     * input. An empty string passes, and null throws NullPointerException.
     */
    public static boolean hasNoSpecialChars(String input) {
        int length = input.length();
        for (int i = 0; i < length; ++i) {
            char currentChar = input.charAt(i);
            if (currentChar == ' ' || currentChar == '\"' || currentChar == '&' || currentChar == '\'' || currentChar == '/' || currentChar == ':' || currentChar == '<' || currentChar == '>' || currentChar == '@') {
                return false;
            }
        }
        return true;
    }

    /**
     * Only ASCII letters, digits, '.' and '@' are allowed. A null input passes, as does an empty
     * one.
     */
    public static boolean isValidJidChars(String input) {
        if (input != null) {
            int length = input.length();
            for (int i = 0; i < length; ++i) {
                char currentChar = input.charAt(i);
                if ((currentChar < '0' || currentChar > '9') && (currentChar < 'A' || currentChar > 'Z') && (currentChar < 'a' || currentChar > 'z') && currentChar != '.' && currentChar != '@') {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * This uses the same character set as isValidJidChars but without '@'. A null name throws
     * NullPointerException.
     */
    public static boolean isValidDomain(String domainName) {
        int length = domainName.length();
        for (int i = 0; i < length; ++i) {
            char currentChar = domainName.charAt(i);
            if ((currentChar < '0' || currentChar > '9') && (currentChar < 'A' || currentChar > 'Z') && (currentChar < 'a' || currentChar > 'z') && currentChar != '.') {
                return false;
            }
        }
        return true;
    }

    // Entries have the form "<code> <name>"; returns the code of the first name starting with the key
    public static int lookupCode(String[] options, String searchKey) {
        if (searchKey != null) {
            for (int i = 0; i < options.length; ++i) {
                int separatorIndex = options[i].indexOf(" ");
                if (separatorIndex != -1) {
                    // The code is parsed before the name is tested. A non-numeric code in any
                    // earlier entry throws NumberFormatException, even when that entry would not
                    // match.
                    int code = Integer.parseInt(options[i].substring(0, separatorIndex));
                    // The match is a case-insensitive prefix on the name. With "44 United
                    // Kingdom", the key "uni" returns 44. Entries without a space are skipped, and
                    // -1 means no match or a null key.
                    if (options[i].substring(separatorIndex + 1).toLowerCase().startsWith(searchKey.toLowerCase())) {
                        return code;
                    }
                }
            }
        }
        return -1;
    }

    public static byte[] decodeBase64(String encodedData) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int i = 0;
        int dataLength = encodedData.length();
        while (true) {
            // Skip whitespace before each group of four characters
            while (i < dataLength && encodedData.charAt(i) <= ' ') {
                ++i;
            }
            if (i == dataLength) {
                break;
            }
            // Each group of four characters packs 6-bit values into 24 bits, written as up to
            // three bytes. Values 19, 22, 5 and 46 give 0x4D616E, written as 77, 97 and 110.
            int decodedValue = (base64Value(encodedData.charAt(i)) << 18) + (base64Value(encodedData.charAt(i + 1)) << 12) + (base64Value(encodedData.charAt(i + 2)) << 6) + base64Value(encodedData.charAt(i + 3));
            outputStream.write(decodedValue >> 16 & 255);
            // Padding is detected by the character itself. '=' in the third position ends decoding
            // after one byte, and in the fourth after two. No later group is read.
            if (encodedData.charAt(i + 2) == '=') {
                break;
            }
            outputStream.write(decodedValue >> 8 & 255);
            if (encodedData.charAt(i + 3) == '=') {
                break;
            }
            // The index advances before the third byte is written. Only the bytes already taken
            // from decodedValue depend on it, so the order has no effect.
            i += 4;
            outputStream.write(decodedValue & 255);
        }
        return outputStream.toByteArray();
    }


    public ChatMessage(boolean layoutMarker) {
        // This condition guards an empty block and has no effect.
        if (MainController.getInstance().getScreenWidth() <= 320 && MainController.getInstance().getScreenWidth() <= 320
                && (320 < MainController.getInstance().getScreenWidth() || MainController.getInstance().getScreenWidth() <= 128)
                && 320 >= MainController.getInstance().getScreenHeight() && MainController.getInstance().getScreenHeight() <= 128) {
        }
        // Only on this phone model are the layout metrics set, each to 3/4 of a font height, e.g.
        // a height of 16 gives 12. smallPlainBaseline is one less than that.
        if (MainController.getInstance().getPhoneModel() != null && MainController.getInstance().getPhoneModel().toLowerCase().startsWith("nokia6230i")) {
            mediumPlainBaseline    = mediumPlainFont.getHeight() * 3 / 4;
            mediumBoldBaseline    = mediumBoldFont.getHeight() * 3 / 4;
            smallPlainBaseline    = smallPlainFont.getHeight() * 3 / 4 - 1 ;
            smallBoldBaseline       = smallBoldFont.getHeight() * 3 / 4;
            largePlainBaseline    = largePlainFont.getHeight() * 3 / 4;
            largeBoldBaseline   = largeBoldFont.getHeight() * 3 / 4;
        }
    }


    /**
     * Accepts the call request of dialog 7, 36 or 37: the accept answer of answerInvite, built
     * from the fields the decline (rejectCallRequest) uses.
     */
    private void acceptCallRequest(String name, String initiator) {
        answerInvite(true);
    }

    public void leftKeyPressed(int code) {
        // Codes 36 and 37 always retry the login; code 7 does so only when autoLogin is set. The
        // current panel is shown again in every case.
        if (code == 7 && autoLogin || code == 36 || code == 37) {
            this.acceptCallRequest(displayName, sessionId);
        }
        session.showCurrentPanel();
    }

    public void rightKeyPressed(int code) {
        // Same code rule as leftKeyPressed. The stanza id, when present, is stored in password
        // before the direct send.
        if (code == 7 && autoLogin || code == 36 || code == 37) {
            if (callRequest != null)  {
                password = callRequest.getAttribute("id");
            }
            rejectCallRequest(address, nickname, dateText, "nimbuzz");
        }
        session.showCurrentPanel();
    }

    /**
     * Only index 0 is handled. With autoLogin a login prompt is shown instead of answering the
     * invite at once.
     */
    public void onOverlayLeftKey(int i) {
        switch (i) {
            case 0: {
                session.cancelPolling();
                if (autoLogin) {
                    session.showPrompt(7, null, getText(RosterScreen.chargesPrompt), this);
                } else {
                    answerInvite(true);
                }
                break;
            }
        }
    }

    public void onOverlayRightKey(int i) {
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
        protocolMode = mode;
        switch (mode)
        {
            case 0:
            case 1: {
                voiceFeatureV1  = "voice-v1";
                wapClientId   = "nimbuzz-wap";
                windowsClientId  = "nimbuzz-windows";
                midpClientId = "nimbuzz-midp";
                groupchatFeatureV1 = "groupchat-v1";
                voiceRpFeature = "voice-rp-v1";
                webClientId  = "nimbuzz-web";
                pcClientId = "nimbuzz-pc";
                mobileClientId = "nimbuzz-mobile";
                // In both branches baseFeatureList is midpClientId and groupchatFeatureV1 joined by a space;
                // keep these in step when editing.
                baseFeatureList   = "nimbuzz-midp groupchat-v1";
                setStanzaNameMode(1);
                break;
            }

            case 2: {
                voiceFeatureV1  = "v1";
                wapClientId   = "nwp";
                windowsClientId  = "nw";
                midpClientId = "nmp";
                groupchatFeatureV1 = "gc1";
                voiceRpFeature = "vrp1";
                webClientId  = "nwb";
                pcClientId = "np";
                mobileClientId = "nm";
                baseFeatureList   = "nmp gc1";
                setStanzaNameMode(2);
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
    public void playAlertSound() {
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
        if (sessionListener != null) {
            sessionListener.onStateChanged(value);
        }
    }

    public void reportStatus(int value) {
        if (sessionListener != null) {
            sessionListener.onEvent(value);
        }
    }

    /**
     * Both media callbacks clear mediaBusy; only normal completion also sets busy.
     */
    public void onConnectFailed(Exception error) {
        mediaBusy = false;
        if (sessionListener != null) {
            sessionListener.onConnectFailed();
        }
    }

    private void onMediaFinished() {
        mediaBusy = false;
        busy = true;
        if (sessionListener != null) {
            sessionListener.refreshScreen();
        }
    }

    /**
     * Drops the flags and the item list and resets lastColorSlot to -1.
     */
    public void clearItems() {
        freeColorSlots = null;
        lastColorSlot = -1;
        if (items != null) {
            items.removeAllElements();
            items = null;
        }
    }

    public void releasePlayer() {
        textOrName = null;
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
    private void freeAllColorSlots() {
        if (ChatMessage.freeColorSlots == null) {
            ChatMessage.freeColorSlots = new boolean[6];
        }
        for (int i = 0; i < ChatMessage.freeColorSlots.length; i++) {
            ChatMessage.freeColorSlots[i] = true;
        }
    }

    /**
     * presenceType 0 keeps the default type, and an empty recipient or priority is left out; show
     * is a code of Presence.setShow (0 none, 2 away, 4 dnd). The version extension is added only
     * for type 2 with a non-empty presenceFeatures.
     */
    public void sendPresence(int presenceType, String to, String priority, int show) {
        Presence presence = new Presence();
        if (presenceType != 0) {
            presence.setType(presenceType);
        }

        if (to != null && to.length() > 0) {
            presence.setAttribute("to", to);
        }
        if (priority != null && priority.length() > 0) {
            presence.setPriority(priority);
        }
        presence.setShow(show);
        if (MainController.presenceFeatures != null  && MainController.presenceFeatures.length() > 0 && presenceType == 2) {
            presence.addExtension("0.9.5", MainController.presenceFeatures);
        }
        sendPacket(presence);
    }

    /**
     * The text is escaped before it is packed. A chat state is attached when sendsChatStates is set or
     * when withChatState is set. An empty text is sent only when sendsChatStates is set.
     */
    public void sendChatMessage(RosterItem chatRecipient, String chatText, int chatStateCode, boolean withChatState) {
        MessageStanza message = new MessageStanza(chatRecipient.getFullJid(), escapeXml(chatText));
        message.setMessageType(2);
        if (chatRecipient.sendsChatStates || withChatState) {
            message.setChatState(chatStateCode);
        }
        if (chatText != null && chatText.length() > 0 || chatRecipient.sendsChatStates) {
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
     * is lineColors.length + 1.
     */
    public static void drawColorBars(Graphics g, int x, int y, int width,
            int areaHeight, int borderColor, int[] lineColors) {
        if (borderColor != -1) {
            g.setColor(borderColor);
            g.drawLine(x, y, x + width - 1, y);
        }
        for (int i = 0; i < lineColors.length; i++) {
            g.setColor(lineColors[i]);
            if (borderColor != -1) {
                g.drawLine(x, 1 + (y + i), x + width - 1, y + i + 1);
            } else {
                g.drawLine(x, y + i, x + width - 1, y + i);
            }
        }
    }

    public static String getItemAffiliation(XmlElement mucUserElement) {
        XmlElement itemElement = mucUserElement.getChild("item");
        if (itemElement != null) {
            String s = itemElement.getAttribute("affiliation");
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    public static String getItemRole(XmlElement mucUserElement) {
        XmlElement itemElement = mucUserElement.getChild("item");
        if (itemElement != null) {
            String s = itemElement.getAttribute("role");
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
        Graphics scaledGraphics = scaledImage.getGraphics();
        scaledGraphics.drawImage(image, 0, 0, Graphics.TOP|Graphics.LEFT);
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
            String dataText = element.getText();
            if (dataText != null) {
                return dataText;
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
            String seqText = element.getAttribute("seq");
            if (seqText != null) {
                return (char)Integer.parseInt(seqText);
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
        int equalsAt = data.indexOf("=");
        if (equalsAt > -1 && !data.equals("")) {
            String k = data.substring(0, equalsAt);
            String v = data.substring(equalsAt + 1);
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
            if (!textCache.containsKey(key)) {
                String file = "/title.txt";
                lineBuffer = new StringBuffer(256);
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
                    boolean found = false;
                    InputStream stream = Nimbuzz.openResource(file);
                    byte[] buffer = new byte[256];
                    int bytesRead;
                    // The file is read in 256-byte chunks, and a line may be cut across two
                    // chunks. The part after the last newline is carried in lineBuffer and prefixed
                    // to the first line of the next chunk.
                    while (true) {
                        bytesRead = stream.read(buffer, 0, buffer.length);
                        if (bytesRead == -1) {
                            break;
                        }
                        // Bytes are decoded with the platform default encoding.
                        String chunkText = new String(buffer, 0, bytesRead);
                        int lineStart = 0;
                        msg = null;
                        int newlineAt = -1;
                        // Each complete line is tested as soon as it is found; the loop stops at
                        // the first match or when the chunk has no more newlines.
                        do {
                            newlineAt = chunkText.indexOf("\n", newlineAt + 1);
                            if (newlineAt == -1) {
                                break;
                            }
                            lineBuffer.append(chunkText.substring(lineStart, newlineAt));
                            msg = extractValue(key, lineBuffer.toString());
                            // A fresh buffer per line keeps one line's text from leaking into the
                            // next key test.
                            lineBuffer = null;
                            lineBuffer = new StringBuffer(256);
                            lineStart = newlineAt + 1;
                        } while (msg == null);
                        lineBuffer.append(chunkText.substring(lineStart, bytesRead));
                        if (msg != null) {
                            found = true;
                            break;
                        }
                    }

                    // The last line of a file without a trailing newline is only in lineBuffer, so
                    // it gets one final test here.
                    if (!found) {
                        String fragment = lineBuffer.toString();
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
                        textCache.putBounded(key, msg);
                    }
                } catch (Exception exception) {
                }

                // lineBuffer is static and is dropped after every lookup.
                lineBuffer = null;
                if (msg != null) {
                    return unescapeXml(msg);
                }
                return "";
            }
            return unescapeXml((String) textCache.get(key));
        }
        return null;
    }

    private static void addVectorEntry(Vector segmentList, String text) {
        if (!text.equals("")) {
            segmentList.addElement(new ChatMessage(1, text, -1, -1));
        }
    }

    public static String mimeToExtension(String mimeType) {
        if (mimeType.equals("audio/amr") || mimeType.equals("audio")) {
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
     * A stream set that refuses the transfer: it carries a reject element, and goes to the
     * listener as an error.
     */
    public static boolean isStreamRejectSet(IqPacket packet) {
        return packet.getChild("reject") != null;
    }

    /**
     * Text that arrives while no element is open is dropped.
     */
    public void onText(String text) {
        if (currentElement != null) {
            currentElement.appendText(text);
        }
    }

    /**
     * The end tag of the HTTP-binding role. As in Connection.onTagEnd, a closed top-level element
     * is a complete stanza and is queued on the worker; any other element is attached to its
     * parent. The end of a skipped body wrapper finds no open element.
     */
    public void onTagEnd(String name) {
        if (currentElement != null) {
            XmlElement parentElement = currentElement.getParent();
            if (parentElement == null) {
                stanzaWorker.enqueue(currentElement);
            } else {
                parentElement.addChild(currentElement);
            }
            currentElement = parentElement;
        }
    }

    /**
     * Queues a request body for the HTTP-binding poll loop (SessionWatcher) and wakes it.
     */
    public void addItem(String body) {
        synchronized (items) {
            items.addElement(body);
            items.notify();
        }
    }

    /**
     * The stream is ready to sign in: a new account is registered first, and the session logs in
     * with the account's name and password when the register result has come
     * (MainController.onStanzaReceived).
     */
    public void startSignIn() {
        if (session.isNewAccount()) {
            sendRegister(session.getAccount().nickname, password, address);
            // From here on address holds the initiator of a call request, null while none is
            // pending (handlePacket).
            address = null;
            return;
        }
        sendLogin(session.getAccount().nickname, password);
    }

    /**
     * The session is being ended on purpose: it no longer counts as connected, so the end of its
     * stream is not reported as an error.
     */
    public void clearConnecting() {
        busy = false;
    }

    /**
     * Bytes written to the TCP stream, added to the sent figure of the transfer statistics.
     */
    public void countSentBytes(int bytes) {
        session.getTransferStats().recordId += bytes;
    }

    /**
     * Bytes posted to the HTTP binding, counted as sent like countSentBytes.
     */
    public void addSentBytes(int bytes) {
        countSentBytes(bytes);
    }

    /**
     * Bytes of a received stanza, added to the received figure of the transfer statistics.
     */
    public void countReceivedBytes(int bytes) {
        session.getTransferStats().bytesReceived += bytes;
    }

    /**
     * The session's transport type, kept in requestId: 1 TCP, 2 HTTP binding; any other value is
     * automatic until ConnectThread has opened a transport.
     */
    public static int getType(ChatMessage session) {
        return session.getTransportType();
    }

    public int getTransportType() {
        return requestId;
    }

    public static void setTransportType(ChatMessage session, int transportType) {
        session.requestId = transportType;
    }

    /**
     * busy marks the session as connecting or connected; reconnect starts only when it is clear.
     */
    public static void setConnecting(ChatMessage session, boolean connecting) {
        session.busy = connecting;
    }

    public static void setRosterListener(ChatMessage session, SessionListener listener) {
        session.sessionListener = listener;
    }

    public static SessionListener getRosterListener(ChatMessage session) {
        return session.sessionListener;
    }

    public static MainController getSession() {
        return session;
    }

    /**
     * The TCP stream ConnectThread opened; sendPacket, closeSession and the keep-alive use it.
     */
    public static void setActiveTransport(ChatMessage session, Connection connection) {
        session.activeTransport = connection;
    }

    /**
     * The HTTP-binding helper ConnectThread created; sendPacket and closeSession queue bodies on
     * it.
     */
    public static void setBinding(ChatMessage session, ChatMessage binding) {
        session.httpBinding = binding;
    }

    /**
     * True while an HTTP-binding helper's poll loop should run.
     */
    public static boolean isPolling(ChatMessage binding) {
        return binding.pollingActive;
    }

    /**
     * The next empty poll body of an HTTP-binding helper (it takes the next rid).
     */
    public static String getPollBody(ChatMessage binding) {
        return binding.buildBody();
    }

    private static void appendField(XmlElement parent, String fieldAttrName, String attrValue, String value) {
        XmlElement fieldElement = new XmlElement("field", null, null);
        fieldElement.setAttribute(fieldAttrName, attrValue);
        XmlElement valueElement = new XmlElement("value", null, null);
        valueElement.appendText(value);
        fieldElement.addChild(valueElement);
        parent.addChild(fieldElement);
    }

    /**
     * The field is left out entirely when value is null or empty; label is optional.
     */
    private static void appendLabeledField(XmlElement parent, String label, String varName, String value, String type) {
        if (value != null && !value.equals("")) {
            XmlElement fieldElement = new XmlElement("field", null, null);
            fieldElement.setAttribute("type", type);
            fieldElement.setAttribute("var", varName);
            if (label != null) {
                fieldElement.setAttribute("label", label);
            }
            parent.addChild(fieldElement);
            XmlElement valueElement = new XmlElement("value", null, null);
            valueElement.appendText(value);
            fieldElement.addChild(valueElement);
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
        XmlElement buzzElement = packet.getChild("buzz");
        if (buzzElement != null) {
            Vector v = buzzElement.getChildren();
            if (v != null && v.size() > idx) {
                XmlElement buzzItem = (XmlElement) v.elementAt(idx);
                if (buzzItem != null) {
                    XmlElement bodyElement = buzzItem.getChild("body");
                    if (bodyElement != null) {
                        return bodyElement.getText();
                    }
                }
            }
        }
        return null;
    }

    public static String getBuzzType(IqPacket packet, int idx) {
        XmlElement buzzElement = packet.getChild("buzz");
        if (buzzElement != null) {
            Vector v = buzzElement.getChildren();
            if (v != null && v.size() > idx) {
                XmlElement buzzItem = (XmlElement) v.elementAt(idx);
                if (buzzItem != null) {
                    XmlElement extensionElement = buzzItem.getChild("x");
                    if (extensionElement != null) {
                        return extensionElement.getAttribute("type");
                    }
                }
            }
        }
        return null;
    }

    /**
     * The record stores that loadRecords, addRecord, updateRecord, getRecordField and
     * deleteFromStore pick by index: 1 received messages, 3 missed calls and buzzes, 4 voicemail,
     * 6 outgoing messages, 7 outgoing calls; 2 and 5 are the lists opened for those indexes.
     */
    private static RecordStore openRecordStore(int storeIndex, boolean create) throws RecordStoreException {
        String[] names = {"Inbox", "Records2", "MissedCalls", "Voicemail",
                "Records5", "Outbox", "OutgoingCalls"};
        return RecordStore.openRecordStore(names[storeIndex - 1], create);
    }

    /**
     * A store could not be written because the phone's storage is full; the user is told which
     * data (storeName) was not saved.
     */
    public static void reportStorageError(String storeName) {
        MainController.getInstance().showMessage(formatMessage(RosterScreen.STORAGE_FULL_FORMAT, storeName), true, false);
    }

    /**
     * Marks a stored record read (or unread again), as updateRecord does with busy; the record
     * stays visible.
     */
    public static boolean markRecordRead(int storeIndex, int recordId, boolean read) {
        return updateRecord(storeIndex, recordId, read, 0, false);
    }

    /**
     * The number of unread records (busy clear) in a record store; 0 when it is empty or missing.
     */
    public static int getCount(int storeIndex) {
        Vector records = loadRecords(storeIndex, false);
        int count = 0;
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                if (!((ChatMessage) records.elementAt(i)).busy) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * A value from 0 to bound - 1. A seed of -1 takes the current time instead.
     */
    public static int randomInt(int bound, long seed) {
        java.util.Random random = new java.util.Random(seed == -1L ? System.currentTimeMillis() : seed);
        return random.nextInt(bound);
    }

    /**
     * length random lower-case letters and digits; seed keeps two strings made at the same moment
     * apart.
     */
    public static String randomString(int length, int seed) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        java.util.Random random = new java.util.Random(System.currentTimeMillis() + seed);
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < length; i++) {
            buf.append(chars.charAt(random.nextInt(chars.length())));
        }
        return buf.toString();
    }

    /**
     * The one-argument form of formatString: {0} of the text is replaced by arg.
     */
    public static String formatMessage(int textId, String arg) {
        return formatString(textId, new String[]{arg});
    }

    /**
     * The size of the emoticon images (the smile stands for all of them). 0 when they cannot be
     * loaded, and parseKeywords then leaves the text whole.
     */
    public static int getImageWidth() {
        Image image = getCachedIcon("smile");
        return image == null ? 0 : image.getWidth();
    }

    public static int getImageHeight() {
        Image image = getCachedIcon("smile");
        return image == null ? 0 : image.getHeight();
    }

    /**
     * The text of the segment at index of a parsed line (kind 1; an emoticon segment has none).
     */
    public String getPartText(int index) {
        return ((ChatMessage) items.elementAt(index)).nickname;
    }

    /**
     * True when a compose box may offer emoticons: their images can be loaded.
     */
    public static boolean hasEmoticonImages() {
        return getImageHeight() != 0;
    }

    /**
     * The snapshot encoding asked for when the camera lists none of its own (and the prefix its
     * list is filtered by when it names no png).
     */
    public static String getSnapshotFormat() {
        return "jpeg";
    }

    /**
     * Font size levels of the display settings: 1 small, 2 the phone's default size, 3 large. Any
     * other level gives the default size.
     */
    public static Font plainFontFor(int level) {
        if (level == 1) {
            return smallPlainFont;
        } else if (level == 3) {
            return largePlainFont;
        }
        return mediumPlainFont;
    }

    public static Font boldFontFor(int level) {
        if (level == 1) {
            return smallBoldFont;
        } else if (level == 3) {
            return largeBoldFont;
        }
        return mediumBoldFont;
    }

    /**
     * The baseline cached for one of the class fonts (the layout constructor lowers them on one
     * phone model); any other font gives its own baseline.
     */
    public static int baselineOf(Font font) {
        if (font == mediumPlainFont) {
            return mediumPlainBaseline;
        } else if (font == mediumBoldFont) {
            return mediumBoldBaseline;
        } else if (font == smallPlainFont) {
            return smallPlainBaseline;
        } else if (font == smallBoldFont) {
            return smallBoldBaseline;
        } else if (font == largePlainFont) {
            return largePlainBaseline;
        } else if (font == largeBoldFont) {
            return largeBoldBaseline;
        }
        return font.getBaselinePosition();
    }

    /**
     * The display levels (1 to 3) of the settings record; the first one sizes the fonts of lists
     * and items (getItemTextSize).
     */
    public static int getListTextSize() {
        return MainController.getInstance().getSettings().listTextSize;
    }

    public static int getChatTextSize() {
        return MainController.getInstance().getSettings().chatTextSize;
    }

    /**
     * The font size level that ListScreen.layout and the items lay out with.
     */
    public static int getItemTextSize() {
        return getListTextSize();
    }

    /**
     * The input constraint of a phone number field.
     */
    public static int getPhoneNumberConstraint() {
        return TextField.PHONENUMBER;
    }

    /**
     * The user part of a message's sender, e.g. the room's name for a groupchat message or a room
     * invitation.
     */
    public static String getSenderName(MessageStanza message) {
        String from = message.getFrom();
        int at = from.indexOf('@');
        return at == -1 ? from : from.substring(0, at);
    }

    /**
     * Mode 2 switches the roster stanzas to their short tag and attribute names, 1 back to the
     * long ones.
     */
    private static void setStanzaNameMode(int mode) {
        tagNameMode = mode;
    }

    /**
     * While set, connection errors and refreshes are not passed on to the listener (onError,
     * refreshView).
     */
    public static void setListenerMuted(boolean enabled) {
        errorsMuted = enabled;
    }

    /**
     * Declines a call request (rp) for jid, from the given values rather than the fields
     * answerInvite(false) uses.
     */
    public void rejectCallRequestFor(String initiator, String initiatorType, String requestId, String jid, String recipientType) {
        sendPacket(buildRpResponse(new String[]{jid}, initiator, initiatorType, requestId, "reject", new String[]{recipientType}));
    }

    /**
     * A call request with a phone number, while the setting asks for the call-in screen (dialog
     * 66) instead of dialogs 36 and 37. The same fields are kept as for those dialogs.
     */
    private void showIncoming(String phone, String initiator) {
        body = phone;
        sessionId = initiator;
        RosterItem contact = findContact(initiator);
        if (contact != null) {
            session.showCall(66, contact, phone, this);
        }
    }

    /**
     * No crash log is kept, so there is nothing to send; the current panel is shown again.
     */
    public void sendCrashLog() {
        session.showCurrentPanel();
    }

    /**
     * The names in the muc#admin lists: the nicks of the role lists (the participants offered to
     * kick, to ban and to make moderator), and the user part of each jid of the outcast list
     * (getUserNames).
     */
    private static String[] getNicks(IqPacket packet) {
        XmlElement[] itemElements = getItems(packet, false);
        if (itemElements == null) {
            return null;
        }
        String[] nicks = new String[itemElements.length];
        for (int i = 0; i < itemElements.length; i++) {
            nicks[i] = itemElements[i].getAttribute("nick");
        }
        return nicks;
    }

    public static String[] getUsersToKick(IqPacket packet) {
        return getNicks(packet);
    }

    public static String[] getNonModerators(IqPacket packet) {
        return getNicks(packet);
    }

    public static String[] getUsersToBan(IqPacket packet) {
        return getNicks(packet);
    }

    public static String[] getBannedUsers(IqPacket packet) {
        return getUserNames(packet);
    }

    /**
     * The controller whose dialogs, settings and screens the static members reach through
     * session.
     */
    public static void setSession(MainController controller) {
        session = controller;
    }

    /**
     * The screen that the replies without a handler of their own go to (onStanzaReceived with 3 for
     * a result, 4 for an error), such as the lists asked for below.
     */
    public void setListener(ServerStanzaListener listener) {
        stanzaListener = listener;
    }

    /**
     * The roster view told which kind of notification arrived (onNotification).
     */
    public void setContactListView(ContactListView view) {
        notificationView = view;
    }

    /**
     * The room's participants (role lists) and outcasts (affiliation list), for the moderation
     * actions below; the reply goes to the listener.
     */
    public void loadUsersToKick(String room) {
        sendPacket(buildMucItemQuery(room, "Nimbuzz_UsersToKick_List", "role", "participant"));
    }

    public void loadUsersToBan(String room) {
        sendPacket(buildMucItemQuery(room, "Nimbuzz_UsersToBan_List", "role", "participant"));
    }

    public void loadNonModerators(String room) {
        sendPacket(buildMucItemQuery(room, "Nimbuzz_NonModerator_Users_List", "role", "participant"));
    }

    public void loadBannedUsers(String room) {
        sendPacket(buildMucItemQuery(room, "Nimbuzz_Banned_Users_List", "affiliation", "outcast"));
    }

    /**
     * Kick and grant go by the occupant's nick (role), ban and unban by the user's jid
     * (affiliation).
     */
    public void kickUser(String room, String nick) {
        sendPacket(buildMucAdminItem(room, "Nimbuzz_KickUser", new String[][]{{"nick", nick}, {"role", "none"}}, null));
    }

    public void grantModerator(String room, String nick) {
        sendPacket(buildMucAdminItem(room, "Nimbuzz_GrantModerator", new String[][]{{"nick", nick}, {"role", "moderator"}}, null));
    }

    public void banUser(String room, String jid) {
        sendPacket(buildMucAdminItem(room, "Nimbuzz_BanUser", new String[][]{{"jid", jid}, {"affiliation", "outcast"}}, null));
    }

    public void unbanUser(String room, String jid) {
        sendPacket(buildMucAdminItem(room, "Nimbuzz_UnbanUser", new String[][]{{"jid", jid}, {"affiliation", "none"}}, null));
    }

    /**
     * A chat message with text to jid (a stored message forwarded to contacts).
     */
    public void sendMessage(String jid, String text) {
        MessageStanza message = new MessageStanza(jid, escapeXml(text));
        message.setMessageType(2);
        sendPacket(message);
    }

    /**
     * A call request to one contact, on the contact's network. The flag the callers pass (always
     * true) is not used by either form.
     */
    public void sendRequest(RosterItem contact, boolean voice) {
        sendRpToRecipient(contact.jid, contact.protocol);
    }

    /**
     * A conference call request to the given contacts, or with none given to the group's members
     * that can take a call.
     */
    public void sendRequest(BuddyGroup group, RosterItem[] contacts, boolean voice) {
        Vector targets = new Vector();
        if (contacts != null) {
            for (int i = 0; i < contacts.length; i++) {
                targets.addElement(contacts[i]);
            }
        } else {
            targets = filterContacts(group.getContacts(), true, new String[]{voiceFeatureV1, voiceRpFeature}, true);
        }
        String[] ids = new String[targets.size()];
        String[] types = new String[targets.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((RosterItem) targets.elementAt(i)).jid;
            types[i] = ((RosterItem) targets.elementAt(i)).protocol;
        }
        sendRpRequest(ids, types);
    }

    /**
     * Starts the sound startPlayback loaded (the settings screen's alert preview).
     */
    public void playSound() {
        if (player != null) {
            try {
                player.start();
                playing = true;
            } catch (MediaException e) {
                // do nothing
            }
        }
    }

    /**
     * A reply whose error is the redirect condition: the request is to go to the entity named in
     * the condition's text (getRedirect).
     */
    public static boolean isRedirect(IqPacket packet) {
        return getRedirect(packet) != null;
    }

    public static String getRedirect(IqPacket packet) {
        XmlElement error = packet.getChild("error");
        if (error != null) {
            XmlElement redirect = error.getChild("redirect");
            if (redirect != null) {
                return redirect.getText();
            }
        }
        return null;
    }

    /**
     * What a request of this type asked for, in the notice that none came back: the type's own
     * name ("voicemessage", or "" for the plain request).
     */
    public static String describeRequest(String requestType) {
        return requestType;
    }

    /**
     * A bar shaded from colorStart to colorEnd, top to bottom when vertical, else left to right
     * (the chat headers). Unlike the six-argument form it caches nothing.
     */
    public static void drawGradientBar(Graphics g, int x, int y, int width, int height, int colorStart, int colorEnd, boolean vertical) {
        int[] colors = interpolateColors(colorStart, colorEnd, vertical ? height : width);
        for (int i = 0; i < colors.length; i++) {
            g.setColor(colors[i]);
            if (vertical) {
                g.drawLine(x, y + i, x + width - 1, y + i);
            } else {
                g.drawLine(x + i, y, x + i, y + height - 1);
            }
        }
    }

    /**
     * This class opens no menu list; its overlay answers through onOverlayLeftKey and onOverlayRightKey.
     */
    public void onSelect(MenuItem item) {
    }

    /**
     * The dialogs this class shows (3, 7, 36, 37, 66) run no timer.
     */
    public void onDialogTimeout(int mode) {
    }

	/**
	 * When refuse is true this builds an error stanza, otherwise a result stanza. Both are sent from
	 * the session JID.
	 */
	public void answerSafRequest(String safRequestId, boolean refuse)
	{
		String from = session.getJid();
		IqPacket iqToSend;
		if(refuse)
			iqToSend = buildErrorStanza(from, safRequestId);
		else
			iqToSend = buildResultStanza(from, safRequestId);
		
		sendPacket(iqToSend);
	}
	public void answerSafRequestCopy(String safRequestId, boolean refuse)
	{
		String from = session.getJid();
		IqPacket iqToSend;
		if(refuse)
			iqToSend = buildErrorStanza(from, safRequestId);
		else
			iqToSend = buildResultStanza(from, safRequestId);		
		sendPacket(iqToSend);
	}
	/**
	 * The branches are swapped compared with the two methods above, but the outcome is the same:
	 * true gives an error stanza.
	 */
	public void answerSafRequestSwapped(String safRequestId, boolean refuse)
	{
		String from = session.getJid();
		IqPacket iqToSend;
		if(!refuse)
			iqToSend = buildResultStanza(from, safRequestId);
		else
			iqToSend = buildErrorStanza(from, safRequestId);
		
		sendPacket(iqToSend);
	}
	/**
	 * recipientIds holds the recipient ids and recipientTypes their network types, paired by index.
	 */
	public void sendRpRequest(String recipientIds[], String recipientTypes[])
	{
		String s = session.getJid();
		// This rewrites the caller's recipientTypes array in place, so the caller sees the replaced alias
		// afterwards. The comparison ignores case, but the replacement is always lower case.
		for (int i = 0; i < recipientTypes.length; i++)
			if (recipientTypes[i].toLowerCase().equals("gtalk"))
				recipientTypes[i] = "google";

		IqPacket rpIq = new IqPacket();
		rpIq.setAttribute("id", "Nimbuzz_RP");
		rpIq.setAttribute("to", (new StringBuffer("rp.")).append(MainController.getDomain()).toString());
		rpIq.setAttribute("type", "set");
		XmlElement rpPayload = new XmlElement("rp", null, null);
		rpPayload.setAttribute("xmlns", "http://nimbuzz.com/protocol/rp");
		XmlElement initiatorNode = new XmlElement("initiator", null, null);
		initiatorNode.setAttribute("type", "nimbuzz");
		initiatorNode.appendText(ChatMessage.escapeXml(s));
		rpPayload.addChild(initiatorNode);
		// This loop is bounded by recipientIds but indexes recipientTypes, so recipientTypes must be at least as long as recipientIds.
		// Entries of recipientTypes beyond that length are ignored.
		for (int j = 0; j < recipientIds.length; j++)
		{
			XmlElement recipientNode = new XmlElement("recipient", null, null);
			recipientNode.setAttribute("type", recipientTypes[j].toLowerCase());
			recipientNode.appendText(ChatMessage.escapeXml(recipientIds[j]));
			rpPayload.addChild(recipientNode);
		}

		rpIq.addChild(rpPayload);
		sendPacket(rpIq);
	}

	/**
	 * The single-recipient form of sendRpRequest. Unlike that method, it does not change any
	 * caller array.
	 */
	public void sendRpToRecipient(String recipientId, String recipientType)
	{
		String initiatorJid = session.getJid();
		if (recipientType.toLowerCase().equals("gtalk"))
			recipientType = "google";
		IqPacket rpIq = new IqPacket();
		rpIq.setAttribute("id", "Nimbuzz_RP");
		rpIq.setAttribute("to", (new StringBuffer("rp.")).append(MainController.getDomain()).toString());
		rpIq.setAttribute("type", "set");
		XmlElement rpPayload = new XmlElement("rp", null, null);
		rpPayload.setAttribute("xmlns", "http://nimbuzz.com/protocol/rp");
		XmlElement initiatorNode = new XmlElement("initiator", null, null);
		initiatorNode.setAttribute("type", "nimbuzz");
		initiatorNode.appendText(ChatMessage.escapeXml(initiatorJid));
		rpPayload.addChild(initiatorNode);
		XmlElement recipientNode = new XmlElement("recipient", null, null);
		recipientNode.setAttribute("type", recipientType.toLowerCase());
		recipientNode.appendText(ChatMessage.escapeXml(recipientId));
		rpPayload.addChild(recipientNode);
		rpIq.addChild(rpPayload);
		sendPacket(rpIq);
	}

	/**
	 * buzzRecipient is the recipient, buzzText the message text and buzzType the buzz type. The type is set as an
	 * attribute without escaping.
	 */
	public void sendBuzz(String buzzRecipient, String buzzText, String buzzType)
	{
		IqPacket buzzIq = new IqPacket();
		buzzIq.setAttribute("id", "Nimbuzz_BUZZ");
		buzzIq.setAttribute("to", (new StringBuffer("buzz.")).append(MainController.getDomain()).toString());
		buzzIq.setAttribute("type", "set");
		XmlElement buzz = new XmlElement("buzz", null, null);
		buzz.setAttribute("xmlns", "http://nimbuzz.com/protocol/buzz");
		buzz.setAttribute("type", buzzType);
		XmlElement recipientNode = new XmlElement("recipient", null, null);
		recipientNode.appendText(ChatMessage.escapeXml(buzzRecipient));
		buzz.addChild(recipientNode);
		XmlElement buzzMessage = new XmlElement("message", null, null);
		buzzMessage.appendText(ChatMessage.escapeXml(buzzText));
		buzz.addChild(buzzMessage);
		buzzIq.addChild(buzz);
		sendPacket(buzzIq);
	}

	/**
	 * s is the id of the buzz that is marked read.
	 */
	public void markBuzzRead(String s)
	{
		IqPacket buzzIq = new IqPacket();
		buzzIq.setAttribute("id", "Nimbuzz_BUZZRead");
		buzzIq.setAttribute("to", (new StringBuffer("buzz.")).append(MainController.getDomain()).toString());
		buzzIq.setAttribute("type", "set");
		XmlElement buzzStatusElement = new XmlElement("buzz", null, null);
		buzzStatusElement.setAttribute("xmlns", "http://nimbuzz.com/protocol/buzz-status");
		buzzStatusElement.setAttribute("id", s);
		buzzStatusElement.setAttribute("status", "read");
		buzzIq.addChild(buzzStatusElement);
		sendPacket(buzzIq);
	}

	public void requestUnreadBuzz()
	{
		IqPacket buzzIq = new IqPacket();
		buzzIq.setAttribute("id", "Nimbuzz_UnreadBUZZ");
		buzzIq.setAttribute("to", (new StringBuffer("buzz.")).append(MainController.getDomain()).toString());
		buzzIq.setAttribute("type", "get");
		XmlElement buzzElement = new XmlElement("buzz", null, null);
		buzzElement.setAttribute("xmlns", "http://nimbuzz.com/protocol/buzz-unread-retrieval");
		buzzIq.addChild(buzzElement);
		sendPacket(buzzIq);
	}

	public void requestCountryList(String continentName)
	{
		IqPacket locationIq = new IqPacket();
		locationIq.setAttribute("to", (new StringBuffer("iplocation.")).append(MainController.getDomain()).toString());
		locationIq.setAttribute("type", "get");
		locationIq.setAttribute("id", "Nimbuzz_IPLocation");
		XmlElement countryListRequest = new XmlElement("countrylist", null, null);
		countryListRequest.setAttribute("xmlns", "http://nimbuzz.com/protocol/countrylist");
		countryListRequest.setAttribute("continent", continentName);
		locationIq.addChild(countryListRequest);
		sendPacket(locationIq);
	}

	/**
	 * The filestore namespace goes on the getfile child, as in the methods below; on the iq
	 * itself it makes the server close the stream.
	 */
	public void requestFileDownload(String s)
	{
		IqPacket fileIq = new IqPacket();
		fileIq.setAttribute("type", "get");
		fileIq.setAttribute("to", (new StringBuffer("saf.")).append(MainController.getDomain()).toString());
		fileIq.setAttribute("id", "Nimbuzz_FT_GetIBBFile");
		XmlElement getFileRequest = new XmlElement("getfile", null, null);
		getFileRequest.setAttribute("xmlns", "nimbuzz:filestore");
		getFileRequest.setAttribute("name", s);
		fileIq.addChild(getFileRequest);
		sendPacket(fileIq);
	}
	public void requestFileLink(String s)
	  {
	    IqPacket fileIq = new IqPacket();
	    fileIq.setAttribute("type", "get");
	    fileIq.setAttribute("id", "Nimbuzz_FT_GetFileLink");
	    fileIq.setAttribute("to", (new StringBuffer("saf.")).append(MainController.getDomain()).toString());
	    XmlElement linkRequest = new XmlElement("get", null, null);
	    linkRequest.setAttribute("xmlns", "nimbuzz:filestore");
	    linkRequest.setAttribute("name", s);
	    fileIq.addChild(linkRequest);
	    sendPacket(fileIq);
	  }
	 public void deleteFile(String s)
	  {
	    IqPacket fileIq = new IqPacket();
	    fileIq.setAttribute("type", "set");
	    fileIq.setAttribute("id", "Nimbuzz_FT_DeleteFile");
	    fileIq.setAttribute("to", (new StringBuffer("saf.")).append(MainController.getDomain()).toString());
	    XmlElement deleteRequest = new XmlElement("delete", null, null);
	    deleteRequest.setAttribute("xmlns", "nimbuzz:filestore");
	    deleteRequest.setAttribute("name", s);
	    fileIq.addChild(deleteRequest);
	    sendPacket(fileIq);
	  }
	 public void closeIbbStream(String sid)
	  {
	    String ownJid = session.getJid();
	    IqPacket fileIq = new IqPacket();
	    fileIq.setAttribute("type", "set");
	    fileIq.setAttribute("to", (new StringBuffer("saf.")).append(MainController.getDomain()).toString());
	    fileIq.setAttribute("from", ownJid);
	    // The stream id is appended to the stanza id, so "abc" gives "Nimbuzz_FT_CloseIBB_abc" and
	    // each stream's replies can be matched.
	    fileIq.setAttribute("id", (new StringBuffer("Nimbuzz_FT_CloseIBB_")).append(sid).toString());
	    XmlElement closeRequest = new XmlElement("close", null, null);
	    closeRequest.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
	    closeRequest.setAttribute("sid", sid);
	    fileIq.addChild(closeRequest);
	    sendPacket(fileIq);
	  }

	 public void openIbbStream(String s)
	  {
	    String ownJid = session.getJid();
	    IqPacket fileIq = new IqPacket();
	    fileIq.setAttribute("type", "set");
	    fileIq.setAttribute("to", (new StringBuffer("saf.")).append(MainController.getDomain()).toString());
	    fileIq.setAttribute("from", ownJid);
	    fileIq.setAttribute("id", (new StringBuffer("Nimbuzz_FT_InitIBB_")).append(s).toString());
	    XmlElement openRequest = new XmlElement("open", null, null);
	    openRequest.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
	    // The block size is given in bytes. Chunks passed to sendIbbData should not exceed it once
	    // decoded.
	    openRequest.setAttribute("block-size", "4096");
	    openRequest.setAttribute("sid", s);
	    fileIq.addChild(openRequest);
	    sendPacket(fileIq);
	  }

	  /**
	   * encodedChunk is the chunk, chunkSeq its sequence number and streamSid the stream id from openIbbStream.
	   */
	  public void sendIbbData(String encodedChunk, int chunkSeq, String streamSid)
	{
		String ownJid = session.getJid();
		IqPacket fileIq = new IqPacket();
		fileIq.setAttribute("from", ownJid);
		fileIq.setAttribute("id", (new StringBuffer("Nimbuzz_FT_PacketData_")).append(streamSid).toString());
		fileIq.setAttribute("type", "set");
		fileIq.setAttribute("to", (new StringBuffer("saf.")).append(MainController.getDomain()).toString());
		XmlElement dataRequest = new XmlElement("data", null, null);
		dataRequest.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
		dataRequest.setAttribute("sid", (new StringBuffer("")).append(streamSid).toString());
		// chunkSeq is the caller's chunk counter and is sent as a decimal string.
		dataRequest.setAttribute("seq", (new StringBuffer("")).append(chunkSeq).toString());
		// The chunk goes in as is, without escapeXml, so it must already be XML-safe text.
		dataRequest.appendText(encodedChunk);
		fileIq.addChild(dataRequest);
		sendPacket(fileIq);
	}

	/**
	 * The upload QueueSender pumps through the session (MainController.getStream), over the IBB
	 * stream whose sid it names: beginSend opens the stream the first time its sid is named,
	 * sendLine sends the next chunk with the next seq, and sendClose closes the stream.
	 */
	private String uploadSid;
	private int uploadSeq;

	public void beginSend(Object sid)
	{
		if (sid != null && !sid.equals(uploadSid))
		{
			uploadSid = (String) sid;
			uploadSeq = 0;
			openIbbStream(uploadSid);
		}
	}

	/**
	 * True once the upload's stream has been opened.
	 */
	public boolean isReady()
	{
		return uploadSid != null;
	}

	public void sendLine(String chunk, String to, String sid)
	{
		sendIbbData(chunk, uploadSeq++, sid);
	}

	public void sendClose(String sid)
	{
		closeIbbStream(sid);
		uploadSid = null;
	}

	public void searchContacts(String searchTerm, int pageDirection, String pageMarker)
	{
		IqPacket searchIq = new IqPacket();
		searchIq.setAttribute("type", "set");
		searchIq.setAttribute("to", (new StringBuffer("search.")).append(MainController.getDomain()).toString());
		searchIq.setAttribute("id", "Nimbuzz_SearchContacts");
		XmlElement searchQuery = new XmlElement("query", null, null);
		searchQuery.setAttribute("xmlns", "jabber:iq:search");
		searchIq.addChild(searchQuery);
		XmlElement rsmSet = new XmlElement("set", null, null);
		rsmSet.setAttribute("xmlns", "http://jabber.org/protocol/rsm");
		searchQuery.addChild(rsmSet);
		XmlElement maxElement = new XmlElement("max", null, null);
		// The server returns at most 20 results per page.
		maxElement.appendText("20");
		rsmSet.addChild(maxElement);
		// pageDirection 1 pages forward, 2 pages backward from the given marker
		switch (pageDirection)
		{
		case 1:
			XmlElement afterElement = new XmlElement("after", null, null);
			afterElement.appendText(pageMarker);
			rsmSet.addChild(afterElement);
			break;

		case 2:
			XmlElement beforeElement = new XmlElement("before", null, null);
			beforeElement.appendText(pageMarker);
			rsmSet.addChild(beforeElement);
			break;

		// Any other pageDirection value sends neither marker, which requests the first page.
		default:
			break;
		}
		XmlElement searchForm = new XmlElement("x", null, null);
		searchForm.setAttribute("xmlns", "jabber:x:data");
		searchForm.setAttribute("type", "get");
		searchQuery.addChild(searchForm);
		appendLabeledField(searchForm, null, "FORM_TYPE", "jabber:iq:search", "hidden");
		appendLabeledField(searchForm, "Search", "search", searchTerm, "text-single");
		// The same term fills both the search field and the username field.
		appendLabeledField(searchForm, "Nimbuzz Username", "username", searchTerm, "text-single");
		appendLabeledField(searchForm, "Name of the user", "name", "", "text-single");
		appendLabeledField(searchForm, "Email", "email", "", "text-single");
		XmlElement formThenValue = searchForm;
		XmlElement usernameOnlyField;
		boolean buddies = false;
		usernameOnlyField = new XmlElement("field", null, null);
		usernameOnlyField.setAttribute("var", "Username");
		usernameOnlyField.setAttribute("label", "Username");
		usernameOnlyField.setAttribute("type", "boolean");
		formThenValue.addChild(usernameOnlyField);
		formThenValue = new XmlElement("value", null, null);
		if (buddies)
			formThenValue.appendText("0");
		else
			formThenValue.appendText("1");
		usernameOnlyField.addChild(formThenValue);
		sendPacket(searchIq);
	}

	public void sendSmsInvite(String[] inviteeNumbers, String senderName, String languageCode)
	{
		IqPacket iq = new IqPacket();
		iq.setAttribute("type", "set");
		iq.setAttribute("to", (new StringBuffer("invite.")).append(MainController.getDomain()).toString());
		iq.setAttribute("id", "Nimbuzz_Invite_SendSMS");
		XmlElement queryElement = new XmlElement("query", null, null);
		queryElement.setAttribute("xmlns", "http://nimbuzz.com/protocol/inviteafriend");
		queryElement.setAttribute("type", "sms");
		queryElement.setAttribute("iso_639_3_code", languageCode);
		queryElement.setAttribute("fromName", senderName);
		// A null or empty array still sends the query, just with no phoneNumber children.
		if (inviteeNumbers != null && inviteeNumbers.length > 0)
		{
			for (int i = 0; i < inviteeNumbers.length; i++)
			{
				XmlElement phoneNumberElement = new XmlElement("phoneNumber", null, null);
				phoneNumberElement.appendText(inviteeNumbers[i]);
				queryElement.addChild(phoneNumberElement);
			}

		}
		iq.addChild(queryElement);
		sendPacket(iq);
	}

	public void uploadPhoneBook(Contact[] phoneContacts)
	{
		IqPacket phoneBookIq = new IqPacket();
		phoneBookIq.setAttribute("to", (new StringBuffer("phonebook.")).append(MainController.getDomain()).toString());
		phoneBookIq.setAttribute("id", "Nimbuzz_PL_Upload");
		phoneBookIq.setAttribute("type", "set");
		XmlElement phoneBookQuery = new XmlElement("query", null, null);
		phoneBookQuery.setAttribute("xmlns", "nimbuzz:phonebook");
		phoneBookIq.addChild(phoneBookQuery);
		XmlElement phoneBookElement = new XmlElement("phonebook", null, null);
		phoneBookElement.setAttribute("name", "phone book");
		phoneBookQuery.addChild(phoneBookElement);
		for (int i = 0; i < phoneContacts.length; i++)
		{
			Contact phoneContact = phoneContacts[i];
			XmlElement entryElement = new XmlElement("entry", null, null);
			// Entry ids are 1-based, so the first contact is "1".
			entryElement.setAttribute("id", String.valueOf(i + 1));
			String entryGivenName = phoneContact.getFirstName();
			String entryFamilyName = phoneContact.getLastName();
			// Null or empty names are left out rather than sent as empty elements.
			if (entryGivenName != null && entryGivenName.length() > 0)
			{
				XmlElement givenNameElement = new XmlElement("givenname", null, null);
				givenNameElement.appendText(ChatMessage.escapeXml(entryGivenName));
				entryElement.addChild(givenNameElement);
			}
			if (entryFamilyName != null && entryFamilyName.length() > 0)
			{
				XmlElement familyNameElement = new XmlElement("familyname", null, null);
				familyNameElement.appendText(ChatMessage.escapeXml(entryFamilyName));
				entryElement.addChild(familyNameElement);
			}
			String entryNumbers[] = phoneContact.getTelNumbers();
			int numberTypes[] = phoneContact.getTelTypes();
			// The numbers drive this loop, so getTelTypes() must return at least as many entries as
			// getTelNumbers().
			for (int j = 0; j < entryNumbers.length; j++)
			{
				XmlElement numberElement = new XmlElement("number", null, null);
				// A key code of 0 leaves the number without a type attribute.
				if (numberTypes[j] != 0)
					numberElement.setAttribute("type", String.valueOf(numberTypes[j]));
				numberElement.appendText(entryNumbers[j]);
				entryElement.addChild(numberElement);
			}

			phoneBookElement.addChild(entryElement);
		}

		sendPacket(phoneBookIq);
	}

	public void searchRooms(String searchedRoomName, int maxResults, int firstResult, boolean excludeProtected)
	{
		IqPacket searchIq = new IqPacket();
		searchIq.setAttribute("to", (new StringBuffer("conference.")).append(MainController.getDomain()).toString());
		searchIq.setAttribute("id", "Nimbuzz_SearchRooms");
		searchIq.setAttribute("type", "set");
		XmlElement searchQuery = new XmlElement("query", null, null);
		searchQuery.setAttribute("xmlns", "jabber:iq:search");
		searchIq.addChild(searchQuery);
		XmlElement rsmSet = new XmlElement("set", null, null);
		rsmSet.setAttribute("xmlns", "http://jabber.org/protocol/rsm");
		searchQuery.addChild(rsmSet);
		// index is the start offset firstResult, and max is the page size maxResults.
		XmlElement indexElement = new XmlElement("index", null, null);
		indexElement.appendText(String.valueOf(firstResult));
		rsmSet.addChild(indexElement);
		XmlElement maxElement = new XmlElement("max", null, null);
		maxElement.appendText(String.valueOf(maxResults));
		rsmSet.addChild(maxElement);
		XmlElement searchForm = new XmlElement("x", null, null);
		searchForm.setAttribute("xmlns", "jabber:x:data");
		searchForm.setAttribute("type", "get");
		searchQuery.addChild(searchForm);
		appendField(searchForm, "var", "name", searchedRoomName);
		// When excludeProtected is true, the field is sent as "false", so true excludes password-protected
		// rooms.
		appendField(searchForm, "var", "include_password_protected", excludeProtected ? "false" : "true");
		sendPacket(searchIq);
	}

	public void requestRoomInfo(ChatRoom[] roomContacts)
	{
		// A null array or a null entry throws before anything is sent.
		String rooms[] = new String[roomContacts.length];
		{	
			for (int i = 0; i < rooms.length; i++)
			{
				rooms[i] = roomContacts[i].name;
			}
		}
		IqPacket searchIq = new IqPacket();
		searchIq.setAttribute("to", (new StringBuffer("conference.")).append(MainController.getDomain()).toString());
		searchIq.setAttribute("id", "Nimbuzz_RoomInfo");
		searchIq.setAttribute("type", "set");
		XmlElement searchQuery = new XmlElement("query", null, null);
		searchQuery.setAttribute("xmlns", "jabber:iq:search");
		searchIq.addChild(searchQuery);
		XmlElement searchForm = new XmlElement("x", null, null);
		searchForm.setAttribute("xmlns", "jabber:x:data");
		searchForm.setAttribute("type", "get");
		searchQuery.addChild(searchForm);
		for (int i = 0; i < rooms.length; i++)
		{
			// One name field is added per room, and all are sent in a single request.
			appendField(searchForm, "var", "name", rooms[i]);
		}

		// This field asks for exact name matches instead of partial ones.
		appendField(searchForm, "var", "name_is_exact_match", "1");
		sendPacket(searchIq);
	}
	public void submitRoomConfig(String configRoomName, String roomSecret)
	{
		IqPacket configIq = new IqPacket();
		// The room JID uses the escaped, lower-cased name, so "MyRoom" is addressed as
		// "myroom@conference.<domain>". The roomname field below keeps the caller's original
		// spelling.
		configIq.setAttribute("to", (new StringBuffer(String.valueOf(ChatMessage.escapeXml(configRoomName.toLowerCase())))).append("@").append("conference.").append(MainController.getDomain()).toString());
		configIq.setAttribute("id", "Nimbuzz_SubmitRoomConfigForm");
		configIq.setAttribute("type", "set");
		XmlElement ownerQuery = new XmlElement("query", null, null);
		ownerQuery.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");
		configIq.addChild(ownerQuery);
		XmlElement configForm = new XmlElement("x", null, null);
		configForm.setAttribute("xmlns", "jabber:x:data");
		configForm.setAttribute("type", "submit");
		ownerQuery.addChild(configForm);
		appendField(configForm, "var", "FORM_TYPE", "http://jabber.org/protocol/muc#roomconfig");
		appendField(configForm, "var", "muc#roomconfig_roomname", configRoomName);
		appendField(configForm, "var", "muc#roomconfig_maxusers", "25");
		appendField(configForm, "var", "muc#roomconfig_publicroom", "1");
		appendField(configForm, "var", "muc#roomconfig_persistentroom", "1");
		appendField(configForm, "var", "muc#roomconfig_membersonly", "0");
		appendField(configForm, "var", "muc#roomconfig_whois", "anyone");
		// The password fields are only added for a non-empty secret. Otherwise the room is created
		// without a password.
		if (roomSecret != null && roomSecret.length() > 0)
		{
			appendField(configForm, "var", "muc#roomconfig_passwordprotectedroom", "1");
			appendField(configForm, "var", "muc#roomconfig_roomsecret", roomSecret);
		}
		sendPacket(configIq);
	}

	public void sendProfileUpdate(UserProfile feedback, int formType)
	{
		IqPacket iq = new IqPacket();
		// A formType outside 5 to 7 sends the stanza with no id attribute.
		switch(formType)
		{
		case 5:
			iq.setAttribute("id", "Nimbuzz_GetProfile_Set");
			break;
		case 6:
			iq.setAttribute("id", "Nimbuzz_GetProfileSettings_Set");
			break;
		case 7:
			iq.setAttribute("id", "Nimbuzz_GetProfileWizard_Set");
			break;
		default:
			break;
		}
		iq.setAttribute("type", "set");
		iq.setAttribute("to", "uprofile." + MainController.getDomain());
		
		XmlElement profileNode = new XmlElement("profile", null, null);
		profileNode.setAttribute("xmlns", "http://jabber.org/protocol/profile");
		iq.addChild(profileNode);
		
		XmlElement dataForm = new XmlElement("x", null, null);
		dataForm.setAttribute("xmlns", "jabber:x:data");
		dataForm.setAttribute("type", "submit");
		profileNode.addChild(dataForm);
		
		XmlElement formTypeField = new XmlElement("field", null, null);
		formTypeField.setAttribute("var", "FORM_TYPE");
		formTypeField.setAttribute("type", "hidden");
		dataForm.addChild(formTypeField);
		
		XmlElement formTypeValue = new XmlElement("value", null, null);
		formTypeValue.appendText("http://jabber.org/protocol/profile");
		formTypeField.addChild(formTypeValue);
		
		// only the profile fields that were filled in are submitted
		if(!isBlank(feedback.day))
		{
			appendField(dataForm, "var", "birth_dayofmonth", feedback.day);
		}
		if(!isBlank(feedback.month))
		{
			appendField(dataForm, "var", "birth_month", feedback.month);
		}
		if(!isBlank(feedback.year))
		{
			appendField(dataForm, "var", "birth_year", feedback.year);
		}
		if(!isBlank(feedback.genderValue))
		{
			appendField(dataForm, "var", "gender", feedback.genderValue);
		}
		if(!isBlank(feedback.countryName))
		{
			appendField(dataForm, "var", "country", feedback.countryName);
		}
		if(!isBlank(feedback.regionName))
		{
			appendField(dataForm, "var", "region", feedback.regionName);
		}
		if(!isBlank(feedback.localityName))
		{
			appendField(dataForm, "var", "locality", feedback.localityName);
		}
		sendPacket(iq);
	}
}
