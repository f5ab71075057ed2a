package javax.microedition.pim;

/** Stand-in for the JSR-75 exception of PIM operations (see PIM). */
public class PIMException extends Exception {

	public PIMException() {
	}

	public PIMException(String detailMessage) {
		super(detailMessage);
	}
}
