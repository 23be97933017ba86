package xtc.server.sam;

/**
 * A management bean that {@link AgentSvc} registers with the platform MBean server. Its object
 * name is built from its package, its class and the unique name, which tells apart beans of one
 * class (e.g. the buffers of the containers).
 */
public interface UniqueObject {

  /**
   * @return the name that distinguishes this bean from other beans of its class; null or "" if
   *         there is only one
   */
  public String getUniqueName();
}
