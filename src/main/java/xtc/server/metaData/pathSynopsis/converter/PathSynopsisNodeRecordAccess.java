package xtc.server.metaData.pathSynopsis.converter;

import xtc.server.metaData.pathSynopsis.manager.PathSynopsisNode;
import xtc.server.util.XTCcalc;

/**
 * General methods to handle ps node records.
 */
public class PathSynopsisNodeRecordAccess {

	public PathSynopsisNodeRecordAccess() {
		//Do Nothing
	}
	
	/**
	 * Encodes the PCR of a node to an byte array to use as key of the node record.
	 * @param node The {@link PathSynopsisNode} to encode.
	 * @return The encoded array.
	 */
	public byte[] encodeKey(PathSynopsisNode node){
		// The key is the PCR alone. decode reads it back with XTCcalc.getInt(key).
		return XTCcalc.getBytes(node.getPCR());
	}
	
	/**
	 * Encodes a node return the encoded array.
	 * The node has the structure <ipByte><VocID><Parent PCR><Count><AvgCntLength><UpdateCount>.
	 * @param node The {@link PathSynopsisNode} to encode.
	 * @return The encoded array.
	 */
	public byte[] encodeValue(PathSynopsisNode node){
		byte[] vocIDBytes = XTCcalc.getBytes(node.getVocID());
		byte[] parentPcr = node.getParent() != null ?  XTCcalc.getBytes(node.getParent().getPCR()) : null;
		byte[] countBytes = XTCcalc.getBytes(node.getCount());
		int vocIdLength = vocIDBytes.length; 
		int parentPCR = parentPcr != null ? parentPcr.length : 0;
		int countLength = countBytes.length;
		// The extra 12 bytes are 8 for the average length double and 4 for the update count.
		byte[] nodeBytes = new byte[1+vocIdLength+parentPCR+countLength+12];
		int pos = 1;
		System.arraycopy(vocIDBytes, 0, nodeBytes, pos, vocIdLength);
		pos += vocIdLength;
		if(parentPcr != null){
			System.arraycopy(parentPcr, 0, nodeBytes, pos, parentPCR);
			pos += parentPCR;
		}
		System.arraycopy(countBytes, 0, nodeBytes, pos, countLength);
		// This is written last, once all field lengths are known. Each field gets two bits, so
		// count and vocID lengths must be 1..4, the parent length 0..3, and nodeType 0..3.
		nodeBytes[0] = encodeInfoByte(node.getNodeType(), vocIdLength, parentPCR, countLength);
		System.arraycopy(XTCcalc.getBytes(node.getAvgCntLength()), 0, nodeBytes,1+vocIdLength+parentPCR+countLength,8);
		System.arraycopy(XTCcalc.getBytes(4, node.getUpdateCount()), 0, nodeBytes, nodeBytes.length-4, 4);
		return nodeBytes;
	}
	
	/**
	 * Encodes an information byte by supplied values as follows:<br><br>
	 * Bits:<br>
	 * 7,6: Byte length of count - 1<br>
	 * 5,4: NodeType<br>
	 * 3,2: Byte length of VocId - 1 <br>
	 * 1,0: Byte length of parental pcr<br>
	 * @param nodeType The type of the node.
	 * @param vocIDBytes The byte length of the vocid of the node.
	 * @param parentPCRBytes The byte length of the parent pcr of the node.
	 * @param countBytes The byte length of the count of the node.
	 * @return The encoded information byte.
	 */
	protected byte encodeInfoByte(byte nodeType,int vocIDBytes, int parentPCRBytes, int countBytes){
		/*
		 * Attach a single byte indicator to the available byte space. This byte is used to store meta information about the node.
		 * Therefore parts of the integers are stored in a single byte (8 Bit).<br>
		 * Bit 8 to 7 -> The length of the Count number.<br>
		 * Bit 6 to 5 -> The type of the node.<br>
		 * Bit 4 to 3 -> The length of the VocID number. <br>
		 * Bit 2 to 1 -> The length of the Parent PCR number. <br>
		 * Attention: For count and VocID, length 0 equals 1 Byte of data!
		 */
		countBytes--;
		// Lengths are stored minus one so that 4 fits in two bits. Example: count 2, type 1, vocID
		// 1, parent 2 gives (1<<6)|(1<<4)|(0<<2)|2 = 82.
		vocIDBytes--;
		int ip = countBytes<<6;
		ip |= (int)nodeType<<4;
		ip |= vocIDBytes<<2;
		ip |= parentPCRBytes;
		return (byte)ip;
	}
	
	/**
	 * Decode the supplied information byte.
	 * @param ipByte The encoded information byte.
	 * @return Array containing NodeType, VocIDLength, ParentPcrLength and CountLength.
	 */
	protected static int[] decodeInfoByte(byte ipByte){
		int[] info = new int[4];
		// The byte is sign-extended when shifted, so each field is masked to two bits.
		info[3] = ipByte>>6 & 0x3;
		info[0] = ipByte>>4 & 0x3;
		info[1] = ipByte>>2 & 0x3;
		// This is not incremented, because 0 here means there is no parent PCR.
		info[2] = ipByte & 0x3;
		info[3] ++;
		info[1] ++;
		return info;
	}
	
	/**
	 * Debug helper
	 */
	public static String valueToString(byte[] value) {
		int[] info = decodeInfoByte(value[0]);
		int type = info[0];
		int vocID = XTCcalc.getInt(value,1, info[1]);
		// -1 is printed when the record has no parent.
		int parentPCR = -1;
		if(info[2] != 0){
			parentPCR = XTCcalc.getInt(value, 1+info[1],info[2]);
		}
		int count = XTCcalc.getInt(value,1+info[1]+info[2],info[3]);
		// Type 1 prints without the '@' prefix, and every other type gets it.
		if(type == 1){
			return String.format("%s(Parent:%s, count:%s)",
					vocID,
					parentPCR,
					count
				);
		}
		return String.format("@%s(Parent:%s, count:%s)",
				vocID,
				parentPCR,
				count
			);
	}
	
}
