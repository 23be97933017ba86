package xtc.server.accessSvc.full;

import xtc.driver.DocID;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.impl.visitor.IndexStatisticsVisitor;
import xtc.server.accessSvc.record.RecordCollection;
import xtc.server.accessSvc.record.StorageSpecification;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.compression.Compression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * This class represents a full document collection. This manager's methods 
 * creates or delete collections of documents stored in the full format. Full 
 * collections consist of a document index that holds their content.
 * 
 * All important methods run in their transactional context, which was set in 
 * the desired {@link FullStore}.
 */
public class FullCollection extends RecordCollection<FullNode> {

	/**
	 * The record manager manages the index this collection creates
	 */
	protected final FullStore store;
	
	/**
	 * The index controller handles all index events that affect this collection 
	 * of documents.
	 */
	protected final FullIndexController indexController;
	
	/**
	 * Create a collection for all documents stored in {@code FullNode} format.
	 *
	 * @param fullStore  The manager that handles all collections stored in 
	 *                   the same way
	 */
	public FullCollection(FullStore fullStore) {
		// The compressor builder is taken from the store before the index controller is created
		// with this collection.
		this.store = fullStore;
		this.compressorBuilder = this.store.compressorBuilder;
		this.indexController = new FullIndexController(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see xtc.server.accessSvc.record.RecordCollection#store(xtc.server.taSvc.XTCtransaction, xtc.server.nodeSvc.parser.SubtreeParser)
	 */
	@Override
    public FullLocator store(XTCtransaction transaction, SubtreeParser parser) 
			throws DocumentException {
		try {
			
			// create document specific index
			PageID rootPageID = this.store.index.createIndex(transaction, 
				new PageID(this.docID.value()).getContainerNo(), 
				FieldType.DEWEYID, FieldType.FULL_RECORD, 
				true, true, -1);
			
			// create document locator
			FullLocator locator = 
				new FullLocator(this, new DocID(rootPageID.value()), 
				rootPageID);
			
			// store document
			XTCdeweyID rootDeweyID = XTCdeweyID.newRootID(locator.getID());
			// The root DeweyID is built from the locator's ID, which equals the root page of the
			// new index.
			locator.getDocumentNode(transaction).store(transaction, 
				rootDeweyID, parser, true, false);
			
			return locator;
		} catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see xtc.server.accessSvc.record.RecordCollection#delete(xtc.server.taSvc.XTCtransaction, xtc.driver.DocID)
	 */
	@Override
    public void delete(XTCtransaction transaction, DocID docID) 
			throws DocumentException {
		try {
			// Dropping works by DocID because a document's DocID is the root page of its index.
			this.store.index.dropIndex(transaction, new PageID(docID.value()));
		} catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
	}
	
	/**
	 * Create a index for a collection that will contain many documents
	 * 
	 * @param transaction The transactional context for locking and modifying
	 * @param spec        The specification that specifies in which container 
	 *                    the new collection will be created
	 * @throws DocumentException If the index cannot be created
	 */
	public void create(XTCtransaction transaction, StorageSpecification spec) 
			throws DocumentException {
		// only the document reference index is created at this stage
		this.name = spec.getDocumentName();
		// Only the document reference index is created here, and no single locator is assigned.
		// The DocID is the root page of that reference index.
		this.dictionary = spec.getDictionary();
		this.compressor = null;
		this.docID = new DocID(createDocumentReferenceIndex(transaction, 
			spec.getContainerID()).value());
	}
	
	/**
	 * Create a new document in full format in this collection. This 
	 * method expects to work under a transactional context and to get a 
	 * document name and the root element as parameters.
	 * 
	 * @param transaction  The transactional context for locking and modifying
	 * @param spec         The specification contains the name of the new 
	 *                     document, its dictionary, compression
	 * @param parser       Root element and all children the new document will 
	 *                     contain
	 * @return The new document locator
	 * @throws DocumentException If anything goes wrong (e.g., unsupported data 
	 *                           types for storage specification)
	 */
	public FullLocator create(XTCtransaction transaction, 
			StorageSpecification spec, SubtreeParser parser) 
			throws DocumentException {
		try {
			
			// create document specific index
			PageID rootPageID = this.store.index.createIndex(transaction, 
				spec.getContainerID(), FieldType.DEWEYID, 
				FieldType.FULL_RECORD, true, spec.isKeyCompression(), -1);
			
			// The DocID is the root page of the document index just created.
			this.docID = new DocID(rootPageID.value());
			
			// compressor and dictionaries
			this.name = spec.getDocumentName();
			this.dictionary = spec.getDictionary();
			Compression compression = null;
			// A compression value of 0 builds a new compressor. -1 means no compression. Any other
			// value is the page ID of an existing compressor, which is loaded; the boolean passed
			// to Compression records whether it was newly built.
			if (spec.getCompression() == 0) {
				this.compressor = 
					this.store.compressorBuilder.createCompressor(transaction, spec);
				compression = new Compression(this.compressor.getCompressionID(), 
					spec.getCompressionType(), true);
			}
			else if (spec.getCompression() != -1) {
				compression = new Compression(new PageID(spec.getCompression()), 
					spec.getCompressionType(), false);
				this.compressor = 
					this.store.compressorBuilder.loadCompressor(transaction, 
					compression);
			}
			
			// create document locator
			FullLocator fullLocator = new FullLocator(this, this.docID, 
				rootPageID);
			this.locator = fullLocator;
			// The compression setting is stored on the locator only when one is in use.
			if (compression != null) {
				this.locator.set(transaction, compression);
			}
			
			// store document
			XTCdeweyID rootDeweyID = XTCdeweyID.newRootID(this.docID);
			this.locator.getDocumentNode(transaction).store(transaction, 
				rootDeweyID, parser, true, false);
			
			return fullLocator;
		} catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see xtc.server.accessSvc.record.RecordCollection#init(xtc.server.taSvc.XTCtransaction, java.lang.String, xtc.server.propCtrl.buffer.PageID, xtc.server.propCtrl.buffer.PageID)
	 */
	public void init(XTCtransaction transaction, String name, PageID rootPageID, 
			PageID psPageID) throws DocumentException {
		// Restores a single-document collection: the DocID is the root page, the store's
		// dictionary is used, and no compressor is loaded here.
		this.docID = new DocID(rootPageID.value());
		this.name = name;
		this.dictionary = this.store.dictionary;
		this.compressor = null;
		this.locator = new FullLocator(this, this.docID, rootPageID);
	}
	
	/*
	 * (non-Javadoc)
	 * @see xtc.server.accessSvc.record.RecordCollection#getIndex()
	 */
	@Override
    public Index getIndex() {
		return this.store.index;
	}
	
	/*
	 * (non-Javadoc)
	 * @see xtc.server.accessSvc.record.RecordCollection#getSingleLocator()
	 */
    public FullLocator getSingleLocator() {
		return (FullLocator) this.locator;
	}
	
	/*
	 * (non-Javadoc)
	 * @see xtc.server.accessSvc.record.RecordCollection#getLocator(xtc.driver.DocID)
	 */
	@Override
    public FullLocator getLocator(DocID docID) throws DocumentException {
		// The root page is derived from the DocID, which only holds if the DocID was taken from an
		// index root page.
		return new FullLocator(this, docID, new PageID(docID.value()));
	}
	
	/*
	 * (non-Javadoc)
	 * @see xtc.server.nodeSvc.node.ManagedObject#init(xtc.server.taSvc.XTCtransaction, xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode)
	 */
	@Override
    public void init(XTCtransaction transaction, PalNode<?> root) 
		throws DocumentException {
		super.init(transaction, root);
		this.dictionary = this.store.dictionary;
		Compression compression = check(transaction, Compression.class);
		if (compression != null)
			this.compressor = this.store.compressorBuilder.loadCompressor(transaction, compression);
		// parseBoolean yields false for a missing or non-"true" attribute, so such a root is
		// treated as a single document and gets a locator.
		if (!Boolean.parseBoolean(root.getAttributeValue(transaction, "collection"))) {
			this.locator = new FullLocator(this, this.docID, 
				new PageID(this.docID.value()));
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see xtc.server.accessSvc.record.RecordCollection#calculateStatistics(xtc.server.taSvc.XTCtransaction)
	 */
	@Override
    public void calculateStatistics(XTCtransaction transaction) 
			throws DocumentException {
		// Base statistics first, then the document index is traversed from the root page given by
		// the DocID, and last the index controller updates its own indexes.
		super.calculateStatistics(transaction);
		try {
			IndexStatisticsVisitor visitor = new IndexStatisticsVisitor();
			this.store.index.traverse(transaction, new PageID(this.docID.value()), visitor);
			this.set(transaction, visitor.getIndexStatistics());
			this.indexController.calculateStatistics(transaction);
		} catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
	}
	
	//------------
	// get
	//------------
	
	/*
	 * (non-Javadoc)
	 * @see xtc.server.accessSvc.record.RecordCollection#getIndexController()
	 */
	@Override
    public FullIndexController getIndexController() {
		return this.indexController;
	}
	
	/*
	 * (non-Javadoc)
	 * @see xtc.server.accessSvc.record.RecordCollection#getRecordManager()
	 */
    public FullStore getRecordManager() {
		return this.store;
	}

}
