/*
 * Declares the contract for a named collection of XML documents that has its own DocID, index
 * controller and dictionary. Materializable items are stored per collection and looked up by their
 * class. Documents are reached as document or root nodes, either one at a time or as streams.
 * Documents are added by parsing a subtree, which returns a Locator for the new document, and
 * removed by DocID; delete removes the collection as a whole.
 */
package xtc.server.metaData;

import xtc.driver.DocID;
import xtc.server.accessSvc.idxMgr.IndexController;
import xtc.server.metaData.materialize.Materializable;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.OperationNotSupportedException;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

//TODO: DocID seems to be confusing, because it does not refer to the overall collection (rootNodeId are the IDs of the other items) how about using something like CollectionID or simply rename DocID to ID

public interface Collection<E extends PalNode<E>> extends Materializable{
	public DocID getID();
	public String getName();

	public IndexController<E> getIndexController();
	public DictionaryMgr getDictionary();

	public void calculateStatistics(final XTCtransaction ta) throws DocumentException;

	/**
	 * set takes an instance, while get, check and remove take only the class, so each class
	 * identifies at most one item per collection.
	 */
	public <T extends Materializable> void set(final XTCtransaction transaction, final T item) throws DocumentException;
	public <T extends Materializable> T get(final XTCtransaction transaction, final Class<T> item) throws DocumentException;
	public <T extends Materializable> T check(final XTCtransaction transaction, final Class<T> item) throws DocumentException;
	public <T extends Materializable> void remove(final XTCtransaction transaction, final Class<T> item) throws DocumentException;

	public E getDocumentNode(final XTCtransaction ta) throws DocumentException;
	public E getRootNode(final XTCtransaction ta) throws DocumentException;

	/**
	 * These stream forms give the nodes of all documents, where the single-node methods above
	 * return one node.
	 */
	public Stream<? extends E> getDocumentNodes(XTCtransaction ta) throws DocumentException;
	public Stream<? extends E> getRootNodes(XTCtransaction ta) throws DocumentException;

	public void delete(final XTCtransaction ta) throws DocumentException;
	/**
	 * Implementations may refuse document removal or addition by throwing
	 * OperationNotSupportedException.
	 */
	public void remove(final XTCtransaction ta, final DocID docID) throws OperationNotSupportedException, DocumentException;

	/**
	 * The parser supplies the new document's content, and the returned Locator is how callers then
	 * reach it.
	 */
	public Locator<E> add(final XTCtransaction ta, final SubtreeParser parser) throws OperationNotSupportedException, DocumentException;

}
