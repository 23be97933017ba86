/*
 * Simplifies a typeswitch expression whose branch can be chosen from the static type of its
 * operand, replacing the whole typeswitch with that branch's return expression. The constructor
 * builds the tree shape the engine must find: a typeswitch with a switch operand, case clauses and
 * a default return clause, with variable references matched under each return clause. transform
 * reads the matched nodes back by those same type names. The branch variable is inlined only when
 * it occurs once among the matched references; with several occurrences nothing is rewritten.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryReturnClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxqueryCaseClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxquerySwitchExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxqueryTypeswitchExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class TypeswitchPattern extends AbstractPattern implements Pattern
{
				/**
				 * Used only to ask the switch operand for its static type in transform.
				 */
				private XTCxqueryContext			context;
				
		public TypeswitchPattern(XTCxqueryContext context) {
				this.context = context;
				// First build root node of pattern
				patternRoot = new PatternNode("XTCxqueryTypeswitchExpr", null, 1, 1, null);
				// Build switch expression node
				new PatternNode("XTCxquerySwitchExpr", patternRoot, 0, 1, null);
				// Build case clause nodes
				PatternNode caseClauses      = new PatternNode("XTCxqueryCaseClause", patternRoot, 0, 2, null);
				// Variable references are matched under each case return clause so transform can
				// find the uses of the case variable there.
				PatternNode returnClause     = new PatternNode("XTCxqueryReturnClause", caseClauses, 0, 1, null);
				new PatternNode("XTCxqueryVarRef", returnClause, 1, 3, null);
				// Build default return clause nodes
				PatternNode defaultReturn     = new PatternNode("XTCxqueryReturnClause", patternRoot, 0, 1, null);
				// The default return clause hangs directly under the typeswitch root, which is how
				// transform tells it apart from the case return clauses.
				new PatternNode("XTCxqueryVarRef", defaultReturn, 1, 3, null);
				// Anchor match nodes in AbstractPattern
				patternNodes = exposePatternNodes();
		}
		
		@Override
		public void transform(Match match) throws XQueryException
		{
				
				MatchNode typeswitchExprMatchNode 	     = match.getMatchNode();
				XTCxqueryTypeswitchExpr typeswitchExpr = (XTCxqueryTypeswitchExpr) typeswitchExprMatchNode.getHit().getHitMatchable();
				// Only the first matched switch operand node is read; its static type decides
				// which branch is taken below.
				XTCxquerySwitchExpr switchExpr = (XTCxquerySwitchExpr) typeswitchExprMatchNode.getMatchNode(0, "XTCxquerySwitchExpr").getHit().getHitMatchable();
				ArrayList<MatchNode>  caseClauseMatchNodes   = typeswitchExprMatchNode.getMatchNodes("XTCxqueryCaseClause");
				XTCxqueryType 		switchType			   = switchExpr.getStaticType(context);
				// Find an exactly matching case clause, otherwise the default applies. If a clause has
				// the switch type as subtype, then nothing can be done.
				int 	substitutionPos = caseClauseMatchNodes.size();
				// substitutionPos starts at the clause count, which marks "no case matches": with
				// three clauses it stays 3 when none match and the default is used, and with no
				// clauses at all it is 0 == 0, so the default is used too.
				boolean subtypeFound	= false;
				for (int i = 0; i < caseClauseMatchNodes.size(); i++) {
						XTCxqueryType  clauseType = ((XTCxqueryCaseClause)caseClauseMatchNodes.get(i).getHit().getHitMatchable()).getPredefinedType();
						if (clauseType.matches(switchType)) {
								// Only the first matching clause is kept, as a typeswitch picks
								// its first matching case: if clauses 1 and 2 both match,
								// substitutionPos stays 1.
								if (substitutionPos == caseClauseMatchNodes.size()) {
										substitutionPos = i;
								}
						} else if (clauseType.hasSubtype(switchType)) {			    
								// The flag is set by any non-matching clause for which hasSubtype
								// holds and is checked after the loop, so it blocks the rewrite
								// even when an earlier clause matched.
								subtypeFound = true;
						} 						
				}
				if (substitutionPos < caseClauseMatchNodes.size() && !subtypeFound) {
						MatchNode 	 caseClauseMatchNode = caseClauseMatchNodes.get(substitutionPos);
						String		 varName			 = ((XTCxqueryCaseClause)caseClauseMatchNode.getHit().getHitMatchable()).getVarName();	
						MatchNode   returnClauseMatchNode = caseClauseMatchNode.getMatchNode(0, "XTCxqueryReturnClause");
						ArrayList<MatchNode> varRefMatchNodes      = returnClauseMatchNode.getMatchNodes("XTCxqueryVarRef");
						ArrayList<XTCxqueryVarRef> subsVarRefs = new ArrayList<XTCxqueryVarRef>();
				 		for (MatchNode varRefMatchNode : varRefMatchNodes) {
						    XTCxqueryVarRef varRef = (XTCxqueryVarRef) varRefMatchNode.getHit().getHitMatchable();
						    // Only references whose name equals the case variable are substitution
						    // targets; other matched references stay as they are.
						    if (varRef.getQName().equals(varName)) {
								subsVarRefs.add(varRef);
						    }
						}
						// With no use of the variable the return expression replaces the
						// typeswitch directly; with exactly one use, that reference first receives
						// the switch operand expression.
						boolean replaceTypeswitchExpr = true;
						if (subsVarRefs.size() == 1) {
								XTCxqueryVarRef subsVarRef = subsVarRefs.get(0);								
								subsVarRef.getParent().replaceChild(subsVarRef, switchExpr.getExpression());
				    } else if (subsVarRefs.size() > 1) {				    	
				    		// There is more than 1 occurrence of the var name. In-lining would result in 
						    // multiple evaluations of switch expression. Cannot remove typeswitch expression.
						    replaceTypeswitchExpr = false;					
				    }
				    if (replaceTypeswitchExpr) {
						    // The return expression is fetched after the inlining, so the
						    // substituted operand is inside what replaces the typeswitch.
						    XTCxqueryExpression returnExpr = ((XTCxqueryReturnClause)returnClauseMatchNode.getHit().getHitMatchable()).getExpression();
						    typeswitchExpr.getParent().replaceChild(typeswitchExpr, returnExpr);
				    }
				} else if (!subtypeFound) {
						// Case default is to be applied
						String 		 varName		   			 = typeswitchExpr.getDefaultVarName();
						// The same single-use inlining rule as for a case clause applies, using
						// the default variable name and the root-level return clause.
						MatchNode    returnClauseMatchNode 		   = typeswitchExprMatchNode.getMatchNode(0, "XTCxqueryReturnClause");
						ArrayList<MatchNode> varRefMatchNodes        = returnClauseMatchNode.getMatchNodes("XTCxqueryVarRef");
						ArrayList<XTCxqueryVarRef> subsVarRefs = new ArrayList<XTCxqueryVarRef>();
				 		for (MatchNode varRefMatchNode : varRefMatchNodes) {
						    XTCxqueryVarRef varRef = (XTCxqueryVarRef) varRefMatchNode.getHit().getHitMatchable();
						    if (varRef.getQName().equals(varName)) {
								subsVarRefs.add(varRef);
						    }
						}
						boolean replaceTypeswitchExpr = true;
						if (subsVarRefs.size() == 1) {								
								XTCxqueryVarRef subsVarRef = subsVarRefs.get(0);								
								subsVarRef.getParent().replaceChild(subsVarRef, switchExpr.getExpression());
				    } else if (subsVarRefs.size() > 1) {				    	
				    		// There is more than 1 occurrence of the var name. In-lining would result in 
						    // multiple evaluations of switch expression. Cannot remove typeswitch expression.
						    replaceTypeswitchExpr = false;					
				    }
				    if (replaceTypeswitchExpr) {
						    XTCxqueryExpression returnExpr = ((XTCxqueryReturnClause)returnClauseMatchNode.getHit().getHitMatchable()).getExpression();
						    typeswitchExpr.getParent().replaceChild(typeswitchExpr, returnExpr);
				    }
				}						
		}		
}
