package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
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
 * Scans an element index for a specified element and filters the results with
 * respect to a given predicate. With this operator the path of an element can
 * be evaluated.
 * </p>
 * 
 * @see xtc.server.nodeSvc.stream.Stream
 */
public class PalPathIndexInElementIndexScan
		extends PalAbstractAccessOperator
		implements PalTupleGenerator {

	/* Scan arguments. */
	private SingleIdxDefinition indexDef;
	private String elementName;
	private String path;
	private Filter filter;
	private boolean splidClustering;
	private PalExpression predicate;
	private Locator<?> document;
	private Stream<? extends PalNode<?>> stream;

	/**
	 * Creates a new element index scan operator.
	 * @param context XTC query context.
	 * @param document Target document.
	 * @param indexDef Index definition.
	 * @param path Path string to the element.
	 * @param filter Filter applied to the results.
	 * @param elementName Elementname of the context element.
	 * @param predicate Predicate to filter results.
	 * @throws XQueryException
	 */
	public PalPathIndexInElementIndexScan(
			XTCxqueryContext context,
			Locator<?> document,
			SingleIdxDefinition indexDef,
			String path,
			Filter<? super E> filter,
			String elementName,
			PalExpression predicate)
	throws XQueryException {

		super(context);
		this.document = document;
		this.path = path;
		this.indexDef = indexDef;
		// The clustering flag is fixed from the index definition at construction and is used here
		// only to label the plan output "splid" or "pcr".
		this.splidClustering = indexDef.getClustering() == IndexBuilder.Clustering.SPLID;
		this.filter = filter;
		this.elementName = elementName;
		this.predicate = predicate;
	}

	@Override
	public void open()
	throws XQueryException {

		// Opens the element index at its first entry (SearchMode.FIRST) with no extra bound. A
		// DocumentException is rethrown as an XQueryException whose text starts with the class
		// name.
		try {
			/* Elementname has to be resolved into vocabulary ID. */
			stream = document.getIndexController().openElementIndex(
					transaction,
					indexDef.getID(),
					document.getDictionary().getVocabularyID(
							transaction, elementName),
					null, SearchMode.FIRST);
		}
		catch (DocumentException e) {
			throw new XQueryException(
					getClass()+e.getMessage(),
					"Element index open failed.");
		}
	}

	@Override
	public PalTuple getNext()
	throws XQueryException {

		try {
			// Reads entries until one passes both checks. A null predicate or a null filter
			// accepts every entry. The predicate is evaluated before the filter, and the filter is
			// skipped when the predicate rejects the entry.
			if (stream.hasNext()) {
				boolean search = true;
				while (search) {
					PalNode<?> next = stream.next();
					if ((this.predicate == null ||
							this.predicate.evaluate(
									this.context, next).booleanValue()) &&
						 (filter == null ||
								 filter.filter(transaction, next))) {
						search = false;
						// An entry whose Dewey ID marks an attribute is swapped for the node
						// fetched under that same ID before it is returned.
						if (next.getDeweyID().isAttribute()) {
							next = next.getNode(
									transaction, next.getDeweyID());
						}

						/* Add tuple to debug structure.  */
						if (this.debug) {
							this.addTupleForDebugging(next);
						}
						return next;
					}					
					// Checked after every rejected entry so the loop returns null instead of
					// calling next() on a drained stream.
					if (!stream.hasNext()) {
						return null;
					}
				}
			}
		}
		catch (DocumentException e) {
			throw new XQueryException(
					getClass()+e.getMessage(),
					"Path in element index iterator next failed.");
		}
		return null;
	}

	@Override
	public void close() {
		if (this.debug) {
			this.printReturnedTuples();
		}
		// The statistics update happens only when the definition carries statistics, and it
		// reports inputCount as the number read.
		if (indexDef.hasAIStats()) {
			indexDef.getAIStats().updateRead(this.inputCount); 
		}
		// Requires a prior successful open(), because stream stays null until then.
		stream.close();
	}

	@Override
	public String toDotString()
	throws XQueryException {

		String result;
		String label, css_style;
		// With IDs shown and id 7 this is " (7)". With IDs suppressed it is empty, so the title
		// row shows no ID.
		String dotID = DotHelper.getDotSupressIDs()?
				"":(" ("+this.id+")");

		label = getDotTableStart();
		label += getDotTableRow(2, "Path Idx From Element Idx Scan"+dotID);
		label += getDotTableRow("Document:", document.getName());
		label += getDotTableRow("Path:", path);
		if (this.predicate != null) {
			label += getDotTableRow("Predicate:", this.predicate.toString());
		}

		label += getDotTableRow(
				"Clustering:",
				splidClustering?"splid":"pcr");

		label += getDotTableEnd();

		/* get final color for styling */
		css_style = DotColorManager.getColor(this);

		result = "node"+this.id+" [shape=\"box\",label=<"+label+
				">,color=\""+css_style+"\"];\n";

		return result;
	}
}
