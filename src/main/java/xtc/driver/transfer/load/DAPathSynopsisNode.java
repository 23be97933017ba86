package xtc.driver.transfer.load;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Nodes within the DataAware path synopsis tree.
 */
public class DAPathSynopsisNode implements Serializable {

	/** Unique serial version identifier. */
	private static final long serialVersionUID = 7694548333083634461L;

	/** Vocabulary ID of the node. */
	private int vocID = -1;

	/** Sum of the element content length. */
	private long cntLength = 0L;

	/** Number of times the label path occurred. */
	private long count = -1L;

	/** Number of times PCDATA where present. */
	private long mixedCount = -1L;

	/** Flag signals if the current path is an attribute path. */
	private boolean attribute = false;

	/** The path class reference of this node. */
	private int pcr = -1;

	/** Parent node of this. */
	private DAPathSynopsisNode parent = null;

	/** Child nodes. */
	private ArrayList<DAPathSynopsisNode> children = null;

	/**
	 * Constructor
	 * 
	 * @param vocID
	 * 
	 * @param attribute
	 * @param pcr
	 */
	public DAPathSynopsisNode(int vocID, boolean attribute, int pcr) {
		// The count starts at 1 because creating the node is its first occurrence. With no parent,
		// getBytes writes this node's own PCR as the parent PCR.
		this.vocID = vocID;
		this.count = 1;
		this.attribute = attribute;
		this.pcr = pcr;
		this.mixedCount = 0L;
	}

	/**
	 * Constructor
	 * 
	 * @param vocID
	 * @param attribute
	 * @param parent
	 * @param pcr
	 */
	public DAPathSynopsisNode(int vocID, boolean attribute, DAPathSynopsisNode parent, int pcr) {
		this.vocID = vocID;
		this.count = 1;
		this.attribute = attribute;
		this.parent = parent;
		this.pcr = pcr;
		this.mixedCount = 0L;
	}

	/**
	 * Adds an element as child to this element.
	 * 
	 * @param childName
	 * @param maxPCR
	 */
	public DAPathSynopsisNode addChildElement(int childName, int maxPCR) {
		DAPathSynopsisNode child = null;

		if (this.children != null) {
			// Check if child exists
			for (DAPathSynopsisNode ch : this.children) {
				// Matching needs both the vocID and the kind, so an element and an attribute with
				// the same vocID stay separate children.
				if (ch.vocID == childName && !ch.attribute) {
					ch.count += 1;
					return ch;
				}
			}
			// Child is new
			child = new DAPathSynopsisNode(childName, false, ++maxPCR);
			this.children.add(child);
			child.parent = this;
			return child;
		} else {
			// Children are created lazily, so getChildren returns null for a node without
			// children.
			this.children = new ArrayList<DAPathSynopsisNode>(5);
			child = new DAPathSynopsisNode(childName, false, ++maxPCR);
			this.children.add(child);
			child.parent = this;
			return child;
		}
	}

	/**
	 * Adds an attribute as child node to this element.
	 * 
	 * @param childName
	 * @param textLength
	 * @param maxPCR
	 */
	public DAPathSynopsisNode addChildAttribute(int childName, int textLength, int maxPCR) {
		
		if(this.children == null) {
			this.children = new ArrayList<DAPathSynopsisNode>(5);
			DAPathSynopsisNode child = new DAPathSynopsisNode(childName, true, ++maxPCR);
			// The attribute's text length adds up over its occurrences, the same as in the match
			// branch.
			child.cntLength += textLength;
			this.children.add(child);
			child.parent = this;
			return child;			
		}

		for (DAPathSynopsisNode ch : this.children) {
			// Check if child exists
			if (ch.vocID == childName && ch.attribute) {
				ch.count += 1;
				ch.cntLength += textLength;
				return ch;
			}
		}
		// Child is new
		DAPathSynopsisNode child = new DAPathSynopsisNode(childName, true, ++maxPCR);
		child.cntLength += textLength;
		this.children.add(child);
		child.parent = this;
		return child;
	}

	/**
	 * Adds all the content data associated to this node.
	 * 
	 * @param cntLength
	 */
	public void add(int cntLength, boolean contentSeen) {
		// When contentSeen is true, this occurrence is counted as mixed content.
		this.cntLength += cntLength;
		if (contentSeen) {
			this.mixedCount += 1;
		}
	}

	/**
	 * @return the cntLength
	 */
	public double getCntLength() {
		// Returns the average content length per occurrence. For example, cntLength 30 and count 4
		// give 7.5.
		return (double) cntLength / (double) count;
	}

	/**
	 * @return the count
	 */
	public long getCount() {
		return count;
	}

	/**
	 * @return the attribute
	 */
	public boolean isAttribute() {
		return attribute;
	}

	/**
	 * @return the children
	 */
	public ArrayList<DAPathSynopsisNode> getChildren() {
		return children;
	}

	/**
	 * @return the parent
	 */
	public DAPathSynopsisNode getParent() {
		return parent;
	}

	/**
	 * @return the vocID
	 */
	public int getVocID() {
		return vocID;
	}

	/**
	 * @return the pcr
	 */
	public int getPCR() {
		return pcr;
	}

	/**
	 * @return the mixedCount
	 */
	public long getMixedCount() {
		return mixedCount;
	}

	/**
	 * Add 1 to the occurrence counter
	 */
	public void addOccurrence() {
		this.count++;
	}

