package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

/**
 * This class represents a <code>DirElemConstructor</code>.
 * 
 *
 */
public class XTCxqueryDirElemConstructor extends XTCxqueryAbstractNonCoreExpression  implements XTCxqueryExpression{

	/** qname of this element constructor */
	private String qname;
	
	/** The DirAttributeList of this constructor */
	private XTCxqueryDirAttributeList attrList;
	
	/** The content of this element constructor */
	private XTCxqueryDirElemContent content;
	
	/** Create a new DirElementConstructor with an attribute list and content */
	public XTCxqueryDirElemConstructor(String qname, XTCxqueryDirAttributeList attrList, XTCxqueryDirElemContent content){
		this.qname=qname;
		this.attrList=attrList;
		this.content=content;
	}
	
	/** Create a new DirElementConstructor without attribute list */
	public XTCxqueryDirElemConstructor(String qname, XTCxqueryDirElemContent content){
		this.qname=qname;
		this.attrList=null;
		this.content=content;
	}
	

	/**
	 * Rewrites the direct constructor into a computed element constructor. Its content sequence
	 * holds the normalized attributes first, then the content items, each in source order. The
	 * caller must use the returned node in place of this one.
	 */
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
		XTCxqueryExpr seqExpr = new XTCxqueryExpr();		
		
		if(attrList!=null){
			attrList=(XTCxqueryDirAttributeList) attrList.normalize(context);
			// The cursor is reset so all attributes are visited even if the list was iterated
			// before.
			attrList.initIteration();
			while(attrList.hasMoreExpr()){
				seqExpr.addExprSingle(attrList.next());
			}
		}

		if(content!=null){
			content=(XTCxqueryDirElemContent) content.normalize(context);
			content.initIteration();
			while(content.hasMoreExpr()){
				seqExpr.addExprSingle(content.next());
			}
		}
		// the returned result is the XTCxqueryCompElemConstructor
		return new XTCxqueryCompElemConstructor(qname, (XTCxqueryExpression) seqExpr);
	}

	/** Get a string representation */
	public String toString(){
		String out = "<"+qname;
		if(attrList!=null)				
			out+=attrList.toString();
		// Only a null content prints as self-closing. An empty content object prints an open and a
		// close tag.
		if(content==null)
			out+="/>";
		else{
			out+=">\n";
			out+=content.toString();
			out+="</"+qname+">";
		}
		out+="\n";
		return out;
	}
}
