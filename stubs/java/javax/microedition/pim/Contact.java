package javax.microedition.pim;

/**
 * Stand-in for the JSR-75 address-book entry (see PIM). Only the fields the program reads; the
 * values are those of the specification.
 */
public interface Contact extends PIMItem {

	int NAME = 106;

	int TEL = 115;

	int NAME_FAMILY = 0;

	int NAME_GIVEN = 1;
}