	/**
	 * Returns the byte array of this node.
	 * @return
	 */
	public byte[] getBytes(int vocIDLength, int pcrLength) {
		// Counts take the fewest bytes that fit. For example, count 300 takes 2 bytes, and any
		// count above 4294967295 takes 8.
		int countLength = 1, mixedCountLength = 1, avgCntLength = 0;

		if (count >= 256) {
			if (count < 65535)
				countLength = 2;
			else if (count < 16777215)
				countLength = 3;
			else if (count < 4294967296L)
				countLength = 4;
			else
				countLength = 8;
		}
		if (mixedCount >= 256) {
			if (mixedCount < 65535)
				mixedCountLength = 2;
			else if (mixedCount < 16777215)
				mixedCountLength = 3;
			else if (mixedCount < 4294967296L)
				mixedCountLength = 4;
			else
				mixedCountLength = 8;
		}
		// The average is written as an 8-byte double only when some content was seen. Bit 7 of the
		// type byte flags it.
		if (this.cntLength > 0) {
			avgCntLength = 8;
		}

		// The layout is PCR, parent PCR, vocID, type byte, count, mixedCount and then the optional
		// average. For example, pcrLength 2, vocIDLength 1, count 300, mixedCount 0 and content
		// present give 2+2+1+1+2+1+8 = 17 bytes.
		byte[] nodeBytes = new byte[pcrLength + pcrLength + vocIDLength + 1 + countLength + mixedCountLength + avgCntLength];
		byte[] dummy = DANodes.getBytes(pcrLength, pcr);

		int offset = 0;

		System.arraycopy(dummy, 0, nodeBytes, offset, pcrLength);
		offset += pcrLength;

		dummy = DANodes.getBytes(pcrLength, parent != null ? parent.pcr : pcr);
		System.arraycopy(dummy, 0, nodeBytes, offset, pcrLength);
		offset += pcrLength;

		dummy = DANodes.getBytes(vocIDLength, vocID);
		System.arraycopy(dummy, 0, nodeBytes, offset, vocIDLength);
		offset += vocIDLength;

		// Bit 0 marks an attribute. Bits 1–3 hold countLength − 1, bits 4–6 hold mixedCountLength
		// − 1, and bit 7 flags the average. For example, an attribute with count 300, mixedCount 0
		// and content gives 0x83.
		byte typeByte = (byte) (this.attribute ? 1 : 0);

		if (countLength == 2) // 2 Byte
			typeByte |= 1 << 1;
		else if (countLength == 3) // 3 Byte
			typeByte |= 2 << 1;
		else if (countLength == 4) // 4 Byte
			typeByte |= 3 << 1;
		else if (countLength == 5) // 5 Byte
			typeByte |= 4 << 1;
		else if (countLength == 6) // 6 Byte
			typeByte |= 5 << 1;
		else if (countLength == 7) // 7 Byte
			typeByte |= 6 << 1;
		else if (countLength == 8) // 8 Byte
			typeByte |= 7 << 1;

		if (mixedCountLength == 2) // 2 Byte
			typeByte |= 1 << 4;
		else if (mixedCountLength == 3) // 3 Byte
			typeByte |= 2 << 4;
		else if (mixedCountLength == 4) // 4 Byte
			typeByte |= 3 << 4;
		else if (mixedCountLength == 5) // 5 Byte
			typeByte |= 4 << 4;
		else if (mixedCountLength == 6) // 6 Byte
			typeByte |= 5 << 4;
		else if (mixedCountLength == 7) // 7 Byte
			typeByte |= 6 << 4;
		else if (mixedCountLength == 8) // 8 Byte
			typeByte |= 7 << 4;

		if (avgCntLength > 0)
			typeByte |= 1 << 7;

		nodeBytes[offset++] = typeByte;

		// Widths up to 4 are written from an int. The 8-byte width is written from the long.
		byte[] countBytes = countLength < 5 ? DANodes.getBytes(countLength, (int) count) : getBytes(count);
		byte[] mixedCountBytes = mixedCountLength < 5 ? DANodes.getBytes(mixedCountLength, (int) mixedCount) : getBytes(mixedCount);

		System.arraycopy(countBytes, 0, nodeBytes, offset, countLength);
		offset += countLength;

		System.arraycopy(mixedCountBytes, 0, nodeBytes, offset, mixedCountLength);
		offset += mixedCountLength;

		if (avgCntLength > 0) {
			System.arraycopy(getBytes(this.getCntLength()), 0, nodeBytes, offset, 8);
		}

		return nodeBytes;
	}

	/**
	 * Returns the byte representation of a long value.
	 * 
	 * @param n
	 * @return
	 */
	public static final byte[] getBytes(long n) {
		// Writes big-endian, so 258 becomes 0,0,0,0,0,0,1,2.
		byte[] b = new byte[8];
		b[7] = (byte) n;
		n >>>= 8;
		b[6] = (byte) n;
		n >>>= 8;
		b[5] = (byte) n;
		n >>>= 8;
		b[4] = (byte) n;
		n >>>= 8;
		b[3] = (byte) n;
		n >>>= 8;
		b[2] = (byte) n;
		n >>>= 8;
		b[1] = (byte) n;
		n >>>= 8;
		b[0] = (byte) n;
		return b;
	}

	/**
	 * Converts the given double into its byte array representation.
	 * 
	 * @param d
	 *            Double value.
	 * @return The bytes representing the double.
	 */
	private static byte[] getBytes(double d) {
		byte[] dBytes = new byte[8];
		// The IEEE 754 bits are written big-endian, in the same order as the long writer.
		long l = Double.doubleToLongBits(d);

		dBytes[0] = (byte) (l >>> 56);
		dBytes[1] = (byte) (l >>> 48);
		dBytes[2] = (byte) (l >>> 40);
		dBytes[3] = (byte) (l >>> 32);
		dBytes[4] = (byte) (l >>> 24);
		dBytes[5] = (byte) (l >>> 16);
		dBytes[6] = (byte) (l >>> 8);
		dBytes[7] = (byte) (l >>> 0);
		return dBytes;
	}

}
