/*
 * Declares factories for index encoders. Three of them build an encoder for cas, content or path
 * indexes from a key and a value field type. The fourth builds an element index encoder from a
 * transaction and a unit ID.
 */
package xtc.server.accessSvc.record;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

public interface IndexEncoderHelper<E extends PalNode<E>>{

	public IndexEncoder<E> getCasIndexEncoder(final FieldType keyType, final FieldType valueType) throws DocumentException;
	
	public IndexEncoder<E> getContentIndexEncoder(final FieldType keyType, final FieldType valueType) throws DocumentException;
		
	public IndexEncoder<E> getPathIndexEncoder(final FieldType keyType, final FieldType valueType) throws DocumentException;

	public IndexEncoder<E> getElementIndexEncoder(final XTCtransaction transaction, final int unitID) throws DocumentException;
	
	
}
