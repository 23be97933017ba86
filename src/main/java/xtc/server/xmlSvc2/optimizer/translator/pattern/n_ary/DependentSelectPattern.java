package xtc.server.xmlSvc2.optimizer.translator.pattern.n_ary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalInputBufferOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSortProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerSelectTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalLazySelectTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.ExpressionPushDownPattern;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Applies to single Select nodes, which the constructor sets as the pattern root; translation only
 * happens when isMatch also accepts the node.
 */
public final class DependentSelectPattern extends AbstractPattern {

  public DependentSelectPattern() {
    PatternNode node = new PatternNode(Select.class);
    super.setParentNode(node);
  }

  /**
   * Does nothing unless the plan is an untranslated Select with more than one tuple variable, a
   * predicate and a match; on success it leaves exactly one new operator on the context stack in
   * place of the popped inputs.
   */
  @Override
  protected void translate(Plan currentPlan, TranslationContext context, ArrayList<Plan> results) throws TranslationException {
    try {
      // The isTranslated check, together with setTranslated at the end, keeps the same Select from
      // being translated and pushed twice.
      if (currentPlan instanceof Select && ((Select) currentPlan).getTupleVariables().size() > 1 &&
              ((Select) currentPlan).getPredicate() != null && currentPlan.isTranslated() == false) {
        if (isMatch((Select) currentPlan)) {

          // This uses the TranslatorHelp version of the rewriteable test, while isMatch uses the
          // private method of the same name further below.
          ArrayList<QgmTupleVariable> rewriteableTupleVariables = TranslatorHelp.getRewriteableTupleVariables((Select) currentPlan);
          QgmExpression predicate = ((Select) currentPlan).getPredicate();

          if (rewriteableTupleVariables != null && predicate != null) {
            Select selectOp = (Select) currentPlan;

            QgmSortingSpecification sortSpec = null;
            QgmProjectionSpecification projSpec = null;

            if (selectOp.getPredicate() != null) {
              predicate = selectOp.getPredicate();
            }
            if (selectOp.getSortingSpecification() != null) {
              sortSpec = selectOp.getSortingSpecification();
            }
            if (selectOp.getProjectionSpecification() != null) {
              projSpec = selectOp.getProjectionSpecification();
            }

            ArrayList<QgmTupleVariable> tupVars = selectOp.getTupleVariables();


            // Generate the select implementation
            PalOperator plan = null;

            // compileLazy stays true unless one of the two eager branches below runs, so exactly
            // one of the three builds produces the chain.
            boolean projectionContainedInSort = true;
            boolean compileLazy = true;

            ArrayList<QgmTupleVariable> sortInputTupVars = null;
            if (sortSpec != null) {
              ArrayList<QgmExpression> projExpr = projSpec.getOutputExpressions();
              sortInputTupVars = new ArrayList<QgmTupleVariable>();
              // Every tuple variable reference in each projection output expression is looked up
              // in the sort spec; covered references collect their tuple variables, possibly more
              // than once.
              for (QgmExpression expr : projExpr) {
                ArrayList<QgmTupleVariableRef> tupVarRefs = expr.getTupleVariableRefs();
                for (QgmTupleVariableRef tupVarRef : tupVarRefs) {
                  if (sortSpec.containsTupVarRef(tupVarRef) == false) {
                    projectionContainedInSort = false;
                    break;
                  } else {
                    sortInputTupVars.add(tupVarRef.getTupleVariable());
                  }
                }
              }

              // When the projection is covered by the sort, the collected variables are forced to
              // FOR so that the eager generator materialises them, and sorting and projection are
              // done together by one sort-project operator.
              if (projectionContainedInSort) {
                compileLazy = false;
                for (QgmTupleVariable sortTupVar : sortInputTupVars) {
                  sortTupVar.setQuantifier(QgmTupleVariable.Quantifier.FOR);
                }

                PalTupleGenerator tupleGenerator = null;
                PalOperator[] predefinedInput = null;
                PalProjectOperator[] predefinedProjects = null;
                PredefinedInputOperators pre = getPredefinedInputOperators(context.getXQueryContext(), selectOp);
                predefinedInput = pre.predefinedOperators;
                predefinedProjects = pre.predefinedProjects;
                tupleGenerator = new PalEagerSelectTupleGenerator(context.getXQueryContext(), tupVars, predefinedInput, predefinedProjects);
                // Registers this generator for the select in the translation context.
                TranslatorHelp.hashTupleGenerator(context, selectOp, tupleGenerator);
                plan = tupleGenerator;

                // The select filters with the rewritten predicate, in which the pushed-down
                // subexpressions have become plain tuple variable references.
                if (pre.modifiedPredicate != null && plan != null) {
                  plan = new PalSelectOperator(context.getXQueryContext(), pre.modifiedPredicate, plan, tupleGenerator, true, tupVars);
                }

                plan = new PalSortProjectOperator(context.getXQueryContext(), sortSpec, projSpec, plan, tupleGenerator, true);
              }
            }


            // The scan starts at index 1, so the first tuple variable is not considered: for [let
            // a, for b] the eager generator is used, for [for a, let b] it is not.
            boolean useEagerTupleGenerator = false;
            for (int i = 1; i < tupVars.size(); i++) {
              if (tupVars.get(i).isFor()) {
                useEagerTupleGenerator = true;
                break;
              }
            }


            // The plan == null test keeps this branch from replacing a chain already built by the
            // sort branch.
            if (useEagerTupleGenerator && plan == null) {
              compileLazy = false;
              PalTupleGenerator tupleGenerator = null;
              PalOperator[] predefinedInput = null;
              PalProjectOperator[] predefinedProjects = null;

              PredefinedInputOperators pre = getPredefinedInputOperators(context.getXQueryContext(), selectOp);
              predefinedInput = pre.predefinedOperators;
              predefinedProjects = pre.predefinedProjects;
              tupleGenerator = new PalEagerSelectTupleGenerator(context.getXQueryContext(), tupVars, predefinedInput, predefinedProjects);
              plan = tupleGenerator;
              TranslatorHelp.hashTupleGenerator(context, selectOp, tupleGenerator);
              boolean operatesOnInputTuples = true;
              if (pre.modifiedPredicate != null && plan != null) {
                plan = new PalSelectOperator(context.getXQueryContext(), pre.modifiedPredicate, plan, tupleGenerator, operatesOnInputTuples, tupVars);
              }
              if (projSpec != null) {
                plan = new PalProjectOperator(context.getXQueryContext(), projSpec, plan, tupleGenerator, operatesOnInputTuples);
              }

            }

            // In the lazy build, a single tuple variable still gets an eager generator that works
            // on input tuples, while several variables get a lazy generator with
            // operatesOnInputTuples false.
            if (compileLazy) {
              PalTupleGenerator tupleGenerator = null;
              boolean operatesOnInputTuples = false;
              PredefinedInputOperators pre = null;
              if (tupVars.size() == 1) {
                pre = getPredefinedInputOperators(context.getXQueryContext(), selectOp);
                tupleGenerator = new PalEagerSelectTupleGenerator(context.getXQueryContext(), tupVars, pre.predefinedOperators, pre.predefinedProjects);
                operatesOnInputTuples = true;
                TranslatorHelp.hashTupleGenerator(context, selectOp, tupleGenerator);
              } else if (!tupVars.isEmpty()) {
                pre = getPredefinedInputOperators(context.getXQueryContext(), selectOp);
                tupleGenerator = new PalLazySelectTupleGenerator(context.getXQueryContext(), tupVars, pre.predefinedOperators, pre.predefinedProjects);
                TranslatorHelp.hashTupleGenerator(context, selectOp, tupleGenerator);
              }

              plan = tupleGenerator;

              // pre is filled only by one of the two branches above.
              if (pre.modifiedPredicate != null && plan != null) {
                plan = new PalSelectOperator(context.getXQueryContext(), pre.modifiedPredicate, plan, tupleGenerator, operatesOnInputTuples, tupVars);
              }

              // With a sort spec, sorting and projection are combined; otherwise only the
              // projection is applied.
              if (sortSpec != null && plan != null) {
                plan = new PalSortProjectOperator(context.getXQueryContext(), sortSpec, projSpec, plan, tupleGenerator, operatesOnInputTuples);
              } else if (projSpec != null) {
                plan = new PalProjectOperator(context.getXQueryContext(), projSpec, plan, tupleGenerator, operatesOnInputTuples);
              }
            }


            // projSpec is dereferenced unconditionally from here on. The
            // context-size/position/distinct-order operator is wrapped first, so the output sort
            // added next ends up outermost.
            if (projSpec.getContextSize() || projSpec.getContextPosition() || projSpec.getDistinctDocOrder()) {
              plan = new PalDdoCpCsOperator(context.getXQueryContext(), projSpec, plan);
            }

            if (projSpec.hasOutputOrdering()) {
              plan = new PalTupleSortOperator(context.getXQueryContext(), plan, projSpec.getOutputOrdering());
            }

            if (plan != null) {
              // Inputs are popped in reverse because the last pushed input is on top of the stack:
              // with three tuple variables the first pop fills index 2, then 1, then 0, so
              // inputOps lines up with tupVars.
              int noInputs = tupVars.size();
              PalOperator[] inputOps = new PalOperator[noInputs];
              for (int i = noInputs - 1; i >= 0; i--) {
                inputOps[i] = context.pop();
              }

              // Descend to the innermost operator, the tuple generator
              PalAbstractOperator pao = (PalAbstractOperator) plan;
              while (pao.getInput() != null) {
                pao = (PalAbstractOperator) pao.getInput();
              }
              ((PalAbstractTupleGenerator) pao).setInputOperators(inputOps);

              // The parent pattern pops this operator as one of its own inputs.
              context.push(plan);
              currentPlan.setTranslated(true);
            } else {
              // The XQueryException is turned into a TranslationException by the catch below.
              throw new XQueryException("SelectTransformationPattern [transform] could not transform select");
            }
          }
        }
      }
    } catch (XQueryException e) {
      throw new TranslationException("Could not transform n-ary select operator", e);
    }
  }

