/*
 * Collects the element and attribute steps one query uses on a single collection and turns them
 * into candidate element, path and CAS index definitions. During the walk, addPathElement extends
 * the current path while accesses chain through the same consumer, and starts a new AIpathElement
 * when the context changes. Element names and vocabulary IDs are counted on the side. finish must
 * run before addToContext. It closes the last path, drops empty ones, validates and concatenates
 * paths against the path synopsis, optionally adds CAS/path twins, and folds candidates already
 * served by existing indexes into their usage counters. addToContext then builds virtual candidate
 * definitions with statistics and registers them with the query context.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.autoIndex.AIStats;
import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.autoIndex.ai3.CandidateHandler3;
import xtc.server.metaData.Collection;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.xmlSvc2.QueryOptimizer01AI;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;

class AIpath {

	/**
	 * Number of accesses per element name; the "*" wildcard is never stored. Only its size is used
	 * here, as the extra element-index entry in the stage counts.
	 */
	private HashMap<String, Integer> elementNames = new HashMap<String, Integer>();
	/**
	 * Access count per vocabulary ID, copied from the per-name count; it feeds the element index
	 * candidate and is trimmed or cleared by adjustWithExisting when existing element indexes
	 * cover the IDs.
	 */
	private HashMap<Integer, Integer> vocIDs = new HashMap<Integer, Integer>();
	/**
	 * Path candidates; combinePaths replaces this list with a new one, so references to the old
	 * list go stale after finish.
	 */
	private ArrayList<AIpathElement> paths = new ArrayList<AIpathElement>();
	/**
	 * Logs under the walker context's class name, so debug output from this class appears under
	 * that logger.
	 */
	private static final Logger log = Logger.getLogger(AIqgmWalkerContext.class
			.getName());

	/**
	 * Consumer of the last step; the next access continues the current path only if its contextId
	 * equals this value.
	 */
	int lastConsumer = 0;
	/**
	 * CAS and attribute flags of the last step, copied into the AIpathElement when the current
	 * path is closed.
	 */
	boolean lastCAS = false;
	boolean lastAttribute = false;
	/**
	 * Path being built; it starts empty, so if the first access has a different contextId an empty
	 * path is pushed, which removeEmpty later drops.
	 */
	private SimplePathExpr expr = null;

	public AIpath(int consumer) {
		this.lastConsumer = consumer;
		this.expr = new SimplePathExpr();
	}

	public void finish(Collection<?> collection, XTCxqueryContext context)
			throws DocumentException, XQueryException {

		// Close the path still under construction; without this the last access would never become
		// a candidate.
		this.paths.add(new AIpathElement(this.expr, this.lastAttribute,
				this.lastCAS, this.lastConsumer));

		// Stage counters count every path plus one for a possible element index, e.g. 3 paths and
		// any element name give 4.
		context.getAiHandler().addIdxCnt(CandidateHandler3.IDXCNT.QGMPARSE,
				this.paths.size() + (this.elementNames.size() > 0 ? 1 : 0));

		// Empty paths must go before combinePaths, which reads the first step of every path.
		removeEmpty();
		combinePaths(collection, context);

		context.getAiHandler().addIdxCnt(CandidateHandler3.IDXCNT.COMBINED,
				this.paths.size() + (this.elementNames.size() > 0 ? 1 : 0));

		// Alternatives are added after combining, so each twin carries the PCRs its source got
		// during validation.
		if (QueryOptimizer01AI.aiCasToPath || QueryOptimizer01AI.aiPathToCas)
			addCasPathAlternatives();

		context.getAiHandler().addIdxCnt(
				CandidateHandler3.IDXCNT.CASPATHALTERNATIVES,
				this.paths.size() + (this.elementNames.size() > 0 ? 1 : 0));

		adjustWithExisting(collection, context);

		// This count uses vocIDs rather than elementNames, because adjustWithExisting may have
		// removed covered IDs or moved them into an element candidate.
		context.getAiHandler().addIdxCnt(CandidateHandler3.IDXCNT.MERGEDWITHEXISTING,
				this.paths.size() + (this.vocIDs.size() > 0 ? 1 : 0));

	}

	/**
	 * For each path whose kind the flags allow to flip, adds a copy of the opposite kind. Copies
	 * are gathered apart and appended at the end, so the loop neither sees its own output nor
	 * changes the list it iterates. Paths marked alternative and copies equal to an existing path
	 * are skipped.
	 */
	private void addCasPathAlternatives() {
		ArrayList<AIpathElement> newCandidates = new ArrayList<AIpathElement>();
		for (AIpathElement path : this.paths) {
			if ((path.CAS && QueryOptimizer01AI.aiCasToPath)
					|| (!path.CAS && QueryOptimizer01AI.aiPathToCas)) {
				final AIpathElement clonePath = path.getCopy();
				// The flip happens after the copy is constructed, so the constructor's trailing
				// "*" removal used the source's flag.
				clonePath.CAS = !path.CAS;
				if (!path.alternative && !candidateExists(clonePath))
					newCandidates.add(clonePath);
			}
		}
		this.paths.addAll(newCandidates);
	}

	/**
	 * Linear search with isEqualTo, so only kind, attribute flag and steps decide; copies gathered
	 * in the same pass of addCasPathAlternatives are not in this list yet.
	 */
	private boolean candidateExists(AIpathElement clonePath) {
		for (AIpathElement path : this.paths)
			if (path.isEqualTo(clonePath))
				return true;
		return false;
	}

	/**
	 * Turns the finished candidates into virtual index definitions and hands them to the query
	 * context, so finish must have run first. Each path becomes a CAS index if it is CAS and CAS
	 * indexes are recommended, otherwise a path index if path indexes are recommended, so a CAS
	 * path can still end up as a path index.
	 */
	public void addToContext(Collection<?> collection, XTCxqueryContext context)
			throws XQueryException {
		// Capacity covers one index per path plus the element index.
		ArrayList<SingleIdxDefinition> toAdd = new ArrayList<SingleIdxDefinition>(
				this.paths.size() + 1);
		final AutoIndexManager aiMgr = context.getMetaDataMgr()
				.getAutoIndexMgr();

		if (aiMgr.isRecommendElementIndex() && this.vocIDs.size() > 0) {
			addElementIndex(collection, aiMgr, toAdd);
		}

		for (AIpathElement path : this.paths) {
			if (path.CAS && aiMgr.isRecommendCasIndex()) {
				addCASIndex(collection, aiMgr, path, toAdd);
			} else {
				if (aiMgr.isRecommendPathIndex())
					addPathIndex(collection, aiMgr, path, toAdd);
			}
		}

		// drop candidates that are equivalent to an already known index
		for (Iterator<SingleIdxDefinition> newIdx = toAdd.iterator(); newIdx
				.hasNext();) {
			final SingleIdxDefinition newIndex = newIdx.next();

			for (SingleIdxDefinition sid : context.getIndexes(collection)) {
				if (sid.equivalentTo(newIndex)) {
					newIdx.remove();
					if (log.isDebugEnabled())
						log
								.debug("addToContext: removed candidate due to existing, however, this should happen earlier? Index definition:"
										+ sid);
				}
			}
		}

		// Statistics are estimated only for candidates that survived the equivalence filter.
		for (SingleIdxDefinition sid : toAdd) {
			IndexStatistics indexStatistics = context
					.estimateIndexStatistics(collection, sid);
			sid.setIndexStatistics(indexStatistics);
		}

		CandidateHandler3 ch = context.getAiHandler();
		// The number and the virtual IDs of added candidates are recorded in the handler before
		// the definitions reach the context.
		ch.addIdxCnt(CandidateHandler3.IDXCNT.ADDEDTOCONTEXT, toAdd.size());
		for (SingleIdxDefinition sid : toAdd)
			ch.addIdxNo(sid.getID());

		context.addDefinitions(collection, toAdd);
	}

	/**
	 * Builds a path-type candidate with a fresh virtual ID, using the path's repeat count as its
	 * benefit.
	 */
	private void addPathIndex(Collection<?> collection,
			AutoIndexManager aiMgr, AIpathElement path,
			ArrayList<SingleIdxDefinition> toAdd) {
		final SingleIdxDefinition idxDef = new SingleIdxDefinition(
				IndexBuilder.TYPE.PATH, collection.getID().value());
		idxDef.setID(aiMgr.getVirtualIndexIDManager().getNextVirtualIndexID());
		idxDef.addPath(path.path);
		idxDef.setAIStats(new AIStats(path.count, false));
		idxDef.setState(SingleIdxDefinition.STATE.CANDIDATE);
		toAdd.add(idxDef);
	}

	/**
	 * Like addPathIndex, but of CAS type and also carrying the attribute flag.
	 */
	private void addCASIndex(Collection<?> collection,
			AutoIndexManager aiMgr, AIpathElement path,
			ArrayList<SingleIdxDefinition> toAdd) {
		SingleIdxDefinition idxDef = new SingleIdxDefinition(IndexBuilder.TYPE.CAS,
				collection.getID().value());
		idxDef.setID(aiMgr.getVirtualIndexIDManager().getNextVirtualIndexID());
		idxDef.addPath(path.path);
		idxDef.setAIStats(new AIStats(path.count, false));
		idxDef.setAttributeIndex(path.attribute);
		idxDef.setState(SingleIdxDefinition.STATE.CANDIDATE);
		toAdd.add(idxDef);
	}

	/**
	 * Builds one element candidate covering every remaining vocabulary ID, clustered by SPLID,
	 * with the mean access count as its benefit.
	 */
	private void addElementIndex(Collection<?> collection,
			AutoIndexManager aiMgr, ArrayList<SingleIdxDefinition> toAdd) {
		final SingleIdxDefinition idxDef = new SingleIdxDefinition(
				IndexBuilder.TYPE.ELEMENT, collection.getID().value());
		idxDef.setID(aiMgr.getVirtualIndexIDManager().getNextVirtualIndexID());
		int qgmBenefit = 0;
		for (Map.Entry<Integer, Integer> i : this.vocIDs.entrySet()) {
			qgmBenefit += i.getValue();
			idxDef.addIncludingVocIDs(i.getKey(), IndexBuilder.Clustering.SPLID);
		}
		// Integer division: counts 2 and 4 over two IDs give 3, while counts 1 and 2 give 1.
		if (qgmBenefit > 0)
			qgmBenefit = qgmBenefit / this.vocIDs.size();
		idxDef.setAIStats(new AIStats(qgmBenefit, false));
		idxDef.setState(SingleIdxDefinition.STATE.CANDIDATE);
		toAdd.add(idxDef);
	}

	/**
	 * Builds the validated, concatenated candidate list in path order. Each path is validated
	 * itself, with the descendant retry. Every plain candidate combined so far is then extended by
	 * this path's steps and validated without retry. Because combined grows, later paths also
	 * attach to earlier concatenations: paths A, B, C give A, B, AB, C, AC, BC, ABC if all are
	 * valid.
	 */
	private void combinePaths(Collection<?> collection,
			XTCxqueryContext context) throws DocumentException {
		ArrayList<AIpathElement> combined = new ArrayList<AIpathElement>();
		ListIterator<AIpathElement> it = this.paths.listIterator();

		while (it.hasNext()) {
			final AIpathElement path = it.next();
			final ArrayList<AIpathElement> toAdd = new ArrayList<AIpathElement>();
			addCombined(null, path, toAdd, collection, context, true);
			for (AIpathElement comb : combined) {
				addCombined(comb, path, toAdd, collection, context, false);
			}
			addOrAccount(combined, toAdd);
		}

		this.paths = combined;
	}

	/**
	 * Merges new candidates into combined. One equal to a known candidate raises that candidate's
	 * count by one and is dropped; the rest are appended. Counts start at zero, so count is the
	 * number of later repeats, not of occurrences.
	 */
	private void addOrAccount(ArrayList<AIpathElement> combined,
			ArrayList<AIpathElement> toAdd) {
		// list over new candidates
		for (ListIterator<AIpathElement> it = toAdd.listIterator(); it
				.hasNext();) {
			final AIpathElement newPath = it.next();
			// compare to old ones
			for (AIpathElement existPath : combined) {
				if (existPath.isEqualTo(newPath)) {
					existPath.count++;
					it.remove();
				}
			}
		}
		combined.addAll(toAdd);
	}

	// validates the candidate against the path synopsis and records its PCRs
	private void addCombined(AIpathElement comb, AIpathElement path,
			ArrayList<AIpathElement> concatenated, Collection<?> collection,
			XTCxqueryContext context, boolean tryMore)
			throws DocumentException {
		// With no comb, path itself is checked; otherwise comb and path are concatenated, and the
		// result is checked by recursion.
		if (comb == null) {
			// test for validity
			boolean tryDescendant = false;
			// Only a leading child step can be widened to descendant on retry.
			if (path.path.getFirstStep().getAxis() == SimplePathExpr.SpeAxes.CHILD) {
				tryDescendant = true;
			}

			String pathString = path.path.getPathAsString(context
					.getTransaction(), collection.getDictionary());
			final PathSynopsisMgr pathSynopSisMgr = ElCollection.class
					.cast(collection).getPathSynopsis();
			Set<Integer> pcrs = pathSynopSisMgr.getPCRsForPath(
					context.getTransaction(), pathString);
			// The retry runs only for an uncombined path (tryMore) and only when the exact path
			// matched no PCR.
			if (pcrs.isEmpty() && tryMore) {
				if (tryDescendant) {
					// try to replace first child axis step with a descendant
					// axis step
					path.path.getFirstStep().setAxis(SimplePathExpr.SpeAxes.DESCENDANT);
					pathString = path.path.getPathAsString(
							context.getTransaction(), collection
									.getDictionary());
					pcrs = pathSynopSisMgr.getPCRsForPath(context
							.getTransaction(), pathString);
					if (pcrs.isEmpty()) {
						// Restore the child axis so the path object is left unchanged when it is
						// dropped.
						path.path.getFirstStep().setAxis(SimplePathExpr.SpeAxes.CHILD);
						if (log.isDebugEnabled())
							log
									.debug("addCombined: invalid path "
											+ pathString
											+ " found (although // tried).");
					}
				}
			} else {
				// Just take the already found pcrs
				tryDescendant = false;
			}
			// A path with no PCR adds nothing to concatenated and so drops out of the candidates.
			if (!pcrs.isEmpty()) {
				if (path.CAS) {
					// A CAS candidate whose PCRs include any non-leaf node becomes a path
					// candidate marked alternative, which keeps addCasPathAlternatives from
					// flipping it back. The change is made on path itself, so a descendant copy
					// below inherits it.
					boolean nonLeaveFound = false;
					for (Integer pcr : pcrs) {
						if (!pathSynopSisMgr.isLeavePCR(context
								.getTransaction(), pcr)) {
							nonLeaveFound = true;
							break;
						}
					}
					if (nonLeaveFound) {
						path.CAS = false;
						path.alternative = true;
					}
				}
				// Here tryDescendant is true only if the descendant retry found PCRs.
				if (tryDescendant) {
					// keep the descendant variant and restore the original child axis
					final AIpathElement clonePath = path.getCopy();
					// getCopy returns null if cloning fails, and then nothing is added.
					if (clonePath != null) {
						concatenated.add(clonePath);
						clonePath.setPcr(pcrs);
						path.path.getFirstStep().setAxis(SimplePathExpr.SpeAxes.CHILD);
					}
				} else {
					// Otherwise the original object is added as is, not a copy.
					path.setPcr(pcrs);
					concatenated.add(path);
				}
			}
		} else {
			// CAS and attribute candidates are never used as prefixes; only plain path candidates
			// are extended.
			if (!comb.attribute && !comb.CAS) {
				AIpathElement clonePath = comb.getCopy();
				// The copy keeps the prefix's steps followed by path's steps, and takes its CAS,
				// attribute and alternative flags from path.
				clonePath.path.append(path.path);
				clonePath.CAS = path.CAS;
				clonePath.attribute = path.attribute;
				clonePath.alternative = path.alternative;
				clonePath.combination = true;
				addCombined(null, clonePath, concatenated, collection, context,
						tryMore);
			}
		}
	}

	/**
	 * Drops paths with no steps, such as the empty path pushed when the first access starts a new
	 * context.
	 */
	private void removeEmpty() {
		for (ListIterator<AIpathElement> it = this.paths.listIterator(); it
				.hasNext();) {
			AIpathElement path = it.next();
			if (path.path.getLastStep() == null) {
				it.remove();
			}
		}
	}

	/**
	 * Records one access step. If contextId equals the last consumer, the step extends the current
	 * path; otherwise the current path is closed and a new one starts with this step. The consumer
	 * and flags are then kept for the next call, so calls must arrive in step order.
	 */
	public void addPathElement(int contextId, int consumer,
			String vocabularyName, int vocID, int axis, boolean sequence,
			boolean attribute, boolean cas) throws XQueryException {

		// Example: the third access to name "a" stores 3 for "a" and for its vocID; a wildcard is
		// not stored at all.
		int count = 1;
		if (this.elementNames.containsKey(vocabularyName)) {
			count = this.elementNames.get(vocabularyName) + 1;
		}

		if (!vocabularyName.equals("*")) {
			this.elementNames.put(vocabularyName, count);
			this.vocIDs.put(vocID, count);
		}

		if (this.lastConsumer == contextId) {
			if (SimplePathExpr.isPathSimple(axis)) {
				SimplePathExpr.SpeAxes speAxis = SimplePathExpr
						.axisStep2SpeAxes(axis);
				if (this.expr.getLastStep() != null
						&& this.expr.getLastStep().getAxis() == SimplePathExpr.SpeAxes.DESCENDANT
						&& this.expr.getLastStep().getElementName().equals("*")) {
					// overwrite last step and set new axis
					List<SimplePathExpr.Step> steps = this.expr.getSteps();
					steps.remove(steps.size() - 1);
					this.expr.setSteps(steps);
					this.expr.addStep(SimplePathExpr.SpeAxes.DESCENDANT, vocabularyName,
							attribute);
				} else
					this.expr.addStep(attribute ? SimplePathExpr.SpeAxes.CHILD : speAxis,
							vocabularyName, attribute);
			} else {
				// Non-simple steps are skipped, and the path continues without them.
				if (log.isDebugEnabled())
					log
							.debug("addPathElement: no simple path step for axis = "
									+ axis);
			}
		} else {
			// found new access context, so start new path
			this.paths.add(new AIpathElement(this.expr, this.lastAttribute,
					this.lastCAS, this.lastConsumer));
			// A non-CAS attribute path also gets a CAS twin; both elements share the same
			// expression object.
			if (this.lastAttribute && !this.lastCAS)
				this.paths.add(new AIpathElement(this.expr, this.lastAttribute,
						true, this.lastConsumer));
			this.expr = new SimplePathExpr();
			this.expr.addStep(attribute ? SimplePathExpr.SpeAxes.CHILD : SimplePathExpr
					.axisStep2SpeAxes(axis), vocabularyName, attribute);
		}

		this.lastConsumer = consumer;
		this.lastCAS = cas;
		this.lastAttribute = attribute;
	}

	/**
	 * Matches candidates against the collection's existing indexes by PCR set. On a match, the
	 * index's QGM usage grows by the candidate's count and the candidate is removed, since an
	 * index already serves it.
	 */
	private void adjustWithExisting(Collection<?> collection,
			XTCxqueryContext context) throws XQueryException {
		try {
			ListIterator<AIpathElement> it = this.paths.listIterator();
			List<SingleIdxDefinition> availableIndexes = context.getIndexes(collection);
			while (it.hasNext()) {
				boolean removed = false;
				AIpathElement path = it.next();
				for (SingleIdxDefinition availableIdxDef : availableIndexes) {
					// Holds each definition's monitor while reading it and updating its usage
					// counters.
					synchronized (availableIdxDef) {
						// CAS or attribute candidates are compared with CAS indexes; a non-CAS
						// attribute candidate adds usage but stays, so it can still match a path
						// index.
						if ((path.CAS || path.attribute)
								&& availableIdxDef.getType() == IndexBuilder.TYPE.CAS) {

							Set<Integer> pcrs = ElCollection.class
									.cast(collection).getPathSynopsis()
									.getPCRsForPaths(context.getTransaction(),
											availableIdxDef.getPaths());
							if (path.getPcrs().equals(pcrs)) {
								if (availableIdxDef.hasAIStats())
									availableIdxDef.getAIStats().setQgmUsage(availableIdxDef.getAIStats().getQgmUsage()
											+ path.count);

								if (!path.attribute || path.CAS) {
									it.remove();
									break;
								}
							}
						}
						// Non-CAS candidates are compared with path indexes by the same PCR rule.
						if (!path.CAS && availableIdxDef.getType() == IndexBuilder.TYPE.PATH) {

							Set<Integer> pcrs = ElCollection.class
									.cast(collection).getPathSynopsis()
									.getPCRsForPaths(context.getTransaction(),
											availableIdxDef.getPaths());
							if (path.getPcrs().equals(pcrs)) {
								if (availableIdxDef.hasAIStats())
									availableIdxDef.getAIStats().setQgmUsage(availableIdxDef.getAIStats().getQgmUsage()
											+ path.count);

								it.remove();
								break;
							}
						}
					}
				}
			}

				SingleIdxDefinition elemCandidate = null;
				// This element pass runs once, after all paths are adjusted.
				for (SingleIdxDefinition availableIdxDef : availableIndexes) {
					synchronized (availableIdxDef) {
						if (availableIdxDef.getType() == IndexBuilder.TYPE.ELEMENT) {
							// only adjust non candidates (already existing element
							// indexes)
							if (availableIdxDef.getState() != SingleIdxDefinition.STATE.CANDIDATE) {
								for (Iterator<Map.Entry<Integer, Integer>> vocID = this.vocIDs
										.entrySet().iterator(); vocID.hasNext();) {
									Map.Entry<Integer, Integer> vocEntry = vocID.next();
									// An ID counts as covered if the index has both an including
									// and an excluding set, lists the ID as included, or has an
									// excluding set without it. Covered IDs are removed, so no new
									// element index is proposed for them.
									if ((availableIdxDef.getIncludingVocIDs() != null && availableIdxDef.getExcludingVocIDs() != null)
											|| (availableIdxDef.getIncludingVocIDs() != null && availableIdxDef
													.getIncludingVocIDs()
													.containsKey(vocEntry.getKey()))
											|| (availableIdxDef.getExcludingVocIDs() != null && !availableIdxDef
													.getExcludingVocIDs().contains(
															vocEntry.getKey()))) {
										// index coverage
										if(availableIdxDef.isAuto())
											availableIdxDef.getAIStats().setQgmUsage(
													availableIdxDef.getAIStats()
														.getQgmUsage()
															+ vocEntry.getValue());
										vocID.remove();
									}
								}
							} else {
								// A candidate element index is remembered; with several, the last
								// one in the list is used.
								elemCandidate = availableIdxDef;
							}
						}
					}
				}
				// Remaining IDs are merged into the existing element candidate and vocIDs is
				// cleared, so addToContext builds no second element candidate.
				if (elemCandidate != null) {
					for (Iterator<Map.Entry<Integer, Integer>> vocID = this.vocIDs
							.entrySet().iterator(); vocID.hasNext();) {
						Map.Entry<Integer, Integer> vocEntry = vocID.next();
						elemCandidate.addIncludingVocIDs(vocEntry.getKey(),
								IndexBuilder.Clustering.SPLID);
						elemCandidate.getAIStats().setQgmUsage(
								elemCandidate.getAIStats().getQgmUsage()
										+ vocEntry.getValue());
					}
					this.vocIDs.clear();
				}

		} catch (DocumentException de) {
			// Path synopsis failures surface to callers as XQueryException.
			throw new XQueryException(de);
		}
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append("  ElementNames: ");
		for (String vocName : this.elementNames.keySet()) {
			ret.append(vocName + "[" + this.elementNames.get(vocName) + "],");
		}
		ret.append("\n   path/CAS indexes:\n");
		for (AIpathElement pe : this.paths) {
			ret.append("     " + pe.toString() + "\n");
		}
		return ret.toString();
	}
}
