/*
 * Locates a document stored as records. It extends the base locator with the page ID where the
 * document's record tree starts, and exposes the owning collection and its text compressor.
 * Subclasses decide through fromBytes how a node of type E is rebuilt from stored bytes.
 */
package xtc.server.accessSvc.record;

import xtc.driver.DocID;
import xtc.server.metaData.BaseLocator;
import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.TXNode;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.compression.TextCompressor;

public abstract class RecordLocator<E extends TXNode<E>> extends BaseLocator<E> {

    protected final PageID rootPageID;

    public RecordLocator(final Collection<E> collection, final DocID docID, final PageID rootPageID) {
        super(collection, docID);
        this.rootPageID = rootPageID;
    }

    @Override
    public RecordCollection<E> getCollection() {
        // The cast is unchecked. The collection given to the constructor must be a
        // RecordCollection, or this throws ClassCastException here.
        return (RecordCollection) collection;
    }

    public TextCompressor getTextCompressor() {
        return ((RecordCollection) collection).compressor;
    }

    public PageID getRootPageID() {
        return rootPageID;
    }

    @Override
    public String toString() {
        return String.format("%s(%s)", docID, collection.getName());
    }

    /*=========================  virtual functions =======================*/

    public abstract E fromBytes(final XTCtransaction ta, final XTCdeweyID rootNodeID, final byte[] byteBuffer) throws DocumentException;

}
