/*
 * Stores and reopens elementless documents. Each document is one index keyed by DeweyID, and the
 * number of that index's root page also serves as the document's ID. A single document is built by
 * create with a parser, which sets up the document index, the path synopsis and an optional
 * compressor, and then streams the parser into the document node. A multi-document collection is
 * built by create without a parser and receives its documents through store. init rebuilds the
 * same state from the collection's master-document node, reading back the path synopsis number
 * that materializeAttributes writes.
 */
package xtc.server.accessSvc.elementless;

import xtc.driver.DocID;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.impl.visitor.IndexStatisticsVisitor;
import xtc.server.accessSvc.record.RecordCollection;
import xtc.server.accessSvc.record.StorageSpecification;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.parser.FragmentHelper;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCsvrCfg;
import xtc.server.util.compression.Compression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * A collection of documents (or a single document) in the elementless storage. All documents of
 * the collection share one path synopsis, whose number is kept with the collection.
 */
public class ElCollection extends RecordCollection<ElNode> {

	/**
	 * Supplies the document index, the path synopsis factory, the compressor builder and the
	 * dictionary used throughout this class.
	 */
	protected final ElementlessStore store;

	/**
	 * Created once and handed out by getIndexController; its CAS and path filters take whatever
	 * path synopsis this collection holds when they are made.
	 */
	protected final ElIndexController indexController;

	/** The path synopsis of the collection. */
	protected PathSynopsisMgr pathSynopsis;

	/**
	 * The controller is built last, after store is assigned, because its constructor reads the
	 * store's four indexes through this collection.
	 */
	public ElCollection(final ElementlessStore store) {
		this.store = store;
		this.compressorBuilder = store.compressorBuilder;
		this.indexController = new ElIndexController(this);
	}

