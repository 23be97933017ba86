package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.driver.XTCexception;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryInBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.BooleanLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContextMemento;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Parser form keeps all bindings in inBindings. Normalized form has inBindings null and a single
 * inBindingExpr. Each method handles both forms.
 */
public class XTCxqueryQuantifiedExpr  extends XTCxqueryAbstractExpression implements XTCxqueryExpression  {

	/// Quantification modes: some, every
	public static final int SOME_QUANTIFICATION = 0;
	public static final int EVERY_QUANTIFICATION = 1;

	/// Holds the InBindingExpressions
	private ArrayList<XTCxqueryExpression> inBindings;
	
	/// The EXPR_SINGLE following the satisfies keyword
	private XTCxqueryExpression satisfiesExpr;
	
	/// One of the quantification modes defined above
	private int quantificationMode;
	
	/// The single in binding used after normalization
	private XTCxqueryInBindingExpr inBindingExpr;
	
	public XTCxqueryQuantifiedExpr() {
		inBindings = new ArrayList<XTCxqueryExpression>();
		satisfiesExpr = null;
		// -1 means no mode has been set yet; toString then prints neither keyword.
		quantificationMode = -1;
		inBindingExpr = null;
	}
	
	public void addInBindingExpr(XTCxqueryInBindingExpr inBindingExpr) {
		if(inBindingExpr != null)
			inBindingExpr.setParent(this);
		// A null binding is still appended; only the parent link is skipped.
		inBindings.add(inBindingExpr);
	}
	
	public void removeInBindingExpr(XTCxqueryInBindingExpr inBindingExpr) {
		if(inBindings.remove(inBindingExpr))
			inBindingExpr.setParent(null);
	}
	
	public boolean isEmpty() {
		return inBindings.isEmpty();
	}
	
	public void setExprSingle(XTCxqueryExpression satisfiesExpr) {
		// Unlike the constructor, this requires a non-null expression.
		satisfiesExpr.setParent(this);
		this.satisfiesExpr = satisfiesExpr;
	}
	
	
	
	
	public XTCxqueryQuantifiedExpr(
				XTCxqueryInBindingExpr inBindingExpr,
				int quantificationMode,
				XTCxqueryExpression satisfiesExpr) throws XTCexception{
		// A null list marks the normalized, single-binding form.
		inBindings = null;
		if(inBindingExpr != null)
			inBindingExpr.setParent(this);
		this.inBindingExpr = inBindingExpr;
		this.quantificationMode = quantificationMode;
		
		if(satisfiesExpr != null)
			satisfiesExpr.setParent(this);
		this.satisfiesExpr = satisfiesExpr;
	}
	
	public void setQuantificationMode(int mode) {
		quantificationMode = mode;
	}

	
	
	
	
	
	@Override
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
		//Normalize the satisfiesExpr
		satisfiesExpr = satisfiesExpr.normalize(context);
		
