/*
 * Represents an XQuery computed text constructor, whose content is first an ordinary expression
 * and, after translateToQgm, a QGM operator. The translatedToQgm flag decides which of the two
 * children toString, replaceChild and getChildren use. Cloning, evaluation, signatures and XML and
 * dot output read only qgmExpr, so they rely on translation having happened. Evaluation turns the
 * content's result into a string and wraps it in a new text node.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import java.util.ArrayList;

import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalConstructedTextNode;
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

public class XTCxqueryCompTextConstructor extends XTCxqueryAbstractExpression implements XTCxqueryExpression {

	/**
	 * Content before translation; normalize may swap it for the normalized node.
	 */
	private XTCxqueryExpression expr;

	/**
	 * Content after translation, set by translateToQgm or by the QGM constructor.
	 */
	private QgmOperator qgmExpr;

	public XTCxqueryCompTextConstructor(XTCxqueryExpression expr) {
		if(expr!=null)
			expr.setParent(this);
		this.expr = expr;
	}
	
	/**
	 * Builds an already translated constructor, as clone does, so expr stays null.
	 */
	public XTCxqueryCompTextConstructor(QgmOperator qgmExpr) {
		translatedToQgm=true;
		if(qgmExpr!=null)
			qgmExpr.setParent(this);
		this.qgmExpr=qgmExpr;
	}

	public Matchable clone(CloningContext context, boolean shallow)throws XQueryException{
		// The copy is built from the cloned qgmExpr only, so it is always in the translated state.
		return new XTCxqueryCompTextConstructor((QgmOperator)qgmExpr.clone(context, shallow));
	}

	public XTCxqueryExpression normalize(XTCxqueryContext context)throws XQueryException{
		// Normalizing can return a different node, so the result is stored and reparented to this
		// constructor.
		expr=expr.normalize(context);
		expr.setParent(this);
		return this;
	}

	public XTCxqueryType getStaticType(XTCxqueryContext context)throws XQueryException{
		XTCxqueryType type = expr.getStaticType(context);
		// Content whose static type is not a single item type is rejected with a static error.
		if(!type.isItemType()){
			throw new XQueryException("Static error: The type of the content expression of the computed text constructor has to be item. Found "+type.toString()+".");
		}
		return new XTCxqueryItemType(6);
	}

	public PalItem evaluate(XTCxqueryContext context, PalTuple tuple) throws XQueryException {
		PalItem item = null;
	  try {
	    // The translated operator must also be a PalExpression; any other class becomes an
	    // XQueryException instead of a ClassCastException.
	    item = ((PalExpression) qgmExpr).evaluate(context, tuple);
	  } catch (ClassCastException ex) {
	    throw new XQueryException("XTCxqueryCompTextConstructor [evaluate] could not cast input expression to PalExpression");
	  }

		// The item's string form becomes the text of the new node, so for example an integer item
		// 5 yields a text node "5".
		return new PalConstructedTextNode(item.toString(), XTCnode.NODETYPE_TEXT);
	}


	public String toString(){
		if(!translatedToQgm){
			if(expr==null)
				return "text {}\n";
			return "text {"+expr.toString()+"}\n";
		}
		else{
			if (qgmExpr == null)
				return "text {}\n";

			return "text {"+qgmExpr.toString()+"}\n";
		}
	}

	public void replaceChild(Matchable oldChild, Matchable newChild)throws XQueryException {
		// The new child is reparented even when oldChild matches neither field.
		newChild.setParent(this);
		if(!translatedToQgm){
			if(oldChild!=null && oldChild.equals(expr))
				expr=(XTCxqueryExpression) newChild;
		}
		else{
			if(oldChild!=null && oldChild.equals(qgmExpr))
				qgmExpr=(QgmOperator) newChild;
		}
	}

	public ArrayList<Matchable> getChildren() throws XQueryException{
		ArrayList<Matchable> child = new ArrayList<Matchable>();
		if(!translatedToQgm)
			child.add(expr);
		else child.add(qgmExpr);
		return child;
	}

	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context,
			QgmOperator housingOperator) throws XQueryException {
		boolean housingOperatorWasNull=false;
		// With no housing operator, a new select operator is created here; at the end this
		// constructor becomes its output expression and that operator is returned instead of this.
		if(housingOperator==null){
			housingOperator = new QgmSelectOp(context);
			housingOperatorWasNull=true;
		}
		
		
		// Set quantifier to LET and remember the status
		QgmTupleVariable.Quantifier quantifierMemento = context.getQuantifier();
		context.setQuantifier(QgmTupleVariable.Quantifier.LET);

		qgmExpr = expr.translateToQgm(context,  housingOperator);
		qgmExpr.setParent(this);
		// From here on, children, toString and replaceChild work on qgmExpr.
		translatedToQgm=true;

		// restore the remembered quantifier
		context.setQuantifier(quantifierMemento);
		
		if(housingOperatorWasNull){
			QgmProjectionSpecification projSpec = housingOperator.createAndGetProjectionSpecification();
			projSpec.addOutputExpression(this);
			return housingOperator;
		}
		return this;
	}

	@Override
	public String toXmlString(String indent) {
		String result = indent+"<textConstructor>\n";
		result += indent+"  <content>\n";
		result +=  qgmExpr.toXmlString(indent + "    ") + "\n";
		result += indent+"  </content>\n";
		result +=  indent+"</textConstructor>";
		return result;
	}

	@Override
	public StringBuilder getSignature() throws XQueryException {
		// The signature is built once and cached; later changes to the child do not alter it.
		if(signature != null) return signature;

		signature = new StringBuilder();
		// The signature is "x" followed by the child's signature.
		signature.append("x");
		signature.append(qgmExpr.getSignature());
		return signature;
	}
	@Override
	public String toDotString(String indent, DotTranslationContext context) {
		String result = "";
		// The child is rendered first so that its node id is the current root, which this hexagon
		// node then links to and replaces as root.
		result += qgmExpr.toDotString(indent, context) + "\n";
		String childNodeId = context.getCurrentRootId();
		String thisNodeId = context.getNewNodeId();
		result += indent + thisNodeId+" [shape=hexagon,label=\"TEXT\"];\n";
		context.addEdge(thisNodeId + " -> " + childNodeId);
		context.setCurrentRootId(thisNodeId);
		return result;

	}
	@Override
	public boolean isEqual(Matchable matchable)throws XQueryException {
		// Equality is left entirely to the superclass equals.
		return super.equals(matchable);
	}
}
