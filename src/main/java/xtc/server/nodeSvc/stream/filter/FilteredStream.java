/*
 * Passes on only the elements for which the filter returns false; true means skip. hasNext reads
 * ahead and buffers the first kept element in current, and next hands it out and clears it.
 * Because of this buffer, repeated hasNext calls do not consume further elements.
 */
package xtc.server.nodeSvc.stream.filter;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;

public class FilteredStream<E> implements Stream<E>
{
    private final XTCtransaction transaction;

    private final Stream<? extends E> stream;

    private final Filter<? super E> filter;

    /**
     * null means nothing is buffered, which is why hasNext and next test for it.
     */
    private E current;


    public FilteredStream(final XTCtransaction transaction, final Stream<? extends E> stream, final Filter<? super E> filter)
    {
        this.transaction = transaction;
        this.stream = stream;
        this.filter = filter;
    }


    public boolean hasNext() throws DocumentException
    {
        if (current != null)
        {
            return true;
        }
        // skips elements matched by the filter
        while(stream.hasNext())
        {
            final E next = stream.next();
            try
            {
                if (!filter.filter(transaction, next))
                {
                    current = next;
                    return true;
                }
            } catch (DocumentException e)
            {
                // A failing filter closes the underlying stream before the exception propagates.
                close();
                throw e;
            }
        }

        return false;

    }

    public E next() throws DocumentException
    {
        // With nothing buffered, next runs the same look-ahead itself, e.g. a source A, B where
        // the filter skips A gives B.
        if(current == null)
        {
            final boolean hasNxt = hasNext();
            if(!hasNxt)
            {
                // Exhaustion closes the source before the error is thrown.
                close();
                throw new DocumentException("No more elements available.");
            }
        }
        final E result = current;
        current = null;
        return result;
    }

    public void close()
    {
        stream.close();
        current = null;
    }
}
