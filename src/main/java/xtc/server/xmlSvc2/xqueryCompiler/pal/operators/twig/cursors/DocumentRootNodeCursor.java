package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors;

import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * A document root node cursor considers only the document root itself. There are two possible
 * outcomes: 1) The document root is a candidate and hence fulfills the constraints or 2) the
 * document is consumed. After the scan, the cursor is consumed.
 * 
 *         A document consists of an additional root node, which is always matched by a root node
 *         cursor. This root node cursor returns this document root node if it satisfies the
 *         constraints and directly goes into consumed state.
 */
public class DocumentRootNodeCursor extends AbstractTwigOptCursor {

	private static final boolean debug = false;

	// Instance Variables
	private XTCtransaction transaction;
	private Collection<?> collection;
	private PalNode<?> rootNode;

	private final NodeTest nodeTest;

	public DocumentRootNodeCursor(XTCxqueryContext xqueryCtx, Collection<?> collection,
			NodeTest nodeTest) throws XQueryException {
		super(xqueryCtx);
		this.transaction = xqueryCtx.getTransaction();
		this.collection = collection;
		this.nodeTest = nodeTest;
	}

	@Override
	public void setToFirst() throws XQueryException {
		// Clear the flag first so a result left over from an earlier run is never reported for
		// this scan.
		setFulfillsConstraints(false);
		try {
			rootNode = this.collection.getRootNode(transaction);
			// The document root is the only candidate. If it fails the node test, the cursor is
			// consumed at once, with no begin or current node set.
			if (nodeTest.evaluate(transaction, (PalNode<?>) rootNode)) {
				setBegin((PalNode<?>) rootNode);
				currentNode = rootNode;
			} else {
				setConsumed();
			}
		} catch (DocumentException e) {
			// Wrapped so callers only have to handle XQueryException.
			throw new XQueryException(e);
		}
	}

	@Override
	public void forwardTo(PalNode<?> pos) throws XQueryException {
		// Whatever pos is given, the root was the single candidate, so any forward step ends the
		// cursor.
		setFulfillsConstraints(false);

		// cursor is immediately consumed after scan.
		setConsumed();
	}

	@Override
	public String toDotString() throws XQueryException {
		// Table heading
		String[] row = { (this.getClass().getSimpleName() + " (" + String.valueOf(id) + ")") };
		String label = PalAbstractOperator.getDotTableStart()
				+ PalAbstractOperator.getDotTableRow(2, row);

		// Document
		row = new String[] { "Document: ",
				this.collection != null ? this.collection.toString() : "" };
		// A null collection gives an empty cell instead of failing the dot output.
		label += PalAbstractOperator.getDotTableRow(row);

		// Node Test
		row = new String[] { "Node Test: ", this.nodeTest.toString() };
		label += PalAbstractOperator.getDotTableRow(row);

		label += PalAbstractOperator.getDotTableEnd();

		// Dot definition
		String result = "node" + id + " [shape=\"box\",label=<" + label + ">" + ",color=\""
				+ DotColorManager.getColor(this) + "\"];\n";
		return result;
	}
}
