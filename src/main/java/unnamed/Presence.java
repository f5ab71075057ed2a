package unnamed;

import java.util.Hashtable;

/**
 * XMPP presence element. The type codes follow the callers: 1 error, 2 available (no type
 * attribute), 3 unavailable (a contact's default), 5 subscribe (adding a contact); 7 is counted as
 * online next to 2 by RosterItem.getCategory and is the non-standard "invisible". Show codes are
 * those of RosterItem.parsePresenceShow: 0 none, 1 chat, 2 away, 3 xa, 4 dnd.
 */
public class Presence extends XmlElement {
    public final static int TYPE_ERROR = 1;
    public final static int TYPE_AVAILABLE = 2;
    public final static int TYPE_UNAVAILABLE = 3;
    public final static int TYPE_PROBE = 4;
    public final static int TYPE_SUBSCRIBE = 5;
    public final static int TYPE_SUBSCRIBED = 6;
    public final static int TYPE_INVISIBLE = 7;
    public final static int TYPE_UNSUBSCRIBE = 8;
    public final static int TYPE_UNSUBSCRIBED = 9;

    private final static String[] TYPE_NAMES = {
        null, "error", null, "unavailable", "probe", "subscribe", "subscribed", "invisible",
        "unsubscribe", "unsubscribed"
    };

    private final static String[] SHOW_NAMES = {null, "chat", "away", "xa", "dnd"};

    public Presence() {
    }

    public Presence(XmlElement parent, Hashtable attributes) {
        super(parent, attributes);
    }

    public String getTagName() {
        return "presence";
    }

    public String getFrom() {
        return getAttribute("from");
    }

    /**
     * A missing type attribute means available; an unknown value gives -1.
     */
    public int getType() {
        String type = getAttribute("type");
        if (type == null) {
            return TYPE_AVAILABLE;
        }
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            if (type.equals(TYPE_NAMES[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Available, and unknown codes, write no type attribute.
     */
    public void setType(int type) {
        if (type > 0 && type < TYPE_NAMES.length && TYPE_NAMES[type] != null) {
            setAttribute("type", TYPE_NAMES[type]);
        }
    }

    /**
     * Code 0 and unknown codes add no show element.
     */
    public void setShow(int show) {
        if (show > 0 && show < SHOW_NAMES.length) {
            addTextChild("show", SHOW_NAMES[show]);
        }
    }

    /**
     * The text of the show element as sent ("away", "dnd", ...), or null when there is none.
     */
    public String getShow() {
        return getChildText("show");
    }

    public void setStatus(String status) {
        addTextChild("status", status);
    }

    public String getStatus() {
        return getChildText("status");
    }

    public void setPriority(String priority) {
        addTextChild("priority", priority);
    }

    /**
     * 0 when the priority element is missing or not a number.
     */
    public int getPriority() {
        String priority = getChildText("priority");
        if (priority != null) {
            try {
                return Integer.parseInt(priority.trim());
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    /**
     * Announces the client version and its feature names (a space-separated list such as
     * "groupchat-v1 voice-v1") as an entity-capabilities element.
     */
    public void addExtension(String version, String features) {
        XmlElement caps = new XmlElement("c", null, null);
        caps.setAttribute("xmlns", "http://jabber.org/protocol/caps");
        caps.setAttribute("node", ChatMessage.midpClientId);
        caps.setAttribute("ver", version);
        caps.setAttribute("ext", features);
        addChild(caps);
    }

    /**
     * The feature names a sender announced with addExtension, or null.
     */
    public String getExtension() {
        XmlElement caps = getChild("c");
        if (caps != null) {
            return caps.getAttribute("ext");
        }
        return null;
    }

    private void addTextChild(String name, String text) {
        XmlElement child = new XmlElement(name, null, null);
        child.appendText(text);
        addChild(child);
    }

    private String getChildText(String name) {
        XmlElement child = getChild(name);
        if (child != null) {
            return child.getText();
        }
        return null;
    }
}
