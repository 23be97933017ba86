/*
 * Checks the preceding-axis document-scan operator against a reference result built separately.
 * Both tests use the root's second child as the context node, so at least the root's first child
 * lies before it in document order. The reference comes from scanning every node under the root
 * and keeping the element and text nodes for which isPrecedingOf holds. checkOutput then matches
 * these against the operator's output. The second test adds the name test "Member" to both the
 * operator and the reference stream, so both sides are narrowed by the same rule.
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

public class PalPrecedingDocScanOperatorTest extends AxisOperatorTest {
	@Test
	public void testSecondChildPreceeding() throws ServerException {
		final XTCxqueryContext ctx = new XTCxqueryContext(metaDataMgr, t1);
		final PalNode<?> node = locator.getRootNode(t1).getFirstChild(t1).getNextSibling(t1);
		// A null node test means only node kind and position shape the expected result.
		final PalPrecedingDocScanOperator op = new PalPrecedingDocScanOperator(ctx, null, new NodeTupleGen(node));
		
		// The reference scan walks the whole document, independent of how the operator limits its
		// own scan.
		Stream<? extends PalNode<?>> original = locator.getRootNode(t1).getSubtree(t1);

		// The expected set comes from scanning every node under the root and keeping the element
		// and text nodes that precede the context node.
		AbstractNodeTest nodeTest = new AbstractNodeTest() {

			@Override
			public boolean evaluate(XTCtransaction t, PalNode<?> n)
					throws DocumentException {
				// The expected set uses the same isPrecedingOf check that the operator applies to
				// each scanned node, plus the element-or-text kind rule.
				if (!(n.getType() == XTCnode.NODETYPE_ELEMENT || n.getType() == XTCnode.NODETYPE_TEXT) || !n.isPrecedingOf(node))
					return false;
				return true;
			}

			@Override
			public void accept(MatchableVisitor visitor) throws XQueryException {
				// Passes this test to the visitor's visit method; only evaluate matters for the
				// expected set.
				visitor.visit(this);
			}
		};
		
		Set<XTCdeweyID> expected = buildExpectedSet(original, nodeTest);

		checkOutput(op, expected);
	}
	
	@Test
	public void testSecondChildPreceedingFiltered() throws ServerException {
		final XTCxqueryContext ctx = new XTCxqueryContext(metaDataMgr, t1);
		final PalNode<?> node = locator.getRootNode(t1).getFirstChild(t1).getNextSibling(t1);
		// This name test is given to the operator here and to the reference stream below.
		final NodeTest nameTest = new XTCxqueryNameTest("Member");
		final PalPrecedingDocScanOperator op = new PalPrecedingDocScanOperator(ctx, nameTest, new NodeTupleGen(node));
		
		Stream<? extends PalNode<?>> original = locator.getRootNode(t1).getSubtree(t1);
		// Applying the same NodeTestFilter to the reference stream keeps it in step with the
		// operator's own node-test filtering.
		original = new FilteredStream<PalNode<?>>(t1, original, new NodeTestFilter(nameTest));

		AbstractNodeTest nodeTest = new AbstractNodeTest() {

			@Override
			public boolean evaluate(XTCtransaction t, PalNode<?> n)
					throws DocumentException {
				if (!(n.getType() == XTCnode.NODETYPE_ELEMENT || n.getType() == XTCnode.NODETYPE_TEXT) || !n.isPrecedingOf(node))
					return false;
				return true;
			}

			@Override
			public void accept(MatchableVisitor visitor) throws XQueryException {
				visitor.visit(this);
			}
		};
		
		Set<XTCdeweyID> expected = buildExpectedSet(original, nodeTest);

		// The operator must yield exactly the name-filtered preceding IDs.
		checkOutput(op, expected);
	}

}
