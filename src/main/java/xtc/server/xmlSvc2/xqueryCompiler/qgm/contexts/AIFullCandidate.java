/*
 * Collects candidate indexes per collection while a compiled query is traversed, then prunes them
 * and registers the rest as new index definitions in the query context. addCandidateIndex merges a
 * repeated path into the stored entry by adding its statistics. filterCandidateIndex checks each
 * entry against the collection's path synopsis, drops entries already covered by existing indexes,
 * and removes collections left with no entries. addCandidateIndexToQueryContext turns the
 * remaining entries into CANDIDATE-state definitions, drops those equivalent to existing indexes,
 * estimates their statistics and adds them to the context. All steps share the candidateIndexes
 * map, and filtering has to run before registration because the path-based comparison relies on
 * pcrs stored during validation.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.autoIndex.ai2.qgmTraversal.AutoIndexPath;
import xtc.server.autoIndex.ai2.qgmTraversal.AutoIndexRunningPathManager;
import xtc.server.metaData.Collection;
import xtc.server.metaData.Locator;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * This context stores all possible candidate indexes for a compiled XQuery,
 * validates them with the collection pathSynopsis, adjust them with the
 * available indexes for the collection, and finally, add the non duplicated
 * candidates to the query context
 * 
 */
public class AIFullCandidate implements AutoIndexQGMEnumerationContext {

	/**
	 * Query context that supplies the transaction, the metadata manager and the existing indexes
	 * of each collection.
	 */
	private XTCxqueryContext context;

	/**
	 * Created empty and only handed out through getRunningPath; no other method of this class
	 * reads it.
	 */
	private AutoIndexRunningPathManager runningPath;

	/**
	 * Candidate paths grouped by collection; a list may end up empty after filtering until
	 * removeEmptyCandidateArray prunes its key.
	 */
	private Map<Collection<?>, List<AutoIndexPath>> candidateIndexes;

	/**
	 * Outcome of comparing one candidate with one existing index: NOACTION keeps the candidate for
	 * the next comparison, ADDSTAT adds its statistics to the existing index, MERGE folds it into
	 * an existing CANDIDATE-state index, and REMOVE just drops it.
	 */
	private enum ACTIONS {
		NOACTION, ADDSTAT, REMOVE, MERGE
	}

	public AIFullCandidate(XTCxqueryContext context) {
		this.context = context;
		this.candidateIndexes = new HashMap<Collection<?>, List<AutoIndexPath>>();
		this.runningPath = new AutoIndexRunningPathManager();
	}

	public Map<Collection<?>, List<AutoIndexPath>> getCandidateIndexes() {
		return this.candidateIndexes;
	}

	/**
	 * Linear scan with equals over the collection's list; returning the stored instance lets
	 * callers add statistics to it instead of keeping a duplicate. Returns null when the
	 * collection has no list or no entry matches.
	 */
	private AutoIndexPath getCandidateIndex(AutoIndexPath autoPath) {
		if (candidateIndexes.get(autoPath.getCollection()) == null)
			return null;
		Iterator<AutoIndexPath> iterator = candidateIndexes.get(
				autoPath.getCollection()).iterator();
		AutoIndexPath idxDef;
		while (iterator.hasNext()) {
			idxDef = iterator.next();
			if (idxDef.equals(autoPath))
				return idxDef;
		}

		return null;
	}

	@Override
	public AutoIndexRunningPathManager getRunningPath() {
		return this.runningPath;
	}

