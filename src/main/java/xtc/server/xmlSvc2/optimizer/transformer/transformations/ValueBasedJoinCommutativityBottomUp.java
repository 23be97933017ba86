/*
 * Builds the swapped-input form of a value hash join on a clone of the plan; for any other
 * physical operator, apply returns null. The clone gets its two tuple variables reordered, the two
 * operands of its comparison predicate exchanged, its output expressions inverted through
 * TransformationUtil and its two children swapped. It is then marked as no longer for-independent.
 * An XQueryException during the rewrite also yields null, so null means either that the rule
 * doesn't apply or that it failed.
 */
package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.transformer.TransformationUtil;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * Value-based Join Commutativity
 *
 */
public class ValueBasedJoinCommutativityBottomUp implements Transformation {
    
    /** {@inheritDoc} */
    public Plan apply(Plan p, XTCxqueryContext context) {
        // The rule is selected by physical operator, not by plan class, so the cast to Select
        // below relies on every ValueHashJoin plan being a Select.
        PhysicalOperator physicalOp = p.getImplementation().getOperatorType();
        
        if (physicalOp == PhysicalOperator.ValueHashJoin) {

            Select hashJoin;
            try {
                // Every step after this one works on hashJoin, and hashJoin is what apply returns.
                hashJoin = (Select) ((Select) p).clone();
                
                // switch order of children
                ArrayList<QgmTupleVariable> tupVars = hashJoin.getTupleVariables();
                
                ArrayList<QgmTupleVariable> newTupVars = new ArrayList<QgmTupleVariable>(tupVars.size());
                
                QgmExpression predicate = hashJoin.getPredicate();
                XTCxqueryComparisonExpr expr = (XTCxqueryComparisonExpr) predicate.getExpression();
                
                predicate.getTupleVariableRefs();
                // The for and let variables are chosen by isFor on entry 0. If entry 0 is a for
                // variable, it is the for side and entry 1 is the let side; otherwise the roles
                // are reversed. Exactly two tuple variables are assumed.
                QgmTupleVariable forTupVar = (QgmTupleVariable) (tupVars.get(0).isFor() 
                                                                 ? tupVars.get(0).clone(new CloningContext(), true) 
                                                                 : tupVars.get(1).clone(new CloningContext(), true));
                QgmTupleVariable letTupVar =  (QgmTupleVariable)  (tupVars.get(0).isFor() 
                                                                   ? tupVars.get(1).clone(new CloningContext(), true) 
                                                                   : tupVars.get(0).clone(new CloningContext(), true));
                
                // make sure tuple Vars are in the correct order 
                int newForPos = tupVars.indexOf(forTupVar) == 0 ? 1 : 0;
                // newForPos puts the for variable in the slot opposite to where indexOf finds it.
                // For example, found at 0 gives 1, so the let variable goes first; any other
                // result, including -1, gives 0.
                if (newForPos == 0) {
                    newTupVars.add(forTupVar);
                    newTupVars.add(letTupVar);
                } else {
                    newTupVars.add(letTupVar);
                    newTupVars.add(forTupVar);
                }
                hashJoin.setTupleVariables(newTupVars);
                
                // Swap operands
                ArrayList<QgmOperator> exprOps = expr.getQgmOperands();
                ArrayList<QgmOperator> newOps = new ArrayList<QgmOperator>(exprOps.size());
                
                // Exactly two operands are assumed. Reversing them keeps the comparison's sides
                // matched to the swapped children.
                QgmOperator operand1 = exprOps.get(0);
                QgmOperator operand2 = exprOps.get(1);
                newOps.add(operand2);
                newOps.add(operand1);
                
                expr.setQgmOperands(newOps);
                
                // switch order of Children
                
                ArrayList<Plan> children = hashJoin.getChildren();
                // Both children are read before the list is cleared so they can be re-added in
                // reverse order.
                Plan leftChild = children.get(0);
                Plan rightChild = children.get(1);
                // The output expressions are inverted to follow the new child order.
                hashJoin.setOutputExpressions(TransformationUtil.invertOutputExpression(hashJoin.getOutputExpressions()));

                // The list returned by getChildren is cleared and refilled in place. No setter is
                // called, so this is how the swap reaches hashJoin.
                children.clear();
                children.add(rightChild);
                children.add(leftChild);
                

                // the swapped join is no longer for-independent
                hashJoin.setForIndependent(false);
                
            } catch (XQueryException e) {
                // failed to clone (and thus transform) this join
                return null;
            }
        
            return hashJoin;
        }        
        // For any operator other than ValueHashJoin, no alternative plan is produced.
        return null;
    }    
}
