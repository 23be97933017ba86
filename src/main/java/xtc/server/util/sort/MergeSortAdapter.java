package xtc.server.util.sort;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.util.Config;
import xtc.server.util.ServerException;

/**
 * This is an example of a class using the merge sort algorithm.<br /> Usage is
 * like this: <code><pre>
 * Sort.SortDirection direction = Sort.SortDirection.ASC/DESC; FieldType key_type = ...; byte[]
 * key; byte[] value;
 * 
 * try { MergeSortAdapter msa = new MergeSortAdapter( direction, key_type, key_type ); 
 *      while (...) { 
 *      	...
 *      	msa.addItem( new SortItem( key, value ) ); 
 *      }
 *      msa.finalizeSort();
 *      SortItem item;
 *      while ( (item = msa.getNextItem()) != null) {
 *      	...
 *      	msa.....
 *      	...
 *      }
 *      msa.close();
 * } catch (ServerException e) {
 * 			...
 * }
 * </pre></code>
 */
public class MergeSortAdapter implements Sort {

    /**
     * The actual sorter implementation.
     */
    private xtc.server.util.sort.MergeSort sorter;

    /**
     * The sorted stream.
     */
    private Stream<? extends SortItem> sorted;

    /**
     * Same params as MergeSort(...)
     */
    public MergeSortAdapter(final Sort.SortDirection sortDirection,
                            final FieldType keyType, final FieldType valueType) {

        // The memory budget is read from Config once, here. Changing the setting later does not
        // affect this instance.
        this.sorter = new MergeSort(sortDirection, keyType, valueType, Config.getInteger("xtc.server.util.sort.memory"));
    }

    /**
     * Add a sort item to the merge sort.
     * @throws ServerException 
     */
    @Override
    public void addItem(final SortItem sortItem) throws ServerException {
        this.sorter.add(sortItem);
    }

    /**
     * Close the merge sort.
     */
    @Override
    public void close() {
        if (this.sorted != null)
            this.sorted.close();
    }

    /**
     * Do the final merge.
     * @throws ServerException 
     */
    @Override
    public void finalizeSort() throws ServerException {
        // Must run before getNextItem, which uses the stream without a null check.
        this.sorted = sorter.sort();
    }

    /**
     * Returns the next sorted item, or null once the stream is exhausted.
     * 
     * @throws ServerException 
     */
    @Override
    public SortItem getNextItem() throws ServerException {
        // After exhaustion the stream is closed and set to null, so callers must stop at the first
        // null result. close() then does nothing.
        try {
            if (this.sorted.hasNext())
                return this.sorted.next();
            else {
                this.sorted.close();
                this.sorted = null;
                return null;
            }
        } catch (DocumentException e) {
            // The stream is closed before the error is rethrown as a ServerException.
            this.sorted.close();
            throw new ServerException(e);
        }
    }

    /* (non-Javadoc)
      * @see xtc.server.util.sort.Sort#toInfo()
      */
    @Override
    public String toInfo() {
        return this.sorter.printStats();
    }
}
