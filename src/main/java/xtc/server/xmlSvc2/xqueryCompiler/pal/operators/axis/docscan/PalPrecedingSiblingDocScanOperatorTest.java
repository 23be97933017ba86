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

/**
 * Checks the preceding-sibling document-scan operator against a reference result that does not use
 * the operator. Both tests take the root's second child as the context node. They build the
 * expected Dewey IDs by scanning every node under the root and keeping the element and text nodes
 * for which isPrecedingSiblingOf holds. checkOutput compares these IDs with what the operator
 * yields. The second test adds the name test "Title" to both the operator and the reference
 * stream, so both sides are narrowed by the same rule.
 */
public class PalPrecedingSiblingDocScanOperatorTest extends AxisOperatorTest {
	
		@Test
		public void testSecondChildPreceeding() throws ServerException {
			final XTCxqueryContext ctx = new XTCxqueryContext(metaDataMgr, t1);
			// The root's second child has the first child as its preceding sibling, so the
			// expected set is non-empty whenever that child is an element or text node.
			final PalNode<?> node = locator.getRootNode(t1).getFirstChild(t1).getNextSibling(t1);
			// No node test is passed, so the operator's filter stays null and every previous
			// sibling counts.
			final PalPrecedingSiblingDocScanOperator op = new PalPrecedingSiblingDocScanOperator(ctx, null, new NodeTupleGen(node));
			
			// The reference walks the full document, while the operator only steps through
			// siblings, so the two results are reached by different routes.
			Stream<? extends PalNode<?>> original = locator.getRootNode(t1).getSubtree(t1);
			
			// The expected set comes from scanning the whole document for element and text nodes
			// that are preceding siblings of the context node. Scan order does not matter, because
			// the result is compared as a set.
			AbstractNodeTest nodeTest = new AbstractNodeTest() {

				@Override
				public boolean evaluate(XTCtransaction t, PalNode<?> n)
						throws DocumentException {
					// Only element or text nodes that are preceding siblings of the context node
					// are kept; every other node kind is dropped.
					if (!(n.getType() == XTCnode.NODETYPE_ELEMENT || n.getType() == XTCnode.NODETYPE_TEXT) || !n.isPrecedingSiblingOf(node))
						return false;
					return true;
				}

				@Override
				public void accept(MatchableVisitor visitor) throws XQueryException {
					// Hands this test to the visitor's visit method; the expected set depends only
					// on evaluate.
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
			// This name test builds the operator's NodeTestFilter, and it is also used for the
			// reference stream.
			final NodeTest nameTest = new XTCxqueryNameTest("Title");
			final PalPrecedingSiblingDocScanOperator op = new PalPrecedingSiblingDocScanOperator(ctx, nameTest, new NodeTupleGen(node));
			
			Stream<? extends PalNode<?>> original = locator.getRootNode(t1).getSubtree(t1);
			// The same name filter on the reference stream makes both sides skip the same
			// siblings.
			original = new FilteredStream<PalNode<?>>(t1, original, new NodeTestFilter(nameTest));
			
			AbstractNodeTest nodeTest = new AbstractNodeTest() {

				@Override
				public boolean evaluate(XTCtransaction t, PalNode<?> n)
						throws DocumentException {
					// After name filtering, the reference still applies the kind and
					// preceding-sibling checks.
					if (!(n.getType() == XTCnode.NODETYPE_ELEMENT || n.getType() == XTCnode.NODETYPE_TEXT) || !n.isPrecedingSiblingOf(node))
						return false;
					return true;
				}

				@Override
				public void accept(MatchableVisitor visitor) throws XQueryException {
					visitor.visit(this);
				}
				
			};

			Set<XTCdeweyID> expected = buildExpectedSet(original, nodeTest);
			
			// Passes only if the operator yields exactly the filtered preceding-sibling IDs.
			checkOutput(op, expected);
		}

}
