package xtc.server.accessSvc.elementless.index.page;

import xtc.server.accessSvc.index.impl.IndexOperationException;
import xtc.server.accessSvc.index.impl.page.PageContext;

/**
 * Page context for elementless indexes that adds insert and delete of special entries, the spatial
 * separators linking into a parallel layer. Each call carries a value code stored in the high
 * bytes of the key offset, plus the operation's log sequence number.
 */
public interface ElementlessPageContext extends PageContext {

	/**
	 * This method deletes a special value from the current layer. In general, 
	 * special values are either LOWER_SPATIAL_SEPARATORS or UPPER_SPATIAL_SEPARATORS 
	 * as a pair. A spatial separator links into a parallel layer in order to 
	 * get the actual entry.
	 * 
	 * @param valueCode  Additional information, placed in the high bytes of 
	 *                   key offset 
	 * @param blind      Whether the operation is blind
	 * @param lsn        The log sequence number of the operation
	 */
	public void deleteSpecial(int valueCode, boolean blind, long lsn) 
			throws IndexOperationException;

	/**
	 * This method inserts a special value into the current layer. In general, 
	 * special values are either LOWER_SPATIAL_SEPARATORS or UPPER_SPATIAL_SEPARATORS 
	 * as a pair. A spatial separator links into a parallel layer in order to 
	 * get the actual entry.
	 * 
	 * @param key        Search key
	 * @param value      Value that will be inserted
	 * @param valueCode  Additional information, placed in the high bytes of 
	 *                   key offset 
	 * @param blind      Whether the operation is blind
	 * @param lsn        The log sequence number of the operation
	 */
	public void insertSpecial(byte[] key, byte[] value, int valueCode, 
		boolean blind, long lsn) throws IndexOperationException;
	
}
