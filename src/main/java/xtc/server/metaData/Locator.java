/*
 * Declares a handle on one document in a collection: it reaches the owning collection, its index
 * controller and dictionary, materializable items keyed by class, and the document's document and
 * root nodes, all under a given transaction. As a DBItem it also has an ID, a name and
 * serialization. delete removes the document it points to.
 */
package xtc.server.metaData;

import xtc.server.accessSvc.idxMgr.IndexController;
import xtc.server.metaData.materialize.Materializable;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

public interface Locator<E extends PalNode<E>> extends DBItem {
	/**
	 * Gives the collection that owns the document, whose index controller and dictionary are also
	 * exposed below.
	 */
	public Collection<E> getCollection();

	public IndexController<E> getIndexController();
	public DictionaryMgr getDictionary();

	public void calculateStatistics(final XTCtransaction ta) throws DocumentException;

	public <T extends Materializable> void set(final XTCtransaction transaction, final T item) throws DocumentException;
	public <T extends Materializable> T get(final XTCtransaction transaction, final Class<T> item) throws DocumentException;
	public <T extends Materializable> T check(final XTCtransaction transaction, final Class<T> item) throws DocumentException;
	public <T extends Materializable> void remove(final XTCtransaction transaction, final Class<T> item) throws DocumentException;

	public E getDocumentNode(final XTCtransaction ta) throws DocumentException;
	public E getRootNode(final XTCtransaction ta) throws DocumentException;


	public void delete(final XTCtransaction ta) throws DocumentException;
}
