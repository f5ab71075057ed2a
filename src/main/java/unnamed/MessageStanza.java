package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * XMPP message element. Message types run 1 to 6 and chat states 11 to 15, so the two ranges never
 * overlap.
 */
public class MessageStanza extends XmlElement {
    public final static int TYPE_NORMAL = 1;
    public final static int TYPE_CHAT = 2;
    public final static int TYPE_GROUPCHAT = 3;
    public final static int TYPE_HEADLINE = 4;
    public final static int TYPE_ERROR = 5;
    /**
     * Only produced by getMessageType; setMessageType writes no attribute for it.
     */
    public final static int TYPE_NIMBUZZ_BUZZ = 6;

    public final static int CHAT_STATE_ACTIVE = 11;
    public final static int CHAT_STATE_COMPOSING = 12;
    public final static int CHAT_STATE_PAUSED = 13;
    public final static int CHAT_STATE_INACTIVE = 14;
    public final static int CHAT_STATE_GONE = 15;

    /**
     * Creates a message with no recipient and no body.
     */
    public MessageStanza() {
        this(null);
    }

    public String getTagName() {
        return "message";
    }

    public String getFrom() {
        return getAttribute("from");
    }

    public MessageStanza(XmlElement xmlElement,
            Hashtable hashtable) {
        super(xmlElement, hashtable);
    }

    public MessageStanza(String str) {
        this(str, (String) null);
    }

    public void addBody(String str) {
        XmlElement element = new XmlElement("body", null, null);
        element.appendText(str);
        addChild(element);
    }

