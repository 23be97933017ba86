/*
 * Abstract base for stored nodes that a transaction reads and changes: each public operation takes
 * node locks and, for serializable transactions, edge locks, and only then calls the matching
 * abstract Internal method or storage hook of the subclass. Navigation reads the neighbour first
 * and then locks the node it found, while name, value, attribute and subtree reads lock this node
 * before reading. Inserts first compute a fresh ID between the neighbours with
 * XTCdeweyID.newBetween, locking the edges and the new ID on the way, and then hand that ID to
 * insertRecord or insertSubtree. Identity, relation tests and ordering use only the ID and type,
 * with no locks and no store access.
 */
package xtc.server.nodeSvc;

import xtc.server.accessSvc.record.ChildrenStream;
import xtc.server.accessSvc.record.RecordLocator;
import xtc.server.nodeSvc.parser.StreamSubtreeParser;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.nodeSvc.stream.IteratorStream;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.nodeSvc.stream.TransformerStream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.LockClass;
import xtc.server.taSvc.locking.LockException;
import xtc.server.taSvc.locking.services.Edge;
import xtc.server.taSvc.locking.services.EdgeLockService;
import xtc.server.taSvc.locking.services.NodeLockService;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalAbstractItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * A stored node that is accessed within a transaction. The public operations lock the nodes
 * (and, for serializable transactions, the edges between them) with the lock services of the
 * store and then call the storage specific *Internal methods of the subclass.
 * <p>
 * Reaching a node or its name locks the node shared, reading its value, attributes or subtree
 * locks its subtree shared, changing a node locks its subtree exclusively; how long a lock is kept
 * follows the isolation level of the transaction (a SHORT read lock goes when the read is done).
 * 
 * @param <E> the concrete node class
 */
public abstract class TXNode<E extends TXNode<E>> extends PalAbstractItem implements XTCnode<E> {

	private static final long serialVersionUID = 23L;

	/** The ID of this node. */
	protected final XTCdeweyID deweyID;

	/** The type of this node, see {@link XTCnode}. */
	protected final byte type;

	/**
	 * ID and type never change after construction; equals uses both of them, and hashCode uses
	 * only the ID.
	 */
	public TXNode(final XTCdeweyID deweyID, final byte type) {
		this.deweyID = deweyID;
		this.type = type;
	}

	// ------------------------------------------------------------------
	// storage specific part
	// ------------------------------------------------------------------

	@Override
	public abstract RecordLocator<E> getLocator();

	/** @return the edge lock service of the store (may be null: no edge locks) */
	public abstract EdgeLockService getEls();

	/** @return the node lock service of the store (may be null: no node locks) */
	public abstract NodeLockService<?> getNls();

	/**
	 * getNode takes a shared node lock on the requested ID before calling this and releases it
	 * afterwards when the lock class is SHORT.
	 */
	protected abstract E getNodeInternal(XTCtransaction transaction, XTCdeweyID deweyID)
			throws DocumentException;

	/**
	 * The result of this and the next four navigation hooks goes through locked, so the returned
	 * node is locked only after it was read; a null result takes no lock.
	 */
	protected abstract E getParentInternal(XTCtransaction transaction) throws DocumentException;

	protected abstract E getFirstChildInternal(XTCtransaction transaction) throws DocumentException;

	protected abstract E getLastChildInternal(XTCtransaction transaction) throws DocumentException;

	protected abstract E getNextSiblingInternal(XTCtransaction transaction) throws DocumentException;

	protected abstract E getPreviousSiblingInternal(XTCtransaction transaction)
			throws DocumentException;

	/**
	 * Called by getSubtree under a shared tree lock on this node; with SHORT locks the returned
	 * stream is wrapped so that the lock is released on close.
	 */
	protected abstract Stream<? extends E> getSubtreeInternal(XTCtransaction transaction)
			throws DocumentException;

	protected abstract String getNameInternal(XTCtransaction transaction) throws DocumentException;

	protected abstract String getValueInternal(XTCtransaction transaction) throws DocumentException;

	protected abstract void setNameInternal(XTCtransaction transaction, String name)
			throws OperationNotSupportedException, DocumentException;

	protected abstract void setValueInternal(XTCtransaction transaction, String value)
			throws OperationNotSupportedException, DocumentException;

	/**
	 * Called only for elements, under a shared tree lock on this node.
	 */
	protected abstract E getAttributeInternal(XTCtransaction transaction, String name)
			throws DocumentException;

