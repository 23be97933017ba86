/*
 * Specialises the CAS index listener so that index maintenance targets a VirtualIndex instead of a
 * stored index. The rest of the listener's behaviour is inherited unchanged.
 */
package xtc.server.autoIndex.ai3;

import xtc.server.accessSvc.idxMgr.cas.impl.CASIndexListener;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

public class VirtualCASIndexListener<E extends PalNode<E>> extends CASIndexListener<E> {
    /**
     * 
     * @param indexDef The index definitions
     * @param mode The mode to use
     */
    public VirtualCASIndexListener(SingleIdxDefinition indexDef, IndexEncoder<E> encoder, Filter<? super E> filter, ListenMode mode) {
        // Builds a new VirtualIndex over the same definition, so entries the listener writes only
        // change that definition's statistics.
        super(new VirtualIndex(indexDef), indexDef, encoder, filter, mode);
    }
}
