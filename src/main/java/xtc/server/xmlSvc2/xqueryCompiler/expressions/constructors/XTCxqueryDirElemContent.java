package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.StringLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.util.XTCxqueryXMLStringConverter;

/**
 * This class represents a <code>DirElemContent</code>. <br>
 * Normalizes by normalizing each of its subexpressions.
 *  
 *
 */
public class XTCxqueryDirElemContent extends XTCxqueryAbstractNonCoreExpression  implements XTCxqueryExpression{

	/** Expressions that represent the direct element content */
	ArrayList<XTCxqueryExpression> elemContent = new ArrayList<XTCxqueryExpression>();
	
	/** Add an expression to this element content.
	 * @param obj Expression to add to this element content	 * */
	public void addContent(Object obj){
		// Strings are converted first, and a result that is empty after conversion is dropped.
		// Objects that are neither strings nor expressions are logged and ignored.
		if(obj instanceof String){
			// don't use empty strings
			String s = XTCxqueryXMLStringConverter.convert((String) obj);
			
			if(!s.equals("")){
				StringLiteral stringLiteral = new StringLiteral(s);
				elemContent.add(stringLiteral);
			}
		}
		else if(obj instanceof XTCxqueryExpression){
			elemContent.add((XTCxqueryExpression) obj);
		}
		else log.warn("XTCxqueryDirElemContent [addContent] Could not recognize the following content: "+obj.toString());
	}
	
	/** Normalize by normalizing each of the subexpressions. */
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
		// A new list is built because normalize may return a different node than the one it was
		// called on.
		ArrayList<XTCxqueryExpression> normalizedContent = new ArrayList<XTCxqueryExpression>(elemContent.size());
		for(XTCxqueryExpression expr : elemContent){
			normalizedContent.add(expr.normalize(context));
		}
		elemContent=normalizedContent;
		// Parents are set after the replacement, so each normalized node points back to this
		// content.
		for(XTCxqueryExpression expr : elemContent)
			expr.setParent(this);
		return this;
	}
	
	/** Is this empty? 
	 * @return <code>true</code> if nothing was added to this using {@link #addContent},
	 * <code>false</code> otherwise
	 */
	public boolean isEmpty(){
		// Dropped empty strings and ignored objects do not count toward emptiness.
		return elemContent.isEmpty();
	}
	
	/** Get a string representation of this */
	public String toString(){
		String result="";
		for(XTCxqueryExpression expr : elemContent){
			result += expr.toString();
		}
		return result;
	}
	
	/** Iteration over the elemContent of this DirElemContent */
	
	/** Current position in the iteration */
	int i=-1;

	/** Reset the current position in the iteration */
	public void initIteration() {		
		i=-1;
	}

	/** Has this iteration more elements? */
	public boolean hasMoreExpr(){
		// True while a later index exists. For example, with 3 items it is true for i = -1, 0 and
		// 1 and false at 2.
		if(i < elemContent.size()-1) return true;
		else return false;
	}

	/** 
	 * Advance to the next element in this iteration and return it.
	 * @return Next element in this iteration.
	 */
	public XTCxqueryExpression next(){
		i++;
		return elemContent.get(i);
	}

}
