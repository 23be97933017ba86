/*
 * Builds SingleIdxDefinition objects for content, CAS, path, element and flux indexes from parsed
 * index arguments. Element names become vocabulary IDs through the shared DictionaryMgr under the
 * caller's transaction. Every builder that takes a clustering replaces null with SPLID. The only
 * field is the dictionary reference.
 */
package xtc.server.accessSvc.idxMgr.idxBuilders;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder.Clustering;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder.TYPE;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;

public class IdxDefinitionBuilder {

	protected final DictionaryMgr dictionaryMgr;
	/**
	 * Applied whenever a builder is given a null clustering.
	 */
	public static final Clustering defaultClustering = Clustering.SPLID;

	public IdxDefinitionBuilder(DictionaryMgr dictionaryMgr) {
		this.dictionaryMgr = dictionaryMgr;
	}

	/**
	 * Sets only the two content flags and, when a node type is given, the key type.
	 */
	SingleIdxDefinition createContentIndexDefinition(XTCtransaction transaction, boolean onElementContent,
			boolean onAttributeContent, String nodeType) throws DocumentException {
		SingleIdxDefinition idxDefinition = new SingleIdxDefinition(TYPE.CONTENT);
		idxDefinition.setElementContent(onElementContent);
		idxDefinition.setAttributeContent(onAttributeContent);
		setKeyType(nodeType, idxDefinition);
		return idxDefinition;
	}

	/**
	 * Matching ignores case: "integer" gives INTEGER and "DOUBLE" gives DOUBLE. Any other
	 * non-empty name, such as "date", gives STRING. A null or empty nodeType leaves the key type
	 * unset.
	 */
	private void setKeyType(String nodeType, SingleIdxDefinition idxDefinition) {
		if (nodeType != null && !nodeType.equals("")) {
			if (nodeType.equalsIgnoreCase("Integer"))
				idxDefinition.setKeyType(FieldType.INTEGER);
			else if (nodeType.equalsIgnoreCase("Double"))
				idxDefinition.setKeyType(FieldType.DOUBLE);
			else
				idxDefinition.setKeyType(FieldType.STRING);
		}
	}

	SingleIdxDefinition createCASIndexDefinition(XTCtransaction transaction, List<SimplePathExpr> pathExpressions,
			Clustering clustering, boolean unique, String nodeType) throws DocumentException {
		SingleIdxDefinition idxDefinition = new SingleIdxDefinition(TYPE.CAS);
		Set<Integer> vocIDs = new HashSet<Integer>();
		// Stays true only if every path ends on an attribute step. With paths a/@x and b/@y it is
		// true; with a/@x and b/c it is false. An empty list leaves it true.
		boolean isAttributeIndex = true;
		for (SimplePathExpr exp : pathExpressions) {
			idxDefinition.addPath(exp);
			if (!exp.endsOnAttributeStep())
				isAttributeIndex = false;
		}
		if (clustering == null) {
			clustering = defaultClustering;
		}
		idxDefinition.setClustering(clustering);
		idxDefinition.setAttributeIndex(isAttributeIndex);
		idxDefinition.setUnique(unique);
		setKeyType(nodeType, idxDefinition);
		return idxDefinition;
	}

	/**
	 * Records only the paths and the clustering; no key type or flags are set.
	 */
	SingleIdxDefinition createPathIndexDefinition(XTCtransaction transaction, List<SimplePathExpr> pathExpressions,
			Clustering clustering) throws DocumentException {
		SingleIdxDefinition idxDefinition = new SingleIdxDefinition(TYPE.PATH);
		Set<Integer> vocIDs = new HashSet<Integer>();
		for (SimplePathExpr exp : pathExpressions) {
			idxDefinition.addPath(exp);
		}
		if (clustering == null) {
			clustering = defaultClustering;
		}
		idxDefinition.setClustering(clustering);
		return idxDefinition;

	}

	/**
	 * Each filter name becomes an excluded vocabulary ID, and a name listed twice yields one
	 * entry. The included map is set but left empty.
	 */
	SingleIdxDefinition createFilteredElementIndexDefinition(XTCtransaction transaction, Clustering clustering,
			List<String> filter) throws DocumentException {
		SingleIdxDefinition idxDefinition = new SingleIdxDefinition(TYPE.ELEMENT);
		HashSet<Integer> excludedVocIDs = new HashSet<Integer>();
		for (String elementName : filter) {
			int vocID = dictionaryMgr.getVocabularyID(transaction, elementName);
			excludedVocIDs.add(vocID);
		}
		if (clustering == null) {
			clustering = defaultClustering;
		}

		idxDefinition.setClustering(clustering);
		idxDefinition.setExcludingVocIDs(excludedVocIDs);
		HashMap<Integer, Clustering> includedVocIDs = new HashMap<Integer, Clustering>();
		idxDefinition.setIncludingVocIDs(includedVocIDs);
		return idxDefinition;
	}

	/**
	 * Each selected name keeps its own clustering from the map, stored as given; only the overall
	 * clustering gets the SPLID default. The excluded set is set but left empty.
	 */
	SingleIdxDefinition createSelectiveElementIndexDefinition(XTCtransaction transaction,
			Map<String, Clustering> selection, Clustering clustering) throws DocumentException {
		SingleIdxDefinition idxDefinition = new SingleIdxDefinition(TYPE.ELEMENT);
		HashMap<Integer, Clustering> includedVocIDs = new HashMap<Integer, Clustering>();
		for (Entry<String, Clustering> entry : selection.entrySet()) {
			int vocID = dictionaryMgr.getVocabularyID(transaction, entry.getKey());
			includedVocIDs.put(vocID, entry.getValue());
		}
		if (clustering == null) {
			clustering = defaultClustering;
		}
		idxDefinition.setClustering(clustering);
		idxDefinition.setIncludingVocIDs(includedVocIDs);
		HashSet<Integer> excludedVocIDs = new HashSet<Integer>();
		idxDefinition.setExcludingVocIDs(excludedVocIDs);
		return idxDefinition;
	}

	/**
	 * A flux definition carries only its type.
	 */
	SingleIdxDefinition createFluxIndexDefinition(XTCtransaction transaction) throws DocumentException {
		return new SingleIdxDefinition(TYPE.FLUX);
	}

}
