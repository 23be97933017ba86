package xtc.server.sam.propCtrl;

import xtc.server.sam.UniqueObject;

/**
 * Management view of the buffer of one container; its unique name is the container number.
 */
public interface BufferMXBean extends UniqueObject {

  /** Sets the hit, fault, fix and unfix counters back to 0. */
  public void reset();

  /**
   * All counters run from the last reset.
   */
  public long getHitCnt();

  public long getFaultCnt();

  public long getFixCnt();

  public long getUnfixCnt();

  /** @return hits plus faults */
  public long getAccessCount();

  /** @return the size of the buffer in pages */
  public int getMBufferSize();

  /** @return the page size in bytes */
  public int getMPageSize();

  /**
   * This is the unique name read as a number, since the unique name is the container number.
   */
  public int getMContainerNo();

  public long getFreePageCount();

  public long getUsedPageCount();

  public long getTotalPageCount();
}
