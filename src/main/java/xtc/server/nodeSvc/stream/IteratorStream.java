/*
 * Adapts a java.util Iterator to Stream, adding a DocumentException for any use after close.
 */
package xtc.server.nodeSvc.stream;

import java.util.Iterator;

import xtc.server.nodeSvc.DocumentException;

public class IteratorStream<E> implements Stream<E>
{
    private Iterator<E> it;

    
    public IteratorStream(Iterable<E> iterable)
    {
        // The iterator is taken once here, so later changes to the Iterable's iteration do not
        // restart the stream.
        it = iterable.iterator();
    }

    public IteratorStream(Iterator<E> it)
    {
        this.it = it;
    }


    public void close()
    {
        it = null;
    }

    public boolean hasNext() throws DocumentException
    {
        if(it == null)
        {
            throw new DocumentException("Stream already closed.");
        }
        return it.hasNext();
    }

    public E next() throws DocumentException
    {
        if(it == null)
        {
            throw new DocumentException("Stream already closed.");
        }
        // Past the end, this throws whatever the iterator throws, e.g. NoSuchElementException, not
        // a DocumentException.
        return it.next();
    }
}