		// The satisfies expression is already normalized at this point, so the innermost rewritten
		// expression reuses it.
		if (inBindings!=null && inBindings.size() > 1) {
			/*
			 * for $x in intelExpr,
			 *     $y in birdsExpr 
			 *     satisfies (boolExpr)
			 * -> 
			 * for $x in intelExpr 
			 *   satisfies (
			 *     for $y in birdsExpr 
			 *       satisfies (boolExpr)
			 *   )
			 */
			try {
				XTCxqueryQuantifiedExpr tmpQuantifiedExpr;
				//We begin with the last inBindingExpr to correctly embed the rewritten 
				//expression going from right to left (or inside to outside).
							
				XTCxqueryQuantifiedExpr result = new XTCxqueryQuantifiedExpr(
									//Currently we are always normalizing to right-deep trees.
									(XTCxqueryInBindingExpr) inBindings.get(inBindings.size()-1).normalize(context),
									quantificationMode,
									satisfiesExpr);
				for(int i = inBindings.size()-2; i >= 0; --i){
					//Currently we are always normalizing to right-deep trees.
					tmpQuantifiedExpr = new XTCxqueryQuantifiedExpr(
									(XTCxqueryInBindingExpr) inBindings.get(i).normalize(context),
									quantificationMode, 
									result);
					result = tmpQuantifiedExpr;
				}
				
				// The new root replaces this node, so callers must use the returned expression.
				return result;
			} catch (XTCexception e) {
				throw new XQueryException(e);
			}
			
		} else {     //inBindings.size()<=1
			// A single binding is moved into inBindingExpr and the list is dropped.
			if(inBindings!=null && inBindings.size() == 1) {
				inBindingExpr = (XTCxqueryInBindingExpr) inBindings.get(0);
				inBindings = null;
			}
			inBindingExpr = (XTCxqueryInBindingExpr) inBindingExpr.normalize(context);
			return this;
		}
	}
	
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
		if(staticType != null)
			return staticType;
		
		/*
		 * Compute the static types of all subexpressions, then
		 * return (and record) the boolean type.
		 */
		if(inBindings != null) {
			for(XTCxqueryExpression expr: inBindings)
				expr.getStaticType(context);
		}
		
		if(inBindingExpr != null)
			inBindingExpr.getStaticType(context);
		satisfiesExpr.getStaticType(context);
		
		// The result type is fixed; the loops above only compute the types of the subexpressions.
		staticType = new XTCxqueryItemType(12);
		return staticType;
	}
	
	
	@Override
	public String toString() {
		String result = "";	
		
		if(quantificationMode == SOME_QUANTIFICATION)
			result += "some ";
		if(quantificationMode == EVERY_QUANTIFICATION)
			result += "every ";
		
		if(inBindings != null) {
			for(int i = 0; i < inBindings.size()-1; ++i)
				result += inBindings.get(i).toString() + ",  ";
			result += inBindings.get(inBindings.size()-1).toString() + " ";
		} 
		
		if(inBindingExpr != null)
			result += inBindingExpr.toString() + " ";

		
		result += "satisfies\n";
		
		result += satisfiesExpr.toString();
	
		return result;
	}
	
	@Override
	public ArrayList<Matchable> getChildren() throws XQueryException {
		ArrayList<Matchable> children = new ArrayList<Matchable>();
		
		// All bindings are returned as children; they are normalized separately.
		if(inBindings != null)
			children.addAll(inBindings);

		
		if(inBindingExpr != null)
			children.add(inBindingExpr);
		
		if(satisfiesExpr != null)
			children.add(satisfiesExpr);
		
		return children;
	}

	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException {
		if(oldChild == null)
			return;
		
		newChild.setParent(this);
		
		// The replacement keeps the old position in the binding list.
		if(inBindings != null && inBindings.contains(oldChild)) {
			int index = inBindings.indexOf(oldChild);
			inBindings.remove(index);
			inBindings.add(index, (XTCxqueryExpression) newChild);
		}else if(oldChild.equals(inBindingExpr)) {
			inBindingExpr = (XTCxqueryInBindingExpr) newChild;
		} else if(oldChild.equals(satisfiesExpr)) {
			satisfiesExpr = (XTCxqueryExpression) newChild;
		}
	}

	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOperator) throws XQueryException {
		// Translation needs the normalized form with one binding. Only the 'some' mode is
		// translated.
		if(inBindingExpr == null) throw new XQueryException("XTCxqueryQuantifiedExpr [translateToQgm] no inBinding expr found");
		if(quantificationMode == EVERY_QUANTIFICATION)
			throw new XQueryException("The 'every' quantification mode is not implemented yet");
		
		translatedToQgm = true;
				
		/*
		 * Create a select operator if no housingOperator was given.
		 * It could be the case, that a subselect was created upper 
		 * level and later downlevel a nested or quantified expression
		 * was found.
		 */
		if (housingOperator == null) {	
			/*
			 * Basically we want to translate the quantified expression into
			 * a select box which returns true if it finds at least one tuple
			 * satisfying the exists predicate.
			 */ 
			QgmOperator select = new QgmSelectOp(context);
			QgmProjectionSpecification projSpec = select.createAndGetProjectionSpecification();
			
			// Context manipulation: Remember the old context
			QgmTranslationContextMemento memento = context.getMemento();
			
			// Translate the in binding expression
			QgmOperator binding = inBindingExpr.translateToQgm(context, select);

			// The binding output is bound under the variable's name as a FOR variable and pushed
			// so the satisfies expression can resolve it.
			QgmTupleVariable inBindingTupleVar = new QgmTupleVariable(
					context.getTupVarId(),
					inBindingExpr.getQName(),
					select,
					binding,
					QgmTupleVariable.Quantifier.FOR);
			
			select.addTupleVar(inBindingTupleVar);
			
			// Context manipulation: Add the quantified variable
			context.pushVarRef(inBindingExpr.getQName(), inBindingTupleVar);
			
			/*
			 *  Translate the satisfies expr to QGM. No housing operator
			 *  given since we have set up the context manually, using
			 *  the memento object.
			 */
			QgmOperator satisfiesOp = satisfiesExpr.translateToQgm(context, null);
			
			/*
			 * Choose the tuple variables' quantifier depending on the quantification
			 * mode. 
			 */
			QgmTupleVariable.Quantifier quantifier = quantificationMode==SOME_QUANTIFICATION ?
					QgmTupleVariable.Quantifier.EXISTS : QgmTupleVariable.Quantifier.FOR_ALL;
			
			
			// Any mode other than SOME maps to FOR_ALL; EVERY has already been rejected above.
			QgmTupleVariable quantTupVar =  new QgmTupleVariable(
					context.getTupVarId(), 
					"quant", 
					select, 
					satisfiesOp, 
					quantifier);

			// The select yields the literal true only if a tuple satisfying the predicate exists.
			select.addTupleVar(quantTupVar);
			
			/*
			 * We set the predicate to the tuple variable we want to exist
			 * in order to find an operator.
			 */
			select.setPredicate(new QgmTupleVariableRef(quantTupVar));
			
			/*
			 * Set the result of the select operator
			 */
			projSpec.addOutputExpression(new BooleanLiteral(true));
			
			// Reset the context
			context.popVarRef(inBindingExpr.getQName());
			// The variable is popped first, then the saved context state is restored, so bindings
			// made while translating the subexpressions do not leak out.
			context.setMemento(memento);
			
			return select;
		}
		
		// Translate as usual if a housing operator is given.
		QgmOperator quantifiedOp = 	translateToQgm(context, null);
		// Builds the standalone select through the null-housing branch, then attaches it to the
		// housing operator as a tuple variable named after the binding.
		QgmTupleVariable.Quantifier quantifier = context.calculateQuantifier();
		
		QgmTupleVariable tupleVar = new QgmTupleVariable(
				context.getTupVarId(), 
				inBindingExpr.getQName(), 
				housingOperator, 
				quantifiedOp, 
				quantifier);
			
		housingOperator.addTupleVar(tupleVar);
		
		// Return a reference to the newly attached tuple variable
		return new QgmTupleVariableRef(tupleVar);
	}

}
