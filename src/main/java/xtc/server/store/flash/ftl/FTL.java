/*
 * Page-addressed storage interface: callers read, write or trim whole pages by integer address.
 */
package xtc.server.store.flash.ftl;

import xtc.server.store.StoreException;

public interface FTL {

	int getPageSize();

	int getPageCount();

	void trim(int pageAddress) throws StoreException;

	/**
	 * Returns nothing, so the page's bytes are delivered through the caller's array.
	 */
	void read(int pageAddress, byte[] page) throws StoreException;

	void write(int pageAddress, byte[] page) throws StoreException;

}
