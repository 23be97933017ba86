package xtc.server.sam.propCtrl;

/**
 * Management view of a buffer pool, which also names its replacement policy.
 */
public interface BufferPoolMXBean extends BufferMXBean {

  /** @return the simple class name of the replacement policy */
  public String getPolicyName();
}
