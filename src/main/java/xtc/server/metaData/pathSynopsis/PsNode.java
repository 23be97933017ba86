package xtc.server.metaData.pathSynopsis;

/**
 * Representation of a node of a specific path synopsis. Nodes allow read only access to the internal values.
 *
 */
public interface PsNode {

	/**
	 * @return The unique preorder compressed representation of this node inside of the path synopsis.
	 */
	int getPCR();

	/**
	 * @return The id in the vocabulary.
	 */
	int getVocID();

	/**
	 * @return The name of the node
	 */
	String getName();

	/**
	 * @return The level of this node. The root node has the level 0, its children level 1, and so on.
	 */
	int getLevel();

	/**
	 * @return The number of occurrences for this node within the document.
	 */
	int getCount();

	/**
	 * @return The parental node if existing.
	 */
	PsNode getParent();

}
