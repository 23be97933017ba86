/*
 * Reads and writes a file in fixed-size blocks through native functions from the DirectIO library,
 * where block n starts at byte offset n times blockSize. open must succeed before read, write,
 * writeSequence or getBlockCnt, which otherwise throw, and close then ends that session. Each
 * native call returns -1 on failure, which the matching method turns into a FileException. With
 * autoSync each write or sequence is synced at once; without it, syncing waits until close.
 */
package xtc.server.store;

import java.util.List;

public class DirectIOBlockFile implements BlockFile {

	private static final int ERROR = -1;
	private String fileName;
	private final int blockSize;
	private int fileDescriptor;
	private boolean opened;
	private boolean autoSync;

	public DirectIOBlockFile(String fileName, int blockSize) {
		this.fileName = fileName;
		this.blockSize = blockSize;
		this.opened = false;
		// The native methods below can only be called once this library is loaded, so it is loaded
		// on every construction.
		System.loadLibrary("DirectIO");
	}

	@Override
	public void close() throws FileException {
		if (!opened)
			throw new FileException("File has already been closed");
		// Without autoSync no write has been synced yet, so close syncs before releasing the
		// descriptor.
		if (!autoSync) {
			sync();
		}
		int retval = close(this.fileDescriptor);

		if (retval == ERROR)
			throw new FileException("Could not close file");

		this.opened = false;
	}

	@Override
	public int getBlockCnt() throws FileException {
		if (!this.opened)
			throw new FileException("File has not been opened");

		int blockCount = getBlockCount(this.fileDescriptor, this.blockSize);

		if (blockCount == ERROR)
			throw new FileException("Could not calculate block count");

		return blockCount;
	}

	@Override
	public void open(boolean autoSync) throws FileException {
		if (opened)
			throw new FileException("File has already been opened");

		this.autoSync = autoSync;
		this.fileDescriptor = open(fileName);

		if (this.fileDescriptor == ERROR)
			throw new FileException("File could not be opened");

		// Set only after a valid descriptor comes back, so a failed open leaves the object closed
		// and open can be tried again.
		this.opened = true;
	}

	@Override
	public void read(int blockNo, byte[] block) throws FileException {
		if (!this.opened)
			throw new FileException("File has not been opened");

		// The block number is widened to long before multiplying so large offsets don't overflow
		// int; for example 600000 × 4096 = 2,457,600,000, past the int maximum.
		int retval = read(this.fileDescriptor, (long) blockNo * this.blockSize, block);

		if (retval == ERROR)
			throw new FileException("Could not read file");
	}

	@Override
	public void sync() throws FileException {
		int retval = sync(this.fileDescriptor);

		if (retval == ERROR)
			throw new FileException("Could not sync file");

	}

	@Override
	public void write(int blockNo, byte[] block) throws FileException {
		if (!opened)
			throw new FileException("File has not been opened");

		int retval = write(fileDescriptor, (long) blockNo * blockSize, block);

		if (retval == ERROR)
			throw new FileException("Could not write to file");

		if (autoSync)
			sync();
	}

	private native int open(String fileName);
	private native int close(int fileDescriptor);
	private native int read(int fileDescriptor, long offset, byte[] block);
	private native int write(int fileDescriptor, long offset, byte[] block);
	private native int getBlockCount(int fileDescriptor, int blockSize);
	private native int sync(int fileDescriptor);
	@Override
	public void writeSequence(List<Integer> blockNos, List<byte[]> blocks)
			throws FileException {
		if (!opened)
			throw new FileException("File has not been opened");
		
		// blockNos and blocks are paired by index and written in list order; if one write fails,
		// earlier blocks stay written and unsynced.
		for(int i = 0; i < blockNos.size(); i++){
			int retval = write(fileDescriptor, (long) blockNos.get(i).intValue() * blockSize, blocks.get(i));
			if (retval == ERROR)
				throw new FileException("Could not write to file");
		}

		// One sync covers the whole sequence rather than one per block.
		if (autoSync)
			sync();
	}

}
