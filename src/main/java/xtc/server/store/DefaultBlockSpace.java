package xtc.server.store;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.BitSet;
import java.util.List;

import org.apache.log4j.Logger;

import xtc.server.sam.fileSvc.IOMXBean;
import xtc.server.sam.misc.SamBootLoader;
import xtc.server.util.Config;

/**
 * Block space over one container file. The blocks are stored in the container file through a
 * {@link BlockFile}; the block size, the number of blocks and which blocks are in use are kept in a
 * meta-data file beside it (the container file's name plus the meta suffix), written by create,
 * sync and close and read by open.
 * <p>
 * The name given is the container file. If it names an existing directory, the container file is
 * the file prefix, the ID and the file suffix in that directory.
 * <p>
 * A block asked for by number must be free. When no block is free, the space grows by the extension ratio given to create times its current
 * number of blocks (at least one block).
 */
public class DefaultBlockSpace implements BlockSpace {

	private static final Logger log = Logger.getLogger(DefaultBlockSpace.class);

	/**
	 * Written first in the meta-data file. readMeta rejects any file that does not start with it.
	 */
	private static final int META_MAGIC = 0x58424C53;

	private final int id;

	private final File file;

	private final File metaFile;

	private BlockFile blockFile;

	private int blockSize;

	private int blockCnt;

	private double extRatio;

	private BitSet used;

	/**
	 * A new space starts closed, and create leaves it closed, so open must follow create.
	 */
	private boolean closed = true;

	private final IOMXImpl mxi = new IOMXImpl();

	/**
	 * @param name
	 *            the container file, or a directory to hold it
	 * @param id
	 *            the ID of the block space (the container number)
	 */
	public DefaultBlockSpace(String name, int id) {
		this.id = id;
		File f = new File(name);
		// The directory check is made once here, so a directory created later is not picked up.
		if (f.isDirectory()) {
			f = new File(f, setting(StoreProperties.FILE_PREFIX, "cnt") + id
					+ setting(StoreProperties.FILE_POSTFIX, ".dat"));
		}
		this.file = f;
		this.metaFile = new File(f.getPath()
				+ setting(StoreProperties.META_POSTFIX, ".meta"));
		// Every instance registers its I/O bean, even one that is never opened. The bean is paired
		// with the buffer bean of the same container number.
		SamBootLoader.registerIOManager(mxi);
	}

	private static String setting(String key, String defaultValue) {
		String value = Config.check(key);
		// A null from Config.check selects the default.
		return (value != null) ? value : defaultValue;
	}

