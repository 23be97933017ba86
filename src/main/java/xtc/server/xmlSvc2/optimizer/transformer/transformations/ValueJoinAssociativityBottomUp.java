/*
 * Rearranges a nested chain of value joins (Select nodes) by exchanging inputs between two inner
 * joins, as sketched in apply. apply clones p and follows a fixed path. p's second child must be a
 * two-variable Select. That Select's first child must be a Select whose physical operator isn't
 * Select, holding a plan and a Reference. Its second child must be a Select whose first child has
 * the same form and whose other children are all References. If all checks pass, the two inner
 * joins trade their plan and Reference inputs and the clone is returned; any failed check returns
 * null.
 */
package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Reference;
import xtc.server.xmlSvc2.optimizer.plans.Select;

/**
 * Value-based Join Associativity  
 *
 */
public class ValueJoinAssociativityBottomUp implements Transformation
{

    /**
     * Returns the rewritten clone or null; context is not read.
     */
    public Plan apply(Plan p, XTCxqueryContext context)
    {
        /*
           R1                                   R2
           |                                    |
        Select(V)                            Select(V)
         / \                                   / \
        /   \                                 /   \  
       T1   \                    ___________T1   R3     
          Select(V)             /            
           / \                 /      
          /   \               /        
         T2   R2          Select(V)     
                          /   \         
                         /     \        
                        T2      \       
                              Select(V) 
                                /   \           
                               /     \          
                              T3      \         
                                      R3
        */

        if (!(p instanceof Select) || ((Select) p).getTupleVariables().size() != 2) {
            // Only a Select with exactly two tuple variables is treated as a binary value join;
            // anything else yields null before any cloning.
            return null;
        }
        
        // new plan node for the new plan resulting from this transformation
        Select root = (Select) p.clone();
        Plan planA = root.getChildren().get(0);
        // Only the second child is followed; it must head the inner join chain.
        Plan p1 = root.getChildren().get(1);
        
        // Check first substitution rule
        if (p1 instanceof Select
                && ((Select) p1).getTupleVariables().size() == 2) {
            Select firstJoinRoot = (Select) p1;
            ArrayList<Plan> firstJoinChildren = firstJoinRoot.getChildren();
            
            // check first sub rule
            if (firstJoinChildren.get(0) instanceof Select
                    && (firstJoinChildren.get(0).getImplementation().getOperatorType() != PhysicalOperator.Select)
                    && (firstJoinChildren.get(1) instanceof Select)) {

                // firstVJ must hold a plan at position 0 and a Reference at position 1; these are
                // the pieces later exchanged with sndVJ's.
                Select firstVJ = (Select) firstJoinChildren.get(0);
                Plan planB = firstVJ.getChildren().get(0);
                Plan rA = firstVJ.getChildren().get(1);
                if (!(rA instanceof Reference)) {
                    return null;
                }

                // check constraints of second sub rule
                Select sndJoinRoot = (Select) firstJoinChildren.get(1);
                // A Select with exactly one tuple variable is not accepted as the second join.
                if (sndJoinRoot.getTupleVariables().size() == 1) {
                    return null;
                }
                ArrayList<Plan> sndJoinChildren = sndJoinRoot.getChildren();
                // onlyRefs(sndJoinChildren, 0) requires every child except the first to be a
                // Reference. For example, [Select, Reference, Reference] passes, while [Select,
                // Select] fails.
                if (sndJoinChildren.get(0) instanceof Select
                        && sndJoinChildren.get(0).getImplementation().getOperatorType() != PhysicalOperator.Select
                        && onlyRefs(sndJoinChildren, 0)) {

                    // check last constraint
                    Select sndVJ = (Select) sndJoinChildren.get(0);
                    Plan planC = sndVJ.getChildren().get(0);
                    Plan rB = sndVJ.getChildren().get(1);

                    if (!(rB instanceof Reference)) {
                        return null;
                    }

                    // replaceChild matches by the current child, so each exchange takes two calls.
                    // After these four calls, firstVJ holds planC and rB, and sndVJ holds planB
                    // and rA.
                    firstVJ.replaceChild(planB, planC);
                    firstVJ.replaceChild(rA, rB);

                    sndVJ.replaceChild(planC, planB);
                    sndVJ.replaceChild(rB, rA);

                    // The nodes changed above were reached through root's children, and root is
                    // what gets returned.
                    return root;
                }
            }
        }
        
        return null;
    }

    /**
     * Returns true when every entry other than index pos is a Reference. An empty list, or a list
     * holding only position pos, also gives true.
     */
    private boolean onlyRefs(ArrayList<Plan> plans, int pos)
    {
        for (int i=0; i<plans.size(); i++) {
            if (i != pos && !(plans.get(i) instanceof Reference)) {
                return false;
            }
        }
        
        return true;
    }

}