	protected abstract Stream<? extends E> getAttributesInternal(XTCtransaction transaction)
			throws OperationNotSupportedException, DocumentException;

	/**
	 * This and removeAttributeInternal are called only for elements, after the attribute root ID
	 * is locked exclusively.
	 */
	protected abstract E setAttributeInternal(XTCtransaction transaction, String name, String value)
			throws OperationNotSupportedException, DocumentException;

	protected abstract boolean removeAttributeInternal(XTCtransaction transaction, String name)
			throws OperationNotSupportedException, DocumentException;

	/**
	 * Stores a single new node (element: value is the name) under the given ID.
	 */
	protected abstract E insertRecord(XTCtransaction transaction, XTCdeweyID deweyID, byte type,
			String value) throws OperationNotSupportedException, DocumentException;

	/**
	 * Stores the subtree of the parser with its root under the given ID.
	 */
	protected abstract E insertSubtree(XTCtransaction transaction, XTCdeweyID deweyID,
			SubtreeParser parser) throws OperationNotSupportedException, DocumentException;

	/**
	 * Deletes this node with its subtree.
	 */
	protected abstract void deleteInternal(XTCtransaction transaction) throws DocumentException;

	// ------------------------------------------------------------------
	// locking
	// ------------------------------------------------------------------

	private LockClass lockClass(final XTCtransaction transaction, final boolean write) {
		// With no transaction or no isolation level, every lock method below finds NONE and does
		// nothing.
		if (transaction == null || transaction.getIsolationLevel() == null)
			return LockClass.NONE;
		// The isolation level chooses the lock class separately for reads and writes.
		return transaction.getIsolationLevel().lockClass(write);
	}

	/**
	 * Locks the subtree of the given node shared.
	 */
	protected void lockShared(final XTCtransaction transaction, final XTCdeweyID deweyID)
			throws DocumentException {
		// true selects a tree lock, so descendants are covered as well as the node.
		lockShared(transaction, deweyID, true);
	}

	/**
	 * Locks the given node shared: with its subtree, or else by itself down to the lock depth of
	 * the transaction.
	 */
	private void lockShared(final XTCtransaction transaction, final XTCdeweyID deweyID, final boolean subtree)
			throws DocumentException {
		final NodeLockService<?> nls = getNls();
		final LockClass lockClass = lockClass(transaction, false);
		// A missing lock service, lock class NONE or a null ID each make this a no-op.
		if (nls == null || lockClass == LockClass.NONE || deweyID == null)
			return;
		try {
			// A node lock covers only this node, not its descendants.
			if (subtree)
				nls.lockTreeShared(transaction, deweyID, lockClass, false);
			else
				nls.lockNodeShared(transaction, deweyID, lockClass, false);
		} catch (final LockException e) {
			// Lock failures reach callers only as DocumentException.
			throw new DocumentException(e);
		}
	}

	/**
	 * Releases the shared lock of the given node once the read is done, if its class is SHORT.
	 */
	private void unlockShared(final XTCtransaction transaction, final XTCdeweyID deweyID) throws DocumentException {
		final NodeLockService<?> nls = getNls();
		// Only SHORT read locks are released here; locks of any other class are not released in
		// this class.
		if (nls == null || lockClass(transaction, false) != LockClass.SHORT || deweyID == null)
			return;
		try {
			// unlockTree is used for both node and tree locks taken by lockShared.
			nls.unlockTree(transaction, deweyID);
		} catch (final LockException e) {
			throw new DocumentException(e);
		}
	}

	/**
	 * Locks the subtree of the given node exclusively.
	 */
	protected void lockExclusive(final XTCtransaction transaction, final XTCdeweyID deweyID)
			throws DocumentException {
		final NodeLockService<?> nls = getNls();
		final LockClass lockClass = lockClass(transaction, true);
		// Same skip rules as lockShared, but with the write lock class of the isolation level.
		if (nls == null || lockClass == LockClass.NONE || deweyID == null)
			return;
		try {
			// Exclusive locks are never released in this class.
			nls.lockTreeExclusive(transaction, deweyID, lockClass, false);
		} catch (final LockException e) {
			throw new DocumentException(e);
		}
	}

