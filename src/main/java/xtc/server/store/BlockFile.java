package xtc.server.store;

import java.util.List;

/**
 * A block file.
 */
public interface BlockFile {

  /**
   * Opens the file.
   *
   * @param readOnly Whether the file is opened in read-only mode.
   * @throws FileException Thrown when the file is already opened or
   *                       cannot be opened in the desired mode.
   */
  public void open(boolean readOnly) throws FileException;

  /**
   * Closes the file.
   *
   * @throws FileException Thrown when the file is not opened.
   */
  public void close() throws FileException;

  /**
   * Reads a block from the file.
   *
   * @param blockId  The ID of the block.
   * @param blockBuf A buffer for the returned block.
   * @throws FileException Thrown when the file is not opened,
   *                       blockBuf has the wrong length or the
   *                       block does not exist.
   */
  public void read(int blockId, byte[] blockBuf) throws FileException;

  /**
   * Writes a block to the file.
   *
   * @param blockId   The ID of the block.
   * @param blockData The data to write.
   * @throws FileException Thrown when the file is not opened,
   *                       blockData has the wrong length or the
   *                       block does not exist.
   */
  public void write(int blockId, byte[] blockData) throws FileException;

  /**
   * Writes a sequence of blocks into the file. The blocks are
   * new and not already existing in the file.
   * Most implementations will throw an <code>UnsupportedOperationException</code>.
   *
   * @param firstBlockId The IDs of the blocks in the sequence.
   * @param blockSequence The blocks to write.
   * @throws FileException Thrown if the sequence an block sizes are not correct.
   * @throws UnsupportedOperationException Thrown when the implementation
   * 										 does not support sequence writes.
   */
  void writeSequence(List<Integer> firstBlockId, List<byte[]> blockSequence) throws FileException;

  /**
   * Ensures that the buffers related to the underlying file are flushed
   * and written to the underlying file.
   *
   * @throws FileException whenever the syncing does not occur properly
   */
  void sync() throws FileException;

  /**
   * Returns the number of blocks of the file.
   *
   * @return The number of blocks.
   * @throws FileException Thrown when the file is not opened.
   * @deprecated The caller normally does not have to know the physical size of the file,
   * but only the logical size of the data. Blocks might be empty due to fail-safe mechanisms like free-lists.
   */
  @Deprecated
  public int getBlockCnt() throws FileException;

}
