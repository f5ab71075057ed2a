/*
 * Growable array of objects kept in insertion order, with a count separate from the capacity;
 * StringList() starts with 10 slots and grows them by 75%.
 */
package unnamed;

public class StringList {

    private Object elements[];
    private int count;
    private int growthPercent;

    /**
     * A full array grows by growthPercent of its capacity, and always by at least one slot: 10 at
     * 75% becomes 17 (750/100 rounds down to 7), 1 becomes 2, and 0 becomes 1.
     */
    public void add(Object obj) {
        if (count >= elements.length) {
            int capacity = elements.length;
            int newcapacity = capacity + (capacity * growthPercent) / 100;
            if (newcapacity == capacity) {
                newcapacity++;
            }
            Object newElements[] = new Object[newcapacity];
            System.arraycopy(elements, 0, newElements, 0, count);
            elements = newElements;
        }
        elements[count++] = obj;
    }

    /**
     * dest must have at least getCount() slots; elements are copied from index 0 and dest is
     * returned.
     */
    public Object[] copyInto(Object dest[]) {
        System.arraycopy(elements, 0, dest, 0, count);
        return dest;
    }

    public StringList(int initialCapacity, int percent) {
        elements = new Object[initialCapacity];
        growthPercent = percent;
    }

    public StringList() {
        this(10, 75);
    }

    public int getCount() {
        return count;
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer(count * 23);
        sb.append(super.toString()).append("{\n");
        // The loop body is empty; the update clause appends each element and a newline.
        for (int i = 0; i < count; sb.append(elements[i++]).append('\n'))
            ;
        sb.append('}');
        return sb.toString();
    }

}
