package xtc.server.accessSvc.index.impl.page;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;

/**
 * Creates the page contexts of index pages: new ones in the format version set in {@link #type},
 * and the decoded form of existing pages, which is kept with the page in the buffer.
 */
public final class PageContextFactory {

	/**
	 * The format version of newly created index pages: 0 (offset table), 1 (entries one after the
	 * other) or 2 (like 1, with the prefix common to all keys of the page kept once).
	 */
	public static int type = 0;

	private PageContextFactory() {
	}

	/**
	 * @return a new empty page of the format version set in {@link #type}
	 */
	public static IndexPage create(final PageID pageID, final int pageSize, final boolean leaf, final int height,
			final FieldType keyType, final FieldType valueType, final boolean unique, final boolean compressed) {
		// The static setting is checked on each call because it can change at any time; pages
		// created earlier keep their version.
		if (type < 0 || type > 2)
			throw new IllegalStateException(String.format("Unknown page version %s.", type));
		return new IndexPage(pageID, pageSize, type, leaf, height, keyType, valueType, unique, compressed);
	}

	/**
	 * @return a new empty page in the same format as the given page
	 */
	public static IndexPage createLike(final PageID pageID, final IndexPage like, final boolean leaf, final int height) {
		// The new page takes its size, version, types and flags from the given page, so it keeps
		// that page's format even if type has changed since.
		return new IndexPage(pageID, like.getPageSize(), like.getVersion(), leaf, height, like.getKeyType(),
				like.getValueType(), like.isUnique(), like.isCompressed());
	}

	/**
	 * @return the decoded index page held by the page handle (decoded on first use); the caller
	 *         must hold a latch of the page
	 */
	public static IndexPage get(final PageHandle pageHandle) {
		final Object cached = pageHandle.getCache();
		// A cached decoded page with a different page ID is not used; it is decoded again and
		// replaced.
		if (cached instanceof IndexPage && ((IndexPage) cached).getPageID().equals(pageHandle.getPageID()))
			return (IndexPage) cached;
		final IndexPage page = IndexPage.decode(pageHandle.getPageID(), pageHandle.page);
		pageHandle.setCache(page);
		// Reads the cache back and returns what the handle now holds, if it is a decoded form of
		// this page, so callers share one object.
		final Object now = pageHandle.getCache();
		return (now instanceof IndexPage && ((IndexPage) now).getPageID().equals(pageHandle.getPageID())) ? (IndexPage) now
				: page;
	}

	/**
	 * Writes the page into the page handle's bytes and keeps it as its decoded form; the caller
	 * must hold the exclusive latch of the page.
	 */
	public static void put(final PageHandle pageHandle, final IndexPage page) {
		// Encodes first. The LSN comes from the handle afterwards because encode leaves it alone,
		// and the cache is set last so it matches the bytes.
		page.encode(pageHandle.page);
		page.setLSN(pageHandle.getLSN());
		pageHandle.setModified(true);
		pageHandle.setCache(page);
	}
}
