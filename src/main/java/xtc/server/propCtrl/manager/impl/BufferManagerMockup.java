/*
 * Runs each container as a DefaultBuffer over an in-memory block space and keeps two maps by
 * container ID. spaces holds every container ever created and outlives stop. buffers holds only
 * the running ones. createBuffer fills both maps; stopBuffer and shutdown empty only buffers.
 * startBuffer builds a fresh buffer over the kept space, so a create, stop, start sequence keeps
 * the stored blocks. All map access is synchronized on the manager, and the aggregate methods loop
 * over running buffers only.
 */
package xtc.server.propCtrl.manager.impl;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.buffer.impl.DefaultBuffer;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.store.BlockSpace;
import xtc.server.store.StoreException;
import xtc.server.taSvc.log.Log;

/**
 * Buffer manager for tests: its containers are kept in memory instead of files, so the container
 * names are only labels and nothing is left on disk. A container stopped or shut down keeps its
 * blocks and can be started again as long as this object lives.
 */
public class BufferManagerMockup implements BufferManager {

	private final Log transactionLog;

	/**
	 * Running buffers; an entry exists from create or start until stop or shutdown.
	 */
	private final Map<Integer, Buffer> buffers = new HashMap<Integer, Buffer>();

	/**
	 * Every created block space, kept after stop so startBuffer can reopen it.
	 */
	private final Map<Integer, MemoryBlockSpace> spaces = new HashMap<Integer, MemoryBlockSpace>();

	public BufferManagerMockup(Log transactionLog) {
		this.transactionLog = transactionLog;
	}

	@Override
	public synchronized void createBuffer(int bufferSize, int pageSize, int containerID,
			String containerFile, int initialContainerSize, int extendContainerSize)
			throws BufferException {
		// Only running buffers are checked, so creating a stopped ID again replaces its stored
		// space with an empty one.
		if (buffers.containsKey(containerID)) {
			throw new BufferException("A container with ID %s already exists.", containerID);
		}
		MemoryBlockSpace blockSpace = new MemoryBlockSpace(containerID);
		try {
			// The growth ratio is extend over initial size; the defaults 10 and 20 give 0.5, so a
			// 20-block space grows by 10 blocks.
			blockSpace.create(pageSize, initialContainerSize,
					(double) extendContainerSize / initialContainerSize);
		} catch (StoreException e) {
			// containerFile appears only in this message; no file is touched.
			throw new BufferException(e, "Could not create container %s.", containerFile);
		}
		spaces.put(containerID, blockSpace);
		buffers.put(containerID, new DefaultBuffer(blockSpace, bufferSize, transactionLog, this));
	}

	@Override
	public void createBuffer(int bufferSize, int pageSize, int containerID)
			throws BufferException {
		// Default container: 20 initial blocks growing by half, labelled "container" plus the ID.
		createBuffer(bufferSize, pageSize, containerID, "container" + containerID, 20, 10);
	}

	@Override
	public synchronized void startBuffer(int bufferSize, int containerID, String containerFile)
			throws BufferException {
		if (buffers.containsKey(containerID)) {
			throw new BufferException("A container with ID %s already exists.", containerID);
		}
		// Starting needs an earlier createBuffer on this same object; the spaces live only in
		// memory.
		MemoryBlockSpace blockSpace = spaces.get(containerID);
		if (blockSpace == null) {
			throw new BufferException("Container %s (%s) does not exist.", containerID,
					containerFile);
		}
		// The new buffer may use a different bufferSize than at create; the page size stays that
		// of the kept space.
		buffers.put(containerID, new DefaultBuffer(blockSpace, bufferSize, transactionLog, this));
	}

	@Override
	public synchronized void stopBuffer(int containerID, boolean force) throws BufferException {
		Buffer buffer = getBufferForContainer(containerID);
		// Shutdown comes before removal, so if it throws, the buffer stays registered.
		buffer.shutdown(force);
		buffers.remove(containerID);
	}

	@Override
	public synchronized Buffer getBufferForContainer(int containerID) throws BufferException {
		Buffer buffer = buffers.get(containerID);
		if (buffer == null) {
			throw new BufferException("No buffer associated with container ID %s.", containerID);
		}
		return buffer;
	}

	@Override
	public Buffer getBufferForPage(PageID pageID) throws BufferException {
		// A null page ID maps to container 0.
		return getBufferForContainer((pageID != null) ? pageID.getContainerNo() : 0);
	}

	@Override
	public synchronized Collection<Buffer> getBuffers() {
		// A copy, so callers can iterate without holding the manager's lock.
		return new ArrayList<Buffer>(buffers.values());
	}

	@Override
	public synchronized void shutdown() throws BufferException {
		for (Buffer buffer : buffers.values()) {
			// Forced shutdown; a BufferException ends the loop before clear, leaving the remaining
			// buffers registered.
			buffer.shutdown(true);
		}
		buffers.clear();
	}

	@Override
	public synchronized long checkMinRedoLSN() {
		// With no running buffers the result stays Long.MAX_VALUE.
		long minRedoLSN = Long.MAX_VALUE;
		for (Buffer buffer : buffers.values()) {
			minRedoLSN = Math.min(minRedoLSN, buffer.checkMinRedoLSN());
		}
		return minRedoLSN;
	}

	@Override
	public synchronized void syncAll() throws BufferException {
		for (Buffer buffer : buffers.values()) {
			buffer.sync();
		}
	}

