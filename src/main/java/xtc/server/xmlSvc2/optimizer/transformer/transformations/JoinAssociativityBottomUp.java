package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.Implementation;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.transformer.TransformationUtil;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * This class implements the join associativity rule.
 */

public final class JoinAssociativityBottomUp implements Transformation {

    /**
     * Debug switch for this rule.
     */
    private static final boolean DEBUG = false;

    /**
     * The constructor for this class.
     */
    public JoinAssociativityBottomUp() {
        // sink
    }

    /**
     * This method implements the transformation.
     *
     * @param plan           A plan to transform.
     * @param context        The query context.
     * @return               The transformed plan or null.
     */
    @Override
    public Plan apply(Plan plan, XTCxqueryContext context) {

        // A null plan gives null.
        if (plan == null) {
            return null;
        }

        // this transformation is only applicable to explicit joins
        if ((plan instanceof StructuralJoin) && (plan.getChildren().size() == 2)) {

            // Only a StructuralJoin with exactly two children is considered. The clone keeps the
            // incoming plan unchanged.
            StructuralJoin root = (StructuralJoin) plan.clone();

            // Joins with any of these axis codes are never reordered.
            if (root.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP
                    || root.getAxis() == XTCxqueryAxisStep.SELF_STEP
                    || root.getAxis() == XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP
                    || root.getAxis() == XTCxqueryAxisStep.FOLLOWING_STEP
                    || root.getAxis() == XTCxqueryAxisStep.PRECEDING_SIBLING_STEP
                    || root.getAxis() == XTCxqueryAxisStep.PRECEDING_STEP) {
                return null;
            }

            // Only the shape join(X, join(Y, Z)) is rewritten, into join(join(X, Y), Z). The old
            // right join becomes the new root, and the old root becomes its left input.
            Plan rightTopChild = root.getChildren().get(1);

            if (rightTopChild instanceof StructuralJoin) {
                // clone the join predicates
                StructuralJoin top = (StructuralJoin) root.clone();

                Plan leftChild = top.getChildren().get(0);
                StructuralJoin bottom = (StructuralJoin) top.getChildren().get(1);

                // do not perform the transformation for a navigating join over
                // DocumentRootAccess, or for a navigating top join.
                if (bottom.getImplementation().getType() == Implementation.Type.NAVIGATION
                        && bottom.getChildren().get(1).getImplementation().getOperatorType()
                        == PhysicalOperator.DocumentRootAccess) {
                    return null;
                }
                if (top.getImplementation().getType() == Implementation.Type.NAVIGATION) {
                    return null;
                }

                // if either join predicate contains "*", no join reordering
                // is performed
                if (TranslatorHelp.checkForWildcard(top)
                    || TranslatorHelp.checkForWildcard(bottom)) {
                    return null;
                }

                // These three mask combinations make adjustProjectionSpecifications throw as well.
                // Rejecting them here avoids rewiring the clones first.
                if (TransformationUtil.checkInputMask(true, false, false, true, bottom, top)
                    || TransformationUtil.checkInputMask(true, true, false, true, bottom, top)
                    || TransformationUtil.checkInputMask(true, false, true, false, bottom, top)) {
                    return null;
                }

                // tmp list
                ArrayList<Plan> parentList = new ArrayList<Plan>();

                // set the parents/children for the new top join
                parentList.add(leftChild);
                // Bottom's child list is read here and below before setChildren replaces it.
                // Reordering these steps would pick up the new children instead.
                leftChild.setParent(top);
                parentList.add(bottom.getChildren().get(0));
                bottom.getChildren().get(0).setParent(top);
                top.setChildren(parentList);

                // set parent/children for the new bottom join
                bottom.setParent(null);
                ArrayList<Plan> rightList = new ArrayList<Plan>();
                rightList.add(top);
                top.setParent(bottom);

                // Bottom's old right input Z stays its right input, next to the new left input
                // top.
                rightList.add(bottom.getChildren().get(1));
                bottom.getChildren().get(1).setParent(bottom);

                bottom.setChildren(rightList);

                // we need to adjust output/projection specification of joins
                try {
                    // Any mask combination that is unsupported or needs a cartesian product raises
                    // XQueryException, and the rule then returns null.
                    adjustProjectionSpecifications(top, bottom);
                } catch (XQueryException e) {
                    return null;
                }

                // The DDO flag follows the root position: the new root takes top's value and top
                // clears it; a new top that returns both inputs repeats the new root's nodes.
                bottom.setDDO(top.isDdo() || top.getReturns(StructuralJoin.InputType.B));
                top.setDDO(false);

                // if the bottom join is nest (child | descendant) we do not
                // want to create another join.
                if ((bottom.getImplementation().getOperatorType() == PhysicalOperator.NavTree)
                        && (bottom.getChildren().get(0) instanceof StructuralJoin)) {
                    return null;
                }

                return bottom;
            }
        }
        return null;
    }

