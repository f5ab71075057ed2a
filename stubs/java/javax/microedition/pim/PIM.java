package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the entry point of the PIM API of JSR-75, the phone's own address book, which
 * MicroEmulator 2.0.4 does not ship. Only the members the program calls. The emulator has no
 * address book: the contact list it opens holds the entries of the file named by
 * -Dphonebook=path, one a line, a name and its numbers separated by commas
 * ("Ann Lee,+31612345678,+31201234567": given name Ann, family name Lee), or none without it.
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
					final Vector entries = read(System.getProperty("phonebook"));
					return new ContactList() {
						public Enumeration items() throws PIMException {
							return entries.elements();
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

	private static Vector read(String file) throws PIMException {
		Vector entries = new Vector();
		if (file == null || file.length() == 0) {
			return entries;
		}
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			try {
				for (String line; (line = in.readLine()) != null;) {
					if (line.trim().length() > 0) {
						entries.addElement(entry(line.split(",")));
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new PIMException(e.getMessage());
		}
		return entries;
	}

	private static Contact entry(final String[] fields) {
		String name = fields[0].trim();
		int space = name.indexOf(' ');
		// NAME_FAMILY (0), then NAME_GIVEN (1).
		final String[] names = space == -1 ? new String[] {null, name}
				: new String[] {name.substring(space + 1).trim(), name.substring(0, space)};
		return new Contact() {
			public int countValues(int field) {
				return field == TEL ? fields.length - 1 : 1;
			}

			public String getString(int field, int index) {
				return fields[index + 1].trim();
			}

			public String[] getStringArray(int field, int index) {
				return names;
			}

			public int getAttributes(int field, int index) {
				return 0;
			}
		};
	}
}
