/*
 * Decides how the store's element, content, CAS and path indexes are built, maintained and decoded
 * for one elementless collection. createIndexBuilder serves the bulk build of a new index, and
 * createIndexListener serves the listeners that follow inserts and deletes. Both pick an encoder
 * by index type and clustering, and for CAS and path indexes they also build a filter over the
 * definition's paths and the collection's path synopsis. The get...Encoder methods make the same
 * choice from stored field types. Creating or dropping an index also persists the collection, and
 * both steps are logged together.
 */
package xtc.server.accessSvc.elementless;

import java.util.ArrayList;
import java.util.List;

import xtc.server.accessSvc.elementless.encoder.ElCASFilter;
import xtc.server.accessSvc.elementless.encoder.ElElementEncoder;
import xtc.server.accessSvc.elementless.encoder.ElPathFilter;
import xtc.server.accessSvc.elementless.encoder.PCRClusterPathEncoder;
import xtc.server.accessSvc.elementless.encoder.PCRClusteringEncoder;
import xtc.server.accessSvc.elementless.encoder.SplidClusterPathEncoder;
import xtc.server.accessSvc.elementless.encoder.SplidClusteringEncoder;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.record.IndexControllerImpl;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.autoIndex.ai3.VirtualCASIndexListener;
import xtc.server.autoIndex.ai3.VirtualContentIndexListener;
import xtc.server.autoIndex.ai3.VirtualElementIndexListener;
import xtc.server.autoIndex.ai3.VirtualPathIndexListener;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtransaction;

/**
 * Index management of an elementless collection: element, content, CAS and path indexes. The
 * paths of CAS and path indexes are matched through the path synopsis of the collection.
 */
public class ElIndexController extends IndexControllerImpl<ElNode> {

	/**
	 * Passed to every encoder, and the source of the path synopsis for the filters.
	 */
	private final ElCollection collection;

	public ElIndexController(final ElCollection collection) {
		// The store's four physical indexes go to the base class, which the switches below use as
		// elementIndex, contentIndex, casIndex and pathIndex.
		super(collection, collection.store.elementIndex, collection.store.contentIndex, collection.store.casIndex,
				collection.store.pathIndex);
		this.collection = collection;
	}

