/*
 * Navigates, reads and updates XML nodes over one index whose keys are DeweyID bytes and whose
 * values are elementless records. A read either decodes a node's own record or, through nodeFor,
 * derives an element from a record in its subtree. Child, sibling and subtree searches open index
 * iterators with prefix search modes and cut each found ID down to the wanted level with
 * getAncestorDeweyID. Single-node changes write the record and then call notifyUpdate so each
 * index listener sees the node, while subtree loads and deletes stream through arrays of
 * listeners.
 */
package xtc.server.accessSvc.elementless;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.listener.PathSynopsisStatisticsListener;
import xtc.server.accessSvc.record.DebugListener;
import xtc.server.metaData.pathSynopsis.PsNode;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.OperationNotSupportedException;
import xtc.server.nodeSvc.TXNode;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.parser.StreamSubtreeProcessor;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.nodeSvc.stream.IteratorStream;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.services.EdgeLockService;
import xtc.server.taSvc.locking.services.NodeLockService;
import xtc.server.util.Config;

/**
 * A node of a document in the elementless (path-oriented) storage. Nodes with content (text,
 * attributes, comments, processing instructions) and elements without any content have records
 * (see {@link ElementlessRecordAccess}); all other elements are derived from the DeweyIDs of
 * the records below them, their names from the path synopsis node (PCR) of those records.
 */
public class ElNode extends TXNode<ElNode> {

	private static final long serialVersionUID = 23L;

	protected final ElLocator locator;

	/** The value; null for elements and documents. */
	protected String value;

	/**
	 * The path synopsis node of the node; for text, comments and processing instructions that of
	 * the parent element; null for documents.
	 */
	protected final PsNode psNode;

	public ElNode(final ElLocator locator, final XTCdeweyID deweyID, final byte type, final String value,
			final PsNode psNode) {
		super(deweyID, type);
		this.locator = locator;
		this.value = value;
		this.psNode = psNode;
	}

	// ------------------------------------------------------------------
	// access
	// ------------------------------------------------------------------

	@Override
	public ElLocator getLocator() {
		return locator;
	}

	@Override
	public EdgeLockService getEls() {
		// Lock services belong to the store, so every node of the store's collections uses the
		// same ones.
		return locator.collection.store.els;
	}

	@Override
	public NodeLockService<?> getNls() {
		return locator.collection.store.nls;
	}

	/**
	 * @return the PCR of the path of the node (for text nodes that of the parent), -1 for
	 *         documents
	 */
	public int getPCR() {
		return (psNode != null) ? psNode.getPCR() : -1;
	}

	public PsNode getPsNode() {
		return psNode;
	}

	@Override
	public int getVocID() {
		// Text-like nodes carry their parent's path synopsis node, so only elements and attributes
		// report its vocabulary ID.
		return (psNode != null && (type == NODETYPE_ELEMENT || type == NODETYPE_ATTRIBUTE)) ? psNode.getVocID()
				: VOCID_NONE;
	}

	private Index index() {
		return locator.collection.store.index;
	}

	private PathSynopsisMgr pathSynopsis() {
		return locator.getPathSynopsis();
	}

	private PageID root() {
		return locator.getRootPageID();
	}

	/**
	 * The node with the given ID, which is the record's node or an element above it.
	 */
	ElNode nodeFor(final XTCtransaction transaction, final XTCdeweyID deweyID, final XTCdeweyID recordID,
			final byte[] record) throws DocumentException {
		// When the wanted ID is the record's own ID, the record is decoded. Otherwise the ID is an
		// element above the record, whose path synopsis node is the ancestor of the record's PCR
		// at the ID's level; for a record two levels deeper, that is the grandparent node of its
		// path.
		if (deweyID.equals(recordID))
			return locator.fromBytes(transaction, deweyID, record);
		final PsNode ps = pathSynopsis().getAncestorOrParent(transaction, ElementlessRecordAccess.getPCR(record),
				deweyID.level);
		if (ps == null)
			throw new DocumentException("No path synopsis node for %s.", deweyID);
		return new ElNode(locator, deweyID, NODETYPE_ELEMENT, null, ps);
	}

