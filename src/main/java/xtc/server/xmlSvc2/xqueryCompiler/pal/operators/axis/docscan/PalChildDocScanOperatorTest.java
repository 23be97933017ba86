/*
 * Checks that the child-axis document scan operator yields the root's children, first unfiltered
 * and then narrowed by a name test. Each test opens a second children stream on the same root and
 * transaction, derives the expected Dewey ID set from it with the same node test, and hands both
 * to the inherited checkOutput.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan;

import java.util.Set;

import org.junit.Test;

import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.AxisOperatorTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Tests for the child-axis document scan operator.
 */
public class PalChildDocScanOperatorTest extends AxisOperatorTest{

	/**
	 * tests the root's children without additional node test
	 * @throws ServerException 
	 */
	@Test
	public void testRootChildren() throws ServerException {
		XTCxqueryContext ctx = new XTCxqueryContext(this.metaDataMgr, this.t1);
		// A null node test leaves the operator's child stream unwrapped, so every child of the
		// root is expected.
		PalChildDocScanOperator op = new PalChildDocScanOperator(ctx,
				null,
				new NodeTupleGen(this.locator.getRootNode(this.t1)));
		// A separate reference stream, since the operator opens its own children stream in open().
		Stream<? extends PalNode<?>> original = this.locator.getRootNode(this.t1).getChildren(this.t1);
		Set<XTCdeweyID> expected = buildExpectedSet(original, null /*only child steps*/);
		checkOutput(op, expected);				
	}

	/**
	 * tests the root's children filtered by a name test
	 * @throws ServerException 
	 */
	@Test
	public void testFilteredRootChildren() throws ServerException {
		XTCxqueryContext ctx = new XTCxqueryContext(this.metaDataMgr, this.t1);	
		NodeTest nameTest = new XTCxqueryNameTest("Project");
		PalChildDocScanOperator op = new PalChildDocScanOperator(ctx,
				nameTest,
				new NodeTupleGen(this.locator.getRootNode(this.t1)));
		Stream<? extends PalNode<?>> origrinal = this.locator.getRootNode(this.t1).getChildren(this.t1);
		// Passing the same nameTest the operator filters with keeps the expected set in step with
		// its output.
		Set<XTCdeweyID> expected = buildExpectedSet(origrinal, nameTest /*only child steps*/);
		checkOutput(op, expected);				
	}
}
