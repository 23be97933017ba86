package xtc.server.taSvc.locking.services;

import java.util.ArrayList;
import java.util.List;

import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTClock;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.LockClass;
import xtc.server.taSvc.locking.LockException;
import xtc.server.taSvc.locking.LockName;
import xtc.server.taSvc.locking.protocol.EdgeLockProtocol;
import xtc.server.taSvc.locking.protocol.LockMode;
import xtc.server.taSvc.locking.protocol.RUX;
import xtc.server.taSvc.locking.protocol.RUXEdgeLockProtocol;
import xtc.server.taSvc.locking.protocol.URIX;
import xtc.server.taSvc.locking.table.TreeLockNameFactory;

/**
 * Node locks after the {@link URIX} tree protocol and edge locks after {@link RUX}, each in a lock
 * table of its own. A node lock first takes the intention locks that its mode requires on all
 * ancestors, top down. A node below the transaction's lock depth is locked through its ancestor at
 * that depth (at -1, the document node). Shared and update edge locks guard against phantoms and
 * are taken only at SERIALIZABLE; exclusive edge locks are taken at every level that locks writes.
 */
public class MetaLockServiceImpl implements MetaLockService<URIX.Mode> {

	private final String name;

	protected final GenericLockServiceImpl<URIX.Mode> nodeLocks;

	private final EdgeLocks<?> edgeLocks;

	public MetaLockServiceImpl() {
		// Node and edge locks live in separate tables, so a node lock never conflicts with an edge
		// lock.
		this(MetaLockServiceImpl.class.getSimpleName(), new GenericLockServiceImpl<URIX.Mode>("node"),
				new GenericLockServiceImpl<RUX.Mode>("edge"), new RUXEdgeLockProtocol());
	}

	/**
	 * The same service may be passed for nodes and edges; getLocks and listLocks then list it only
	 * once.
	 */
	protected <E extends LockMode<E>> MetaLockServiceImpl(String name, GenericLockServiceImpl<URIX.Mode> nodeLocks,
			GenericLockServiceImpl<E> edgeLocks, EdgeLockProtocol<E> edgeProtocol) {
		this.name = name;
		this.nodeLocks = nodeLocks;
		this.edgeLocks = new EdgeLocks<E>(edgeLocks, edgeProtocol);
	}

	/**
	 * Edge lock table together with the protocol that names its shared, update and exclusive
	 * modes.
	 */
	private static final class EdgeLocks<E extends LockMode<E>> {
		final GenericLockServiceImpl<E> service;
		final EdgeLockProtocol<E> protocol;

		EdgeLocks(GenericLockServiceImpl<E> service, EdgeLockProtocol<E> protocol) {
			this.service = service;
			this.protocol = protocol;
		}

		void lock(XTCtransaction transaction, LockName name, char kind) throws LockException {
			IsolationLevel level = transaction.getIsolationLevel();
			// X edge locks are requested at every isolation level.
			if (kind == 'X') {
				service.request(transaction, name, level.lockClass(true), protocol.getEdgeExclusiveMode(), true);
			} else if (level == IsolationLevel.SERIALIZABLE) {
				// Any kind other than 'U' takes the shared mode.
				E mode = (kind == 'U') ? protocol.getEdgeUpdateMode() : protocol.getEdgeSharedMode();
				service.request(transaction, name, level.lockClass(false), mode, true);
			}
		}
	}

	/**
	 * Lock names of a node and its ancestors, honouring the transaction's lock depth. Level 0 is
	 * the document node (tree level -1), level 1 the root element, and so on.
	 */
	private static final class NodeLockNames implements TreeLockNameFactory {
		private final XTCdeweyID deweyID;
		private final int targetLevel;

		NodeLockNames(XTCtransaction transaction, XTCdeweyID deweyID) {
			this.deweyID = deweyID;
			int lockDepth = transaction.getLockDepth();
			// For example, with lock depth 2 a node at tree level 4 gets target level 3, its
			// ancestor at tree level 2. With depth -1 the target is 0, the document node.
			int level = (deweyID.getLevel() > lockDepth) ? lockDepth : deweyID.getLevel();
			this.targetLevel = level + 1;
		}

		public int getTargetLevel() {
			return targetLevel;
		}

		public LockName getLockName(int level) {
			XTCdeweyID id;
			// This is tested before level 0, so a node at tree level -1 is named by its own id.
			if (level == deweyID.getLevel() + 1)
				id = deweyID;
			else if (level == 0)
				id = new XTCdeweyID(deweyID.getDocID(), new int[0]);
			else
				id = deweyID.getAncestorDeweyID(level - 1);
			return new LockName(id.toString());
		}
	}

