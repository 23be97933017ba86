package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Implements: VarRef ::= &quot;$&quot; VarName ("$" + QName)
 */
public class XTCxqueryVarRef extends XTCxqueryAbstractExpression implements XTCxqueryExpression {

	/** Variable's name */
	private String qname;

	public String getQName() {
		return qname;
	}

	public XTCxqueryVarRef(String _name) {
		qname = _name;
	}

	/**
	 * Registers the referenced variable in the context.
	 * 
	 * @param _context
	 * @throws XQueryException
	 */
	@Override
	public XTCxqueryExpression normalize(XTCxqueryContext _context) throws XQueryException {
		// Normalizing does not rewrite a variable reference. It only records the reference in the
		// context and returns this.
		_context.addVariable(qname, this, true);
		return this;
	}

	/**
	 * Looks up the type of the referenced variable in the context.
	 * 
	 * @param _context
	 * @return the static type of this expression
	 * @throws XQueryException
	 */
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext _context) throws XQueryException {

		// The type is looked up once. Later calls return the cached type even if the context has
		// changed since.
		if (staticType != null)
			return staticType;

		staticType = _context.getVariableType(qname);
		return staticType;
	}

	@Override
	public String toString() {

		return new StringBuilder("$").append(qname).toString();
	}

	@Override
	public QgmOperator translateToQgm(QgmTranslationContext _context, QgmOperator _housingOperator) throws XQueryException {
		translatedToQgm = true;
		QgmTupleVariableRef referenceValue = null;

		// is this a reference to a previous declaration of variable?
		QgmTupleVariable varRef = _context.getVarRef(qname);
			// Order matters. A bound name that the context also lists as a positional variable
			// always yields a POS reference, even when it was declared under another housing
			// operator.
			if(varRef!=null && _context.containsPosVar(qname)){
				referenceValue = new QgmTupleVariableRef(varRef,QgmTupleVariableRef.ContextMode.POS);
		/*
		Is this a declaration that comes from a different housing operator
		than the one we're getting passed to the function call? Need to flag
		that there is a correlated input to this operator.
		 */
		} else if (varRef != null && _housingOperator != null && varRef.getHousingOperator() != _housingOperator) {

			// A variable from another housing operator is pulled in through a new LET tuple
			// variable in this housing operator, and the operator is flagged as correlated on it.
			// The caller gets a reference to the new local variable.
			QgmTupleVariableRef varRefVariableRef = new QgmTupleVariableRef(varRef);
			varRefVariableRef.setCorrelatedInput(varRef);
			QgmTupleVariable nestedTupVar = new QgmTupleVariable(_context.getTupVarId(),
					"fs:dot",_housingOperator,varRefVariableRef, QgmTupleVariable.Quantifier.LET);
			_housingOperator.addTupleVar(nestedTupVar);
			_housingOperator.setCorrelatedInput(varRef);
			referenceValue = new QgmTupleVariableRef(nestedTupVar);


		}

		else if (varRef != null) {

			referenceValue = new QgmTupleVariableRef(varRef);


			// is this a reference to fs:pos? if so, we replace it with a reference to the first tuple variable
		} else if (this.qname.equals("fs:pos")) {
			if (_housingOperator == null) {
				throw new XQueryException("XTCxqueryVarRef [translateToQgm] no housing operator for reference to fs:pos.");
			}
			// houseKeeping.. housing operator needs pos attribute

			QgmTupleVariable tupleVar = _housingOperator.getFirstTupleVariable();
			if (tupleVar == null) {
				throw new XQueryException("XTCxqueryVarRef [translateToQgm] no first variable reference found for fs:pos");
			}

			tupleVar.getInput().createAndGetProjectionSpecification().setPosAttribute(true);// houseKeeping - this attribute is now part of the schema for this operator
			// The POS reference reads the position attribute that was just switched on for the
			// first tuple variable's input.
			QgmTupleVariableRef posRef = new QgmTupleVariableRef(tupleVar, QgmTupleVariableRef.ContextMode.POS);
			referenceValue = posRef;

		} else if (this.qname.equals("fs:last")) {
			// is this a reference to fs:last? if so, we replace it with a reference to the first tuple variable

			if (_housingOperator == null) {
				throw new XQueryException("XTCxqueryVarRef [translateToQgm] no housing operator for reference to fs:last.");
			}

			// houseKeeping.. housing operator needs ctxt size attribute
			QgmTupleVariable tupleVar = _housingOperator.getFirstTupleVariable();
			if (tupleVar == null) {
				throw new XQueryException("XTCxqueryVarRef [translateToQgm] no first variable reference found for fs:pos");
			}

			tupleVar.getInput().createAndGetProjectionSpecification().setContextSizeAttribute(true);
			// The LAST reference reads the context size attribute enabled on the line above.
			QgmTupleVariableRef lastRef = new QgmTupleVariableRef(tupleVar, QgmTupleVariableRef.ContextMode.LAST);
			referenceValue= lastRef;


		}

		else {
			/* This is a possible reference to an upper layer. */
			referenceValue = new QgmTupleVariableRef(_context);
			// The name is unresolved at this level. The reference is left open and registered
			// under qname, so an enclosing scope can bind it later.
			_context.awaitingCorrelatedInput(qname, referenceValue);
		}

		return referenceValue;
	}
}