  /**
   * Accepts only when there is a dependent tuple variable, a predicate exists, the predicate
   * references at least two distinct tuple variable ids, and at least one variable is rewriteable.
   * For example, a predicate that only uses $a twice yields an id set of size 1 and is rejected.
   * Any XQueryException counts as no match.
   */
  private boolean isMatch(Select selectOp) {
    try {
      boolean dependentFound = false;
      Iterator iterator = selectOp.getTupleVariables().iterator();
      while (iterator.hasNext()) {
        QgmTupleVariable tupVar = (QgmTupleVariable) iterator.next();

        if (tupVar.isDependent()) {
          dependentFound = true;
        }
      }
      if (dependentFound == false) {
        return false;
      } else {
        // There must be a predicate
        QgmExpression predicate = selectOp.getPredicate();
        if (predicate == null) {
          return false;
        } else {
          // The predicate must reference at least two tuple variables
          HashSet<Integer> tupVars = new HashSet();
          for (QgmTupleVariableRef tupVarRef : predicate.getTupleVariableRefs()) {
            tupVars.add(tupVarRef.getTupleVariable().getId());
          }
          if (tupVars.size() < 2) {
            return false;
          } else {
            // At least one rewriteable tuple variable must occur
            ArrayList<QgmTupleVariable> rewriteableTupVars = this.getRewriteableTupleVariables(selectOp);
            if (rewriteableTupVars.size() == 0) {
              return false;
            } else {
              return true;
            }
          }
        }
      }
    } catch (XQueryException ex) {
      return false;
    }
  }

