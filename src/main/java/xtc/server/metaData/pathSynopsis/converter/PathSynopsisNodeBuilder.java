package xtc.server.metaData.pathSynopsis.converter;

import xtc.server.metaData.pathSynopsis.manager.PathSynopsis;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisNode;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCcalc;

/**
 * Builds the {@link PathSynopsisNode} object from key and value.
 */
public class PathSynopsisNodeBuilder extends PathSynopsisNodeRecordAccess{

	public PathSynopsisNodeBuilder() {
		//Do nothing
	}
	
	/**
	 * Decode a node from key and value of the record.
	 * @param transaction the Current {@link XTCtransaction}
	 * @param dictionaryMgr The {@link DictionaryMgr} to use.
	 * @param ps The {@link PathSynopsis} to use.
	 * @param key The key of the record.
	 * @param value The value part of the record.
	 * @return The decoded {@link PathSynopsisNode} object.
	 * @throws DocumentException in case of any failure.
	 */
	public PathSynopsisNode decode(XTCtransaction transaction,DictionaryMgr dictionaryMgr,PathSynopsis ps, byte[] key ,byte[] value) throws DocumentException {
		// This stays null when the parent length is 0, which marks a node without a parent.
		PathSynopsisNode parent = null;
		int[] info = decodeInfoByte(value[0]);
		int pcr = XTCcalc.getInt(key);
		int type = info[0];
		int vocID = XTCcalc.getInt(value, 1, info[1]);
		// Count follows vocID and parent PCR. With vocID 2 bytes, parent 1 and count 1: vocID is
		// at 1..2, parent at 3, count at 4, the average at 5..12, and the update count in the last
		// 4 bytes.
		int count = XTCcalc.getInt(value, 1+info[1]+info[2], info[3]);
		if(info[2] != 0){
			int parentPCR = XTCcalc.getInt(value, 1+info[1], info[2]);
			// The parent is looked up by PCR, so parents must be decoded before their children.
			parent = ps.getNodeByPcr(parentPCR);
		}
		// Get the name from vocID
		String name = dictionaryMgr.resolveVocabularyName(transaction, vocID);
		PathSynopsisNode node = ps.getNewNode(
				pcr,
				name,
				vocID,
				(byte)type,
				parent,
				count
		);
		node.setAvgCntLength(
				XTCcalc.getDouble(value, 1 + info[1] + info[2] + info[3])
		);
		// The update count is always read from the final 4 bytes, whatever the field lengths.
		node.increaseUpdateCount(
				XTCcalc.getInt(value, value.length -4, 4)
		);
		return node;
		
	}


}
