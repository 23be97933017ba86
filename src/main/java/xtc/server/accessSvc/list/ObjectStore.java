/*
 * Declares a store of byte-array objects reached through a root page, where every operation runs
 * inside a transaction and fails with ObjectStoreAccessException.
 */
package xtc.server.accessSvc.list;

import xtc.server.nodeSvc.stream.Stream;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

public interface ObjectStore {

    /**
     * The returned PageID is the root that every other method takes to reach the same store.
     */
    public PageID create(XTCtransaction ta, int recommendedSize) throws ObjectStoreAccessException;

    public void drop(XTCtransaction ta, PageID root) throws ObjectStoreAccessException;

    public Stream<byte[]> iterator(XTCtransaction ta, PageID root) throws ObjectStoreAccessException;

    /**
     * The returned int is the id that replace and delete take to address this object.
     */
    public int add(XTCtransaction ta, PageID root, byte[] object, boolean delete) throws ObjectStoreAccessException;

    public void replace(XTCtransaction ta, PageID root, int id, byte[] object, boolean delete)
                    throws ObjectStoreAccessException;

    public void delete(XTCtransaction ta, PageID root, int id, boolean delete) throws ObjectStoreAccessException;
}
