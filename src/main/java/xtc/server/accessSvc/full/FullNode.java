package xtc.server.accessSvc.full;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.record.DebugListener;
import xtc.server.metaData.statistics.DocumentStatistics;
import xtc.server.metaData.statistics.StatisticsContentHandler;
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
import xtc.server.util.compression.TextCompressor;

/**
 * This node represents a document node which is stored as a full record in the
 * document index.
 */
public class FullNode extends TXNode<FullNode> {
	/*****************************************************************************
	 * INSTANCE VARIABLES
	 ****************************************************************************/

	protected final FullLocator locator; /* Stored locator from collection */

	protected String value; /* Value of node, null if node type is element */

	protected String name; /* Name of node, null if node type is text, comment or processing instruction */

	protected int vocID; /* Vocabulary ID read from dictionary */

	/**
	 * Page ID and LSN where this record was last seen, passed to index opens as a starting hint.
	 * They stay null and 0 until a lookup sets them.
	 */
	protected PageID hintPageID; /* Hint page ID */

	protected long hintPageLSN; /* Hint page LSN */

	/*****************************************************************************
	 * CONSTRUCTOR
	 ****************************************************************************/

	/**
	 * Creates a new node.
	 *
	 * @param locator   Reference to {@link FullLocator}
	 * @param deweyID   ID of this node
	 * @param type      Type of this node
	 * @param name      Name of this node
	 * @param value     Value of this node
	 * @param vocID     Vocabulary node ID
	 */
	public FullNode(FullLocator locator, XTCdeweyID deweyID, byte type, String name,
					String value, int vocID) {
		super(deweyID, type);
		this.locator = locator;
		this.value = value;
		this.name = name;
		this.vocID = vocID;
	}

	/*****************************************************************************
	 * BUSINESS METHODS
	 ****************************************************************************/

	@Override
	public FullLocator getLocator() {
		return this.locator;
	}

	@Override
	public EdgeLockService getEls() {
		return this.locator.collection.store.els;
	}

	@Override
	public NodeLockService<?> getNls() {
		return this.locator.collection.store.nls;
	}

	@Override
	public int getVocID() {
		return this.vocID;
	}

