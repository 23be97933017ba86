/*
 * Wraps an expression so that it is evaluated only when none of the listed tuple variables yields
 * an empty sequence. transform must run first: it turns each tuple variable reference into a tuple
 * access operator, puts that operator into the tree where the reference was, and keeps it for
 * evaluate. evaluate then peeks at each operator and returns the first empty sequence it finds, or
 * else the wrapped expression's result.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class QgmEmptySequenceGuard extends QgmExpression implements PalExpression {

	/**
	 * Filled by transform and null before it, so evaluate depends on transform having run.
	 */
	private ArrayList<PalTupleAccessOperator> tupAccessOps;
	
	public QgmEmptySequenceGuard(QgmOperator expression,
			ArrayList<QgmTupleVariableRef> tupleVariableRefs) {
		super(expression, tupleVariableRefs);
	}

	public PalExpression transform(XTCxqueryContext context, PalTupleGenerator tupGen) throws XQueryException {
		// Each reference is replaced inside its own parent, so afterwards the references are no
		// longer in the tree. Returning this keeps the guard itself as the PAL expression.
		this.tupAccessOps = new ArrayList<PalTupleAccessOperator>(this.tupleVariableRefs.size());
		for (QgmTupleVariableRef ref : this.tupleVariableRefs) {
			PalTupleAccessOperator tupAccess = ref.getTupleAccessOperator(context, tupGen);
			this.tupAccessOps.add(tupAccess);
			ref.getParent().replaceChild(ref, tupAccess);
		}
		return this;
	}

	public PalItem evaluate(XTCxqueryContext context, PalTuple tuple) throws XQueryException {
		PalItem peek;
		// Example: with references a and b, if peeking a gives an empty tuple sequence, that
		// sequence is returned, b is not peeked and the wrapped expression is not evaluated. Peek
		// results that are not a PalTupleSequence never trigger the guard.
		for (PalTupleAccessOperator tupAccess : this.tupAccessOps) {
			peek = tupAccess.peek(context, tuple);
			if (peek instanceof PalTupleSequence) {
				if (((PalTupleSequence)peek).isEmptySequence()) {
					return peek;
				}
			}
		}

		// By this point the wrapped expression must implement PalExpression, or the cast fails.
		PalExpression palExpression = (PalExpression) this.expression;
		return palExpression.evaluate(context, tuple);
	}

	@Override
	public String toString() {
		return "empty-sequence-guard(" + this.expression.toString() + ")\n";
	}

	public String toXmlString(String indent) {
		String result = indent + "<emptySequenceGuard>\n";
		result += this.expression.toXmlString(indent + "    ") + "\n";
		result += indent + "</emptySequenceGuard>";
		return result;
	}

	public StringBuilder getSignature() {
		return new StringBuilder("FIXME");
	}

	/**
	 * The child is rendered first so that its root id can be read, and the guard node then becomes
	 * the new root.
	 */
	public String toDotString(String indent, DotTranslationContext context) {
		String result = "";
		result += this.expression.toDotString(indent, context) + "\n";
		String childId = context.getCurrentRootId();
		String thisNodeId = context.getNewNodeId();
		result += indent + thisNodeId + " [shape=octagon,label=\"()-Guard\"];\n";
		context.setCurrentRootId(thisNodeId);
		context.addEdge(thisNodeId + " -> " + childId);
		return result;
	}
	
}