	private static LockName edgeName(XTCdeweyID context, String edgeName) {
		// '#' separates the node id from the edge name, as in "<node id>#FIRST_CHILD".
		return new LockName(context + "#" + edgeName);
	}

	@Override
	public void lockTreeShared(XTCtransaction transaction, XTCdeweyID deweyID, LockClass lockClass, boolean conditional)
			throws LockException {
		// conditional means do not wait, so wait is its negation.
		nodeLocks.request(transaction, new NodeLockNames(transaction, deweyID), lockClass, URIX.Mode.R, !conditional);
	}

	/**
	 * A node down to the lock depth is locked IR, which keeps X off the node but lets others lock
	 * below it; a node below the lock depth is locked R through its ancestor at that depth.
	 */
	@Override
	public void lockNodeShared(XTCtransaction transaction, XTCdeweyID deweyID, LockClass lockClass, boolean conditional)
			throws LockException {
		NodeLockNames names = new NodeLockNames(transaction, deweyID);
		// Both modes take IR on every level above the target.
		nodeLocks.request(transaction, names, lockClass, (names.getTargetLevel() == deweyID.getLevel() + 1) ? URIX.Mode.IR
				: URIX.Mode.R, !conditional);
	}

	@Override
	public void lockTreeExclusive(XTCtransaction transaction, XTCdeweyID deweyID, LockClass lockClass,
			boolean conditional) throws LockException {
		nodeLocks.request(transaction, new NodeLockNames(transaction, deweyID), lockClass, URIX.Mode.X, !conditional);
	}

	/**
	 * Only SHORT locks are released, each once it is released as often as it was requested, so
	 * that the intention locks that other locks of the transaction rely on stay.
	 */
	@Override
	public void unlockTree(XTCtransaction transaction, XTCdeweyID deweyID) throws LockException {
		nodeLocks.release(transaction, new NodeLockNames(transaction, deweyID));
	}

	@Override
	public List<XTClock> getLocks(XTCdeweyID deweyID) {
		// Only the node's own lock name is looked up; ancestor locks that cover the node are not
		// included.
		return nodeLocks.getLocks(new LockName(deweyID.toString()));
	}

	@Override
	public List<XTClock> getLocks(XTCdeweyID context, Edge edge) {
		return getLocks(context, edge.name());
	}

	@Override
	public List<XTClock> getLocks(XTCdeweyID context, String edgeName) {
		return edgeLocks.service.getLocks(edgeName(context, edgeName));
	}

	@Override
	public void lockEdgeShared(XTCtransaction transaction, XTCdeweyID context, Edge edge) throws LockException {
		lockEdgeShared(transaction, context, edge.name());
	}

	@Override
	public void lockEdgeShared(XTCtransaction transaction, XTCdeweyID context, String edgeName) throws LockException {
		edgeLocks.lock(transaction, edgeName(context, edgeName), 'R');
	}

	@Override
	public void lockEdgeUpdate(XTCtransaction transaction, XTCdeweyID context, Edge edge) throws LockException {
		lockEdgeUpdate(transaction, context, edge.name());
	}

	@Override
	public void lockEdgeUpdate(XTCtransaction transaction, XTCdeweyID context, String edgeName) throws LockException {
		edgeLocks.lock(transaction, edgeName(context, edgeName), 'U');
	}

	@Override
	public void lockEdgeExclusive(XTCtransaction transaction, XTCdeweyID context, Edge edge) throws LockException {
		lockEdgeExclusive(transaction, context, edge.name());
	}

	@Override
	public void lockEdgeExclusive(XTCtransaction transaction, XTCdeweyID context, String edgeName)
			throws LockException {
		edgeLocks.lock(transaction, edgeName(context, edgeName), 'X');
	}

	@Override
	public void unlockEdge(XTCtransaction transaction, XTCdeweyID context, Edge edge) throws LockException {
		unlockEdge(transaction, context, edge.name());
	}

	@Override
	public void unlockEdge(XTCtransaction transaction, XTCdeweyID context, String edgeName) throws LockException {
		// This releases the edge lock whatever its class, unlike unlockTree.
		edgeLocks.service.release(transaction, edgeName(context, edgeName));
	}

	@Override
	public List<XTClock> getLocks() {
		List<XTClock> locks = new ArrayList<XTClock>(nodeLocks.getLocks());
		// The identity check keeps a shared table from being listed twice.
		if (edgeLocks.service != nodeLocks)
			locks.addAll(edgeLocks.service.getLocks());
		return locks;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String listLocks() {
		if (edgeLocks.service == nodeLocks)
			return nodeLocks.listLocks();
		return nodeLocks.listLocks() + "\n" + edgeLocks.service.listLocks();
	}
}
