package xtc.server.autoIndex.ai3;

import xtc.server.accessSvc.idxMgr.content.impl.ContentIndexListener;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

public class VirtualContentIndexListener<E extends PalNode<E>> extends ContentIndexListener<E> {
    /**
     * Create a new content index listener that writes into a virtual index,
     * so only the index statistics of the definition are updated.
     */
    public VirtualContentIndexListener(SingleIdxDefinition indexDef, ListenMode mode, IndexEncoder<E> indexEncoder) {
        // The superclass takes the encoder before the definition here, unlike the CAS listener.
        // Writes land only in indexDef's statistics.
        super(new VirtualIndex(indexDef), indexEncoder, indexDef, mode);
    }
}
