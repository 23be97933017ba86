/*
 * Keeps a directory tree of dir, doc and blob entries inside the master document and maps path
 * names to stored collections, blobs and temporary documents. start must run first, because it
 * builds the dictionary, both stores and the master collection. It either installs them and writes
 * a boot file, or reads that file to reload them. Each named operation first normalizes the name.
 * It then walks the master document from the root dir entry with findEntry, which matches full
 * paths held in the name attributes. Collections loaded from doc entries are cached by ID and
 * write their state back through persist, which updates their entry in place. Temporary documents
 * never enter the master document and live only in two in-memory maps.
 */
package xtc.server.metaData.manager.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import xtc.driver.DocID;
import xtc.driver.PutInfoObject;
import xtc.server.SysProperties;
import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.accessSvc.elementless.ElementlessStore;
import xtc.server.accessSvc.full.FullCollection;
import xtc.server.accessSvc.full.FullStore;
import xtc.server.accessSvc.record.Persistor;
import xtc.server.accessSvc.record.RecordCollection;
import xtc.server.accessSvc.record.StorageSpecification;
import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.metaData.BlobHandle;
import xtc.server.metaData.Collection;
import xtc.server.metaData.Locator;
import xtc.server.metaData.cache.HookedCache;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.materialize.Materializable;
import xtc.server.metaData.vocabulary.DictionaryMgr03;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.store.StoreProperties;
import xtc.server.taSvc.PostCommitHook;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.services.MetaLockService;
import xtc.server.taSvc.locking.services.MetaLockServiceImpl;
import xtc.server.util.Config;
import xtc.server.util.ServerException;
import xtc.server.util.XTCsvrCfg;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.QueryOptimizer01;
import xtc.server.xmlSvc2.QueryOptimizer01AI;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * The meta data manager of the server. It keeps the directory of all stored items in the master
 * document "_master.xml", itself a document of the system container:
 * 
 * <pre>
 * &lt;xtc&gt;&lt;users/&gt;
 *   &lt;dir name="/"&gt;
 *     &lt;dir name="/a"&gt;...&lt;/dir&gt;
 *     &lt;doc name="/a.xml" id="..." ...&gt;&lt;indexes&gt;...&lt;/indexes&gt;&lt;/doc&gt;
 *     &lt;blob name="/b.bin" id="..."/&gt;
 *   &lt;/dir&gt;
 * &lt;/xtc&gt;
 * </pre>
 * 
 * A doc entry is the materialization of its collection; collections persist themselves through
 * this manager, which replaces their entry. Collections in use are cached by their ID.
 * <p>
 * The master document and the dictionary are found at start through the boot file beside the
 * system container, written on installation.
 */
public class MetaDataMgrImpl implements MetaDataMgr, Persistor {

	/**
	 * The name attribute of every entry holds the full normalized path, not just the last step, so
	 * the entry for "/a/b.xml" under dir "/a" is named "/a/b.xml"; findEntry and renameEntry both
	 * depend on this.
	 */
	static final String DIR_TAG = XTCsvrCfg.masterDocumentDocumentDirectoryTagname;
	static final String DOC_TAG = XTCsvrCfg.masterDocumentDocumentTagname;
	static final String BLOB_TAG = "blob";
	static final String NAME_ATTRIBUTE = XTCsvrCfg.masterDocumentDocumentNameAttribute;
	static final String ID_ATTRIBUTE = XTCsvrCfg.masterDocumentDocumentIDAttribute;

	/** Keys of the boot file. */
	private static final String BOOT_VOCABULARY = "vocabulary";
	/**
	 * Both boot values are decimal integers: the vocabulary number, and the ID value of the master
	 * collection, which start reads back as the number of a PageID.
	 */
	private static final String BOOT_MASTER_DOCUMENT = "masterDocument";

	protected final XTCtaMgr taMgr;

	protected final BufferManager bufferManager;

	/**
	 * The dictionary and both stores are null until start runs, and start replaces them each time
	 * it runs.
	 */
	protected DictionaryMgr03 dictionary;

	protected ElementlessStore elementlessStore;

	protected FullStore fullStore;

	/** The master document. */
	protected FullCollection masterCollection;

	/** Collections in use, by ID. */
	protected final HookedCache<DocID, Collection<?>> collectionCache = new HookedCache<DocID, Collection<?>>();

	/** Temporary documents (not listed in the master document), by name. */
	protected final Map<String, RecordCollection<?>> tempDocuments = new LinkedHashMap<String, RecordCollection<?>>();

	/** Sources of the temporary documents, by name. */
	private final Map<String, String> tempSources = new LinkedHashMap<String, String>();

	/**
	 * Created lazily by getAutoIndexMgr, reset to null by shutdown, and only read or written under
	 * the monitor of this manager.
	 */
	private AutoIndexManager autoIndexMgr = null;

