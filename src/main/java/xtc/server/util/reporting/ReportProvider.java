package xtc.server.util.reporting;

import java.util.List;

import xtc.driver.reporting.Reportable;

/**
 * Each ReportProvider provides a list that enlists all Reportables available,
 * and lookup of a single Reportable by name.
 */
public interface ReportProvider {
  public List<Reportable> getReportables();
  /**
   * The interface fixes no result for an unknown name.
   */
  public Reportable getReportable(String name);
  
}
