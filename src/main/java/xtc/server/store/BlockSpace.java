package xtc.server.store;

import java.util.List;

/**
 * A block space over a region of a block file.
 * <p/>
 * A block space consists of a number of blocks. 
 * All blocks have the same size. The block space uses a
 * free-list to implement efficient block allocation.
 * The free-list is not in sorted order and can therefore be seen
 * as a stack.
 */
public interface BlockSpace {

  /**
   * Creates the block space.
   *
   * @param blockSize   The size of the blocks.
   * @param blockCnt    The number of blocks.
   * @param usedRatio The degree of utilization.
   * @throws StoreException Thrown when the block space is already opened or
   *                        the parameters are not set correctly.
   */
  public void create(
      int blockSize, int blockCnt, double usedRatio
  ) throws StoreException;

  /**
   * Opens the block space.
   *
   * @throws StoreException Thrown when the block space is already opened or
   *                        the underlying file cannot be opened.
   */
  public void open() throws StoreException;

  /**
   * Closes the block space.
   *
   * @throws StoreException Thrown when the block space is already closed.
   */

  public void close() throws StoreException;

  /**
   * Allocates blocks.
   *
   * @param blockCnt Allocate at least as many blocks.
   * @return The ID of the first allocated block.
   * @throws StoreException Thrown when the block space is not opened or
   *                        insufficient space is available.
   */
  public int allocate(int blockCnt) throws StoreException;

  /**
   * Releases a block.
   *
   * @param blockId The ID of the block.
   * @throws StoreException Thrown when the block space is not opened or
   *                        the block is unused or invalid.
   */
  public void release(int blockId) throws StoreException;

  /**
   * Reads a block.
   *
   * @param blockId  The ID of the block.
   * @param blockBuf A buffer for the returned block. Must not be null.
   * @throws StoreException Thrown when the block space is not opened or
   *                        the block is invalid.
   */
  public void read(int blockId, byte[] blockBuf) throws StoreException;

  /**
   * Writes a block.
   *
   * @param blockId   The ID of the block.
   * @param blockData The data to write. Must not be null.
   * @throws StoreException Thrown when the block space is not opened or
   *                        blockData is null or has invalid length or
   *                        the block does not exist.
   */
  public void write(int blockId, byte[] blockData) throws StoreException;

  /**
   * Test whether the block file supports sequence writes.
   * Block file implementations should return false if the
   * <code>writeSequence</code> operation is not supported
   */
  boolean supportsSequenceWrite();

  /**
   * Writes a sequence of blocks. The blocks must not exist in the block file.
   * If the block file does not support sequence writes, calling this method may
   * result in an <code>UnsupportedOperationException</code>.
   *
   * @param blockIdSequence The IDs of the blocks.
   * @param blockSequence A sequence of block data, one array for every block.
   *                      The blockIDs don't have to be ascending!
   * @throws StoreException Thrown when the sizes of the sequence in/out parameters are not correct.
   * @throws UnsupportedOperationException Thrown when the block file implementation does not support
   * 										 sequence writes.
   */
  void writeSequence(List<Integer> blockIdSequence, List<byte[]> blockSequence) throws StoreException;

  /**
   * Returns the size of the header of the underlying file,
   * e.g. how large is the header of a physical block.
   * @return	the header size of a physical block
   */
  int sizeOfHeader();

  /**
   * Returns the size of a single block in bytes.
   * @return	the block size
   * @throws	StoreException	if the block space isn't initialized or opened
   */
  int sizeOfBlock() throws StoreException;
  
  /**
   * Returns the id which uniquely identifies
   * this block space within the in-memory block store.
   * @return	the id of this space
   */
  int getId();
  
  /**
   * Returns true if the block with the specified id is in use
   * otherwise false.
   * @param blockId	the id of the block to test 
   * @return			true if the block is used otherwise false
   */
  boolean isUsed(int blockId);
  
  /**
   * Returns true if the block space is closed.
   * @return true if the block space is closed otherwise false
   */
  boolean isClosed();
  
  /**
   * Ensures that the buffers related to the underlying file are
   * flushed and written to the underlying file.
   * @throws StoreException if the syncing does not occur properly
   */
  void sync() throws StoreException;
}
