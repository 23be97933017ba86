/*
 * Builds path index definitions for four sample path expressions, each carrying usage statistics,
 * and runs the cost-benefit calculation on them, printing each definition afterwards. setUp fixes
 * the ID base before the test runs. The statistics array is filled before the definitions are
 * created, because each definition takes the statistics entry at its own position.
 */
package xtc.server.autoIndex;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.autoIndex.ai2.AutoIndexCostBenefitCalc;
import xtc.server.util.ServerException;
import xtc.server.util.XTCcalc;

public class CostBenefitTest {

  private List<SingleIdxDefinition> idxDefs;

  private String[] pathsExpressions = new String[] {"//bib", "//bib/book", "//bib//book/author", "//author"};

  /**
   * Paired with pathsExpressions by position, so "//bib" gets 10 and "//author" gets 4; both
   * arrays must keep the same length.
   */
  private int[] qgmUsageStats = new int[] {10, 2, 3, 4};

  private AIStats[] statistics;

  private int startID = -1;

  @Test
  public void testCalculation() throws ServerException {

    // setup stats
    generateQGMUsageStatistics();

    // setup index definitions
    idxDefs = new ArrayList<SingleIdxDefinition>();

    for (int i = 0; i < pathsExpressions.length; i++) {
      idxDefs.add(createPathIndex(i, IndexBuilder.Clustering.SPLID));
    }

    // calculate
    AutoIndexCostBenefitCalc calc = new AutoIndexCostBenefitCalc(idxDefs);
    calc.calculate();

    // print
    for (SingleIdxDefinition idxDef : idxDefs) {
      System.out.println("after: " + idxDef + "\n");
    }

  }

  private void generateQGMUsageStatistics() {
    statistics = new AIStats[pathsExpressions.length];
    for (int i = 0; i < pathsExpressions.length; i++) {
      statistics[i] = new AIStats(qgmUsageStats[i], false);
    }
  }

  private SingleIdxDefinition createPathIndex(int number,
                                              IndexBuilder.Clustering clustering) throws ServerException {

    SingleIdxDefinition idxDef = new SingleIdxDefinition(IndexBuilder.TYPE.PATH);
    SimplePathExpr expr = new SimplePathExpr(pathsExpressions[number]);
    idxDef.addPath(expr);
    idxDef.setClustering(clustering);
    // IDs count down from the base set in setUp, the same base VirtualIndexIDManager starts
    // virtual IDs from; number 2 gets startID - 2.
    idxDef.setID(startID - number);
    idxDef.setAIStats(statistics[number]);

    return idxDef;
  }

  @Before
  public void setUp() throws ServerException {
    startID = XTCcalc.setByte(0, 3, Byte.MAX_VALUE);
    
  }

  @After
  public void tearDown() throws ServerException {

  }
}
