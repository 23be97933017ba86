/*
 * Provides the shared base for document locators: it stores the owning collection and its own
 * DocID, and passes name, dictionary, index controller, statistics and class-keyed materializable
 * calls straight to that collection. Only delete and equals use the DocID. serialize depends on
 * getRootNode, which subclasses supply, and prints that node's subtree to the caller's stream.
 */
package xtc.server.metaData;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;

import xtc.driver.DocID;
import xtc.server.accessSvc.idxMgr.IndexController;
import xtc.server.metaData.materialize.Materializable;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.SubtreePrinter;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

public abstract class BaseLocator<E extends PalNode<E>> implements Locator<E>, DBItem {
	protected final Collection<E> collection;
	protected DocID docID;

	public BaseLocator(final Collection<E> collection, final DocID docID) {
		this.collection = collection;
		this.docID = docID;
	}

	public Collection<E> getCollection() {
		return collection;
	}

	public DocID getID() {
		return docID;
	}

	public String getName() {
		return collection.getName();
	}

	public DictionaryMgr getDictionary() {
		return collection.getDictionary();
	}

	/**
	 * Materializable get, set, check and remove are passed on without the DocID, so they act on
	 * the collection's items and every locator of the same collection sees the same results.
	 */
	public <T extends Materializable> T check(final XTCtransaction transaction, final Class<T> item) throws DocumentException {
		return collection.check(transaction, item);
	}

	public <T extends Materializable> T get(final XTCtransaction transaction, final Class<T> item) throws DocumentException {
		return collection.get(transaction, item);
	}

	public <T extends Materializable> void set(final XTCtransaction transaction, final T item) throws DocumentException {
		collection.set(transaction, item);
	}
	public <T extends Materializable> void remove(final XTCtransaction transaction, final Class<T> item) throws DocumentException {
		collection.remove(transaction, item);
	}

	private Map<Class<? extends Materializable>, Materializable> materializables;

	public void calculateStatistics(final XTCtransaction transaction) throws DocumentException {
		collection.calculateStatistics(transaction);
	}

	public IndexController<E> getIndexController() {
		return collection.getIndexController();
	}

	/**
	 * Removes only this document, by asking the collection to drop its DocID; the collection
	 * itself stays.
	 */
	public void delete(final XTCtransaction transaction) throws DocumentException {
		collection.remove(transaction, docID );
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(final Object obj) {
		// Equality uses only docID, so locators with equal IDs are equal even if their collections
		// or subclasses differ.
		if (obj instanceof BaseLocator && ((BaseLocator) obj).docID.equals(docID)) {
			return true;
		} else {
			return false;
		}
	}

	public void serialize(final XTCtransaction transaction, final OutputStream out) throws DocumentException {
		// The root node comes from the subclass's getRootNode under the same transaction that is
		// then used to print it.
		final E node = getRootNode(transaction);
		SubtreePrinter.print(transaction, node, new PrintWriter(out));

	}
}