	/**
	 * @return a document index in the container of the collection
	 */
	private PageID createDocumentIndex(final XTCtransaction transaction, final int containerID,
			final boolean keyCompression) throws DocumentException {
		// Keys are DeweyIDs and values are elementless records; an IndexAccessException is wrapped
		// in a DocumentException, as in the other index calls here.
		try {
			return store.index.createIndex(transaction, containerID, FieldType.DEWEYID,
					FieldType.ELELMENTLESS_RECORD, true, keyCompression, -1);
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public ElLocator store(final XTCtransaction transaction, final SubtreeParser parser) throws DocumentException {
		// A document added to a collection gets its own index in the collection's container, whose
		// number is taken from the page named by the collection's docID.
		final PageID rootPageID = createDocumentIndex(transaction, new PageID(docID.value()).getContainerNo(), true);
		final ElLocator documentLocator = new ElLocator(this, new DocID(rootPageID.value()), rootPageID);
		// The content is loaded with exclusive true and updateIndexes false, so ElNode.store
		// writes records in LOAD mode and attaches no index listeners.
		documentLocator.getDocumentNode(transaction).store(transaction, XTCdeweyID.newRootID(documentLocator.getID()),
				parser, true, false);
		return documentLocator;
	}

	@Override
	public void delete(final XTCtransaction transaction, final DocID docID) throws DocumentException {
		try {
			// A document's ID is the root page number of its index, so dropping that index removes
			// the document's records.
			store.index.dropIndex(transaction, new PageID(docID.value()));
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public void create(final XTCtransaction transaction, final StorageSpecification spec) throws DocumentException {
		// Collection form: there is no compressor and no single-document locator, and docID names
		// the index made by createDocumentReferenceIndex rather than a document index.
		this.name = spec.getDocumentName();
		this.dictionary = spec.getDictionary();
		this.compressor = null;
		this.locator = null;
		this.docID = new DocID(createDocumentReferenceIndex(transaction, spec.getContainerID()).value());
		this.pathSynopsis = store.pathSynopsisFactory.create(transaction, dictionary, spec.getContainerID());
	}

	@Override
	public ElLocator create(final XTCtransaction transaction, final StorageSpecification spec,
			final SubtreeParser parser) throws DocumentException {
		// Single-document form: the new index holds the records, and its root page number becomes
		// the docID.
		final PageID rootPageID = createDocumentIndex(transaction, spec.getContainerID(), spec.isKeyCompression());
		this.docID = new DocID(rootPageID.value());
		this.name = spec.getDocumentName();
		this.dictionary = spec.getDictionary();
		this.pathSynopsis = store.pathSynopsisFactory.create(transaction, dictionary, spec.getContainerID());
		Compression compression = null;
		// A compression value of 0 builds a new compressor and records its ID as new. Any value
		// other than -1 is the page of an existing compressor, which is loaded. -1 records nothing
		// and leaves compressor unchanged.
		if (spec.getCompression() == 0) {
			this.compressor = store.compressorBuilder.createCompressor(transaction, spec);
			compression = new Compression(this.compressor.getCompressionID(), spec.getCompressionType(), true);
		} else if (spec.getCompression() != -1) {
			compression = new Compression(new PageID(spec.getCompression()), spec.getCompressionType(), false);
			this.compressor = store.compressorBuilder.loadCompressor(transaction, compression);
		}
		// The locator is assigned before set and the parse run, so getSingleLocator already
		// returns it while the content is stored.
		final ElLocator documentLocator = new ElLocator(this, docID, rootPageID);
		this.locator = documentLocator;
		if (compression != null)
			set(transaction, compression);
		documentLocator.getDocumentNode(transaction).store(transaction, XTCdeweyID.newRootID(docID), parser, true,
				false);
		return documentLocator;
	}

	@Override
	public void init(final XTCtransaction transaction, final PalNode<?> root) throws DocumentException {
		super.init(transaction, root);
		this.dictionary = store.dictionary;
		// This is the attribute that materializeAttributes writes; without it no PCR can be
		// resolved to a path, so opening fails.
		final String pathSynopsisNo = root.getAttributeValue(transaction, XTCsvrCfg.masterDocumentDocumentPathSynopsis);
		if (pathSynopsisNo == null)
			throw new DocumentException("Collection %s has no path synopsis.", name);
		this.pathSynopsis = store.pathSynopsisFactory.load(transaction, dictionary, new PageID(Integer
				.parseInt(pathSynopsisNo)));
		// A compressor is loaded only if a Compression entry was recorded, which create does for
		// every compression value except -1.
		final Compression compression = check(transaction, Compression.class);
		if (compression != null)
			this.compressor = store.compressorBuilder.loadCompressor(transaction, compression);
		// Unless the collection attribute reads "true", this is a single document whose root page
		// is the docID, so its locator is rebuilt here.
		if (!Boolean.parseBoolean(root.getAttributeValue(transaction, COLLECTION_ATTRIBUTE)))
			this.locator = new ElLocator(this, docID, new PageID(docID.value()));
	}

	@Override
	protected boolean isElementless() {
		return true;
	}

	@Override
	protected void materializeAttributes(final XTCtransaction transaction, final FragmentHelper helper)
			throws DocumentException {
		helper.attribute(XTCsvrCfg.masterDocumentDocumentPathSynopsis, Integer.toString(pathSynopsis
				.getPathSynopsisNo()));
	}

	@Override
	public Index getIndex() {
		return store.index;
	}

	@Override
	public ElLocator getSingleLocator() {
		return (ElLocator) locator;
	}

	@Override
	public ElLocator getLocator(final DocID docID) throws DocumentException {
		// The single document reuses its cached locator; any other ID gets a new locator whose
		// root page is the ID's number.
		if (locator != null && locator.getID().equals(docID))
			return (ElLocator) locator;
		return new ElLocator(this, docID, new PageID(docID.value()));
	}

	@Override
	public ElIndexController getIndexController() {
		return indexController;
	}

	/**
	 * Gathers the document statistics, those of the document index and those of the indexes (the
	 * optimizer costs document scans and index accesses with them), as FullCollection does.
	 */
	@Override
	public void calculateStatistics(final XTCtransaction transaction) throws DocumentException {
		// Base statistics come first. Then a visitor walks the index rooted at the docID page and
		// its result is recorded, and finally the controller gathers the secondary index
		// statistics.
		super.calculateStatistics(transaction);
		try {
			final IndexStatisticsVisitor visitor = new IndexStatisticsVisitor();
			store.index.traverse(transaction, new PageID(docID.value()), visitor);
			set(transaction, visitor.getIndexStatistics());
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
		indexController.calculateStatistics(transaction);
	}

	/**
	 * @return the path synopsis of the collection
	 */
	public PathSynopsisMgr getPathSynopsis() {
		return pathSynopsis;
	}

	public ElementlessStore getRecordManager() {
		return store;
	}
}
