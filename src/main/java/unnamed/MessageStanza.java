/*
 * XMPP message stanza built on the generic XML element: constructors set the recipient and add a
 * body or a multicast address list, setters add a type attribute or a chat-state child, and
 * getters scan the children to read them back. Type and chat state are exchanged as the int
 * constants below, which the setters and getters map to and from the protocol's attribute values
 * and tag names. Lookups take the first matching child in document order and return null, an empty
 * string, 0 or -1 when nothing matches.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class MessageStanza extends XmlElement {
    public final static int TYPE_NORMAL = 1;
    public final static int TYPE_CHAT = 2;
    public final static int TYPE_GROUPCHAT = 3;
    public final static int TYPE_HEADLINE = 4;
    public final static int TYPE_ERROR = 5;
    /**
     * The buzz type has no type attribute of its own: getMessageType reports it only for a stanza
     * with no type whose first x child carries the buzz namespace, and setMessageType ignores it.
     */
    public final static int TYPE_NIMBUZZ_BUZZ = 6;

    /**
     * Chat-state codes; getChatState returns -1 when none of these children is present.
     */
    public final static int CHAT_STATE_ACTIVE = 11;
    public final static int CHAT_STATE_COMPOSING = 12;
    public final static int CHAT_STATE_PAUSED = 13;
    public final static int CHAT_STATE_INACTIVE = 14;
    public final static int CHAT_STATE_GONE = 15;

    public MessageStanza() {
        // Chains through the one-argument constructor to the two-argument one with both values
        // null, leaving no attributes or children.
        this(null);
    }

    public String getTagName() {
        return "message";
    }

    public String getFrom() {
        return getAttribute("from");
    }

    public MessageStanza(XmlElement parentNode,
            Hashtable attributeTable) {
        super(parentNode, attributeTable);
    }

    public MessageStanza(String toJid) {
        this(toJid, null);
    }

    public void addBody(String bodyContent) {
        XmlElement element = new XmlElement("body", null, null);
        element.appendText(bodyContent);
        addChild(element);
    }

    /**
     * Linear scan that returns the first child whose tag equals childTag, or null when there is no
     * match or no child list; namespaces are not checked.
     */
    public XmlElement getChild(String childTag) {
        XmlElement foundChild = null;
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                XmlElement element = (XmlElement) children.elementAt(i);
                if (element.getTagName().equals(childTag)) {
                    foundChild = element;
                    break;
                }
            }
        }
        return foundChild;
    }

    /**
     * Returns the first body child's text, or an empty string when there is no body, so callers
     * cannot tell a missing body from an empty one.
     */
    public String getBody() {
        String bodyContent = "";
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                XmlElement element = (XmlElement) children.elementAt(i);
                if (element.getTagName().equals("body")) {
                    bodyContent = element.getText();
                    break;
                }
            }
        }
        return bodyContent;
    }

    /**
     * Both x readers use the first x child whatever its namespace, so a delay x placed first is
     * the one read.
     */
    public String getXType() {
        String xTypeValue = null;
        XmlElement x = getChild("x");
        if (x != null) {
            xTypeValue = x.getAttribute("type");
        }
        return xTypeValue;
    }

    public String getXId() {
        String xIdValue = null;
        XmlElement x = getChild("x");
        if (x != null) {
            xIdValue = x.getAttribute("id");
        }
        return xIdValue;
    }

    /**
     * Checks run in a fixed order, so when several state children exist the earliest in this list
     * wins; for example, active is returned over composing.
     */
    public int getChatState() {
        int stateCode = -1;
        if (getChild("active") != null) {
            stateCode = CHAT_STATE_ACTIVE;
        } else if (getChild("composing") != null) {
            stateCode = CHAT_STATE_COMPOSING;
        } else if (getChild("paused") != null) {
            stateCode = CHAT_STATE_PAUSED;
        } else if (getChild("inactive") != null) {
            stateCode = CHAT_STATE_INACTIVE;
        } else if (getChild("gone") != null) {
            stateCode = CHAT_STATE_GONE;
        }
        return stateCode;
    }

    public int getMessageType() {
        int typeCode = TYPE_NORMAL;
        String typeAttribute = getAttribute("type");
        // Without a type attribute the stanza counts as normal unless the first x child has the
        // buzz namespace.
        if (typeAttribute == null) {
            XmlElement xChild = getChild("x");
            boolean isBuzz = false;
            if (xChild != null) {
                String xNamespace = xChild.getAttribute("xmlns");

                if (xNamespace != null && xNamespace.equals("http://nimbuzz.com/protocol/buzz")) {
                    isBuzz = true;
                }
            }

            if (isBuzz) {
                typeCode = TYPE_NIMBUZZ_BUZZ;
            }
        } else if (!typeAttribute.equals("normal")) {

            if (typeAttribute.equals("chat")) {
                typeCode = TYPE_CHAT;
            } else if (typeAttribute.equals("groupchat")) {
                typeCode = TYPE_GROUPCHAT;
            } else if (typeAttribute.equals("headline")) {
                typeCode = TYPE_HEADLINE;
            } else if (typeAttribute.equals("error")) {
                typeCode = TYPE_ERROR;
            }
        }

        return typeCode;
    }

    public int getErrorCode() {
        int errorCodeValue = 0;
        XmlElement errorChild = null;

        // Only error-typed stanzas are searched; for any other type the result is 0 even when an
        // error child exists.
        if (getMessageType() == TYPE_ERROR) {
            Vector childList = getChildren();
            if (childList != null) {
                int count = childList.size();
                for (int i = 0; i < count; i++) {
                    XmlElement candidate = (XmlElement) childList.elementAt(i);
                    if (candidate.getTagName().equals("error")) {
                        errorChild = candidate;
                        break;
                    }
                }
            }
        }
        if (errorChild != null) {
            // Integer.parseInt throws NumberFormatException when the code attribute is missing or
            // not numeric.
            errorCodeValue = Integer.parseInt(errorChild.getAttribute("code"));
        }
        return errorCodeValue;
    }

    /**
     * Returns the stamp of the first x child in the jabber:x:delay namespace, or null when there
     * is none; the stamp comes back as unparsed text.
     */
    public String getDelayStamp() {
        String stamp = null;
        Vector childList = getChildren();
        if (childList != null) {
            int size = childList.size();
            for (int i = 0; i < size; i++) {
                XmlElement candidate = (XmlElement) childList.elementAt(i);
                if (candidate.getTagName().equals("x")) {
                    String xNamespace = candidate.getAttribute("xmlns");
                    if (xNamespace != null &&
                            xNamespace.equals("jabber:x:delay")) {
                        stamp = candidate.getAttribute("stamp");
                        break;
                    }
                }
            }
        }
        return stamp;
    }

    /**
     * toAddress is the address the stanza goes to. The first jid in toJids is marked "to" and the rest
     * "bcc", and an empty array still adds an empty addresses element. bodyContent is the optional body.
     */
    public MessageStanza(String[] toJids, String bodyContent, String toAddress) {
        // toAddress is set without a null check, unlike in the two-argument constructor.
        setAttribute("to", toAddress);
        XmlElement element = new XmlElement("addresses", null, null);
        element.setAttribute("xmlns", "http://jabber.org/protocol/address");
        // Example: {"a", "b", "c"} gives one address of type to and two of type bcc, in array
        // order.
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
        if (bodyContent != null) {
            addBody(bodyContent);
        }
    }

    public MessageStanza(String toJid, String bodyContent) {
        if (toJid != null) {
            setAttribute("to", toJid);
        }
        if (bodyContent != null) {
            addBody(bodyContent);
        }
    }

    public void setMessageType(int messageType) {
        String typeAttribute = null;
        // Buzz and unknown codes leave the type attribute untouched.
        switch (messageType) {
            case TYPE_NORMAL:
                typeAttribute = "normal";
                break;
            case TYPE_CHAT:
                typeAttribute = "chat";
                break;
            case TYPE_GROUPCHAT:
                typeAttribute = "groupchat";
                break;
            case TYPE_HEADLINE:
                typeAttribute = "headline";
                break;
            case TYPE_ERROR:
                typeAttribute = "error";
                break;
            default:
                break;
        }
        if (typeAttribute != null) {
            setAttribute("type", typeAttribute);
        }
    }

    public void setChatState(int stateCode) {
        String stateTag = null;

        switch (stateCode) {
            case CHAT_STATE_ACTIVE:
                stateTag = "active";
                break;
            case CHAT_STATE_COMPOSING:
                stateTag = "composing";
                break;
            case CHAT_STATE_PAUSED:
                stateTag = "paused";
                break;
            case CHAT_STATE_INACTIVE:
                stateTag = "inactive";
                break;
            case CHAT_STATE_GONE:
                stateTag = "gone";
                break;
        }
        // Each call appends a new state child, and unknown codes add nothing.
        if (stateTag != null) {

            XmlElement stateElement = new XmlElement(stateTag, null, null);
            stateElement.setAttribute("xmlns", "http://jabber.org/protocol/chatstates");
            addChild(stateElement);
        }
    }
}
