package xtc.server.metaData.pathSynopsis.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.pathSynopsis.PathSynopsisSnapshotBuilder;
import xtc.server.metaData.pathSynopsis.PsNode;
import xtc.server.metaData.pathSynopsis.converter.PathSynopsisConverter;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.PreCommitHook;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;

/**
 * Path synopsis manager over an in-memory {@link PathSynopsis}. New nodes are written at once by
 * the converter; changed counters are written when a transaction that changed them commits.
 */
public class PathSynopsisMgr05 implements PathSynopsisMgr, PreCommitHook {

	/** Bytes an index entry takes besides its key: the DeweyID and the entry overhead. */
	private static final int ENTRY_OVERHEAD = 12;

	/** Entries an inner index page points to, used to estimate the height of an index. */
	private static final int FANOUT = 100;

	private final PathSynopsisConverter psc;
	private final DictionaryMgr dictionary;
	private final PathSynopsis ps;

	/** Transactions that changed counters and have not committed yet. */
	private final Set<XTCtransaction> changed = new HashSet<XTCtransaction>();

	public PathSynopsisMgr05(PathSynopsisConverter psc, DictionaryMgr dictionary, PathSynopsis ps) {
		this.psc = psc;
		this.dictionary = dictionary;
		this.ps = ps;
	}

	@Override
	public PathSynopsisMgr spawnBulkPsManager(XTCtransaction ta) throws DocumentException {
		// The spawned manager shares the synopsis, converter and dictionary, so nodes made through
		// either are seen by both; only its set of transactions awaiting commit is its own.
		return new PathSynopsisMgr05(psc, dictionary, ps);
	}

	@Override
	public Set<Integer> getPCRsForPaths(XTCtransaction ta, Collection<SimplePathExpr> paths) throws DocumentException {
		Set<Integer> pcrs = new HashSet<Integer>();
		for (SimplePathExpr path : paths) {
			List<Step> steps = new ArrayList<Step>();
			for (SimplePathExpr.Step step : path.getSteps()) {
				switch (step.getAxis()) {
				// Matching always starts at the document, so a leading document step adds nothing.
				case DOCUMENT:
					break;
				case CHILD:
					// Steps here match by name, so vocID stays -1; a name of "*" matches any node
					// of the step's type.
					steps.add(new Step(AXIS_CHILD, false, step.getElementName(), -1));
					break;
				case DESCENDANT:
					steps.add(new Step(AXIS_DESCENDANT, false, step.getElementName(), -1));
					break;
				case ATTRIBUTE:
					// Attribute steps keep the child or descendant axis and only set the attribute
					// flag.
					steps.add(new Step(AXIS_CHILD, true, step.getElementName(), -1));
					break;
				case DESC_ATTRIBUTE:
					steps.add(new Step(AXIS_DESCENDANT, true, step.getElementName(), -1));
					break;
				case PARENT:
					steps.add(new Step(AXIS_PARENT, false, step.getElementName(), -1));
					break;
				case ANCESTOR:
					steps.add(new Step(AXIS_ANCESTOR, false, step.getElementName(), -1));
					break;
				default:
					throw new DocumentException("Axis %s is not supported in path synopsis paths: %s", step.getAxis(), path);
				}
			}
			// Results of all paths are merged, so a PCR reached by two paths appears once.
			for (PathSynopsisNode node : match(steps)) {
				pcrs.add(node.getPCR());
			}
		}
		return pcrs;
	}

	/**
	 * The path is written as by {@link SimplePathExpr#getPathForPathSynopsis}: steps "/", "//",
	 * "/@", "//@", "/parent::" or "/ancestor::", each followed by a vocabulary ID or "*", e.g.
	 * "//12/5/@7".
	 */
	@Override
	public Set<Integer> getPCRsForPath(XTCtransaction ta, String path) throws DocumentException {
		Set<Integer> pcrs = new HashSet<Integer>();
		for (PathSynopsisNode node : match(parse(path))) {
			pcrs.add(node.getPCR());
		}
		return pcrs;
	}

	@Override
	public PsNode get(XTCtransaction ta, int pcr) throws DocumentException {
		PathSynopsisNode node = ps.getNodeByPcr(pcr);
		if (node == null) {
			throw new DocumentException("No path synopsis node with PCR %s.", pcr);
		}
		return node;
	}

