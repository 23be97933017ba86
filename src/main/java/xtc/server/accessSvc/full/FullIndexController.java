/*
 * Adapts the generic record index controller to full storage, where only element and content
 * indexes are served. Each public index operation (create, bulk create, statistics, drop) runs the
 * superclass logic inside one bracket: read the transaction's previous LSN, do the work, persist
 * the collection, then log a dummy compensation record pointing back to that LSN. Transaction
 * failures surface as DocumentException. The superclass calls back into the factory methods here
 * to obtain builders, listeners and encoders, which are chosen by index type and by the virtual
 * flag; every CAS and path request throws.
 */
package xtc.server.accessSvc.full;

import java.util.List;

import xtc.server.accessSvc.full.encoder.DefaultContentEncoder;
import xtc.server.accessSvc.full.encoder.DefaultEncoder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.record.IndexControllerImpl;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.autoIndex.ai3.VirtualContentIndexListener;
import xtc.server.autoIndex.ai3.VirtualElementIndexListener;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtransaction;

public class FullIndexController extends IndexControllerImpl<FullNode> {

	/**
	 * Typed reference to the collection, needed to persist it after each operation and to hand it
	 * to the encoders.
	 */
	private final FullCollection collection;

	public FullIndexController(FullCollection collection) {
		// The store's element and content indexes back the two supported index kinds; the two
		// remaining superclass slots are given null.
		super(collection, collection.store.elementIndex, collection.store.contentIndex, null, null);
		this.collection = collection;
	}

	@Override
	public SingleIdxDefinition createIndex(XTCtransaction transaction, String statement) throws DocumentException {
		SingleIdxDefinition indexDefinition = null;
		try {
			// The LSN read before any work is handed to the dummy CLR logged at the end, so
			// rollback skips every record written in between, as in an ARIES nested top action; a
			// later abort of the transaction therefore does not undo the index change or the
			// persisted collection.
			long undoNextLSN = transaction.checkPrevLSN();
			indexDefinition = super.createIndex(transaction, statement);
			// Persisting happens before the dummy CLR so that its log records also fall inside the
			// skipped range.
			collection.persist(transaction);
			transaction.logDummyCLR(undoNextLSN);
		} catch (TransactionException e) {
			// Callers only ever see DocumentException, whether the LSN calls, the superclass or
			// persisting failed.
			throw new DocumentException(e);
		}
		return indexDefinition;
	}

