/*
 * Represents a name test wildcard in an XQuery path step: a plain "*", "*:name" or "name:*", held
 * as a mode plus an optional name. evaluate decides whether a node matches. It first checks the
 * node's type against the principal node type, which defaults to element, and then compares the
 * node's qualified name according to the mode. Only the plain form gets through normalize; the
 * other two modes raise an exception there, while toString, equals and evaluate handle all three.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.path;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryWildcard extends XTCxqueryAbstractExpression implements XTCxqueryExpression {

	/**
	 * Values for the mode field; WILDCARD_PREFIX_PART prints as "*:name" and WILDCARD_LOCAL_PART
	 * as "name:*".
	 */
	public static int WILDCARD_PREFIX_PART = 0;
	public static int WILDCARD_LOCAL_PART = 1;
	public static int STAR = 2;
	
	
	
	
 	public boolean isPlainWildcard(){
 	  if (mode==STAR)
 	    return true;
 	  else
 	    return false;
 	}
 	
 	/**
 	 * Compares name, mode and principal node type. Two null names count as equal, but a null and a
 	 * non-null name do not. The parameter is typed XTCxqueryWildcard, so this overloads rather
 	 * than overrides equals(Object), and the argument must be non-null.
 	 */
 	public boolean equals(XTCxqueryWildcard wildcard){
 	  //compare ncname
 	  if (ncname!=null){
 	    String name = wildcard.getNcname();
 	    if (name==null)
 	      return false;
 	    if (!name.equals(ncname))
 	      return false;
 	  }
 	  if (ncname==null && wildcard.getNcname()!=null)
 	    return false;
 	  //compare mode
 	  if (mode!=wildcard.getMode())
 	    return false;
 	  //compare principal node type
 	  if (principalNodeType!=wildcard.getPrincipalNodeType())
 	    return false;
 	  else
 	    return true;
 	}
 	
	private String ncname;
    private int mode;
    private byte principalNodeType;
    
    /**
     * Plain "*" with no name. Node type stays element until setPrincipalNodeType is called.
     */
    public XTCxqueryWildcard(){
        ncname=null;
        mode=STAR;
        principalNodeType = XTCnode.NODETYPE_ELEMENT;
    }
    
    /**
     * The node type starts as element here too; callers change it afterwards with
     * setPrincipalNodeType.
     */
    public XTCxqueryWildcard(String ncname, int mode){
        this.ncname=ncname;
        this.mode=mode;
        this.principalNodeType=XTCnode.NODETYPE_ELEMENT;
    }
    
    public void setPrincipalNodeType(byte type){
        this.principalNodeType=type;
    }
    
    @Override
    public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException{
    	// Only the plain "*" mode passes; a wildcard on either part of a qualified name stops
    	// normalization with an exception.
    	if (this.mode!=STAR){
    		throw new XQueryException("XTCxqueryWildcard [normalize] a wildcard for a part of a qualified name is not supported yet.");
    	}
        //TODO: need to handle wildcard differently if it is not the plain wildcard case
        return this;
    }
    
    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException{
        if (this.staticType!=null){
            return staticType;
        }
        // The type is built on the first call and cached in staticType, so later calls return the
        // same object.
        this.staticType = new XTCxqueryItemType(12);
        return this.staticType;
    }
    
    public boolean evaluate(XTCtransaction ta, PalNode<?> node) throws DocumentException{
    	// A node of another type never matches, whatever its name; for example, an attribute node
    	// fails against the default element type.
    	if (node.getType()!=this.principalNodeType){
            return false;
        }
        String name = node.getName(ta);
        if (name == null){
            return false;
        }
        // Plain "*" accepts any non-empty name; an empty name falls through the remaining checks
        // and ends in false.
        if (mode==STAR && !name.equals("")){
            return true;
        }
        // For "*:name" the text after the first colon must equal ncname, so "x:item" yields
        // "item"; a name with no colon never matches.
        if (this.mode==WILDCARD_PREFIX_PART){
            if (name.indexOf(":")<0){
                return false;
            }
            name = name.substring(name.indexOf(":")+1, name.length());
            return (name.equals(ncname));
        }
        // For "name:*" the text before the first colon must equal ncname, so "x:item" yields "x";
        // a name with no colon never matches.
        if (this.mode==WILDCARD_LOCAL_PART){
            if (name.indexOf(":")<0){
                return false;
            }
            name = name.substring(0, name.indexOf(":"));
            return (name.equals(this.ncname));
        }
        return false;
    }
    
    public String toString(){
        if (this.mode==WILDCARD_PREFIX_PART)
            return "*:"+this.ncname;
        if (this.mode==WILDCARD_LOCAL_PART)
            return this.ncname+":*";
        return "*";
    }
    


	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context,
			QgmOperator housingOperator) throws XQueryException {
		// Sets the translated flag and returns the wildcard itself as the operator, adding nothing
		// to the housing operator.
		translatedToQgm = true;
		return this;
	}

    public String getNcname() {
        return ncname;
    }

    public int getMode() {
        return mode;
    }

    public byte getPrincipalNodeType() {
        return principalNodeType;
    }
}