	/**
	 * @return the ancestor of the node at the given level (0 is the root level), or null if the
	 *         node is not below that level
	 */
	@Override
	public PsNode getAncestor(XTCtransaction ta, int pcr, int level) throws DocumentException {
		// An unknown PCR throws from get. Example: a node at level 3 with level 1 gives its
		// grandparent; level 3 or higher, or any negative level, gives null.
		PathSynopsisNode node = (PathSynopsisNode) get(ta, pcr);
		if (level >= node.getLevel()) {
			return null;
		}
		return ancestorAt(node, level);
	}

	/**
	 * @return the ancestor-or-self of the node at the given level (0 is the root level), or null if
	 *         the node lies above that level
	 */
	@Override
	public PsNode getAncestorOrParent(XTCtransaction ta, int pcr, int level) throws DocumentException {
		PathSynopsisNode node = (PathSynopsisNode) get(ta, pcr);
		if (level > node.getLevel()) {
			return null;
		}
		// A level equal to the node's own level returns the node itself.
		return ancestorAt(node, level);
	}

	private PathSynopsisNode ancestorAt(PathSynopsisNode node, int level) {
		while ((node != null) && (node.getLevel() > level)) {
			node = node.getParent();
		}
		return node;
	}

	/**
	 * Returns the child with the given name and type, which is added to the synopsis if it does
	 * not exist yet. A parent PCR of -1 stands for the document: the child is a root.
	 */
	@Override
	public PsNode getChild(XTCtransaction ta, int parentPCR, int vocID, byte nodeType) throws DocumentException {
		PathSynopsisNode parent = null;
		if (parentPCR != -1) {
			parent = (PathSynopsisNode) get(ta, parentPCR);
		}
		// Checked first without the lock, so finding an existing child takes no lock on the
		// synopsis.
		PathSynopsisNode child = findChild(parent, vocID, nodeType);
		if (child != null) {
			return child;
		}
		// Resolved before locking, so an unknown vocabulary ID throws before any node is created.
		String name = dictionary.resolveVocabularyName(ta, vocID);
		synchronized (ps) {
			// Checked again under the lock: another thread may have added the child since the
			// first check.
			child = findChild(parent, vocID, nodeType);
			if (child == null) {
				// The lock on ps covers reading the maximum and registering the node, so two
				// threads never take the same PCR.
				child = ps.getNewNode(ps.getMaxPCR() + 1, name, vocID, nodeType, parent, 0);
				psc.appendNode(ta, ps, child);
			}
		}
		return child;
	}

	private PathSynopsisNode findChild(PathSynopsisNode parent, int vocID, byte nodeType) {
		if (parent != null) {
			return parent.getChild(vocID, nodeType);
		}
		for (PathSynopsisNode root : ps.getRoots()) {
			if ((root.getVocID() == vocID) && (root.getNodeType() == nodeType)) {
				return root;
			}
		}
		return null;
	}

	/**
	 * @return the levels (ascending) of the ancestor-or-self nodes of the node with the given PCR
	 *         that have the given vocabulary ID
	 */
	@Override
	public List<Integer> getLevelsForPCRandVocID(XTCtransaction ta, int pcr, int vocID) throws DocumentException {
		List<Integer> levels = new ArrayList<Integer>();
		// Walks upward and inserts at the front, so levels come out ascending. Node type is not
		// compared, so an attribute with this vocabulary ID counts too.
		for (PathSynopsisNode node = (PathSynopsisNode) get(ta, pcr); node != null; node = node.getParent()) {
			if (node.getVocID() == vocID) {
				levels.add(0, node.getLevel());
			}
		}
		return levels;
	}

	@Override
	public void snapshot(XTCtransaction ta, PathSynopsisSnapshotBuilder builder) throws DocumentException {
		for (PathSynopsisNode root : ps.getRoots()) {
			snapshot(root, builder);
		}
	}

	private void snapshot(PathSynopsisNode node, PathSynopsisSnapshotBuilder builder) throws DocumentException {
		builder.startNode(node.getPCR(), node.getVocID(), node.getName(), node.getNodeType(), node.getCount(), node
				.getUpdateCount(), node.getAvgCntLength());
		for (PathSynopsisNode child : node.getChildren()) {
			snapshot(child, builder);
		}
		builder.endNode();
	}

	@Override
	public int getPathSynopsisNo() throws DocumentException {
		return ps.getPageID().value();
	}

