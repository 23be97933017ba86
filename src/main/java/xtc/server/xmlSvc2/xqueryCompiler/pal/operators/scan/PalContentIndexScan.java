/*
 * Scans a content index of a collection for nodes whose indexed value lies in a key range,
 * optionally keeps only those passing a node test, and returns them one per getNext() call. open()
 * picks the key type from the bound values and calls the matching openContentIndex overload:
 * double for PalDouble and PalDecimal, int for PalInteger, and the string value otherwise.
 * getNext() maps each index hit to its parent unless attributes are wanted and skips nodes the
 * node test rejects. close() releases the stream and reports the read count to the index
 * statistics, so open() must come before getNext() and close().
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDecimal;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

public class PalContentIndexScan extends PalAbstractAccessOperator implements PalTupleGenerator{

	private SingleIdxDefinition indexDef;
	private NodeTest nodeTest;
	private PalItem lowerKeyValue;
	private PalItem upperKeyValue;
	private boolean minInclusive, maxInclusive;
	/**
	 * When false, each index hit is replaced by its parent node before the node test is applied
	 * and before it is returned.
	 */
	private boolean returnsAttributes;
	private int pos;
	
	private String upperKey = null;
	/**
	 * Default start mode; range scans derive their own mode from it in open(), while point lookups
	 * use it unchanged.
	 */
	private final static SearchMode searchMode = SearchMode.GREATER_OR_EQUAL;
	
	private Collection<?> collection;
	private Stream<? extends PalNode<?>> stream;
	
	public PalContentIndexScan(XTCxqueryContext context, Collection<?> collection, SingleIdxDefinition indexDef, NodeTest nodeTest, PalItem lowerKeyValue, PalItem upperKeyValue, boolean minInclusive, boolean maxInclusive, boolean returnsAttributes) throws XQueryException {
		super(context);
		this.collection = collection;
		this.indexDef = indexDef;
		this.nodeTest = nodeTest;
		
		this.lowerKeyValue = lowerKeyValue;
		this.upperKeyValue = upperKeyValue;
		this.minInclusive = minInclusive;
		this.maxInclusive = maxInclusive;
		this.returnsAttributes = returnsAttributes;
		
		pos = 0;
	}
	
	@Override
	public void open() throws XQueryException {
		
		String key = null;
		
		// point lookup: lower and upper key are equal
		if (lowerKeyValue != null && upperKeyValue != null && lowerKeyValue.compareTo(upperKeyValue) == 0) {
			// The string form of the key is used only in the non-numeric branch below.
			key = ((PalAtomic)lowerKeyValue).stringValue();
			try {
				// A point lookup passes the same key as both bounds with both ends inclusive, so
				// minInclusive and maxInclusive are not used here; e.g. PalInteger 42 becomes the
				// range 42 to 42.
				if (lowerKeyValue instanceof PalDouble) {
					double minmaxKey = ((PalAtomic)lowerKeyValue).doubleValue();
					stream = collection.getIndexController().openContentIndex(transaction, indexDef.getID(), minmaxKey, minmaxKey, true, true, searchMode);	
					
				} else if (lowerKeyValue instanceof PalDecimal) {
					// Decimal keys are searched as doubles, the same as PalDouble.
					double minmaxKey = ((PalAtomic)lowerKeyValue).doubleValue();
					stream = collection.getIndexController().openContentIndex(transaction, indexDef.getID(), minmaxKey, minmaxKey, true, true, searchMode);
					
				} else if (lowerKeyValue instanceof PalInteger) {
					int minmaxKey = ((PalAtomic)lowerKeyValue).intValue();
					stream = collection.getIndexController().openContentIndex(transaction, indexDef.getID(), minmaxKey, minmaxKey, true, true, searchMode);
					
				} else {
					stream = collection.getIndexController().openContentIndex(transaction, indexDef.getID(), key, key, true, true, searchMode);
				}
			} catch (DocumentException e) {
				throw new XQueryException(this.getClass() + e.getMessage(),"Content index open failed.");
			}
		} else {
			// Range scan: either bound may be null; the string forms are taken here for the string
			// case, while the numeric branches read the values again.
			if (lowerKeyValue != null) {
				key = ((PalAtomic)lowerKeyValue).stringValue();
			}
			if (upperKeyValue != null) {
				upperKey = ((PalAtomic)upperKeyValue).stringValue();
			}
			
			try {
				SearchMode mode = searchMode;
				// An exclusive lower bound searches strictly greater; a missing lower bound then
				// overrides this and starts at the first entry.
				if (!minInclusive) {
					mode = SearchMode.GREATER;
				}
				// without a lower key the scan starts at the first entry
				if (lowerKeyValue == null) {
					mode = SearchMode.FIRST;
				}
				
				// The numeric type comes from whichever bound has it, checked in the order double,
				// decimal, integer; a missing bound is passed as -1, e.g. upper 10.5 with no lower
				// key opens with low -1, high 10.5 and mode FIRST.
				if (lowerKeyValue instanceof PalDouble || upperKeyValue instanceof PalDouble) {
					double lowKey = lowerKeyValue != null ? ((PalAtomic)lowerKeyValue).doubleValue() : -1;
					double highKey = upperKeyValue != null ? ((PalAtomic)upperKeyValue).doubleValue() : -1;
					stream = collection.getIndexController().openContentIndex(transaction,  
							indexDef.getID(), lowKey, highKey, minInclusive, 
							maxInclusive, mode);
					
				} else if (lowerKeyValue instanceof PalDecimal || upperKeyValue instanceof PalDecimal) {
					double lowKey = lowerKeyValue != null ? ((PalAtomic)lowerKeyValue).doubleValue() : -1;
					double highKey = upperKeyValue != null ? ((PalAtomic)upperKeyValue).doubleValue() : -1;
					stream = collection.getIndexController().openContentIndex(transaction,  
							indexDef.getID(), lowKey, highKey, minInclusive, 
							maxInclusive, mode);
					
				} else if (lowerKeyValue instanceof PalInteger || upperKeyValue instanceof PalInteger) {
					int lowKey = lowerKeyValue != null ? ((PalAtomic)lowerKeyValue).intValue() : -1;
					int highKey = upperKeyValue != null ? ((PalAtomic)upperKeyValue).intValue() : -1;
					stream = collection.getIndexController().openContentIndex(transaction, indexDef.getID(), lowKey, highKey, minInclusive, maxInclusive, mode);
				} else {
					// String bounds are passed as they are, so a missing bound reaches the index
					// controller as null.
					stream = collection.getIndexController().openContentIndex(transaction, indexDef.getID(), key, upperKey, minInclusive, maxInclusive, mode);
					
				}
			} catch (DocumentException e) {
				throw new XQueryException(this.getClass() + e.getMessage(), "Content index open failed.");
			}
		}
	}

	@Override
	public PalTuple getNext() throws XQueryException {
		try {
			if (stream.hasNext()) {
				// The loop reads entries until one passes the node test or the stream runs dry;
				// search records whether another entry remains after a rejected node.
				boolean search = true;
				
				do {
					if (!search) return null;
					
					PalNode<?> next = stream.next();
					if (!returnsAttributes) {
						next = next.getParent(this.transaction);
					}
					// A null node test accepts every node.
					if (nodeTest != null && !nodeTest.evaluate(transaction, next)) {
						search = stream.hasNext();
					} else {
						if (debug) {
							addTupleForDebugging(next);
						}
						return next;
					}
				} while (search);
        	}
        	// Reached when no entry was left at the start of the call.
        	return null;
        } catch (DocumentException e) {
        	throw new XQueryException(this.getClass() + e.getMessage(), "Content index iterator next failed.");
        }
	}

	@Override
	public void close() {
		stream.close();
		if (indexDef.hasAIStats())
			indexDef.getAIStats().updateRead(inputCount);
		if(debug) { 
			printReturnedTuples();
		}  
	}

	@Override
	public String toDotString() throws XQueryException {
		String dotId = DotHelper.getDotSupressIDs() ? "" : " (" + id + ")";
		
		String[] row = { "Content Idx Scan" + dotId};
		String label = getDotTableStart() + getDotTableRow(2, row);
		
		row = new String[] { "NodeTest:", "'"+ nodeTest  + "'" };
		label += getDotTableRow(row);
		
		row = new String[] { "Document:", collection.getName() };
		label += getDotTableRow(row);
			
		// Equal bounds show as one Key row; otherwise only the bounds present are listed, without
		// the inclusive flags.
		if (lowerKeyValue != null && upperKeyValue != null && lowerKeyValue.compareTo(upperKeyValue) == 0) {
			row = new String[] { "Key: ", lowerKeyValue.toString() };
			label += getDotTableRow(row);
		} else {
			if (lowerKeyValue != null) {
				row = new String[] { "Lower Key: ", lowerKeyValue.toString() };
				label += getDotTableRow(row);
			}
			
			if (upperKeyValue != null) {
				row = new String[] { "Upper Key: ", upperKeyValue.toString() };
				label += getDotTableRow(row);
			}
		}
		label += getDotTableEnd();
		return "node" + id + " [shape=\"box\",label=<" + label + ">,color=\"" + DotColorManager.getColor(this) + "\"];\n";
	}

}