    /**
     * This method adjusts the output of the two inputs of both joins according to
     * the reordering
     *
     * @param top
     *            The new top join.
     * @param bottom
     *            The new bottom join.
     * @throws XQueryException
     *             If the join order is not supported or not interesting.
     */
    private void adjustProjectionSpecifications(final StructuralJoin top, final StructuralJoin bottom)
            throws XQueryException {

        // The masks are tested in this order and the first match wins. Only three combinations are
        // rewritten; every other one throws.
        if (TransformationUtil.checkInputMask(true, true, true, false, bottom, top)) {
            // Full(A,B) Left-Semi(A,C) == Full(A,C) Left-Semi(A, B)
            FullJoinLeftSemi(top, bottom);
        } else if (TransformationUtil.checkInputMask(true, true, false, true, bottom, top)) {
            throw new XQueryException("Non interesting join order due to required cartesian product");
        } else if (TransformationUtil.checkInputMask(true, true, true, true, bottom, top)) {
            throw new XQueryException("Not supported yet!");
        } else if (TransformationUtil.checkInputMask(false, true, true, false, bottom, top)) {
            // Right-Semi(A,B) Left-Semi(C,B) == Right-Semi(C,B) Left-Semi(A,B)
            RightSemiLeftSemi(top, bottom);
        } else if (TransformationUtil.checkInputMask(false, true, false, true, bottom, top)) {
            // Right-Semi(A,B) Right-Semi(C,B) == Right-Semi(C,B) Right-Semi(A,B)
            RightSemiRightSemi(top, bottom);
        } else if (TransformationUtil.checkInputMask(false, true, true, true, bottom, top)) {
            throw new XQueryException("Not supported yet!");
        } else if (TransformationUtil.checkInputMask(true, false, false, true, bottom, top)) {
            throw new XQueryException("Non interesting join order due to required cartesian product");
        } else if (TransformationUtil.checkInputMask(true, false, true, false, bottom, top)) {
            throw new XQueryException("Non interesting join order due to required cartesian product");
        } else if (TransformationUtil.checkInputMask(true, false, true, true, bottom, top)) {
            throw new XQueryException("Not supported yet");
        } else {
            throw new XQueryException("Not supported yet");
        }

    }//adjustProjectionSpecifications

