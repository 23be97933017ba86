/*
 * Keeps a blob's bytes as 1024-byte chunks in a B+ index of its own, keyed by chunk number, and
 * mirrors its metadata as a "blob" element of the master document. create builds an empty index,
 * while load rebuilds a handle from an entry and calls init to read the size and hold on to the
 * entry's element children. Items attached to the blob stay as raw nodes in itemNodes until check
 * asks for their class, which moves them into items. read gathers all chunks in memory, and write
 * drops the old chunks before inserting new ones. set, calculateStatistics and a successful remove
 * write the entry back through the manager.
 */
package xtc.server.metaData.manager.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import xtc.driver.DocID;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.metaData.BlobHandle;
import xtc.server.metaData.materialize.Materializable;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.parser.FragmentHelper;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCcalc;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * A blob: its bytes lie in chunks in an index of its own, keyed by the chunk number; its entry in
 * the master document is a "blob" element with its name, the root page of the index as ID, its
 * size and the materialized items set on it.
 */
public class BlobHandleImpl implements BlobHandle, Materializable {

	/**
	 * write derives the number of stored chunks from size with this value, so it must match the
	 * length used when those chunks were inserted.
	 */
	private static final int CHUNK_SIZE = 1024;

	private static final String SIZE_ATTRIBUTE = "size";

	private final MetaDataMgrImpl metaDataMgr;

	private final Index index;

	private final String name;

	/**
	 * Root page of the blob's index; it also serves as the blob's ID (getID) and as the id
	 * attribute of its entry.
	 */
	private final PageID rootPageID;

	/**
	 * Byte count of the blob: init reads it from the entry, and write and calculateStatistics
	 * recount it.
	 */
	private long size = 0;

	/** Items set on this blob, by class; their materialization is kept with the entry. */
	private final Map<Class<?>, Materializable> items = new LinkedHashMap<Class<?>, Materializable>();

	/** Tags of the items set on this blob, by class. */
	private final Map<Class<?>, String> itemTags = new LinkedHashMap<Class<?>, String>();

	/** Materialized items of the entry not read yet, by tag. */
	private final Map<String, PalNode<?>> itemNodes = new LinkedHashMap<String, PalNode<?>>();

	/**
	 * Each handle has its own BPlusIndex object over the manager's buffer manager; which index it
	 * works on is chosen by rootPageID on every call.
	 */
	private BlobHandleImpl(MetaDataMgrImpl metaDataMgr, String name, PageID rootPageID) {
		this.metaDataMgr = metaDataMgr;
		this.index = new BPlusIndex(metaDataMgr.bufferManager);
		this.name = name;
		this.rootPageID = rootPageID;
	}

