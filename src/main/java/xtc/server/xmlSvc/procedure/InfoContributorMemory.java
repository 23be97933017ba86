package xtc.server.xmlSvc.procedure;

/**
 * Info contributor for memory.
 *
 */
public interface InfoContributorMemory extends InfoContributor {

  /**
   * Returns memory info for this contributor.
   *
   * @return memory info object for this contributor
   */
  MemInfoObject getMemoryInfo();

}
