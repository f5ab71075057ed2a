package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the entry point of the PIM API of JSR-75, the phone's own address book, which
 * MicroEmulator 2.0.4 does not ship. Only the members the program calls. The emulator has no
 * address book, so the contact list it opens is empty.
 */
public abstract class PIM {

	public static final int CONTACT_LIST = 1;

	public static final int READ_ONLY = 1;

	private static PIM instance;

	protected PIM() {
	}

	public static synchronized PIM getInstance() {
		if (instance == null) {
			instance = new PIM() {
				public PIMList openPIMList(int pimListType, int mode) throws PIMException {
					return new ContactList() {
						public Enumeration items() throws PIMException {
							return new Vector().elements();
						}

						public void close() throws PIMException {
						}
					};
				}
			};
		}
		return instance;
	}

	public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}
