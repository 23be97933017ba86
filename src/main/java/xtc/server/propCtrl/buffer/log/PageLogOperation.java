/*
 * Base for log operations on a single page, created with a type byte such as ALLOCATE or
 * DEALLOCATE.
 */
package xtc.server.propCtrl.buffer.log;

import java.nio.ByteBuffer;

import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.log.LogOperation;

public abstract class PageLogOperation extends LogOperation {

	protected static final int BASE_SIZE = PageID.getSize();

	public static final byte ALLOCATE = 1;

	public static final byte DEALLOCATE = 2;

	protected PageID pageID;

	protected PageLogOperation(byte type, PageID pageID) {
		super(type);
		this.pageID = pageID;
	}

	public PageID getPageID() {

		return pageID;

	}

	/**
	 * Writes only the page ID at the buffer's current position, which subclasses can extend.
	 */
	public void toBytes(ByteBuffer bb) {

		bb.put(pageID.getBytes());

	}

}
