package xtc.server.accessSvc.index.impl.page;

import java.util.ArrayList;
import java.util.Arrays;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.impl.PageType;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;

/**
 * One page of a B+ tree, decoded. The page bytes are decoded once and the decoded page is kept
 * with the page in the buffer; every change is written back to the bytes.
 * <p>
 * Page header (after the general header of {@link PageHandle}): version, flags (unique,
 * compressed), key type, value type, entry count, previous leaf (tree page: page before the
 * first separator), next leaf, height, unit ID, payload length.
 * <p>
 * Entry: flags, key (compressed: length of the prefix shared with the key before, then the rest),
 * leaf: value; tree page: value part of the separator (indexes with duplicate keys), child page.
 * <p>
 * Versions: 0 keeps a table of entry offsets at the front and the entries at the end of the page,
 * 1 keeps the entries one after the other, 2 additionally keeps the prefix that all keys of the
 * page share only once.
 */
public final class IndexPage implements PageContext {

	/**
	 * The header follows the general header: four single bytes (version, flags, key type, value
	 * type), then six big-endian 4-byte ints from +4 to +24, so it ends 28 bytes after
	 * VERSION_OFFSET.
	 */
	private static final int VERSION_OFFSET = PageHandle.GENERAL_HEADER_SIZE;
	private static final int FLAGS_OFFSET = VERSION_OFFSET + 1;
	private static final int KEYTYPE_OFFSET = VERSION_OFFSET + 2;
	private static final int VALUETYPE_OFFSET = VERSION_OFFSET + 3;
	private static final int COUNT_OFFSET = VERSION_OFFSET + 4;
	private static final int PREV_OFFSET = VERSION_OFFSET + 8;
	private static final int NEXT_OFFSET = VERSION_OFFSET + 12;
	private static final int HEIGHT_OFFSET = VERSION_OFFSET + 16;
	private static final int UNIT_OFFSET = VERSION_OFFSET + 20;
	private static final int PAYLOAD_OFFSET = VERSION_OFFSET + 24;

	/** Size of the page header. */
	public static final int HEADER_SIZE = VERSION_OFFSET + 28;

	private static final int FLAG_UNIQUE = 1;
	private static final int FLAG_COMPRESSED = 2;

	/**
	 * These are bits of the first byte of each entry. Tree entries without ENTRY_SEPARATOR_VALUE
	 * store no value and decode to null.
	 */
	private static final int ENTRY_EXTERNAL = 1;
	private static final int ENTRY_SEPARATOR_VALUE = 2;

	/** No page (previous/next/child). */
	public static final int NO_PAGE = -1;

	private final PageID pageID;
	private final int pageSize;
	private final int version;
	private final boolean unique;
	private final boolean compressed;
	private final FieldType keyType;
	private final FieldType valueType;
	private int height;
	private int unitID;
	private int previous = NO_PAGE;
	private int next = NO_PAGE;
	private long lsn;

	/**
	 * The lists run in parallel by position. On tree pages children holds one more element than
	 * keys, so child i of the PageContext view is children[i + 1].
	 */
	private final ArrayList<byte[]> keys = new ArrayList<byte[]>();
	private final ArrayList<byte[]> values = new ArrayList<byte[]>();
	/** Leaf: whether the value is on overflow pages; tree page: unused. */
	private final ArrayList<Boolean> external = new ArrayList<Boolean>();
	/** Tree page: the child pages (first: the page before the first separator). */
	private final ArrayList<Integer> children = new ArrayList<Integer>();

	/** Counts the changes, so that iterators notice them. */
	private long modCount = 0;

	/** Cached encoded size, -1 if unknown. */
	private int size = -1;

	IndexPage(final PageID pageID, final int pageSize, final int version, final boolean leaf, final int height,
			final FieldType keyType, final FieldType valueType, final boolean unique, final boolean compressed) {
		this.pageID = pageID;
		this.pageSize = pageSize;
		this.version = version;
		// Leaves always get height 0 and tree pages at least 1, because isLeaf() is derived from
		// the height alone.
		this.height = leaf ? 0 : Math.max(1, height);
		this.keyType = keyType;
		this.valueType = valueType;
		this.unique = unique;
		this.compressed = compressed;
		// Slot 0 of children is the page before the first separator; it starts as NO_PAGE.
		if (!leaf)
			children.add(NO_PAGE);
	}

	// ------------------------------------------------------------------
	// decoding and encoding
	// ------------------------------------------------------------------

