/*
 * Maps each element of the wrapped stream one-to-one through transform, lazily as next is called.
 * hasNext and close go straight to the source.
 */
package xtc.server.nodeSvc.stream;

import xtc.server.nodeSvc.DocumentException;

public abstract class TransformerStream<K,E> implements Stream<E>
{
    private final Stream<K> in;


    public TransformerStream(final Stream<K> in)
    {
        this.in = in;
    }


    public void close()
    {
        in.close();
    }

    public boolean hasNext() throws DocumentException
    {
        return in.hasNext();
    }

    public E next() throws DocumentException
    {
        return transform(in.next());
    }
    

    /**
     * Called exactly once per next, with the element just read from the source.
     */
    protected abstract E transform(K input) throws DocumentException;
}
