package unnamed;

/**
 * equals compares name and index only, so two keys that differ only in slotIndex are equal.
 */
public class NameKey {
    public String name;
    public int index;
    public int slotIndex;

    /**
     * The other key's name must be non-null, because equals is called on it.
     */
    public boolean equals(Object obj) {
        if (obj instanceof NameKey) {
            NameKey k = (NameKey) obj;
            if (k.name.equals(this.name) && k.index == this.index) {
                return true;
            }
        }
        return false;
    }

    public NameKey(ChatMessage keyOwner, int index, String name) {
        this.index = index;
        this.name = name;
    }
}