	/**
	 * Leaves are the nodes without element children: the nodes whose content is stored.
	 */
	@Override
	public boolean isLeavePCR(XTCtransaction ta, int pcr) {
		PathSynopsisNode node = ps.getNodeByPcr(pcr);
		if (node == null) {
			return false;
		}
		for (PathSynopsisNode child : node.getChildren()) {
			// An unknown PCR gives false; a node with no children, or only attribute children, is
			// a leaf.
			if (!child.isAttribute()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Estimates the statistics of an index over the nodes with the given PCRs from their counts and
	 * the average length of their content.
	 */
	@Override
	public IndexStatistics estimateIndexStatistics(XTCtransaction ta, SingleIdxDefinition idxDef, int pageSize,
			Set<Integer> pathIdxLeafPathPCRs) throws DocumentException {
		long tuples = 0;
		long size = 0;
		for (int pcr : pathIdxLeafPathPCRs) {
			PathSynopsisNode node = ps.getNodeByPcr(pcr);
			if (node != null) {
				// Content and CAS indexes key on the content, taken as the rounded-up average
				// length; other indexes use a 4-byte key.
				int keyLength = idxDef.isContentIndex() || idxDef.isCasIndex() ? (int) Math.ceil(node.getAvgCntLength()) : 4;
				tuples += node.getCount();
				// The long cast keeps count times entry size from overflowing int.
				size += node.getCount() * (long) (keyLength + ENTRY_OVERHEAD);
			}
		}
		// Example: 1000 nodes of average length 20 with pageSize 4096 give size 32000 and 8
		// leaves. An empty PCR set still gives one leaf.
		long leaves = Math.max(1, (size + pageSize - 1) / pageSize);
		int height = 1;
		// Each inner level divides the page count by FANOUT, rounding up; the example's 8 leaves
		// need one root, so height 2.
		for (long pages = leaves; pages > 1; pages = (pages + FANOUT - 1) / FANOUT) {
			height++;
		}
		long pages = leaves;
		// Adds the pages of every inner level: 8 leaves plus 1 root give 9 pages.
		for (long level = leaves; level > 1;) {
			level = (level + FANOUT - 1) / FANOUT;
			pages += level;
		}
		IndexStatistics statistics = new IndexStatistics(idxDef.getType());
		statistics.setIdxSize(pages * pageSize);
		statistics.setPageCount(pages);
		statistics.setIndexHeight(height);
		statistics.setIndexLeaveCount(leaves);
		statistics.setIndexTuples(tuples);
		// Leaf entries plus one pointer per inner page: 1000 + 9 - 8 = 1001 in the example.
		statistics.setIndexPointers(tuples + pages - leaves);
		return statistics;
	}

	@Override
	public void increaseUpdateCounter(XTCtransaction ta, int pcr, int updates) {
		PathSynopsisNode node = ps.getNodeByPcr(pcr);
		if (node != null) {
			node.increaseUpdateCount(updates);
			changed(ta);
		}
	}

	@Override
	public void increaseCounter(XTCtransaction ta, int pcr, int delta, int length) {
		PathSynopsisNode node = ps.getNodeByPcr(pcr);
		if (node != null) {
			node.increaseCount(delta, length);
			changed(ta);
		}
	}

	private void changed(XTCtransaction ta) {
		synchronized (changed) {
			// The hook is registered once per transaction; later changes by it only update the
			// nodes.
			if (!changed.add(ta)) {
				return;
			}
		}
		ta.addPreCommitHook(this);
	}

	@Override
	public int getMaxPCR() {
		return ps.getMaxPCR();
	}

	/**
	 * Writes the counters of the synopsis before the transaction commits.
	 */
	@Override
	public void prepare(XTCtransaction txn) throws ServerException {
		synchronized (changed) {
			// Removed first, so a change after this point registers the hook again. The whole
			// synopsis is stored, including counters changed by other transactions still running.
			changed.remove(txn);
		}
		psc.storePathSynopsis(txn, ps);
	}

	/**
	 * Counters stay as they are: they are statistics, not data.
	 */
	@Override
	public void abort(XTCtransaction txn) throws ServerException {
		synchronized (changed) {
			changed.remove(txn);
		}
	}

	// ---------------------------------------------------------------------------------------
	// path matching
	// ---------------------------------------------------------------------------------------

	private static final class Step {
		final byte axis;
		final boolean attribute;
		/** Name to match, null for "*" or when matched by vocabulary ID. */
		final String name;
		/** Vocabulary ID to match, -1 for "*" or when matched by name. */
		final int vocID;

		Step(byte axis, boolean attribute, String name, int vocID) {
			this.axis = axis;
			this.attribute = attribute;
			// A "*" name becomes null, which with vocID -1 matches every node of the step's type.
			this.name = "*".equals(name) ? null : name;
			this.vocID = vocID;
		}

		boolean matches(PathSynopsisNode node) {
			// The type is checked first, so an element step never matches an attribute even with
			// the same name or ID.
			if (node.isAttribute() != attribute) {
				return false;
			}
			if (name != null) {
				return name.equals(node.getName());
			}
			// A name takes precedence; only without one is the vocabulary ID compared.
			return (vocID == -1) || (vocID == node.getVocID());
		}
	}

	private List<Step> parse(String path) throws DocumentException {
		List<Step> steps = new ArrayList<Step>();
		int pos = 0;
		while (pos < path.length()) {
			byte axis;
			boolean attribute = false;
			// Longer prefixes are tried first, since "/" also starts "/ancestor::", "/parent::"
			// and "//".
			if (path.startsWith("/ancestor::", pos)) {
				axis = AXIS_ANCESTOR;
				pos += 11;
			} else if (path.startsWith("/parent::", pos)) {
				axis = AXIS_PARENT;
				pos += 9;
			} else if (path.startsWith("//", pos)) {
				axis = AXIS_DESCENDANT;
				pos += 2;
			} else if (path.startsWith("/", pos)) {
				axis = AXIS_CHILD;
				pos += 1;
			} else {
				throw new DocumentException("Invalid path synopsis path: %s", path);
			}
			if (path.startsWith("@", pos)) {
				attribute = true;
				pos++;
			}
			// The test runs up to the next '/', so "//12/5/@7" gives descendant 12, child 5 and
			// child attribute 7.
			int end = path.indexOf('/', pos);
			if (end == -1) {
				end = path.length();
			}
			String test = path.substring(pos, end).trim();
			pos = end;
			if (test.equals("*")) {
				steps.add(new Step(axis, attribute, null, -1));
			} else {
				// A test that is neither "*" nor an integer, including an empty one as in "/",
				// throws.
				try {
					steps.add(new Step(axis, attribute, null, Integer.parseInt(test)));
				} catch (NumberFormatException e) {
					throw new DocumentException("Invalid vocabulary ID '%s' in path synopsis path: %s", test, path);
				}
			}
		}
		return steps;
	}

	/**
	 * @return the nodes reached by the steps, starting at the document
	 */
	private Set<PathSynopsisNode> match(List<Step> steps) {
		Set<PathSynopsisNode> current = null; // null stands for the document
		for (Step step : steps) {
			// A set, so a node reached from several context nodes is kept once, in the order first
			// reached.
			Set<PathSynopsisNode> next = new LinkedHashSet<PathSynopsisNode>();
			switch (step.axis) {
			case AXIS_CHILD:
				for (PathSynopsisNode[] children : childrenOf(current)) {
					for (PathSynopsisNode child : children) {
						if (step.matches(child)) {
							next.add(child);
						}
					}
				}
				break;
			case AXIS_DESCENDANT:
				for (PathSynopsisNode[] children : childrenOf(current)) {
					collectDescendants(children, step, next);
				}
				break;
			case AXIS_PARENT:
				// From the document, parent and ancestor steps find nothing.
				if (current != null) {
					for (PathSynopsisNode node : current) {
						if ((node.getParent() != null) && step.matches(node.getParent())) {
							next.add(node.getParent());
						}
					}
				}
				break;
			case AXIS_ANCESTOR:
				if (current != null) {
					for (PathSynopsisNode node : current) {
						for (PathSynopsisNode anc = node.getParent(); anc != null; anc = anc.getParent()) {
							if (step.matches(anc)) {
								next.add(anc);
							}
						}
					}
				}
				break;
			default:
				// Other axes leave next empty, so every later step also yields nothing.
				break;
			}
			current = next;
		}
		// An empty step list never leaves the document, so it yields no nodes.
		return (current == null) ? new HashSet<PathSynopsisNode>() : current;
	}

	private List<PathSynopsisNode[]> childrenOf(Set<PathSynopsisNode> nodes) {
		List<PathSynopsisNode[]> children = new ArrayList<PathSynopsisNode[]>();
		if (nodes == null) {
			children.add(ps.getRoots());
		} else {
			for (PathSynopsisNode node : nodes) {
				children.add(node.getChildren());
			}
		}
		return children;
	}

	private void collectDescendants(PathSynopsisNode[] nodes, Step step, Set<PathSynopsisNode> result) {
		for (PathSynopsisNode node : nodes) {
			// The nodes passed in are tested too, so a descendant step includes the context's
			// children but not the context itself.
			if (step.matches(node)) {
				result.add(node);
			}
			collectDescendants(node.getChildren(), step, result);
		}
	}
}
