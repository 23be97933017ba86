/*
 * hasNext answers false until close and throws afterwards. next always throws, and always with the
 * "already closed" message.
 */
package xtc.server.nodeSvc.stream;

import xtc.server.nodeSvc.DocumentException;

/**
 * A stream with no elements.
 */
public class EmptyStream<E> implements Stream<E>
{
    private boolean closed;

    public EmptyStream()
    {
        closed = false;
    }

    public void close()
    {
        closed = true;
    }

    public boolean hasNext() throws DocumentException
    {
        if(closed)
        {
            throw new DocumentException("Stream already closed.");
        }
        return false;
    }

    public E next() throws DocumentException
    {
        throw new DocumentException("Stream already closed.");
    }
}
