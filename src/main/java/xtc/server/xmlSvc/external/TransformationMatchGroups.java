package xtc.server.xmlSvc.external;

import java.util.ArrayList;
import java.util.SortedMap;

import xtc.driver.InfoObject;

/**
 * The rewrite patterns that matched while a query was optimized, grouped by the operator they
 * matched.
 */
public class TransformationMatchGroups implements InfoObject {

  private static final long serialVersionUID = 23L;

  /**
   * Iteration follows the map's key order. The map is held and returned as passed in, not copied,
   * so both sides share it.
   */
  private final SortedMap<Integer, ArrayList<String>> groups;

  public TransformationMatchGroups(SortedMap<Integer, ArrayList<String>> groups) {
    this.groups = groups;
  }

  public SortedMap<Integer, ArrayList<String>> getGroups() {
    return groups;
  }
}