	/**
	 * Block space whose blocks are byte arrays; it grows by the extension ratio like a file
	 * container does.
	 */
	private static final class MemoryBlockSpace implements BlockSpace {

		private final int id;

		/**
		 * Set by create; blocks are created and copied in this size.
		 */
		private int blockSize;

		/**
		 * Growth factor applied to the current block count by extend.
		 */
		private double extRatio;

		/**
		 * Backing storage; its size is the capacity, used or not.
		 */
		private final List<byte[]> blocks = new ArrayList<byte[]>();

		/**
		 * A set bit marks a block as allocated.
		 */
		private final BitSet used = new BitSet();

		private boolean created;

		/**
		 * Starts closed, so create may run before the first open.
		 */
		private boolean closed = true;

		MemoryBlockSpace(int id) {
			this.id = id;
		}

		@Override
		public synchronized void create(int blockSize, int blockCnt, double usedRatio)
				throws StoreException {
			// A closed space can be created again, which clears its blocks and in-use bits.
			if (!closed || blockSize <= 0 || blockCnt < 0)
				throw new StoreException("Cannot create block space " + id);
			this.blockSize = blockSize;
			this.extRatio = usedRatio;
			blocks.clear();
			used.clear();
			for (int i = 0; i < blockCnt; i++)
				blocks.add(new byte[blockSize]);
			created = true;
		}

		@Override
		public synchronized void open() throws StoreException {
			if (!created || !closed)
				throw new StoreException("Cannot open block space " + id);
			closed = false;
		}

		@Override
		public synchronized void close() throws StoreException {
			checkOpen();
			closed = true;
		}

		private void checkOpen() throws StoreException {
			if (closed)
				throw new StoreException("Block space " + id + " is not open");
		}

		/**
		 * Adds ceil(size × ratio) blocks, e.g. 20 blocks at 0.5 grow to 30. An empty list with a
		 * positive ratio gets 1 block. A ratio of 0 gives 0 and throws.
		 */
		private void extend() throws StoreException {
			long ext = (long) Math.ceil(blocks.size() * extRatio);
			if (blocks.isEmpty() && extRatio > 0)
				ext = 1;
			if (!(ext > 0))
				throw new StoreException("Insufficient space in block space " + id);
			for (long i = 0; i < ext; i++)
				blocks.add(new byte[blockSize]);
		}

		@Override
		public synchronized int allocate(int blockNo) throws StoreException {
			checkOpen();
			// A requested number extends until it fits, e.g. block 45 at 0.5 from 20 blocks: 20,
			// 30, 45, 68.
			if (blockNo >= 0) {
				while (blockNo >= blocks.size())
					extend();
				if (used.get(blockNo))
					throw new StoreException("Block " + blockNo + " is in use");
				used.set(blockNo);
				return blockNo;
			}
			// Without a number, the lowest clear bit is taken, growing if it lies past the end.
			int free = used.nextClearBit(0);
			while (free >= blocks.size())
				extend();
			used.set(free);
			return free;
		}

		@Override
		public synchronized void release(int blockId) throws StoreException {
			checkOpen();
			if (blockId < 0 || !used.get(blockId))
				throw new StoreException("Block " + blockId + " is not in use");
			used.clear(blockId);
		}

		/**
		 * Data may span several consecutive blocks: its length must be a multiple of blockSize,
		 * the first block must be in use, and the whole run must fit. For example, 8192 bytes of
		 * 4096-byte blocks at block 29 of 30 gives 31 > 30, which is rejected.
		 */
		private void checkRange(int blockId, byte[] data) throws StoreException {
			checkOpen();
			if (data.length % blockSize != 0 || blockId < 0 || !used.get(blockId)
					|| blockId + data.length / blockSize > blocks.size())
				throw new StoreException("Invalid block " + blockId + " of block space " + id);
		}

		@Override
		public synchronized void read(int blockId, byte[] blockBuf) throws StoreException {
			checkRange(blockId, blockBuf);
			// Copies one block slice at a time into the caller's buffer.
			for (int i = 0; i < blockBuf.length / blockSize; i++)
				System.arraycopy(blocks.get(blockId + i), 0, blockBuf, i * blockSize, blockSize);
		}

		@Override
		public synchronized void write(int blockId, byte[] blockData) throws StoreException {
			checkRange(blockId, blockData);
			for (int i = 0; i < blockData.length / blockSize; i++)
				System.arraycopy(blockData, i * blockSize, blocks.get(blockId + i), 0, blockSize);
		}

		@Override
		public boolean supportsSequenceWrite() {
			return true;
		}

		@Override
		public synchronized void writeSequence(List<Integer> blockIdSequence,
				List<byte[]> blockSequence) throws StoreException {
			// Writes in order; a failure leaves earlier blocks already written.
			for (int i = 0; i < blockIdSequence.size(); i++)
				write(blockIdSequence.get(i), blockSequence.get(i));
		}

		@Override
		public int sizeOfHeader() {
			return 0;
		}

		@Override
		public synchronized int sizeOfBlock() throws StoreException {
			checkOpen();
			return blockSize;
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public synchronized boolean isUsed(int blockId) {
			// Answers even while closed.
			return blockId >= 0 && used.get(blockId);
		}

		@Override
		public synchronized boolean isClosed() {
			return closed;
		}

		@Override
		public void sync() throws StoreException {
			// Memory needs no flushing; this only enforces that the space is open.
			checkOpen();
		}
	}
}
