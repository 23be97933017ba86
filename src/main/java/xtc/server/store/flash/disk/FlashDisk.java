/*
 * A page-based disk that reads, writes and trims fixed-size pages identified by number, reporting
 * failures as StoreException.
 */
package xtc.server.store.flash.disk;

import xtc.server.store.StoreException;

public interface FlashDisk {
    public int getPageSize();
    public int getPageCount();
    public void trim(int pageNo) throws StoreException;
    public void read(int offset, byte[] page) throws StoreException;
    public void write(int offset, byte[] page) throws StoreException;
}