	@Override
	public void addCandidateIndex(AutoIndexPath autoIdxPath)
			throws XQueryException {
		// 1. Normalize autoIndexPath
		autoIdxPath.normalizeAutoIndex();
		// A path left with no steps after normalization cannot be indexed and is silently ignored.
		if (autoIdxPath.getPathExpr().getSteps().isEmpty())
			return;

		// 2. Look for an equal autoIndex on the collection
		AutoIndexPath autoPath = getCandidateIndex(autoIdxPath);

		// 3. If autoIndex recovered, increase statistics
		if (autoPath != null) {
			// A repeated path keeps a single entry: the new object's statistics are added into the
			// stored one and the new object is discarded.
			autoPath.getPathStat().add(autoIdxPath.getPathStat());
		} else {
			// 4. If Index not found, add it!
			autoPath = autoIdxPath;
			// Lists are created on first use, so every key in the map has a non-null list.
			if (candidateIndexes.get(autoPath.getCollection()) == null)
				candidateIndexes.put(autoPath.getCollection(),
						new ArrayList<AutoIndexPath>());
			candidateIndexes.get(autoPath.getCollection()).add(autoPath);
		}

	}

	@Override
	public void removeCandidateIndex(Locator<?> collection)
			throws XQueryException {
		// Drops every candidate of the given collection at once.
		candidateIndexes.remove(collection);
	}

	@Override
	public XTCxqueryContext getXqueryContext() {
		return this.context;
	}

	private void validatePathSynopsis() throws XQueryException,
			DocumentException {
		String path;

		// Runs inside a for-each over the key set, so only list contents may change here, never
		// the map's keys.
		for (Collection<?> collection : this.candidateIndexes.keySet()) {
			// Only elementless collections are supported
			if (!ElCollection.class.isInstance(collection)) {
				// The emptied list stays in the map so that removeEmptyCandidateArray can drop the
				// key afterwards.
				candidateIndexes.get(collection).clear();
				continue;
			}
			ListIterator<AutoIndexPath> it = candidateIndexes.get(collection)
					.listIterator();
			while (it.hasNext()) {
				AutoIndexPath idxPath = it.next();

				// Skip content indexes.
				if (idxPath.getType() == IndexBuilder.TYPE.CONTENT)
					continue;

				// Checking that PathIndex is valid
				path = idxPath.getPathExpr().getPathAsString(
						context.getTransaction(), collection.getDictionary());
				PathSynopsisMgr pathSynopSisMgr = ElCollection.class
						.cast(collection).getPathSynopsis();
				// An empty result means no path in the collection's synopsis matches, so such an
				// index would never be used.
				Set<Integer> pcrs = pathSynopSisMgr.getPCRsForPath(
						context.getTransaction(), path);

				// Remove autoIndexPath if not valid
				if (pcrs.isEmpty()) {
					it.remove();
					continue;
				}

				// Remove cas indexes on non-leaf pcrs.
				if (idxPath.getType() == IndexBuilder.TYPE.CAS) {
					// A CAS candidate is removed as soon as one matching pcr is not a leaf; for
					// example, a path matching two pcrs of which one has children is dropped.
					for (Integer pcr : pcrs)
						if (!pathSynopSisMgr.isLeavePCR(
								this.context.getTransaction(), pcr)) {
							it.remove();
							break;
						}
				}

				// Stored pcrs are what selectActionForPathBasedIndex later compares with the pcrs
				// of existing indexes; content candidates skip this step and carry none.
				idxPath.setPcr(pcrs);
			}
		}
	}

	/**
	 * Keys are gathered first and removed afterwards, because removing from the map during
	 * iteration over its key set would raise a ConcurrentModificationException.
	 */
	private void removeEmptyCandidateArray() {
		List<Collection<?>> toRemove = new ArrayList<Collection<?>>();
		Collection<?> collection;
		for (Object element : candidateIndexes.keySet()) {
			collection = (Collection<?>) element;
			if (candidateIndexes.get(collection) == null
					|| candidateIndexes.get(collection).isEmpty())
				toRemove.add(collection);
		}

		// If all the indexes for a collection have been removed, remove the
		// collection from the list
		for (Collection<?> collect : toRemove) {
			candidateIndexes.remove(collect);
		}
	}

