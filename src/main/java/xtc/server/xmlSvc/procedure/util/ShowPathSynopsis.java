/*
 * Looks up a document's collection in prepare and, in execute, snapshots its path synopsis into a
 * converter that renders it as XML. The XML is returned as the query result. When a second
 * parameter names a file, the XML is instead written there as UTF-8 and the result becomes a short
 * confirmation message. Only element-less collections carry a path synopsis; any other kind fails
 * in execute with a DocumentException. prepare must run first, as it sets the transaction,
 * collection and output path that execute reads.
 */
package xtc.server.xmlSvc.procedure.util;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.metaData.Collection;
import xtc.server.metaData.external.PSNodeToXMLConverter;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureException;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class ShowPathSynopsis implements Procedure {
	private static final String INFO = "Retrieves pathsynopsis of a docuement "
		+"and shows it in XML format";
	private static final String[] PARAMETER = {
		"DOCUMENT - name of the document",
		"[Outputfile]) - Optional- if specifies pathsynopsis "
			+"will be saved to this file."};
	private XTCxqueryContext context = null;
	private Collection<?> collection = null;
	private String[] params = null;
	/**
	 * Stays empty unless a second parameter is given; execute decides whether to write by the
	 * parameter count, not by this field.
	 */
	private String outFilePath = "";
	private XTCtransaction transaction = null;
	
	@Override
	public void prepare(XTCxqueryContext context,
			String... params) throws ServerException {
		ProcedureUtil.checkParameterCount(params,1,2, PARAMETER);
		this.params = params;
		this.context = context;
		this.transaction = context.getTransaction();		
        this.collection = context.getMetaDataMgr().getCollection(
        		transaction, params[0]);
        
        if(params.length > 1) this.outFilePath = params[1]; 
	}

	@Override
	public XQueryResult execute() throws ServerException {
		String xml = "";
		if(!(ElCollection.class.isInstance(collection))){
			throw new DocumentException("Document %s has not path synopsis.",new Object[]{params[0]});
		}
		ElCollection elCol = ElCollection.class.cast(collection);
		PathSynopsisMgr psMgr = elCol.getPathSynopsis();
		collection.getDictionary();
 	 
 	   	try {
 	   		PSNodeToXMLConverter converter = new PSNodeToXMLConverter();
 	   		// The snapshot is taken under the prepared transaction and handed to the converter;
 	   		// toXML afterwards renders what the converter received.
 	   		psMgr.snapshot(transaction, converter);
 	   		xml = converter.toXML();
 	   		if(params.length == 2){
 	   			FileOutputStream outputFile = null;
 	   		
				outputFile = new FileOutputStream(this.outFilePath);
 							    	 
 				FileChannel outChannel = outputFile.getChannel();
 				outChannel.write(ByteBuffer.wrap(xml.getBytes("UTF-8")));
			
 				outChannel.close();
 				outputFile.close();
 				
 				xml = "Pathsynopsis is saved.";
				}	 				
 		}catch (Exception e){
 		  	e.printStackTrace(System.err);
 		  	throw new ProcedureException("Error in retrieving pathsynopsis.");
 		}
		 return new XQueryResult(xml);
 	}
 
	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public String getInfo() {
		return INFO;
	}

	@Override
	public String[] getParameter() {
		return PARAMETER;
	}
 }