	/**
	 * Whether the page holds an index page.
	 */
	public static boolean isIndexPage(final byte[] page) {
		final int type = page[PageHandle.TYPE_OFFSET] & 0xFF;
		return type == PageType.INDEX_LEAF || type == PageType.INDEX_TREE;
	}

	static IndexPage decode(final PageID pageID, final byte[] page) {
		final int type = page[PageHandle.TYPE_OFFSET] & 0xFF;
		final boolean leaf = (type == PageType.INDEX_LEAF);
		final int version = page[VERSION_OFFSET];
		final int flags = page[FLAGS_OFFSET];
		final IndexPage p = new IndexPage(pageID, page.length, version, leaf, getInt(page, HEIGHT_OFFSET),
				FieldType.fromId(page[KEYTYPE_OFFSET]), FieldType.fromId(page[VALUETYPE_OFFSET]),
				(flags & FLAG_UNIQUE) != 0, (flags & FLAG_COMPRESSED) != 0);
		final int count = getInt(page, COUNT_OFFSET);
		p.unitID = getInt(page, UNIT_OFFSET);
		p.lsn = getLong(page, PageHandle.LSN_OFFSET);
		if (leaf) {
			p.previous = getInt(page, PREV_OFFSET);
			p.next = getInt(page, NEXT_OFFSET);
		} else {
			// Tree pages keep their first child in the field leaves use for the previous page.
			p.children.set(0, getInt(page, PREV_OFFSET));
		}
		final int[] pos = { HEADER_SIZE };
		byte[] prefix = new byte[0];
		if (version == 2) {
			final int prefixLength = readVarInt(page, pos);
			prefix = Arrays.copyOfRange(page, pos[0], pos[0] + prefixLength);
			pos[0] += prefixLength;
		}
		int[] offsets = null;
		// Version 0 has count two-byte big-endian offsets after the header, each the start of one
		// entry.
		if (version == 0) {
			offsets = new int[count];
			for (int i = 0; i < count; i++) {
				offsets[i] = ((page[pos[0]] & 0xFF) << 8) | (page[pos[0] + 1] & 0xFF);
				pos[0] += 2;
			}
		}
		byte[] previousKey = new byte[0];
		for (int i = 0; i < count; i++) {
			if (offsets != null)
				pos[0] = offsets[i];
			final int entryFlags = page[pos[0]++];
			byte[] key;
			if (p.compressed) {
				// The first shared bytes come from the key before, e.g. a previous key of 4 bytes,
				// shared 2 and rest 2 give its first 2 bytes followed by the 2 stored ones.
				final int shared = readVarInt(page, pos);
				final int rest = readVarInt(page, pos);
				key = new byte[shared + rest];
				System.arraycopy(previousKey, 0, key, 0, shared);
				System.arraycopy(page, pos[0], key, shared, rest);
				pos[0] += rest;
			} else {
				final int length = readVarInt(page, pos);
				key = Arrays.copyOfRange(page, pos[0], pos[0] + length);
				pos[0] += length;
			}
			// The previous key is kept without the page prefix, as in write, which compresses
			// against the stripped keys. Moving this below the prefix step would shift every
			// shared length.
			previousKey = key;
			if (prefix.length > 0) {
				final byte[] full = new byte[prefix.length + key.length];
				System.arraycopy(prefix, 0, full, 0, prefix.length);
				System.arraycopy(key, 0, full, prefix.length, key.length);
				key = full;
			}
			byte[] value = null;
			// Leaves always store a value; tree entries store one only when flagged.
			if (leaf || (entryFlags & ENTRY_SEPARATOR_VALUE) != 0) {
				final int length = readVarInt(page, pos);
				value = Arrays.copyOfRange(page, pos[0], pos[0] + length);
				pos[0] += length;
			}
			p.keys.add(key);
			p.values.add(value);
			p.external.add((entryFlags & ENTRY_EXTERNAL) != 0);
			if (!leaf) {
				p.children.add(getInt(page, pos[0]));
				pos[0] += 4;
			}
		}
		return p;
	}

