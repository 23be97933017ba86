package xtc.server.accessSvc.idxMgr.idxBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder.Clustering;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.taSvc.XTCtransaction;

/**
 * The {@link IdxDefinitionBuilder} for one transaction, as the index definition parser uses
 * it: each recognized index definition is turned into a {@link SingleIdxDefinition}. Errors
 * (e.g. of the dictionary) are raised as runtime exceptions, since the parser rules only throw
 * recognition exceptions.
 */
public class IdxDefinitionHelper extends IdxDefinitionBuilder {

	/**
	 * Fixed at construction, so every definition from one parse is built in the same transaction.
	 */
	private final XTCtransaction transaction;

	public IdxDefinitionHelper(final XTCtransaction transaction, final DictionaryMgr dictionaryMgr) {
		super(dictionaryMgr);
		this.transaction = transaction;
	}

	/**
	 * The cause is kept, so the dictionary's exception stays reachable from the
	 * IllegalStateException.
	 */
	private static RuntimeException failed(final Exception e) {
		return new IllegalStateException("Creating the index definition failed: " + e.getMessage(), e);
	}

	public SingleIdxDefinition createContentIndexDefinition(final boolean onElementContent,
			final boolean onAttributeContent, final String nodeType) {
		// Catching Exception also rewraps runtime exceptions from the builder, so callers see only
		// IllegalStateException.
		try {
			return createContentIndexDefinition(transaction, onElementContent, onAttributeContent, nodeType);
		} catch (final Exception e) {
			throw failed(e);
		}
	}

	public SingleIdxDefinition createCASIndexDefinition(final List<SimplePathExpr> pathExpressions,
			final Clustering clustering, final boolean unique, final String nodeType) {
		try {
			return createCASIndexDefinition(transaction, pathExpressions, clustering, unique, nodeType);
		} catch (final Exception e) {
			throw failed(e);
		}
	}

	public SingleIdxDefinition createPathIndexDefinition(final List<SimplePathExpr> pathExpressions,
			final Clustering clustering) {
		try {
			return createPathIndexDefinition(transaction, pathExpressions, clustering);
		} catch (final Exception e) {
			throw failed(e);
		}
	}

	public SingleIdxDefinition createFluxIndexDefinition() {
		try {
			return createFluxIndexDefinition(transaction);
		} catch (final Exception e) {
			throw failed(e);
		}
	}

	/**
	 * An element index on the selected names (each with its clustering), on all names except the
	 * filtered ones, or on all names.
	 */
	public SingleIdxDefinition createElementIndexDefinition(final Map<String, Clustering> selection,
			final List<String> filter, final Clustering clustering) {
		try {
			// A selection wins when both are given, and an empty selection counts as none. A null
			// filter becomes an empty list, which gives an index on all names.
			if (selection != null && !selection.isEmpty())
				return createSelectiveElementIndexDefinition(transaction, selection, clustering);
			return createFilteredElementIndexDefinition(transaction, clustering, (filter != null) ? filter
					: new ArrayList<String>());
		} catch (final Exception e) {
			throw failed(e);
		}
	}

	/**
	 * An element index on all names.
	 */
	public SingleIdxDefinition createElementIndexDefinition(final Clustering clustering) {
		// Equivalent to a filtered definition with nothing excluded.
		return createElementIndexDefinition(new HashMap<String, Clustering>(), null, clustering);
	}
}
