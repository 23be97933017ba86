package xtc.server.autoIndex.ai3;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.idxMgr.path.impl.PathIndexListener;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Path index listener that passes nodes to a virtual index, so only the
 * index statistics of the definition are updated.
 */
public class VirtualPathIndexListener<E extends PalNode<E>> extends PathIndexListener<E> {
	
	/**
	 * Create a new path index listener.
	 * 
	 * @param indexDef The index definitions (restrictions).
	 * @param mode The mode to use.
	 */
	public VirtualPathIndexListener(SingleIdxDefinition indexDef, ListenMode mode, IndexEncoder<E> encoder, Filter<? super E> filter) {
		// The fresh VirtualIndex means nodes passing the filter change only indexDef's statistics.
		// No path index pages are created or searched.
		super(new VirtualIndex(indexDef), indexDef, mode, encoder, filter);
	}

}
