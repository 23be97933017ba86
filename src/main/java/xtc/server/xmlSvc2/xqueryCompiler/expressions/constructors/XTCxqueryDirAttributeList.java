package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

/**
 * This class represents a <code>DirAttributeList</code>.
 * Normalizes attribute lists by transforming them into
 * {@link XTCxqueryCompAttrConstructor}s.
 *
 */
public class XTCxqueryDirAttributeList extends XTCxqueryAbstractNonCoreExpression  implements XTCxqueryExpression{

	/** Names of the attributes in this list. <br>
	 * names[i] is the name of the ith attribute.
	 */
	private ArrayList<String> names = new ArrayList<String>();
	
	/** Values of the attributes in this list. <br>
	 * values[i] are the values of the ith attribute.
	 */
	private ArrayList<XTCxqueryAttributeValue> values = new ArrayList<XTCxqueryAttributeValue>();

	/** Contains the normalized attributes. 
	 * get other attributes from here if you want the normalized ones. <br>
	 * normalizedAttributes.get(i).evaluate will return the ith attribute.
	 */
	private ArrayList<XTCxqueryExpression> normalizedAttributes;
	
	public XTCxqueryDirAttributeList() {
		normalizedAttributes=null;
	}

	/**
	 * Add an attribute to this DirAttributeList.
	 * @param qname Name of attribute.
	 * @param value Value of the attribute.
	 */
	public void addAttribute(String qname, XTCxqueryAttributeValue value){
		if(value!=null)
			value.setParent(this);
		// names and values are always appended together, even for a null value, so index j pairs a
		// name with its value.
		names.add(qname);
		values.add(value);
	}

	/** Iteration over the attributes of this DirAttributeList */
	
	/** Current position in the iteration */
	int i=-1;

	/** Reset the current position in the iteration */
	public void initIteration() {		
		// -1 means before the first element; next() increments before reading.
		i=-1;
	}

	/** Has this iteration more elements? */
	public boolean hasMoreExpr(){
		// Bounds use names while next() reads normalizedAttributes. Both have the same size only
		// after normalize, e.g. 3 names give true for i = -1, 0 and 1.
		if(i < names.size()-1) return true;
		else return false;
	}

	/** 
	 * Advance to the next element in this iteration and return it.
	 * @return Next element in this iteration.
	 */
	public XTCxqueryExpression next(){
		i++;
		// normalizedAttributes stays null until normalize runs, so iteration requires normalize
		// first.
		return normalizedAttributes.get(i);
	}

	/**
	 * Normalize this attribute list. <br>
	 * Here we construct a list of normalizedAttributes that then
	 * can be returned by functions such as {@link XTCxqueryDirAttributeList#next}
	 * instead of returning unnormalized ones.
	 */
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
		// The list is rebuilt from scratch, so a repeated normalize does not duplicate attributes.
		normalizedAttributes = new ArrayList<XTCxqueryExpression>();
		XTCxqueryCompAttrConstructor attrConstructor=null;
		for(int j=0; j< names.size(); j++){
			attrConstructor = new XTCxqueryCompAttrConstructor(names.get(j), (XTCxqueryExpression) values.get(j));
			attrConstructor = (XTCxqueryCompAttrConstructor) attrConstructor.normalize(context);
			attrConstructor.setParent(this);
			normalizedAttributes.add(attrConstructor);
		}
		return this;
	}

	/**
	 * Return a string respresentation of this
	 * @return a string respresentation of this
	 */
	public String toString(){
		String result="";
		for(int i=0; i<names.size(); i++)
			result += " "+names.get(i)+"=\""+values.get(i).toString()+"\" ";
		return result;
	}
}
