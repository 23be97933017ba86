/*
 * Pull-style sequence: callers test hasNext before next and call close to release the source.
 */
package xtc.server.nodeSvc.stream;

import xtc.server.nodeSvc.DocumentException;

public interface Stream<E>
{
    public boolean hasNext() throws DocumentException;

    public E next() throws DocumentException;

    public void close();
}
