package javax.microedition.pim;

import java.util.Enumeration;

/** Stand-in for the JSR-75 interface of an opened PIM list (see PIM). */
public interface PIMList {

	Enumeration items() throws PIMException;

	void close() throws PIMException;
}
