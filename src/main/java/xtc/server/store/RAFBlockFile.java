/*
 * Maps block IDs to byte ranges of one random-access file and moves whole multiples of the block
 * size in and out of it. open must come first: read, write, sync and getBlockCnt throw while no
 * file is open, and a second open throws as well. close drops the handle even when closing fails,
 * so the object can be opened again. Every read and write goes through offset, which checks the
 * handle, the array length and the block ID before it turns the ID into a byte position.
 */
package xtc.server.store;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

/**
 * Block file on a {@link RandomAccessFile}. Block n starts at byte n * blockSize. A read or write
 * may cover several consecutive blocks: its array length must be a multiple of the block size.
 * Bytes past the end of the file read as zeros.
 */
public class RAFBlockFile implements BlockFile {

	private final String fileName;

	private final int blockSize;

	private RandomAccessFile file;

	public RAFBlockFile(String fileName, int blockSize) {
		this.fileName = fileName;
		this.blockSize = blockSize;
	}

	@Override
	public void open(boolean readOnly) throws FileException {
		if (file != null)
			throw new FileException("File has already been opened");
		try {
			file = new RandomAccessFile(new File(fileName), readOnly ? "r" : "rw");
		} catch (IOException e) {
			throw new FileException(e);
		}
	}

	@Override
	public void close() throws FileException {
		if (file == null)
			throw new FileException("File has already been closed");
		try {
			file.close();
		} catch (IOException e) {
			throw new FileException(e);
		} finally {
			// Cleared in finally even when close throws, so the object never keeps a dead handle
			// and a later open is allowed.
			file = null;
		}
	}

	private long offset(int blockId, byte[] block) throws FileException {
		if (file == null)
			throw new FileException("File has not been opened");
		// Null and zero-length arrays are rejected as well, so each transfer covers at least one
		// whole block.
		if (block == null || block.length == 0 || block.length % blockSize != 0)
			throw new FileException(String.format(
					"Block length %s is no multiple of the block size %s",
					(block == null) ? null : block.length, blockSize));
		if (blockId < 0)
			throw new FileException("Invalid block " + blockId);
		// Widened to long before multiplying so large IDs cannot overflow int: block 3 with
		// 4096-byte blocks starts at byte 12288.
		return (long) blockId * blockSize;
	}

	@Override
	public void read(int blockId, byte[] blockBuf) throws FileException {
		long offset = offset(blockId, blockBuf);
		try {
			file.seek(offset);
			int read = 0;
			// RandomAccessFile.read may return fewer bytes than asked for, so the loop repeats
			// until the array is full or the end of the file is reached (n < 0).
			while (read < blockBuf.length) {
				int n = file.read(blockBuf, read, blockBuf.length - read);
				if (n < 0)
					break;
				read += n;
			}
			// Zero-fills whatever lies past the end of the file: if 8192 bytes are asked for and
			// only 5000 remain, bytes 5000 to 8191 become 0.
			Arrays.fill(blockBuf, read, blockBuf.length, (byte) 0);
		} catch (IOException e) {
			throw new FileException(e);
		}
	}

	@Override
	public void write(int blockId, byte[] blockData) throws FileException {
		long offset = offset(blockId, blockData);
		try {
			file.seek(offset);
			// Writing past the current end of the file makes the file longer.
			file.write(blockData);
		} catch (IOException e) {
			throw new FileException(e);
		}
	}

	@Override
	public void writeSequence(List<Integer> blockIds, List<byte[]> blocks)
			throws FileException {
		// Checked before anything is written, so lists of different sizes write nothing; otherwise
		// blocks go out in list order, and a failure leaves the earlier ones written.
		if (blockIds.size() != blocks.size())
			throw new FileException("Number of block IDs and blocks differ");
		for (int i = 0; i < blockIds.size(); i++) {
			write(blockIds.get(i), blocks.get(i));
		}
	}

	@Override
	public void sync() throws FileException {
		if (file == null)
			throw new FileException("File has not been opened");
		try {
			// Syncing the descriptor pushes the written bytes through to the storage device, not
			// just into the operating system.
			file.getFD().sync();
		} catch (IOException e) {
			throw new FileException(e);
		}
	}

	@Override
	@Deprecated
	public int getBlockCnt() throws FileException {
		if (file == null)
			throw new FileException("File has not been opened");
		try {
			// Integer division drops a trailing partial block: a 10000-byte file with 4096-byte
			// blocks counts 2.
			return (int) (file.length() / blockSize);
		} catch (IOException e) {
			throw new FileException(e);
		}
	}

}
