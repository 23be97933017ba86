package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;
import xtc.server.xmlSvc2.xqueryCompiler.util.XTCxqueryXMLStringConverter;

/**
 * This class represents a <code>DirCDataSectionConstructor</code>.
 * 
 *
 */
public class XTCxqueryDirCDataSectionConstructor extends XTCxqueryAbstractNonCoreExpression  implements XTCxqueryExpression{

	/** The character data */
	private String cdata;
	
	/** Create a CDataSectionConstructor from the text of a CDATA section; the leading "<![CDATA[" and trailing "]]>" are stripped */
	public XTCxqueryDirCDataSectionConstructor(String cdata) {
		this.cdata = cdata;
		// Expects the text to start with "<![CDATA[" (9 characters) and end with "]]>" (3
		// characters). For example, "<![CDATA[a<b]]>" keeps "a<b". Input shorter than 12
		// characters throws StringIndexOutOfBoundsException.
		this.cdata = this.cdata.substring(9, cdata.length()-3);
	}

	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
		// String conversion is applied at normalization, not at construction.
		cdata = XTCxqueryXMLStringConverter.convert(cdata);
		return this;
	}

	public XTCxqueryType getStaticType(XTCxqueryContext context)throws XQueryException{
		return new XTCxqueryItemType(10);
	}

	/** Get a String representation of this */
	public String toString(){
		return "<![CDATA[\n"+cdata+"\n]]>\n";
	}
}
