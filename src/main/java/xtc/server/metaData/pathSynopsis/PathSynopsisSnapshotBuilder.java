package xtc.server.metaData.pathSynopsis;

import xtc.server.nodeSvc.DocumentException;

/**
 * Interface to a builder for the tree structure of a path synopsis snapshot.
 * Nodes are added nested according to the level of the encoded nodes.
 *
 */
public interface PathSynopsisSnapshotBuilder {
	
	/**
	 * Adds a new node to the tree at the current position. Its sub elements
	 * are also of this node.
	 * @param pcr The preOrderCompressedRepresentation of the node
	 * @param vocID The vocabulary id of the node
	 * @param label The label/name of the node
	 * @param nodeType The type (attribute/element) of the node
	 * @param count The count of the node
	 * @param updates The number of updates on the node
	 * @param avgLength The average length of the node
	 * @throws DocumentException On fail. 
	 */
	void startNode(int pcr, int vocID, String label, byte nodeType, int count, int updates, double avgLength) throws DocumentException;
	
	/**
	 * Closes an element. All sub elements from now on are part of the nested parent node.
	 * @throws DocumentException On fail
	 */
	void endNode() throws DocumentException;
}
