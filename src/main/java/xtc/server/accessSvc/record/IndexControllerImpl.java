/*
 * Routes the index work of one record collection. createIndex parses a statement and hands every
 * definition it yields to createIndexes. That method makes one builder per definition, or an
 * INSERT listener for a virtual one, and feeds the subtrees of all documents through them in a
 * single stream. Only afterwards does it mark new definitions stable and add them to the
 * collection's Indexes item. dropIndex, calculateStatistics and the open methods dispatch on the
 * index type to one of the four index objects given at construction, any of which may be null.
 * Subclasses supply the builder and listener factories.
 */
package xtc.server.accessSvc.record;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.RecognitionException;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.IndexController;
import xtc.server.accessSvc.idxMgr.cas.CASIndex;
import xtc.server.accessSvc.idxMgr.content.ContentIndex;
import xtc.server.accessSvc.idxMgr.element.ElementIndex;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitionHelper;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitionParser;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.idxMgr.path.PathIndex;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.metaData.masterDocument.Indexes;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.TXNode;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.parser.StreamSubtreeProcessor;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.nodeSvc.stream.FlatteningStream;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;

/**
 * Index management of a record collection: creates the indexes of its definitions (by running a
 * builder over all documents), keeps their definitions in the collection's {@link Indexes},
 * hands out the listeners that keep them up to date and opens them for scans. The storage
 * specific parts (builders, listeners, encoders, filters) come from the subclass.
 */
public abstract class IndexControllerImpl<E extends TXNode<E>> implements IndexController<E>, IndexEncoderHelper<E> {

	/**
	 * The collection whose documents and Indexes item this controller reads and changes.
	 */
	protected final RecordCollection<E> collection;

	/**
	 * Each of the four index fields may be null. On drop or open, check turns a null into a
	 * DocumentException, while calculateStatistics just skips that type.
	 */
	protected final ElementIndex<E> elementIndex;

	protected final ContentIndex<E> contentIndex;

	protected final CASIndex<E> casIndex;

	protected final PathIndex<E> pathIndex;

	public IndexControllerImpl(final RecordCollection<E> collection, final ElementIndex<E> elementIndex,
			final ContentIndex<E> contentIndex, final CASIndex<E> casIndex, final PathIndex<E> pathIndex) {
		this.collection = collection;
		this.elementIndex = elementIndex;
		this.contentIndex = contentIndex;
		this.casIndex = casIndex;
		this.pathIndex = pathIndex;
	}

	// ------------------------------------------------------------------
	// storage specific part
	// ------------------------------------------------------------------

	/**
	 * @return a listener that builds the index of the definition from the nodes it receives
	 */
	protected abstract SubtreeListener<? super E> createIndexBuilder(XTCtransaction transaction,
			SingleIdxDefinition idxDef, int containerNo) throws DocumentException;

	/**
	 * @return a listener that applies node changes (of the given kind) to the index of the
	 *         definition
	 */
	protected abstract SubtreeListener<? super E> createIndexListener(XTCtransaction transaction,
			SingleIdxDefinition idxDef, ListenMode mode) throws DocumentException;

	// ------------------------------------------------------------------
	// definitions
	// ------------------------------------------------------------------

	/**
	 * @return the index definitions of the collection (virtual ones included)
	 */
	protected List<SingleIdxDefinition> getDefinitions(final XTCtransaction transaction) throws DocumentException {
		// Uses get, unlike check, so an empty Indexes item is created when the collection has none
		// yet.
		return collection.get(transaction, Indexes.class).getIdxDefinitionsIncludingVirtual();
	}

	/**
	 * Parses one or more index definitions ("create element index; ...") and creates the indexes.
	 * 
	 * @return the definition of the (last) index created
	 */
	@Override
	public SingleIdxDefinition createIndex(final XTCtransaction transaction, final String statement)
			throws DocumentException {
		final List<SingleIdxDefinition> definitions;
		try {
			// The parser reads the statement text, and the helper gives it the transaction and the
			// collection's dictionary.
			final IdxDefinitionParser parser = new IdxDefinitionParser(new StringReader(statement));
			definitions = parser.indexDefinitions(new IdxDefinitionHelper(transaction, collection.getDictionary()));
		} catch (final IOException e) {
			throw new DocumentException(e, "Could not read index definition '%s'.", statement);
		} catch (final RecognitionException e) {
			throw new DocumentException(e, "Invalid index definition '%s'.", statement);
		} catch (final RuntimeException e) {
			throw new DocumentException(e, "Invalid index definition '%s'.", statement);
		}
		// A statement that yields no definitions is rejected before any index work starts.
		if (definitions == null || definitions.isEmpty())
			throw new DocumentException("No index defined by '%s'.", statement);
		// All definitions go through one createIndexes call, so the documents are scanned only
		// once for all of them.
		createIndexes(transaction, definitions.toArray(new SingleIdxDefinition[definitions.size()]));
		// Only the last definition is returned; the earlier ones are created but reachable only
		// through the Indexes item.
		return definitions.get(definitions.size() - 1);
	}

