/*
 * Adapts a BufferMXBean and an IOMXBean into one ContainerInformation. The container number,
 * sizes, hits, faults and used pages come from the buffer bean; the read and write counts come
 * from the I/O bean. Nothing here checks that both beans belong to the same container.
 */
package xtc.server.sam;

import xtc.server.sam.fileSvc.IOMXBean;
import xtc.server.sam.propCtrl.BufferMXBean;

/**
 * Joins the buffer bean and the I/O bean of one container; every getter reads the beans anew.
 */
public class ContainerInformationImpl implements ContainerInformation {

  private final BufferMXBean buffer;

  private final IOMXBean io;

  public ContainerInformationImpl(BufferMXBean buffer, IOMXBean io) {
    this.buffer = buffer;
    this.io = io;
  }

  public int getContainerNo() {
    return buffer.getMContainerNo();
  }

  public int getBufferSize() {
    return buffer.getMBufferSize();
  }

  public int getPageSize() {
    return buffer.getMPageSize();
  }

  public long getHitCount() {
    return buffer.getHitCnt();
  }

  public long getFaultCount() {
    return buffer.getFaultCnt();
  }

  public long getUsedPageCount() {
    return buffer.getUsedPageCount();
  }

  public long getReadCount() {
    return io.getReadCount();
  }

  public long getWriteCount() {
    return io.getWriteCount();
  }
}
