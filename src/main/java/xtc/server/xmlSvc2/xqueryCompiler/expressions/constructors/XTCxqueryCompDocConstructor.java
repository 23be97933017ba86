package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import java.util.ArrayList;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.ConstructedLocator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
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

public class XTCxqueryCompDocConstructor extends XTCxqueryAbstractExpression
		implements XTCxqueryExpression {

	private XTCxqueryExpression expr;
	private QgmOperator qgmExpr;

	/**
	 * The expression must not be null, because setParent is called on it directly.
	 */
	public XTCxqueryCompDocConstructor(final XTCxqueryExpression expr){
		expr.setParent(this);
		this.expr=expr;
	}

	/**
	 * Marks the node as translated so toString, getChildren and replaceChild use qgmExpr. The
	 * operator must not be null.
	 */
	public XTCxqueryCompDocConstructor(final QgmOperator qgmExpr){
		translatedToQgm = true;
		this.qgmExpr=qgmExpr;
		this.qgmExpr.setParent(this);
	}
	
	public Matchable clone(CloningContext context, boolean shallow) throws XQueryException {
		// The QGM child is preferred when it exists, so an untranslated node is copied through its
		// expression instead.
		if (qgmExpr != null)
			return new XTCxqueryCompDocConstructor((QgmOperator)qgmExpr.clone(context,shallow));
		else
			return new XTCxqueryCompDocConstructor((XTCxqueryExpression)expr.clone(context,shallow));
	}
	
	public XTCxqueryExpression normalize(final XTCxqueryContext context)throws XQueryException{
		// The parent is set again because normalize may return a different object than the one it
		// was called on.
		expr= expr.normalize(context);
		expr.setParent(this);
		return this;
	}
	
	public XTCxqueryType getStaticType(final XTCxqueryContext context)throws XQueryException{
		XTCxqueryType type=expr.getStaticType(context);
		if(!type.isItemType())
			throw new XQueryException("Static error: The type of the content expression of a computed document constructor has to be item. Found "+type.toString()+".");
		// Any content that passes the item-type check yields the same fixed result type.
		return new XTCxqueryItemType(1);
	}
	
	public PalItem evaluate(final XTCxqueryContext context, final PalTuple tuple) throws XQueryException {
		PalItem value = null;
		try {
			// Before translation qgmExpr is null, so value stays null and an empty document node
			// is returned.
			if (qgmExpr!=null)
				value = ((PalExpression)qgmExpr).evaluate(context, tuple);
		} catch (final ClassCastException ex) {
			throw new XQueryException("XTCxqueryCompDocConstructor [evaluate] Could not cast input expression to PalExpression");
		}

		try {
			// Each evaluation creates a new document node inside the context's transaction.
			PalNode<?> docNode =  new ConstructedLocator().getDocumentNode(context.getTransaction());
			if (value != null) {
				if (value instanceof PalNode<?>) {
					PalNode<?> node = (PalNode<?>) value;
					// Only element nodes are appended. Any other node, or a non-node value, raises
					// an XQueryException.
					if (node.getType() != XTCnode.NODETYPE_ELEMENT) {
						throw new XQueryException("XTCxqueryCompDocConstructor [evaluate] Document cannot add item of type " + node.getClass().getSimpleName() + " to document");					
					}
					docNode.append(context.getTransaction(), node);
				} else {
					throw new XQueryException("XTCxqueryCompDocConstructor [evaluate] Document cannot add item of type " + value.getClass().getSimpleName() + " to document");
				}
			}
			return docNode;
		} catch (DocumentException e) {
			// Storage failures while creating or appending are rethrown as XQueryException.
			throw new XQueryException(e);
		}


	}	

	public String toString(){
		if(!translatedToQgm){
			if(expr==null)
				return "document {}\n";
			else
				return "document {"+expr.toString()+"}\n";
		}else{
			if(qgmExpr==null)
				return "document {}\n";
			else
				return "document {"+qgmExpr.toString()+"}\n";
		}
	}

	public ArrayList<Matchable> getChildren() throws XQueryException {
		ArrayList<Matchable> child=new ArrayList<Matchable>();
		// The list always has exactly one entry: expr before translation and qgmExpr after it.
		if(!translatedToQgm)
			child.add(expr);
		else
			child.add(qgmExpr);
		return child;
	}

	public void replaceChild(final Matchable oldChild,final Matchable newChild) throws XQueryException {
		// The new child gets this node as parent even when oldChild does not match the current
		// child.
		newChild.setParent(this);
		if(!translatedToQgm){
			if((oldChild!=null)&&(oldChild.equals(expr)))
				expr = (XTCxqueryExpression)newChild;
		}else{
			if((oldChild!=null)&&(oldChild.equals(qgmExpr)))
				qgmExpr = (QgmOperator)newChild;
		}
	}

	public QgmOperator translateToQgm(final QgmTranslationContext context, QgmOperator housingOperator) throws XQueryException {
		boolean housingOperatorWasNull = housingOperator == null;
		if(housingOperator==null){
			housingOperator=new QgmSelectOp(context);
		}
		// The content is translated with the LET quantifier, and the caller's quantifier is
		// restored afterwards.
		QgmTupleVariable.Quantifier quantifierMemento=context.getQuantifier();
		context.setQuantifier(QgmTupleVariable.Quantifier.LET);
		qgmExpr = expr.translateToQgm(context,housingOperator);
		qgmExpr.setParent(this);
		translatedToQgm = true;
		context.setQuantifier(quantifierMemento);

		// Without a given housing operator, the new select operator projects this node and is
		// returned. Otherwise this node is returned for the caller to embed.
		if (housingOperatorWasNull) {
			QgmProjectionSpecification projSpec = housingOperator.createAndGetProjectionSpecification();
			projSpec.addOutputExpression(this);
			return housingOperator;
		} else {
			return this;
		}
	}

	public String toXmlString(String indent) {
		String result=indent+"<documentConstructor>\n";
		result+=indent+"  <content>\n";
		result+=qgmExpr.toXmlString(indent+"    ")+"\n";
		result+=indent+"  </content>\n";
		result+=indent+"</documentConstructor>";
		return result;
	}

	public StringBuilder getSignature()  throws XQueryException {
		if (signature !=null)
			return signature;

		// Computed once and cached. For example, a content signature S gives "dS".
		signature = new StringBuilder();
		signature.append("d");
		signature.append(qgmExpr.getSignature());
		return signature;
	}

	public String toDotString(String indent,DotTranslationContext context){
		String result="";
		// The child is emitted first so its node id can be read as the current root. The DOC node
		// then links to it and becomes the root for its parent.
		result+=qgmExpr.toDotString(indent,context)+"\n";
		String childNodeId=context.getCurrentRootId();
		String thisNodeId=context.getNewNodeId();
		result+=indent+thisNodeId+" [shape=hexagon,label=\"DOC\"];\n";
		context.addEdge(thisNodeId+" -> "+childNodeId);
		context.setCurrentRootId(thisNodeId);

		return result;
	}
	@Override
	public boolean isEqual(Matchable matchable) throws XQueryException {
		// Equality is delegated to the superclass equals.
		return super.equals(matchable);
	}	
}