  /**
   * Holds the results of getPredefinedInputOperators. Both arrays are indexed by each tuple
   * variable's input operator position, and slots of non-rewriteable variables stay null.
   * modifiedPredicate is the rewritten clone.
   */
  private class PredefinedInputOperators {

    PalOperator[] predefinedOperators;
    PalProjectOperator[] predefinedProjects;
    QgmExpression modifiedPredicate;

    public PredefinedInputOperators(PalOperator[] predefinedOperators, PalProjectOperator[] predefinedProjects, QgmExpression modifiedPredicate) {
      this.predefinedProjects = predefinedProjects;
      this.predefinedOperators = predefinedOperators;
      this.modifiedPredicate = modifiedPredicate;
    }
  }

  /**
   * Works on a clone of the predicate, so the select's own predicate is left unchanged. Each call
   * builds fresh operators and a fresh clone, which is why every build in translate calls it
   * separately.
   */
  public PredefinedInputOperators getPredefinedInputOperators(XTCxqueryContext context, Select selectOp) throws XQueryException {
    selectOp.getProjectionSpecification();
    selectOp.getSortingSpecification();
    QgmExpression predicate = (QgmExpression) selectOp.getPredicate().clone(new CloningContext(), true);
    PalOperator[] predefinedInput = new PalOperator[selectOp.getTupleVariables().size()];
    PalProjectOperator[] predefinedProjects = new PalProjectOperator[selectOp.getTupleVariables().size()];
    ArrayList<QgmTupleVariable> tupVars = TranslatorHelp.getRewriteableTupleVariables(selectOp);

    ArrayList<QgmTupleVariableRef> refs = predicate.getTupleVariableRefs();
    // The ancestor sets of every reference are what findBelowLcaOperator uses to pick, for a
    // reference, the operator just below the common ancestor shared with the other references.
    ArrayList<HashSet<QgmOperator>> ancestors = ExpressionPushDownPattern.getAncestorsAsHashSets(refs);


    for (int j = 0; j < tupVars.size(); j++) {
      QgmTupleVariable tupVar = tupVars.get(j);
      QgmOperator belowLCAoperator = null;
      QgmTupleVariableRef tupVarRef = null;
      // If the variable occurs more than once in the predicate, the last matching reference and
      // its operator are kept.
      for (int i = 0; i < refs.size(); i++) {
        QgmTupleVariableRef ref = refs.get(i);
        if (ref.getTupleVariable().getId() == tupVar.getId()) {
          belowLCAoperator = ExpressionPushDownPattern.findBelowLcaOperator(ref, i, ancestors, false);
          tupVarRef = ref;
        }
      }
      if (belowLCAoperator == null) {
        throw new XQueryException("No LCA operator found");
      }

      if (belowLCAoperator instanceof QgmTupleVariableRef) {
        throw new XQueryException("LCA operator may not be a tuple variable reference");
      }
      // The subtree is cut out of the predicate and replaced by a fresh reference with the same
      // variable and projection mask. The predicate then reads the value the project operator
      // stores in that slot.
      QgmTupleVariableRef newTupVarRef = new QgmTupleVariableRef(tupVarRef.getTupleVariable(), tupVarRef.getProjectionMask());
      belowLCAoperator.getParent().replaceChild(belowLCAoperator, newTupVarRef);
      ArrayList<PalExpression> projectExpressions = new ArrayList<PalExpression>();


      // The original reference sits inside the detached subtree, so replacing it with a tuple
      // access on slot mask makes the subtree evaluate directly over the input tuple.
      PalTupleAccessOperator tupAccess = new PalTupleAccessOperator(context, 0, tupVarRef.getProjectionMask(), 0, null);
      tupVarRef.getParent().replaceChild(tupVarRef, tupAccess);

      // The tuple width comes from the input's projection spec and defaults to 1. Every slot is
      // copied except the mask slot, which gets the subtree: with width 3 and mask 1 the project
      // is [access 0, subtree, access 2].
      int inputTupleSize = 1;
      QgmProjectionSpecification inputProjSpec = tupVar.getInput().getProjectionSpecification();
      if (inputProjSpec != null) {
        inputTupleSize = inputProjSpec.getTupleSize(true);
      }
      for (int i = 0; i < inputTupleSize; i++) {
        if (i == tupVarRef.getProjectionMask()) {
          projectExpressions.add((PalExpression) belowLCAoperator);
        } else {
          projectExpressions.add(new PalTupleAccessOperator(context, 0, i, 0, null));
        }
      }

      // The input buffer wraps the project, and both are stored at the variable's input operator
      // position, the same index the generator uses for that input.
      PalProjectOperator projOp = new PalProjectOperator(context, projectExpressions, true);
      predefinedProjects[tupVar.getInputOperatorPosition()] = projOp;
      PalInputBufferOperator inputBuffer = new PalInputBufferOperator(context, projOp);
      predefinedInput[tupVar.getInputOperatorPosition()] = inputBuffer;
    }

    return new PredefinedInputOperators(predefinedInput, predefinedProjects, predicate);
  }