	/**
	 * Creates the index of a new, empty blob.
	 */
	static BlobHandleImpl create(XTCtransaction transaction, MetaDataMgrImpl metaDataMgr, String name, int containerID)
			throws DocumentException {
		try {
			// Keys are integer chunk numbers and values are byte arrays; the returned root page
			// becomes the blob's ID.
			PageID rootPageID = new BPlusIndex(metaDataMgr.bufferManager).createIndex(transaction, containerID,
					FieldType.INTEGER, FieldType.BYTEARRAY, true, true, -1);
			return new BlobHandleImpl(metaDataMgr, name, rootPageID);
		} catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	/**
	 * Opens the blob of an entry of the master document.
	 */
	static BlobHandleImpl load(XTCtransaction transaction, MetaDataMgrImpl metaDataMgr, PalNode<?> entry)
			throws DocumentException {
		// Only name and ID come from the attributes here; init reads the size and the item
		// children.
		BlobHandleImpl blob = new BlobHandleImpl(metaDataMgr, entry.getAttributeValue(transaction,
				MetaDataMgrImpl.NAME_ATTRIBUTE), PageID.fromString(entry.getAttributeValue(transaction,
				MetaDataMgrImpl.ID_ATTRIBUTE)));
		blob.init(transaction, entry);
		return blob;
	}

	@Override
	public void init(XTCtransaction transaction, PalNode<?> root) throws DocumentException {
		String sizeValue = root.getAttributeValue(transaction, SIZE_ATTRIBUTE);
		// A missing size attribute is read as an empty blob.
		this.size = (sizeValue == null) ? 0 : Long.parseLong(sizeValue);
		Stream<? extends PalNode<?>> children = root.getChildren(transaction);
		try {
			while (children.hasNext()) {
				PalNode<?> child = children.next();
				// Right after construction itemTags is empty, so every element child is kept as an
				// unread item node.
				if ((child.getType() == XTCnode.NODETYPE_ELEMENT) && !itemTags.containsValue(child.getName(transaction))) {
					itemNodes.put(child.getName(transaction), child);
				}
			}
		} finally {
			children.close();
		}
	}

	@Override
	public PalNode<?> materialize(XTCtransaction transaction) throws DocumentException {
		FragmentHelper helper = new FragmentHelper(transaction);
		helper.openElement(MetaDataMgrImpl.BLOB_TAG);
		helper.attribute(MetaDataMgrImpl.NAME_ATTRIBUTE, name);
		// Written as the page's integer value; load parses it back with PageID.fromString.
		helper.attribute(MetaDataMgrImpl.ID_ATTRIBUTE, Integer.toString(rootPageID.value()));
		helper.attribute(SIZE_ATTRIBUTE, Long.toString(size));
		// Unread item nodes are copied back unchanged, so items never asked for survive a rewrite
		// of the entry.
		for (PalNode<?> node : itemNodes.values()) {
			helper.insert(node);
		}
		for (Materializable item : items.values()) {
			helper.insert(item.materialize(transaction));
		}
		helper.closeElement();
		return helper.getRoot();
	}

	@Override
	public DocID getID() {
		return new DocID(rootPageID.value());
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * @return the number of bytes of the blob
	 */
	public long getSize() {
		return size;
	}

	@Override
	public InputStream read(XTCtransaction transaction) throws DocumentException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The scan starts at the first key and ends when getKey returns null; the whole blob
			// is buffered in memory before the stream is returned.
			IndexIterator it = index.open(transaction, rootPageID, SearchMode.FIRST, null, null, OpenMode.READ);
			try {
				while (it.getKey() != null) {
					out.write(it.getValue());
					it.next();
				}
			} finally {
				it.close();
			}
		} catch (IndexAccessException e) {
			throw new DocumentException(e);
		} catch (IOException e) {
			throw new DocumentException(e);
		}
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * Replaces the content of the blob with the bytes of the stream.
	 */
	@Override
	public void write(XTCtransaction transaction, InputStream in) throws DocumentException {
		try {
			// Ceiling division gives the number of stored chunks, e.g. size 2500 gives (2500 +
			// 1023) / 1024 = 3 chunks, numbered 0 to 2, and size 0 gives none.
			int chunks = (int) ((size + CHUNK_SIZE - 1) / CHUNK_SIZE);
			for (int chunk = 0; chunk < chunks; chunk++) {
				byte[] key = XTCcalc.getBytes(chunk);
				// The index delete takes the stored value as well as the key, so the chunk is read
				// first.
				index.delete(transaction, rootPageID, key, index.read(transaction, rootPageID, key));
			}
			size = 0;
			byte[] buffer = new byte[CHUNK_SIZE];
			int chunk = 0;
			int length;
			// fill returns a short count only at the end of the stream, so each chunk but the last
			// is full: 2500 bytes give chunks of 1024, 1024 and 452, and the next fill returns 0.
			while ((length = fill(in, buffer)) > 0) {
				byte[] value = new byte[length];
				System.arraycopy(buffer, 0, value, 0, length);
				index.insert(transaction, rootPageID, XTCcalc.getBytes(chunk++), value);
				size += length;
			}
		} catch (IndexAccessException e) {
			throw new DocumentException(e);
		} catch (IOException e) {
			throw new DocumentException(e);
		}
	}

	/**
	 * Reads until the buffer is full or the stream ends.
	 * 
	 * @return the number of bytes read
	 */
	private static int fill(InputStream in, byte[] buffer) throws IOException {
		int filled = 0;
		int read;
		// Keeps reading after short reads, so a chunk ends early only at the end of the stream.
		while ((filled < buffer.length) && ((read = in.read(buffer, filled, buffer.length - filled)) != -1)) {
			filled += read;
		}
		return filled;
	}

	@Override
	public void delete(XTCtransaction transaction) throws DocumentException {
		try {
			index.dropIndex(transaction, rootPageID);
		} catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public void serialize(XTCtransaction transaction, OutputStream out) throws DocumentException {
		InputStream in = read(transaction);
		byte[] buffer = new byte[CHUNK_SIZE];
		int length;
		try {
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			out.flush();
		} catch (IOException e) {
			throw new DocumentException(e);
		}
	}

	/**
	 * Counts the bytes of the blob anew and stores the size in its entry.
	 */
	@Override
	public void calculateStatistics(XTCtransaction transaction) throws DocumentException {
		InputStream in = read(transaction);
		long count = 0;
		try {
			while (in.read() != -1) {
				count++;
			}
		} catch (IOException e) {
			throw new DocumentException(e);
		}
		// The counted size replaces the stored one and the entry is rewritten with it.
		size = count;
		metaDataMgr.persist(transaction, this);
	}

	@Override
	public synchronized <T extends Materializable> void set(XTCtransaction transaction, T item) throws DocumentException {
		// The tag is learned by materializing the item; its unread node is dropped so that
		// materialize does not emit the old and the new element together.
		String tag = item.materialize(transaction).getName(transaction);
		itemNodes.remove(tag);
		items.put(item.getClass(), item);
		itemTags.put(item.getClass(), tag);
		metaDataMgr.persist(transaction, this);
	}

	@Override
	public synchronized <T extends Materializable> T get(XTCtransaction transaction, Class<T> item) throws DocumentException {
		T value = check(transaction, item);
		if (value == null) {
			// A default item is created when none is stored, but the entry is not persisted here.
			value = newItem(item);
			items.put(item, value);
			itemTags.put(item, value.materialize(transaction).getName(transaction));
		}
		return value;
	}

	@Override
	public synchronized <T extends Materializable> T check(XTCtransaction transaction, Class<T> item) throws DocumentException {
		Materializable value = items.get(item);
		if (value == null) {
			// A fresh instance is made only to learn the item's tag; newItem needs an accessible
			// no-argument constructor.
			T fresh = newItem(item);
			String tag = fresh.materialize(transaction).getName(transaction);
			PalNode<?> node = itemNodes.remove(tag);
			if (node == null) {
				return null;
			}
			// The stored node initializes the item, which moves from itemNodes to items for later
			// calls.
			fresh.init(transaction, node);
			items.put(item, fresh);
			itemTags.put(item, tag);
			value = fresh;
		}
		return item.cast(value);
	}

	@Override
	public synchronized <T extends Materializable> void remove(XTCtransaction transaction, Class<T> item) throws DocumentException {
		T fresh = newItem(item);
		// Both an unread node and a loaded item are dropped; the entry is persisted only if either
		// of them existed.
		boolean removed = (itemNodes.remove(fresh.materialize(transaction).getName(transaction)) != null);
		removed |= (items.remove(item) != null);
		itemTags.remove(item);
		if (removed) {
			metaDataMgr.persist(transaction, this);
		}
	}

	private static <T> T newItem(Class<T> item) throws DocumentException {
		try {
			return item.newInstance();
		} catch (InstantiationException e) {
			throw new DocumentException(e, "Cannot create %s.", item.getName());
		} catch (IllegalAccessException e) {
			throw new DocumentException(e, "Cannot create %s.", item.getName());
		}
	}
}