    /**
     * This method rewrites the projection specification of the top join. This
     * function is called when a full join and a left semi join is reordered.
     *
     * @param top
     *            The new top join.
     * @param bottom
     *            The new bottom join.
     * @throws XQueryException
     */
    private void FullJoinLeftSemi(final StructuralJoin top, final StructuralJoin bottom) throws XQueryException {
        // some modifications on the output inputs for this case are needed
        // because C must anyway be C in both cases
        top.setReturns(StructuralJoin.InputType.A, true);
        top.setReturns(StructuralJoin.InputType.B, false);
        bottom.setReturns(StructuralJoin.InputType.A, true);
        bottom.setReturns(StructuralJoin.InputType.B, true);

        // The clone is taken before top's output list is replaced, so its output count is the old
        // one used as the limit below.
        QgmProjectionSpecification topProjSpec = (QgmProjectionSpecification) top.getProjectionSpecification().clone(
                new CloningContext(), false);

        // Tuple variable 0 of top is taken as C, and every output of top that refers to it is
        // dropped.
        QgmTupleVariable tupleVarC = top.getTupleVariables().get(0);
        int projSizeCount = top.getProjectionSpecification().getOutputExpressions().size();

        ArrayList<QgmExpression> newOutputList = correctProjectionList(top, tupleVarC);

        // This is the number of dropped outputs. For example, 5 outputs with 2 of them referring
        // to C give indent 2, and each remaining mask shrinks by 2, so a mask of 4 becomes 2.
        int indent = projSizeCount - newOutputList.size();

        for (int i = 0; i < newOutputList.size(); i++) {
            // The list holds the same expression objects as top's old list, so the masks are
            // changed in place.
            QgmExpression e = newOutputList.get(i);
            QgmTupleVariableRef ref = (QgmTupleVariableRef) e.getExpression();

            // the removed bindings were positioned before this variable
            // --> the projection mask must be shifted down
            ref.setProjectionMask(ref.getProjectionMask() - indent);
        } // for

        // the new root reads as many items from the new top as the old left input of bottom gave
        newOutputList = new ArrayList<QgmExpression>(newOutputList.subList(0, bottom.getTupleSize(StructuralJoin.InputType.A)));

        // set the new output list in the projection specification of top join
        top.setOutputExpressions(newOutputList);

        // keep as many bottom outputs as the top join had before
        ArrayList<QgmExpression> newBottomOutputExpressions = new ArrayList<QgmExpression>();
        // Bottom must have at least as many outputs as top had before; fewer
        // throws IndexOutOfBoundsException.
        for (int i = 0; i < topProjSpec.getOutputExpressions().size(); i++) {
            newBottomOutputExpressions.add(bottom.getOutputExpressions().get(i));
        }
        bottom.setOutputExpressions(newBottomOutputExpressions);

        QgmProjectionSpecification bottomProjSpec = bottom.getProjectionSpecification();
        // Bottom is now the root, so it takes over the position attribute and distinct-doc-order
        // setting of top's original specification.
        bottomProjSpec.setPosAttribute(topProjSpec.hasPosAttribute());
        bottomProjSpec.setDistinctDocOrder(topProjSpec.getDistinctDocOrder());
    }// FullJoinLeftSemi

    /**
     * This method rewrites the projection specification of the top join. This
     * function is called when a right semi join and a left semi join is
     * reordered.
     *
     * @param top
     *            The new top join.
     * @param bottom
     *            The new bottom join.
     * @throws XQueryException
     */
    private void RightSemiLeftSemi(final StructuralJoin top, final StructuralJoin bottom) throws XQueryException {
        top.setReturns(StructuralJoin.InputType.A, true);
        top.setReturns(StructuralJoin.InputType.B, false);
        bottom.setReturns(StructuralJoin.InputType.A, false);
        bottom.setReturns(StructuralJoin.InputType.B, true);
        top.setRootToLeafOrder(true);

        correctProjection(top, bottom);
    }//RightSemiLeftSemi

    /**
     * This method rewrites the projection specification of the top join. This
     * function is called when a right semi join and a right semi join is
     * reordered.
     *
     * @param top
     *            The new top join.
     * @param bottom
     *            The new bottom join.
     * @throws XQueryException
     */
    private void RightSemiRightSemi(final StructuralJoin top, final StructuralJoin bottom) throws XQueryException {
        top.setReturns(StructuralJoin.InputType.A, true);
        top.setReturns(StructuralJoin.InputType.B, true);
        bottom.setReturns(StructuralJoin.InputType.A, false);
        bottom.setReturns(StructuralJoin.InputType.B, true);
        top.setRootToLeafOrder(true);

        correctProjection(top, bottom);
    }//RightSemiRightSemi

