package xtc.server.accessSvc.elementless;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.log4j.Logger;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;

/**
 * Delivers the nodes of a subtree in document order: the nodes of the records, and before them
 * the elements above them that have no record of their own. In delete mode each record is removed
 * once it was read.
 */
class ElRecordScanner implements Stream<ElNode> {

	private static final Logger log = Logger.getLogger(ElRecordScanner.class);

	private final XTCtransaction transaction;
	private final ElNode subtreeRoot;
	private final byte[] prefix;
	private final boolean delete;
	private IndexIterator iterator;
	/** Whether the iterator stands on a record not read yet. */
	private boolean positioned = true;
	/** The elements delivered whose subtree may still hold records. */
	private final Deque<XTCdeweyID> open = new ArrayDeque<XTCdeweyID>();
	/** Nodes to deliver. */
	private final Deque<ElNode> pending = new ArrayDeque<ElNode>();

	ElRecordScanner(final XTCtransaction transaction, final ElNode subtreeRoot, final boolean delete)
			throws DocumentException {
		this.transaction = transaction;
		this.subtreeRoot = subtreeRoot;
		this.prefix = subtreeRoot.getDeweyID().toBytes();
		this.delete = delete;
		try {
			// The iterator starts on the least key that has the subtree root's DeweyID as prefix,
			// so it already stands on the first record. It is opened for update only in delete
			// mode.
			this.iterator = subtreeRoot.locator.collection.store.index.open(transaction, subtreeRoot.locator
					.getRootPageID(), SearchMode.LEAST_HAVING_PREFIX, prefix, null, delete ? OpenMode.UPDATE
					: OpenMode.READ);
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	/**
	 * Reads the next record and queues its node (and the elements above it).
	 */
	private boolean read() throws DocumentException {
		if (iterator == null)
			return false;
		try {
			// After open, or after a delete, the iterator already stands on the record to read.
			if (!positioned)
				iterator.next();
			positioned = false;
			final byte[] key = iterator.getKey();
			// The first key outside the prefix ends the subtree: the iterator is closed, and every
			// later call returns false.
			if (key == null || iterator.getKeyType().compareAsPrefix(prefix, key) != 0) {
				close();
				return false;
			}
			final byte[] record = iterator.getValue();
			final XTCdeweyID recordID = new XTCdeweyID(subtreeRoot.getDeweyID().getDocID(), key);
			if (delete) {
				// positioned is set because the next read takes the record the iterator stands on
				// after this delete.
				iterator.delete();
				positioned = true;
			}
			final boolean element = ElementlessRecordAccess.getType(record) == XTCnode.NODETYPE_ELEMENT;
			// Drops open elements the record is not below; the top that remains is its nearest
			// delivered ancestor, if any.
			while (!open.isEmpty() && !open.peek().isAncestorOf(recordID))
				open.pop();
			final XTCdeweyID root = subtreeRoot.getDeweyID();
			// Missing ancestors start one level below that ancestor, or at the subtree root's own
			// level, so a root without a record is delivered first.
			int level = open.isEmpty() ? Math.max(root.level, 0) : open.peek().level + 1;
			// For a document subtree, ancestors are built from level 0.
			if (open.isEmpty() && subtreeRoot.getType() == XTCnode.NODETYPE_DOCUMENT)
				level = 0;
			for (; level < recordID.level; level++) {
				final XTCdeweyID ancestor = recordID.getAncestorDeweyID(level);
				// Stops at the record itself and never delivers an attribute root as an element.
				if (ancestor == null || ancestor.equals(recordID) || ancestor.isAttributeRoot())
					break;
				pending.add(subtreeRoot.nodeFor(transaction, ancestor, recordID, record));
				open.push(ancestor);
			}
			final ElNode node = subtreeRoot.locator.fromBytes(transaction, recordID, record);
			pending.add(node);
			// Pushed so that later records below it find it as a delivered ancestor.
			if (element)
				open.push(recordID);
			return true;
		} catch (final IndexAccessException e) {
			// The iterator is closed before the error is rethrown.
			close();
			throw new DocumentException(e);
		}
	}

	@Override
	public boolean hasNext() throws DocumentException {
		// Loops until a read queues a node or the subtree is exhausted.
		while (pending.isEmpty()) {
			if (!read())
				return false;
		}
		return true;
	}

	@Override
	public ElNode next() throws DocumentException {
		if (!hasNext())
			throw new DocumentException("No more nodes left.");
		return pending.poll();
	}

	@Override
	public void close() {
		if (iterator != null) {
			try {
				iterator.close();
			} catch (final IndexAccessException e) {
				// Errors are logged, not thrown, so close can run inside read's error handling.
				log.error(e);
			}
			iterator = null;
		}
	}
}