	private IndexIterator open(final XTCtransaction transaction, final SearchMode mode, final XTCdeweyID deweyID,
			final OpenMode openMode) throws IndexAccessException {
		// Without a key the search modes FIRST and LAST are meant; every search runs in this
		// document's index under the locator's root page.
		return index().open(transaction, root(), mode, (deweyID != null) ? deweyID.toBytes() : null, null, openMode);
	}

	private XTCdeweyID id(final byte[] key) {
		// Keys hold only the DeweyID bytes, so this node's docID is attached to rebuild a full ID.
		return new XTCdeweyID(deweyID.getDocID(), key);
	}

	// ------------------------------------------------------------------
	// navigation
	// ------------------------------------------------------------------

	@Override
	public ElNode getNodeInternal(final XTCtransaction transaction, final XTCdeweyID deweyID)
			throws DocumentException {
		// The document node needs no index lookup.
		if (deweyID.isDocument())
			return locator.getDocumentNode(transaction);
		try {
			final byte[] record = index().read(transaction, root(), deweyID.toBytes());
			if (record != null)
				return locator.fromBytes(transaction, deweyID, record);
			// A node without a record can only be an element that exists through its descendants,
			// so the first record having this ID as prefix is sought. Attributes and attribute
			// roots are never derived this way.
			if (!deweyID.isAttributeRoot() && !deweyID.isAttribute()) {
				final IndexIterator iterator = open(transaction, SearchMode.LEAST_HAVING_PREFIX, deweyID,
						OpenMode.READ);
				try {
					final byte[] key = iterator.getKey();
					if (key != null) {
						final XTCdeweyID recordID = id(key);
						// An element is derived only when the found record lies below the wanted
						// ID.
						if (recordID.isDescendantOf(deweyID))
							return nodeFor(transaction, deweyID, recordID, iterator.getValue());
					}
				} finally {
					iterator.close();
				}
			}
			// Neither a record nor a record below it exists, so the node does not exist.
			throw new DocumentException("Node %s not found in document %s.", deweyID, root());
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	/**
	 * The node one level below this node that holds the record with the given key.
	 */
	private ElNode below(final XTCtransaction transaction, final IndexIterator iterator, final int level)
			throws DocumentException, IndexAccessException {
		// A null key means the search found nothing, and a record outside this node's subtree
		// means there is no child.
		final byte[] key = iterator.getKey();
		if (key == null)
			return null;
		final XTCdeweyID recordID = id(key);
		if (!recordID.isDescendantOf(deweyID))
			return null;
		// The child is the record's ancestor one level below this node; an attribute or attribute
		// root there gives null, since attributes are not children.
		final XTCdeweyID childID = recordID.getAncestorDeweyID(level);
		if (childID == null || childID.isAttribute() || childID.isAttributeRoot())
			return null;
		return nodeFor(transaction, childID, recordID, iterator.getValue());
	}

	@Override
	public ElNode getFirstChildInternal(final XTCtransaction transaction) throws DocumentException {
		if (type != NODETYPE_ELEMENT && type != NODETYPE_DOCUMENT)
			return null;
		try {
			// The document takes the first index entry. An element starts after its whole
			// attribute-root subtree, so its attributes are skipped, and the first entry after
			// them, if still below the element, gives the first child.
			final IndexIterator iterator = (type == NODETYPE_DOCUMENT) ? open(transaction, SearchMode.FIRST, null,
					OpenMode.READ) : open(transaction, SearchMode.GREATEST_HAVING_PREFIX_RIGHT, deweyID
					.getAttributeRootID(), OpenMode.READ);
			try {
				return below(transaction, iterator, deweyID.level + 1);
			} finally {
				iterator.close();
			}
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public ElNode getLastChildInternal(final XTCtransaction transaction) throws DocumentException {
		if (type != NODETYPE_ELEMENT && type != NODETYPE_DOCUMENT)
			return null;
		try {
			// The last entry with this ID as prefix lies in the last child's subtree. If that
			// entry is an attribute, the element has no children and below returns null.
			final IndexIterator iterator = (type == NODETYPE_DOCUMENT) ? open(transaction, SearchMode.LAST, null,
					OpenMode.READ) : open(transaction, SearchMode.GREATEST_HAVING_PREFIX, deweyID, OpenMode.READ);
			try {
				return below(transaction, iterator, deweyID.level + 1);
			} finally {
				iterator.close();
			}
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	/**
	 * The sibling found by searching from this node in the given mode, null if there is none.
	 */
	private ElNode sibling(final XTCtransaction transaction, final SearchMode mode) throws DocumentException {
		// The document, attributes and the root element have no siblings here.
		if (type == NODETYPE_DOCUMENT || type == NODETYPE_ATTRIBUTE || isRoot())
			return null;
		try {
			final IndexIterator iterator = open(transaction, mode, deweyID, OpenMode.READ);
			try {
				return sibling(transaction, iterator);
			} finally {
				iterator.close();
			}
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	/**
	 * The sibling that holds the record the iterator stands on, null if it is no sibling.
	 */
	private ElNode sibling(final XTCtransaction transaction, final IndexIterator iterator) throws DocumentException,
			IndexAccessException {
		final byte[] key = iterator.getKey();
		if (key == null)
			return null;
		final XTCdeweyID recordID = id(key);
		// The candidate is the record's ancestor at this node's level. If it does not share this
		// node's parent, the search has left the parent and there is no sibling.
		final XTCdeweyID siblingID = recordID.getAncestorDeweyID(deweyID.level);
		if (siblingID == null || !siblingID.isSiblingOf(deweyID))
			return null;
		return nodeFor(transaction, siblingID, recordID, iterator.getValue());
	}

	@Override
	public ElNode getNextSiblingInternal(final XTCtransaction transaction) throws DocumentException {
		// The first entry after this node's whole subtree belongs to the next sibling, or lies
		// outside the parent.
		return sibling(transaction, SearchMode.GREATEST_HAVING_PREFIX_RIGHT);
	}

	@Override
	public ElNode getPreviousSiblingInternal(final XTCtransaction transaction) throws DocumentException {
		// The entry just before this node's subtree belongs to the previous sibling's subtree, if
		// there is such a sibling.
		return sibling(transaction, SearchMode.LEAST_HAVING_PREFIX_LEFT);
	}

	@Override
	public ElNode getParentInternal(final XTCtransaction transaction) throws DocumentException {
		if (type == NODETYPE_DOCUMENT)
			return null;
		final XTCdeweyID parentID = deweyID.getParentDeweyID();
		// Without a parent ID, the root element gets the document node and any other node gets
		// null.
		if (parentID == null)
			return isRoot() ? locator.getDocumentNode(transaction) : null;
		// Elements and attributes step one path synopsis node up, while text-like nodes already
		// hold their parent's node. The parent is built as an element without an index read.
		final PsNode parentPs = (type == NODETYPE_ELEMENT || type == NODETYPE_ATTRIBUTE) ? psNode.getParent() : psNode;
		return new ElNode(locator, parentID, NODETYPE_ELEMENT, null, parentPs);
	}

	@Override
	public Stream<? extends ElNode> getSubtreeInternal(final XTCtransaction transaction) throws DocumentException {
		// The same scanner that deleteInternal opens with true, opened here with false.
		return new ElRecordScanner(transaction, this, false);
	}

	// ------------------------------------------------------------------
	// content
	// ------------------------------------------------------------------

	@Override
	public String getNameInternal(final XTCtransaction transaction) throws DocumentException {
		return (psNode != null && (type == NODETYPE_ELEMENT || type == NODETYPE_ATTRIBUTE)) ? psNode.getName() : null;
	}

	@Override
	public String getValueInternal(final XTCtransaction transaction) throws DocumentException {
		// Nodes with records return their stored value. Elements and the document join the text
		// records of their subtree in key order, so comments, processing instructions and
		// attribute values are left out.
		if (type != NODETYPE_ELEMENT && type != NODETYPE_DOCUMENT)
			return value;
		// the text of the subtree
		final StringBuilder text = new StringBuilder();
		try {
			final IndexIterator iterator = open(transaction, SearchMode.LEAST_HAVING_PREFIX, deweyID, OpenMode.READ);
			try {
				final byte[] prefix = deweyID.toBytes();
				// The loop stops at the first key that does not have this ID as prefix under the
				// index's key type, or at the end of the index.
				for (byte[] key = iterator.getKey(); key != null
						&& iterator.getKeyType().compareAsPrefix(prefix, key) == 0; iterator.next(), key = iterator
						.getKey()) {
					final byte[] record = iterator.getValue();
					if (ElementlessRecordAccess.getType(record) == NODETYPE_TEXT)
						text.append(ElementlessRecordAccess.getValue(record, locator.getTextCompressor()));
				}
			} finally {
				iterator.close();
			}
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
		return text.toString();
	}

	@Override
	public void setNameInternal(final XTCtransaction transaction, final String name)
			throws OperationNotSupportedException, DocumentException {
		// A name exists only as the path synopsis node, so a single node cannot be renamed here.
		throw new OperationNotSupportedException();
	}

	@Override
	public void setValueInternal(final XTCtransaction transaction, final String value)
			throws OperationNotSupportedException, DocumentException {
		// An element's new value replaces all its children with one text node, while a document
		// has no value of its own to set.
		if (type == NODETYPE_ELEMENT) {
			// the value of an element is the text below it: its children give way to one text node
			for (ElNode child = getFirstChild(transaction); child != null; child = getFirstChild(transaction))
				child.delete(transaction);
			append(transaction, NODETYPE_TEXT, value);
			return;
		}
		if (type == NODETYPE_DOCUMENT)
			throw new OperationNotSupportedException("The value of nodes of type %s cannot be set.", type);
		try {
			// Other nodes rewrite their own record. The DELETE notice goes out while the node
			// still holds its old value and the INSERT notice after, so index listeners see the
			// old entry leave and the new one arrive.
			final byte[] key = deweyID.toBytes();
			final byte[] old = index().read(transaction, root(), key);
			if (old == null)
				throw new DocumentException("Record %s not found.", deweyID);
			notifyUpdate(transaction, ListenMode.DELETE, this);
			// The new record keeps the node's PCR and type; only the value changes.
			final byte[] record = ElementlessRecordAccess.createRecord(getPCR(), type, value, locator
					.getTextCompressor());
			index().update(transaction, root(), key, old, record);
			this.value = value;
			notifyUpdate(transaction, ListenMode.INSERT, this);
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	// ------------------------------------------------------------------
	// attributes
	// ------------------------------------------------------------------

	@Override
	public Stream<? extends ElNode> getAttributesInternal(final XTCtransaction transaction)
			throws OperationNotSupportedException, DocumentException {
		final List<ElNode> attributes = new ArrayList<ElNode>();
		try {
			// Attribute records lie under this element's attribute root. The scan starts at the
			// first of them and stops at the first key that is not an attribute of this element,
			// or at the end of the index.
			final IndexIterator iterator = open(transaction, SearchMode.LEAST_HAVING_PREFIX, deweyID
					.getAttributeRootID(), OpenMode.READ);
			try {
				for (byte[] key = iterator.getKey(); key != null; iterator.next(), key = iterator.getKey()) {
					final XTCdeweyID attributeID = id(key);
					if (!attributeID.isAttributeOf(deweyID))
						break;
					attributes.add(locator.fromBytes(transaction, attributeID, iterator.getValue()));
				}
			} finally {
				iterator.close();
			}
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
		// The attributes are collected into a list before the iterator closes, so the returned
		// stream holds no open index iterator.
		return new IteratorStream<ElNode>(attributes);
	}

	@Override
	public ElNode getAttributeInternal(final XTCtransaction transaction, final String name) throws DocumentException {
		// Linear search by name; each attribute's name comes from its path synopsis node.
		final Stream<? extends ElNode> attributes = getAttributesInternal(transaction);
		try {
			while (attributes.hasNext()) {
				final ElNode attribute = attributes.next();
				if (name.equals(attribute.getNameInternal(transaction)))
					return attribute;
			}
			return null;
		} finally {
			attributes.close();
		}
	}

	@Override
	public ElNode setAttributeInternal(final XTCtransaction transaction, final String name, final String value)
			throws OperationNotSupportedException, DocumentException {
		// An existing attribute only has its value rewritten, with the DELETE and INSERT notices
		// of setValueInternal.
		final ElNode existing = getAttributeInternal(transaction, name);
		if (existing != null) {
			existing.setValueInternal(transaction, value);
			return existing;
		}
		// A new attribute goes after the last existing one; if there is none, the element's first
		// attribute ID is used, otherwise an ID between the last attribute and the open end.
		XTCdeweyID last = null;
		final Stream<? extends ElNode> attributes = getAttributesInternal(transaction);
		try {
			while (attributes.hasNext())
				last = attributes.next().deweyID;
		} finally {
			attributes.close();
		}
		final XTCdeweyID attributeID = (last == null) ? deweyID.getNewAttributeID() : XTCdeweyID.newBetween(last,
				null);
		final int vocID = locator.getDictionary().getVocabularyID(transaction, name);
		// The attribute's path synopsis node is the attribute-kind child of this element's node
		// for the name's vocabulary ID.
		final PsNode ps = pathSynopsis().getChild(transaction, getPCR(), vocID, PathSynopsisMgr.NODETYPE_ATTRIBUTE);
		final ElNode attribute = new ElNode(locator, attributeID, NODETYPE_ATTRIBUTE, value, ps);
		insert(transaction, attribute);
		return attribute;
	}

	@Override
	public boolean removeAttributeInternal(final XTCtransaction transaction, final String name)
			throws OperationNotSupportedException, DocumentException {
		final ElNode attribute = getAttributeInternal(transaction, name);
		if (attribute == null)
			return false;
		attribute.deleteInternal(transaction);
		return true;
	}

	// ------------------------------------------------------------------
	// updates
	// ------------------------------------------------------------------

	/**
	 * Stores the record of a single new node and tells the indexes.
	 */
	private void insert(final XTCtransaction transaction, final ElNode node) throws DocumentException {
		try {
			// The record is written before the listeners are told, so a failed write sends no
			// INSERT notice.
			index().insert(transaction, root(), node.deweyID.toBytes(), ElementlessRecordAccess.createRecord(node
					.getPCR(), node.type, node.value, locator.getTextCompressor()));
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
		notifyUpdate(transaction, ListenMode.INSERT, node);
	}

	@Override
	public ElNode insertRecord(final XTCtransaction transaction, final XTCdeweyID childDeweyID, final byte type,
			final String value) throws OperationNotSupportedException, DocumentException {
		// The parent is the document for a root, this node when the child sits directly below it,
		// and otherwise a lookup that may derive the parent from its subtree.
		final XTCdeweyID parentID = childDeweyID.getParentDeweyID();
		final ElNode parent = (parentID == null) ? locator.getDocumentNode(transaction)
				: parentID.equals(deweyID) ? this : getNodeInternal(transaction, parentID);
		final ElNode node;
		switch (type) {
		case NODETYPE_ELEMENT: {
			// For an element, the value is its name: it becomes a vocabulary ID, and the element's
			// path synopsis node is the matching element child of the parent's node.
			final int vocID = locator.getDictionary().getVocabularyID(transaction, value);
			final PsNode ps = pathSynopsis().getChild(transaction, parent.getPCR(), vocID,
					PathSynopsisMgr.NODETYPE_ELEMENT);
			node = new ElNode(locator, childDeweyID, type, null, ps);
			break;
		}
		case NODETYPE_TEXT:
		case NODETYPE_COMMENT:
		case NODETYPE_PROC_INSTR:
			// Text, comments and processing instructions take their parent's path synopsis node;
			// the document has none, so they are refused directly below it.
			if (parent.psNode == null)
				throw new OperationNotSupportedException("Nodes of type %s cannot be children of a document.", type);
			node = new ElNode(locator, childDeweyID, type, value, parent.psNode);
			break;
		default:
			throw new DocumentException("Operation not allowed for nodes of type: %s", type);
		}
		insert(transaction, node);
		return node;
	}

	@Override
	public ElNode insertSubtree(final XTCtransaction transaction, final XTCdeweyID deweyID,
			final SubtreeParser parser) throws DocumentException {
		final XTCdeweyID parentID = deweyID.getParentDeweyID();
		// The subtree is stored with logging (exclusive false) and with index maintenance
		// (updateIndexes true).
		final ElNode parent = (parentID == null) ? locator.getDocumentNode(transaction) : getNodeInternal(transaction,
				parentID);
		return parent.store(transaction, deweyID, parser, false, true);
	}

	/**
	 * Stores the subtree of the parser under this node, with its root at the given ID.
	 * 
	 * @param exclusive whether the document is loaded (not logged) instead of inserted
	 * @param updateIndexes whether the indexes of the collection are updated
	 */
	ElNode store(final XTCtransaction transaction, final XTCdeweyID rootDeweyID, final SubtreeParser parser,
			final boolean exclusive, final boolean updateIndexes) throws DocumentException {
		final List<SubtreeListener<? super ElNode>> listeners = new ArrayList<SubtreeListener<? super ElNode>>();
		// Listener order: debug output, then the record writer (LOAD for an exclusive load, BULK
		// otherwise), then the index listeners if asked for, then path synopsis statistics when
		// that configuration flag is on.
		listeners.add(new DebugListener());
		listeners.add(new ElRecordListener(locator, exclusive ? OpenMode.LOAD : OpenMode.BULK));
		if (updateIndexes)
			listeners.addAll(getListener(transaction, ListenMode.INSERT));
		if (Config.getBoolean(PathSynopsisMgr.STATISTICS_PATHSYNOPSIS_DURING_STORAGE))
			listeners.add(new PathSynopsisStatisticsListener(pathSynopsis(), ListenMode.INSERT));
		@SuppressWarnings("unchecked")
		final SubtreeListener<? super ElNode>[] array = listeners.toArray(new SubtreeListener[listeners.size()]);
		// The parser drives an ElSubtreeHandler built from this node, the root ID and the
		// listeners. Afterwards the new root is read back from the index.
		parser.parse(transaction, new ElSubtreeHandler(this, rootDeweyID, array));
		return getNodeInternal(transaction, rootDeweyID);
	}

	@Override
	public void deleteInternal(final XTCtransaction transaction) throws DocumentException {
		// The subtree is streamed once, through an ElRecordScanner opened with true, to the DELETE
		// index listeners, plus statistics when configured.
		final List<SubtreeListener<? super ElNode>> listeners = getListener(transaction, ListenMode.DELETE);
		if (Config.getBoolean(PathSynopsisMgr.STATISTICS_PATHSYNOPSIS_DURING_STORAGE))
			listeners.add(new PathSynopsisStatisticsListener(pathSynopsis(), ListenMode.DELETE));
		@SuppressWarnings("unchecked")
		final SubtreeListener<? super ElNode>[] array = listeners.toArray(new SubtreeListener[listeners.size()]);
		new StreamSubtreeProcessor<ElNode>(new ElRecordScanner(transaction, this, true), array).process(transaction);
		// an element left without content keeps a record of its own
		final XTCdeweyID parentID = deweyID.getParentDeweyID();
		// The root element has no parent ID and is skipped. A null key from LEAST_HAVING_PREFIX
		// means no record remains under the parent.
		if (parentID != null) {
			try {
				final IndexIterator iterator = open(transaction, SearchMode.LEAST_HAVING_PREFIX, parentID,
						OpenMode.READ);
				final boolean empty;
				try {
					empty = (iterator.getKey() == null);
				} finally {
					iterator.close();
				}
				if (empty) {
					// The parent's path synopsis node is chosen as in getParentInternal; the new
					// record carries its PCR with a null value.
					final PsNode parentPs = (type == NODETYPE_ELEMENT || type == NODETYPE_ATTRIBUTE) ? psNode
							.getParent() : psNode;
					index().insert(transaction, root(), parentID.toBytes(), ElementlessRecordAccess.createRecord(
							parentPs.getPCR(), NODETYPE_ELEMENT, null, locator.getTextCompressor()));
				}
			} catch (final IndexAccessException e) {
				throw new DocumentException(e);
			}
		}
	}

	/**
	 * @return the listeners of the indexes of the collection
	 */
	private List<SubtreeListener<? super ElNode>> getListener(final XTCtransaction transaction,
			final ListenMode listenMode) throws DocumentException {
		// Each call builds a fresh list that starts with a DebugListener, so callers may add to
		// it, as deleteInternal does.
		final List<SubtreeListener<? super ElNode>> listeners = new ArrayList<SubtreeListener<? super ElNode>>();
		listeners.add(new DebugListener());
		listeners.addAll((Collection) locator.collection.getIndexController().getIndexListener(transaction,
				listenMode));
		return listeners;
	}

	/**
	 * Tells the indexes about a single node.
	 */
	private void notifyUpdate(final XTCtransaction transaction, final ListenMode listenMode, final ElNode node)
			throws DocumentException {
		// Each listener gets a complete one-node session: begin, the node's event, then end. An
		// element is sent as a start and an end with nothing between, and a document gets only
		// begin and end.
		for (final SubtreeListener<? super ElNode> listener : getListener(transaction, listenMode)) {
			listener.begin(transaction);
			switch (node.type) {
			case NODETYPE_ELEMENT:
				listener.startElement(transaction, node);
				listener.endElement(transaction, node);
				break;
			case NODETYPE_ATTRIBUTE:
				listener.attribute(transaction, node);
				break;
			case NODETYPE_TEXT:
				listener.text(transaction, node);
				break;
			case NODETYPE_COMMENT:
				listener.comment(transaction, node);
				break;
			case NODETYPE_PROC_INSTR:
				listener.processingInstruction(transaction, node);
				break;
			default:
			}
			listener.end(transaction);
		}
	}

	// ------------------------------------------------------------------
	// object methods
	// ------------------------------------------------------------------

	/**
	 * Nodes are equal if they are the same node (ID, type and path).
	 */
	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof ElNode))
			return false;
		final ElNode other = (ElNode) obj;
		// ID, type and PCR must all match, so two objects read separately for the same node
		// compare equal.
		return deweyID.equals(other.deweyID) && type == other.type && getPCR() == other.getPCR();
	}

	@Override
	public int hashCode() {
		// Hashing the DeweyID alone agrees with equals, which requires equal IDs.
		return deweyID.hashCode();
	}

	@Override
	public String toString() {
		return String.format("%s(doc='%s', type='%s', pcr='%s', name='%s', value='%s')", deweyID, locator.getName(),
				type, getPCR(), (psNode != null && (type == NODETYPE_ELEMENT || type == NODETYPE_ATTRIBUTE)) ? psNode
						.getName() : null, value);
	}
}
