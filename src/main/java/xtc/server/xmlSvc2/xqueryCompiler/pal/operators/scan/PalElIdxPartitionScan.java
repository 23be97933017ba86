package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

public class PalElIdxPartitionScan extends PalAbstractAccessOperator implements PalTupleGenerator{

	private String elementName;
	private Collection<?> collection;
	private Stream<? extends PalNode<?>> stream ;
	private SingleIdxDefinition indexDef = null;
	
	public PalElIdxPartitionScan(XTCxqueryContext context, 
			Collection<?> collection, String elementName, 
			SingleIdxDefinition indexDef) {
		super(context);
		this.collection = collection;
		this.elementName = elementName;
		this.indexDef = indexDef;
	}

	@Override
	public void open() throws XQueryException {
		try {
			// The element name is turned into its vocabulary ID through the collection dictionary
			// in the same transaction before the index is opened.
			stream = collection.getIndexController().openElementIndex(
					transaction, indexDef.getID(), collection.getDictionary()
					.getVocabularyID(transaction, elementName), null,
					SearchMode.FIRST);

		} catch (DocumentException e) {
			throw new XQueryException(this.getClass() + e.getMessage(), "Element index open failed.");
		}
	}

	@Override
	public PalTuple getNext() throws XQueryException {
		try {
			// Null from getNext() marks the end of the scan; stream must already have been set by
			// open().
			if (!stream.hasNext())
				return null;
			boolean search = true;
			if (!search)
				return null;
			PalNode<?> next = stream.next();
			if (debug) {
				addTupleForDebugging(next);
			}
			return next;

		} catch (DocumentException e) {
			throw new XQueryException(this.getClass() + e.getMessage(), "Path in element index iterator next failed.");
		}
	}

	@Override
	public void close() {
		if (debug) {
			printReturnedTuples();
		}
		// Inputs read are recorded before the stream is closed, but only if the index keeps
		// statistics.
		if (indexDef.hasAIStats())
			indexDef.getAIStats().updateRead(inputCount);
		// stream stays null when open() was never called or failed, so the close is skipped then.
		if (stream != null) {
			stream.close();
		}

	}

	@Override
	public String toDotString() throws XQueryException {
		String dotId = DotHelper.getDotSupressIDs() ? "" : " (" + id + ")";
		String[] row = { "Element Index Scan" + dotId };
		String label = getDotTableStart() + getDotTableRow(2, row);

		row = new String[] { "Element:", "'" + elementName + "'" };
		label += getDotTableRow(row);

		row = new String[] { "Document:", collection.getName() };
		label += getDotTableRow(row);

		label += getDotTableEnd();
		String result = "node" + id + " [shape=\"box\",label=<" + label
				+ ">,color=\"" + DotColorManager.getColor(this) + "\"];\n";
		return result;
	}

}
