package xtc.server.autoIndex.ai3;

import xtc.server.accessSvc.idxMgr.element.impl.ElementIndexListener;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.accessSvc.record.IndexEncoderHelper;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.TXNode;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

/**
 * Element index listener that passes element nodes to a virtual index, so
 * only the index statistics of the definition are updated.
 */
public class VirtualElementIndexListener<E extends TXNode<E>> extends ElementIndexListener<E> {
	/**
     * Create a new element index listener.
     * 
     * @param indexDef The index definitions (restrictions).
     * @param mode The mode to use.
     */
    public VirtualElementIndexListener(IndexEncoderHelper<E> helper, SingleIdxDefinition indexDef, ListenMode mode) {
        super(new VirtualIndex(indexDef), helper, indexDef, mode);
    }
    
    /**
     * Internal function to insert an element into the index.
     * 
     * @param transaction The current transaction.
     * @param element The element to insert.
     */
    @Override
    protected <T extends E> void insertElement(XTCtransaction transaction, T element) throws DocumentException {
    	int vocID = element.getVocID();
        // Without include restrictions every vocID counts as included. An exclusion overrides an
        // inclusion of the same vocID.
        boolean vocIDIncluded = this.hasIncludes ? indexDef.getIncludingVocIDs().containsKey(vocID) : true;
        boolean vocIDExcluded = this.hasExcludes ? indexDef.getExcludingVocIDs().contains(vocID) : false;
        if (vocIDIncluded && ! vocIDExcluded) {
            try {
                // The encoder is chosen per vocID, so key and value sizes can differ between
                // element names.
                IndexEncoder<E> encoder = this.helper.getElementIndexEncoder(transaction, vocID);
                byte[] key = encoder.encodeKey(transaction, element);
                byte[] value = encoder.encodeValue(transaction, element);
                
                // VirtualIndex ignores the root page, so any PageID works here; only key and value
                // lengths reach the statistics.
                this.index.insert(transaction, new PageID(0), key, value);
            } catch (IndexAccessException e) {
				// Wrapped so the override keeps the DocumentException signature of the listener.
				throw new DocumentException(e);
			}
        }
    }

    /**
     * Internal function to delete an element from the index.
     * 
     * @param transaction The current transaction.
     * @param element The element to delete.
     */
    @Override
    protected <T extends E> void deleteElement(XTCtransaction transaction, T element) throws DocumentException {
        int vocID = element.getVocID();
        boolean vocIDIncluded = this.hasIncludes ? indexDef.getIncludingVocIDs().containsKey(vocID) : true;
        boolean vocIDExcluded = this.hasExcludes ? indexDef.getExcludingVocIDs().contains(vocID) : false;
        // This must use the same filter as insertElement. Otherwise deletions would subtract
        // entries the statistics never counted.
        if (vocIDIncluded && ! vocIDExcluded) {
            try {
                IndexEncoder<E> encoder = this.helper.getElementIndexEncoder(transaction, vocID);
                byte[] key = encoder.encodeKey(transaction, element);
                byte[] value = encoder.encodeValue(transaction, element);
                
                // The same encoding as on insert gives matching lengths, so a delete cancels the
                // earlier insert in the statistics.
                this.index.delete(transaction, new PageID(0), key, value);
            } catch (IndexAccessException e) {
				throw new DocumentException(e);
			}
        }
    }
}