	/**
	 * Locks an edge of the given node against phantoms (serializable transactions only).
	 */
	protected void lockEdge(final XTCtransaction transaction, final XTCdeweyID deweyID, final Edge edge,
			final boolean write) throws DocumentException {
		final EdgeLockService els = getEls();
		// Edge locks are taken only for SERIALIZABLE transactions; every other level skips them.
		if (els == null || deweyID == null || transaction == null
				|| transaction.getIsolationLevel() != xtc.server.taSvc.IsolationLevel.SERIALIZABLE)
			return;
		try {
			// Writers lock the edge exclusively so that a serializable reader of the same edge is
			// kept from seeing the structure change.
			if (write)
				els.lockEdgeExclusive(transaction, deweyID, edge);
			else
				els.lockEdgeShared(transaction, deweyID, edge);
		} catch (final LockException e) {
			throw new DocumentException(e);
		}
	}

	/**
	 * Locks a node returned by navigation by itself (no tree lock) and at once releases it again
	 * for SHORT reads; null passes through without any locking.
	 */
	private E locked(final XTCtransaction transaction, final E node) throws DocumentException {
		if (node != null) {
			lockShared(transaction, node.deweyID, false);
			unlockShared(transaction, node.deweyID);
		}
		return node;
	}

	// ------------------------------------------------------------------
	// identity and relations
	// ------------------------------------------------------------------

	@Override
	public XTCdeweyID getDeweyID() {
		return this.deweyID;
	}

	@Override
	public byte getType() {
		return this.type;
	}

	/**
	 * True only at level 0 for a non-document node, e.g. the ID with the single division 1.
	 */
	@Override
	public boolean isRoot() {
		return type != NODETYPE_DOCUMENT && deweyID.level == 0 && !deweyID.isDocument();
	}

	@Override
	public boolean isAncestorOf(final PalNode<?> node) {
		// Relation tests compare IDs only; they take no locks and do not check that either node
		// still exists.
		return deweyID.isAncestorOf(node.getDeweyID());
	}

	@Override
	public boolean isAncestorOrSelfOf(final PalNode<?> node) {
		return deweyID.isAncestorOrSelfOf(node.getDeweyID());
	}

	@Override
	public boolean isAttributeOf(final PalNode<?> node) {
		return type == NODETYPE_ATTRIBUTE && deweyID.isAttributeOf(node.getDeweyID());
	}

	@Override
	public boolean isChildOf(final PalNode<?> node) {
		return deweyID.isChildOf(node.getDeweyID());
	}

	@Override
	public boolean isDescendantOf(final PalNode<?> node) {
		return deweyID.isDescendantOf(node.getDeweyID());
	}

	@Override
	public boolean isDescendantOrSelfOf(final PalNode<?> node) {
		return deweyID.isDescendantOrSelfOf(node.getDeweyID());
	}

	@Override
	public boolean isDocumentOf(final PalNode<?> node) {
		final XTCdeweyID other = node.getDeweyID();
		// True for any node whose ID has the same document ID, including this document node
		// itself; false if either document ID is null.
		return type == NODETYPE_DOCUMENT && other != null && deweyID.docID != null
				&& deweyID.docID.equals(other.docID);
	}

	@Override
	public boolean isFollowingOf(final PalNode<?> node) {
		return deweyID.isFollowingOf(node.getDeweyID());
	}

	@Override
	public boolean isFollowingSiblingOf(final PalNode<?> node) {
		return deweyID.isFollowingSiblingOf(node.getDeweyID());
	}

	@Override
	public boolean isPrecedingOf(final PalNode<?> node) {
		return deweyID.isPrecedingOf(node.getDeweyID());
	}

	@Override
	public boolean isPrecedingSiblingOf(final PalNode<?> node) {
		return deweyID.isPrecedingSiblingOf(node.getDeweyID());
	}

	// ------------------------------------------------------------------
	// content
	// ------------------------------------------------------------------

	@Override
	public String getName(final XTCtransaction transaction) throws DocumentException {
		// A name read locks only the node itself, not its subtree.
		lockShared(transaction, deweyID, false);
		final String name = getNameInternal(transaction);
		unlockShared(transaction, deweyID);
		return name;
	}

	@Override
	public String getValue(final XTCtransaction transaction) throws DocumentException {
		// A value read locks the whole subtree with the tree lock.
		lockShared(transaction, deweyID);
		final String value = getValueInternal(transaction);
		unlockShared(transaction, deweyID);
		return value;
	}

