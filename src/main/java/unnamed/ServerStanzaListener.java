/*
 * Callback interface that receives an XmlElement together with an int index.
 */
package unnamed;

public interface ServerStanzaListener {
    public void onStanzaReceived(XmlElement e, int index);
}
