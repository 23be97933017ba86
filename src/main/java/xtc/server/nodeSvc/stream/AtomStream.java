/*
 * Yields exactly one element: hasNext is true until the first next. close drops the element, after
 * which both methods throw.
 */
package xtc.server.nodeSvc.stream;

import xtc.server.nodeSvc.DocumentException;

public class AtomStream<E> implements Stream<E>
{
    private boolean consumed = false;

    private E atom;

    public AtomStream(E atom)
    {
        this.atom = atom;
    }


    public void close()
    {
        atom = null;
    }

    public boolean hasNext() throws DocumentException
    {
        // A null atom counts as closed, so an AtomStream built with null throws right away.
        if(atom == null)
        {
            throw new DocumentException("Stream already closed.");
        }

        return !consumed;
    }

    public E next() throws DocumentException
    {
        if(atom == null)
        {
            throw new DocumentException("Stream already closed.");
        }
        // consumed is not checked, so a second next returns the same atom again.
        consumed = true;

        return atom;
    }
}