	/**
	 * Writes this page into the page bytes (header and entries; the LSN is not touched).
	 */
	public void encode(final byte[] page) {
		// Clears everything after the header so no bytes of earlier, longer content remain. The
		// general header, LSN included, is left as it is.
		Arrays.fill(page, HEADER_SIZE, page.length, (byte) 0);
		page[PageHandle.TYPE_OFFSET] = (byte) (isLeaf() ? PageType.INDEX_LEAF : PageType.INDEX_TREE);
		page[VERSION_OFFSET] = (byte) version;
		page[FLAGS_OFFSET] = (byte) ((unique ? FLAG_UNIQUE : 0) | (compressed ? FLAG_COMPRESSED : 0));
		page[KEYTYPE_OFFSET] = (byte) keyType.ID;
		page[VALUETYPE_OFFSET] = (byte) valueType.ID;
		putInt(page, COUNT_OFFSET, keys.size());
		// Tree pages store their first child where leaves store the previous page, and NO_PAGE as
		// next.
		putInt(page, PREV_OFFSET, isLeaf() ? previous : children.get(0));
		putInt(page, NEXT_OFFSET, isLeaf() ? next : NO_PAGE);
		putInt(page, HEIGHT_OFFSET, height);
		putInt(page, UNIT_OFFSET, unitID);
		final int end = write(page);
		// For version 0 this is the number of used bytes, not the end of the entries, which then
		// sit at the end of the page.
		putInt(page, PAYLOAD_OFFSET, end - HEADER_SIZE);
	}

	/**
	 * Writes the entries into the page, or only counts the bytes if page is null.
	 * 
	 * @return the end of the used part of the page (version 0: its size)
	 */
	private int write(final byte[] page) {
		final int count = keys.size();
		int pos = HEADER_SIZE;
		// The common prefix is recomputed on every write, so one insert can change how every key
		// of the page is stored.
		final byte[] prefix = (version == 2) ? commonPrefix() : new byte[0];
		if (version == 2) {
			pos = writeVarInt(page, pos, prefix.length);
			pos = writeBytes(page, pos, prefix, 0, prefix.length);
		}
		int tablePos = pos;
		if (version == 0) {
			// entries are written behind the offset table here and moved to the end below
			pos += 2 * count;
		}
		final int entriesStart = pos;
		final int[] offsets = (version == 0) ? new int[count] : null;
		byte[] previousKey = new byte[0];
		for (int i = 0; i < count; i++) {
			if (offsets != null)
				offsets[i] = pos;
			final byte[] fullKey = keys.get(i);
			final byte[] key = (prefix.length > 0) ? Arrays.copyOfRange(fullKey, prefix.length, fullKey.length)
					: fullKey;
			final byte[] value = values.get(i);
			int flags = 0;
			if (isLeaf() && external.get(i))
				flags |= ENTRY_EXTERNAL;
			// A null value on a tree page is encoded by leaving out the flag and the length.
			if (!isLeaf() && value != null)
				flags |= ENTRY_SEPARATOR_VALUE;
			if (page != null)
				page[pos] = (byte) flags;
			pos++;
			if (compressed) {
				final int shared = sharedPrefix(previousKey, key);
				pos = writeVarInt(page, pos, shared);
				pos = writeVarInt(page, pos, key.length - shared);
				pos = writeBytes(page, pos, key, shared, key.length - shared);
			} else {
				pos = writeVarInt(page, pos, key.length);
				pos = writeBytes(page, pos, key, 0, key.length);
			}
			previousKey = key;
			// Leaf values must not be null, since value.length is read for every leaf entry.
			if (isLeaf() || value != null) {
				pos = writeVarInt(page, pos, value.length);
				pos = writeBytes(page, pos, value, 0, value.length);
			}
			if (!isLeaf()) {
				// Child i + 1 follows separator i; child 0 is in the header.
				if (page != null)
					putInt(page, pos, children.get(i + 1));
				pos += 4;
			}
		}
		if (version == 0 && page != null) {
			// move the entries to the end of the page and write the offset table
			final int length = pos - entriesStart;
			// Example: entries written at 100..160 of a 4096-byte page (length 60) move to
			// 4036..4096, and an entry written at 120 gets offset 4056.
			final int start = page.length - length;
			// System.arraycopy handles the overlap of a nearly full page; the fill clears only the
			// part of the old copy that the moved entries don't cover.
			System.arraycopy(page, entriesStart, page, start, length);
			Arrays.fill(page, entriesStart, Math.min(start, pos), (byte) 0);
			for (int i = 0; i < count; i++) {
				final int offset = offsets[i] - entriesStart + start;
				// Offsets take two bytes, so in version 0 every entry must start below 65536.
				page[tablePos++] = (byte) (offset >>> 8);
				page[tablePos++] = (byte) offset;
			}
		}
		return pos;
	}

	/**
	 * @return the number of bytes the page needs
	 */
	public int getEncodedSize() {
		// changed() clears the cache; every mutator must call it or fits() and the free space use
		// a stale size.
		if (size < 0)
			size = write(null);
		return size;
	}

