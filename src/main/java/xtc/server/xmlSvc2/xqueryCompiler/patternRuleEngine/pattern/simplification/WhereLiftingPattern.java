/*
 * matchDynamically and transform apply the same test: the where expression, or each operand when
 * it is an AND, qualifies when its variables exclude both the clause's own variable and "fs:pos"
 * and some enclosing for/let clause binds one of them. Variables are gathered by walking the
 * candidate with a TreeWalker and an observer that records variable-reference names and adds
 * "fs:dot" for axis steps. transform moves each qualifying expression to the nearest such clause,
 * then tidies what remains: an AND left with one operand is replaced by it, an empty one by the
 * literal true, and a non-AND where clause is removed.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAndExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryForLetClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryWhereClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.BooleanLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.MatchableObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;

// Lifts (sub) expressions of a where clause that do not use the clause's own variable
// into the where clause of an enclosing for/let clause binding a variable they use.

public class WhereLiftingPattern extends AbstractPattern implements Pattern 
{
		/**
		 * The pattern is a single where-clause node; every further condition is checked in
		 * matchDynamically.
		 */
		public WhereLiftingPattern() {
				// First build root node of pattern
				patternRoot = new PatternNode("XTCxqueryWhereClause", null, 1, 1, null);				
				patternNodes = exposePatternNodes();
		}

		@Override
		public boolean matchDynamically(Match match) throws XQueryException {
				MatchNode 	 whereClauseMatchNode = match.getMatchNode();
				XTCxqueryWhereClause whereClause = (XTCxqueryWhereClause) whereClauseMatchNode.getHit().getHitMatchable();								
				// The where clause's parent is cast to a for/let clause; the variable it binds is
				// the one a lifted expression must not use.
				XTCxqueryForLetClause  flClause    = (XTCxqueryForLetClause) whereClause.getParent();
				String varName				    	 = flClause.getVarName();				
				XTCxqueryExpression whereExpr      = whereClause.getWhereExpression();
				if (whereExpr instanceof XTCxqueryAndExpr) {
						XTCxqueryAndExpr andExpr = (XTCxqueryAndExpr) whereExpr;
						ArrayList<Matchable> subExprs = andExpr.getChildren();
						TreeWalker treeWalker = new TreeWalker();
						Iterator it = subExprs.iterator();
						while (it.hasNext()) {
								Matchable matchable = (Matchable) it.next();
								HashSet<String> varNames = retrieveVarNames(matchable);
								// targetExists gets the whole where expression, so its upward
								// search starts at the where clause; the clause's own for/let is
								// skipped by that search, because its variable was already
								// excluded here.
								if (!varNames.contains(varName) && !varNames.contains("fs:pos") && targetExists(whereExpr, varNames)) {										
										return true;
								}
						}
						return false;
				} else {
						// An expression that uses no variables gives an empty set, so targetExists
						// is false and the where clause is left in place.
						HashSet<String> varNames = retrieveVarNames(whereExpr);
						if (!varNames.contains(varName) && !varNames.contains("fs:pos") && targetExists(whereExpr, varNames)) {
								return true;
						}				
						return false;
				}
		}		
		
		@Override
		public void transform(Match match) throws XQueryException
		{
				MatchNode 	 whereClauseMatchNode = match.getMatchNode();
				XTCxqueryWhereClause whereClause = (XTCxqueryWhereClause) whereClauseMatchNode.getHit().getHitMatchable();								
				XTCxqueryForLetClause  flClause    = (XTCxqueryForLetClause) whereClause.getParent();
				String varName				    	 = flClause.getVarName();				
				XTCxqueryExpression whereExpr      = whereClause.getWhereExpression();
				if (whereExpr instanceof XTCxqueryAndExpr) {
						XTCxqueryAndExpr andExpr = (XTCxqueryAndExpr) whereExpr;
						ArrayList<Matchable> subExprs = andExpr.getChildren();
						TreeWalker treeWalker = new TreeWalker();
						Iterator it = subExprs.iterator();
						while (it.hasNext()) {
								Matchable matchable = (Matchable) it.next();
								HashSet<String> varNames = retrieveVarNames(matchable);
								// liftExpression runs before removeOperand, so its upward walk
								// still starts from the operand's original parent under the AND.
								if (!varNames.contains(varName) && !varNames.contains("fs:pos") && targetExists(whereExpr, varNames)) {
										// Find enclosing for/let clause to which the sub expression applies.
										liftExpression((XTCxqueryExpression)matchable, varNames);
										// Remove current subExpression
										andExpr.removeOperand((XTCxqueryExpression) matchable);
								}
						}
						// For example, with "a and b and c" where a and b are lifted, c alone
						// remains and replaces the AND; if all are lifted, the where clause is
						// left holding the value true.
						if (andExpr.getNoOfOperands() == 1) {
								Matchable andParent = andExpr.getParent();
								andParent.replaceChild(andExpr, andExpr.getFirstOperand());								
						} else if (andExpr.getNoOfOperands() == 0) {
								Matchable andParent = andExpr.getParent();
								andParent.replaceChild(andExpr, new BooleanLiteral(true));
						}
				} else {
						// This branch does not repeat the test from matchDynamically: it lifts the
						// whole expression and then drops the where clause.
						HashSet<String> varNames = retrieveVarNames(whereExpr);
						// Find enclosing for/let clause to which the expression applies.
						liftExpression(whereExpr, varNames);
						flClause.removeWhereClause();					
				}
				match.getMatchNode();
		}
		
		/**
		 * A fresh walker and observer are made per call, so the result holds only names found
		 * under the given node.
		 */
		private HashSet<String> retrieveVarNames(Matchable matchable) throws XQueryException {
				TreeWalker treeWalker = new TreeWalker();
				ExpressionObserver observer = new ExpressionObserver();
				treeWalker.register(observer);				
				treeWalker.traverseTopDown(matchable);
				return observer.getVarNames();
		}
		
		/**
		 * Walks every ancestor from expr's parent up to the root and returns true at the first
		 * for/let clause whose variable is in varNames.
		 */
		public boolean targetExists(XTCxqueryExpression expr, HashSet<String> varNames) throws XQueryException {
				Matchable expressionAnchor = expr.getParent();
				while (expressionAnchor != null) {
						if (expressionAnchor instanceof XTCxqueryForLetClause) {
								XTCxqueryForLetClause  flClause    = (XTCxqueryForLetClause) expressionAnchor;
								if (varNames.contains(flClause.getVarName())) {
										return true;
								}
						}						
						expressionAnchor = expressionAnchor.getParent();
				}
				return false;
		}
		
		/**
		 * Uses the same upward search as targetExists, so the expression goes to the nearest
		 * enclosing for/let clause that binds any of the names; if no such clause is found,
		 * nothing is attached.
		 */
		public void liftExpression(XTCxqueryExpression expr, HashSet<String> varNames) throws XQueryException
		{
				Matchable expressionAnchor = expr.getParent();
				while (expressionAnchor != null) {
						if (expressionAnchor instanceof XTCxqueryForLetClause) {
								XTCxqueryForLetClause  flClause    = (XTCxqueryForLetClause) expressionAnchor;
								if (varNames.contains(flClause.getVarName())) {
										// Expression is supposed to be attached at the current expression anchor
										XTCxqueryWhereClause whereClause = flClause.getWhereClause();
										if (whereClause != null) {
												XTCxqueryExpression whereExpr = whereClause.getWhereExpression();
												// The existing condition stays as the left operand
												// and the lifted expression is ANDed after it.
												XTCxqueryAndExpr andExpr = new XTCxqueryAndExpr(whereExpr, expr);
												whereClause.replaceChild(whereExpr, andExpr);
										} else {
												try {
														flClause.setWhereClause(new XTCxqueryWhereClause(expr));	
												} catch (XQueryException e) {
														throw new XQueryException(e);
												}
										}
										return;								
								}								
						}						
						expressionAnchor = expressionAnchor.getParent();
				}						
		}
		
		/**
		 * Collects variable names seen during a top-down walk; each instance collects into its own
		 * set.
		 */
		private class ExpressionObserver implements MatchableObserver
		{
				private HashSet<String> varNames = new HashSet<String>();
				public HashSet<String> getVarNames() {
						return varNames;
				}
				@Override
				public boolean notifyNodeFound(Matchable matchable, LightID deweyId) throws XQueryException {
						if (matchable instanceof XTCxqueryVarRef) {
								varNames.add(((XTCxqueryVarRef)matchable).getQName());
						}
						// An axis step reads the context item, so it is counted as a use of
						// fs:dot, which ties the expression to a clause that binds that name.
						if (matchable instanceof XTCxqueryAxisStep) {
								// Add context node as fs:dot
								varNames.add("fs:dot");
						}
						return false;				
				}		
		}
}
