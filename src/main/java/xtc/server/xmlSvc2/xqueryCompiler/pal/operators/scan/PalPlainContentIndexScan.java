/*
 * Looks up nodes in a document's content index, either by one exact key or by a range bounded by a
 * lower key, an upper key or both. The constructor rejects a scan with no key at all; open turns
 * the given items into string bounds and opens the index stream. getNext returns the stream's
 * nodes one per call without further filtering, then null. close releases the stream and reports
 * the read count, so open must have run first for both getNext and close.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * <p>
 * Scans a content index for given keys.
 * </p>
 * 
 * @see xtc.server.nodeSvc.stream.Stream
 */
public class PalPlainContentIndexScan
		extends PalAbstractAccessOperator
		implements PalTupleGenerator {

	/* Scan arguments. */
	private SingleIdxDefinition indexDef;
	/**
	 * An exact key takes precedence over lowerKeyValue as the starting key in open.
	 */
	private PalItem keyValue;
	private PalItem lowerKeyValue;
	private PalItem upperKeyValue;
	/**
	 * Passed unchanged to the index; together with maxInclusive it decides whether the bound
	 * values themselves match.
	 */
	private boolean minInclusive;
	private boolean maxInclusive;
	private int pos;
	private Locator<?> document;
	private Stream<? extends PalNode<?>> stream;
	/**
	 * Set only in open and kept in the field, so it holds the last upper bound computed there.
	 */
	private String upperKey = null;

	/**
	 * Creates a new content index scan operator.
	 * @param context XTC query context.
	 * @param document Target document.
	 * @param indexDef Index definition.
	 * @param keyValue Search key.
	 * @throws XQueryException
	 */
	public PalPlainContentIndexScan(
			XTCxqueryContext context,
			Locator<?> document,
			SingleIdxDefinition indexDef,
			PalItem keyValue,
			PalItem lowerKeyValue,
			PalItem upperKeyValue,
			boolean minInclusive,
			boolean maxInclusive)
	throws XQueryException {

		super(context);
		this.document = document;
		this.indexDef = indexDef;
		this.keyValue = keyValue;
		this.lowerKeyValue = lowerKeyValue;
		this.upperKeyValue = upperKeyValue;
		this.minInclusive = minInclusive;
		this.maxInclusive = maxInclusive;
		// The fields are assigned before this check, but a failing check throws from the
		// constructor, so no operator is created.
		if (keyValue == null &&
				lowerKeyValue == null &&
				upperKeyValue == null) {
			throw new XQueryException("Content index scan requires at least "+
					"one key.");
		}
		pos = 0;
	}

	@Override
	public void open()
	throws XQueryException {

		String key = null;
		if (keyValue != null) {
			// Each key item must be a PalAtomic; any other item makes this cast throw a
			// ClassCastException.
			key = ((PalAtomic)keyValue).stringValue();
			upperKey = key;
		} else if (lowerKeyValue != null) {
			key = ((PalAtomic)lowerKeyValue).stringValue();
		}
		// An exact key is also the upper bound; without either, upperKey stays null and is passed as null.
		if (upperKeyValue != null) {
			// An explicit upper key overrides the exact key as upper bound. Example: lower 10 and
			// upper 20 give key 10 and upperKey 20; an exact key a alone gives key a and upperKey
			// a.
			upperKey = ((PalAtomic)upperKeyValue).stringValue();			
		}
		try {
			// A DocumentException from opening the index, or from resolving it, is rewrapped as an
			// XQueryException with the class name prefixed to its message.
			stream = document.getIndexController().openContentIndex(
					transaction, indexDef.getID(), key, upperKey, minInclusive,
					maxInclusive, SearchMode.GREATER_OR_EQUAL);
		}
		catch (DocumentException e) {
			throw new XQueryException(
					getClass()+e.getMessage(),
					"Content index open failed.");
		}
	}

	@Override
	public PalTuple getNext()
	throws XQueryException {

		try {
			if (!stream.hasNext()) {
				return null;
			}
			boolean search = true;
			// The loop always returns on its first pass, so each call yields exactly one node from
			// the stream, and no predicate or filter is applied here.
			while (search) {
				PalNode<?> next = stream.next();
				return next;
			}
			return null;
		}
		catch (DocumentException e) {
			throw new XQueryException(
					getClass()+e.getMessage(),
					"Content index iterator next failed.");
		}
	}

	@Override
	public void close() {
		// There is no null check here, so close needs open to have created the stream.
		stream.close();
		if (indexDef.hasAIStats()) {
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
		String dotID = DotHelper.getDotSupressIDs()?
				"":(" ("+this.id+")");

		label = getDotTableStart();
		label += getDotTableRow(2, "Plain Content Idx Scan"+dotID);
		label += getDotTableRow("Document:", document.getName());
		// Only the keys that were given appear in the label; unlike the path scan, no clustering
		// row is written.
		if (keyValue != null) {
			label += getDotTableRow(
				"Key: ", keyValue.toString());
		}
		if (lowerKeyValue != null) {
			label += getDotTableRow("Lower Key: ", lowerKeyValue.toString());
		}
		if (upperKeyValue != null) {
			label += getDotTableRow("Upper Key: ", upperKeyValue.toString());
		}
		
		label += getDotTableEnd();

		/* get final color for styling */
		css_style = DotColorManager.getColor(this);

		result = "node"+this.id+" [shape=\"box\",label=<"+label+
				">,color=\""+css_style+"\"];\n";

		return result;
	}
}
