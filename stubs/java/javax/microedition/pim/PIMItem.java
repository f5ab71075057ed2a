package javax.microedition.pim;

/** Stand-in for the JSR-75 interface of one item of a PIM list (see PIM). */
public interface PIMItem {

	int countValues(int field);

	String getString(int field, int index);

	String[] getStringArray(int field, int index);

	int getAttributes(int field, int index);
}