	@Override
	public void createIndexes(XTCtransaction transaction, SingleIdxDefinition... indexDefinitions)
			throws DocumentException {
		try {
			long undoNextLSN = transaction.checkPrevLSN();
			// One bracket wraps the whole batch, so undo skips all of the definitions together
			// rather than one by one.
			super.createIndexes(transaction, indexDefinitions);
			collection.persist(transaction);
			transaction.logDummyCLR(undoNextLSN);
		} catch (TransactionException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public void calculateStatistics(XTCtransaction transaction) throws DocumentException {
		try {
			long undoNextLSN = transaction.checkPrevLSN();
			super.calculateStatistics(transaction);
			collection.persist(transaction);
			transaction.logDummyCLR(undoNextLSN);
		} catch (TransactionException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public void dropIndex(XTCtransaction transaction, SingleIdxDefinition idxDefinition) throws DocumentException {
		try {
			// Before dropping, the whole document tree is locked exclusively from the document
			// node, using the lock class of the transaction's isolation level. This keeps other
			// transactions away from nodes whose index entries are being removed.
			XTCdeweyID documentNodeDeweyID = collection.getDocumentNode(transaction).getDeweyID();
			collection.store.nls.lockTreeExclusive(transaction, documentNodeDeweyID, transaction.getIsolationLevel()
					.lockClass(true), false);
			long undoNextLSN = transaction.checkPrevLSN();
			super.dropIndex(transaction, idxDefinition);
			collection.persist(transaction);
			transaction.logDummyCLR(undoNextLSN);
		} catch (TransactionException e) {
			throw new DocumentException(e);
		}
	}

	// ************************************************************************************
	// implement abstract methods from IndexControllerImpl
	// ************************************************************************************
	/**
	 * Creates a new IndexBuilder using the given Indexdefinition
	 * 
	 * @param idxDef
	 *            The Indexdefinition which specifies what Kind of Indexbuilder
	 *            should be created
	 * @param containerNo
	 *            The id of container in which the new index should be created
	 * @throws DocumentException
	 *             if the index type is not supported
	 */
	@Override
	protected SubtreeListener<? super FullNode> createIndexBuilder(XTCtransaction transaction, SingleIdxDefinition idxDef,
			int containerNo) throws DocumentException {
		// Element builders receive this controller itself. Content builders get a fresh
		// DefaultContentEncoder keyed by the definition's key type.
		switch (idxDef.getType()) {
		case ELEMENT:
			return elementIndex.createBuilder(transaction, this, containerNo, idxDef);
		case CONTENT:
			IndexEncoder<FullNode> encoder = new DefaultContentEncoder(collection, idxDef.getKeyType());
			return contentIndex.createBuilder(transaction, encoder, containerNo, idxDef);
		default:
			// Any type other than ELEMENT or CONTENT fails here before anything is built.
			throw new DocumentException("Index type %s not supported yet.", idxDef.getType());
		}
	}

	// ************************************************************************************
	// implement abstract methods from IndexControllerImpl
	// ************************************************************************************
	/**
	 * Creates a new listener for the given indexdefinition
	 * 
	 * @param idxDef
	 *            Specifies the Kind of Listener which should be created
	 *            considering whether the index is virtual or not
	 * @throws DocumentException
	 *             if the index type is not supported yet
	 * @return the new Listener
	 */
	@Override
	protected SubtreeListener<? super FullNode> createIndexListener(XTCtransaction transaction, SingleIdxDefinition idxDef,
			ListenMode mode) throws DocumentException {
		// Virtual definitions get listeners from the auto-index package instead of ones created by
		// the stored element or content index.
		switch (idxDef.getType()) {
		case ELEMENT:
			if (idxDef.isVirtual()) {
				return new VirtualElementIndexListener<FullNode>(this, idxDef, mode);
			} else {
				return elementIndex.createListener(transaction, this, mode, idxDef);
			}
		case CONTENT:
			// The encoder is built before the virtual check because both branches use it.
			IndexEncoder<FullNode> encoder = new DefaultContentEncoder(collection, idxDef.getKeyType());
			if (idxDef.isVirtual()) {
				return new VirtualContentIndexListener<FullNode>(idxDef, mode, encoder);
			} else {
				return contentIndex.createListener(transaction, encoder, mode, idxDef);
			}
		default:
			throw new DocumentException("Index type %s not supported yet.", idxDef.getType());
		}
	}

	/**
	 * Full storage has no CAS or path index, so this and every CAS or path encoder or filter
	 * method below throws instead of returning null.
	 */
	@Override
	public IndexEncoder<FullNode> getCasIndexEncoder(FieldType keyType, FieldType valueType) throws DocumentException {
		throw new DocumentException("Cas indexes are not supported in full storage");
	}

	@Override
	public IndexEncoder<FullNode> getContentIndexEncoder(FieldType keyType, FieldType valueType)
			throws DocumentException {
		// valueType is ignored; the content encoder depends only on the collection and the key
		// type.
		return new DefaultContentEncoder(collection, keyType);
	}

	@Override
	public IndexEncoder<FullNode> getElementIndexEncoder(XTCtransaction transaction, int vocID) throws DocumentException {
		// The element encoder needs the element name as well as its ID, so the vocabulary ID is
		// resolved through the collection's dictionary within the transaction.
		return new DefaultEncoder(collection, collection.getDictionary().resolveVocabularyName(transaction, vocID), vocID);
	}

	@Override
	public IndexEncoder<FullNode> getPathIndexEncoder(FieldType keyType, FieldType valueType) throws DocumentException {
		throw new DocumentException("Path indexes are not supported in full storage");
	}

	@Override
	public Filter<FullNode> createCASFilter(XTCtransaction transaction, String queryString) throws DocumentException {
		throw new DocumentException("Cas indexes are not supported in full storage");
	}

	@Override
	public Filter<FullNode> createPathFilter(XTCtransaction transaction, String queryString) throws DocumentException {
		throw new DocumentException("Path indexes are not supported in full storage");
	}

	@Override
	public Filter<FullNode> createCASFilter(XTCtransaction transaction, List<SimplePathExpr> paths)
			throws DocumentException {
		throw new DocumentException("Cas indexes are not supported in full storage");
	}

	@Override
	public Filter<FullNode> createPathFilter(XTCtransaction transaction, List<SimplePathExpr> paths)
			throws DocumentException {
		throw new DocumentException("Path indexes are not supported in full storage");
	}

}
