/*
 * Builds a physical PAL operator chain for a Select plan node and leaves it on the translation
 * context's stack. At the bottom is a tuple generator, then a select operator for the predicate if
 * one is present, then a sort-project or project operator. DDO/position/size and output-sort
 * operators are added on top when the projection asks for them. One of three build paths is
 * chosen: an eager sort path, an eager path forced by a later FOR variable, or a lazy path.
 * Afterwards one already-translated input is popped per tuple variable and attached to the bottom
 * generator, and the finished chain is pushed for the parent to pop.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.unary;

import java.util.ArrayList;
import java.util.EmptyStackException;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBinaryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSortProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerSelectTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalLazySelectTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Pattern whose single node matches Select plan nodes; its translate method expects the inputs of
 * the Select to be on the context stack already, one per tuple variable.
 */
public final class SelectPattern extends AbstractPattern {

    @SuppressWarnings("unchecked")
    public SelectPattern() {
        PatternNode node;
        node = new PatternNode(Select.class);
        super.setParentNode(node);
    }

    @Override
    protected void translate(Plan currentPlan, TranslationContext context, ArrayList<Plan> results)
            throws TranslationException {
        try {
            // Do the check if the subgraph has already been translated...
            if (currentPlan instanceof Select && ! currentPlan.isTranslated()) {
                Select select = (Select) currentPlan;
                QgmExpression predicate = null;
                QgmSortingSpecification sortSpec = null;
                QgmProjectionSpecification projSpec = null;
                if (select.getPredicate() != null) {
                    predicate = select.getPredicate();
                }
                if (select.getSortingSpecification() != null) {
                    sortSpec = select.getSortingSpecification();
                }
                projSpec = select.getProjectionSpecification();

                ArrayList<QgmTupleVariable> tupVars = select.getTupleVariables();
                PalOperator plan = null;

                // projectionContainedInSort stays true when there is no sort spec. compileLazy is
                // cleared by whichever eager branch runs, so at most one of the three chains is
                // built.
                boolean projectionContainedInSort = true;
                boolean compileLazy = true;
                ArrayList<QgmTupleVariable> sortInputTupVars = null;

                // Every tuple variable reference in the projection output expressions is checked
                // against the sort spec. Matches are collected, and any miss clears the flag; for
                // example, with projection refs $a and $b and a sort on $a only, $b clears it and
                // the eager sort path is skipped.
                if (sortSpec != null) {
                    ArrayList<QgmExpression> projExpr = projSpec.getOutputExpressions();
                    sortInputTupVars = new ArrayList<QgmTupleVariable>();
                    for (QgmExpression expr : projExpr) {
                        ArrayList<QgmTupleVariableRef> tupVarRefs = expr.getTupleVariableRefs();
                        for (QgmTupleVariableRef tupVarRef : tupVarRefs) {
                            if (! sortSpec.containsTupVarRef(tupVarRef)) {
                                projectionContainedInSort = false;
                                // This break leaves only the inner loop, but once the flag is
                                // false it is never set back to true.
                                break;
                            } else {
                                sortInputTupVars.add(tupVarRef.getTupleVariable());
                            }
                        }
                    }
                }

                // Eager sort path: taken only when a sort spec exists and covers every referenced
                // variable, including the case where the projection references none.
                if (projectionContainedInSort && sortSpec != null) {
                    compileLazy = false;
                    // The quantifier of each collected variable is switched to FOR before the
                    // generator over all tuple variables is built.
                    for (QgmTupleVariable sortTupVar : sortInputTupVars) {
                        sortTupVar.setQuantifier(QgmTupleVariable.Quantifier.FOR);
                    }
                    PalTupleGenerator tupleGenerator = null;
                    tupleGenerator = new PalEagerSelectTupleGenerator(context.getXQueryContext(),
                            tupVars);
                    plan = tupleGenerator;

                    // Each of the three paths hands its generator, together with the Select, to
                    // TranslatorHelp.hashTupleGenerator before stacking operators on it.
                    TranslatorHelp.hashTupleGenerator(context, select, tupleGenerator);
                    if (predicate != null && plan != null) {
                        plan = new PalSelectOperator(context.getXQueryContext(), predicate, plan,
                                tupleGenerator, true, tupVars);
                    }
                    // A single sort-project operator handles both sorting and projection here, so
                    // no separate project operator is added on this path.
                    plan = new PalSortProjectOperator(context.getXQueryContext(), sortSpec,
                            projSpec, plan, tupleGenerator, true);
                }

                // Index 0 is skipped, so only a FOR variable after the first one forces the eager
                // generator. If the sort branch above already ran, its chain is kept and no
                // second chain is built.
                boolean useEagerTupleGenerator = false;
                // For example, [LET $x, FOR $y] forces the eager generator, while [FOR $x, LET $y]
                // does not.
                for (int i = 1; i < tupVars.size(); i++) {
                    if (tupVars.get(i).isFor()) {
                        useEagerTupleGenerator = true;
                        break;
                    }
                }

                // Runs only if the sort path above did not, because that path already cleared
                // compileLazy.
                if (useEagerTupleGenerator && compileLazy) {
                    compileLazy = false;
                    PalTupleGenerator tupleGenerator = null;
                    tupleGenerator = new PalEagerSelectTupleGenerator(context.getXQueryContext(),
                            tupVars);
                    plan = tupleGenerator;

                    TranslatorHelp.hashTupleGenerator(context, select, tupleGenerator);
                    boolean operatesOnInputTuples = true;
                    if (predicate != null && plan != null) {
                        plan = new PalSelectOperator(context.getXQueryContext(), predicate, plan,
                                tupleGenerator, operatesOnInputTuples, tupVars);
                    }
                    // The project operator is added only for a non-null projection spec; the
                    // generator and select operator are kept otherwise.
                    if (projSpec != null) {
                        plan = new PalProjectOperator(context.getXQueryContext(), projSpec, plan,
                                tupleGenerator, operatesOnInputTuples);
                    }
                }

                // Lazy path: a single tuple variable still gets an eager generator that operates
                // on input tuples. Two or more variables get a lazy generator with
                // operatesOnInputTuples false.
                if (compileLazy) {
                    PalTupleGenerator tupleGenerator = null;
                    boolean operatesOnInputTuples = false;
                    if (tupVars.size() == 1) {
                        tupleGenerator = new PalEagerSelectTupleGenerator(context.getXQueryContext(),
                                tupVars);
                        operatesOnInputTuples = true;
                    } else {
                        // With an empty tuple variable list no generator is made, plan stays null,
                        // and the select and sort-project steps are skipped through their plan !=
                        // null checks.
                        if (!tupVars.isEmpty()) {
                            tupleGenerator = new PalLazySelectTupleGenerator(context.getXQueryContext(),
                                    tupVars);
                        }
                    }

                    TranslatorHelp.hashTupleGenerator(context, select, tupleGenerator);
                    plan = tupleGenerator;

                    if (predicate != null && plan != null) {
                        PalSelectOperator selectOp = new PalSelectOperator(context
                                .getXQueryContext(), predicate, plan, tupleGenerator,
                                operatesOnInputTuples, tupVars);
                        plan = selectOp;
                        selectOp.getPredicate();
                    }

                    // A sort spec reaching this point is one that does not cover the projection,
                    // so sort-project is used here with operatesOnInputTuples taken from the
                    // generator choice above.
                    if (sortSpec != null && plan != null) {
                        plan = new PalSortProjectOperator(context.getXQueryContext(), sortSpec,
                                projSpec, plan, tupleGenerator, operatesOnInputTuples);
                    } else {
                        if (projSpec != null) {
                            plan = new PalProjectOperator(context.getXQueryContext(), projSpec, plan,
                                    tupleGenerator, operatesOnInputTuples);
                        }
                    }
                }

                // These projection flags add a wrapper above whatever chain was built, whichever
                // path produced it.
                if (projSpec.getContextSize() || projSpec.getContextPosition()
                        || projSpec.getDistinctDocOrder()) {
                    plan = new PalDdoCpCsOperator(context.getXQueryContext(), projSpec, plan);
                }
                // The output-ordering sort is added last, so it becomes the topmost operator.
                if (projSpec.hasOutputOrdering()) {
                    plan = new PalTupleSortOperator(context.getXQueryContext(), plan, projSpec.getOutputOrdering());
                }

                // find the bottom-most operator of the plan
                PalAbstractOperator bottom = (PalAbstractOperator) plan;
                // Every operator in the chain is cast to PalAbstractOperator while following
                // getInput down to the operator with no input.
                while (bottom.getInput() != null) {
                    bottom = (PalAbstractOperator) bottom.getInput();
                }

                // set inputs of tuple generators
                int noInputs = tupVars.size();
                // One input slot is made per tuple variable, in the same order as tupVars.
                PalOperator[] inputOps = new PalOperator[noInputs];
                try {
                    // Popping fills the slots from the highest index down, so the most recently
                    // pushed input lands last; with three variables the stack top goes to slot 2,
                    // then slot 1, then slot 0. If the stack runs out, the trace is printed and
                    // the unfilled lower slots stay null.
                    for (int i = noInputs - 1; i >= 0; i--) {
                        inputOps[i] = context.pop();
                    }
                } catch (EmptyStackException e) {
                    e.printStackTrace();
                }

                // Inputs are attached only when the bottom operator is a tuple generator.
                if (bottom instanceof PalAbstractTupleGenerator) {
                    ((PalAbstractTupleGenerator) bottom).setInputOperators(inputOps);
                }

                // Pushing the finished chain lets the parent's pattern pop it. Marking the node
                // translated makes any later visit to this node skip it.
                context.push(plan);
                currentPlan.setTranslated(true);
            }
        } catch (XQueryException e) {
            // XQueryException raised while building the operators surfaces as a
            // TranslationException carrying it as the cause.
            throw new TranslationException(e);
        }
    }

