/*
 * Adapts an IndexIterator to the Stream interface, delivering each entry's value as a byte array.
 * hasNext reads one value ahead into a one-slot buffer and advances the iterator. next hands out
 * and clears that buffer, so calling hasNext several times in a row skips no entries.
 */
package xtc.server.accessSvc.list.impl;

import org.apache.log4j.Logger;

import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;

public class IndexIteratorStream implements Stream<byte[]> {

    private static final Logger log = Logger.getLogger(IndexIteratorStream.class);

    private final IndexIterator it;
    /**
     * Holds the value read ahead but not yet delivered; null means the slot is empty.
     */
    private byte[] next = null;

    public IndexIteratorStream(final IndexIterator it) {
        this.it = it;
    }

    @Override
    public void close() {
        try {
            it.close();
        } catch (final IndexAccessException e) {
            // Close errors are logged and not rethrown, so close never throws.
            log.error(e);
        }
    }

    @Override
    public boolean hasNext() throws DocumentException {
        try {
            if (next != null) {
                return true;
            }

            // no more items left
            if (it.getKey() == null) {
                return false;
            }

            next = it.getValue();
            // The iterator advances only after the value is buffered, so the next check sees the
            // following entry.
            it.next();
        } catch (final IndexAccessException e) {
            throw new DocumentException(e);
        }

        return true;
    }

    @Override
    public byte[] next() throws DocumentException {
        // The look-ahead is skipped when a value is already buffered.
        if (next == null && !hasNext()) {
            throw new DocumentException("No more items left.");
        }

        final byte[] toDeliver = next;
        // Clearing the slot lets the following hasNext read a new entry.
        next = null;

        return toDeliver;
    }

}
