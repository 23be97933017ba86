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
 * Tests for the descendant-axis document scan operator.
 */
public class PalDescendantDocScanOperatorTest extends AxisOperatorTest{

	/**
	 * tests descendant-or-self of the root without additional node test
	 * @throws ServerException 
	 */
	@Test
	public void testRootDescendantOrSelf() throws ServerException{
		XTCxqueryContext ctx = new XTCxqueryContext(this.metaDataMgr, this.t1);
		final PalNode<?> node = this.locator.getRootNode(this.t1);
		// self is true and there is no node test, so the root itself is expected as well.
		PalDescendantDocScanOperator op = new PalDescendantDocScanOperator(
				ctx, 
				null, 
				new NodeTupleGen(node),
				true);
		Stream<? extends PalNode<?>> original = node.getSubtree(this.t1);
		// node test for self || all descendants
		final NodeTest nodeTest = new AbstractNodeTest(){
			@Override
			public boolean evaluate(XTCtransaction transaction, final PalNode<?> n) throws DocumentException {
				// Only element and text nodes inside the root's subtree, the root included, are
				// expected.
				if( ( n.getType() != XTCnode.NODETYPE_ELEMENT &&
						n.getType() != XTCnode.NODETYPE_TEXT ) ||
						!n.isDescendantOrSelfOf(node)){
					return false;
				}
				return true;
			}

			@Override
			public void accept(final MatchableVisitor visitor) throws XQueryException {
				visitor.visit(this);
			}
		};

		Set<XTCdeweyID> expected = buildExpectedSet(original, nodeTest /*all descendants*/);
		checkOutput(op, expected);				
	}
	
	/**
	 * tests descendants of the root without additional node test
	 * @throws ServerException 
	 */
	@Test
	public void testRootDescendant() throws ServerException{
		XTCxqueryContext ctx = new XTCxqueryContext(this.metaDataMgr, this.t1);
		final PalNode<?> node = this.locator.getRootNode(this.t1);
		PalDescendantDocScanOperator op = new PalDescendantDocScanOperator(
				ctx, 
				null, 
				new NodeTupleGen(node),
				false);
		Stream<? extends PalNode<?>> original = node.getSubtree(this.t1);
		// Drops the first subtree node, the root, because the operator runs with self false.
		original.next();
		// node test for all descendants
		final NodeTest nodeTest = new AbstractNodeTest(){
			@Override
			public boolean evaluate(XTCtransaction transaction, final PalNode<?> n) throws DocumentException {
				if( ( n.getType() != XTCnode.NODETYPE_ELEMENT &&
						n.getType() != XTCnode.NODETYPE_TEXT ) ||
						!n.isDescendantOf(node)){
					return false;
				}
				return true;
			}

			@Override
			public void accept(final MatchableVisitor visitor) throws XQueryException {
				visitor.visit(this);
			}
		};
		Set<XTCdeweyID> expected = buildExpectedSet(original, nodeTest /*all descendants*/);
		checkOutput(op, expected);				
	}
	
	/**
	 * tests descendant-or-self of the root filtered by a name test
	 * @throws ServerException 
	 */
	@Test
	public void testRootDescendantOrSelfFIltered() throws ServerException{
		XTCxqueryContext ctx = new XTCxqueryContext(this.metaDataMgr, this.t1);
		final PalNode<?> node = this.locator.getRootNode(this.t1);
		NodeTest nameTest = new XTCxqueryNameTest("Title");
		PalDescendantDocScanOperator op = new PalDescendantDocScanOperator(
				ctx, 
				nameTest, 
				new NodeTupleGen(node),
				true);
		Stream<? extends PalNode<?>> original = node.getSubtree(this.t1);
		// The reference stream gets the same name test. nodeTest then keeps only element and text
		// nodes within the root's subtree.
		original = new FilteredStream<>(this.t1, original, new  NodeTestFilter(nameTest));
		// node test for self || all descendants
		final NodeTest nodeTest = new AbstractNodeTest(){
			@Override
			public boolean evaluate(XTCtransaction transaction, final PalNode<?> n) throws DocumentException {
				if( ( n.getType() != XTCnode.NODETYPE_ELEMENT &&
						n.getType() != XTCnode.NODETYPE_TEXT ) ||
						!n.isDescendantOrSelfOf(node)){
					return false;
				}
				return true;
			}

			@Override
			public void accept(final MatchableVisitor visitor) throws XQueryException {
				visitor.visit(this);
			}
		};
		Set<XTCdeweyID> expected = buildExpectedSet(original, nodeTest /*all descendants*/);
		checkOutput(op, expected);				
	}
	
	/**
	 * tests descendants of the root filtered by a name test
	 * @throws ServerException 
	 */
	@Test
	public void testRootDescendantFIltered() throws ServerException{
		XTCxqueryContext ctx = new XTCxqueryContext(this.metaDataMgr, this.t1);
		final PalNode<?> node = this.locator.getRootNode(this.t1);
		NodeTest nameTest = new XTCxqueryNameTest("Title");
		PalDescendantDocScanOperator op = new PalDescendantDocScanOperator(
				ctx, 
				nameTest, 
				new NodeTupleGen(node),
				true);
		Stream<? extends PalNode<?>> original = node.getSubtree(this.t1);
		original.next();
		original = new FilteredStream<>(this.t1, original, new  NodeTestFilter(nameTest));
		// node test for all descendants
		final NodeTest nodeTest = new AbstractNodeTest(){
			@Override
			public boolean evaluate(XTCtransaction transaction, final PalNode<?> n) throws DocumentException {
				if( ( n.getType() != XTCnode.NODETYPE_ELEMENT &&
						n.getType() != XTCnode.NODETYPE_TEXT ) ||
						!n.isDescendantOf(node)){
					return false;
				}
				return true;
			}

			@Override
			public void accept(final MatchableVisitor visitor) throws XQueryException {
				visitor.visit(this);
			}
		};
		Set<XTCdeweyID> expected = buildExpectedSet(original, nodeTest /*all descendants*/);
		checkOutput(op, expected);				
	}
}
