/*
 * Wraps another block space and forwards allocation, release, reads, writes, sync and lifecycle
 * calls to it unchanged. Opening also opens the wrapped space, then creates and opens a block file
 * under the configured root with the same block size. Closing shuts the wrapped space and then
 * that file. Reads and writes go straight to the wrapped space.
 */
package xtc.server.propCtrl.buffer.impl;

import java.util.List;

import org.apache.log4j.Logger;

import xtc.server.store.BlockFile;
import xtc.server.store.BlockFileFactory;
import xtc.server.store.BlockSpace;
import xtc.server.store.FileException;
import xtc.server.store.StoreException;

public class CachedBlockSpace implements BlockSpace {
  static final Logger logger = Logger.getLogger(CachedBlockSpace.class);

  /**
   * The wrapped space; every forwarded call targets it.
   */
  BlockSpace blockSpace;
  private String root;
  @SuppressWarnings("unused")
  private int size;
  @SuppressWarnings("unused")
  private int iofactor;

  /**
   * Null until open creates it and again after close, which is what close tests before closing it.
   */
  private BlockFile buffer;

  public CachedBlockSpace(BlockSpace blockSpace, String root, int size,
      int iofactor) {
    logger.info(String.format(
        "initializing L2Buffer with root %s, size %s, iofactor %s", root, size,
        iofactor));
    this.blockSpace = blockSpace;
    this.root = root;
    this.size = size;
    this.iofactor = iofactor;
  }

  @Override
  public int allocate(int lba) throws StoreException {
    return blockSpace.allocate(lba);
  }

  @Override
  public void close() throws StoreException {
    // The wrapped space closes first; if that throws, the buffer file stays open and still
    // referenced.
    this.blockSpace.close();
    if (buffer != null) {
      try {
        buffer.close();
      } catch (FileException e) {
        throw new StoreException(e);
      }
      // Clearing the reference makes a second close skip the file instead of closing it twice.
      buffer = null;
    }
  }

  @Override
  public void create(int blkSize, int iniSize, double extent)
      throws StoreException {
    this.blockSpace.create(blkSize, iniSize, extent);
  }

  @Override
  public int getId() {
    return blockSpace.getId();
  }

  @Override
  public boolean isClosed() {
    return blockSpace.isClosed();
  }

  @Override
  public boolean isUsed(int lba) {
    return blockSpace.isUsed(lba);
  }

  @Override
  public void open() throws StoreException {
    // The wrapped space is opened before its block size is read to size the buffer file, so both
    // files use the same block size.
    blockSpace.open();
    buffer = BlockFileFactory.createBlockFile(root, blockSpace.sizeOfBlock());
    try {
      buffer.open(true);
    } catch (FileException e) {
      // FileException is wrapped so callers only deal with the interface's StoreException.
      throw new StoreException(e);
    }
  }

  @Override
  public void release(int lba) throws StoreException {
    this.blockSpace.release(lba);
  }



  @Override
  public int sizeOfBlock() throws StoreException {
    return 0;
  }

  @Override
  public int sizeOfHeader() {
    return 0;
  }

  @Override
  public void read(int lba, byte[] block) throws StoreException {
    blockSpace.read(lba, block);
  }

  @Override
  public void write(int lba, byte[] block) throws StoreException {
    blockSpace.write(lba, block);
  }

  @Override
  public void sync() throws StoreException {
    blockSpace.sync();
  }

  @Override
  public boolean supportsSequenceWrite() {
    return false;
  }

  @Override
  public void writeSequence(List<Integer> lbas, List<byte[]> blocks)
      throws StoreException {
    throw new StoreException("Not implemented");
  }

}
