/*
 * Callbacks that receive XML as a sequence of start tags with their attributes, character data and
 * end tags.
 */
package unnamed;

import java.util.Hashtable;

public interface XmlListener {
    void onTagStart(String tagName, Hashtable attributes);

    void onText(String data);

    void onTagEnd(String tagName);
}
