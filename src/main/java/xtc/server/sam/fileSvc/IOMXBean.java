package xtc.server.sam.fileSvc;

import xtc.server.sam.UniqueObject;

/**
 * Management view of the I/O of one container; its unique name is the container number.
 */
public interface IOMXBean extends UniqueObject {

  /** Sets the counters back to 0. */
  public void reset();

  /** @return the number of blocks read */
  public long getReadCount();

  /** @return the number of blocks written */
  public long getWriteCount();
}
