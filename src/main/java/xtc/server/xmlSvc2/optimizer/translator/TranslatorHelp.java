package xtc.server.xmlSvc2.optimizer.translator;

import java.util.ArrayList;
import java.util.HashSet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalCasIndexScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Stateless helpers for translating optimizer plans into PAL operators. Every method works only on
 * its arguments and the passed TranslationContext.
 */
public class TranslatorHelp {

	/**
	 * this method inserts a sort operator over an operator, if the operator does not
	 * support the needed order. Access operators (except CAS index scans) and
	 * PalTupleSorts do not need to be wrapped, as they already deliver the order.
	 *
	 * @return the operator, possibly wrapped by a sort operator
	 * @throws XQueryException
	 */
	public static PalOperator injectSortOperator(TranslationContext context,
			QgmTupleVariableRef tupleVariable, PalOperator operator)
		throws XQueryException {

		// A CAS index scan is always wrapped when a tuple variable is given. Any other operator is
		// wrapped only when it is neither an access operator nor already a tuple sort, and a tuple
		// variable is given. With a null tupleVariable, every operator comes back unchanged.
		if ((operator instanceof PalCasIndexScan
		 || ! (operator instanceof PalAbstractAccessOperator
		 || operator instanceof PalTupleSortOperator))
				&& tupleVariable != null) {

			// a sort operator is needed
			int[] orderSpec = { tupleVariable.getProjectionMask() };
			// The order spec has a single entry, the projection mask of the referenced tuple
			// variable, so the sort orders on that one column only.
			operator = new PalTupleSortOperator(context.getXQueryContext(),
					operator, orderSpec);
		}
		return operator;
	}

	/**
	 * This method checks if variables from this select are only referenced once
	 * within the predicate. Only independent for variables are rewritten.
	 *
	 * @param selectOp
	 * @return a list of tupleVariables that are allowed to be rewritten
	 * @throws XQueryException
	 */
	public static ArrayList<QgmTupleVariable> getRewriteableTupleVariables(
			Select selectOp) throws XQueryException {
		// Holds candidates in the order of selectOp.getTupleVariables(). It stays empty when none
		// qualifies.
		ArrayList<QgmTupleVariable> result = new ArrayList<QgmTupleVariable>();
		QgmProjectionSpecification projSpec = selectOp.getProjectionSpecification();
		QgmSortingSpecification sortSpec = selectOp.getSortingSpecification();
		QgmExpression predicate = selectOp.getPredicate();
		// check each tupleVariable
		for (QgmTupleVariable tupVar : selectOp.getTupleVariables()) {
			// at the moment we rewrite only for and only independent variables
			if (!tupVar.isDependent() && tupVar.isFor()) {
				// The checks below loop over every reference in the predicate, not just those to
				// tupVar. A projected or sorted reference to any variable therefore rejects each
				// candidate it is checked for.
				boolean rewriteable = true;
				// check if this tupleVariable is projected by this select
				// or if it is used in the sort spec
				ArrayList<QgmTupleVariableRef> tupVarRefs = predicate.getTupleVariableRefs();
				for (QgmTupleVariableRef tupVarRef : tupVarRefs) {
					if (projSpec.containsTupleVariable(
							tupVarRef.getTupleVariable().getId(),
							tupVarRef.getProjectionMask())) {
						rewriteable = false;
						break;
					}
					// if there is a sort spec, and the tupleVariable is sorted
					// do not check this tupleVariable
					if (sortSpec != null && sortSpec.containsTupVarRef(tupVarRef)) {
						rewriteable = false;
						break;
					}
					// check if this tupleVariable is referenced globally
					ArrayList<QgmOperator> globalRefs = tupVar
						.getCorrelatedOperators();
					// A null list of correlated operators counts as no correlation.
					if (globalRefs != null) {
						for (QgmOperator op : globalRefs) {
							if (op instanceof QgmTupleVariableRef
									&& ((QgmTupleVariableRef) op).equals(
											tupVarRef.getTupleVariable().getId(),
											tupVarRef.getProjectionMask())) {
								// There is no break here. The scan goes on, but once rewriteable
								// is false the outcome is fixed.
								rewriteable = false;
							}
						}
					}
				}
				// count how often the tuple variable is referenced within
				// the predicate
				int referenceCounter = 0;
				// Counts by object identity against tupVar. For the predicate $x = $y + $x the
				// count for $x is 2, so $x is not returned.
				for (QgmTupleVariableRef tupVarRef : predicate.getTupleVariableRefs()) {
					if (tupVarRef.getTupleVariable() == tupVar) {
						referenceCounter++;
					}
				}
				// if the tupleVariable is valid, add it to the result
				if (rewriteable && referenceCounter == 1) {
					// Only a count of exactly 1 qualifies. A variable that does not occur in the
					// predicate (count 0) is excluded as well.
					result.add(tupVar);
				}
			}
		}
		return result;
	}

