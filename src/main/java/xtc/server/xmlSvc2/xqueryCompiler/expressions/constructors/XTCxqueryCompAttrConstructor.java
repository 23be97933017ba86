package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalConstructedAttributeNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryCompAttrConstructor extends XTCxqueryAbstractExpression
		implements XTCxqueryExpression {
	/**
	 * A non-null value means the name is constant and expr1 holds the content. Null means expr1
	 * computes the name and expr2 holds the content.
	 */
	private String qname;
	/**
	 * Its role depends on qname: the content when qname is set, otherwise the name expression.
	 */
	private XTCxqueryExpression expr1;
	private XTCxqueryExpression expr2;
	/**
	 * QGM forms of expr1 and expr2, filled by translateToQgm or by the QGM constructors, with the
	 * same name/content roles.
	 */
	private QgmOperator qgmExpr1;
	private QgmOperator qgmExpr2;

	
/*
 * Constructor for a XTCxquery computed constructor 
 * with constant qname
 * */
	public XTCxqueryCompAttrConstructor(final String qname,final XTCxqueryExpression expr1){
		// Any child may be null, meaning empty content. Each non-null child gets this node as
		// parent so tree rewrites can walk upward.
		this.qname=qname;
		if(expr1!=null)
			expr1.setParent(this);
		this.expr1=expr1;
		this.expr2=null;
	}

	
/*
 * Constructor for a XTCxquery computed constructor 
 * with computed qname
 * */
	public XTCxqueryCompAttrConstructor(final XTCxqueryExpression expr1,final XTCxqueryExpression expr2){
		this.qname=null;
		if(expr1!=null)
			expr1.setParent(this);
		this.expr1=expr1;
		if(expr2!=null)
			expr2.setParent(this);
		this.expr2=expr2;
	}


/*
 * Constructor for a XTCxquery Qgm computed constructor 
 * with constant qname
 * */
	public XTCxqueryCompAttrConstructor(final String qname,final QgmOperator qgmExpr1){
		// Marking the node as translated makes toString, getChildren and replaceChild use the QGM
		// fields instead of the expression fields.
		translatedToQgm = true;
		this.qname=qname;
		if(qgmExpr1!=null)
			qgmExpr1.setParent(this);
		this.qgmExpr1=qgmExpr1;
		this.qgmExpr2=null;
	}


/*
 * Constructor for a XTCxquery Qgm computed constructor 
 * with computed qname
 * */
	public XTCxqueryCompAttrConstructor(final QgmOperator qgmExpr1, final QgmOperator qgmExpr2) {
		translatedToQgm = true;
		this.qname=null;
		if(qgmExpr1!=null)
			qgmExpr1.setParent(this);
		this.qgmExpr1=qgmExpr1;
		if(qgmExpr2!=null)
			qgmExpr2.setParent(this);
		this.qgmExpr2=qgmExpr2;
	}

	
	
	public Matchable clone(final CloningContext context,final boolean shallow) throws XQueryException {
		// The copy is built with the QGM constructors, so it is always in translated form and
		// carries only the cloned QGM children. The qname check picks the matching constructor.
		if (qname!=null)
			return new XTCxqueryCompAttrConstructor(qname,qgmExpr1 == null ? null : (QgmOperator)qgmExpr1.clone(context,shallow));
		else
			return new XTCxqueryCompAttrConstructor((QgmOperator)qgmExpr1.clone(context,shallow),qgmExpr2 == null ? null : (QgmOperator)qgmExpr2.clone(context,shallow));
	}
	
	public XTCxqueryExpression normalize(final XTCxqueryContext context)throws XQueryException{
		// Each present child is wrapped by packIntoDataFunction before it is normalized, so both
		// the name and the content are processed through the data function.
		if(expr1!=null)
			expr1=packIntoDataFunction(expr1).normalize(context);
		if(expr2!=null)
			expr2=packIntoDataFunction(expr2).normalize(context);
		return this;
	}
	
	public XTCxqueryType getStaticType(final XTCxqueryContext context)throws XQueryException{
		XTCxqueryType type=null;
		// With a constant name only the content type is checked. With a computed name the name
		// type is checked first, and then the content type.
		if(qname!=null){
			if(expr1!=null)
				type=expr1.getStaticType(context);
		}
		else{
			type=expr1.getStaticType(context);
			// A name taken from a node (untyped atomic) or from a sequence is checked at run time.
			if(!type.isItemType(10)&&!type.isItemType(53)&&!type.isSequenceType()){
				throw new XQueryException("Static error: The static type of the name expression in a computed attribute constructor has to be string. Found "+type.toString()+".");
			}
			// Clearing the name's type here keeps it from being checked as content when there is
			// no content expression.
			type=null;	
			if(expr2!=null){
				type=expr2.getStaticType(context);
			}
		}
		// When the checked type is a sequence, it must be an atomic sequence. A null type (no
		// content) skips the check.
		if(type!=null){
			if(type.isSequenceType()&&!type.isAtomicSequence()){
				throw new XQueryException("Static error: The static type of the the content of computed attribute constructor has to be an atomic or a sequence of atomics. Found "+type.toString()+".");
			}
		}
		// The result type is the same fixed item type whatever the child types are.
		return new XTCxqueryItemType(2);
	}
	
	public PalItem evaluate(final XTCxqueryContext context, final PalTuple tuple) throws XQueryException {
		String name=null;
		PalItem content=null;
		try{
			PalItem temp;
			// The QGM children must be PalExpression instances. A ClassCastException from the
			// casts below is reported as an XQueryException.
			if(qname!=null){
				name=qname;
				if(qgmExpr1!=null){
					temp=((PalExpression)qgmExpr1).evaluate(context, tuple);
					content=temp;
				}
			}
			else{
				// The computed name is the string form of the evaluated name operator. checkQname
				// must accept it before any attribute is built.
				name=((PalExpression)qgmExpr1).evaluate(context, tuple).toString().toString();
				if(!checkQname(name))
					throw new XQueryException("XTCxqueryCompAttrConstructor [evaluate] '"+name+"' is not a QName.");
				
				if(qgmExpr2!=null){
					temp=((PalExpression)qgmExpr2).evaluate(context, tuple);
					content=temp;
				}
			}
		}
		catch(final ClassCastException ex){
			throw new XQueryException("XTCxqueryCompAttrConstructor [evaluate] could not cast input expression to PalExpression");
		}
		PalConstructedAttributeNode attribute=null;
		
		// Content is stored as its string form. No content gives an empty attribute value, for
		// example attribute a {} yields a="". A sequence (the parts of a direct attribute value,
		// or an empty one) gives its items' string forms joined, as element content does.
		if(content instanceof PalTupleSequence){
			final StringBuilder value = new StringBuilder();
			for(final PalTuple part : (PalTupleSequence)content)
				value.append(part.toString());
			// For example, a sequence whose parts print as "x" and "1" gives the value "x1".
			attribute = new PalConstructedAttributeNode(name,value.toString());
		}
		else if(content!=null)
			attribute = new PalConstructedAttributeNode(name,content.toString().toString());
		else
			attribute = new PalConstructedAttributeNode(name,"");
		return attribute;
	}	
	
	public String toString(){
		// Prints the expression fields before translation and the QGM fields after it. A constant
		// name prints as "attribute n {content}".
		if(!translatedToQgm){
			String result="attribute ";
			if(expr1==null&&expr2==null)
				result+=qname+" {}";
			else if(expr2==null)
				result+=qname+" {"+expr1.toString()+"}";
			else
				result+=" {"+expr2.toString()+"}"+" {"+expr1.toString()+"}";
			result+="\n";
			return result;
		}else{
			String result="attribute ";
			if(qgmExpr1==null&&qgmExpr2==null)
				result+=qname+" {}";
			else if(qgmExpr2==null)
				result+=qname+" {"+qgmExpr1.toString()+"}";
			else
				result+=" {"+qgmExpr2.toString()+"}"+" {"+qgmExpr1.toString()+"}";
			result+="\n";
			return result;
		}
	}
	
	public ArrayList<Matchable> getChildren() throws XQueryException {
		// The list holds the name child before the content child and leaves out null children, so
		// it has zero to two entries.
		final ArrayList<Matchable> children=new ArrayList<Matchable>();
		if(!translatedToQgm){
			if(expr1!=null)
				children.add(expr1);
			if(expr2!=null)
				children.add(expr2);
		}else{
			if(qgmExpr1!=null)
				children.add(qgmExpr1);
			if(qgmExpr2!=null)
				children.add(qgmExpr2);
			
		}
		return children;
	}

	public void replaceChild(final Matchable oldChild,final Matchable newChild) throws XQueryException {
		// The new child gets its parent set even when oldChild matches neither slot. Matching uses
		// equals, and the first matching slot is the only one replaced.
		newChild.setParent(this);
		if(!translatedToQgm){
			if((oldChild!=null)&&(oldChild.equals(expr1)))
				expr1 = (XTCxqueryExpression)newChild;
			else if((oldChild!=null)&&(oldChild.equals(expr2)))
				expr2 = (XTCxqueryExpression)newChild;
		}else{
			if((oldChild!=null)&&(oldChild.equals(qgmExpr1)))
				qgmExpr1 = (QgmOperator)newChild;
			else if((oldChild!=null)&&(oldChild.equals(qgmExpr2)))
				qgmExpr2 = (QgmOperator)newChild;
			
		}
	}

	public QgmOperator translateToQgm(final QgmTranslationContext context, QgmOperator housingOperator) throws XQueryException {
		// Both children are translated into the same housing operator. The quantifier is switched
		// to LET while they are translated and restored afterwards, so the caller's binding mode
		// is unchanged.
		boolean housingOperatorWasNull = housingOperator == null;
		if(housingOperator==null){
			housingOperator=new QgmSelectOp(context);
		}
		QgmTupleVariable.Quantifier quantifierMemento=context.getQuantifier();
		context.setQuantifier(QgmTupleVariable.Quantifier.LET);
		if(expr1!=null){
			qgmExpr1 = expr1.translateToQgm(context,housingOperator);
			qgmExpr1.setParent(this);
		}
		if(expr2!=null){
			qgmExpr2 = expr2.translateToQgm(context,housingOperator);
			qgmExpr2.setParent(this);
		}
		translatedToQgm = true;
		context.setQuantifier(quantifierMemento);

		// When the caller passed no housing operator, a new select operator is created with this
		// node as its output expression, and that operator is returned. Otherwise this node is
		// returned for the caller to embed.
		if (housingOperatorWasNull) {
			QgmProjectionSpecification projSpec = housingOperator.createAndGetProjectionSpecification();
			projSpec.addOutputExpression(this);
			return housingOperator;
		} else {
			return this;
		}
	}

	/**
	 * Writes nested XML with two extra spaces of indent per level. The constant-name form records
	 * the name as an attribute, and the computed form writes a separate attrName element.
	 */
	public String toXmlString(String indent) {
		String result="";
		if(qname!=null){
			result+=indent+"<attributeConstructor attrName=\""+qname+"\">\n";
			result+=indent+"  <content>\n";
			result+=qgmExpr1.toXmlString(indent+"    ")+"\n";
			result+=indent+"  </content>\n";
			result+=indent+"</attributeConstructor>";
		}
		else{
			result+=indent+"<attributeConstructor>\n";
			result+=indent+"  <attrName>\n";
			result+=qgmExpr1.toXmlString(indent+"    ")+"\n";
			result+=indent+"  </attrName>\n";
			result+=indent+"  <content>\n";
			result+=qgmExpr2.toXmlString(indent+"    ")+"\n";
			result+=indent+"  </content>\n";
			result+=indent+"</attributeConstructor>";
		}

		return result;
	}

	public StringBuilder getSignature()  throws XQueryException {
		// The signature is computed once and cached in the signature field. For example, a
		// constant name a with a content signature S gives "taS".
		if (signature !=null)
			return signature;
		
		signature = new StringBuilder();
		signature.append("t");
		if(qname!=null){
			signature.append(qname);
			signature.append(qgmExpr1.getSignature());
		}
		else{
			signature.append(qgmExpr1.getSignature());
			signature.append(qgmExpr2.getSignature());
		}

		return signature;
	}

	public String toDotString(String indent,DotTranslationContext context){
		String result="";
		if(qname!=null){
			// Each child is emitted first and the current root id is read right after it, which
			// captures that child's node id. This node then becomes the current root so its parent
			// can draw an edge to it.
			result+=qgmExpr1.toDotString(indent,context)+"\n";
			String childNodeId=context.getCurrentRootId();
			String thisNodeId=context.getNewNodeId();
			result+=indent+thisNodeId+" [shape=hexagon,label=\"@:'"+qname+"'\"];\n";
			context.addEdge(thisNodeId+" -> "+childNodeId);
			context.setCurrentRootId(thisNodeId);
		}
		else{
			result+=qgmExpr1.toDotString(indent,context)+"\n";
			String nameChildNodeId=context.getCurrentRootId();
			result+=qgmExpr2.toDotString(indent,context)+"\n";
			String contentChildNodeId=context.getCurrentRootId();
			String thisNodeId=context.getNewNodeId();
			result+=indent+thisNodeId+" [shape=hexagon,label=\"@\"];\n";
			// The edges are labelled so the name child and the content child can be told apart in
			// the graph.
			context.addEdge(thisNodeId+" -> "+nameChildNodeId+" [label=\"name\"]");
			context.addEdge(thisNodeId+" -> "+contentChildNodeId+" [label=\"content\"]");
			context.setCurrentRootId(thisNodeId);
		}

		return result;
	}

}