	/**
	 * Builds the indexes over all documents of the collection and adds their definitions.
	 */
	@Override
	public void createIndexes(final XTCtransaction transaction, final SingleIdxDefinition... indexDefinitions)
			throws DocumentException {
		// An empty array returns without touching the collection or its Indexes item.
		if (indexDefinitions.length == 0)
			return;
		// The collection ID is read as a page ID to get its container number, which is passed to
		// every builder and stored in every definition.
		final int containerNo = new PageID(collection.getID().value()).getContainerNo();
		@SuppressWarnings("unchecked")
		final SubtreeListener<? super E>[] builders = new SubtreeListener[indexDefinitions.length];
		for (int i = 0; i < indexDefinitions.length; i++) {
			final SingleIdxDefinition definition = indexDefinitions[i];
			// The collection and container IDs are set before the factory call, so the builder or
			// listener is created from a complete definition.
			definition.setCollectionID(collection.getID().value());
			definition.setContainerID(containerNo);
			// A virtual definition gets an INSERT listener instead of a builder, so the existing
			// documents reach it as inserts.
			builders[i] = definition.isVirtual() ? createIndexListener(transaction, definition, ListenMode.INSERT)
					: createIndexBuilder(transaction, definition, containerNo);
		}
		// all documents in one pass, so that each builder sees begin and end once
		final Stream<E> nodes = new FlatteningStream<E, E>(collection.getDocumentNodes(transaction)) {
			@Override
			protected Stream<? extends E> getOutStream(final E document) throws DocumentException {
				// Each document node expands into its subtree, so the builders receive the nodes
				// of all documents one after the other.
				return document.getSubtree(transaction);
			}
		};
		// Runs before any definition is added to Indexes; if processing throws, the Indexes item
		// is left unchanged.
		new StreamSubtreeProcessor<E>(nodes, builders).process(transaction);
		final Indexes indexes = collection.get(transaction, Indexes.class);
		for (final SingleIdxDefinition definition : indexDefinitions) {
			// Only NEW becomes STABLE; a definition in any other state keeps it.
			if (definition.getState() == SingleIdxDefinition.STATE.NEW)
				definition.setState(SingleIdxDefinition.STATE.STABLE);
			indexes.add(definition);
		}
	}

	@Override
	public void dropIndex(final XTCtransaction transaction, final SingleIdxDefinition index) throws DocumentException {
		// For a virtual definition no drop is dispatched; only its definition is removed further
		// down.
		if (!index.isVirtual()) {
			switch (index.getType()) {
			case ELEMENT:
				check(elementIndex, index).drop(transaction, index.getID());
				break;
			case CONTENT:
				check(contentIndex, index).drop(transaction, index.getID());
				break;
			case CAS:
				check(casIndex, index).drop(transaction, index.getID());
				break;
			case PATH:
				check(pathIndex, index).drop(transaction, index.getID());
				break;
			// An unknown type throws before the removal below, so its definition stays in Indexes.
			default:
				throw new DocumentException("Index type %s not supported.", index.getType());
			}
		}
		// Runs only after the type-specific drop succeeded; if that drop throws, the definition
		// stays listed.
		collection.get(transaction, Indexes.class).removeIndex(index.getID());
	}

	/**
	 * The drop variant of check: its message names the type of the definition being dropped.
	 */
	private static <T> T check(final T index, final SingleIdxDefinition definition) throws DocumentException {
		if (index == null)
			throw new DocumentException("Index type %s not supported by this storage.", definition.getType());
		return index;
	}

	/**
	 * Gathers the statistics of the indexes of the collection that carry none yet (the content and
	 * CAS builders record theirs, with the key range, while building).
	 */
	public void calculateStatistics(final XTCtransaction transaction) throws DocumentException {
		// Walks the definitions from getIdxDefinitions, not the variant including virtual ones
		// that getDefinitions uses.
		for (final SingleIdxDefinition definition : collection.get(transaction, Indexes.class).getIdxDefinitions()) {
			// Definitions that already carry statistics are skipped, so a repeated call only fills
			// in the missing ones.
			if (definition.getIndexStatistics() != null)
				continue;
			switch (definition.getType()) {
			case ELEMENT:
				// A missing index object leaves the statistics unset without an error, unlike
				// dropIndex, which throws.
				if (elementIndex != null)
					elementIndex.calculateStatistics(transaction, definition);
				break;
			case CONTENT:
				if (contentIndex != null)
					contentIndex.calculateStatistics(transaction, definition);
				break;
			case CAS:
				if (casIndex != null)
					casIndex.calculateStatistics(transaction, definition);
				break;
			case PATH:
				if (pathIndex != null)
					pathIndex.calculateStatistics(transaction, definition);
				break;
			// Definitions of any other type are left without statistics.
			default:
			}
		}
	}

