package xtc.server.sam;

/**
 * Buffer and I/O figures of one container, as one value of the {@link SuperMXBean}.
 */
public interface ContainerInformation {

  public int getContainerNo();

  public int getBufferSize();

  public int getPageSize();

  /**
   * Hit and fault counts come from the buffer, while read and write counts come from the
   * container's I/O.
   */
  public long getHitCount();

  public long getFaultCount();

  public long getUsedPageCount();

  public long getReadCount();

  public long getWriteCount();
}