	/**
	 * this method hashes a new tuple generator into the access operators
	 * registered for the id of this select operator
	 *
	 * @param select
	 * @param tupleGenerator the generator to be hashed into the context
	 */
	public static void hashTupleGenerator(TranslationContext context,
			Plan select, PalTupleGenerator tupleGenerator) {
		// The plan's QGM id is the key for both the tuple access operator lists and the axis
		// access operator lists in the context.
		int id = select.getQgmID();
		// hash the tuple generator in the access operators of the same id
		if (context.containsTupleAccessOperator(id)) {
			// if the tuple generator is to be set, remove the current
			// operators to re-associate them with the new tuple generator
			ArrayList<PalTupleAccessOperator> ops = context.getTupleAccessOperators(id);
			// iterate through operators and replace
			ArrayList<PalTupleAccessOperator> newOps = new ArrayList<PalTupleAccessOperator>(
					ops.size());
			// Tuple access operators stay registered under the same id after rebinding. A later
			// call for this id rebinds them again to a newer generator.
			for (PalTupleAccessOperator op : ops) {
				op.setTupleGenerator(tupleGenerator);
				newOps.add(op);
			}
			context.replaceTupleAccessOperators(id, newOps);
		}
		// check if it is necessary to hash this tuple generator in the
		// abstract axis access operators
		if (context.containsAxisAccessOperator(id)) {
			// remove the operators as they will be re-associated with
			// the new tuple generator
			ArrayList<PalAbstractAxisAccessOperator> ops = context
				.getAndRemoveAbstractAxisAccessOperators(id);
			// Axis access operators were taken out of the context above, so they are rebound once.
			// A later call for the same id finds none of them.
			for (PalAbstractAxisAccessOperator op : ops) {
				op.setTupleGenerator(tupleGenerator);
			}
		}
	}
	