	/**
	 * @return the listeners that apply node changes of the given kind to all indexes of the
	 *         collection
	 */
	public List<SubtreeListener<? super E>> getIndexListener(final XTCtransaction transaction, final ListenMode mode)
			throws DocumentException {
		// check is used here instead of get, so a collection without an Indexes item gets an empty
		// list and no empty item is created as a side effect.
		final List<SingleIdxDefinition> definitions = collection.check(transaction, Indexes.class) != null ? getDefinitions(transaction)
				: new ArrayList<SingleIdxDefinition>();
		// Sized for all definitions; the list ends up shorter when some are skipped.
		final List<SubtreeListener<? super E>> listeners = new ArrayList<SubtreeListener<? super E>>(definitions.size());
		for (final SingleIdxDefinition definition : definitions) {
			// A non-virtual definition whose ID is -1 gets no listener. A virtual one gets a
			// listener whatever its ID.
			if (definition.getID() == -1 && !definition.isVirtual())
				continue;
			listeners.add(createIndexListener(transaction, definition, mode));
		}
		return listeners;
	}

	// ------------------------------------------------------------------
	// scans
	// ------------------------------------------------------------------

	@Override
	public Stream<? extends E> openContentIndex(final XTCtransaction transaction, final int index, final String lower,
			final String upper, final boolean includeLower, final boolean includeUpper, final SearchMode mode)
			throws DocumentException {
		// The four content overloads differ only in the type of the bounds. Each passes this
		// controller, which is also the IndexEncoderHelper, and hands the mode to the index before
		// the bounds, in a different order from this method's parameters.
		return check(contentIndex, "content").open(transaction, this, index, mode, lower, upper, includeLower,
				includeUpper);
	}

	@Override
	public Stream<? extends E> openContentIndex(final XTCtransaction transaction, final int index, final double lower,
			final double upper, final boolean includeLower, final boolean includeUpper, final SearchMode mode)
			throws DocumentException {
		return check(contentIndex, "content").open(transaction, this, index, mode, lower, upper, includeLower,
				includeUpper);
	}

	@Override
	public Stream<? extends E> openContentIndex(final XTCtransaction transaction, final int index, final int lower,
			final int upper, final boolean includeLower, final boolean includeUpper, final SearchMode mode)
			throws DocumentException {
		return check(contentIndex, "content").open(transaction, this, index, mode, lower, upper, includeLower,
				includeUpper);
	}

	@Override
	public Stream<? extends E> openContentIndex(final XTCtransaction transaction, final int index, final long lower,
			final long upper, final boolean includeLower, final boolean includeUpper, final SearchMode mode)
			throws DocumentException {
		return check(contentIndex, "content").open(transaction, this, index, mode, lower, upper, includeLower,
				includeUpper);
	}

	@Override
	public Stream<? extends E> openElementIndex(final XTCtransaction transaction, final int index, final int lowerBound,
			final XTCdeweyID deweyID, final SearchMode mode) throws DocumentException {
		// Unlike the other opens, the element index takes lowerBound and deweyID before the mode.
		return check(elementIndex, "element").open(transaction, this, index, lowerBound, deweyID, mode);
	}

	@Override
	public Stream<? extends E> openPathIndex(final XTCtransaction transaction, final int index,
			final Filter<? super E> filter, final XTCdeweyID deweyID, final SearchMode mode) throws DocumentException {
		// The path index takes the mode first, then the filter and the DeweyID.
		return check(pathIndex, "path").open(transaction, this, index, mode, filter, deweyID);
	}

	@Override
	public Stream<? extends E> openCASIndex(final XTCtransaction transaction, final int index,
			final Filter<? super E> filter, final PalAtomic lower, final PalAtomic upper, final boolean includeLower,
			final boolean includeUpper, final SearchMode mode) throws DocumentException {
		// The CAS index takes the filter last, after the bounds and their inclusion flags.
		return check(casIndex, "CAS").open(transaction, this, index, mode, lower, upper, includeLower, includeUpper,
				filter);
	}

	/**
	 * The scan variant of check: for contentIndex == null and type "content", the message reads
	 * "content indexes are not supported by this storage.".
	 */
	private static <T> T check(final T index, final String type) throws DocumentException {
		if (index == null)
			throw new DocumentException("%s indexes are not supported by this storage.", type);
		return index;
	}
}