	/**
	 * Only stores the managers; start must be called before any other method, since the stores and
	 * the master collection are built there.
	 */
	public MetaDataMgrImpl(XTCtaMgr taMgr) {
		this.taMgr = taMgr;
		this.bufferManager = taMgr.getBufferManager();
	}

	// ---------------------------------------------------------------------------------------
	// start and shutdown
	// ---------------------------------------------------------------------------------------

	@Override
	public synchronized void start(XTCtransaction transaction, boolean install) throws DocumentException {
		dictionary = new DictionaryMgr03(bufferManager);
		// One lock service instance serves as both lock arguments of each store, so the
		// elementless and the full store share it.
		MetaLockService<?> lockService = new MetaLockServiceImpl();
		elementlessStore = new ElementlessStore(bufferManager, dictionary, lockService, lockService);
		fullStore = new FullStore(bufferManager, dictionary, lockService, lockService);
		masterCollection = new FullCollection(fullStore);
		// The master collection persists through this manager too, but persist returns at once for
		// it, because it has no entry.
		masterCollection.setPersistor(this);
		// Collections cached before hold the stores of an earlier start, so the cache is emptied
		// once new stores exist.
		collectionCache.clear();
		// The automatic index manager works in transactions of its own on the master document, so
		// it starts when the boot transaction has released its locks.
		transaction.addPostCommitHook(new PostCommitHook() {
			// getAutoIndexMgr is synchronized and creates the manager only if none exists, so a
			// repeated hook does no harm.
			public void execute(XTCtransaction txn) throws ServerException {
				getAutoIndexMgr();
			}
		});

		// On installation a new vocabulary and a new master document are made in the system
		// container from the default master document. Their numbers are then written to the boot
		// file, which later starts depend on.
		if (install) {
			int vocabulary = dictionary.createVocabulary(transaction);
			StorageSpecification spec = new StorageSpecification(XTCsvrCfg.defaultMasterDocumentName, dictionary);
			spec.setContainerID(XTCsvrCfg.systemContainerNo);
			masterCollection.create(transaction, spec, new DocumentParser(XTCsvrCfg.defaultMasterDocument));
			writeBoot(vocabulary, masterCollection.getID().value());
		} else {
			// Integer.parseInt throws NumberFormatException, not DocumentException, if a boot
			// value is not a number; readBoot has already ensured both keys are present.
			Properties boot = readBoot();
			dictionary.loadVocabulary(transaction, Integer.parseInt(boot.getProperty(BOOT_VOCABULARY)));
			masterCollection.init(transaction, XTCsvrCfg.defaultMasterDocumentName, new PageID(Integer.parseInt(boot
					.getProperty(BOOT_MASTER_DOCUMENT))), null);
		}
	}

	@Override
	public synchronized void shutdown() throws ServerException {
		// Only the auto index manager and the in-memory maps are reset; the stores and the master
		// collection stay set until the next start.
		if (autoIndexMgr != null) {
			autoIndexMgr.shutdown();
			autoIndexMgr = null;
		}
		collectionCache.clear();
		tempDocuments.clear();
		tempSources.clear();
	}

	/**
	 * @return the file that holds where the master document and the dictionary lie, or null if
	 *         this manager writes none
	 */
	protected File getBootFile() {
		// The boot file lies in the store root beside the system container file; for a container
		// file "sys.cnt" it is "sys.cnt.boot".
		return new File(Config.getString(StoreProperties.STORE_ROOT), Config.getString(SysProperties.SYS_CNT_FILE_NAME)
				+ ".boot");
	}

