package xtc.server.metaData.pathSynopsis.converter;

import java.util.Collection;

import xtc.server.metaData.pathSynopsis.manager.PathSynopsis;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisNode;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

/**
 * Converts between an in-memory PathSynopsis and its stored form. Loading needs a DictionaryMgr
 * because records hold only vocabulary IDs, and names are resolved from those. The overload taking
 * an int writes that many nodes from the end; the Collection overload writes the given nodes.
 */
public interface PathSynopsisConverter {

	/**
	 * Creates a {@link PathSynopsis} object for a passed XTC document ID.
	 * @param transaction the Current {@link XTCtransaction}
	 * @param docID The ID of the document.
	 * @return a new {@link PathSynopsis} object.
	 * @throws DocumentException in case of any failure.
	 */
	public PathSynopsis createPathSynopsis(XTCtransaction transaction, int docID) throws DocumentException;
	
	/**
	 * Loads the {@link PathSynopsisNode} nodes for a certain pathSynopsis.
	 * @param transaction the Current {@link XTCtransaction}
	 * @param dictionaryMgr the {@link DictionaryMgr} to use for resolving names
	 * @param pageID the pageID where to find the stored path synopsis.
	 * @return the {@link PathSynopsis} object
	 * @throws DocumentException in case of any failure
	 */
	public PathSynopsis loadPathSynopsis(XTCtransaction transaction,DictionaryMgr dictionaryMgr, PageID pageID) throws DocumentException;
	
	/**
	 * Persists a {@link PathSynopsis} object.
	 * @param transaction The affected {@link XTCtransaction}
	 * @param ps The {@link PathSynopsis} to persist.
	 * @throws DocumentException in case of any failure.
	 */
	public void storePathSynopsis(XTCtransaction transaction, PathSynopsis ps) throws DocumentException;
	
	/**
	 * Appends a new node to the {@link PathSynopsis}
	 * @param transaction The affected {@link XTCtransaction}
	 * @param ps The {@link PathSynopsis} to use.
	 * @param newNode The new node.
	 * @throws DocumentException in case of any failure.
	 */
	public void appendNode(XTCtransaction transaction, PathSynopsis ps,PathSynopsisNode newNode) throws DocumentException;
	
	/**
	 * Appends multiple new nodes to the {@link PathSynopsis}
	 * @param transaction The affected {@link XTCtransaction}
	 * @param ps The {@link PathSynopsis} to use.
	 * @param newNodes Collection of new Nodes.
	 * @throws DocumentException in case of any failure.
	 */
	public void appendNodes(XTCtransaction transaction, PathSynopsis ps,Collection<PathSynopsisNode> newNodes) throws DocumentException;

	/**
	 * Appends the given number of nodes from the end of the path synopsis (those with the highest PCRs).
	 * @param transaction the affected {@link XTCtransaction}
	 * @param ps The {@link PathSynopsis} to use.
	 * @param newNodesSize The number of nodes to append.
	 * @throws DocumentException in case of any failure.
	 */
	public void appendNodes(XTCtransaction transaction,PathSynopsis ps, int newNodesSize) throws DocumentException;

	
}
