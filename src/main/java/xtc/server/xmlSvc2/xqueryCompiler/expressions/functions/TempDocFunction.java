/*
 * Stores the content passed as the first argument as a temporary document under the URI given by
 * the second, and returns that document's root node. evaluate checks both argument kinds and
 * builds a PutInfoObject for the current transaction in TEMP storage mode. It then picks a parser
 * for the content kind and hands both to the metadata manager's putDocument. Storage failures
 * surface as an XQueryException.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import java.io.StringReader;

import org.xml.sax.InputSource;

import xtc.driver.PutInfoObject;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.nodeSvc.parser.StreamSubtreeParser;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class TempDocFunction extends AbstractBuiltInFunction implements Function {

	/** The return type */
	XTCxqueryType returnType;
	
	public TempDocFunction() {
		super();
		functionName = "fn:xtc-tempdoc";
		numberOfParameters = 2;
		returnType = null;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
		// Statically only an arity above two fails; the exact count of two is checked in evaluate.
		if (argumentTypes.length > 2) {
			throw new XQueryException("Static error: Call to function " + functionName + 
									  " with wrong number of arguments ("+argumentTypes.length+")");
		} else {
			return new XTCxqueryItemType(1);				
		}
	}

	@Override
	public PalItem evaluate(final XTCxqueryContext context) throws XQueryException {
		if(palArguments.length != 2)
			throw new XQueryException(this.getClass().getName() + " [evaluate] no input and document uri given.");
	
		PalItem argument = palArguments[0];
		// The content may be a string of XML text or a node whose subtree is streamed into the new
		// document.
		if(!(argument instanceof PalString) && !(argument instanceof PalNode<?>))
			throw new XQueryException(this.getClass().getName() + " [evaluate] document content has to be passed as a string or it's root node");
			
		PalItem argument2 = palArguments[1];
		if(!(argument2 instanceof PalString))
			throw new XQueryException(this.getClass().getName() + " [evaluate] document uri has to be passed as a string");
		
		// The transaction's string form and the URI string are the first two constructor values,
		// and the source is marked SERVER.
		PutInfoObject pio = new PutInfoObject
			(context.getTransaction().toString(), ((PalString)argument2).toString(), PutInfoObject.DOCUMENT_SOURCE.SERVER);
		pio.setStorageMode(PutInfoObject.STORAGE_MODE.TEMP);
		
		try{
			SubtreeParser parser = null;
			if(argument instanceof PalString){
				InputSource inputSource = new InputSource(new StringReader(((PalString) argument).toString()));
				// A string is parsed as XML text through a SAX InputSource over a StringReader.
				parser = new DocumentParser(inputSource);
			}else if (argument instanceof PalNode<?>){
				// A node is not reparsed: its subtree, read within the current transaction, feeds
				// a StreamSubtreeParser.
				parser = new StreamSubtreeParser(((PalNode<?>)argument).getSubtree(context.getTransaction()));
			}
			
			return (PalItem) context.getMetaDataMgr().putDocument(context.getTransaction(), pio, parser).getDocumentNode(context.getTransaction());
	    }catch (DocumentException e){
	    	// The DocumentException's own message is not passed on; only this fixed text reaches
	    	// the caller.
	    	throw new XQueryException(this.getClass().getName() + " [evaluate] temporary document storage failed");	
	    }
	}	
}
