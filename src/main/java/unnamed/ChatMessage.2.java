package unnamed;

import com.nimbuzz.Nimbuzz;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class ChatMessage implements StanzaListener, Runnable, PlayerListener, MenuListener, DialogListener, TimerListener {

    public static final int[] barColors;
    public static final char[] base64Alphabet;
    public static final Font largeFont, smallFont3;
    public static final int[] displayHeights;
    public static final Font smallFont, smallFont2, boldFont, largeFont2;
    private XmppConnection transport;
    private static LruHashtable cache;
    private static StringBuffer logBuffer;
    private static MainController session;
    private static Hashtable attributeCache;
    public static String statusText, lastError2;
    private static Player player;
    private static int playbackPosition;
    private static boolean initialized;
    private static int pendingCount;
    private static Vector keywords;
    private static boolean connected;
    private static int indexes[];
    private static boolean busy2;
    private static int barGradient[];
    private static boolean playing;
    public static int displayIndex;
    public static int counter;
    private Timer pollTimer;
    private Image icon;
    private IqPacket currentStanza;
    private ProgressListener display;
    private SelectionListener mediaListener;
    private RosterListener account;
    private boolean aborted;
    private XmppConnection activeTransport;
    private boolean closing;
    public boolean autoLogin;
    public Vector items;
    public String address,  password2, address2, nickname, sessionId;
    public boolean busy;
    public int requestId;
    public String displayName;
    public String body, password;
    public int duration;

    /**
     * Dispatches an incoming stanza: IQ packets, messages and presences go to the session, the
     * roster or the listeners; stream features and compression replies drive the connection setup.
     */
    public void onStanza(XmlElement element) {
        try {
            if (element instanceof IqPacket) {
                IqPacket iq = (IqPacket) element;
                switch (iq.getType()) {
                    case 3:
                        if (!isRosterResult(iq)) {
                            if (isRpResult(iq)) {
                                String status = getResponse(iq);
                                if (status == null) break;
                                if (status.equals("accept")) {
                                    if (mediaListener != null) {
                                        mediaListener.onItemSelected(iq, 3);
                                    }
                                } else if (status.equals("cancel")) {
                                    String value = getRpInitiator(iq);
                                    if (value != null && !value.toLowerCase().equals(session.getUserJid().toLowerCase()) && iq.getId() != null && !iq.getId().equals(password)) {
                                        session.cancelPolling();
                                        address = null;
                                        session.handleCancel(value, getRpInitiatorType(iq));
                                    }
                                    session.showCurrentPanel();
                                }
                            } else if (isFileTransferStanza(iq)) {
                                session.handleIq(iq, 3);
                            } else if (isCustomContent(iq)) {
                                session.handleStanza(element, 3);
                            } else if (isServiceDiscovery(iq)) {
                                if (mediaListener != null) {
                                    mediaListener.onItemSelected(element, 3);
                                }
                            } else if (isFtPacketData(iq)) {
                                if (mediaListener != null) {
                                    mediaListener.onItemSelected(element, 3);
                                }
                            } else if (isBannedUsersList(iq) || isNonModeratorUsersList(iq) || isUsersToBanList(iq) || isUsersToKickList(iq)) {
                                if (mediaListener != null) {
                                    mediaListener.onItemSelected(element, 3);
                                }

                            } else if (isLoginStanza(iq)) {
                                if (pollTimer != null) {
                                    pollTimer.cancel();
                                }
                                pollTimer = new Timer();
                                pollTimer.schedule(new PollTask(this, null), 80000, 80000);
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
                                if (mediaListener != null) {
                                    mediaListener.onItemSelected(element, 3);
                                }
                            } else if (mediaListener != null) {
                                mediaListener.onItemSelected(element, 3);
                            }
                        } else {
                            Contact3[] contacts = parseRosterItems(iq);
                            if (account != null) {
                                account.onContactsAdded(contacts);
                            }
                        }
                        break;
                    case 4:
                        if (isCustomContent(iq)) {
                            session.handleStanza(element, 4);
                        } else if (isFileTransferStanza(iq)) {
                            session.handleIq(iq, 4);
                        } else if (mediaListener != null) {
                            mediaListener.onItemSelected(element, 4);
                        }
                        break;
                    case 1:
                        XmlElement query2 = iq.getQuery();
                        String ns;
                        boolean flag = query2 != null && (ns = query2.getAttribute("xmlns")) != null && ns.equals("jabber:iq:version");
                        if (flag) {
                            String from = iq.getFrom();
                            String id = iq.getId();

                            IqPacket packet = new IqPacket();
                            packet.setAttribute("id", id);
                            packet.setAttribute("type", "result");
                            packet.setAttribute("to", from);

                            query2 = new XmlElement("query", null, null);
                            query2.setAttribute("xmlns", "jabber:iq:version");

                            XmlElement child2 = new XmlElement("name", query2, null);
                            child2.appendText("Nimbuzz MIDP");

                            XmlElement child = new XmlElement("version", query2, null);
                            child.appendText(Nimbuzz.getVersion() + " "
                                    + Nimbuzz.getBrand()
                                    + "_" + Nimbuzz.getModel());

                            query2.addChild(child2);
                            query2.addChild(child);
                            packet.addChild(query2);

                            sendPacket(packet);
                            break;
                        }
                        flag = false;
                        try {
                            query2 = iq.getChild("query");
                            if (query2 != null) {
                                flag = (ns = query2.getAttribute("xmlns")) != null && ns.equals("http://jabber.org/protocol/disco#info");
                            }
                        } catch (Exception e) {
                            flag = false;
                        }
                        if (flag) {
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

                            query2 = new XmlElement("query", null, null);
                            query2.setAttribute("xmlns", "http://jabber.org/protocol/disco#info");

                            XmlElement identity = new XmlElement("identity", null, null);
                            identity.setAttribute("category", "client");
                            identity.setAttribute("type", "phone");
                            query2.addChild(identity);

                            XmlElement feature = new XmlElement("feature", null, null);
                            feature.setAttribute("var", "http://jabber.org/protocol/disco#info");
                            query2.addChild(feature);

                            feature = new XmlElement("feature", null, null);
                            feature.setAttribute("var", "http://jabber.org/protocol/ibb");
                            query2.addChild(feature);
                            packet.addChild(query2);

                            XmlElement x = new XmlElement("x", null, null);
                            x.setAttribute("type", "result");
                            x.setAttribute("xmlns", "jabber:x:data");
                            query2.addChild(x);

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
                            boolean flag2;
                            XmlElement querya;
                            flag2 = iq.getAttribute("type").equals("set") && (querya = iq.getChild("rp")) != null ? querya.getAttribute("xmlns").equals("http://nimbuzz.com/protocol/rp") : false;
                            if (flag2) {
                                currentStanza = iq;
                                if (isLongDistance(currentStanza)) {
                                    autoLogin = isLongDistance(currentStanza);
                                    password2 = currentStanza.getAttribute("id");
                                    address = getRpInitiator(currentStanza);
                                    nickname = getRpInitiatorType(currentStanza);
                                    session.showDialog(7, null, getText(ContactListScreen.pendingText), this);
                                    return;
                                }
                                String value = getPhone(currentStanza);
                                autoLogin = isLongDistance(currentStanza);
                                password2 = currentStanza.getAttribute("id");
                                String initiator = getRpInitiator(currentStanza);
                                nickname = getRpInitiatorType(currentStanza);
                                closing = isDirect(currentStanza);
                                if (isCallback(currentStanza)) {
                                    session.showDialog(3, null, getText(ContactListScreen.connectingText), this);
                                } else if (value != null) {
                                    if (session.getSettings().statusText) {
                                        showIncoming(value, initiator);
                                        return;
                                    }
                                    body = value;
                                    sessionId = initiator;

                                    Contact3 contact;
                                    if (nickname == null || !nickname.equals("widget")) {
                                        contact = findContact(sessionId);
                                    } else {
                                        contact = new Contact3(initiator, null, null, null, 0, null);
                                    }

                                    if (contact != null) {
                                        if (!closing) {
                                            session.showDialog(36, contact, formatMessage(ContactListScreen.acceptPrompt, value), this);
                                        } else {
                                            session.showDialog(37, contact, formatMessage(ContactListScreen.acceptPrompt, value), this);
                                        }
                                    }
                                } else if (address == null && initiator != null) {
                                    aborted = false;
                                    address = initiator;
                                    Contact3 contact;
                                    if (nickname == null || !nickname.equals("widget")) {
                                        contact = findContact(address);
                                    } else {
                                        contact = new Contact3(initiator, null, null, null, 0, null);
                                    }
                                    if (contact != null) {
                                        ListScreen listScreen = session.getActiveItem();
                                        MenuItem menu = MenuItem.create(0, contact.label + "\n\n" + " " + getText(ContactListScreen.requestPrompt), this, listScreen, getText(ContactListScreen.okLabel), getText(ContactListScreen.cancelLabel), getText(ContactListScreen.declineLabel), null);
                                        session.showMenu(menu);
                                        session.showPanel(4);
                                    } else {
                                        if (currentStanza != null) {
                                            password = currentStanza.getAttribute("id");
                                        }
                                        registerTransport(address, nickname, password2, "nimbuzz");
                                    }
                                }
                            } else {
                                boolean flag3;
                                XmlElement child1 = iq.getChild("x");
                                flag3 = child1 != null ? child1.getAttribute("xmlns").equals("http://jabber.org/protocol/rosterx") : false;
                                if (!flag3) {
                                    if (isStreamRejectSet(iq)) {
                                        if (mediaListener != null) {
                                            mediaListener.onItemSelected(iq, 4);
                                        }
                                    } else if (isStreamOpenSet(iq) || isStreamDataSet(iq) || isStreamCloseSet(iq) || isStreamRequestSet(iq)) {
                                        if (mediaListener != null) {
                                            mediaListener.onItemSelected(iq, 2);
                                        }
                                    }
                                } else {
                                    Vector children2 = null;
                                    String from = iq.getFrom();
                                    XmlElement child = iq.getChild("x");
                                    if (child != null && child.getAttribute("xmlns").equals("http://jabber.org/protocol/rosterx")) {
                                        children2 = child.getChildren();
                                    }
                                    if (children2 != null) {
                                        handleRosterPush(null, from, children2);
                                    }
                                }
                            }
                        } else {
                            Contact3[] contacts = parseRosterItems(iq);
                            if (account != null) {
                                account.onContactsRemoved(contacts);
                            }
                        }
                        break;
                }
            } else if (element instanceof Message) {
                Message message = (Message) element;
                String body = message.getBody();
                Contact3 contact = null;
                String from = message.getFrom();
                String delayStamp = message.getDelayStamp();
                if (message.getMessageType() == 3) {
                    int pos = from.indexOf("/");
                    if (pos != -1) {
                        String nick = from.substring(pos + 1);
                        String jid = nick + "@" + displayName;

                        contact = session.findContact(jid);
                        if (contact == null) {
                            contact = new Contact3(jid, nick, null, null, 0, null);
                        }
                    }
                } else {
                    contact = session.findContact(from);
                    if (contact == null) {
                        contact = new Contact3(from, null, null, null, 0, null);
                    }
                }
                XmlElement child = message.getChild("nick");
                boolean flag4 = child != null;
                if (flag4) {
                    if (contact != null) {
                        String nickname = null;
                        child = message.getChild("nick");
                        if (child != null) {
                            nickname = child.getText();
                        }
                        if (nickname != null) {
                            contact.setNick(nickname);
                            session.notifyContactAdded(contact);
                            session.getCurrentPanel().refresh(contact);
                        }
                    }
                } else {
                    boolean flag5 = false;
                    child = message.getChild("x");
                    if (child != null) {
                        flag5 = child.getAttribute("xmlns").equals("http://jabber.org/protocol/rosterx");
                    }
                    if (!flag5) {
                        boolean flag6 = false;
                        child = message.getChild("buzz");
                        if (child != null) {
                            flag6 = child.getAttribute("xmlns").equals("http://nimbuzz.com/protocol/buzz-status");
                        }
                        if (!flag6) {
                            boolean flag7 = false;
                            child = message.getChild("x");
                            if (child != null) {
                                flag7 = child.getChild("invite") != null;
                            }
                            if (!flag7) {
                                boolean flag8 = false;
                                if (isFileTransfer(message)) {
                                    XmlElement xEl = message.getChild("file").getChild("x");
                                    if (xEl != null) {
                                        Hashtable fields = parseFields(xEl);
                                        if (fields != null) {
                                            String value = (String) fields.get("tags");
                                            if (value != null && value.toLowerCase().equals("voicemessage")) {
                                                flag8 = true;
                                            }
                                        }
                                    }
                                }
                                if (flag8) {
                                    session.handleVoiceMessage(message);
                                } else if (isFileTransfer(message)) {
                                    session.handleFileOffer(message);
                                } else {
                                    boolean flag9 = false;
                                    child = message.getChild("voicemail");
                                    if (child != null) {
                                        flag9 = child.getAttribute("xmlns").equals("http://nimbuzz.com/protocol/voicemail");
                                    }
                                    if (flag9) {
                                        return;
                                    }
                                    switch (message.getMessageType()) {
                                        case 1:
                                            if (contact != null) {
                                                int chatState = message.getChatState();
                                                if (chatState != -1) {
                                                    boolean flag10;
                                                    if (chatState != -1) {
                                                        flag10 = true;
                                                    } else {
                                                        flag10 = false;
                                                    }
                                                    contact.pending = flag10;
                                                    session.applyChatMessage(contact, null, null, chatState);
                                                } else if (body != null && body.length() > 0) {
                                                    addRecord(1, new ChatMessage(0, contact.jid, contact.label, delayStamp, false), body);
                                                    if (display != null) {
                                                        display.setProgress(1);
                                                        session.showPanel(3);
                                                    }
                                                }
                                            }
                                            break;
                                        case 6:
                                            String downloadId = message.getDelayStamp();
                                            String buzzId = message.getXId();
                                            String text = message.getBody();
                                            Contact3 contact5 = session.findContact(message.getFrom());
                                            if (contact5 != null) {
                                                ChatMessage audio = new ChatMessage(0, contact5.jid, contact5.label, downloadId, buzzId, false);
                                                String dur = message.getXType();
                                                if (dur != null) {
                                                    audio.duration = session.parseDuration(dur);
                                                }
                                                addRecord(3, audio, text);
                                                session.getCurrentPanel().setProgress(6);
                                            }
                                            break;
                                        case 3:
                                            if (contact != null && !session.getUserJid().toLowerCase().startsWith(contact.jid.toLowerCase())) {
                                                String sender = getSenderName(message);
                                                Object item = session.getAccount().lookupItem(sender);
                                                if (item != null) {
                                                    session.applyRosterEntry(item, contact, body, delayStamp);
                                                    if (body != null && body.length() > 0) {
                                                        display.setProgress(3);
                                                        session.showPanel(2);
                                                    }
                                                }
                                            }
                                            break;
                                        case 2:
                                            if (contact != null) {
                                                String name = Contact3.extractResource(from);
                                                if (name != null) {
                                                    contact.setResource(name);
                                                }
                                                int chatState = message.getChatState();
                                                contact.pending = chatState != -1;
                                                session.applyChatMessage(contact, body, delayStamp, chatState);
                                                if (body != null && body.length() > 0) {
                                                    display.setProgress(2);
                                                    session.showPanel(2);
                                                }
                                            }
                                            break;
                                        case 5:
                                            if (body != null && !body.equals("") && (message.getErrorCode() != 406 || getErrorType(message) != 3 || getErrorCondition(message) != 5)) {
                                                session.sendMessageReceipt(body, true, true);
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
                                Contact3 contact4 = session.findContact(inviteFrom);
                                if (contact4 != null) {
                                    String altJid = getSenderName(message);
                                    enterRoom(altJid, session.getAccountInfo().nickname, true, null);

                                    String groupName;
                                    groupName = inviteFrom.substring(0, inviteFrom.indexOf("@"));
                                    RosterGroup txt = new RosterGroup(groupName);
                                    txt.name = altJid;
                                    txt.title2 = inviteFrom;
                                    session.addRosterGroup(txt);
                                    session.getAccount().addGroupEntry(txt, "GROUP", formatMessage(ContactListScreen.groupInvite, contact4.label));
                                }
                            }
                        } else {
                            child = message.getChild("buzz");
                            String buzzId = child == null ? null : child.getAttribute("id");
                            if (buzzId != null) {
                                Vector buzzHistory = loadRecords(3, false);
                                if (buzzHistory != null) {
                                    for (int i = 0; i < buzzHistory.size(); i++) {
                                        ChatMessage hrec = (ChatMessage) buzzHistory.elementAt(i);
                                        if (hrec.password.equals(buzzId)) {
                                            clearRecord(3, hrec.requestId, true);
                                            session.getCurrentPanel().reset();
                                            session.setBusy(false);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Vector children1 = null;
                        child = message.getChild("x");
                        if (child != null && child.getAttribute("xmlns").equals("http://jabber.org/protocol/rosterx")) {
                            children1 = child.getChildren();
                        }
                        if (children1 != null) {
                            handleRosterPush(contact, from, children1);
                        }
                    }
                }
            } else if (element instanceof Presence) {
                Presence presence = (Presence) element;
                if (presence.getType() == 1 && mediaListener != null) {
                    mediaListener.onItemSelected(presence, presence.getType());
                }
                if (account != null) {
                    account.onPresence(presence);
                }
            } else if (element.getTagName().equals("stream:features")) {
                if (counter == 0) {
                    // stream compression negotiation is switched off
                    if (false) {
                        String methods[] = null;
                        boolean compression = false;
                        XmlElement child = element.getChild("compression");
                        if (child != null) {
                            Vector children1 = child.getChildrenNamed("method");
                            if (children1 != null) {
                                methods = new String[children1.size()];
                                for (int i = 0; i < methods.length; i++) {
                                    methods[i] = ((XmlElement) children1.elementAt(i)).getText();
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

                            XmlElement method2 = new XmlElement("method", null, null);
                            method2.appendText("nm1");
                            compress.addChild(method2);
                            sendPacket(compress);
                        } else {
                            applyProtocolMode(1);
                            onPlayerStopped();
                        }
                    } else {
                        applyProtocolMode(1);
                        onPlayerStopped();
                    }
                }
            } else {
                boolean flag = false;
                String ns = element.getAttribute("xmlns");
                if (ns != null) {
                    flag = ns.equals("http://jabber.org/protocol/compress");
                }
                if (flag) {
                    String tagName = element.getTagName();
                    boolean flag1 = false;
                    if (tagName != null) {
                        flag1 = tagName.equals("compressed");
                    }
                    if (flag1) {
                        applyProtocolMode(2);
                        new ReconnectTask(this, null).start(this);
                    } else {
                        applyProtocolMode(1);
                        onPlayerStopped();
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            MainController.runGarbageCollection();
        } catch (Exception e) {
            // a stanza that cannot be handled is dropped
        }
    }

}
