package xtc.server.metaData.materialize;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Represents an object that is materialized as metadata {@link PalNode}.
 */
public interface Materializable {

	/**
	 * Initialize an existing object
	 * @param transaction The transaction for the current action
	 * @param root The root metadata node which contains the materialization
	 * @throws DocumentException in case of any failure
	 */
	public void init(XTCtransaction transaction , PalNode<?> root) throws DocumentException;
	
	/**
	 * Materializes the structure of the object as {@link PalNode}
	 * @param transaction The affected transaction
	 * @return The materialization
	 * @throws DocumentException in case of any failure
	 */
	public PalNode<?> materialize(XTCtransaction transaction) throws DocumentException;
	
}
