package xtc.server.accessSvc.record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import xtc.driver.DocID;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.metaData.Collection;
import xtc.server.metaData.masterDocument.Indexes;
import xtc.server.metaData.materialize.Materializable;
import xtc.server.metaData.statistics.DocumentStatistics;
import xtc.server.metaData.statistics.StatisticsContentHandler;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.OperationNotSupportedException;
import xtc.server.nodeSvc.TXNode;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.parser.FragmentHelper;
import xtc.server.nodeSvc.parser.StreamSubtreeProcessor;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.nodeSvc.stream.AtomStream;
import xtc.server.nodeSvc.stream.FlatteningStream;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.nodeSvc.stream.TransformerStream;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCsvrCfg;
import xtc.server.util.compression.Compression;
import xtc.server.util.compression.TextCompressor;
import xtc.server.util.compression.TextCompressorBuilder;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * A collection of documents stored as records in indexes: either a single document (it has a
 * locator) or a collection of documents, whose IDs are kept in a document reference index (the
 * ID of the collection is the root page of that index, the ID of a document the root page of its
 * document index).
 * <p>
 * The collection keeps its metadata (index definitions, statistics, compression) as
 * materializable items and writes itself into the master document through its persistor:
 * <code>&lt;doc name=".." id=".." collection="true|false" path-oriented="true|false"&gt;</code>
 * with the items as children.
 */
public abstract class RecordCollection<E extends TXNode<E>> implements Collection<E> {

	/** Attribute that tells a collection of documents from a single document. */
	public static final String COLLECTION_ATTRIBUTE = "collection";

	/** Tags of the known metadata items. */
	private static final Map<Class<?>, String> ITEM_TAGS = new HashMap<Class<?>, String>();
	static {
		// Tags of known item classes. The tag of any other class is found by materializing a fresh
		// instance of it.
		ITEM_TAGS.put(Indexes.class, XTCsvrCfg.masterDocumentIndexSubTypeTagname);
		ITEM_TAGS.put(IndexStatistics.class, IndexStatistics.STATISTICS_TAG);
		ITEM_TAGS.put(DocumentStatistics.class, DocumentStatistics.DOCUMENTSTATISTICS_TAG);
		ITEM_TAGS.put(Compression.class, Compression.COMPRESSION_TAG);
	}

	/** The ID: the root page of the document index, or of the document reference index. */
	protected DocID docID;

	protected String name;

	protected DictionaryMgr dictionary;

	/** The compressor of text values, null if they are not compressed. */
	protected TextCompressor compressor;

	protected TextCompressorBuilder compressorBuilder;

	/** The locator of the single document, null for a collection of documents. */
	protected RecordLocator<E> locator;

	protected Persistor persistor;

	/** The metadata items in use. */
	private final Map<Class<?>, Materializable> items = new LinkedHashMap<Class<?>, Materializable>();

	/** The materialized metadata items not in use yet, by tag. */
	private final Map<String, PalNode<?>> itemNodes = new LinkedHashMap<String, PalNode<?>>();

	// ------------------------------------------------------------------
	// storage specific part
	// ------------------------------------------------------------------

	/**
	 * Stores a new document.
	 * 
	 * @return the locator of the document
	 */
	public abstract RecordLocator<E> store(XTCtransaction transaction, SubtreeParser parser)
			throws DocumentException;

	/**
	 * Deletes the records of a document.
	 */
	public abstract void delete(XTCtransaction transaction, DocID docID) throws DocumentException;

	/**
	 * @return the index holding the documents
	 */
	public abstract Index getIndex();

	/**
	 * @return the locator of a document of this collection
	 */
	public abstract RecordLocator<E> getLocator(DocID docID) throws DocumentException;

	@Override
	public abstract IndexControllerImpl<E> getIndexController();

	/**
	 * Creates an empty collection of documents.
	 */
	public abstract void create(XTCtransaction transaction, StorageSpecification spec) throws DocumentException;

