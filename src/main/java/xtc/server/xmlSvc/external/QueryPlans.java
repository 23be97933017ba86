package xtc.server.xmlSvc.external;

import java.util.ArrayList;

import xtc.driver.InfoObject;

/**
 * The query plans (in dot format) generated while a query was compiled and optimized.
 */
public class QueryPlans implements InfoObject {

  private static final long serialVersionUID = 23L;

  /**
   * Held and returned as passed in, not copied, so changes show on both sides.
   */
  private final ArrayList<String> plans;

  public QueryPlans(ArrayList<String> plans) {
    this.plans = plans;
  }

  public ArrayList<String> getPlans() {
    return plans;
  }
}