    /**
     * This method corrects the projection for right semi join.
     *
     * @param top
     *            The new top join.
     * @param bottom
     *            The new bottom join.
     * @throws XQueryException
     */
    private void correctProjection(final StructuralJoin top, final StructuralJoin bottom) throws XQueryException {

        // Both specifications are cloned before any output list is replaced, so the loops below
        // read the original masks.
        QgmProjectionSpecification bottomSpec = (QgmProjectionSpecification) bottom.getProjectionSpecification()
                .clone(new CloningContext(), true);
        QgmProjectionSpecification topSpec = (QgmProjectionSpecification) top.getProjectionSpecification().clone(
                new CloningContext(), true);

        // after applying the rule bottom is a right semi join
        // therefore the right top-input must first be transformed into an input
        // arity one format
        // so the left input of bottom is inner of new bottom and B of top

        ArrayList<QgmExpression> bottomOutputExpressions = copyAndIncreaseProjectionMask(bottom, topSpec, 0, 1);

        bottom.setOutputExpressions(bottomOutputExpressions);

        // This runs after bottom's outputs were replaced, so position 0 now means the first
        // expression of the list just set.
        ArrayList<QgmExpression> topOutputExpressions = copyAndIncreaseProjectionMask(bottom, bottomSpec, 0, 1);

        // a right join has additionally the outer input of bottom is inner of
        // top, so it must be considered in the child output list
        top.getOutputExpressions().addAll(topOutputExpressions);

        // now we must change the list (we need this for now, else it does not
        // work)
        top.setOutputExpressions(TransformationUtil.invertOutputExpression(top.getOutputExpressions()));

        // possibly the output inputs of bottom join must be transformed what
        // makes an access to rootToLeafOrder neccessary
        Plan planB = top.getChildren().get(1);
        if (planB instanceof StructuralJoin) {
            StructuralJoin joinB = (StructuralJoin) planB;

            // A root-to-leaf right input has its outputs inverted and the flag cleared, so the
            // flag and the order of its outputs agree again.
            if (joinB.getRootLeafOrder()) {
                // transform the output list with invert
                joinB.setOutputExpressions(TransformationUtil.invertOutputExpression(joinB.getOutputExpressions()));
                // set the rootToLeaf to false
                joinB.setRootToLeafOrder(false);
            }
        }
    }// correctProjection

    /**
     * This method copies and increases the projection mask of all elements in
     * projectionSpecification. This result will be used for the output list of
     * a StructuralJoin.
     *
     * @param join
     *            The join whose output expression at pos is cloned.
     * @param projectionSpecification
     *            The specification providing the projection masks.
     * @param pos
     *            The position of the output expression to clone.
     * @param increment
     *            The value added to each projection mask.
     * @return The new output list.
     * @throws XQueryException
     */
    private ArrayList<QgmExpression> copyAndIncreaseProjectionMask(final StructuralJoin join,
            final QgmProjectionSpecification projectionSpecification, final int pos, final int increment)
            throws XQueryException {

        ArrayList<QgmExpression> bottomOutputExpressions = new ArrayList<QgmExpression>();

        for (QgmExpression e : projectionSpecification.getOutputExpressions()) {
            QgmTupleVariableRef ref = (QgmTupleVariableRef) e.getExpression();

            // The join must have an output at pos. Every clone copies that same expression, and
            // only the mask differs.
            QgmExpression clone = (QgmExpression) join.getProjectionSpecification().getOutputExpressions().get(pos)
                    .clone(new CloningContext(), true);
            QgmTupleVariableRef cloneRef = (QgmTupleVariableRef) clone.getExpression();
            cloneRef.setProjectionMask(ref.getProjectionMask() + increment);

            bottomOutputExpressions.add(clone);
        } // for

        return bottomOutputExpressions;
    }

    /**
     * This method returns a list that does not contain elements for which the
     * expression of this element contains a reference to tupleVar.
     *
     * @param join
     *            The join.
     * @param tupleVar
     *            The tuple variable.
     * @return An adjusted output list.
     */
    private ArrayList<QgmExpression> correctProjectionList(final StructuralJoin join, final QgmTupleVariable tupleVar) {
        ArrayList<QgmExpression> newOutputList = new ArrayList<QgmExpression>();
        for (QgmExpression expr : join.getOutputExpressions()) {
            QgmTupleVariableRef ref = (QgmTupleVariableRef) expr.getExpression();
            // This compares by identity, so only references to this exact tuple variable object
            // are dropped. The kept expressions are the join's own objects, not copies.
            if (ref.getTupleVariable() != tupleVar) {
                newOutputList.add(expr);
            }
        } // for
        return newOutputList;
    }//correctProjectionList

}
