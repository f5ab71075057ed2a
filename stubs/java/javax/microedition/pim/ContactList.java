package javax.microedition.pim;

/** Stand-in for the JSR-75 list of address-book entries (see PIM). */
public interface ContactList extends PIMList {
}