	/**
	 * Builds a definition with the candidate's type, the collection ID and a fresh virtual index
	 * ID, then fills in type-specific parts; a type other than the four handled gets only the
	 * common fields, statistics and CANDIDATE state.
	 */
	private SingleIdxDefinition createSingleIdxDefFromAutoIndexPath(
			AutoIndexPath autoIdxPath) {
		Collection<?> collection = autoIdxPath.getCollection();
		SingleIdxDefinition idxDef = new SingleIdxDefinition(
				autoIdxPath.getType(), collection.getID().value());
		idxDef.setID(context.getMetaDataMgr().getAutoIndexMgr()
				.getVirtualIndexIDManager().getNextVirtualIndexID());

		if (autoIdxPath.getType() == IndexBuilder.TYPE.ELEMENT) {
			idxDef.addIncludingVocIDs(autoIdxPath.getPathExpr().getFirstStep()
					.getVocID(), IndexBuilder.Clustering.SPLID);
		} else if (autoIdxPath.getType() == IndexBuilder.TYPE.CONTENT) {
			SimplePathExpr.Step lastStep = autoIdxPath.getPathExpr().getLastStep();
			idxDef.setElementContent(!lastStep.isAttribute());
			idxDef.setAttributeContent(lastStep.isAttribute());
		} else if (autoIdxPath.getType() == IndexBuilder.TYPE.PATH) {
			idxDef.addPath(autoIdxPath.getPathExpr());
		} else if (autoIdxPath.getType() == IndexBuilder.TYPE.CAS) {
			idxDef.addPath(autoIdxPath.getPathExpr());
			idxDef.setAttributeIndex(autoIdxPath.getPathExpr()
					.endsOnAttributeStep());
		}

		idxDef.setAIStats(autoIdxPath.getPathStat());
		idxDef.setState(SingleIdxDefinition.STATE.CANDIDATE);

		return idxDef;
	}

	@Override
	public void filterCandidateIndex() throws XQueryException {

		// Validation must come before the adjustment step, since path-based comparison reads the
		// pcrs stored here; a DocumentException is rethrown keeping only its message.
		try {
			// --------------------------------
			// 1. Validate pathSynopsis
			// -------------------------------
			validatePathSynopsis();
		} catch (DocumentException e) {
			throw new XQueryException(getClass().getName()
					+ " filterCandidateIndex: " + e.getMessage());
		}

		// ------------------------------------------------------------
		// 2. Remove the candidates already covered by existing indexes
		// ------------------------------------------------------------
		adjustWithExistingIndexes();

		// -------------------------------
		// 3. Remove empty arrays from the Map
		// -------------------------------
		removeEmptyCandidateArray();
	}

	/**
	 * Folds all ELEMENT candidates of a collection into one definition: the first creates it, each
	 * later one adds its first step's vocID and its statistics. For example, candidates on vocIDs
	 * 3 and 7 yield one index including both. Requires newIndexes to hold a list for every
	 * collection key.
	 */
	private void createElementIndex(
			Map<Collection<?>, ArrayList<SingleIdxDefinition>> newIndexes)
			throws XQueryException {
		Iterator<AutoIndexPath> it;
		AutoIndexPath currentIndex;
		SingleIdxDefinition idxDef;
		for (Collection<?> collection : candidateIndexes.keySet()) {
			it = candidateIndexes.get(collection).iterator();
			idxDef = null;

			while (it.hasNext()) {
				currentIndex = it.next();
				if (currentIndex.getType() != IndexBuilder.TYPE.ELEMENT)
					continue;

				if (idxDef == null) {
					idxDef = createSingleIdxDefFromAutoIndexPath(currentIndex);
					newIndexes.get(collection).add(idxDef);
				} else {
					idxDef.addIncludingVocIDs(currentIndex.getPathExpr()
							.getFirstStep().getVocID(),
							IndexBuilder.Clustering.SPLID);
					idxDef.getAIStats().add(currentIndex.getPathStat());
				}
			}
		}
	}

