/*
 * Inlines or removes let bindings inside the query tree. A programmed filter on the let-clause
 * root accepts a clause only if it has no where or order-by clause, its variable occurs at most
 * once in its return clause, and no order-by clause of any enclosing for/let clause mentions the
 * variable. Transform counts the references in the return clause. With zero references, the let
 * clause is replaced by its return expression. With one reference, that reference is replaced by
 * the bound expression first, and then the let clause is replaced by the return expression.
 * Reference lookup uses a fresh tree walk with a name-matching observer on every call.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryReturnClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryForLetClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryLetBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryLetClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryOrderByClause;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.MatchableObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;

public class LetPattern extends AbstractPattern implements Pattern {
	
	/**
	 * Observer for a top-down tree walk that collects, in visiting order, every variable reference
	 * whose qualified name equals the given name; all other nodes are ignored.
	 */
	public static class VarRefFinder implements MatchableObserver {
		
		private String qname;
		private ArrayList<XTCxqueryVarRef>	varRefs = new ArrayList<XTCxqueryVarRef>();
		
		public VarRefFinder(String qname) {
			this.qname = qname;
		}
		
		@Override
		public boolean notifyNodeFound(Matchable matchable, LightID deweyID) throws XQueryException {
			if (matchable instanceof XTCxqueryVarRef) {
				if (((XTCxqueryVarRef) matchable).getQName().equals(this.qname)) {
					varRefs.add((XTCxqueryVarRef) matchable);
				}
			}
			// Returns false for every node, whether or not it was collected.
			return false;
		}
		
		public boolean containsVarRef() { return (varRefs.size() > 0) ? true : false; }
		public ArrayList<XTCxqueryVarRef> getVarRefs() { return varRefs; }
	}
	
	/**
	 * True when at least one reference with the name exists anywhere under the given node.
	 */
	private static boolean containsVariableReference(String varName, Matchable matchable) throws XQueryException {
		if (getVarRefs(varName, matchable).size() > 0) return true;
		
		return false;
	}
	
	/**
	 * A new walker and finder per call, so no references carry over between calls.
	 */
	private static ArrayList<XTCxqueryVarRef> getVarRefs(String varName, Matchable matchable) throws XQueryException {
		TreeWalker treeWalker = new TreeWalker();
		VarRefFinder varRefFinder = new VarRefFinder(varName);
		treeWalker.register(varRefFinder);
		treeWalker.traverseTopDown(matchable);
		return varRefFinder.getVarRefs();
	}
	
	public LetPattern() {

		//=== a filter which may also discard otherwise applicable let-clauses:
		ProgrammedMatcher letFilter = new ProgrammedMatcher() {
			@Override
			public boolean match(PatternNodeHit pNodeHit) {
				try {
					XTCxqueryLetClause letClause = (XTCxqueryLetClause) pNodeHit.getHitMatchable();
					XTCxqueryLetBindingExpr letBinding = letClause.getLetBindingExpr();
					String qname = letBinding.getQName();

					// Let clauses with their own where or order-by clause are left as they are.
					if (letClause.getWhereClause() != null) return false;
					if (letClause.getOrderByClause() != null) return false;

					Matchable returnClause = letClause.getReturnClause();
					// Transform handles only zero or one reference, so two or more reject the
					// clause here.
					if (getVarRefs(qname, returnClause).size() > 1) return false;
					
                	// Climbs all the way to the root, checking the order-by clause of every
                	// enclosing for/let clause.
                	Matchable parent = letClause.getParent();
                	while (parent != null) {
                		if (parent instanceof XTCxqueryForLetClause) {
                			XTCxqueryForLetClause forLetClause = (XTCxqueryForLetClause) parent;
                			XTCxqueryOrderByClause orderByClause = forLetClause.getOrderByClause();
                			if (orderByClause != null) {
                				// For example, an enclosing order by $a keeps let $a := E from
                				// being inlined, because the order-by lies outside this let
                				// clause's return clause.
                				if (containsVariableReference(qname, orderByClause)) return false;
                			}
                		}
                		parent = parent.getParent();
                	}
					

                	return true;
				} catch (XQueryException ex) {
					// The exception does not propagate; control falls through to return false, so
					// a failed check rejects the clause.
					System.out.println("LetPattern [letFilter] caught exception: " + ex.toString());
				}
				return false;
			}
		};


		// locate let clauses
		patternRoot = new PatternNode("XTCxqueryLetClause", null, 1, 1, letFilter); // pattern root node
		patternNodes = exposePatternNodes();
	}

	@Override
	public void transform(Match match) throws XQueryException {

		//=== get the top level match node:
		MatchNode letClauseMatchNode = match.getMatchNode();
		// The filter above has already accepted this clause, so at most one reference exists in
		// its return clause.
		XTCxqueryLetClause letClause = (XTCxqueryLetClause) letClauseMatchNode.getHit().getHitMatchable();
		XTCxqueryLetBindingExpr letBindingExpr = letClause.getLetBindingExpr();
		Matchable parent;

		XTCxqueryExpression returnClause = letClause.getReturnClause();
		// Unwraps the return clause so the expression that replaces the let clause is its inner
		// expression, not the wrapper.
		if (returnClause instanceof XTCxqueryReturnClause) {
			returnClause = ((XTCxqueryReturnClause) returnClause).getExpression();
		}
		
		ArrayList<XTCxqueryVarRef> varRefs = getVarRefs(letClause.getVarName(), letClause.getReturnClause());
		int matchingVarRefs = 0;
		XTCxqueryVarRef subsVarRef = null;
		
		// Keeps the last reference seen; with exactly one reference it is that one.
		for (XTCxqueryVarRef varRef : varRefs) {
			subsVarRef = varRef;
			matchingVarRefs++;
		}
		
		if (matchingVarRefs == 0) {
			//=== unused binding - remove it:
			parent = letClauseMatchNode.getHit().getHitMatchable().getParent();
			// With no parent, the let clause stays in place.
			if (parent != null) parent.replaceChild(letClause, returnClause);
		}

		// Substituting the reference first means the expression that replaces the let clause
		// already carries the bound expression (or is it, when the return expression is the
		// reference itself).
		if (matchingVarRefs == 1) {
			//=== single reference - substitute it with the bound expression:
			parent = subsVarRef.getParent();
			// A reference with no parent is left untouched, and the let clause is not replaced
			// either.
			if (parent == null) return;

			// The reference's parent can be the return wrapper itself or any node deeper inside
			// the return expression.
			parent.replaceChild(subsVarRef, letBindingExpr.getExprSingle());
			// For example, in let $a := E return $a the return expression is the reference itself,
			// which is now detached, so E is used in its place.
			if (returnClause == subsVarRef) returnClause = letBindingExpr.getExprSingle();
			parent = letClauseMatchNode.getHit().getHitMatchable().getParent();
			if (parent != null) parent.replaceChild(letClause, returnClause);
		}
		
	}

}
