package xtc.server.util.reporting;

import xtc.driver.reporting.Reportable;

/**
 * Basic interface for the server reporter-interface. Will be mostly used as a singleton.
 * New reports can be added via "addEvent(Reportable<?> event)".
 * Single report components can be switched on and off via "enable" and "disable".
 */
public interface STReporter {
  /**
   * Basic method to add a new Reportable object to the reporter. all information like name, component id, 
   * and an optional value are encapsulated in the Reportable. 
   * 
   * Reporter only sends in a separate thread.
   * 
   * @param event
   */
  public void addEvent(Reportable<?> event);
  
  /**
   * Opens a connection to the given ip or url adress. e.g. call: start("localhost")
   * @param clientURL
   * @return will return status
   */
  public String start(String clientURL);
  
  /**
   * Stops streaming the reports to the client ip or url.
   */
  public void stop();
  
  /**
   * @return the current status of the reporter.
   */
  public String getStatus();
  
  /**
   * Both return false when featureName matches no component. Disabling only stops new events from
   * being accepted.
   */
  public boolean enable(String featureName);
  public boolean disable(String featureName);
}