	private void writeBoot(int vocabulary, int masterDocument) throws DocumentException {
		File file = getBootFile();
		// An overriding getBootFile may return null, in which case installation writes nothing.
		if (file == null) {
			return;
		}
		Properties boot = new Properties();
		boot.setProperty(BOOT_VOCABULARY, Integer.toString(vocabulary));
		boot.setProperty(BOOT_MASTER_DOCUMENT, Integer.toString(masterDocument));
		try {
			// The stream is closed in finally even when store fails, and an IOException from
			// either step becomes a DocumentException naming the file.
			OutputStream out = new FileOutputStream(file);
			try {
				boot.store(out, "Where the master document and the dictionary of the system container lie");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new DocumentException(e, "Could not write boot file %s.", file);
		}
	}

	private Properties readBoot() throws DocumentException {
		File file = getBootFile();
		Properties boot = new Properties();
		try {
			InputStream in = new FileInputStream(file);
			try {
				boot.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new DocumentException(e, "Could not read boot file %s; the server may not be installed.", file);
		}
		// A missing key would otherwise reach Integer.parseInt in start as null and fail with a
		// less telling exception.
		if ((boot.getProperty(BOOT_VOCABULARY) == null) || (boot.getProperty(BOOT_MASTER_DOCUMENT) == null)) {
			throw new DocumentException("Boot file %s is incomplete.", file);
		}
		return boot;
	}

	// ---------------------------------------------------------------------------------------
	// documents
	// ---------------------------------------------------------------------------------------

	@Override
	public Locator<?> putDocument(XTCtransaction transaction, PutInfoObject pio, SubtreeParser parser)
			throws DocumentException {
		String name = normalize(pio.getTarget());
		int containerID = containerID(pio.getCntNo());

		// Temporary puts are handled before findEntry, so their names are never checked against
		// the master document. A second temporary put under the same name replaces the map entries
		// for it.
		if (pio.getStorageMode() == PutInfoObject.STORAGE_MODE.TEMP) {
			return putTempDocument(transaction, pio, name, containerID, parser);
		}

		PalNode<?> entry = findEntry(transaction, name);
		// In collection mode an existing doc entry gets the document added and is persisted.
		// Otherwise a new collection is created with no document, its entry is added, and only
		// then is the document added and persisted; the entry must exist first or persist cannot
		// find it.
		if (pio.getCollectionMode() == PutInfoObject.COLLECTION_MODE.COLLECTION) {
			if (entry != null) {
				// An existing dir or blob of the target name is refused rather than turned into a
				// collection.
				if (!DOC_TAG.equals(entry.getName(transaction))) {
					throw new DocumentException("%s exists and is not a collection.", name);
				}
				Collection<?> collection = loadCollection(transaction, entry);
				Locator<?> locator = collection.add(transaction, parser);
				persist(transaction, collection);
				return locator;
			}
			PalNode<?> dir = getParentDirectory(transaction, name);
			RecordCollection<?> collection = newCollection(pio);
			collection.create(transaction, specification(name, containerID, pio));
			addEntry(transaction, dir, collection);
			Locator<?> locator = collection.add(transaction, parser);
			persist(transaction, collection);
			return locator;
		}

		// In single-document mode any existing entry of the name is refused, whether a dir, doc or
		// blob. Creating with the parser stores the one document, whose locator is returned.
		if (entry != null) {
			throw new DocumentException("%s already exists.", name);
		}
		PalNode<?> dir = getParentDirectory(transaction, name);
		RecordCollection<?> collection = newCollection(pio);
		collection.create(transaction, specification(name, containerID, pio), parser);
		addEntry(transaction, dir, collection);
		return collection.getSingleLocator();
	}

	private Locator<?> putTempDocument(XTCtransaction transaction, PutInfoObject pio, String name, int containerID,
			SubtreeParser parser) throws DocumentException {
		// Temporary documents are always full collections, whatever the elementless flag says, and
		// their specification carries only the name and container, without the compression
		// settings of specification.
		RecordCollection<?> collection = new FullCollection(fullStore);
		collection.setPersistor(this);
		StorageSpecification spec = new StorageSpecification(name, dictionary);
		spec.setContainerID(containerID);
		collection.create(transaction, spec, parser);
		synchronized (tempDocuments) {
			tempDocuments.put(name, collection);
			tempSources.put(name, pio.getSource());
		}
		return collection.getSingleLocator();
	}

	private RecordCollection<?> newCollection(PutInfoObject pio) {
		RecordCollection<?> collection;
		// The elementless flag alone chooses the store. The persistor must be set so that later
		// changes are written back to the master document entry.
		if (pio.isElementless()) {
			collection = new ElCollection(elementlessStore);
		} else {
			collection = new FullCollection(fullStore);
		}
		collection.setPersistor(this);
		return collection;
	}

	private StorageSpecification specification(String name, int containerID, PutInfoObject pio) {
		StorageSpecification spec = new StorageSpecification(name, dictionary);
		spec.setContainerID(containerID);
		spec.setKeyCompression(pio.isKeyCompression());
		spec.setCompression(pio.getCompression());
		spec.setCompressionType(pio.getCompressionType());
		// A null source is stored as an empty string.
		spec.setSourceForcompression(pio.getSource() == null ? "" : pio.getSource());
		return spec;
	}

	private void addEntry(XTCtransaction transaction, PalNode<?> dir, RecordCollection<?> collection)
			throws DocumentException {
		// The materialized entry is appended under the parent dir, and the collection is cached by
		// ID, so loadCollection reuses this instance instead of initializing a new one from the
		// entry.
		dir.append(transaction, collection.materialize(transaction));
		collectionCache.put(transaction, collection.getID(), collection);
	}

	/**
	 * @return the user container for a container number of the put info object; the system
	 *         container if none is given
	 */
	private int containerID(int cntNo) {
		// A negative container number selects the system container: -1 gives systemContainerNo,
		// while 3 stays 3.
		return (cntNo < 0) ? XTCsvrCfg.systemContainerNo : cntNo;
	}

	/**
	 * Stores the documents the client prepared for a path-oriented load: one document under the
	 * target name, several as a collection of that name.
	 */
	@Override
	public void loadDocument(XTCtransaction transaction, InputStream in, String target, int cntNo)
			throws DocumentException {
		if (in == null) {
			throw new DocumentException("No prepared document to load into %s.", target);
		}
		List<SubtreeParser> documents = new LoadStreamReader(in).getDocuments();
		PutInfoObject pio = new PutInfoObject("", target, PutInfoObject.DOCUMENT_SOURCE.CLIENT);
		pio.setCntNo(cntNo);
		pio.setStorageMode(PutInfoObject.STORAGE_MODE.ELEMENTLESS);
		// With two or more documents, collection mode makes the first put create the collection
		// and each later put add to it. With one document a single document is stored, which fails
		// if the name is taken. With none, nothing is stored.
		if (documents.size() > 1) {
			pio.setCollectionMode(PutInfoObject.COLLECTION_MODE.COLLECTION);
		}
		for (SubtreeParser document : documents) {
			putDocument(transaction, pio, document);
		}
	}

	@Override
	public Collection<?> getCollection(XTCtransaction transaction, String name) throws DocumentException {
		// The master document is matched by name, with or without a leading '/', before
		// normalizing, since it has no entry of its own.
		if (XTCsvrCfg.defaultMasterDocumentName.equals(name)
				|| ("/" + XTCsvrCfg.defaultMasterDocumentName).equals(name)) {
			return masterCollection;
		}
		name = normalize(name);
		// Temporary documents are searched before the master document, so a temporary name hides a
		// stored document of the same name.
		synchronized (tempDocuments) {
			Collection<?> temp = tempDocuments.get(name);
			if (temp != null) {
				return temp;
			}
		}
		PalNode<?> entry = findEntry(transaction, name);
		// A missing name, a dir or a blob gives null here, not an exception; getLocator turns null
		// into an exception.
		if ((entry == null) || !DOC_TAG.equals(entry.getName(transaction))) {
			return null;
		}
		return loadCollection(transaction, entry);
	}

	/**
	 * @return the collection of the doc entry, from the cache or initialized from the entry
	 */
	private Collection<?> loadCollection(XTCtransaction transaction, PalNode<?> entry) throws DocumentException {
		// The id attribute is parsed as an int and looked up in the cache. On a hit the cached
		// instance is returned, so all callers share one collection object per ID.
		DocID id = new DocID(Integer.parseInt(entry.getAttributeValue(transaction, ID_ATTRIBUTE)));
		Collection<?> collection = collectionCache.get(transaction, id);
		if (collection != null) {
			return collection;
		}
		RecordCollection<?> recordCollection;
		// Boolean.parseBoolean gives false for a missing attribute, so an entry without the
		// elementless flag is loaded as a full collection.
		if (Boolean.parseBoolean(entry.getAttributeValue(transaction, XTCsvrCfg.masterDocumentDocumentElementless))) {
			recordCollection = new ElCollection(elementlessStore);
		} else {
			recordCollection = new FullCollection(fullStore);
		}
		recordCollection.init(transaction, entry);
		recordCollection.setPersistor(this);
		return collectionCache.putRead(transaction, id, recordCollection);
	}

	@Override
	public Locator<?> getLocator(XTCtransaction transaction, String name) throws DocumentException {
		Collection<?> collection = getCollection(transaction, name);
		if (collection == null) {
			throw new DocumentException("%s does not exist.", name);
		}
		// A null single locator means the entry holds a collection of several documents, which has
		// no one locator to return.
		Locator<?> locator = ((RecordCollection<?>) collection).getSingleLocator();
		if (locator == null) {
			throw new DocumentException("%s is a collection of documents.", name);
		}
		return locator;
	}

	@Override
	public Locator<?> getLocator(XTCtransaction transaction, DocID docID) throws DocumentException {
		// Lookup order is the master document, then the cache, then the temporary documents, and
		// last a depth-first scan of the whole directory tree, whose cost grows with the number of
		// entries.
		if (docID.equals(masterCollection.getID())) {
			return masterCollection.getSingleLocator();
		}
		Collection<?> collection = collectionCache.get(transaction, docID);
		if (collection == null) {
			synchronized (tempDocuments) {
				for (RecordCollection<?> temp : tempDocuments.values()) {
					if (docID.equals(temp.getID())) {
						return temp.getSingleLocator();
					}
				}
			}
			PalNode<?> entry = findEntryByID(transaction, getRootDirectory(transaction), docID.toString());
			if (entry == null) {
				throw new DocumentException("No document with ID %s.", docID);
			}
			collection = loadCollection(transaction, entry);
		}
		return ((RecordCollection<?>) collection).getSingleLocator();
	}

	/**
	 * Searches depth-first in document order and returns the first doc entry whose id attribute
	 * equals the given string; blob entries are never matched.
	 */
	private PalNode<?> findEntryByID(XTCtransaction transaction, PalNode<?> dir, String id) throws DocumentException {
		for (PalNode<?> child : getEntries(transaction, dir)) {
			String tag = child.getName(transaction);
			if (DOC_TAG.equals(tag) && id.equals(child.getAttributeValue(transaction, ID_ATTRIBUTE))) {
				return child;
			} else if (DIR_TAG.equals(tag)) {
				PalNode<?> entry = findEntryByID(transaction, child, id);
				if (entry != null) {
					return entry;
				}
			}
		}
		return null;
	}

	/**
	 * Writes the new materialization of a collection (or blob) into its entry in the master
	 * document. The entry is changed in place: its attributes are set anew (all but the name,
	 * which only renaming changes) and only the children that differ are replaced, so the nodes of
	 * unchanged children, which the collection may still read, stay valid.
	 */
	@Override
	public void persist(XTCtransaction transaction, Materializable materializable) throws DocumentException {
		// Neither the master document nor a temporary document has an entry, so persisting either
		// does nothing.
		if (materializable == masterCollection) {
			// the master document has no entry of its own
			return;
		}
		synchronized (tempDocuments) {
			if (tempDocuments.containsValue(materializable)) {
				return;
			}
		}
		String name;
		DocID id;
		if (materializable instanceof Collection<?>) {
			name = ((Collection<?>) materializable).getName();
			id = ((Collection<?>) materializable).getID();
		} else if (materializable instanceof BlobHandle) {
			name = ((BlobHandle) materializable).getName();
			id = ((BlobHandle) materializable).getID();
		} else {
			throw new DocumentException("Cannot persist %s in the master document.", materializable);
		}
		PalNode<?> entry = findEntry(transaction, normalize(name));
		// If lookup by name finds nothing, or finds an item with another ID, the entry is searched
		// by ID instead. This finds a collection whose entry was renamed while it stayed in use.
		if ((entry == null) || !id.toString().equals(entry.getAttributeValue(transaction, ID_ATTRIBUTE))) {
			// renamed since the collection was loaded
			entry = findEntryByID(transaction, getRootDirectory(transaction), id.toString());
		}
		if (entry == null) {
			throw new DocumentException("No entry for %s in the master document.", name);
		}
		PalNode<?> materialization = materializable.materialize(transaction);

		// The name attribute is skipped, so persist never renames; only differing values are
		// written. Attributes on the entry that the materialization lacks are kept.
		Stream<? extends PalNode<?>> attributes = materialization.getAttributes(transaction);
		try {
			while (attributes.hasNext()) {
				PalNode<?> attribute = attributes.next();
				String attributeName = attribute.getName(transaction);
				String value = attribute.getValue(transaction);
				if (!attributeName.equals(NAME_ATTRIBUTE) && !value.equals(entry.getAttributeValue(transaction, attributeName))) {
					entry.setAttribute(transaction, attributeName, value);
				}
			}
		} finally {
			attributes.close();
		}

		// Each new child takes the first equal old child, which is then removed from the
		// candidates, so duplicates pair one to one. Example: old [A, B], new [B, C]: B is kept, C
		// is appended and A deleted. Appended children go after the kept ones, so child order may
		// differ from the materialization.
		List<PalNode<?>> oldChildren = getChildElements(transaction, entry);
		for (PalNode<?> child : getChildElements(transaction, materialization)) {
			PalNode<?> same = null;
			for (PalNode<?> oldChild : oldChildren) {
				if (equal(transaction, oldChild, child)) {
					same = oldChild;
					break;
				}
			}
			if (same != null) {
				oldChildren.remove(same);
			} else {
				entry.append(transaction, child);
			}
		}
		for (PalNode<?> oldChild : oldChildren) {
			oldChild.delete(transaction);
		}
	}

	/**
	 * Only element children are collected; text and other node types are ignored.
	 */
	private List<PalNode<?>> getChildElements(XTCtransaction transaction, PalNode<?> element) throws DocumentException {
		List<PalNode<?>> elements = new ArrayList<PalNode<?>>();
		Stream<? extends PalNode<?>> children = element.getChildren(transaction);
		try {
			while (children.hasNext()) {
				PalNode<?> child = children.next();
				if (child.getType() == XTCnode.NODETYPE_ELEMENT) {
					elements.add(child);
				}
			}
		} finally {
			children.close();
		}
		return elements;
	}

	/**
	 * @return whether both subtrees hold the same names, attributes and values
	 */
	private boolean equal(XTCtransaction transaction, PalNode<?> a, PalNode<?> b) throws DocumentException {
		// Both subtree streams are read in lockstep, comparing type and name, and value for nodes
		// other than elements. A stream that ends earlier gives false, and both are closed in
		// finally even on an early return.
		Stream<? extends PalNode<?>> subtreeA = a.getSubtree(transaction);
		Stream<? extends PalNode<?>> subtreeB = b.getSubtree(transaction);
		try {
			while (subtreeA.hasNext()) {
				if (!subtreeB.hasNext()) {
					return false;
				}
				PalNode<?> nodeA = subtreeA.next();
				PalNode<?> nodeB = subtreeB.next();
				if ((nodeA.getType() != nodeB.getType()) || !same(nodeA.getName(transaction), nodeB.getName(transaction))
						|| ((nodeA.getType() != XTCnode.NODETYPE_ELEMENT) && !same(nodeA.getValue(transaction), nodeB.getValue(transaction)))) {
					return false;
				}
			}
			return !subtreeB.hasNext();
		} finally {
			subtreeA.close();
			subtreeB.close();
		}
	}

	/**
	 * Null-safe equality: two nulls are equal, and null never equals a string.
	 */
	private static boolean same(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	@Override
	public String listTemp(XTCtransaction transaction) throws DocumentException {
		// One line per temporary document in insertion order, in the form "name (id ID, source
		// SOURCE)"; a null source prints as "null".
		StringBuilder list = new StringBuilder();
		synchronized (tempDocuments) {
			for (Map.Entry<String, RecordCollection<?>> temp : tempDocuments.entrySet()) {
				list.append(temp.getKey()).append(" (id ").append(temp.getValue().getID()).append(", source ").append(
						tempSources.get(temp.getKey())).append(")\n");
			}
		}
		return list.toString();
	}

	// ---------------------------------------------------------------------------------------
	// blobs
	// ---------------------------------------------------------------------------------------

	@Override
	public void putBlob(XTCtransaction transaction, InputStream in, String name, int cntNo) throws DocumentException {
		// The blob is created and filled before its entry is appended, and the content is written
		// only when a stream is given; a null stream leaves an empty blob. Blobs are not cached.
		name = normalize(name);
		if (findEntry(transaction, name) != null) {
			throw new DocumentException("%s already exists.", name);
		}
		PalNode<?> dir = getParentDirectory(transaction, name);
		BlobHandleImpl blob = BlobHandleImpl.create(transaction, this, name, containerID(cntNo));
		if (in != null) {
			blob.write(transaction, in);
		}
		dir.append(transaction, blob.materialize(transaction));
	}

	@Override
	public BlobHandle getBlob(XTCtransaction transaction, String name) throws DocumentException {
		name = normalize(name);
		PalNode<?> entry = findEntry(transaction, name);
		// Unlike getCollection, a missing name or an entry that is not a blob throws here rather
		// than returning null.
		if ((entry == null) || !BLOB_TAG.equals(entry.getName(transaction))) {
			throw new DocumentException("Blob %s does not exist.", name);
		}
		return BlobHandleImpl.load(transaction, this, entry);
	}

	// ---------------------------------------------------------------------------------------
	// directories, renaming and deleting
	// ---------------------------------------------------------------------------------------

	@Override
	public void createDirectory(XTCtransaction transaction, String name) throws DocumentException {
		name = normalize(name);
		if (findEntry(transaction, name) != null) {
			throw new DocumentException("%s already exists.", name);
		}
		PalNode<?> dir = getParentDirectory(transaction, name);
		// append returns the new dir element, which gets the full normalized path as its name, as
		// findEntry expects.
		dir.append(transaction, XTCnode.NODETYPE_ELEMENT, DIR_TAG).setAttribute(transaction, NAME_ATTRIBUTE, name);
	}

	@Override
	public boolean isDirectory(XTCtransaction transaction, String name) throws DocumentException {
		PalNode<?> entry = findEntry(transaction, normalize(name));
		return (entry != null) && DIR_TAG.equals(entry.getName(transaction));
	}

	@Override
	public void delete(XTCtransaction transaction, String name) throws DocumentException {
		name = normalize(name);
		// A temporary name is removed from both maps and its collection deleted, and no master
		// document entry is touched.
		synchronized (tempDocuments) {
			RecordCollection<?> temp = tempDocuments.remove(name);
			if (temp != null) {
				tempSources.remove(name);
				temp.delete(transaction);
				return;
			}
		}
		PalNode<?> entry = findEntry(transaction, name);
		if (entry == null) {
			throw new DocumentException("%s does not exist.", name);
		}
		String tag = entry.getName(transaction);
		// Only empty directories other than the root can be deleted; there is no recursive delete.
		if (DIR_TAG.equals(tag)) {
			if (name.equals("/")) {
				throw new DocumentException("The root directory cannot be deleted.");
			}
			if (!getEntries(transaction, entry).isEmpty()) {
				throw new DocumentException("Directory %s is not empty.", name);
			}
		} else if (DOC_TAG.equals(tag)) {
			// The collection's storage is deleted and its cache slot dropped before the entry
			// itself is removed.
			Collection<?> collection = loadCollection(transaction, entry);
			collection.delete(transaction);
			collectionCache.remove(transaction, collection.getID());
		} else if (BLOB_TAG.equals(tag)) {
			BlobHandleImpl.load(transaction, this, entry).delete(transaction);
		}
		entry.delete(transaction);
	}

	/**
	 * Renames (and moves) a document, blob or directory; the items in a directory are renamed
	 * with it.
	 */
	@Override
	public void rename(XTCtransaction transaction, String oldName, String newName) throws DocumentException {
		oldName = normalize(oldName);
		newName = normalize(newName);
		PalNode<?> entry = findEntry(transaction, oldName);
		if (entry == null) {
			throw new DocumentException("%s does not exist.", oldName);
		}
		if (oldName.equals("/")) {
			throw new DocumentException("The root directory cannot be renamed.");
		}
		if (findEntry(transaction, newName) != null) {
			throw new DocumentException("%s already exists.", newName);
		}
		// Refuses to move a directory into its own subtree, such as "/a" to "/a/b". The appended
		// '/' still allows "/a" to become "/ab".
		if (newName.startsWith(oldName + "/")) {
			throw new DocumentException("%s cannot be moved into itself.", oldName);
		}
		// The target directory is resolved before any name changes, so a missing or non-dir parent
		// fails with the tree unchanged.
		PalNode<?> newDir = getParentDirectory(transaction, newName);
		renameEntry(transaction, entry, oldName, newName);
		// Within the same parent only names change. Otherwise the entry is appended under the new
		// dir and the node at the old place is deleted.
		if (!parentName(oldName).equals(parentName(newName))) {
			newDir.append(transaction, entry);
			entry.delete(transaction);
		}
	}

	private void renameEntry(XTCtransaction transaction, PalNode<?> entry, String oldPrefix, String newPrefix)
			throws DocumentException {
		String name = entry.getAttributeValue(transaction, NAME_ATTRIBUTE);
		// Every name in the subtree starts with the old prefix, which is swapped for the new one.
		// With prefix "/a" renamed to "/x/b", the child "/a/c.xml" becomes "/x/b" + "/c.xml" =
		// "/x/b/c.xml".
		entry.setAttribute(transaction, NAME_ATTRIBUTE, newPrefix + name.substring(oldPrefix.length()));
		String tag = entry.getName(transaction);
		// Dropping the cached collection makes the next load initialize it from the renamed entry,
		// so its name matches the new path. Blob entries need nothing beyond the attribute.
		if (DOC_TAG.equals(tag)) {
			// the collection is initialized anew from its renamed entry
			collectionCache.remove(transaction, new DocID(Integer.parseInt(entry.getAttributeValue(transaction,
					ID_ATTRIBUTE))));
		} else if (DIR_TAG.equals(tag)) {
			for (PalNode<?> child : getEntries(transaction, entry)) {
				renameEntry(transaction, child, oldPrefix, newPrefix);
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// queries and procedures
	// ---------------------------------------------------------------------------------------

	@Override
	public XQueryResult executeXQuery(XTCtransaction transaction, String query, XQueryResult.ResultType resultType,
			boolean collectPlans) throws XQueryException {
		QueryOptimizer01 processor;
		// The optimizer is chosen per query, so changing the auto index mode affects later queries
		// without a restart.
		if (isAutoIndexConfigured()) {
			processor = new QueryOptimizer01AI(this);
		} else {
			processor = new QueryOptimizer01(this);
		}
		return processor.process(transaction, query, resultType, collectPlans);
	}

	@Override
	public XQueryResult executeProcedure(XTCtransaction transaction, String procedureName, String... params)
			throws ServerException {
		// The procedure runs in a new query context bound to this manager and the given
		// transaction.
		return ProcedureUtil.executeProcedure(new XTCxqueryContext(this, transaction), procedureName, params);
	}

	@Override
	public synchronized AutoIndexManager getAutoIndexMgr() {
		// Created at most once until shutdown, and given the collection cache, so the auto index
		// manager sees the same collection instances as this manager.
		if (autoIndexMgr == null) {
			autoIndexMgr = new AutoIndexManager(this, taMgr, collectionCache);
			autoIndexMgr.start();
		}
		return autoIndexMgr;
	}

	@Override
	public XTCtaMgr getTaMgr() {
		return taMgr;
	}

	/**
	 * Automatic indexing is on when the manager runs in a mode other than none, or, before the
	 * manager is created, when the configuration names such a mode.
	 */
	private synchronized boolean isAutoIndexConfigured() {
		// Once the manager exists, its own flag decides. Before that, a missing AI_MODE or "none"
		// in any letter case, such as "NONE", means off.
		if (autoIndexMgr != null) {
			return autoIndexMgr.isAutoIndex();
		}
		String mode = Config.getString(AutoIndexManager.AI_MODE);
		return (mode != null) && !mode.equalsIgnoreCase("none");
	}

	// ---------------------------------------------------------------------------------------
	// master document
	// ---------------------------------------------------------------------------------------

	/**
	 * @return the name as absolute path without a trailing '/'
	 */
	static String normalize(String name) throws DocumentException {
		// Example: " a/b/ " is trimmed to "a/b/", prefixed to "/a/b/" and stripped to "/a/b";
		// "///" becomes "/", because the loop stops at length 1. Inner doubled slashes such as
		// "/a//b" are kept.
		if ((name == null) || (name.trim().length() == 0)) {
			throw new DocumentException("No name given.");
		}
		name = name.trim();
		if (!name.startsWith("/")) {
			name = "/" + name;
		}
		while ((name.length() > 1) && name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}

	private static String parentName(String name) {
		int sep = name.lastIndexOf('/');
		// Examples: "/a/b" gives "/a"; "/a" has its separator at 0 and gives "/", as does "/"
		// itself.
		return (sep <= 0) ? "/" : name.substring(0, sep);
	}

	/**
	 * @return the dir entry of the root directory
	 */
	protected PalNode<?> getRootDirectory(XTCtransaction transaction) throws DocumentException {
		// The root directory is the dir child of the master document's root whose name is "/".
		// Other children of that root are passed over, since getEntries keeps only dir, doc and
		// blob elements.
		PalNode<?> root = masterCollection.getSingleLocator().getRootNode(transaction);
		for (PalNode<?> child : getEntries(transaction, root)) {
			if (DIR_TAG.equals(child.getName(transaction)) && "/".equals(child.getAttributeValue(transaction, NAME_ATTRIBUTE))) {
				return child;
			}
		}
		throw new DocumentException("The master document has no root directory.");
	}

	/**
	 * @return the dir entry of the directory the named item lies in
	 * @throws DocumentException if there is no such directory
	 */
	private PalNode<?> getParentDirectory(XTCtransaction transaction, String name) throws DocumentException {
		// The parent must exist and be a dir, so putting "/a/b.xml" fails when "/a" is a doc or a
		// blob.
		String parent = parentName(name);
		PalNode<?> dir = findEntry(transaction, parent);
		if ((dir == null) || !DIR_TAG.equals(dir.getName(transaction))) {
			throw new DocumentException("Directory %s does not exist.", parent);
		}
		return dir;
	}

	/**
	 * @return the entry (dir, doc or blob element) of the named item, or null
	 */
	PalNode<?> findEntry(XTCtransaction transaction, String name) throws DocumentException {
		// Walks one step per '/', comparing the growing prefix with child name attributes. For
		// "/a/b.xml", pos first becomes 2 and the path is "/a"; then indexOf returns -1 and the
		// path is the full name, which ends the loop. The first child with a matching name wins.
		PalNode<?> current = getRootDirectory(transaction);
		if (name.equals("/")) {
			return current;
		}
		int pos = 0;
		while (pos >= 0) {
			pos = name.indexOf('/', pos + 1);
			String path = (pos < 0) ? name : name.substring(0, pos);
			// A step that reaches a doc or blob entry while path remains, such as "/a.xml/x",
			// yields null.
			if (!DIR_TAG.equals(current.getName(transaction))) {
				return null;
			}
			PalNode<?> next = null;
			for (PalNode<?> child : getEntries(transaction, current)) {
				if (path.equals(child.getAttributeValue(transaction, NAME_ATTRIBUTE))) {
					next = child;
					break;
				}
			}
			if (next == null) {
				return null;
			}
			current = next;
		}
		return current;
	}

	/**
	 * @return the dir, doc and blob elements directly below the element
	 */
	private List<PalNode<?>> getEntries(XTCtransaction transaction, PalNode<?> element) throws DocumentException {
		// Keeps only dir, doc and blob elements, so other elements such as the index definitions
		// inside a doc entry are never taken for entries.
		List<PalNode<?>> entries = new ArrayList<PalNode<?>>();
		Stream<? extends PalNode<?>> children = element.getChildren(transaction);
		try {
			while (children.hasNext()) {
				PalNode<?> child = children.next();
				if (child.getType() == XTCnode.NODETYPE_ELEMENT) {
					String tag = child.getName(transaction);
					if (DIR_TAG.equals(tag) || DOC_TAG.equals(tag) || BLOB_TAG.equals(tag)) {
						entries.add(child);
					}
				}
			}
		} finally {
			children.close();
		}
		return entries;
	}
}
