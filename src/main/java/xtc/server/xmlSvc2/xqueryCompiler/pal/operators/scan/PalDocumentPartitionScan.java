/*
 * Scans every node of a collection by walking the subtree of each root node in turn, optionally
 * keeping only nodes that pass a node test. open() builds the stream: a flattening stream turns
 * each root node into its subtree, and a filtered stream wraps it when a node test was given.
 * getNext() returns nodes from that stream until it is empty, and close() releases it.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan;

import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.FlatteningStream;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.nodeSvc.stream.filter.FilteredStream;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTestFilter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

public class PalDocumentPartitionScan extends PalAbstractAccessOperator implements PalTupleGenerator {

	private NodeTest nodeTest;
	private Stream<? extends PalNode<?>> scanner;
	private Collection<?> collection;
	
	public PalDocumentPartitionScan(XTCxqueryContext context, Collection<?> collection) {
		super(context);
		
		this.collection = collection;
		// Without a node test every node of each subtree is returned.
		this.nodeTest = null;
	}
	
	public PalDocumentPartitionScan(XTCxqueryContext context, Collection<?> collection, NodeTest nodeTest) {
		super(context);
		
		this.collection = collection;
		this.nodeTest = nodeTest;
	}
	
	@Override
	public void open() throws XQueryException {
		try {
			// flatten the subtrees of all root nodes into one stream
			scanner = new FlatteningStream<PalNode<?>, PalNode<?>>(collection.getRootNodes(transaction)) {
				
				@Override
				protected Stream<? extends PalNode<?>> getOutStream(PalNode<?> next) throws DocumentException {
					// Each root node from the collection is expanded into its subtree stream
					// within the current transaction, and those nodes make up the output.
					return next.getSubtree(transaction);
				}
			
			};
			
			// The filter wraps the flattened stream, so rejected nodes never reach getNext().
			if (nodeTest != null) {
				scanner = new FilteredStream<PalNode<?>>(transaction, scanner, new NodeTestFilter(nodeTest));
			}
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}
	}

	@Override
	public PalTuple getNext() throws XQueryException {
		try {
			// Before open() has built the stream, the scan yields nothing instead of failing.
			if (scanner == null) return null;
			
			return (scanner.hasNext()) ? scanner.next() : null;
			
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}  
	}

	@Override
	public void close() {
		// Skipped when open() never ran or failed before the stream was created.
		if (scanner != null) {
			scanner.close();
		}
		
		if (debug) { 
			printReturnedTuples();
		}  
	}

	@Override
	public String toDotString() throws XQueryException {
		String dotId = DotHelper.getDotSupressIDs() ? "" : " (" + id + ")";
		String[] row = { "Document Scan" + dotId };
		String label = getDotTableStart() + getDotTableRow(2, row);
		
		if(nodeTest != null) {
			row = new String[] { "NodeTest:", "'"+ nodeTest.toString() + "'" };
			label += getDotTableRow(row);
		}
		
		row = new String[] { "Document:", collection.getName() };
		label += getDotTableRow(row);
		
		label += getDotTableEnd();
		
		return "node" + id + " [shape=\"box\",label=<" + label + ">,color=\"" + DotColorManager.getColor(this) + "\"];\n";
	}
	

}