    /**
     * Walks QGM operands recursively through binary expressions and rewrites each
     * PalTupleAccessOperator. Normally the access position and projection mask are both reset to
     * 1; for example, position 5 and mask 4 give counts 4 and 3, so both end at 1. Under a
     * binary-expression parent, 2 is subtracted from each instead, so position 5 becomes 3.
     */
    private void correctPosition(ArrayList<QgmOperator> qgmOperands) {
        
        for (QgmOperator op : qgmOperands) {
            if (op instanceof PalTupleAccessOperator) {
                PalTupleAccessOperator palOp = (PalTupleAccessOperator) op;
                try {
                    int posCount = palOp.getTupleAccessPosition() - 1;
                    int projCount = palOp.getProjectionMask() - 1;
                    // The parent check overrides both counts computed just above.
                    if (op.getParent() instanceof XTCxqueryBinaryExpr) {
                        posCount = 2;
                        projCount = 2;
                    }
                    palOp.setTupleAccessPosition(palOp.getTupleAccessPosition() - posCount);
                    palOp.setProjectionMask(palOp.getProjectionMask() - projCount);
                } catch (XQueryException e) {
                    e.printStackTrace();
                }
            } else {
                // Operands that are neither tuple accesses nor binary expressions are left as they
                // are.
                if (op instanceof XTCxqueryBinaryExpr) {
                    XTCxqueryBinaryExpr e = (XTCxqueryBinaryExpr) op;
                    correctPosition(e.getQgmOperands());
                }
            }
        }
    }
}
