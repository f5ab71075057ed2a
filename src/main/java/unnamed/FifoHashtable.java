/*
 * A Hashtable that records keys in a Vector as putBounded adds them, so keys() lists them oldest
 * first and the oldest one can be evicted when the table is full. remove keeps the table and the
 * Vector in step.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FifoHashtable extends Hashtable {
    public int maxSize = 25;
    public Vector order = new Vector();

    public Enumeration keys() {
        return this.order.elements();
    }

    public Object remove(Object key) {
        Object result = super.remove(key);
        this.order.removeElement(key);
        return result;
    }

    // evicts the oldest key once maxSize entries are held
    public void putBounded(Object key, Object value) {
        // An existing key is left untouched: its value is not replaced and its position in order
        // is not refreshed.
        if (!this.containsKey(key)) {
            try {
                if (this.size() >= this.maxSize) {
                    String s = (String) this.order.elementAt(0);
                    if (s != null) {
                        this.remove(s);
                    }
                }
            } catch (Exception e) {
            }

            this.put(key, value);
            this.order.addElement(key);
        }

    }
}