	/**
	 * Like createElementIndex, one content definition per collection, with the flags OR-ed
	 * together; a first candidate ending on an element and a second ending on an attribute give a
	 * definition with both element and attribute content set.
	 */
	private void createContentIndex(
			Map<Collection<?>, ArrayList<SingleIdxDefinition>> newIndexes)
			throws XQueryException {
		Iterator<AutoIndexPath> it;
		AutoIndexPath currentIndex;
		SingleIdxDefinition idxDef;

		for (Collection<?> collection : candidateIndexes.keySet()) {
			it = candidateIndexes.get(collection).iterator();
			idxDef = null;

			while (it.hasNext()) {
				currentIndex = it.next();
				if (currentIndex.getType() != IndexBuilder.TYPE.CONTENT)
					continue;

				SimplePathExpr.Step lastStep;
				if (idxDef == null) {
					idxDef = createSingleIdxDefFromAutoIndexPath(currentIndex);
					newIndexes.get(collection).add(idxDef);
				} else {
					lastStep = currentIndex.getPathExpr().getLastStep();
					idxDef.setElementContent(!lastStep.isAttribute()
							|| idxDef.isElementContent());
					idxDef.setAttributeContent(lastStep.isAttribute()
							|| idxDef.isAttributeContent());
					idxDef.getAIStats().add(currentIndex.getPathStat());
				}
			}
		}
	}

	/**
	 * Unlike element and content indexes, each PATH or CAS candidate becomes a separate
	 * definition, and each type is produced only when its flag is on.
	 */
	private void createStructuralIndex(
			Map<Collection<?>, ArrayList<SingleIdxDefinition>> newIndexes,
			boolean pathIndexes, boolean casIndexes) throws XQueryException {
		if (!pathIndexes && !casIndexes)
			return;
		Iterator<AutoIndexPath> it;
		AutoIndexPath currentIndex;

		for (Collection<?> collection : candidateIndexes.keySet()) {
			it = candidateIndexes.get(collection).iterator();

			while (it.hasNext()) {
				currentIndex = it.next();

				if ((currentIndex.getType() == IndexBuilder.TYPE.PATH || currentIndex
						.getType() == IndexBuilder.TYPE.CAS)
						&& ((currentIndex.getType() == IndexBuilder.TYPE.PATH && pathIndexes) || (currentIndex
								.getType() == IndexBuilder.TYPE.CAS && casIndexes))) {
					newIndexes.get(collection).add(
							createSingleIdxDefFromAutoIndexPath(currentIndex));
				}
			}
		}
	}

	/**
	 * A CANDIDATE-state existing index always yields MERGE. Otherwise the candidate counts as
	 * covered when the index has both including and excluding lists, includes the vocID, or has an
	 * exclusion list lacking it; covered candidates give ADDSTAT for auto indexes and REMOVE for
	 * others.
	 */
	private ACTIONS selectActionForElementIndex(AutoIndexPath candidateIdx,
			SingleIdxDefinition existingIdx) {
		boolean toMerge = false;

		if (existingIdx.getState() == SingleIdxDefinition.STATE.CANDIDATE)
			toMerge = true;
		else if ((existingIdx.getIncludingVocIDs() != null && existingIdx
				.getExcludingVocIDs() != null)
				|| (existingIdx.getIncludingVocIDs() != null && existingIdx
						.getIncludingVocIDs().containsKey(
								candidateIdx.getPathExpr().getFirstStep()
										.getVocID()))
				|| (existingIdx.getExcludingVocIDs() != null && !existingIdx
						.getExcludingVocIDs().contains(
								candidateIdx.getPathExpr().getFirstStep()
										.getVocID()))) {

			if (existingIdx.isAuto())
				return ACTIONS.ADDSTAT;
			else
				return ACTIONS.REMOVE;
		}

		if (toMerge)
			return ACTIONS.MERGE;
		else
			return ACTIONS.NOACTION;
	}