	@Override
	public void setName(final XTCtransaction transaction, final String name)
			throws OperationNotSupportedException, DocumentException {
		// The exclusive lock comes before the change and is held on past this call.
		lockExclusive(transaction, deweyID);
		setNameInternal(transaction, name);
	}

	@Override
	public void setValue(final XTCtransaction transaction, final String value)
			throws OperationNotSupportedException, DocumentException {
		lockExclusive(transaction, deweyID);
		setValueInternal(transaction, value);
	}

	// ------------------------------------------------------------------
	// navigation
	// ------------------------------------------------------------------

	@Override
	public E getNode(final XTCtransaction transaction, final XTCdeweyID deweyID) throws DocumentException {
		// Unlike the navigation methods, the requested ID is locked before the lookup.
		lockShared(transaction, deweyID, false);
		final E node = getNodeInternal(transaction, deweyID);
		unlockShared(transaction, deweyID);
		return node;
	}

	@Override
	public E getParent(final XTCtransaction transaction) throws DocumentException {
		// No edge lock is taken for the parent, only the node lock on the result.
		return locked(transaction, getParentInternal(transaction));
	}

	@Override
	public E getFirstChild(final XTCtransaction transaction) throws DocumentException {
		// The edge is locked before it is read, so a serializable reader holds it while the child
		// is fetched.
		lockEdge(transaction, deweyID, Edge.FIRST_CHILD, false);
		return locked(transaction, getFirstChildInternal(transaction));
	}

	@Override
	public E getLastChild(final XTCtransaction transaction) throws DocumentException {
		lockEdge(transaction, deweyID, Edge.LAST_CHILD, false);
		return locked(transaction, getLastChildInternal(transaction));
	}

	@Override
	public E getNextSibling(final XTCtransaction transaction) throws DocumentException {
		lockEdge(transaction, deweyID, Edge.NEXT_SIBLING, false);
		return locked(transaction, getNextSiblingInternal(transaction));
	}

	@Override
	public E getPreviousSibling(final XTCtransaction transaction) throws DocumentException {
		lockEdge(transaction, deweyID, Edge.PREV_SIBLING, false);
		return locked(transaction, getPreviousSiblingInternal(transaction));
	}

	@Override
	public Stream<? extends E> getChildren(final XTCtransaction transaction) throws DocumentException {
		// Starts from getFirstChild, so the first-child edge and the first child are locked as in
		// getFirstChild.
		return new ChildrenStream<E>(transaction, getFirstChild(transaction));
	}

	@Override
	@SuppressWarnings("unchecked")
	public Stream<? extends E> getSubtree(final XTCtransaction transaction) throws DocumentException {
		lockShared(transaction, deweyID);
		// Locks of any class other than SHORT stay in place, so the raw stream is returned
		// unchanged.
		if (lockClass(transaction, false) != LockClass.SHORT)
			return getSubtreeInternal(transaction);
		// the read is done when the stream is closed
		return new TransformerStream<E, E>((Stream<E>) getSubtreeInternal(transaction)) {
			@Override
			protected E transform(final E input) {
				return input;
			}

			@Override
			public void close() {
				// The stream is closed first and the shared tree lock is released after it.
				super.close();
				try {
					unlockShared(transaction, deweyID);
				} catch (final DocumentException e) {
					// close cannot throw the checked DocumentException, so an unlock failure
					// surfaces as an unchecked exception.
					throw new RuntimeException(e);
				}
			}
		};
	}

	// ------------------------------------------------------------------
	// attributes
	// ------------------------------------------------------------------

	@Override
	public E getAttribute(final XTCtransaction transaction, final String name) throws DocumentException {
		// Non-elements return null at once, without taking any lock.
		if (type != NODETYPE_ELEMENT)
			return null;
		lockShared(transaction, deweyID);
		final E attribute = getAttributeInternal(transaction, name);
		unlockShared(transaction, deweyID);
		return attribute;
	}

	@Override
	public String getAttributeValue(final XTCtransaction transaction, final String name)
			throws DocumentException {
		final E attribute = getAttribute(transaction, name);
		// getValue locks the attribute's own subtree as a second read.
		return (attribute != null) ? attribute.getValue(transaction) : null;
	}

