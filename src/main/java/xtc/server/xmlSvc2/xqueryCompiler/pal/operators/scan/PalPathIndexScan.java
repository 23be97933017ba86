package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.E;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * <p>
 * Scans a path index for specified path and filters the results with respect
 * to a given predicate.
 * </p>
 * 
 * @see xtc.server.nodeSvc.stream.Stream
 */
public class PalPathIndexScan
		extends PalAbstractAccessOperator
		implements PalTupleGenerator {

	/* Scan arguments. */
	private SingleIdxDefinition indexDef;
	private String path;
	/**
	 * Handed to the index controller in open rather than checked in getNext, so it narrows what
	 * the stream itself yields.
	 */
	private Filter filter;
	/**
	 * Derived once from the index definition: true when its clustering is SPLID, otherwise the
	 * plan label shows pcr.
	 */
	private boolean splidClustering;
	/**
	 * May be null, which lets every node from the stream through.
	 */
	private PalExpression predicate;
	private Collection<?> collection;
	private Stream<? extends PalNode<?>> stream;
	private long uniqueID = -1;

	/**
	 * Creates a new path index scan operator.
	 * @param context XTC query context.
	 * @param collection Target collection.
	 * @param indexDef Index definition.
	 * @param path Indexed path.
	 * @param filter Filter passed to the path index.
	 * @param predicate Predicate to filter results.
	 * @throws XQueryException
	 */
	public PalPathIndexScan(
			XTCxqueryContext context,
			Collection<?> collection,
			SingleIdxDefinition indexDef,
			String path,
			Filter<? super E> filter,
			PalExpression predicate)
	throws XQueryException {

		super(context);
		this.collection = collection;
		this.path = path;
		this.indexDef = indexDef;
		this.splidClustering = indexDef.getClustering() == IndexBuilder.Clustering.SPLID;
		this.predicate = predicate;
		this.filter = filter;
		this.uniqueID = System.nanoTime();
	}

	@Override
	public void open()
	throws XQueryException {

		try {
			// The stream starts at its first entry; a DocumentException is rewrapped with the
			// class name prefixed to its message.
			stream = collection.getIndexController().openPathIndex(
					transaction, indexDef.getID(), filter, null,
					SearchMode.FIRST);
		}
		catch (DocumentException e) {
			throw new XQueryException(
					getClass()+e.getMessage(),
					"Path index open failed.");
		}
	}

	@Override
	public PalTuple getNext()
	throws XQueryException {

		try {
			if (stream.hasNext()) {
				// Rejected nodes are skipped inside one call, so a call either returns the next
				// accepted node or, once hasNext is false, falls through to return null; with no
				// predicate the first node is returned at once.
				do {
					PalNode<?> next = stream.next();
					if (this.predicate == null ||
							this.predicate.evaluate(
									this.context, next).booleanValue()) {

						/* Add tuple to debug structure.  */
						if (this.debug) {
							this.addTupleForDebugging(next);
						}
						return next;
					}					
				} while (stream.hasNext());
			}
		}
		catch (DocumentException e) {
			throw new XQueryException(
					getClass()+e.getMessage(),
					"Path index iterator next failed.");
		}
		// Null signals the end of the stream to the caller, also when the stream was empty from
		// the start.
		return null;
	}

	@Override
	public void close() {
		// The null check lets close run even if open failed or was never called.
		if (stream != null) {
			stream.close();
		}
		if (indexDef.hasAIStats()) {
			// inputCount is kept by the base class and is passed on only when the index definition
			// carries statistics.
			indexDef.getAIStats().updateRead(this.inputCount); 
		}
		if (this.debug) {
			this.printReturnedTuples();
		}
	}

	@Override
	public String toDotString()
	throws XQueryException {

		String result;
		String label, css_style;
		// The id suffix is left out when the dot helper suppresses IDs; otherwise, for id 7, the
		// title reads Path Idx Scan (7).
		String dotID = DotHelper.getDotSupressIDs()?
				"":(" ("+this.id+")");

		label = getDotTableStart();
		label += getDotTableRow(2, "Path Idx Scan"+dotID);
		// The row is labelled Document but shows the collection's name.
		label += getDotTableRow("Document:", collection.getName());
		label += getDotTableRow("Path:", path);

		if (this.predicate != null) {
			label += this.getDotTableRow(
					"Predicate:", this.predicate.toString());
		}

		label += getDotTableRow(
				"Clustering:", 
				splidClustering?"splid":"pcr");
		label += getDotTableEnd();

		/* get final color for styling */
		css_style = DotColorManager.getColor(this);

		// The label is HTML-like, so Graphviz needs it wrapped in angle brackets instead of
		// quotes.
		result = "node"+this.id+" [shape=\"box\",label=<"+label+
				">,color=\""+css_style+"\"];\n";

		return result;
	}

	public boolean hasSplidClustering() {
		return this.splidClustering;
	}
}