	/**
	 * Covered when the existing index holds all content or the matching kind; an attribute
	 * candidate against an index with only element content gives NOACTION.
	 */
	private ACTIONS selectActionForContentIndex(AutoIndexPath candidateIdx,
			SingleIdxDefinition existingIdx) {
		boolean sameContent = false;

		if (existingIdx.isAllContent())
			sameContent = true;
		else {
			SimplePathExpr.Step lastStep = candidateIdx.getPathExpr().getLastStep();
			if (lastStep.isAttribute()) {
				if (existingIdx.isAttributeContent())
					sameContent = true;
			} else {
				if (existingIdx.isElementContent())
					sameContent = true;
			}
		}

		if (sameContent) {
			if (existingIdx.getState() == SingleIdxDefinition.STATE.CANDIDATE)
				return ACTIONS.MERGE;
			if (existingIdx.isAuto())
				return ACTIONS.ADDSTAT;

			return ACTIONS.REMOVE;
		}

		return ACTIONS.NOACTION;
	}

	/**
	 * Covers only on exact equality of pcr sets: candidate pcrs {4} against an existing index
	 * whose paths map to {4, 5} give NOACTION. Whether statistics are added depends on hasAIStats,
	 * not on isAuto.
	 */
	private ACTIONS selectActionForPathBasedIndex(Collection<?> collection,
			AutoIndexPath candidateIdx, SingleIdxDefinition existingIdx)
			throws DocumentException {
		Set<Integer> pcrs;

		pcrs = ElCollection.class.cast(collection)
				.getPathSynopsis().getPCRsForPaths(context.getTransaction(),
						existingIdx.getPaths());
		if (candidateIdx.getPcr().equals(pcrs)) {
			if (existingIdx.hasAIStats())
				return ACTIONS.ADDSTAT;
			else
				return ACTIONS.REMOVE;
		}

		return ACTIONS.NOACTION;
	}

	/**
	 * Indexes of different types never cover each other; a FLUX candidate is dropped by any
	 * existing FLUX index, and every type not listed goes to the pcr comparison.
	 */
	private ACTIONS selectAction(Collection<?> collection,
			AutoIndexPath candidateIdx, SingleIdxDefinition existingIdx)
			throws DocumentException {
		if (candidateIdx.getType() != existingIdx.getType())
			return ACTIONS.NOACTION;

		if (candidateIdx.getType() == IndexBuilder.TYPE.ELEMENT)
			return selectActionForElementIndex(candidateIdx, existingIdx);
		else if (candidateIdx.getType() == IndexBuilder.TYPE.CONTENT)
			return selectActionForContentIndex(candidateIdx, existingIdx);
		else if (candidateIdx.getType() == IndexBuilder.TYPE.FLUX)
			return ACTIONS.REMOVE;
		else
			return selectActionForPathBasedIndex(collection, candidateIdx,
					existingIdx);

	}

	/**
	 * Adds the vocID only when the index does not already contain it, so merging the same element
	 * twice only adds statistics again.
	 */
	private void mergeElementIndex(AutoIndexPath candidateIdx,
			SingleIdxDefinition idxDef) {
		Integer vocID = candidateIdx.getPathExpr().getFirstStep().getVocID();
		if (!idxDef.elementIndexContainsVocID(vocID, true))
			idxDef.addIncludingVocIDs(vocID,
					IndexBuilder.Clustering.SPLID);
		idxDef.getAIStats().add(candidateIdx.getPathStat());
	}

	/**
	 * Only statistics are added; the existing index's element and attribute content flags are left
	 * as they are.
	 */
	private void mergeContentIndex(AutoIndexPath candidateIdx,
			SingleIdxDefinition idxDef) {

		candidateIdx.getPathExpr().getFirstStep().getVocID();

		idxDef.getAIStats().add(candidateIdx.getPathStat());
	}