	/**
	 * @return whether the page fits into its bytes
	 */
	public boolean fits() {
		// The encoded size includes the header and is compared with the whole page length.
		return getEncodedSize() <= pageSize;
	}

	private byte[] commonPrefix() {
		if (keys.isEmpty())
			return new byte[0];
		final byte[] first = keys.get(0);
		int length = first.length;
		// Stops early once the shared prefix is empty.
		for (int i = 1; i < keys.size() && length > 0; i++) {
			length = Math.min(length, sharedPrefix(first, keys.get(i)));
		}
		return Arrays.copyOf(first, length);
	}

	private static int sharedPrefix(final byte[] a, final byte[] b) {
		final int length = Math.min(a.length, b.length);
		int i = 0;
		while (i < length && a[i] == b[i])
			i++;
		return i;
	}

	/**
	 * Base-128, low 7 bits first, with the high bit set on every byte but the last: 300 is written
	 * as 0xAC 0x02. With a null page only the length is counted. Negative values, shifted
	 * unsigned, take five bytes.
	 */
	private static int writeVarInt(final byte[] page, int pos, int value) {
		while ((value & ~0x7F) != 0) {
			if (page != null)
				page[pos] = (byte) ((value & 0x7F) | 0x80);
			pos++;
			value >>>= 7;
		}
		if (page != null)
			page[pos] = (byte) value;
		return pos + 1;
	}

	private static int readVarInt(final byte[] page, final int[] pos) {
		int value = 0;
		int shift = 0;
		byte b;
		do {
			b = page[pos[0]++];
			value |= (b & 0x7F) << shift;
			shift += 7;
		} while ((b & 0x80) != 0);
		return value;
	}

	private static int writeBytes(final byte[] page, final int pos, final byte[] bytes, final int from,
			final int length) {
		if (page != null)
			System.arraycopy(bytes, from, page, pos, length);
		return pos + length;
	}

	/**
	 * Big-endian, matching putInt.
	 */
	static int getInt(final byte[] page, final int offset) {
		return ((page[offset] & 0xFF) << 24) | ((page[offset + 1] & 0xFF) << 16) | ((page[offset + 2] & 0xFF) << 8)
				| (page[offset + 3] & 0xFF);
	}

	static void putInt(final byte[] page, final int offset, final int value) {
		page[offset] = (byte) (value >>> 24);
		page[offset + 1] = (byte) (value >>> 16);
		page[offset + 2] = (byte) (value >>> 8);
		page[offset + 3] = (byte) value;
	}

	private static long getLong(final byte[] page, final int offset) {
		long value = 0;
		for (int i = 0; i < 8; i++)
			value = (value << 8) | (page[offset + i] & 0xFF);
		return value;
	}

	// ------------------------------------------------------------------
	// changes (by the tree)
	// ------------------------------------------------------------------

	private void changed() {
		// Every change drops the cached size and lets iterators detect it through getModCount.
		modCount++;
		size = -1;
	}

	public long getModCount() {
		return modCount;
	}

	/**
	 * Does not call changed(), because the LSN is not part of the encoded entries.
	 */
	public void setLSN(final long lsn) {
		this.lsn = lsn;
	}

	public int getUnitID() {
		return unitID;
	}

	public void setUnitID(final int unitID) {
		this.unitID = unitID;
		changed();
	}

	public void setHeight(final int height) {
		this.height = height;
		changed();
	}

	public void insertEntry(final int position, final byte[] key, final byte[] value, final boolean externalValue) {
		keys.add(position, key);
		values.add(position, value);
		external.add(position, externalValue);
		changed();
	}

	/**
	 * Tree page: inserts a separator and the page holding the entries from it on.
	 */
	public void insertSeparator(final int position, final byte[] key, final byte[] value, final int child) {
		keys.add(position, key);
		values.add(position, value);
		external.add(position, false);
		// The new child goes right of the separator, since children[0] is the page before the
		// first separator.
		children.add(position + 1, child);
		changed();
	}

	public void setValue(final int position, final byte[] value, final boolean externalValue) {
		values.set(position, value);
		external.set(position, externalValue);
		changed();
	}

	public void removeEntry(final int position) {
		keys.remove(position);
		values.remove(position);
		external.remove(position);
		// Removes the child right of the separator; the one left of it stays.
		if (!isLeaf())
			children.remove(position + 1);
		changed();
	}

	public void setChild(final int position, final int child) {
		children.set(position + 1, child);
		changed();
	}

	public void setPrevious(final int previous) {
		this.previous = previous;
		changed();
	}

