package xtc.server.store;

import java.util.List;

/**
 * No-op BlockSpace: calls other than writeSequence succeed without storing anything. Reads leave
 * the buffer untouched, and allocate, sizes and id all return 0.
 */
public class FakeBlockSpace implements BlockSpace {

	@Override
	public int allocate(int lba) throws StoreException {
		return 0;
	}

	@Override
	public void close() throws StoreException {
		// Do nothing - this is not implemented
		
	}

	@Override
	public void create(int blkSize, int iniSize, double extent)
			throws StoreException {
		// Do nothing - this is not implemented
	}

	@Override
	public int getId() {
		return 0;
	}

	/**
	 * Always reports open, even after close.
	 */
	@Override
	public boolean isClosed() {
		return false;
	}

	@Override
	public boolean isUsed(int lba) {
		return false;
	}

	@Override
	public void open() throws StoreException {
		// Do nothing - this is not implemented
	}

	@Override
	public void read(int lba, byte[] block) throws StoreException {
		// Do nothing - this is not implemented
	}

	@Override
	public void release(int lba) throws StoreException {
		// Do nothing - this is not implemented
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
	public void write(int lba, byte[] block) throws StoreException {
		// Do nothing - this is not implemented
	}

	@Override
	public void sync() throws StoreException {
		// Do nothing - this is not implemented
	}

	/**
	 * Reporting false tells callers to write block by block, since writeSequence always throws.
	 */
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
