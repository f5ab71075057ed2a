package unnamed;

public interface SelectionListener {
    /**
     * Called with the chosen XmlElement and its index in the list.
     */
    public void onItemSelected(XmlElement e, int index);
}