	public void setNext(final int next) {
		this.next = next;
		changed();
	}

	/**
	 * Moves the entries from the position on (tree page: the separators after it; the separator
	 * at the position is removed and returned with its value as { key, value }) into the empty
	 * page right.
	 */
	public byte[][] moveUpperHalf(final int position, final IndexPage right) {
		if (isLeaf()) {
			while (keys.size() > position) {
				right.keys.add(keys.remove(position));
				right.values.add(values.remove(position));
				right.external.add(external.remove(position));
			}
			changed();
			right.changed();
			return null;
		}
		// On a tree page the separator at position goes up instead of into right, and its right
		// child becomes right's first child. Example: with keys k0..k4 and position 2, k2 is
		// returned, right gets k2's child and then k3 and k4, and this page keeps k0 and k1.
		final byte[][] separator = { keys.remove(position), values.remove(position) };
		external.remove(position);
		right.children.set(0, children.remove(position + 1));
		while (keys.size() > position) {
			right.keys.add(keys.remove(position));
			right.values.add(values.remove(position));
			right.external.add(external.remove(position));
			right.children.add(children.remove(position + 1));
		}
		changed();
		right.changed();
		return separator;
	}

	/**
	 * Moves all entries (and children) into the empty page other.
	 */
	public void moveAll(final IndexPage other) {
		other.keys.addAll(keys);
		other.values.addAll(values);
		other.external.addAll(external);
		// Replaces the NO_PAGE slot an empty tree page starts with; a leaf target ends with an
		// empty list.
		other.children.clear();
		other.children.addAll(children);
		other.previous = previous;
		other.next = next;
		keys.clear();
		values.clear();
		external.clear();
		children.clear();
		// This page is left empty but usable: a tree page gets back its first-child slot.
		if (!isLeaf())
			children.add(NO_PAGE);
		changed();
		other.changed();
	}

	/**
	 * Turns an empty leaf into an empty tree page of the given height (or back).
	 */
	public void makeTreePage(final int height) {
		// The entries are not touched, so the page must already be empty.
		this.height = height;
		children.clear();
		children.add(NO_PAGE);
		previous = NO_PAGE;
		next = NO_PAGE;
		changed();
	}

	public int getChild(final int position) {
		return children.get(position + 1);
	}

	public int getPrevious() {
		return previous;
	}

	public int getNext() {
		return next;
	}

	public int getPageSize() {
		return pageSize;
	}

	// ------------------------------------------------------------------
	// PageContext
	// ------------------------------------------------------------------

	@Override
	public PageID getPageID() {
		return pageID;
	}

	@Override
	public long getLSN() {
		return lsn;
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public boolean isLeaf() {
		return height == 0;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public boolean isUnique() {
		return unique;
	}

	@Override
	public boolean isCompressed() {
		return compressed;
	}

	@Override
	public FieldType getKeyType() {
		return keyType;
	}

	@Override
	public FieldType getValueType() {
		return valueType;
	}

	@Override
	public int getEntryCount() {
		return keys.size();
	}

	@Override
	public byte[] getKey(final int position) {
		return keys.get(position);
	}

	@Override
	public byte[] getValue(final int position) {
		return values.get(position);
	}

	@Override
	public boolean isExternalValue(final int position) {
		// Tree entries never report an external value.
		return isLeaf() && external.get(position);
	}

	@Override
	public PageID getChildPageID(final int position) {
		if (isLeaf())
			return null;
		final int child = children.get(position + 1);
		// NO_PAGE becomes null, so callers never see -1 as a page number.
		return (child != NO_PAGE) ? new PageID(child) : null;
	}

	@Override
	public PageID getPreviousPageID() {
		return (isLeaf() && previous != NO_PAGE) ? new PageID(previous) : null;
	}

	@Override
	public PageID getNextPageID() {
		return (isLeaf() && next != NO_PAGE) ? new PageID(next) : null;
	}

	@Override
	public int getUsedSpace() {
		return getEncodedSize();
	}

	@Override
	public int getFreeSpace() {
		return pageSize - getEncodedSize();
	}

	@Override
	public int getCommonPrefixLength() {
		// Computed from the keys on every call for every version, not only for version 2.
		return commonPrefix().length;
	}

	@Override
	public String toString() {
		return String.format("%s page %s (version %s, height %s, %s entries, %s/%s bytes)", isLeaf() ? "Leaf"
				: "Tree", pageID, version, height, keys.size(), getEncodedSize(), pageSize);
	}
}
