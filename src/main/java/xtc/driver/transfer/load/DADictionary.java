package xtc.driver.transfer.load;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class for the dictionary containing the vocabulary. It provides methods  to access the vocabulary and to fetch the
 * numeric value for a string and vice versa. On "fetch/lookup" the vocabulary is extended automatically.
 */
public class DADictionary {
	/**
	 * Maps name to ID. IDs start at 1, follow first-lookup order and are never reused.
	 */
	private HashMap<String, Integer> vocabulary = new HashMap<>();
	private ArrayList<byte[]> byteEntries = null;
	private int maxID = 0;
	private int pos = 0;

	/**
	 * Fetch the numeric value for a string. If the string is unknown, the Dictionary is extended with this string and
	 * than the value is returned.
	 *
	 * @param name the string to fetch the corresponding integervalue from
	 * @return the corresponding integervalue of the given string
	 */
	public int getClientVocID(String name) {
		if (vocabulary.containsKey(name)) {
			return vocabulary.get(name);
		} else {
			// Because the first ID is 1, maxID always equals the number of distinct names.
			vocabulary.put(name, ++maxID);
			return maxID;
		}
	}

	/**
	 * Returns a String with all name-id-pairs listed.
	 *
	 * @return String containing the complete vocabulary.
	 */
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		for (String name : vocabulary.keySet()) {
			out.append(vocabulary.get(name) + " : " + name + "\n");
		}
		return out.toString();
	}

	/**
	 * Gets the String corresponding to a given integervalue. In case of error (unknown integer value) the String "---"
	 * will be returned.
	 *
	 * @param vocID integer value to get the corresponding String from.
	 * @return the String corresponding to a given integervalue.
	 */
	public String getClientName(int vocID) {
		// The reverse lookup scans every entry, so its cost grows with the dictionary. "---" is
		// returned for 0 and for any ID not yet assigned.
		if (vocabulary.containsValue(vocID)) {
			for (String name : vocabulary.keySet()) {
				if (vocabulary.get(name) == vocID) {
					return name;
				}
			}
		}
		return "---";
	}

	/**
	 * Returns the size/length of the Dictionary.
	 *
	 * @return the length of the Dictionary.
	 */
	public int length() {
		return maxID;
	}

	/**
	 * Method to prepare the internal Persistent Dictionary-data-structure, encoding all entries as byte arrays.
	 *
	 * @return the vocIDLength that is used in this PersistentDictionary.
	 */
	public int prepare() {
		// IDlength is the fewest bytes that hold maxID as an unsigned value. For example, maxID
		// 300 needs 2 bytes and 70000 needs 3.
		byteEntries = new ArrayList<>(maxID);

		int IDlength = 1;          //unsigned
		if (maxID > 0xFF) {
			IDlength++;
		}
		if (maxID > 0xFFFF) {
			IDlength++;
		}
		if (maxID > 0xFFFFFF) {
			IDlength++;
		}

		// Entries follow HashMap iteration order, not ID order, so readers must use the ID stored
		// in each entry.
		for (String name : vocabulary.keySet()) {
			byteEntries.add(getBytes(name, IDlength));
		}

		return IDlength;

	}

	private byte[] getBytes(String name, int IDlength) {
		byte[] nameBytes = (byte[])null;
		try {
			nameBytes = name.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			//could not occur here
			e.printStackTrace();
		}
		// Layout is a 2-byte big-endian UTF-8 length, then the name bytes, then the ID in IDlength
		// big-endian bytes. For example, "ab" with ID 5 and IDlength 1 gives 00 02 61 62 05.
		byte[] returnValue = new byte[2 + nameBytes.length + IDlength]; //additional 2 for nameLength
		System.arraycopy(DANodes.getBytes(2, nameBytes.length), 0, returnValue, 0, 2);
		System.arraycopy(nameBytes, 0, returnValue, 2, nameBytes.length);
		System.arraycopy(DANodes.getBytes(IDlength, vocabulary.get(name)), 0, returnValue, 2 + nameBytes.length, IDlength);
		return returnValue;
	}

	/**
	 * Returns the next entry of the Persistent Dictionary.
	 *
	 * @return first is the name length (2 byte), then the name itself then the vocId(nbyte).
	 */
	public byte[] getNext() {
		// Only valid after prepare. Returns entries in list order, then null once maxID entries
		// have been read.
		if (pos < maxID) {
			return byteEntries.get(pos++);
		} else {
			return null;
		}
	}

}
