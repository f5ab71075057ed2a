/*
 * Record of an id, version, key, label and byte payload, with static helpers over Vectors of
 * records. Equality compares id and version, and compares the keys after each passes through
 * ChatMessage.toLowerNullSafe.
 */
package unnamed;

import java.util.Vector;

public class StoredRecord {
	
	public int recordId, version;
	public String key;
	
	public int position = -1;
	public String label;
	public byte[] payload;
	
	public StoredRecord(int id, int version, String key, String label, byte[] data)
	{
		recordId = id;
		this.version = version;
		this.key = key;
		this.label = label;
		payload = data;
	}
	
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof StoredRecord)) return false;
		StoredRecord s = (StoredRecord)o;
		return (s.recordId == recordId && s.version == version && ChatMessage.toLowerNullSafe(s.key).equals(ChatMessage.toLowerNullSafe(key)));
	}
	
	/**
	 * Version decides first and time only breaks ties: (2,5) against (2,3) is true, while (1,9)
	 * against (2,0) is false.
	 */
	public static boolean isLaterThan(int aver, int atime, int bver, int btime) {
		return (aver > bver) || (aver == bver && atime > btime);
	}
	
	/**
	 * Only the first aliveCount entries of listed are used, and removal finds its match through
	 * equals.
	 */
	public static void removeListed(Vector records, Vector listed, int aliveCount) {
		for (int i = 0; i < aliveCount; i++) {
			StoredRecord r = (StoredRecord)listed.elementAt(i);
			if (records.contains(r)) records.removeElement(r);
		}
	}
	
	/**
	 * Returns null rather than an empty Vector when no entry has a null payload and an empty
	 * label.
	 */
	public static Vector findEmptyEntries(Vector entries) {
		Vector result = null;
		for (int i = 0; i < entries.size(); i++) {
			StoredRecord r = (StoredRecord)entries.elementAt(i);
			if (r.payload == null && r.label.equals("")) {
				if (result == null) result = new Vector();
				result.addElement(r);
			}
		}
		return result;
	}
}