	@Override
	public Stream<? extends E> getAttributes(final XTCtransaction transaction) throws DocumentException {
		// the attribute axis of any other node is empty (as getAttribute gives null)
		if (type != NODETYPE_ELEMENT)
			return new IteratorStream<E>(java.util.Collections.<E> emptyList());
		lockShared(transaction, deweyID);
		final Stream<? extends E> attributes = getAttributesInternal(transaction);
		// Unlike getSubtree, a SHORT lock is released here as soon as the stream has been
		// obtained.
		unlockShared(transaction, deweyID);
		return attributes;
	}

	@Override
	public E setAttribute(final XTCtransaction transaction, final String name, final String value)
			throws OperationNotSupportedException, DocumentException {
		if (type != NODETYPE_ELEMENT)
			throw new OperationNotSupportedException("Only elements have attributes.");
		// The attribute root ID is locked, e.g. element 1.3 locks 1.3.1, which covers all its
		// attributes but not its child nodes.
		lockExclusive(transaction, deweyID.getAttributeRootID());
		return setAttributeInternal(transaction, name, value);
	}

	/**
	 * Removes the attribute with the given name.
	 * 
	 * @return whether there was such an attribute
	 */
	public boolean removeAttribute(final XTCtransaction transaction, final String name)
			throws OperationNotSupportedException, DocumentException {
		if (type != NODETYPE_ELEMENT)
			throw new OperationNotSupportedException("Only elements have attributes.");
		// Same lock as setAttribute, so adding and removing attributes of one element exclude each
		// other.
		lockExclusive(transaction, deweyID.getAttributeRootID());
		return removeAttributeInternal(transaction, name);
	}

	// ------------------------------------------------------------------
	// updates
	// ------------------------------------------------------------------

	private void checkContainer() throws OperationNotSupportedException {
		// Only elements and documents can take children.
		if (type != NODETYPE_ELEMENT && type != NODETYPE_DOCUMENT)
			throw new OperationNotSupportedException("Nodes of type %s have no children.", type);
	}

	/**
	 * The ID of a new last child; locks the edge to the last child.
	 */
	private XTCdeweyID newLastChildID(final XTCtransaction transaction) throws DocumentException {
		checkContainer();
		// The last-child edge is locked before the last child is read, so two serializable appends
		// under the same parent cannot both see the same last child.
		lockEdge(transaction, deweyID, Edge.LAST_CHILD, true);
		final E lastChild = getLastChildInternal(transaction);
		// With no children, element 1.3 gets 1.3.3 and the document node (no divisions) gets the
		// root ID 1; after last child 1.3.5 the odd value grows by 2, giving 1.3.7.
		final XTCdeweyID childID = (lastChild == null) ? deweyID.getNewChildID()
				: XTCdeweyID.newBetween(lastChild.deweyID, null);
		// The old last child gains a next sibling, so its next-sibling edge is locked as well.
		if (lastChild != null)
			lockEdge(transaction, lastChild.deweyID, Edge.NEXT_SIBLING, true);
		// The new ID is locked exclusively before any record for it is stored.
		lockExclusive(transaction, childID);
		return childID;
	}

	/**
	 * The ID of a new previous sibling; locks the edges between.
	 */
	private XTCdeweyID newPreviousSiblingID(final XTCtransaction transaction) throws DocumentException {
		// Root, document and attribute nodes cannot get siblings through this method.
		if (isRoot() || type == NODETYPE_DOCUMENT || type == NODETYPE_ATTRIBUTE)
			throw new OperationNotSupportedException("Nodes of type %s have no siblings.", type);
		lockEdge(transaction, deweyID, Edge.PREV_SIBLING, true);
		final E previous = getPreviousSiblingInternal(transaction);
		if (previous != null)
			lockEdge(transaction, previous.deweyID, Edge.NEXT_SIBLING, true);
		final XTCdeweyID siblingID = XTCdeweyID.newBetween((previous != null) ? previous.deweyID : null,
				deweyID);
		lockExclusive(transaction, siblingID);
		return siblingID;
	}

	/**
	 * The ID of a new next sibling; locks the edges between.
	 */
	private XTCdeweyID newNextSiblingID(final XTCtransaction transaction) throws DocumentException {
		if (isRoot() || type == NODETYPE_DOCUMENT || type == NODETYPE_ATTRIBUTE)
			throw new OperationNotSupportedException("Nodes of type %s have no siblings.", type);
		lockEdge(transaction, deweyID, Edge.NEXT_SIBLING, true);
		final E next = getNextSiblingInternal(transaction);
		// The following sibling's previous-sibling edge changes too, so it is locked alongside
		// ours.
		if (next != null)
			lockEdge(transaction, next.deweyID, Edge.PREV_SIBLING, true);
		final XTCdeweyID siblingID = XTCdeweyID.newBetween(deweyID, (next != null) ? next.deweyID : null);
		lockExclusive(transaction, siblingID);
		return siblingID;
	}