	/**
	 * Creates a collection holding the single document of the parser.
	 * 
	 * @return the locator of the document
	 */
	public abstract RecordLocator<E> create(XTCtransaction transaction, StorageSpecification spec,
			SubtreeParser parser) throws DocumentException;

	/**
	 * @return whether the documents are stored path-oriented (elementless)
	 */
	protected boolean isElementless() {
		return false;
	}

	/**
	 * Adds storage specific attributes to the materialization.
	 */
	protected void materializeAttributes(final XTCtransaction transaction, final FragmentHelper helper)
			throws DocumentException {
	}

	// ------------------------------------------------------------------
	// documents
	// ------------------------------------------------------------------

	/**
	 * Creates the index that holds the IDs of the documents of a collection.
	 * 
	 * @return its root page
	 */
	protected PageID createDocumentReferenceIndex(final XTCtransaction transaction, final int containerID)
			throws DocumentException {
		try {
			// The new index is created in the given container.
			return getIndex().createIndex(transaction, containerID, FieldType.INTEGER, FieldType.BYTEARRAY, true,
					false, -1);
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	private PageID referenceIndex() {
		// Only meaningful for a collection of documents. For a single document the ID is the root
		// of the document index itself.
		return new PageID(docID.value());
	}

	/**
	 * @return the IDs of the documents
	 */
	protected Stream<DocID> getDocumentIDs(final XTCtransaction transaction) throws DocumentException {
		// A single document yields just its own ID, without reading any index.
		if (locator != null)
			return new AtomStream<DocID>(locator.getID());
		try {
			return new DocumentReferenceIndexStream(getIndex().open(transaction, referenceIndex(), SearchMode.FIRST,
					null, null, OpenMode.READ));
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public RecordLocator<E> add(final XTCtransaction transaction, final SubtreeParser parser)
			throws OperationNotSupportedException, DocumentException {
		if (locator != null)
			throw new OperationNotSupportedException("%s holds a single document.", name);
		final RecordLocator<E> documentLocator = store(transaction, parser);
		try {
			// The document ID bytes are the key and the value is empty. The reference index only
			// records which documents exist.
			getIndex().insert(transaction, referenceIndex(), documentLocator.getID().getBytes(), new byte[0]);
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
		// bring the indexes of the collection up to date
		final List<SubtreeListener<? super E>> listeners = getIndexController().getIndexListener(transaction,
				ListenMode.INSERT);
		// Without any index definitions, no processor is run.
		if (!listeners.isEmpty()) {
			@SuppressWarnings("unchecked")
			final SubtreeListener<? super E>[] array = listeners.toArray(new SubtreeListener[listeners.size()]);
			new StreamSubtreeProcessor<E>(documentLocator.getDocumentNode(transaction).getSubtree(transaction), array)
					.process(transaction);
		}
		return documentLocator;
	}

	@Override
	public void remove(final XTCtransaction transaction, final DocID docID) throws OperationNotSupportedException,
			DocumentException {
		if (locator != null)
			throw new OperationNotSupportedException("%s holds a single document.", name);
		// The subtree is read and fed to the DELETE listeners before the records are deleted.
		// Afterwards the nodes the index entries refer to could no longer be read.
		final E document = getLocator(docID).getDocumentNode(transaction);
		final List<SubtreeListener<? super E>> listeners = getIndexController().getIndexListener(transaction,
				ListenMode.DELETE);
		if (!listeners.isEmpty()) {
			@SuppressWarnings("unchecked")
			final SubtreeListener<? super E>[] array = listeners.toArray(new SubtreeListener[listeners.size()]);
			new StreamSubtreeProcessor<E>(document.getSubtree(transaction), array).process(transaction);
		}
		delete(transaction, docID);
		try {
			getIndex().delete(transaction, referenceIndex(), docID.getBytes(), null);
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public void delete(final XTCtransaction transaction) throws DocumentException {
		// get creates an empty Indexes item if there is none. In that case the loop does nothing.
		for (final SingleIdxDefinition definition : get(transaction, Indexes.class).getIdxDefinitions()) {
			getIndexController().dropIndex(transaction, definition);
		}
		if (locator != null) {
			delete(transaction, docID);
			return;
		}
		// All IDs are read and the stream closed before any document is deleted, so the reference
		// index is not read while documents are being removed.
		final List<DocID> documents = new ArrayList<DocID>();
		final Stream<DocID> ids = getDocumentIDs(transaction);
		try {
			while (ids.hasNext())
				documents.add(ids.next());
		} finally {
			ids.close();
		}
		for (final DocID document : documents)
			delete(transaction, document);
		try {
			// The reference index is dropped last, after every document it lists.
			getIndex().dropIndex(transaction, referenceIndex());
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public E getDocumentNode(final XTCtransaction transaction) throws DocumentException {
		if (locator == null)
			throw new OperationNotSupportedException("%s is a collection of documents.", name);
		return locator.getDocumentNode(transaction);
	}

	@Override
	public E getRootNode(final XTCtransaction transaction) throws DocumentException {
		if (locator == null)
			throw new OperationNotSupportedException("%s is a collection of documents.", name);
		return locator.getRootNode(transaction);
	}

	@Override
	public Stream<? extends E> getDocumentNodes(final XTCtransaction transaction) throws DocumentException {
		// Documents are looked up only as the stream reaches their IDs. Closing early leaves the
		// remaining documents unread.
		return new TransformerStream<DocID, E>(getDocumentIDs(transaction)) {
			@Override
			protected E transform(final DocID input) throws DocumentException {
				return getLocator(input).getDocumentNode(transaction);
			}
		};
	}

	@Override
	public Stream<? extends E> getRootNodes(final XTCtransaction transaction) throws DocumentException {
		return new TransformerStream<DocID, E>(getDocumentIDs(transaction)) {
			@Override
			protected E transform(final DocID input) throws DocumentException {
				return getLocator(input).getRootNode(transaction);
			}
		};
	}

	/**
	 * @return the locator of the single document, null for a collection of documents
	 */
	public RecordLocator<E> getSingleLocator() {
		return locator;
	}

	// ------------------------------------------------------------------
	// metadata
	// ------------------------------------------------------------------

	@Override
	public DocID getID() {
		return docID;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DictionaryMgr getDictionary() {
		return dictionary;
	}

	/**
	 * @return the compressor of text values, null if they are not compressed
	 */
	public TextCompressor getTextCompressor() {
		return compressor;
	}

	public void setPersistor(final Persistor persistor) {
		this.persistor = persistor;
	}

	/**
	 * Writes the metadata of this collection (through the persistor).
	 */
	public void persist(final XTCtransaction transaction) throws DocumentException {
		// Without a persistor, the metadata is kept in memory only.
		if (persistor != null)
			persistor.persist(transaction, this);
	}

	/**
	 * Gathers the document statistics (the summary of the paths of all documents).
	 */
	@Override
	public void calculateStatistics(final XTCtransaction transaction) throws DocumentException {
		final StatisticsContentHandler handler = new StatisticsContentHandler();
		final Stream<E> nodes = new FlatteningStream<E, E>(getDocumentNodes(transaction)) {
			@Override
			protected Stream<? extends E> getOutStream(final E document) throws DocumentException {
				return document.getSubtree(transaction);
			}
		};
		new StreamSubtreeProcessor<E>(nodes, handler).process(transaction);
		final DocumentStatistics statistics = get(transaction, DocumentStatistics.class);
		statistics.setSummary(transaction, handler.getSummary());
		statistics.setContainerID(new PageID(docID.value()).getContainerNo());
	}

	private static <T> T newItem(final Class<T> item) throws DocumentException {
		try {
			// Every item class needs an accessible no-argument constructor. Any failure to create
			// one becomes a DocumentException.
			return item.getDeclaredConstructor().newInstance();
		} catch (final Exception e) {
			throw new DocumentException(e, "Cannot create %s.", item.getName());
		}
	}

	private String tag(final XTCtransaction transaction, final Class<?> item) throws DocumentException {
		final String tag = ITEM_TAGS.get(item);
		if (tag != null)
			return tag;
		// Creates and materializes a throwaway instance just to learn the element name. Known
		// classes avoid this through ITEM_TAGS.
		return ((Materializable) newItem(item)).materialize(transaction).getName(transaction);
	}

	@Override
	public synchronized <T extends Materializable> void set(final XTCtransaction transaction, final T item)
			throws DocumentException {
		// The stored node is dropped so that materialize writes the new item instead of writing
		// both.
		itemNodes.remove(tag(transaction, item.getClass()));
		items.put(item.getClass(), item);
	}

	@Override
	public synchronized <T extends Materializable> T get(final XTCtransaction transaction, final Class<T> item)
			throws DocumentException {
		// Unlike check, this always returns an item. A new empty one is kept and will be written
		// by materialize.
		T value = check(transaction, item);
		if (value == null) {
			value = newItem(item);
			items.put(item, value);
		}
		return value;
	}

	@Override
	public synchronized <T extends Materializable> T check(final XTCtransaction transaction, final Class<T> item)
			throws DocumentException {
		Materializable value = items.get(item);
		if (value == null) {
			// The node is removed when it becomes an item, so a tag is never in both maps and is
			// written only once.
			final PalNode<?> node = itemNodes.remove(tag(transaction, item));
			if (node == null)
				return null;
			value = newItem(item);
			value.init(transaction, node);
			items.put(item, value);
		}
		return item.cast(value);
	}

	@Override
	public synchronized <T extends Materializable> void remove(final XTCtransaction transaction, final Class<T> item)
			throws DocumentException {
		itemNodes.remove(tag(transaction, item));
		items.remove(item);
	}

	@Override
	public synchronized void init(final XTCtransaction transaction, final PalNode<?> root) throws DocumentException {
		// The name may be null. The ID must be present and numeric, otherwise parseInt throws
		// NumberFormatException.
		this.name = root.getAttributeValue(transaction, XTCsvrCfg.masterDocumentDocumentNameAttribute);
		final String id = root.getAttributeValue(transaction, XTCsvrCfg.masterDocumentDocumentIDAttribute);
		if (id == null)
			throw new DocumentException("Collection %s has no ID.", name);
		this.docID = new DocID(Integer.parseInt(id));
		// Any item set before init is discarded.
		items.clear();
		itemNodes.clear();
		final Stream<? extends PalNode<?>> children = root.getChildren(transaction);
		try {
			while (children.hasNext()) {
				final PalNode<?> child = children.next();
				// Only element children become items. With two children of the same name, the
				// later one wins.
				if (child.getType() == XTCnode.NODETYPE_ELEMENT)
					itemNodes.put(child.getName(transaction), child);
			}
		} finally {
			children.close();
		}
	}

	@Override
	public synchronized PalNode<?> materialize(final XTCtransaction transaction) throws DocumentException {
		final FragmentHelper helper = new FragmentHelper(transaction);
		helper.openElement(XTCsvrCfg.masterDocumentDocumentTagname);
		helper.attribute(XTCsvrCfg.masterDocumentDocumentNameAttribute, name);
		helper.attribute(XTCsvrCfg.masterDocumentDocumentIDAttribute, docID.toString());
		// Written as true exactly when there is no locator, that is, for a collection of
		// documents.
		helper.attribute(COLLECTION_ATTRIBUTE, Boolean.toString(locator == null));
		helper.attribute(XTCsvrCfg.masterDocumentDocumentElementless, Boolean.toString(isElementless()));
		materializeAttributes(transaction, helper);
		// Items in use are written first, then the untouched nodes from init.
		for (final Materializable item : items.values())
			helper.insert(item.materialize(transaction));
		for (final PalNode<?> node : itemNodes.values())
			helper.insert(node);
		helper.closeElement();
		return helper.getRoot();
	}

	@Override
	public String toString() {
		return String.format("%s(%s)", name, docID);
	}
}