	/**
	 * Only the element and content selectors return MERGE, so other types land in the else branch;
	 * even then the caller still removes the candidate.
	 */
	private void mergeIndex(AutoIndexPath candidateIdx,
			SingleIdxDefinition idxDef) {
		if (candidateIdx.getType() == IndexBuilder.TYPE.ELEMENT)
			mergeElementIndex(candidateIdx, idxDef);
		else if (candidateIdx.getType() == IndexBuilder.TYPE.CONTENT)
			mergeContentIndex(candidateIdx, idxDef);
		else
			System.out.println("Warning! - " + getClass().getCanonicalName()
					+ ".mergeIndex - you should not reach this!");
	}

	/**
	 * For each candidate the collection's existing indexes are scanned in order and the first
	 * result other than NOACTION decides its fate; candidates that no index covers stay in the
	 * list.
	 */
	public void adjustWithExistingIndexes() throws XQueryException {
		try {
			// Iterate over the candidate indexes
			for (Collection<?> collection : candidateIndexes.keySet()) {
				Iterator<AutoIndexPath> it = candidateIndexes.get(collection)
						.iterator();
				boolean removed;

				while (it.hasNext()) {
					removed = false;
					AutoIndexPath autoPath = it.next();

					// Get the existing indexes for the collection.
					List<SingleIdxDefinition> availableIndexes = context
							.getIndexes(collection);

					for (SingleIdxDefinition availableIdxDef : availableIndexes) {
						// Each existing definition is locked while its action is chosen and
						// applied, because ADDSTAT and MERGE change its statistics and vocIDs.
						synchronized (availableIdxDef) {

							ACTIONS action = selectAction(collection, autoPath,
									availableIdxDef);
							if (action == ACTIONS.NOACTION)
								continue;

							if (action == ACTIONS.MERGE)
								mergeIndex(autoPath, availableIdxDef);
							else if (action == ACTIONS.ADDSTAT)
								availableIdxDef.getAIStats().add(
										autoPath.getPathStat());

							// Every action other than NOACTION drops the candidate, including
							// ADDSTAT and MERGE after they have moved its statistics.
							it.remove();
							break;
						}
					}
				}
			}
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}
	}

	@Override
	public void addCandidateIndexToQueryContext() throws XQueryException {
		// One list per remaining collection is created up front, since the create methods call
		// newIndexes.get(collection).add without checking for null.
		Map<Collection<?>, ArrayList<SingleIdxDefinition>> newIndexes = new HashMap<Collection<?>, ArrayList<SingleIdxDefinition>>();

		for (Collection<?> collection : candidateIndexes.keySet())
			newIndexes.put(collection, new ArrayList<SingleIdxDefinition>(3));

		AutoIndexManager aiMgr = context.getMetaDataMgr().getAutoIndexMgr();

		// Create element indexes
		if (aiMgr.isRecommendElementIndex())
			createElementIndex(newIndexes);

		// Create content indexes
		if (aiMgr.isRecommendContentIndex())
			createContentIndex(newIndexes);

		// If any pathIndex is selected, create it for each candidate
		createStructuralIndex(newIndexes, aiMgr.isRecommendPathIndex(),
				aiMgr.isRecommendCasIndex());

		// And add the new unduplicated candidates to the collection indexes
		for (Collection<?> collection : candidateIndexes.keySet()) {
			Iterator<SingleIdxDefinition> newIdx = newIndexes.get(collection)
					.iterator();
			while (newIdx.hasNext()) {
				SingleIdxDefinition newIndex = newIdx.next();

				// A new definition equivalent to any existing index of the collection is dropped
				// before registration.
				for (SingleIdxDefinition sid : context.getIndexes(collection))
					if (sid.equivalentTo(newIndex)) {
						newIdx.remove();
						break;
					}
			}

			ArrayList<SingleIdxDefinition> toAdd = newIndexes.get(collection);
			for (SingleIdxDefinition sid : toAdd) {
				// Statistics are estimated for each remaining definition before the whole list is
				// added to the context.
				IndexStatistics indexStatistics = context
						.estimateIndexStatistics(collection, sid);
				sid.setIndexStatistics(indexStatistics);
			}
			context.addDefinitions(collection, toAdd);
		}
	}

}
