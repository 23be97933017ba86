package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.nodeSvc.stream.filter.Filter;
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

public class PalCasIndexScan extends PalAbstractAccessOperator implements PalTupleGenerator{

	private SingleIdxDefinition indexDef;
	private String path;
	private Filter filter;
	private PalItem lowerKeyValue;
	private PalItem upperKeyValue;
	private boolean minInclusive, maxInclusive;
	private boolean splidClustering;
	
	private String upperKey = null;
	/**
	 * Start mode of the index search; it stays GREATER_OR_EQUAL only when a lower key is given and
	 * minInclusive is true.
	 */
	private SearchMode searchMode = SearchMode.GREATER_OR_EQUAL;
	
	private Collection<?> collection;
	private Stream<? extends PalNode<?>> stream;
	
	public PalCasIndexScan(XTCxqueryContext context, Collection<?> collection, SingleIdxDefinition indexDef, String path, Filter<?> filter, PalItem lowerKeyValue, PalItem upperKeyValue, boolean minInclusive, boolean maxInclusive) throws XQueryException {
		super(context);
		this.collection = collection;
		this.path = path;
		this.indexDef = indexDef;
		
		this.lowerKeyValue = lowerKeyValue;
		this.upperKeyValue = upperKeyValue;
		this.minInclusive = minInclusive;
		this.maxInclusive = maxInclusive;
		// True when the index clusters by SPLID; used here only to label the plan node as splid
		// rather than pcr.
		this.splidClustering = (indexDef.getClustering() == IndexBuilder.Clustering.SPLID);
		
		// An exclusive lower bound starts the search strictly above the key, e.g. lower key 5 with
		// minInclusive false skips entries equal to 5; the null check below overrides this when no
		// lower key exists.
		if (!minInclusive)
			this.searchMode = SearchMode.GREATER;
		
		// no lower bound: scan from the first index entry
		if (this.lowerKeyValue == null) {
			searchMode = SearchMode.FIRST;
		}
		
		this.filter = filter;
	}

	@Override
	public void close() {
		if (stream != null) {
			stream.close();
		}
		// Reports how many inputs this operator read to the index's statistics, but only if the
		// index keeps such statistics.
		if (indexDef.hasAIStats()) {
			indexDef.getAIStats().updateRead(inputCount);
		}
		if(debug) { 
			printReturnedTuples();
		}  
	}

	@Override
	public PalTuple getNext() throws XQueryException {
		try {
			// Null tells the caller the scan is finished; stream is only set once open() has run.
			if (!stream.hasNext() ) {
				return null;
			}
			PalNode<?> next = stream.next();
			
			// non-attribute index entries are resolved to their parent node
			XTCdeweyID deweyID = next.getDeweyID();
			// Attribute entries are returned as they are, without moving to the parent.
			if (!deweyID.isAttribute()) {
				next = next.getParent(this.transaction);
			}
			
			if (debug) {
				addTupleForDebugging(next);
			}
			return next;
		} catch (DocumentException e) {
			throw new XQueryException(this.getClass() + " CAS index iterator next failed.", e.getMessage());
		}
	}

	@Override
	public void open() throws XQueryException {
		try {
			// Both bounds are cast to PalAtomic, so any non-atomic PalItem given as a key fails
			// here with a ClassCastException, while null bounds pass the cast unchanged.
			stream = collection.getIndexController().openCASIndex(transaction, indexDef.getID(), filter, (PalAtomic)lowerKeyValue, (PalAtomic)upperKeyValue, minInclusive, maxInclusive, searchMode);
		} catch (DocumentException e) {
			throw new XQueryException(this.getClass() + " CAS index open failed.", e.getMessage());
		}
	}

	@Override
	public String toDotString() throws XQueryException {
		String dotId = DotHelper.getDotSupressIDs() ? "" : " (" + id + ")";
		String[] row = { "CAS Idx Scan" + dotId};
		String label = getDotTableStart() + getDotTableRow(2, row);
		
		row = new String[] { "Document:", collection.getName() };
		label += getDotTableRow(row);
		
		row = new String[] { "Path:", path };
		label += getDotTableRow(row);
		
		row = new String[] {"Clustering:", this.splidClustering ? "splid" : "pcr"};
		label += getDotTableRow(row);
			
		// Bounds that compare equal are shown as a single Key row; otherwise each side is listed
		// with its inclusive flag, using MIN or MAX for a missing bound.
		if (lowerKeyValue == null || upperKeyValue == null || lowerKeyValue.compareTo(upperKeyValue) != 0) {
			if (lowerKeyValue != null) {
				row = new String[] { "Lower Key: ", lowerKeyValue.toString() };
				label += getDotTableRow(row);
				
				row = new String[] { "Min Inclusive: ", String.valueOf(minInclusive) };
				label += getDotTableRow(row);
			} else {
				row = new String[] { "Lower Key:", "MIN" };
				label += getDotTableRow(row);
				
				row = new String[] { "Min Inclusive: ", String.valueOf(minInclusive) };
				label += getDotTableRow(row);
			}
			
			if (upperKeyValue != null) {
				row = new String[] { "Upper Key: ", upperKeyValue.toString() };
				label += getDotTableRow(row);
				
				row = new String[] { "Max Inclusive: ", String.valueOf(maxInclusive) };
				label += getDotTableRow(row);
			} else {
				row = new String[] { "Upper Key:", "MAX" };
				label += getDotTableRow(row);
				
				row = new String[] { "Max Inclusive: ", String.valueOf(maxInclusive) };
				label += getDotTableRow(row);
			}
		} else {
			row = new String[] { "Key: ", lowerKeyValue.toString() };
			label += getDotTableRow(row);
		}
		
		label += getDotTableEnd();
		return "node" + id + " [shape=\"box\",label=<" + label + ">,color=\"" + DotColorManager.getColor(this) + "\"];\n";
	}

}