  /**
   * Considers only non-dependent FOR variables. The inner loop walks every tuple variable
   * reference in the predicate, not only those of tupVar. The variable is dropped if any such
   * reference is in the projection spec (matched by id and mask) or in the sort spec, or if it
   * equals one of tupVar's correlated operators. It must also be referenced exactly once in the
   * predicate. For example, in $a/x = $b/y an unprojected FOR variable $b passes.
   */
  private ArrayList<QgmTupleVariable> getRewriteableTupleVariables(Select selectOp) throws XQueryException {
    ArrayList<QgmTupleVariable> result = new ArrayList();

    QgmProjectionSpecification projSpec = selectOp.getProjectionSpecification();
    QgmSortingSpecification sortSpec = selectOp.getSortingSpecification();
    QgmExpression predicate = selectOp.getPredicate();


    // For each iterator
    for (QgmTupleVariable tupVar : selectOp.getTupleVariables()) {
      if (tupVar.isDependent() == false && tupVar.isFor()) {
        // If the iterator is not referenced from the project operator
        boolean rewriteable = true;
        ArrayList<QgmTupleVariableRef> tupVarRefs = predicate.getTupleVariableRefs();
        for (QgmTupleVariableRef tupVarRef : tupVarRefs) {
          if (projSpec.containsTupleVariable(tupVarRef.getTupleVariable().getId(), tupVarRef.getProjectionMask()) == true) {
            rewriteable = false;
            break;
          }
          // If the iterator is not referenced from the order by operator
          if (sortSpec != null) {
            if (sortSpec.containsTupVarRef(tupVarRef) == true) {
              rewriteable = false;
              break;
            }
          }
          // If the iterator is not referenced from the correlated operators
          ArrayList<QgmOperator> globalRefs = tupVar.getCorrelatedOperators();
          if (globalRefs != null) {
            for (QgmOperator op : globalRefs) {
              if (op instanceof QgmTupleVariableRef) {
                if (((QgmTupleVariableRef) op).equals(tupVarRef.getTupleVariable().getId(), tupVarRef.getProjectionMask())) {
                  rewriteable = false;
                }
              }
            }
          }
        }
        // If the iterator is referenced only once from the where clause
        int referenceCounter = 0;
        Iterator iterator = predicate.getTupleVariableRefs().iterator();
        while (iterator.hasNext()) {
          QgmTupleVariableRef tupVarRef = (QgmTupleVariableRef) iterator.next();
          // References are matched by object identity with tupVar, not by id as in the loop above.
          if (tupVarRef.getTupleVariable() == tupVar) {
            referenceCounter++;
          }
        }
        if (rewriteable == true && referenceCounter == 1) {
          result.add(tupVar);
        }
      }
    }
    return result;
  }
}
