/*
 * Keeps occurrence statistics for one element or attribute name: a total count plus four
 * name-to-count maps for descendants-or-self, children, parents and ancestors-or-self. Counts grow
 * through the update methods, are queried per axis through getElementOccurence, and are turned
 * into bytes by getBytes, which the byte-array constructor reverses. The byte form is a 17-byte
 * header (type ordinal, four-byte occurrence, four three-byte map lengths) followed by the encoded
 * maps in the order descendants, children, parents, ancestors. getBytes and the constructor must
 * keep that same order and those offsets, or stored nodes will decode into the wrong maps.
 */
package xtc.server.metaData.statistics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.util.XTCcalc;

public final class SummaryNode implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Type {
		ELEMENT,
		ATTRIBUTE;
	}
	
	private String name;
	private int occurence;
	
	/**
	 * Each map is keyed by a related name and holds how many times that name was counted in that
	 * relation.
	 */
	private HashMap<String, Integer> descendants_or_self;
	private HashMap<String, Integer> children;
	private HashMap<String, Integer> parents;
	private HashMap<String, Integer> ancestors_or_self;
	
	private Type type;
	
	/**
	 * A node created here already counts one occurrence and starts with all four maps empty.
	 */
	SummaryNode (Type type, String name, XTCdeweyID deweyID) {
		this.type = type;
		this.name = name;
		occurence = 1;
		children = new HashMap<String, Integer>();
		descendants_or_self = new HashMap<String, Integer>();
		parents = new HashMap<String, Integer>();
		ancestors_or_self = new HashMap<String, Integer>();
	}
	
	public SummaryNode(byte[] data, String name, Type type) throws StatisticsGatheringException {
		// Anything shorter than the 17-byte header cannot be decoded.
		if (data.length < 17) throw new StatisticsGatheringException(" Constructing SummaryNode failed. Invalid data length.");
		this.type = type;
		// Byte 0 must match the expected type's ordinal, so an attribute record decoded as an
		// element is rejected.
		if(this.type.ordinal() != (int)data[0]) throw new StatisticsGatheringException(" Constructing SummaryNode failed. Wrong type.");
		this.name = name;
		occurence = XTCcalc.getInt(data, 1, 4);
		// These four values are byte lengths of each encoded map, not entry counts.
		int dLength = XTCcalc.getInt(data, 5, 3);
		int cLength = XTCcalc.getInt(data, 8, 3);
		int pLength = XTCcalc.getInt(data, 11, 3);
		int aLength = XTCcalc.getInt(data, 14, 3);
		children = new HashMap<String, Integer>();
		descendants_or_self = new HashMap<String, Integer>();
		parents = new HashMap<String, Integer>();
		ancestors_or_self = new HashMap<String, Integer>();
		
		byte[] hashMapBytes = new byte[dLength];
		
		// The maps sit back to back after the header: descendants at offset 17, children at 17 +
		// dLength, parents and ancestors after them.
		System.arraycopy(data, 17, hashMapBytes, 0, hashMapBytes.length);
		getHashMap(descendants_or_self, hashMapBytes);
		hashMapBytes = new byte[cLength];
		System.arraycopy(data, 17+dLength, hashMapBytes, 0, hashMapBytes.length);
		getHashMap(children, hashMapBytes);						
		
		hashMapBytes = new byte[pLength];
		System.arraycopy(data, 17+dLength+cLength, hashMapBytes, 0, hashMapBytes.length);
		getHashMap(parents, hashMapBytes);							
		
		hashMapBytes = new byte[aLength];
		System.arraycopy(data, 17+dLength+cLength+pLength, hashMapBytes, 0, hashMapBytes.length);
		getHashMap(ancestors_or_self, hashMapBytes);							
	}
	
	/**
	 * Each entry is a length byte followed by the entry itself: a key-length byte, the key bytes,
	 * then the count filling the rest; key "ab" with an n-byte count gives an entry length of 3 +
	 * n, and the loop moves on by 4 + n.
	 */
	private void getHashMap(HashMap<String, Integer> hashMap, byte[] hashMapBytes) {
		for (int offset = 0; offset < hashMapBytes.length;) {
			int lengthEntry = (int) hashMapBytes[offset];
			byte[] entry = new byte[lengthEntry];
			System.arraycopy(hashMapBytes, ++offset, entry, 0, lengthEntry);
			int lengthString = entry[0];
			byte[] string = new byte[lengthString];
			System.arraycopy(entry, 1, string, 0, lengthString);
			String name = XTCcalc.getString(string);
			// The count's byte width is not stored; it is whatever remains of the entry after the
			// key.
			int counter = XTCcalc.getInt(entry, 1+lengthString, lengthEntry-1-lengthString);
			hashMap.put(name, counter);
			offset += lengthEntry;
		}
	}
	
	public void updateOccurence(int increment) {
		this.occurence += increment;
	}
	
	public void updateChild(String element, int increment) {
		update(children, element, increment);
	}
	
	public void updateDescendant(String element, int increment) {
		update(descendants_or_self, element, increment);
	}
	
	public void updateParent(String element, int increment) {
		update(parents, element, increment);
	}
	
	public void updateAncestor(String element, int increment) {
		update(ancestors_or_self, element, increment);
	}
	
	/**
	 * A name not yet present starts at the increment itself, so a first call with 1 records 1;
	 * negative increments lower the count.
	 */
	private void update(HashMap<String, Integer> map, String element, int increment) { 
		if (map.containsKey(element)) 
			map.put(element, map.get(element)+increment);
		else 
			map.put(element, increment);
	}
	
	public int getOccurence() {
		return this.occurence;
	}
	
	public String getName() {
		return this.name;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		// Sections come in the order parents, children, descendants, ancestors, with a blank line
		// after each non-empty one.
		builder.append(type.toString()+": "+name+" totalOccurence="+occurence+"\n");
		for (String parent : this.parents.keySet()) {
			builder.append("\t PARENT "+parent+" occurence "+this.parents.get(parent)+"\n");
		}
		if (this.parents.size() > 0)
			builder.append("\n");
		for (String child : this.children.keySet()) {
			builder.append("\t CHILD "+child+" occurence "+this.children.get(child)+"\n");
		}
		if (this.children.size() > 0)
			builder.append("\n");
		for (String desc : this.descendants_or_self.keySet()) {
			builder.append("\t DESC_SELF "+desc+" occurence "+this.descendants_or_self.get(desc)+"\n");
		}
		if (this.descendants_or_self.size() > 0)
			builder.append("\n");
		for (String anc : this.ancestors_or_self.keySet()) {
			builder.append("\t ANC_SELF "+anc+" occurence "+this.ancestors_or_self.get(anc)+"\n");
		}
		if (this.ancestors_or_self.size() > 0)
			builder.append("\n\n");
		else
			builder.append("\n");
		
		return builder.toString();
	}
	
	/**
	 * For descendant and ancestor the code subtracts the child or parent count from the or-self
	 * count: 5 descendants-or-self and 2 children give 3; an absent name or any other axis code
	 * gives 0.
	 */
	public int getElementOccurence(String element, int axis) {
		// axis codes: 0 child, 7 parent, 4 descendant, 3 descendant-or-self, 10 ancestor-or-self, 11 ancestor
		if (axis == 0) {
			if (this.children.containsKey(element)) {
				return this.children.get(element);
			} else return 0;
		} else if (axis == 7) {
			if (this.parents.containsKey(element)) {
				return this.parents.get(element);
			} else return 0;
		} else if (axis == 4) {
			if (this.descendants_or_self.containsKey(element)) {
				if (this.children.containsKey(element)) {
					return this.descendants_or_self.get(element) - this.children.get(element);
				} else return this.descendants_or_self.get(element);
			} else return 0;
		} else if (axis == 3) {
			if (this.descendants_or_self.containsKey(element)) {
				return this.descendants_or_self.get(element);
			} else return 0;
		} else if (axis == 10) {
			if (this.ancestors_or_self.containsKey(element)) {
				return this.ancestors_or_self.get(element);
			} else return 0;
		} else if (axis == 11) {
			if (this.ancestors_or_self.containsKey(element)) {
				if (this.parents.containsKey(element)) {
					return this.ancestors_or_self.get(element) - this.parents.get(element);
				} else return this.ancestors_or_self.get(element);
			} else return 0;
		} else return 0;
	}
	
	public byte[] getBytes() {
		// Byte 0 holds the type ordinal and bytes 1-4 the occurrence count; bytes 5-16 are filled
		// once the map encodings and their lengths are known.
		byte[] infoBytes = new byte[17];
		infoBytes[0] = (byte)type.ordinal();
		System.arraycopy(XTCcalc.getBytes(4, occurence), 0, infoBytes, 1, 4);
		
		byte[] dBytes = getBytes(descendants_or_self);
		byte[] cBytes = getBytes(children);
		byte[] pBytes = getBytes(parents);
		byte[] aBytes = getBytes(ancestors_or_self);
		
		// Each map's byte length goes into a three-byte field, in the same d, c, p, a order the
		// constructor reads.
		System.arraycopy(XTCcalc.getBytes(3, dBytes.length), 0, infoBytes,  5, 3);
		System.arraycopy(XTCcalc.getBytes(3, cBytes.length), 0, infoBytes,  8, 3);
		System.arraycopy(XTCcalc.getBytes(3, pBytes.length), 0, infoBytes, 11, 3);
		System.arraycopy(XTCcalc.getBytes(3, aBytes.length), 0, infoBytes, 14, 3);
		
		byte[] value = new byte[infoBytes.length+dBytes.length+cBytes.length+pBytes.length+aBytes.length];
		
		System.arraycopy(infoBytes, 0, value, 0, infoBytes.length);
		System.arraycopy(dBytes, 0, value, infoBytes.length, dBytes.length);
		System.arraycopy(cBytes, 0, value, infoBytes.length+dBytes.length, cBytes.length);
		System.arraycopy(pBytes, 0, value, infoBytes.length+dBytes.length+cBytes.length, pBytes.length);
		System.arraycopy(aBytes, 0, value, infoBytes.length+dBytes.length+cBytes.length+pBytes.length, aBytes.length);
		
		return value;
	}
	
	/**
	 * Builds the encoding by growing the array once per entry; an empty map gives a zero-length
	 * array, which decodes back to an empty map. Entry order follows the map's iteration order.
	 */
	private byte[] getBytes(HashMap<String, Integer> hashMap) {
		byte[] value = new byte[0];
		
		Map.Entry<String, Integer> entry;
		Iterator<Map.Entry<String, Integer>> iterator = hashMap.entrySet().iterator();
		while (iterator.hasNext()) {
			entry = iterator.next();
			byte[] keyBytes = entry.getKey().getBytes();			
			byte[] valueBytes = XTCcalc.getBytes(entry.getValue());
			
			byte[] singleEntry = new byte[1+keyBytes.length+valueBytes.length];
			// The key length is kept in a single byte, as getHashMap expects.
			singleEntry[0] = (byte) keyBytes.length;
			System.arraycopy(keyBytes, 0, singleEntry, 1, keyBytes.length);
			System.arraycopy(valueBytes, 0, singleEntry, 1+keyBytes.length, valueBytes.length);
			
			
			// The new array is one length byte plus the entry longer than the old; the length byte
			// goes at the old end, the entry after it, and the old content is copied in front.
			byte[] tmp = new byte[1+value.length+singleEntry.length];
			tmp[value.length] = (byte) singleEntry.length;
			System.arraycopy(singleEntry, 0, tmp, value.length+1, singleEntry.length);
			System.arraycopy(value, 0, tmp, 0, value.length);
			
			value = tmp;
		}//while
		
		return value;
	}
}
