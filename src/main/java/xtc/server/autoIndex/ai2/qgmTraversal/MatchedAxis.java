/*
 * Pairs an axis with an integer strength; AutoIndexCostBenefitCalc builds lists of these to say
 * which container axes cover a contained axis and how strongly.
 */
package xtc.server.autoIndex.ai2.qgmTraversal;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr.SpeAxes;

public class MatchedAxis {
  private int strength;
  private SpeAxes axis;
  
  public MatchedAxis(int strength, SpeAxes axis) {
    this.strength = strength;
    this.axis = axis;
  }

  public int getStrength() {
    return strength;
  }

  public void setStrength(int strength) {
    this.strength = strength;
  }

  public SpeAxes getAxis() {
    return axis;
  }

  public void setAxis(SpeAxes axis) {
    this.axis = axis;
  }
}
