package xtc.server.xmlSvc.procedure;

/**
 * To be implemented by all info contributors for dynamic procedures.
 * 
 */
public interface InfoContributor {
  /** Info id used if none was explicit requested */
  final static int NO_ID = 0;

  /**
   * Returns an info string for the dynamic procedure the contributor is
   * registered for.
   * 
   * @return info string
   */
  String getInfo();

  /**
   * Returns the info id of the contributor (0 if none was explicitly
   * requested).
   * 
   * @return info id of contributor
   */
  int getInfoID();

}
