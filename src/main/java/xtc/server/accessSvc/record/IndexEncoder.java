package xtc.server.accessSvc.record;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Transforms between pal nodes and their binary index representation.
 */
public interface IndexEncoder<E extends PalNode<?>> {
	
	public int getUnitID();
	
	public FieldType getKeyType();
	
	public FieldType getValueType();
	
	public boolean sortKey();
	
	public boolean sortValue();
	
	/**
	 * Transforms a pal node to its binary index key.
	 */
	public byte[] encodeKey(XTCtransaction transaction, E node) throws DocumentException;
	
	/**
	 * Transforms a pal node to its binary index value.
	 */
	public byte[] encodeValue(XTCtransaction transaction, E node) throws DocumentException;
	
	/**
	 * Rebuilds a pal node from its binary index key and value.
	 */
	public E decode(XTCtransaction transaction, byte[] key, byte[] value) throws DocumentException;

}
