/*
 * A mutable XML tree node holding a tag name, a parent link, an attribute Hashtable, a text buffer
 * and a Vector of children. Text, children and attributes are created lazily by appendText,
 * addChild and setAttribute, so each may be null on an element that never received one. toString
 * serialises the element and its children recursively. getText and getAttribute re-decode stored
 * strings as UTF-8 when MainController.needsUtf8Decoding says so, and getChild and
 * getChildrenNamed search only direct children by tag name.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class XmlElement {
    public XmlElement parent;
    public Hashtable attributes;
    public Vector children;
    public StringBuffer text;
    public static int indentLevel;
    private String tagName;


    public XmlElement(String tagName, XmlElement parent, Hashtable attributes) {
        this.parent = parent;
        this.attributes = attributes;
        this.tagName = tagName;
    }

    public XmlElement(XmlElement parent, Hashtable attributes) {
        // Elements made without a tag name are named "unknown".
        this("unknown", parent, attributes);
    }

    public XmlElement() {
        this("unknown", null, null);
    }

    public byte[] toBytes() {
        // Encodes with the platform's default charset.
        return toString().getBytes();
    }

    public static void setIndentLevel(int level) {
        indentLevel = level;
    }

    public String getTagName() {
        return this.tagName;
    }

    public Vector getChildren() {
        return this.children;
    }

    public XmlElement getParent() {
        return this.parent;
    }

    public void appendText(String data) {
        if (this.text == null) {
            this.text = new StringBuffer();
        }
        this.text.append(data);
    }

    public void addChild(XmlElement child) {
        if (this.children == null) {
            this.children = new Vector();
        }
        this.children.addElement(child);
    }

    public void setAttribute(String key, String value) {
        // Null keys or values are ignored; Hashtable would reject them anyway.
        if (key == null || value == null) {
            return;
        }
        if (this.attributes == null) {
            this.attributes = new Hashtable();
        }
        this.attributes.put(key, value);
    }

    public String getText() {
        if (this.text == null) {
            return null;
        }
        if (!MainController.needsUtf8Decoding()) {
            return this.text.toString();
        }
        // Turns the text into bytes with the default charset and decodes those bytes as UTF-8; if
        // UTF-8 is unsupported, the text is returned as stored.
        try {
            return new String(this.text.toString().getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return this.text.toString();
        }
    }

    public String getAttribute(String key) {
        // Returns null when there are no attributes, the map is empty or the key is absent; a
        // found value is decoded as in getText.
        if (this.attributes != null && !this.attributes.isEmpty()) {
            Object value = this.attributes.get(key);
            if (value == null) {
                return null;
            }
            if (!MainController.needsUtf8Decoding()) {
                return (String) value;
            }
            try {
                return new String(((String) value).getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return (String) value;
            }
        } else {
            return null;
        }
    }

    /**
     * Produces, for example, <a x="1">hi<b></b></a>: the attributes in Hashtable enumeration
     * order, then the text, then each child in order, then the closing tag, which is written even
     * when the element is empty.
     */
    public String toString() {
        StringBuffer open = new StringBuffer("<");
        open.append(getTagName());
        if (this.attributes != null) {
            Enumeration k = this.attributes.keys();
            while (k.hasMoreElements()) {
                String key = (String) k.nextElement();
                String value = (String) this.attributes.get(key);
                open.append(' ');
                open.append(key);
                open.append("=\"");
                open.append(value);
                open.append('\"');
            }
        }
        open.append('>');
        StringBuffer result = new StringBuffer(open.toString());
        if (this.text != null) {
            result.append(this.text);
        }
        if (this.children != null) {
            Enumeration kids = this.children.elements();
            while (kids.hasMoreElements()) {
                XmlElement child = (XmlElement) kids.nextElement();
                result.append(child.toString());
            }
        }
        StringBuffer close = new StringBuffer("</");
        close.append(getTagName());
        close.append('>');
        result.append(close.toString());
        return result.toString();
    }

    /**
     * Returns the first direct child with that tag, or null.
     */
    public XmlElement getChild(String childTag) {
        if (this.children == null || this.children.size() == 0) {
            return null;
        }
        for (int i = 0; i < this.children.size(); i++) {
            XmlElement e = (XmlElement) this.children.elementAt(i);
            if (e.getTagName().equals(childTag)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns null rather than an empty Vector when no child matches, so callers must check for
     * null.
     */
    public Vector getChildrenNamed(String tagName) {
        Vector result = null;
        if (this.children != null) {
            if (this.children.size() == 0) {
                return null;
            }
            for (int i = 0; i < this.children.size(); i++) {
                XmlElement child = (XmlElement) this.children.elementAt(i);
                if (child.getTagName().equals(tagName)) {
                    if (result == null) {
                        result = new Vector();
                    }
                    result.addElement(child);
                }
            }
        }
        return result;
    }
}
