package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.AbstractQgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * This represents a reference to a tuple variable in an expression
 * of a QgmOperator
 */
public class QgmTupleVariableRef
			extends AbstractQgmOperator implements QgmOperator
{
	/** Enumeration for the modes a tuple variable may have */
	public enum ContextMode {
		POS, LAST
	}
	
	/** Reference to the tuple variable  */
	protected QgmTupleVariable tupleVariable;
	
	/** Context mode of the tuple variable (POS, LAST) */
	protected ContextMode contextMode;
	
	/** 
	 * Mask specifies which output field of a tuple is 
	 * referenced in an expression. 
	 * May be -1. 
	 */
	protected int projectionMask = -1;
	
	/** Flag which is true if this reference previously referenced the context of a tuple */
	protected boolean wasContextRef = false;
	
	
	// contructors
	
	public QgmTupleVariableRef(QgmTranslationContext context) 
	{
		super();
		this.tupleVariable = null;
		this.contextMode = null;
		// No tuple variable is set here, so isDefined() stays false until setTupleVariable is
		// called.
		this.projectionMask = 0;
	}

	/**
	 * Constructor using a context mode to reference context position or last.
	 * @param tupleVariable
	 * @param contextMode (POS|LAST)
	 */
	public QgmTupleVariableRef(QgmTupleVariable tupleVariable, ContextMode contextMode) throws XQueryException
	{
		super();
		this.tupleVariable = tupleVariable;
		// The constructors register this reference with the tuple variable, so a null
		// tupleVariable throws a NullPointerException.
		this.tupleVariable.addCorrelatedOperator(this);		
		this.contextMode = contextMode;
		this.projectionMask = 0;
	}
	
	/**
	 * Constructor using a default projection mask (pointing to the start of 
	 * the input tuple)
	 * @param tupleVariable
	 */
	public QgmTupleVariableRef(QgmTupleVariable tupleVariable) throws XQueryException
	{
		super();
		this.tupleVariable = tupleVariable;
		this.tupleVariable.addCorrelatedOperator(this);		
		this.contextMode = null;
		this.projectionMask = 0;
	}

	/**
	 * Constructor using the default context mode, i.e. 
	 * value mode.
	 * @param tupleVariable
	 * @param projectionMask
	 */
	public QgmTupleVariableRef(QgmTupleVariable tupleVariable, int projectionMask) throws XQueryException
	{
		super();
		this.tupleVariable = tupleVariable;
		this.tupleVariable.addCorrelatedOperator(this);		
		this.contextMode = null;
		this.projectionMask = projectionMask;
	}

	/**
	 * Constructor
	 * @param tupleVariable
	 * @param contextMode (POS|LAST)
	 * @param projectionMask
	 */
	public QgmTupleVariableRef(QgmTupleVariable tupleVariable, ContextMode contextMode, int projectionMask) throws XQueryException
	{
		super();
		this.tupleVariable = tupleVariable;
		this.tupleVariable.addCorrelatedOperator(this);			
		this.contextMode = contextMode;
		this.projectionMask = projectionMask;
	}
	
	
	// members

	/**
	 * Returns a reference to the tuple variable
	 * that generates the attribute which is referenced
	 * by this tuple variable.
	 * @return
	 * @throws XQueryException 
	 */
	public QgmTupleVariableRef getSourceTupVarRefInInputProjSpec() throws XQueryException
	{
		// A reference still in context mode reads the position or size field, so it has no source
		// expression.
		if	(		!wasContextRef
				&&	(contextMode != null)
			)
		{
			return null;
		}
		
			
		QgmProjectionSpecification projSpec = this.tupleVariable.getInput().getProjectionSpecification();
		if	(projSpec == null) {
			return null;
		}
		
		// do not return the source for a context attribute
		if	(		projSpec.getContextSize()
				||	projSpec.getContextPosition()
			) {
			return null;
		}
				
		ArrayList<QgmExpression> expressions = projSpec.getOutputExpressions();
		
		// An empty output list returns null even when the mask is out of range.
		if	(expressions.size() == 0) {
			return null;
		} else if	(expressions.size() > this.projectionMask) {
			QgmExpression expr = expressions.get(projectionMask);
			if	(expr.getTupleVariableRefs().size() == 0) {
				return null;
			} else {
				return expr.getTupleVariableRefs().get(0);
			}
		} else {
			throw new XQueryException(
				"QgmTupleVariableRef [getSourceTupleVariable] " +
				"projection mask does not fit to projection specification of input operator");
		}
	}

	public ContextMode getContextMode() {
		// Once converted, the context mode is hidden from callers although the field still holds
		// it.
		if	(this.wasContextRef) {
			return null;
		} else {
			return this.contextMode;
		}
	}
	
	/**
	 * Returns an appropriate PalTupleAccessOperator
	 * @param context
	 * @param tupGen
	 * @return
	 * @throws XQueryException
	 */
	public PalTupleAccessOperator getTupleAccessOperator(XTCxqueryContext context, PalTupleGenerator tupGen) throws XQueryException
	{
		// check context information and possibly override the projection mask
		if	(		!this.wasContextRef
				&&	(this.contextMode != null)
			)
		{
				// (re-)set projection mask if this tuple variable refernces a context tuple 
				// variable.
				if	(this.contextMode == ContextMode.LAST) {
					// This overwrites the mask in place, so after this call getProjectionMask()
					// returns the context field index rather than 0.
					this.projectionMask = this.tupleVariable.getInput().getProjectionSpecification().getIndexOfContextSizeAttributeField();
				}
				if	(this.contextMode == ContextMode.POS) {
					this.projectionMask = this.tupleVariable.getInput().getProjectionSpecification().getIndexOfPosAttributeField();
				}	
		}		
			
		
		// create tuple access operator (using correlated tuple generator if
		// the tuple variable is correlated, i.e. has a correlated input
		if	(this.correlatedInput != null)
		{
			// The correlated path always uses the housing operator's first tuple generator and
			// ignores tupGen.
			QgmOperator housingOperator = this.correlatedInput.getHousingOperator();
			PalTupleGenerator housingTupGen = housingOperator.getTupleGenerators().get(0);
			
			return new PalTupleAccessOperator(context, housingTupGen, this.projectionMask);
		}
		else
		{
			int inputOperatorPosition = this.tupleVariable.getInputOperatorPosition();
			
			if	(inputOperatorPosition == -1) {
				throw new XQueryException("No input operator position found for tuple variable "
						+ this.tupleVariable.getId());
			}
			int tupleAccessPosition = this.projectionMask;
			// With an eager generator, the access position comes from the tuple variable, while
			// the mask is still passed separately.
			if	((tupGen != null) && (tupGen instanceof PalEagerTupleGenerator)) {
				tupleAccessPosition = this.tupleVariable.getTupleAccessPosition();
			}
			return new PalTupleAccessOperator(context, inputOperatorPosition, tupleAccessPosition, this.projectionMask, tupGen);
		}
	}
	
	/**
	 * Returns an appropriate PalTupleAccessOperator
	 * @return
	 * @throws XQueryException 
	 */
	public PalTupleAccessOperator getTupleAccessOperator(XTCxqueryContext context, QgmHtjNode twigNode) throws XQueryException
	{
		// Twig access always uses input position 0.
		int inputOperatorPosition = 0;
		
		// The cast requires the referenced tuple variable to be a QgmHtjNode.
		int tuplePosition = ((QgmHtjNode)this.tupleVariable).getTupleAccessPosition(twigNode);
		if	(tuplePosition == -1) {
			throw new XQueryException(
					"Could not find tuple access position of "
					+ this.getTupleVariable().getId() + " under "
					+ twigNode
				);
		}
		return new PalTupleAccessOperator(context, inputOperatorPosition, tuplePosition, this.projectionMask, null);
	}
	
	// implementation of interface Matchable

	@Override
	public Matchable clone(CloningContext context, boolean skipCorrelated) throws XQueryException
	{
		if	(this.tupleVariable == null) {
			throw new XQueryException("QgmTupleVariableRef [shallowClone] tuple variable may not be null");
		}
		
		// create copy of referenced tuple variable
		QgmTupleVariable newTupleVariable = (QgmTupleVariable) this.tupleVariable.clone(context, skipCorrelated);		
		
		// create copy of this operator
		QgmTupleVariableRef tupVarRef = new QgmTupleVariableRef(newTupleVariable, this.contextMode, this.projectionMask);		
		context.putTupleVariableRef(tupVarRef);
		// The constructor leaves wasContextRef false, so it is copied here afterwards.
		tupVarRef.setWasContextRef(this.wasContextRef);

		return tupVarRef;
	}
		
	public boolean isDefined()
	{
		if	(this.tupleVariable != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Sets a reference to a tuple variable.
	 * Fails if a tuple variable is already set.
	 * @param tupleVariable
	 * @param projectionMask
	 * @param context
	 * @throws XQueryException
	 */
	public void setTupleVariable(QgmTupleVariable tupleVariable, int projectionMask, QgmTranslationContext context) throws XQueryException
	{
		// Unlike the constructors and resetTupleVariable, this neither registers with the tuple
		// variable nor changes the context mode.
		if	(this.tupleVariable != null) {
			throw new XQueryException("QgmTupleVariableRef [setTupleVariable] internal tuple variable is not null (use resetTupleVariable instead).");
		}
		this.tupleVariable = tupleVariable;
		this.projectionMask = projectionMask;
	}
	
	/**
	 * Resets the tuple variable reference to a new tuple variable.
	 * @param tupVar
	 * @param projectionMask
	 * @throws XQueryException
	 */
	public void resetTupleVariable(QgmTupleVariable tupVar, int projectionMask) throws XQueryException
	{
		this.tupleVariable = tupVar;
		tupVar.addCorrelatedOperator(this);				
		this.projectionMask = projectionMask;
		// The context mode is kept; only the converted flag is cleared.
		this.wasContextRef = false;
	}
	
	/**
	 * Sets this tuple variable to reference a context attribute.
	 * @param tupVar
	 * @param contextMode (POS|LAST)
	 * @throws XQueryException
	 */
	public void resetTupleVariable(QgmTupleVariable tupVar, ContextMode contextMode) throws XQueryException
	{
		this.tupleVariable = tupVar;
		tupVar.addCorrelatedOperator(this);						
		// The mask is zeroed; the real context field index is filled in by getTupleAccessOperator.
		this.projectionMask = 0;
		this.contextMode = contextMode;
		this.wasContextRef = false;
	}

	/** Set the correlated tuple variable and the position within the list of tuple generators */
	@Override
	public void setCorrelatedInput(QgmTupleVariable tupleVariable, int projMask) throws XQueryException
	{
		this.signalModification();
		// Unlike the one-argument overload, this neither sets correlatedInput nor registers with
		// the tuple variable.
		this.tupleVariable = tupleVariable;
		this.projectionMask = projMask;
	}
	
	/** 
	 * Reset the correlated tuple variable keeping the correlated
	 * input mask of the previous tuple variable.
	 */
	public void resetCorrelatedInput(QgmTupleVariable tupleVariable) throws XQueryException 
	{ 
		this.signalModification();
		this.tupleVariable = tupleVariable;
	}
	
	@Override
	public int getCorrelatedInputMask() { return this.projectionMask; }
	
	public QgmTupleVariable getTupleVariable() { return this.tupleVariable; }
	
	public int getProjectionMask() { return this.projectionMask; }
	
	/**
	 * Set a new projection mask
	 */
	public void setProjectionMask(int projectionMask) { 
		this.projectionMask = projectionMask; 
	}
			
	/**
	 * Returns true, if the tuple access fragment of the tuple variable refernce
	 * equals the parameter tupleAccessPosition.
	 */
	public boolean projectionMaskEquals(int tupleAccessPosition) {
		if	(this.projectionMask == tupleAccessPosition) {
			return true;
		} else {
			return false;
		}
	}
	
	/***
	 * Overrides method of interface QgmOperator to provide access to all
	 * input operators of an operator.
	 */
	@Override
	public void setCorrelatedInput(QgmTupleVariable tupleVariable) throws XQueryException { 
		// Setting correlatedInput makes getTupleAccessOperator take the housing-operator path.
		this.tupleVariable = tupleVariable;
		this.correlatedInput = tupleVariable;
		this.tupleVariable.addCorrelatedOperator(this);
	}
	
	/**
	 * Returns true, if the referenced tuple variable and the projection mask
	 * are equal.
	 */
	public boolean equals(int tupleVariableId, int tupleAccessPosition) 
	{
		if	(this.tupleVariable.getId() != tupleVariableId) {
			return false;
		} if	(this.projectionMask == tupleAccessPosition) {
			return true;
		} else {
			return false;
		}
	}
	
	// implementation of interface QgmOperator

	@Override
	public QgmTupleVariable getCorrelatedInput() throws XQueryException { return this.tupleVariable; }

	@Override
	public StringBuilder getSignature() throws XQueryException {
		// The signature is built once, and the same StringBuilder instance is returned on later
		// calls. For example, input position 2 with mask 3 gives "X23", mask 0 gives "X2", and POS
		// gives "X2POS".
		if	(this.signature != null) {
			return this.signature;
		}
		this.signature = new StringBuilder();
		this.signature.append("X");
		int pos = -1;
		if	(this.tupleVariable != null) {
			pos = this.tupleVariable.getInputOperatorPosition();
		}
		this.signature.append(pos);
		if	(this.contextMode == null) {
			this.signature.append(this.getProjectionMaskAsString());
		} else {
			this.signature.append(this.contextMode);
		}
		return this.signature;
	}

	@Override
	public String toXmlString(String indent)
	{
		int id = -1;
		if	(this.tupleVariable != null) {
			id = this.tupleVariable.getId();
		}
		if	(this.contextMode == null) {
			return indent + "<qgmTupleVariableRef" +
			" idref=\"" + id + "\"" +
			" projectionMask=\"" + getProjectionMaskAsString() + "\"" +
			"/>";
		} else {
			return indent + "<qgmTupleVariableRef" +
			" idref=\"" + id + "\"" +
			" mode=\"" + ((this.contextMode == ContextMode.POS) ? "pos" : "contextSize") + "\"" +
			"/>";
		}
	}


	@Override
	public String toDotString(String indent, DotTranslationContext context)
	{
		String result = "";
				
		String nodeOpts = "shape=diamond,height=0.3,witdth=0.05";
		String nodeId = null;
		
		// A reference with neither a tuple variable nor a context mode renders as a dummy node.
		if	(	(this.tupleVariable == null)
			&&	(this.contextMode == null)
		   )
		{
			nodeId = context.getNewNodeId();
			context.setCurrentRootId(nodeId);
			result += indent + nodeId + " ["
							+ nodeOpts
							+ ",label=\"dummy" + "\"];\n";	

		}
		else if	(this.contextMode != null)
		{
			String label = (this.contextMode == ContextMode.POS) ? "cp" : "cs";
			nodeId = context.getNewNodeId();
			context.setCurrentRootId(nodeId);
			result += indent + nodeId + " ["
							+ nodeOpts
							+ ",label=\"" + label + "\"];\n";	
						
			if	(this.tupleVariable instanceof QgmHtjNode)
			{
				// currentID equals nodeId here. It is restored so that this node, not the HTJ
				// node, stays the root.
				String currentID = context.getCurrentRootId();
				result += indent + ((QgmHtjNode)this.tupleVariable).toDotString(indent, context);
				context.addEdge(nodeId + " -> " + context.getCurrentRootId());
				
				// restore the current id to ensure that this subgraph is not contained
				// as this is only referenced by a context operator!
				context.setCurrentRootId(currentID);
			}
			else
			{
				context.addEdge(nodeId + " -> " + "tupvar" + this.tupleVariable.getId());
			}
		}
		else
		{			
			nodeId = context.getNewNodeId();
			context.setCurrentRootId(nodeId);
			result += indent + nodeId + " ["
							+ nodeOpts
							+ ",label=\"" + this.getProjectionMaskAsString() + "\"];\n";	
			
			
			if	(this.tupleVariable instanceof QgmHtjNode)
			{
				String currentID = context.getCurrentRootId();
				result += indent + ((QgmHtjNode)this.tupleVariable).toDotString(indent, context);
				context.addEdge(nodeId + " -> " + context.getCurrentRootId());
				
				// restore the current id so that this node stays the root
				context.setCurrentRootId(currentID);
			}
			else
			{
				// The edge is dotted when the parent is a tuple variable.
				if	(this.parent instanceof QgmTupleVariable) {
					context.addEdge(nodeId + " -> " + "tupvar" + this.tupleVariable.getId() + " [label=\"\",style=\"dotted\"]");
				} else {
					context.addEdge(nodeId + " -> " + "tupvar" + this.tupleVariable.getId() + " [label=\"\"]");
				}
			}
		}
		
		return result;
	}

	@Override
	public String toString() 
	{
		if	(this.contextMode == null) {
			// This dereferences tupleVariable without a null check.
			return this.tupleVariable.getId() + "[" + this.projectionMask + "]";
		} else {
			return this.tupleVariable.getId() + "[" + 
			((this.contextMode == ContextMode.POS) ? "pos" : "last") + "]";			
		}
	}
	
	private String getProjectionMaskAsString()
	{
		// For example, mask 3 gives "3", while 0 and -1 both give "".
		return ((this.projectionMask == -1) || (this.projectionMask == 0))	? ""
																		: this.projectionMask + "";
	}

	/**
	 * @return The QgmExpression where this operators is contained or null
	 * @throws XQueryException 
	 */
	public QgmExpression getContainingExpression() throws XQueryException
	{
		Matchable parent = this.getParent();
		
		// XTCxqueryExpression ancestors are skipped. The first other ancestor is returned only if
		// it is a QgmExpression.
		while	(		(parent != null)
					&&	(parent instanceof XTCxqueryExpression)
				)
		{
			parent = parent.getParent();
		}
		
		if	(parent instanceof QgmExpression) {
			return (QgmExpression)parent;
		} else {
			return null;
		}
	}
	
	public void setContextMode(ContextMode contextMode) {
		// Passing null does not clear contextMode; it marks the reference as converted, so
		// getContextMode() then returns null.
		if	(contextMode == null) {
			this.wasContextRef = true;
		} else {
			this.contextMode = contextMode;
		}
	}

	/**
	 * This call signals to a tuple variable reference that this operator
	 * previously referenced the context of a tuple but has been updated
	 * to "realize" a dependency (e.g. via a join).
	 * E.g. //A[child::B/text() = "foo"]
	 * //A initially references the context of tupVar2 which is a step to B
	 * However, the context could not be realized in the E&E accessor op.
	 * of tuple variable1. Therefore the context of //A was realized by referencing
	 * tupVar2 directly.
	 * 
	 * @return true,
	 *    if this operator references a property of a tuple variable because
	 *    the context could not be realized in the E&E accessor
	 */
	public boolean wasContextRef() {
		return this.wasContextRef;
	}
	
	public void setWasContextRef(boolean value) {
		this.wasContextRef = value;
	}

	@Override
	public boolean isEqual(Matchable matchable) throws XQueryException 
	{
		if (!(matchable instanceof QgmTupleVariableRef)) {
			return false;
		}
		QgmTupleVariableRef op = (QgmTupleVariableRef)matchable;
		
		// compare fields
		boolean isEqual = true;
		// Tuple variables are compared by id, not by identity.
		isEqual = isEqual	&& ((this.tupleVariable == null) ? 
								op.getTupleVariable() == null : 
								op.getTupleVariable() != null
									&& this.tupleVariable.getId() == op.getTupleVariable().getId()
						   );
		// This side compares the raw field, while the other side goes through getContextMode(),
		// which returns null for a converted reference.
		isEqual = isEqual	&& ((this.contextMode == null) ?
								op.getContextMode() == null :
								this.contextMode.equals(op.getContextMode())
						   );
		isEqual = isEqual	&& this.projectionMask == op.getProjectionMask();
		
		return isEqual;
	}
}