    /**
     * First direct child with that tag name, or null; deeper elements are not searched.
     */
    public XmlElement getChild(String str) {
        XmlElement xmlElement = null;
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                XmlElement element = (XmlElement) children.elementAt(i);
                if (element.getTagName().equals(str)) {
                    xmlElement = element;
                    break;
                }
            }
        }
        return xmlElement;
    }

    /**
     * Text of the first body child, or an empty string when there is none.
     */
    public String getBody() {
        String str = "";
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                XmlElement element = (XmlElement) children.elementAt(i);
                if (element.getTagName().equals("body")) {
                    str = element.getText();
                    break;
                }
            }
        }
        return str;
    }

    public String getXType() {
        String str = null;
        XmlElement x = getChild("x");
        if (x != null) {
            str = x.getAttribute("type");
        }
        return str;
    }

    public String getXId() {
        String str = null;
        XmlElement x = getChild("x");
        if (x != null) {
            str = x.getAttribute("id");
        }
        return str;
    }

    /**
     * -1 when no chat state child is present. If several are present, the first in this order
     * wins.
     */
    public int getChatState() {
        int var_result = -1;
        if (getChild("active") != null) {
            var_result = CHAT_STATE_ACTIVE;
        } else if (getChild("composing") != null) {
            var_result = CHAT_STATE_COMPOSING;
        } else if (getChild("paused") != null) {
            var_result = CHAT_STATE_PAUSED;
        } else if (getChild("inactive") != null) {
            var_result = CHAT_STATE_INACTIVE;
        } else if (getChild("gone") != null) {
            var_result = CHAT_STATE_GONE;
        }
        return var_result;
    }

    /**
     * A missing type attribute means normal unless an x child carries the buzz namespace. Unknown
     * type values also fall back to normal.
     */
    public int getMessageType() {
        int var_type = TYPE_NORMAL;
        String var_typeAttribute = getAttribute("type");
        if (var_typeAttribute == null) {
            XmlElement var_xChild = getChild("x");
            boolean isBuzz = false;
            if (var_xChild != null) {
                String var_xmlns = var_xChild.getAttribute("xmlns");

                if (var_xmlns != null && var_xmlns.equals("http://nimbuzz.com/protocol/buzz")) {
                    isBuzz = true;
                }
            }

            if (isBuzz) {
                var_type = TYPE_NIMBUZZ_BUZZ;
            }
        } else if (!var_typeAttribute.equals("normal")) {

            if (var_typeAttribute.equals("chat")) {
                var_type = TYPE_CHAT;
            } else if (var_typeAttribute.equals("groupchat")) {
                var_type = TYPE_GROUPCHAT;
            } else if (var_typeAttribute.equals("headline")) {
                var_type = TYPE_HEADLINE;
            } else if (var_typeAttribute.equals("error")) {
                var_type = TYPE_ERROR;
            }
        }

        return var_type;
    }

    /**
     * 0 unless the message has type error and an error child. A missing or non-numeric code
     * attribute makes parseInt throw NumberFormatException.
     */
    public int getErrorCode() {
        int var_ret = 0;
        XmlElement var_errorChild = null;

        if (getMessageType() == TYPE_ERROR) {
            Vector var_children = getChildren();
            if (var_children != null) {
                int count = var_children.size();
                for (int i = 0; i < count; i++) {
                    XmlElement var_child = (XmlElement) var_children.elementAt(i);
                    if (var_child.getTagName().equals("error")) {
                        var_errorChild = var_child;
                        break;
                    }
                }
            }
        }
        if (var_errorChild != null) {
            var_ret = Integer.parseInt(var_errorChild.getAttribute("code"));
        }
        return var_ret;
    }

    /**
     * Stamp of the first x child in the jabber:x:delay namespace, or null.
     */
    public String getDelayStamp() {
        String stamp = null;
        Vector var_children = getChildren();
        if (var_children != null) {
            int size = var_children.size();
            for (int i = 0; i < size; i++) {
                XmlElement element2 = (XmlElement) var_children.elementAt(i);
                if (element2.getTagName().equals("x")) {
                    String var_xmlns = element2.getAttribute("xmlns");
                    if (var_xmlns != null &&
                            var_xmlns.equals("jabber:x:delay")) {
                        stamp = element2.getAttribute("stamp");
                        break;
                    }
                }
            }
        }
        return stamp;
    }

    /**
     * str3 is the address the stanza goes to. The first jid in toJids is marked "to" and the rest
     * "bcc", and an empty array still adds an empty addresses element. str is the optional body.
     */
    public MessageStanza(String[] toJids, String str, String str3) {
        setAttribute("to", str3);
        XmlElement element = new XmlElement("addresses", null, null);
        element.setAttribute("xmlns", "http://jabber.org/protocol/address");
        for (int i = 0; i < toJids.length; i++) {
            XmlElement child = new XmlElement("address", null, null);
            if (i == 0) {
                child.setAttribute("type", "to");
            } else {
                child.setAttribute("type", "bcc");
            }
            child.setAttribute("jid", toJids[i]);
            element.addChild(child);
        }
        addChild(element);
        if (str != null) {
            addBody(str);
        }
    }

    /**
     * Both parts are optional, and a null leaves that part out.
     */
    public MessageStanza(String str, String str2) {
        if (str != null) {
            setAttribute("to", str);
        }
        if (str2 != null) {
            addBody(str2);
        }
    }

    /**
     * TYPE_NIMBUZZ_BUZZ and unknown values leave the type attribute unset.
     */
    public void setMessageType(int messageType) {
        String var_typeAttr = null;
        switch (messageType) {
            case TYPE_NORMAL:
                var_typeAttr = "normal";
                break;
            case TYPE_CHAT:
                var_typeAttr = "chat";
                break;
            case TYPE_GROUPCHAT:
                var_typeAttr = "groupchat";
                break;
            case TYPE_HEADLINE:
                var_typeAttr = "headline";
                break;
            case TYPE_ERROR:
                var_typeAttr = "error";
                break;
            default:
                break;
        }
        if (var_typeAttr != null) {
            setAttribute("type", var_typeAttr);
        }
    }

    /**
     * Unknown values add nothing. Each call appends a new element, so two calls leave two chat
     * states.
     */
    public void setChatState(int var_chatState) {
        String var_chatStateRepr = null;

        switch (var_chatState) {
            case CHAT_STATE_ACTIVE:
                var_chatStateRepr = "active";
                break;
            case CHAT_STATE_COMPOSING:
                var_chatStateRepr = "composing";
                break;
            case CHAT_STATE_PAUSED:
                var_chatStateRepr = "paused";
                break;
            case CHAT_STATE_INACTIVE:
                var_chatStateRepr = "inactive";
                break;
            case CHAT_STATE_GONE:
                var_chatStateRepr = "gone";
                break;
        }
        if (var_chatStateRepr != null) {

            XmlElement var_chatStateElem = new XmlElement(var_chatStateRepr, null, null);
            var_chatStateElem.setAttribute("xmlns", "http://jabber.org/protocol/chatstates");
            addChild(var_chatStateElem);
        }
    }
}
