package xtc.server.metaData.pathSynopsis.manager;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.pathSynopsis.PathSynopsisSnapshotBuilder;
import xtc.server.metaData.pathSynopsis.PsNode;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;

/**
 * The PathSynopsisMgr interface provides methods to use an instance of a 
 * path synopsis structure.
 * 
 *
 */
public interface PathSynopsisMgr {
	/**
	 * Values for the nodeType argument of getChild, which separate attribute children from element
	 * children.
	 */
	public static final byte NODETYPE_ATTRIBUTE = 0;
	public static final byte NODETYPE_ELEMENT = 1;
	
	/**
	 * Axis codes as bytes, numbered 0 to 12 without gaps. Renumbering changes the meaning of any
	 * code a caller already holds.
	 */
	public static final byte AXIS_SELF = 0;
	public static final byte AXIS_PARENT = 1;
	public static final byte AXIS_CHILD = 2;
	public static final byte AXIS_ANCESTOR = 3;
	public static final byte AXIS_ANCESTOR_OR_SELF = 4;		
	public static final byte AXIS_DESCENDANT = 5;
	public static final byte AXIS_DESCENDANT_OR_SELF = 6;		
	public static final byte AXIS_PRECEDING = 7;
	public static final byte AXIS_FOLLOWING = 8;
	public static final byte AXIS_ATTRIBUTE = 9;
	public static final byte AXIS_PRECEDING_SIBLINGS = 10;
	public static final byte AXIS_FOLLOWING_SIBLINGS = 11;	
	public static final byte AXIS_NAMESPACE = 12;

	
	/**
	 * Spawns a new instance of the path synopsis manager to be used during
	 * bulk loading
	 * 
	 * @param ta
	 * @return
	 * @throws DocumentException
	 */
	public PathSynopsisMgr spawnBulkPsManager(XTCtransaction ta) throws DocumentException;
	
	/**
	 * Returns a set of path conformant ress (PCRs) which qualify for the given paths.
	 * 
	 * @param ta
	 * @param paths
	 * @return
	 * @throws DocumentException
	 */
	public Set<Integer> getPCRsForPaths(XTCtransaction ta, Collection<SimplePathExpr> paths) throws DocumentException;
	/**
	 * Returns a set of path conformant ress (PCRs) which qualify for the given path.
	 * @param ta
	 * @param path
	 * @return
	 * @throws DocumentException
	 */
	public Set<Integer> getPCRsForPath(XTCtransaction ta, String path) throws DocumentException;
	
	/**
	 * Returns the synopsis node whose PCR is pcr.
	 */
	public PsNode get(XTCtransaction ta, int pcr) throws DocumentException;

	/**
	 * @param ta
	 * @param pcr
	 * @param level
	 * @return
	 * @throws DocumentException
	 */
	public PsNode getAncestor(XTCtransaction ta, int pcr, int level) throws DocumentException;
	
	/**
	 * @param ta
	 * @param pcr
	 * @param level
	 * @return
	 * @throws DocumentException
	 */
	public PsNode getAncestorOrParent(XTCtransaction ta, int pcr, int level) throws DocumentException;
	
	/**
	 * 
	 * @param ta
	 * @param parentPCR
	 * @param vocID
	 * @param nodeType
	 * @return the child node
	 * @throws DocumentException
	 */
	public PsNode getChild(XTCtransaction ta, int parentPCR, int vocID, byte nodeType) throws DocumentException;
	
	/**
	 * @param ta
	 * @param pcr
	 * @param vocID
	 * @return
	 * @throws DocumentException
	 */
	public List<Integer> getLevelsForPCRandVocID(XTCtransaction ta, int pcr, int vocID) throws DocumentException;
	
	/**
	 * Hands the synopsis to builder. The test uses it to render the structure as XML for debug
	 * output.
	 */
	public void snapshot(XTCtransaction ta, PathSynopsisSnapshotBuilder builder) throws DocumentException;
	
	public int getPathSynopsisNo() throws DocumentException;
	
	// leave pcrs are also non-cluster nodes -> leave nodes of structure index
 	public boolean isLeavePCR(XTCtransaction ta, int pcr);
 	
 	public IndexStatistics estimateIndexStatistics(XTCtransaction ta, SingleIdxDefinition idxDef, int pcr, Set<Integer> pathIdxLeafPathPCRs) throws DocumentException;

	/**
	 * Properties to enable support for index update counters
	 */
	public static final String COUNT_UPDATES_CONFIG = "xtc.server.metaData.statistics.updateCounter";
	
	public void increaseUpdateCounter(XTCtransaction ta, int i, int j);

	// property to enable path synopsis statistics during storage
	public static final String STATISTICS_PATHSYNOPSIS_DURING_STORAGE = "xtc.server.metaData.statistics.pathSynopsis.auto";
	
	public void increaseCounter(XTCtransaction ta, int i, int j,
			int k);
	
	public int getMaxPCR();
	
}
