/*
 * Checks the following-axis document-scan operator against a result built without it. Each test
 * takes the root's second child as the context node and hands it to the operator through a tuple
 * generator. The test then scans every node of the document, keeping the element and text nodes
 * that follow that node. buildExpectedSet collects the Dewey IDs of the kept nodes, and
 * checkOutput compares them with the operator's output. The second test repeats this with a name
 * test applied to both the operator and the reference scan.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan;

import java.util.Set;

import org.junit.Test;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.nodeSvc.stream.filter.FilteredStream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTestFilter;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.AxisOperatorTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.MatchableVisitor;

public class PalFollowingDocScanOperatorTest extends AxisOperatorTest {
	
	@Test
	public void testSecondChildFollowing() throws ServerException {
		final XTCxqueryContext ctx = new XTCxqueryContext(metaDataMgr, t1);
		// The context node is reached as the first child's next sibling, so it is the root's
		// second child.
		final PalNode<?> node = locator.getRootNode(t1).getFirstChild(t1).getNextSibling(t1);
		// No node test is passed, so only node kind and position shape the expected set built
		// below.
		final PalFollowingDocScanOperator op = new PalFollowingDocScanOperator(ctx, null, new NodeTupleGen(node));
		
		// The reference scan covers the root's whole subtree and is built separately from the
		// operator under test.
		Stream<? extends PalNode<?>> original = locator.getRootNode(t1).getSubtree(t1);
		
		// The expected set is built independently: scan every node under the root and keep the
		// element and text nodes that follow the context node. This predicate is what the operator's
		// output is checked against.
		AbstractNodeTest nodeTest = new AbstractNodeTest() {

			@Override
			public boolean evaluate(XTCtransaction transaction, PalNode<?> n)
					throws DocumentException {
				// A node is kept only if it is an element or text node and lies on the following
				// axis of the context node; any other node kind is dropped.
				if (!(n.getType() == XTCnode.NODETYPE_ELEMENT || n.getType() == XTCnode.NODETYPE_TEXT) || !n.isFollowingOf(node))
					return false;
				return true;
			}

			@Override
			public void accept(MatchableVisitor visitor) throws XQueryException {
				// Hands this test to the visitor's visit method; building the reference set only
				// needs evaluate.
				visitor.visit(this);
			}
			
		};

		Set<XTCdeweyID> expected = buildExpectedSet(original, nodeTest);
		checkOutput(op, expected);
	}
	
	@Test
	public void testSecondChildFollowingFiltered() throws ServerException {
		final XTCxqueryContext ctx = new XTCxqueryContext(metaDataMgr, t1);
		final PalNode<?> node = locator.getRootNode(t1).getFirstChild(t1).getNextSibling(t1);
		// The same name test goes to the operator and, two lines below, to the reference stream,
		// so both sides are narrowed by one rule.
		final NodeTest nameTest = new XTCxqueryNameTest("Title");
		final PalFollowingDocScanOperator op = new PalFollowingDocScanOperator(ctx, nameTest, new NodeTupleGen(node));
		
		Stream<? extends PalNode<?>> original = locator.getRootNode(t1).getSubtree(t1);
		// A NodeTestFilter built from that same test wraps the reference stream, so the predicate
		// below only has to add the kind and position checks.
		original = new FilteredStream<PalNode<?>>(t1, original, new NodeTestFilter(nameTest));
		
		AbstractNodeTest nodeTest = new AbstractNodeTest() {

			@Override
			public boolean evaluate(XTCtransaction transaction, PalNode<?> n)
					throws DocumentException {
				if (!(n.getType() == XTCnode.NODETYPE_ELEMENT || n.getType() == XTCnode.NODETYPE_TEXT) || !n.isFollowingOf(node))
					return false;
				return true;
			}

			@Override
			public void accept(MatchableVisitor visitor) throws XQueryException {
				visitor.visit(this);
			}
			
		};

		Set<XTCdeweyID> expected = buildExpectedSet(original, nodeTest);
		
		// The operator's output must match the name-filtered reference IDs.
		checkOutput(op, expected);
	}

}
