package xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts;

import java.util.ArrayList;

/**
 * Context object that is passed through all the steps that generate Dot
 * 
 * 
 */
public class DotTranslationContext {

	/**
	 * Unique ID for nodes
	 */
	private int nodeId;

	/**
	 * Unique ID for clusters
	 */
	private int clusterId;

	/**
	 * Flag that determines whether clusters will be introduced
	 */
	private boolean clustering;

	// Helper variables
	private String currentRootId;

	/**
	 * List of relationships between nodes of type x->y; used for replaying at
	 * the top layer
	 */
	private ArrayList<String> edgeList;

	/**
	 * ID of the current node that is to be accessed.
	 */
	private String currentDummyNodeAccessId;

	/**
	 * The TupleVariable ID which should be modified. Used for selective
	 * tupleVariable modification inside Dot.
	 */
	private int modifiedTupleVariableID = -1;

	/**
	 * Default constructor
	 */
	public DotTranslationContext() {
		this.nodeId = 0;
		this.clusterId = 0;
		this.clustering = false;
		this.edgeList = new ArrayList<String>();
	}

	/**
	 * Add a relationship between two nodes
	 * 
	 * @param edge
	 */
	public void addEdge(String edge) {
		this.edgeList.add(edge);
	}

	/**
	 * Return the string representation of the accumulated edges in this
	 * context.
	 */
	public String getEdgeListAsString(String shift) {
		String ret = "";
		for (String edge : this.edgeList) {
			// Each edge gets the prefix and a ";\n" terminator, e.g. shift "  " and edge "a->b"
			// give "  a->b;\n"; an empty list yields "".
			ret += shift + edge + ";\n";
		}
		return ret;
	}

	/**
	 * Set if clusters shall be generated
	 */
	public void setClustering(boolean clustering) {
		this.clustering = clustering;
	}

	/**
	 * Return TRUE if clusters shall be generated
	 */
	public boolean getClustering() {
		return this.clustering;
	}

	/**
	 * Return a new node ID (unique within this DotString generation process.
	 * Does not involve other contexts.)
	 * 
	 * @return the unique ID
	 */
	public String getNewNodeId() {
		// Pre-increment, so the first id is "node1". This counter is shared with getPlainNodeId,
		// so no number is handed out twice across the two methods.
		this.nodeId++;
		return "node" + this.nodeId;
	}

	/**
	 * Return a new node ID (unique within this DotString generation process)
	 * 
	 * @return the unique ID
	 */
	public String getPlainNodeId() {
		// Uses the same counter as getNewNodeId, e.g. "node1" followed by "2", never a second "1".
		this.nodeId++;
		return String.valueOf(this.nodeId);
	}

	/**
	 * Set the current root ID. Used for recursion within the DOT generation
	 * process
	 * 
	 * @param id
	 */
	public void setCurrentRootId(String id) {
		this.currentRootId = id;
	}

	/**
	 * Get the current root ID. Used for recursion within the DOT generation
	 * process
	 * 
	 * @return
	 */
	public String getCurrentRootId() {
		return this.currentRootId;
	}

	/**
	 * Return a new, unique cluster ID
	 */
	public String getNewClusterId() {
		// Pre-increment, so the first cluster is "cluster_1".
		this.clusterId++;
		return "cluster_" + this.clusterId;
	}

	/**
	 * Return the current cluster ID
	 * 
	 * @return
	 */
	public String getCurrentClusterId() {
		// Does not advance the counter and returns the id last issued by getNewClusterId. Before
		// any call this is "cluster_0", which getNewClusterId never returns.
		return "cluster_" + this.clusterId;
	}

	public String getCurrentDummyNodeAccessId() {
		return currentDummyNodeAccessId;
	}

	public void setCurrentDummyNodeAccessId(String currentDummyNodeAccessId) {
		this.currentDummyNodeAccessId = currentDummyNodeAccessId;
	}

	/**
	 * Stays -1 until set explicitly.
	 */
	public int getModifiedTupleVariableID() {
		return modifiedTupleVariableID;
	}

	public void setModifiedTupleVariableID(int modifiedTupleVariableID) {
		this.modifiedTupleVariableID = modifiedTupleVariableID;
	}

}
