package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.StringLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.util.XTCxqueryXMLStringConverter;

/**
 * Implements: AttributeValue (AttrElem?)+
 */
public class XTCxqueryAttributeValue extends XTCxqueryAbstractNonCoreExpression implements XTCxqueryExpression { 

	/** The Attribute value expression parsed */ 
    private ArrayList<XTCxqueryExpression> attrValue;
    
    /** 
     * Creates new Attribute value 
     */
    public XTCxqueryAttributeValue(){
		attrValue = new ArrayList<XTCxqueryExpression>();
    }

    
    /**
     * Adds the content to the node.
     * 
     * @param _content object capsuling a String or expression.
     */
    public void addContent(Object _content){

    	// Literal text is converted before it is wrapped in a StringLiteral. Expressions are
    	// stored as given.
    	if(_content instanceof String){
    		
    		// the String are converted
    		final String s = XTCxqueryXMLStringConverter.convert( (String)_content );    	
	    	
    		//create new string literale
    		final StringLiteral stringLit = new StringLiteral(s);
    		attrValue.add(stringLit);
    		
    	} else if(_content instanceof XTCxqueryExpression){
    		
    		final XTCxqueryExpression expr = (XTCxqueryExpression) _content;
    		attrValue.add(expr);
    		
    	} else {
    		// Content of any other type is logged and dropped, not rejected. Null content throws
    		// NullPointerException here.
    		log.warn( "XTCxqueryAttributeValue [addContent] could not recognize following content: " +  _content.toString());
    	}

    }
    	
    
	/**
	 * Normalizes each part of the attribute value and collects the results
	 * in a sequence expression.
	 *
	 * @param _context the current context
	 * @return an expression that is the result from normalize step
	 * @throws XQueryException
	 */
	@Override
	public XTCxqueryExpression normalize(XTCxqueryContext _context) throws XQueryException {
		
		// Parts keep their order, one item per part, in a single sequence expression. An empty
		// value gives an empty sequence.
		final XTCxqueryExpr seqExpr = new XTCxqueryExpr();
		
		for(XTCxqueryExpression expr : attrValue){
			seqExpr.addExprSingle(expr.normalize(_context));
		}
		
		return seqExpr;

	}    
	
	
	@Override 
	public String toString() {	
		// The text is the parts joined with no separator, so literal parts show in their converted
		// form.
		String result = "";
		for(XTCxqueryExpression expr : attrValue){
			result += expr.toString();
		}
		return result;
	}
	
}
