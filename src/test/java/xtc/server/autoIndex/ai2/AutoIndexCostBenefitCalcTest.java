package xtc.server.autoIndex.ai2;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.autoIndex.AIStats;

/**
 * The cost-benefit calculation generalizes a path index definition into one whose path covers it
 * step by step.
 */
public class AutoIndexCostBenefitCalcTest {

	private static List<SingleIdxDefinition> calculate(String... pathsAndUsages) throws Exception {
		List<SingleIdxDefinition> idxDefs = new ArrayList<SingleIdxDefinition>();
		for (int i = 0; i < pathsAndUsages.length; i += 2) {
			SingleIdxDefinition idxDef = new SingleIdxDefinition(IndexBuilder.TYPE.PATH);
			idxDef.addPath(new SimplePathExpr(pathsAndUsages[i]));
			idxDef.setAIStats(new AIStats(Integer.parseInt(pathsAndUsages[i + 1]), false));
			idxDefs.add(idxDef);
		}
		new AutoIndexCostBenefitCalc(idxDefs).calculate();
		return idxDefs;
	}

	/**
	 * A descendant step covers a child step of the same name; a child step does not cover a
	 * descendant step, nor a step of another name.
	 */
	@Test
	public void generalizesIntoCoveringPaths() throws Exception {
		List<SingleIdxDefinition> idxDefs = calculate("//a//b", "1", "//a/b/c", "2");
		assertEquals(1, idxDefs.size());
		assertEquals(3, idxDefs.get(0).getAIStats().getQgmUsage());
		assertEquals(2, calculate("//a/b", "1", "//a//b/c", "2").size());
		assertEquals(2, calculate("//a", "1", "//b", "2").size());
	}
}