	@Override
	public FullNode getNodeInternal(XTCtransaction ta, XTCdeweyID deweyID) throws DocumentException {
		// the document node has no record
		if (deweyID.isDocument())
			return this.locator.getDocumentNode(ta);
		// Fetch node from record index
		try {
			PageID rootPageID = this.locator.getRootPageID();
			byte[] physicalRecord = this.locator.collection.store.index
					.read(ta, rootPageID, deweyID.toBytes());
			// A missing record is an error here, not a null result.
			if (physicalRecord == null)
				throw new DocumentException(String.format("Record %s not found in document index %s.", deweyID,
						rootPageID));
			return this.locator.fromBytes(ta, deweyID, physicalRecord);
		}
		catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	/**
	 * Inserts one node record under the key given by the caller. Only element, text, comment and
	 * processing-instruction types are accepted; attributes go through setAttributeInternal.
	 */
	@Override
	public FullNode insertRecord(XTCtransaction ta, XTCdeweyID childDeweyID, byte type,
								 String value) throws DocumentException {
		// Validate types: element, text, comment, processing instruction
		if (type != NODETYPE_ELEMENT && type != NODETYPE_TEXT && type != NODETYPE_COMMENT && type != NODETYPE_PROC_INSTR)
			throw new DocumentException(
					"Operation not allowed for nodes of type: %s", type);

		// Type specific record creation
		byte[] physicalRecord;
		// Non-element records carry vocabulary ID -1.
		int vocID = -1;
		FullNode node;
		FullStore fullStore = this.locator.collection.store;
		if (type == NODETYPE_ELEMENT) {
			// For elements the value argument carries the element name. It is mapped to a
			// vocabulary ID, and the record stores no text.
			vocID = this.locator.getDictionary().getVocabularyID(ta, value);
			physicalRecord = FullRecordAccess.createRecord(vocID, NODETYPE_ELEMENT,
					null, this.locator.getTextCompressor());
			node = new FullNode(this.locator, childDeweyID, type, value, null, vocID);
			value = null;
		}
		else {
			physicalRecord = FullRecordAccess.createRecord(vocID, type, value,
					this.locator.getTextCompressor());
			node = new FullNode(this.locator, childDeweyID, type, null, value, vocID);
		}

		// Update indexes
		notifyUpdate(ta, this.locator, ListenMode.INSERT, node);

		// Access index
		try {
			// Listeners have already seen the INSERT before the record reaches the document index.
			PageID rootPageID = this.locator.getRootPageID();
			IndexIterator iterator = fullStore.index.open(ta, rootPageID,
					SearchMode.GREATER_OR_EQUAL, childDeweyID.toBytes(), null, OpenMode.UPDATE);
			// Insert record
			iterator.insert(childDeweyID.toBytes(), physicalRecord);
			iterator.close();
			return node;
		}
		catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public FullNode insertSubtree(XTCtransaction ta, XTCdeweyID deweyID, SubtreeParser parser)
			throws DocumentException {
		// Runs the shared store path in bulk mode with secondary index listeners enabled.
		return store(ta, deweyID, parser, false, true);
	}

	@Override
	public Stream<? extends FullNode> getSubtreeInternal(XTCtransaction ta) throws DocumentException {
		// The scanner is opened with delete set to false.
		return this.createScanner(ta, this.locator, this.deweyID, this.deweyID, false);
	}

	@Override
	public String getNameInternal(XTCtransaction ta) throws DocumentException {
		return this.name;
	}

	@Override
	public String getValueInternal(XTCtransaction ta) throws DocumentException {
		// Concatenate the text values for types 3 and 0
		return (this.type != NODETYPE_DOCUMENT && this.type != NODETYPE_ELEMENT) ? this.value : this.getText(ta);
	}

	@Override
	public void setNameInternal(XTCtransaction ta, String name) throws OperationNotSupportedException, DocumentException {
		// Names of stored nodes cannot be changed.
		throw new OperationNotSupportedException();
	}

	@Override
	public void setValueInternal(XTCtransaction ta, String value)
			throws OperationNotSupportedException, DocumentException {
		if (this.type == NODETYPE_ELEMENT) {
			// the value of an element is the text below it: its children give way to one text node
			for (FullNode child = getFirstChild(ta); child != null; child = getFirstChild(ta))
				child.delete(ta);
			append(ta, NODETYPE_TEXT, value);
			return;
		}
		// Access index
		FullStore fullStore = this.locator.collection.store;
		PageID rootPageID = this.locator.getRootPageID();
		try {
			// The record is expected at exactly this node's key; GREATER_OR_EQUAL positions on it
			// when it exists.
			IndexIterator iterator = fullStore.index.open(ta, rootPageID,
					SearchMode.GREATER_OR_EQUAL, this.deweyID.toBytes(), null, OpenMode.UPDATE);
			byte[] oldPhysicalRecord = iterator.getValue();
			byte[] physicalRecord = null;
			// The vocabulary ID is kept from the stored record, so only the value changes.
			physicalRecord = FullRecordAccess.createRecord(
					FullRecordAccess.getVocID(oldPhysicalRecord), this.type, value,
					this.locator.getTextCompressor());
			// Update indexes
			FullNode old = this;
			// DELETE listeners must see the old value, so this runs before this.value is
			// overwritten. The INSERT after the update then sees the new value.
			notifyUpdate(ta, this.locator, ListenMode.DELETE, old);
			// If we are here, update the doc
			iterator.update(physicalRecord);
			this.value = value;
			// Update the hint page ID/LSN
			this.hintPageID = iterator.getCurrentPageID();
			this.hintPageLSN = iterator.getCurrentLSN();
			iterator.close();
			// Update indexes
			notifyUpdate(ta, this.locator, ListenMode.INSERT, this);
		}
		catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public boolean removeAttributeInternal(XTCtransaction ta, String name)
			throws OperationNotSupportedException, DocumentException {
		FullNode attribute = this.getAttribute(ta, name);
		if (attribute != null) {
			// Uses the general subtree deletion, so index listeners are told about the removal.
			attribute.deleteInternal(ta);
			return true;
		}
		return false;
	}

	@Override
	public FullNode setAttributeInternal(XTCtransaction ta, String name, String value)
			throws OperationNotSupportedException, DocumentException {
		FullStore fullStore = this.locator.collection.store;
		XTCdeweyID attributeDeweyID = null;
		boolean update = false;
		// Retrieve string ID from dictionary
		int vocID = this.locator.getDictionary().getVocabularyID(ta, name);
		// Create the new record
		byte[] physicalRecord = FullRecordAccess.createRecord(vocID, NODETYPE_ATTRIBUTE, value,
				this.locator.getTextCompressor());
		// Go to the attribute root
		try {
			IndexIterator iterator = fullStore.index.open(ta, this.locator.getRootPageID(),
					SearchMode.GREATER_OR_EQUAL, this.deweyID.getAttributeRootID().toBytes(), null, OpenMode.UPDATE);
			byte[] oldPhysicalRecord;
			XTCdeweyID currentDeweyID;
			// A null key means nothing lies at or after the attribute root. The node then has no
			// attributes, and the insert below uses the first attribute ID.
			if (iterator.getKey() != null) {
				do {
					currentDeweyID = new XTCdeweyID(this.deweyID.getDocID(), iterator.getKey());
					oldPhysicalRecord = iterator.getValue();
					// Finished going through the attribute nodes of this subtree
					if (!currentDeweyID.isAttributeOf(this.deweyID))
						break;
					// Remember the last attribute seen
					attributeDeweyID = currentDeweyID;
					// Names are compared by vocabulary ID rather than by string, since the new
					// record already carries the ID of the requested name.
					if (FullRecordAccess.getVocID(oldPhysicalRecord) == FullRecordAccess
							.getVocID(physicalRecord)) {
						// Attribute with specified name exists, Update!
						FullNode oldAttribute = this.locator.fromBytes(ta, attributeDeweyID, oldPhysicalRecord);
						// Update indexes
						notifyUpdate(ta, this.locator, ListenMode.DELETE, oldAttribute);
						// Only the DELETE for the old attribute is sent here. The INSERT for the
						// new value follows after the iterator is closed.
						update = true;
						// Break without changing the attributeDeweyID
						break;
					}
				} while (iterator.next());
			}
			// Update record
			if (update)
				iterator.update(physicalRecord);
			else {
				// There are no attribute found or the attribute with the specified name
				// does not exist, insert the new attribute right after the last one
				attributeDeweyID = (attributeDeweyID == null) ? this.deweyID
						.getNewAttributeID() : XTCdeweyID.newBetween(attributeDeweyID, null);
				// The new attribute gets an ID after the last attribute seen, so existing
				// attribute IDs are left as they are.
				iterator.insert(attributeDeweyID.toBytes(), physicalRecord);
			}
			iterator.close();
		}
		catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
		// Attribute created
		FullNode newNode = new FullNode(this.locator, attributeDeweyID, NODETYPE_ATTRIBUTE, name, value, vocID);
		// Update indexes
		notifyUpdate(ta, this.locator, ListenMode.INSERT, newNode);
		return newNode;
	}

	@Override
	// Deletion of the subtree rooted at this node
	public void deleteInternal(XTCtransaction ta) throws DocumentException {
		// Get listener for index updates
		List<SubtreeListener<? super FullNode>> listeners = this.getListener(ta,
				ListenMode.DELETE, this.locator);
		// Set up stream
		Stream<FullNode> scanner = this.createScanner(ta, this.locator, this.deweyID, this.deweyID, true);
		// Process update - the rest is done in the listeners
		StreamSubtreeProcessor<FullNode> parser = new StreamSubtreeProcessor<FullNode>(
				scanner, listeners.toArray(new SubtreeListener[listeners.size()]));
		parser.process(ta);
	}

	@Override
	public FullNode getAttributeInternal(XTCtransaction ta, String name) throws DocumentException {
		FullStore fullStore = this.locator.collection.store;
		XTCdeweyID attributeRootID = this.deweyID.getAttributeRootID();
		PageID rootPageID = this.locator.getRootPageID();
		try {
			IndexIterator iterator = fullStore.index.open(ta, rootPageID, SearchMode.LEAST_HAVING_PREFIX,
					attributeRootID.toBytes(), null, OpenMode.READ);
			// No key has the attribute-root prefix: the node has no attributes.
			if (iterator.getKey() == null) {
				iterator.close();
				return null;
			}
			byte[] record;
			XTCdeweyID currentDeweyID;
			do  {
				currentDeweyID = new XTCdeweyID(this.deweyID.getDocID(), iterator.getKey());
				if (!currentDeweyID.isAttributeOf(this.deweyID)) {
					iterator.close();
					return null; // No attribute with this name
				}
				record = iterator.getValue();
				FullNode attribute = this.locator.fromBytes(ta, currentDeweyID, record);
				// Matching here is by name string, so each attribute record is decoded in turn.
				if (attribute.getName(ta).equals(name)) {
					attribute.hintPageID = iterator.getCurrentPageID();
					attribute.hintPageLSN = iterator.getCurrentLSN();
					iterator.close();
					return attribute;
				}
			} while (iterator.next());
			iterator.close();
			return null;
		}
		catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public Stream<? extends FullNode> getAttributesInternal(XTCtransaction ta)
			throws OperationNotSupportedException, DocumentException {
		FullStore fullStore = this.locator.collection.store;
		PageID rootPageID = this.locator.getRootPageID();
		try {
			ArrayList<FullNode> attributes = new ArrayList<FullNode>();
			// Starts at this node's own key, using the stored hint as a starting point. Attributes
			// are collected until the first key that is not an attribute of this node.
			IndexIterator iterator = fullStore.index.open(ta, rootPageID, SearchMode.LEAST_HAVING_PREFIX,
					this.deweyID.toBytes(), null, OpenMode.READ, this.hintPageID, this.hintPageLSN);
			if (iterator.getKey() == null) {
				iterator.close();
				throw new DocumentException("No record found with key having %s as prefix.", this.deweyID);
			}
			XTCdeweyID currentDeweyID;

			byte[] record;
			// The first key found is never read, because next() runs before each read. The least
			// key with this prefix, normally this node's own record, is therefore skipped.
			while (iterator.next()) {
				currentDeweyID = new XTCdeweyID(this.deweyID.getDocID(), iterator.getKey());
				if (!currentDeweyID.isAttributeOf(this.deweyID)) {
					iterator.close();
					return new IteratorStream<FullNode>(attributes);
				}
				record = iterator.getValue();
				// Save hint pageID and LSN
				PageID hintPageID = iterator.getCurrentPageID();
				long hintPageLSN = iterator.getCurrentLSN();
				// Create node and set hints
				FullNode attribute = this.locator.fromBytes(ta, currentDeweyID, record);
				attribute.hintPageID = hintPageID;
				attribute.hintPageLSN = hintPageLSN;
				attributes.add(attribute);
			}
			iterator.close();
			return new IteratorStream<FullNode>(attributes);
		}
		catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public FullNode getFirstChildInternal(XTCtransaction ta) throws DocumentException {
		FullStore fullStore = this.locator.collection.store;
		XTCdeweyID attributeRootID = this.deweyID.getAttributeRootID();
		PageID rootPageID = this.locator.getRootPageID();
		try {
			// Element node - skip the attributes
			SearchMode searchMode = this.type == NODETYPE_ELEMENT ?
					SearchMode.GREATEST_HAVING_PREFIX_RIGHT : SearchMode.FIRST;
			// For elements the search starts just right of the last key under the attribute root,
			// which skips all attributes. The first descendant found after them is the first
			// child. Other types use FIRST and accept the key only if it is a descendant.
			IndexIterator iterator = fullStore.index.open(ta, rootPageID, searchMode,
					attributeRootID.toBytes(), null, OpenMode.READ, this.hintPageID, this.hintPageLSN);
			if (iterator.getKey() != null) {
				XTCdeweyID currentDeweyID = new XTCdeweyID(this.deweyID.getDocID(), iterator.getKey());
				// We found a child
				if (currentDeweyID.isDescendantOf(this.deweyID)) {
					byte[] record = iterator.getValue();
					// Save hint pageID and LSN
					PageID hintPageID = iterator.getCurrentPageID();
					long hintPageLSN = iterator.getCurrentLSN();
					iterator.close();
					// Instantiate node and set hints
					FullNode firstChild = this.locator.fromBytes(ta, currentDeweyID, record);
					firstChild.hintPageID = hintPageID;
					firstChild.hintPageLSN = hintPageLSN;
					return firstChild;
				}
			}
			iterator.close();
			return null;
		}
		catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public FullNode getLastChildInternal(XTCtransaction ta) throws DocumentException {
		FullStore fullStore = this.locator.collection.store;
		PageID rootPageID = this.locator.getRootPageID();
		try {
			// Element node
			SearchMode searchMode = this.type == NODETYPE_ELEMENT ? SearchMode.GREATEST_HAVING_PREFIX : SearchMode.LAST;
			IndexIterator iterator = fullStore.index.open(ta, rootPageID,
					searchMode, this.deweyID.toBytes(), null, OpenMode.READ, this.hintPageID, this.hintPageLSN);
			if (iterator.getKey() == null) {
				iterator.close();
				throw new DocumentException("No record found with key having %s as prefix.", this.deweyID);
			}
			// The greatest key under this node's prefix is its last descendant in document order,
			// and cutting it back to one level below this node gives the last child. For example,
			// if this node is 1.3 and the last key is 1.3.5.7.3, the last child is 1.3.5.
			XTCdeweyID currentDeweyID = new XTCdeweyID(this.deweyID.getDocID(), iterator.getKey());
			// Extract the last child
			XTCdeweyID lcDeweyID = currentDeweyID.getAncestorDeweyID(this.deweyID.getLevel() + 1);
			// Save hint pageID and LSN
			PageID hintPageID = iterator.getCurrentPageID();
			long hintPageLSN = iterator.getCurrentLSN();
			// If the only keys below this node are attributes, the cut ID is an attribute (or the
			// attribute root). If the only key is this node itself, the cut ID may be null. These
			// cases return null below.
			iterator.close();
			// Ensure child has appropriate level
			if (lcDeweyID == null || !lcDeweyID.isChildOf(this.deweyID) || lcDeweyID.isAttributeRoot()
					|| lcDeweyID.isAttribute())
				return null;
			// Position on the last child
			iterator = fullStore.index.open(ta, rootPageID, SearchMode.GREATER_OR_EQUAL,
					lcDeweyID.toBytes(), null, OpenMode.READ, hintPageID, hintPageLSN);
			// Retrieve record
			byte[] record = iterator.getValue();
			// Save hint pageID and LSN
			hintPageID = iterator.getCurrentPageID();
			hintPageLSN = iterator.getCurrentLSN();
			iterator.close();
			// Instantiate node and set hints
			FullNode lastChild = this.locator.fromBytes(ta, lcDeweyID, record);
			lastChild.hintPageID = hintPageID;
			lastChild.hintPageLSN = hintPageLSN;
			return lastChild;
		}
		catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	/**
	 * Attributes and document nodes have no next sibling and return null.
	 */
	@Override
	public FullNode getNextSiblingInternal(XTCtransaction ta) throws DocumentException {
		// Text, element, comment or processing instruction node
		if (this.type != NODETYPE_ATTRIBUTE && this.type != NODETYPE_DOCUMENT) {
			FullStore fullStore = this.locator.collection.store;
			PageID rootPageID = this.locator.getRootPageID();
			try {
				// Position next to this node (right)
				IndexIterator iterator = fullStore.index.open(ta, rootPageID,
						SearchMode.GREATEST_HAVING_PREFIX_RIGHT, this.deweyID.toBytes(), null, OpenMode.READ, this.hintPageID, this.hintPageLSN);
				// GREATEST_HAVING_PREFIX_RIGHT steps past this node's whole subtree, so the key
				// found is the next non-descendant in key order. It counts as the next sibling
				// only if it shares this node's parent.
				if (iterator.getKey() == null) {
				    iterator.close();
					return null;
                }
				XTCdeweyID currentDeweyID = new XTCdeweyID(this.deweyID.getDocID(), iterator.getKey());
				if (this.deweyID.isSiblingOf(currentDeweyID)) {
					byte[] record = iterator.getValue();
					// Save hint pageID and LSN
					PageID hintPageID = iterator.getCurrentPageID();
					long hintPageLSN = iterator.getCurrentLSN();
					iterator.close();
					// Instantiate node and set hints
					FullNode nextSibling = this.locator.fromBytes(ta, currentDeweyID, record);
					nextSibling.hintPageID = hintPageID;
					nextSibling.hintPageLSN = hintPageLSN;
					return nextSibling;
				}
				iterator.close();
				return null;
			}
			catch (IndexAccessException e) {
				throw new DocumentException(e);
			}
		}
		return null;
	}

	@Override
	public FullNode getParentInternal(XTCtransaction ta) throws DocumentException {
		FullNode localRoot;
		// A null parent ID means this node is at the top. The document root then reports the
		// document node as its parent, and any other node has none.
		XTCdeweyID parentDeweyID = this.deweyID.getParentDeweyID();
		if (parentDeweyID != null)
			localRoot = this.getNode(ta, parentDeweyID);
		else {
			if (this.isRoot()) // If this is the document root node, return the document node
				localRoot = this.locator.getDocumentNode(ta);
			else // Otherwise there is no parent
				localRoot = null;
		}
		return localRoot;
	}

	/**
	 * Attributes and document nodes have no previous sibling and return null.
	 */
	@Override
	public FullNode getPreviousSiblingInternal(XTCtransaction ta) throws DocumentException {
		// Text, element, comment or processing instruction node
		if (this.type != NODETYPE_ATTRIBUTE && this.type != NODETYPE_DOCUMENT) {
			FullStore fullStore = this.locator.collection.store;
			PageID rootPageID = this.locator.getRootPageID();
			try {
				// Position next to this node (left)
				IndexIterator iterator = fullStore.index.open(ta, rootPageID,
						SearchMode.LEAST_HAVING_PREFIX_LEFT, this.deweyID.toBytes(), null, OpenMode.READ, this.hintPageID, this.hintPageLSN);
				if (iterator.getKey() == null) {
                    iterator.close();
                    return null;
                }
				XTCdeweyID currentDeweyID = new XTCdeweyID(this.deweyID.getDocID(), iterator.getKey());
				XTCdeweyID psDeweyID = currentDeweyID.getAncestorDeweyID(this.deweyID.getLevel());
				// Save hint pageID and LSN
				PageID hintPageID = iterator.getCurrentPageID();
				long hintPageLSN = iterator.getCurrentLSN();
				iterator.close();
				// Position on the previous sibling
				if (psDeweyID == null || !psDeweyID.isSiblingOf(this.deweyID))
					return null;
				iterator = fullStore.index.open(ta, rootPageID, SearchMode.GREATER_OR_EQUAL,
						psDeweyID.toBytes(), null, OpenMode.READ, hintPageID, hintPageLSN);
				// Retrieve record
				byte[] record = iterator.getValue();
				// Save hint pageID and LSN
				hintPageID = iterator.getCurrentPageID();
				hintPageLSN = iterator.getCurrentLSN();
				iterator.close();
				// Instantiate node and set hints
				FullNode lastChild = this.locator.fromBytes(ta, psDeweyID, record);
				lastChild.hintPageID = hintPageID;
				lastChild.hintPageLSN = hintPageLSN;
				return lastChild;
			}
			catch (IndexAccessException e) {
				throw new DocumentException(e);
			}
		}
		return null;
	}

	/**
	 * Helper method to retrieve all subtree listener of indexes
	 *
	 * @param transaction The current transaction
	 * @param listenMode  The listen mode, e.g. delete
	 * @param locator     The locator
	 * @return A collection of subtree listener
	 * @throws DocumentException If an error occurs
	 */
	private List<SubtreeListener<? super FullNode>> getListener(XTCtransaction transaction,
			ListenMode listenMode, FullLocator locator) throws DocumentException {
		ArrayList<SubtreeListener<? super FullNode>> listeners = new ArrayList<SubtreeListener<? super FullNode>>();

		// The debug listener always comes first. The raw Collection cast passes the controller's
		// listeners through unchecked.
		listeners.add(new DebugListener());
		listeners.addAll((Collection) locator.collection.indexController
				.getIndexListener(transaction, listenMode));
		return listeners;
	}

	/**
	 * Notifies the index listeners about an update of a single node.
	 *
	 * @throws DocumentException If an error occurs
	 */
	private void notifyUpdate(XTCtransaction ta, FullLocator locator, ListenMode listenMode,
							  FullNode node) throws DocumentException {
		// The listener list is rebuilt on every call. Each listener gets a full begin/end bracket
		// for this single node, and an element is reported as a start/end pair with no children.
		// Types not listed here notify no listener.
		byte type = node.getType();
		if (type == NODETYPE_ELEMENT)
			for (SubtreeListener<? super FullNode> listener : this.getListener(ta, listenMode,
					locator)) {
				listener.begin(ta);
				listener.startElement(ta, node);
				listener.endElement(ta, node);
				listener.end(ta);
			}
		else if (type == NODETYPE_TEXT)
			for (SubtreeListener<? super FullNode> listener : this.getListener(ta, listenMode,
					locator)) {
				listener.begin(ta);
				listener.text(ta, node);
				listener.end(ta);
			}
		else if (type == NODETYPE_ATTRIBUTE)
			for (SubtreeListener<? super FullNode> listener : this.getListener(ta, listenMode,
					locator)) {
				listener.begin(ta);
				listener.attribute(ta, node);
				listener.end(ta);
			}
		else if (type == NODETYPE_COMMENT)
			for (SubtreeListener<? super FullNode> listener : this.getListener(ta, listenMode,
					locator)) {
				listener.begin(ta);
				listener.comment(ta, node);
				listener.end(ta);
			}
		else if (type == NODETYPE_PROC_INSTR)
			for (SubtreeListener<? super FullNode> listener : this.getListener(ta, listenMode,
					locator)) {
				listener.begin(ta);
				listener.processingInstruction(ta, node);
				listener.end(ta);
			}
	}

	/**
	 * Helper method to concatenate the values of all non-attribute descendants of this
	 * element node.
	 *
	 * @param ta The transaction to use
	 * @return The concatenated text
	 */
	private String getText(XTCtransaction ta) throws DocumentException {
		// Only elements and the document node are accepted; any other type raises an exception.
		if (this.type != NODETYPE_ELEMENT && this.type != NODETYPE_DOCUMENT)
			throw new DocumentException("Operation is only allowed for element and document nodes.");
		StringBuilder text = new StringBuilder();
		TextCompressor compressor = this.locator.getTextCompressor();
		try {
			FullStore store = this.locator.collection.store;
			// The document node has no attributes: its attribute root is the root element's ID.
			IndexIterator iterator = store.index.open(ta, this.locator.getRootPageID(),
					(this.type == NODETYPE_DOCUMENT) ? SearchMode.FIRST : SearchMode.GREATEST_HAVING_PREFIX_RIGHT,
					this.deweyID.getAttributeRootID().toBytes(), null, OpenMode.READ, this.hintPageID, this.hintPageLSN);
			XTCdeweyID currentDeweyID;
			byte[] record;
			String textValue;
			// Iteration starts right after the attribute-root keys, which skips this node's
			// attributes. isAttribute below also skips attributes of nested elements.
			if (iterator.getKey() != null) {
				do {
					currentDeweyID = new XTCdeweyID(this.deweyID.getDocID(), iterator.getKey());
					// We left the subtree of this node
					if (!currentDeweyID.isDescendantOf(this.deweyID))
						break;
					if (!currentDeweyID.isAttribute()) {
						record = iterator.getValue();
						// Records without a value, such as elements, add nothing; the rest are
						// appended in key order.
						textValue = FullRecordAccess.getValue(record, compressor);
						if (textValue != null)
							text.append(textValue);
					}
				} while (iterator.next());
			}
			iterator.close();
			return text.toString();
		}
		catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	/**
	 * Helper method to create a scanner over a subtree
	 *
	 * @param subtreeRootDeweyID The root of the subtree defined by the DeweyID
	 * @param startDeweyID       Not used by this scanner
	 */
	private Stream<FullNode> createScanner(XTCtransaction ta, FullLocator locator,
										   XTCdeweyID subtreeRootDeweyID, XTCdeweyID startDeweyID, boolean delete) throws DocumentException {
		// startDeweyID is not passed on, so scanning always starts at the subtree root.
		return new FullRecordScanner(ta, locator.collection.store.index,
				subtreeRootDeweyID, locator, delete);
	}

	/**
	 * Store the document into the record index and let the specified listener build up.
	 *
	 * @param rootDeweyID    The root ID in the index
	 * @param parser         The parser to read documents from
	 * @param exclusive      Use load mode instead of bulk mode
	 * @param updateIndexes  Should indexes be updated?
	 * @return The document
	 * @throws DocumentException Exception during parsing or IO issue during reading
	 */
	FullNode store(XTCtransaction ta, XTCdeweyID rootDeweyID, SubtreeParser parser,
				   boolean exclusive, boolean updateIndexes) throws DocumentException {
		// Open mode, either bulk or load
		OpenMode openMode = exclusive ? OpenMode.LOAD : OpenMode.BULK;
		// Assemble listeners for this storing process
		ArrayList<SubtreeListener<? super FullNode>> listener = new ArrayList<SubtreeListener<? super FullNode>>(
				5);
		// Statistics are gathered only when the root Dewey ID is at level 0 (a whole document).
		boolean collectStatistics = Config.getBoolean("xtc.server.metaData.statistics.index.auto")
				&& rootDeweyID.level == 0;
		// Listener order is debug first, then the document index listener, then the secondary
		// index listeners if requested, then statistics.
		listener.add(new DebugListener());
		listener.add(new DocumentIndexListener(this.locator.collection.store.index,
				ListenMode.INSERT, openMode, this.locator.collection, collectStatistics));
		if (updateIndexes)
			listener.addAll(this.getListener(ta, ListenMode.INSERT, this.locator));
		StatisticsContentHandler handler = null;
		// Statistics listener for this collection
		if (Config.getBoolean("xtc.server.metaData.statistics.document.auto")
				&& rootDeweyID.level == 0) {
			handler = new StatisticsContentHandler();
			listener.add(handler);
		}
		FullSubtreeHandler subtreeRecordHandler =
				new FullSubtreeHandler(ta, this, rootDeweyID, listener.toArray(new SubtreeListener[listener.size()]));
		parser.parse(ta, subtreeRecordHandler);
		// Update statistics
		if (Config.getBoolean("xtc.server.metaData.statistics.document.auto")
				&& rootDeweyID.level == 0) {
			DocumentStatistics statistics = this.locator.get(ta, DocumentStatistics.class);
			statistics.setSummary(ta, handler.getSummary());
			statistics.setContainerID(this.locator.getRootPageID().getContainerNo());

		}
		// The root is read back from the index after parsing, not built from the parse events.
		return this.getNode(ta, rootDeweyID);
	}

	/*****************************************************************************
	 * OBJECT METHODS
	 ****************************************************************************/

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FullNode) {
			FullNode other = (FullNode) obj;
			if (this.deweyID.equals(other.deweyID) && this.type == other.type
					&& this.vocID == other.vocID && (this.value == other.value || this.value != null
					&& this.value.equals(other.value))
					&& (this.name == other.name || this.name != null && this.name.equals(other.name)))
				return true;
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * The hash uses only the Dewey ID, which stays consistent with equals because equal nodes have
	 * equal Dewey IDs. The hint page and LSN take no part in either.
	 */
	@Override
	public int hashCode() {
		return this.deweyID.hashCode();
	}

	@Override
	public String toString() {
		return String.format(
				"%s(doc='%s', docID='%s', type='%s', name='%s', value='%s')",
				this.deweyID, this.locator.getName(), this.deweyID.getDocID(),
				this.type, this.name, this.value);
	}
}