	@Override
	public synchronized void create(int blockSize, int blockCnt, double usedRatio)
			throws StoreException {
		if (!closed)
			throw new StoreException("Block space " + file + " is open");
		if (blockSize <= 0 || blockCnt < 0)
			throw new StoreException(String.format(
					"Invalid block size %s or block count %s", blockSize, blockCnt));
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs())
			throw new StoreException("Cannot create directory " + dir);
		// Create replaces an existing container file, so any blocks it held are lost.
		if (file.exists() && !file.delete())
			throw new StoreException("Cannot replace container file " + file);
		this.blockSize = blockSize;
		this.blockCnt = blockCnt;
		// The usedRatio argument is kept as the ratio that extend grows by.
		this.extRatio = usedRatio;
		// A new space counts blockCnt blocks, but none of them is in use.
		this.used = new BitSet();
		BlockFile bf = BlockFileFactory.createBlockFile(file.getPath(), blockSize);
		try {
			// Opening and closing once leaves the container file behind, which open requires.
			bf.open(false);
			bf.close();
		} catch (FileException e) {
			throw new StoreException(e);
		}
		writeMeta();
		log.info(String.format("Created block space %s (%s blocks of %s bytes) in %s",
				id, blockCnt, blockSize, file));
	}

	@Override
	public synchronized void open() throws StoreException {
		if (!closed)
			throw new StoreException("Block space " + file + " is already open");
		if (!file.isFile() || !metaFile.isFile())
			throw new StoreException("Block space " + file + " does not exist");
		// The meta data must be read first, because the block file needs the block size.
		readMeta();
		blockFile = BlockFileFactory.createBlockFile(file.getPath(), blockSize);
		try {
			blockFile.open(false);
		} catch (FileException e) {
			throw new StoreException(e);
		}
		// The space is marked open only after the block file opens, so a failure leaves it closed.
		closed = false;
	}

	@Override
	public synchronized void close() throws StoreException {
		checkOpen();
		// If writing the meta data or closing the block file fails, the space stays open.
		writeMeta();
		try {
			blockFile.close();
		} catch (FileException e) {
			throw new StoreException(e);
		}
		blockFile = null;
		closed = true;
	}

	@Override
	public synchronized int allocate(int blockNo) throws StoreException {
		checkOpen();
		// A non-negative blockNo asks for that exact block, and a negative one asks for the lowest
		// free block.
		if (blockNo >= 0) {
			// For example, with 100 blocks, ratio 0.5 and blockNo 200, the count grows from 100 to
			// 150 to 225.
			while (blockNo >= blockCnt) {
				extend();
			}
			// If the block is in use, this throws, but any extension made above remains.
			if (used.get(blockNo))
				throw new StoreException(String.format(
						"Block %s of block space %s is in use", blockNo, file));
			used.set(blockNo);
			return blockNo;
		}
		// When blocks 0 to blockCnt - 1 are all in use, this returns blockCnt, and the space is
		// extended.
		int free = used.nextClearBit(0);
		while (free >= blockCnt) {
			extend();
		}
		used.set(free);
		return free;
	}

	private void extend() throws StoreException {
		// For example, 10 blocks with ratio 0.25 give ceil(2.5) = 3 more blocks, for 13.
		long ext = (long) Math.ceil(blockCnt * extRatio);
		// With 0 blocks the product is 0, so a positive ratio adds one block.
		if (blockCnt == 0 && extRatio > 0)
			ext = 1;
		// A ratio of 0 or below gives no growth and throws. The long sum guards against passing
		// Integer.MAX_VALUE.
		if (!(ext > 0) || blockCnt + ext > Integer.MAX_VALUE)
			throw new StoreException(String.format(
					"Insufficient space in block space %s (%s blocks)", file, blockCnt));
		// Only the count grows here. Nothing is written to the container file.
		blockCnt += (int) ext;
		if (log.isDebugEnabled())
			log.debug(String.format("Extended block space %s to %s blocks", file, blockCnt));
	}

	@Override
	public synchronized void release(int blockId) throws StoreException {
		checkOpen();
		if (blockId < 0 || blockId >= blockCnt || !used.get(blockId))
			throw new StoreException(String.format(
					"Block %s of block space %s is not in use", blockId, file));
		used.clear(blockId);
	}

	@Override
	public synchronized void read(int blockId, byte[] blockBuf) throws StoreException {
		checkBlock(blockId);
		try {
			blockFile.read(blockId, blockBuf);
			// Counted only after a read succeeds.
			mxi.readCnt++;
		} catch (FileException e) {
			throw new StoreException(e);
		}
	}

	@Override
	public synchronized void write(int blockId, byte[] blockData) throws StoreException {
		checkBlock(blockId);
		try {
			blockFile.write(blockId, blockData);
			mxi.writeCnt++;
		} catch (FileException e) {
			throw new StoreException(e);
		}
	}

	@Override
	public boolean supportsSequenceWrite() {
		return true;
	}

	@Override
	public synchronized void writeSequence(List<Integer> blockIdSequence,
			List<byte[]> blockSequence) throws StoreException {
		// All IDs are checked first, so one bad ID means no block is written.
		for (int blockId : blockIdSequence) {
			checkBlock(blockId);
		}
		try {
			blockFile.writeSequence(blockIdSequence, blockSequence);
			// Counts one write per block, not one per call.
			mxi.writeCnt += blockIdSequence.size();
		} catch (FileException e) {
			throw new StoreException(e);
		}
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
		// Returns false when the space is closed instead of throwing.
		return !closed && blockId >= 0 && used.get(blockId);
	}

	@Override
	public synchronized boolean isClosed() {
		return closed;
	}

	@Override
	public synchronized void sync() throws StoreException {
		checkOpen();
		writeMeta();
		try {
			blockFile.sync();
		} catch (FileException e) {
			throw new StoreException(e);
		}
	}

	private void checkOpen() throws StoreException {
		if (closed)
			throw new StoreException("Block space " + file + " is not open");
	}

	/**
	 * A read or write must start at a block in use.
	 */
	private void checkBlock(int blockId) throws StoreException {
		checkOpen();
		if (blockId < 0 || blockId >= blockCnt || !used.get(blockId))
			throw new StoreException(String.format(
					"Block %s is not in use in block space %s (%s blocks)", blockId,
					file, blockCnt));
	}

	/**
	 * Writes the meta-data to a new file that then replaces the old one.
	 */
	private void writeMeta() throws StoreException {
		File tmp = new File(metaFile.getPath() + ".tmp");
		try {
			FileOutputStream fos = new FileOutputStream(tmp);
			DataOutputStream out = new DataOutputStream(fos);
			try {
				out.writeInt(META_MAGIC);
				out.writeInt(blockSize);
				out.writeInt(blockCnt);
				out.writeDouble(extRatio);
				// The layout is: magic, block size, block count and ratio, then the length and
				// bytes of the used set. toByteArray stops at the highest used block, so an empty
				// set writes 0 bytes.
				byte[] bits = used.toByteArray();
				out.writeInt(bits.length);
				out.write(bits);
				out.flush();
				// The data is forced to disk before the rename, so the moved file holds it.
				fos.getFD().sync();
			} finally {
				out.close();
			}
			// Readers see either the whole old file or the whole new file. Where an atomic move is
			// not supported, the IOException becomes a StoreException.
			Files.move(tmp.toPath(), metaFile.toPath(),
					StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new StoreException(e);
		}
	}

	private void readMeta() throws StoreException {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(metaFile));
			try {
				if (in.readInt() != META_MAGIC)
					throw new StoreException("Not a block space meta-data file: " + metaFile);
				blockSize = in.readInt();
				blockCnt = in.readInt();
				extRatio = in.readDouble();
				byte[] bits = new byte[in.readInt()];
				in.readFully(bits);
				// This reverses toByteArray. Blocks past the stored bytes read as free.
				used = BitSet.valueOf(bits);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Management bean of the block space's I/O, registered under the container number.
	 */
	private class IOMXImpl implements IOMXBean {

		private long readCnt;

		private long writeCnt;

		public void reset() {
			readCnt = 0;
			writeCnt = 0;
		}

		public long getReadCount() {
			return readCnt;
		}

		public long getWriteCount() {
			return writeCnt;
		}

		public String getUniqueName() {
			// The decimal container number, which is the name SamBootLoader uses to pair this bean
			// with the buffer bean.
			return "" + id;
		}
	}
}