	@Override
	public E append(final XTCtransaction transaction, final byte type, final String value)
			throws OperationNotSupportedException, DocumentException {
		// The ID is computed and locked before insertRecord stores the node.
		return insertRecord(transaction, newLastChildID(transaction), type, value);
	}

	@Override
	public E append(final XTCtransaction transaction, final SubtreeParser parser)
			throws OperationNotSupportedException, DocumentException {
		return insertSubtree(transaction, newLastChildID(transaction), parser);
	}

	@Override
	public E append(final XTCtransaction transaction, final PalNode<?> node)
			throws OperationNotSupportedException, DocumentException {
		// The source subtree is read through getSubtree, so it is locked shared while it is copied
		// below this node.
		return append(transaction, new StreamSubtreeParser(node.getSubtree(transaction)));
	}

	@Override
	public E insertBefore(final XTCtransaction transaction, final byte type, final String value)
			throws OperationNotSupportedException, DocumentException {
		// Same as append but with an ID before this node.
		return insertRecord(transaction, newPreviousSiblingID(transaction), type, value);
	}

	/**
	 * Inserts the subtree delivered by the parser as previous sibling.
	 */
	public E insertBefore(final XTCtransaction transaction, final SubtreeParser parser)
			throws OperationNotSupportedException, DocumentException {
		return insertSubtree(transaction, newPreviousSiblingID(transaction), parser);
	}

	/**
	 * Inserts a new next sibling of the given type and value (name for elements).
	 */
	public E insertAfter(final XTCtransaction transaction, final byte type, final String value)
			throws OperationNotSupportedException, DocumentException {
		// Same as append but with an ID after this node.
		return insertRecord(transaction, newNextSiblingID(transaction), type, value);
	}

	@Override
	public E insertAfter(final XTCtransaction transaction, final SubtreeParser parser)
			throws OperationNotSupportedException, DocumentException {
		return insertSubtree(transaction, newNextSiblingID(transaction), parser);
	}

	@Override
	public void delete(final XTCtransaction transaction) throws DocumentException {
		// A document node cannot be deleted; attributes are not linked by sibling edges, so those
		// locks are skipped for them.
		if (type == NODETYPE_DOCUMENT)
			throw new OperationNotSupportedException("A document node cannot be deleted.");
		if (type != NODETYPE_ATTRIBUTE) {
			lockEdge(transaction, deweyID, Edge.PREV_SIBLING, true);
			lockEdge(transaction, deweyID, Edge.NEXT_SIBLING, true);
		}
		// The subtree is locked exclusively last, after the edge locks, and then removed.
		lockExclusive(transaction, deweyID);
		deleteInternal(transaction);
	}

	// ------------------------------------------------------------------
	// item
	// ------------------------------------------------------------------

	@Override
	public boolean booleanValue() throws PalException {
		// the effective boolean value of a node is true
		return true;
	}

	/**
	 * Nodes compare in document order.
	 */
	@Override
	public int compareTo(final PalItem other) throws PalException {
		// Only nodes can be compared; the order is that of their IDs, by document first and then
		// by divisions.
		if (!(other instanceof PalNode<?>))
			throw new PalException("A node cannot be compared with " + other);
		return deweyID.compareTo(((PalNode<?>) other).getDeweyID());
	}

	@Override
	public boolean equals(final PalTuple other) throws PalException {
		// Delegates to equals(Object), so a tuple equals a node only when it is a TXNode with the
		// same ID and type.
		return equals((Object) other);
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof TXNode<?>))
			return false;
		final TXNode<?> other = (TXNode<?>) obj;
		// Nodes of different subclasses are equal when ID and type match.
		return deweyID.equals(other.deweyID) && type == other.type;
	}

	@Override
	public int hashCode() {
		return deweyID.hashCode();
	}

	@Override
	public String toString() {
		// Prints the type as its numeric byte value.
		return String.format("%s(type='%s')", deweyID, type);
	}
}
