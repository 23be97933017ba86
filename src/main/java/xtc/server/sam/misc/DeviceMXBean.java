package xtc.server.sam.misc;

/**
 * Read and write figures of the storage device that holds the store.
 */
public interface DeviceMXBean {

  /** @return the name of the device, "" if it is not known */
  public String getDeviceName();

  /** @return the number of reads completed on the device since boot */
  public long getReadCount();

  /** @return the number of writes completed on the device since boot */
  public long getWriteCount();
}