	@Override
	public SingleIdxDefinition createIndex(final XTCtransaction transaction, final String statement)
			throws DocumentException {
		try {
			// The LSN read before the work is handed to logDummyCLR after the definition is
			// created and the collection persisted, closing both as one logged unit; a
			// TransactionException from either step becomes a DocumentException.
			final long undoNextLSN = transaction.checkPrevLSN();
			final SingleIdxDefinition definition = super.createIndex(transaction, statement);
			// Persisting right after the change keeps the stored collection in step with its index
			// definitions.
			collection.persist(transaction);
			transaction.logDummyCLR(undoNextLSN);
			return definition;
		} catch (final TransactionException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public void createIndexes(final XTCtransaction transaction, final SingleIdxDefinition... indexDefinitions)
			throws DocumentException {
		try {
			// Same logging frame as createIndex, wrapped once around several definitions.
			final long undoNextLSN = transaction.checkPrevLSN();
			super.createIndexes(transaction, indexDefinitions);
			collection.persist(transaction);
			transaction.logDummyCLR(undoNextLSN);
		} catch (final TransactionException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public void dropIndex(final XTCtransaction transaction, final SingleIdxDefinition idxDefinition)
			throws DocumentException {
		try {
			// Same logging frame for a drop; the collection is persisted after the definition is
			// removed.
			final long undoNextLSN = transaction.checkPrevLSN();
			super.dropIndex(transaction, idxDefinition);
			collection.persist(transaction);
			transaction.logDummyCLR(undoNextLSN);
		} catch (final TransactionException e) {
			throw new DocumentException(e);
		}
	}

	private boolean pcrClustering(final SingleIdxDefinition idxDef) {
		// Only PCR clustering is tested here; every other clustering value falls to the Splid
		// encoders.
		return idxDef.getClustering() == IndexBuilder.Clustering.PCR;
	}

	private IndexEncoder<ElNode> casEncoder(final SingleIdxDefinition idxDef) {
		return pcrClustering(idxDef) ? new PCRClusteringEncoder(collection, idxDef.getKeyType())
				: new SplidClusteringEncoder(collection, idxDef.getKeyType());
	}

	private IndexEncoder<ElNode> pathEncoder(final SingleIdxDefinition idxDef) {
		return pcrClustering(idxDef) ? new PCRClusterPathEncoder(collection) : new SplidClusterPathEncoder(collection);
	}

	@Override
	protected SubtreeListener<? super ElNode> createIndexBuilder(final XTCtransaction transaction,
			final SingleIdxDefinition idxDef, final int containerNo) throws DocumentException {
		// Element builders receive this controller itself. Content indexes always use the Splid
		// clustering encoder. CAS and path indexes follow the definition's clustering and also get
		// a filter over the definition's paths.
		switch (idxDef.getType()) {
		case ELEMENT:
			return elementIndex.createBuilder(transaction, this, containerNo, idxDef);
		case CONTENT:
			return contentIndex.createBuilder(transaction, new SplidClusteringEncoder(collection, idxDef
					.getKeyType()), containerNo, idxDef);
		case CAS:
			return casIndex.createBuilder(transaction, casEncoder(idxDef), createCASFilter(transaction, idxDef
					.getPaths()), containerNo, idxDef);
		case PATH:
			return pathIndex.createBuilder(transaction, pathEncoder(idxDef), createPathFilter(transaction, idxDef
					.getPaths()), containerNo, idxDef);
		default:
			throw new DocumentException("Index type %s not supported yet.", idxDef.getType());
		}
	}

	@Override
	protected SubtreeListener<? super ElNode> createIndexListener(final XTCtransaction transaction,
			final SingleIdxDefinition idxDef, final ListenMode mode) throws DocumentException {
		// Virtual definitions get Virtual...Listener objects built from the definition, the mode
		// and the same encoder or filter; other definitions get a listener from the matching
		// index.
		switch (idxDef.getType()) {
		case ELEMENT:
			if (idxDef.isVirtual())
				return new VirtualElementIndexListener<ElNode>(this, idxDef, mode);
			return elementIndex.createListener(transaction, this, mode, idxDef);
		case CONTENT: {
			final IndexEncoder<ElNode> encoder = new SplidClusteringEncoder(collection, idxDef.getKeyType());
			if (idxDef.isVirtual())
				return new VirtualContentIndexListener<ElNode>(idxDef, mode, encoder);
			return contentIndex.createListener(transaction, encoder, mode, idxDef);
		}
		case CAS: {
			// One filter serves either branch, while casEncoder is called only in the branch that
			// returns.
			final Filter<ElNode> filter = createCASFilter(transaction, idxDef.getPaths());
			if (idxDef.isVirtual())
				return new VirtualCASIndexListener<ElNode>(idxDef, casEncoder(idxDef), filter, mode);
			return casIndex.createListener(transaction, casEncoder(idxDef), filter, mode, idxDef);
		}
		case PATH: {
			final Filter<ElNode> filter = createPathFilter(transaction, idxDef.getPaths());
			if (idxDef.isVirtual())
				return new VirtualPathIndexListener<ElNode>(idxDef, mode, pathEncoder(idxDef), filter);
			return pathIndex.createListener(transaction, pathEncoder(idxDef), filter, mode, idxDef);
		}
		default:
			throw new DocumentException("Index type %s not supported yet.", idxDef.getType());
		}
	}

	@Override
	public IndexEncoder<ElNode> getCasIndexEncoder(final FieldType keyType, final FieldType valueType)
			throws DocumentException {
		// For CAS indexes, clustering is read from the value type: both PCR clustering variants,
		// collection or not, select PCRClusteringEncoder, and any other value type gets the Splid
		// encoder.
		if (valueType == FieldType.CAS_PCRCLUSTERING || valueType == FieldType.CAS_COLLECTION_PCRCLUSTERING)
			return new PCRClusteringEncoder(collection, keyType);
		return new SplidClusteringEncoder(collection, keyType);
	}

	@Override
	public IndexEncoder<ElNode> getContentIndexEncoder(final FieldType keyType, final FieldType valueType)
			throws DocumentException {
		return new SplidClusteringEncoder(collection, keyType);
	}

	@Override
	public IndexEncoder<ElNode> getPathIndexEncoder(final FieldType keyType, final FieldType valueType)
			throws DocumentException {
		// Path indexes carry clustering in the key type instead; for example,
		// PATH_COLLECTION_PCRCLUSTERING yields a PCRClusterPathEncoder, and every other key type
		// yields the Splid one.
		if (keyType == FieldType.PATH_PCRCLUSTERING || keyType == FieldType.PATH_COLLECTION_PCRCLUSTERING)
			return new PCRClusterPathEncoder(collection);
		return new SplidClusterPathEncoder(collection);
	}

	@Override
	public IndexEncoder<ElNode> getElementIndexEncoder(final XTCtransaction transaction, final int vocID)
			throws DocumentException {
		// One encoder for the whole collection; the vocabulary ID is not used.
		return new ElElementEncoder(collection);
	}

	/**
	 * @return the paths of a list given as text (separated by commas)
	 */
	private static List<SimplePathExpr> paths(final String queryString) throws DocumentException {
		// The text is split on commas, each part is trimmed and blank parts are dropped: "/a/b,
		// ,//c" gives two paths, and an empty string gives an empty list.
		final List<SimplePathExpr> paths = new ArrayList<SimplePathExpr>();
		for (final String path : queryString.split(",")) {
			if (path.trim().length() > 0)
				paths.add(new SimplePathExpr(path.trim()));
		}
		return paths;
	}

	@Override
	public Filter<ElNode> createCASFilter(final XTCtransaction transaction, final String queryString)
			throws DocumentException {
		return createCASFilter(transaction, paths(queryString));
	}

	@Override
	public Filter<ElNode> createPathFilter(final XTCtransaction transaction, final String queryString)
			throws DocumentException {
		return createPathFilter(transaction, paths(queryString));
	}

	@Override
	public Filter<ElNode> createCASFilter(final XTCtransaction transaction, final List<SimplePathExpr> paths)
			throws DocumentException {
		// The path synopsis is read at call time, so it is the one set by create or init.
		return new ElCASFilter(paths, collection.getPathSynopsis());
	}

	@Override
	public Filter<ElNode> createPathFilter(final XTCtransaction transaction, final List<SimplePathExpr> paths)
			throws DocumentException {
		return new ElPathFilter(paths, collection.getPathSynopsis());
	}
}