	/**
     * Checks for wildcard tests on children.
     * 
     * @param root
     * @return true, if the structural join represented by root is used
     *         for wildcard tests. False otherwise.
     */
    public static boolean checkForWildcard(StructuralJoin root) {
        // Only tuple variables fed by a QgmAccessOp are inspected. A node test that is not a name
        // test counts as no wildcard, and the first wildcard found ends the search.
        for (QgmTupleVariable var : root.getTupleVariables()) {
            QgmOperator op = var.getInput();
            if (op instanceof QgmAccessOp) {
                QgmAccessOp aop = (QgmAccessOp) op;
                // check if there is a wildcard test on the children
                // first,we set it to false
                boolean isWildcard = false;
                NodeTest test = aop.getNodeTest();
                if (test instanceof XTCxqueryNameTest) {
                    XTCxqueryNameTest nameTest = (XTCxqueryNameTest) test;
                    isWildcard = nameTest.isWildcardTest();
                }
                
                if (isWildcard) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if leftChild is an Access plan whose implementation
     * is the given physical operator.
     * 
     * @param leftChild
     * @param operator
     * @return true, if leftChild is an Access plan implemented
     * with operator. False otherwise
     */
    public static boolean isIndexAccess(Plan leftChild,
            PhysicalOperator operator) {
        // The operator type is compared by reference. Any plan that is not an Access yields false.
        if (leftChild instanceof Access) {
            Access a = (Access) leftChild;
            
            if (leftChild.getImplementation()
                    .getOperatorType() == operator) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }
    
    /**
     * Whether the stack tree join runs the given structural join, as EnumerativeSearch.prune keeps
     * it: on the attribute axis only over a content or CAS index scan, and never on the self,
     * following(-sibling) and preceding(-sibling) axes.
     */
    public static boolean stackTreeRuns(StructuralJoin join) {
        int axis = join.getAxis();
        boolean indexInput = false;
        for (Plan input : join.getChildren()) {
            indexInput |= isIndexAccess(input, PhysicalOperator.ContentIndexScan)
                    || isIndexAccess(input, PhysicalOperator.CasIndexScan);
        }
        return !((axis == XTCxqueryAxisStep.ATTRIBUTE_STEP && !indexInput) || axis == XTCxqueryAxisStep.SELF_STEP
                || axis == XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP || axis == XTCxqueryAxisStep.FOLLOWING_STEP
                || axis == XTCxqueryAxisStep.PRECEDING_SIBLING_STEP || axis == XTCxqueryAxisStep.PRECEDING_STEP);
    }

    /**
     * Checks if the select matches a value hash join
     * predicate pattern.
     * 
     * @param select
     * @return true if select is a value hash join select.
     * False otherwise.
     */
    public static boolean isValueHashJoin(Select select) {
        // Only the first two tuple variables are examined; a list of fewer than two is no match.
        try {
            // check the combination of the tuple variables
            ArrayList<QgmTupleVariable> tupVars = 
                select.getTupleVariables();
            // FIXME we only support joins for now
            if (tupVars.size() < 2) {
                return false;
            }
            QgmTupleVariable tupVar1 = tupVars.get(0);
            QgmTupleVariable tupVar2 = tupVars.get(1); 
            // Accepted pairs are (independent for, dependent let) and (dependent let, independent
            // for). The order of the pair is kept because it decides the sort order.
            if (tupVar1.isFor()) {
                // the rewrite supports only independent for variables
                if (tupVar1.isDependent()) {
                    return false;
                }
                // check the second one
                if (tupVar2.isLet() && tupVar2.isDependent()) {
                    // keep the order to know the sort order
                } else { // not a valid combination
                    return false;
                }
            } else if (tupVar1.isLet()) {
                if (tupVar2.isFor() && !tupVar2.isDependent()) {
                    // keep the order to know the sort order
                    if (!tupVar1.isDependent()) {
                        return false;
                    }
                } else { // not a valid combination
                    return false;
                }
            } else { // neither for nor let
                return false;
            }
            // check the predicate
            QgmExpression predicate = select.getPredicate();
            // the expression has to be a comparison expression
            if (predicate == null
                    || !(predicate.getExpression() instanceof XTCxqueryComparisonExpr)) {
                return false;
            }
            XTCxqueryComparisonExpr cmpExpr = (XTCxqueryComparisonExpr) predicate
                .getExpression();
            // only two comparison methods are supported
            if (cmpExpr.getComparisonMethod() != XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON
                    && cmpExpr.getComparisonMethod() != XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON) {
                return false;
            }
            // check which references are used
            HashSet<Integer> hashedTupVars = new HashSet<Integer>();
            // Collects distinct tuple variable ids, so two references to the same variable count
            // once. For example, $x = $x fails the check below.
            for (QgmTupleVariableRef tupVarRef : predicate.getTupleVariableRefs()) {
                hashedTupVars.add(tupVarRef.getTupleVariable().getId());
            }
            // there have to be at least two
            if (hashedTupVars.size() < 2) {
                return false;
            }
            
            // now each side has to be dependend on a different access, i.e.
            // between the comparison there has to be no access operator
            ArrayList<QgmTupleVariableRef> tupVarRefs = predicate
                .getTupleVariableRefs();
            // Exactly two references in total are required, which together with the distinct-id
            // check means one per variable. $a = $b passes, while $a = $b + $a has three
            // references and is rejected.
            if (tupVarRefs.size() != 2) {
                return false;
            } else {
                // find the operators directly below the comparison expression
                QgmOperator belowCmp1 = null;
                QgmOperator belowCmp2 = null;
                // get the first one and try to find the comparison expression
                QgmOperator parent = (QgmOperator) tupVarRefs.get(0).getParent();
                // Climbs from the reference to the operator directly under the comparison. Meeting
                // a non-operator ancestor first rejects the select.
                while (parent.getParent() != cmpExpr) {
                    if (!(parent.getParent() instanceof QgmOperator)) {
                        // not a valid expression
                        return false;
                    }
                    parent = (QgmOperator) parent.getParent();
                }
                belowCmp1 = parent;
                // second 
                parent = (QgmOperator) tupVarRefs.get(1).getParent();
                while (parent.getParent() != cmpExpr) {
                    if (!(parent.getParent() instanceof QgmOperator)) {
                        // not a valid expression
                        return false;
                    }
                    parent = (QgmOperator) parent.getParent();
                }
                belowCmp2 = parent;
                // if they are equal the tupleVariables are mixed up by 
                // a sub expression, ie the select has to be executed 
                // on columns instead of two independent streams
                if (belowCmp1 == belowCmp2) {
                    // If both references lie under the same child of the comparison, one operand
                    // mixes both variables. The select then cannot be split into two independent
                    // input streams.
                    return false;
                }
            }
        } catch (XQueryException e) {
            // An XQueryException raised while inspecting the select is printed and treated as no
            // match.
            e.printStackTrace();
            return false;
        }
         
        return true;
    }

    
    /**
     * Checks if the select matches an ordered value merge join 
     * predicate pattern.
     * 
     * @param selectOp
     * @return true if selectOp is an order value merge join select.
     * False otherwise.
     */
    public static boolean isValueMergeJoin(Select selectOp) {
        
        try {
            // sortings occurred after this select operator,
            // they have to be within a let tuple variable
            if (selectOp.getSortingSpecification() != null) {
                // A select that carries a sorting specification is never a merge join.
                return false;
            }
            
            ArrayList<QgmTupleVariable> tupVars = selectOp
                .getTupleVariables();
            // FIXME we only support joins for now
            if (tupVars.size() != 2) {
                // Exactly two tuple variables are required, and the pairs accepted below are the
                // same as in isValueHashJoin.
                return false;
            }
            QgmTupleVariable tupVar1 = tupVars.get(0);
            QgmTupleVariable tupVar2 = tupVars.get(1); 
            if (tupVar1.isFor()) {
                // the rewrite supports only independent for variables
                if (tupVar1.isDependent()) {
                    return false;
                }
                // check the second one
                if (tupVar2.isLet() && tupVar2.isDependent()) {
                    // keep the order to know the sort order
                } else { // not a valid combination
                    return false;
                }
            } else if (tupVar1.isLet()) {
                if (tupVar2.isFor() && !tupVar2.isDependent()) {
                    // keep the order to know the sort order
                    if (!tupVar1.isDependent()) {
                        return false;
                    }
                } else { // not a valid combination
                    return false;
                }
            } else { // neither for nor let
                return false;
            }
            // check the predicate
            QgmExpression predicate = selectOp.getPredicate();
            
            // A missing predicate, a predicate that is not a comparison, and a node comparison all
            // reject the select.
            if (predicate == null) {
                return false;
            }
            
            if (!(predicate.getExpression() 
                    instanceof XTCxqueryComparisonExpr)) {
                return false;
            }
            
            XTCxqueryComparisonExpr cmpExpr = 
                (XTCxqueryComparisonExpr)predicate.getExpression();
            
            if (cmpExpr.isNodeComparison()) {
                return false;
            }
            
            // check which references are used
            HashSet<Integer> hashedTupVars = new HashSet<Integer>();
            for (QgmTupleVariableRef tupVarRef : predicate.getTupleVariableRefs()) {
                hashedTupVars.add(tupVarRef.getTupleVariable().getId());
            }
            // there have to be at least two
            if (hashedTupVars.size() < 2) {
                return false;
            }
            
            // now each side has to be dependend on a different access, i.e.
            // between the comparison there has to be no access operator
            ArrayList<QgmTupleVariableRef> tupVarRefs = predicate
                .getTupleVariableRefs();
            if (tupVarRefs.size() != 2) {
                return false;
            } else {
                // find the operators directly below the comparison expression
                QgmOperator belowCmp1 = null;
                QgmOperator belowCmp2 = null;
                // get the first one and try to find the comparison expression
                QgmOperator parent = (QgmOperator) tupVarRefs.get(0).getParent();
                while (parent.getParent() != cmpExpr) {
                    if (!(parent.getParent() instanceof QgmOperator)) {
                        // not a valid expression
                        return false;
                    }
                    parent = (QgmOperator) parent.getParent();
                }
                belowCmp1 = parent;
                // second 
                parent = (QgmOperator) tupVarRefs.get(1).getParent();
                while (parent.getParent() != cmpExpr) {
                    if (!(parent.getParent() instanceof QgmOperator)) {
                        // not a valid expression
                        return false;
                    }
                    parent = (QgmOperator) parent.getParent();
                }
                belowCmp2 = parent;
                // if they are equal the tupleVariables are mixed up by 
                // a sub expression, ie the select has to be executed 
                // on columns instead of two independent streams
                if (belowCmp1 == belowCmp2) {
                    return false;
                }
            }
            
            // at least one tuple variable has to be a let expression dependend
            // on a for expression
            boolean found = false;
            // i is the position of tupVarRef in tupVarRefs, so 1-i picks the other reference. This
            // works because the list has exactly two entries.
            int i = 0;
            for (QgmTupleVariableRef tupVarRef : tupVarRefs ) {
                QgmTupleVariable tupVar = tupVarRef.getTupleVariable();
                // A match needs a let variable whose input is a tuple variable reference, with a
                // for variable behind the other reference.
                if (tupVar.isLet()) {
                    if (tupVar.getInput() instanceof QgmTupleVariableRef) {
                        QgmTupleVariable other = 
                            tupVarRefs.get(1-i).getTupleVariable();
                        if (other.isFor()) {
                            found = true;
                        }
                    }
                }                    
                i++;
            }
            if (!found) {
                return false;
            }
        
        } catch (XQueryException ex) {
            // An XQueryException is treated as no match and is not reported.
            return false;
        }
        
       return true;
    }


}
