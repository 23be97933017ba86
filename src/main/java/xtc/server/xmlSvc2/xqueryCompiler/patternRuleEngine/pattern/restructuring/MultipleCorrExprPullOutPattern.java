package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;

import xtc.server.util.TwinArrayList;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAndExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryOrExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmMergeSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmNestingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmGroupByOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmMergeOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.RewritingHelper;

/**
 * Pattern that identifies multiple dependent let tuple
 * variables with correlations to the preceeding for clause with the
 * intention to pull these correlations out of the select operator.
 * 
 * 
 */
public class MultipleCorrExprPullOutPattern extends AbstractPattern implements Pattern {
	@Override
	public boolean keepInMesh() {
		return false;
	}

	/**
	 * Is this select operator optimizable ?
	 * 
	 * @param selectOp
	 * @return
	 * @throws XQueryException
	 */
	private static boolean containsExpressionsToPullOut(QgmSelectOp selectOp) throws XQueryException {
		// is this a dependent join ?
		if (selectOp.getNoOfTupleVariables() < 2)
			return false;

		// get the for tuple variable
		QgmTupleVariable inputTupVar = selectOp.getTupleVariables().get(0);
		// Index 0 is taken as the for variable, and without any correlation there is nothing to
		// pull out.
		if (inputTupVar.getCorrelatedOperators().size() < 1)
			return false;

		if (inputTupVar.isFor() == false)
			return false;

		// The select is rejected here only if it has no correlated input, all its tuple variables
		// are dependent, there is no sorting, and its predicate is an and/or expression or cannot
		// be read. Otherwise the access-operator check below decides.
		if (!selectOp.hasCorrelatedInput()
				&& selectOp.allTupleVariablesAreDependent()
				&& selectOp.getSortingSpecification() == null) {
			try {
				QgmExpression predicate = selectOp.getPredicate();
				if (predicate != null) {
					QgmOperator expr = predicate.getExpression();
					if (expr instanceof XTCxqueryOrExpr
							|| expr instanceof XTCxqueryAndExpr) {
						return false;
					}
				}
			} catch (XQueryException e) {
				return false;
			}
		}

		// make sure, that the correlated operators contain an access operator
		ArrayList<QgmOperator> correlatedOperators = inputTupVar
				.getCorrelatedOperators();
		// The select qualifies only if at least one operator correlated to the for variable is an
		// access operator.
		int accessOperators = 0;
		for (QgmOperator op : correlatedOperators) {
			if (op instanceof QgmAccessOp)
				accessOperators++;
		}
		if (accessOperators > 0)
			return true;

		return false;
	}

	/**
	 * Makes a list of all access operators that should be pulled out of the
	 * incoming select operator.
	 * 
	 * @param selectOp
	 * @return
	 * @throws XQueryException
	 */
	public static TwinArrayList<QgmOperator, QgmTupleVariable> findOperatorsToPull(QgmSelectOp selectOp) throws XQueryException {
		QgmTupleVariable inputTupVar = selectOp.getTupleVariables().get(0);
		ArrayList<QgmOperator> correlatedOperators = inputTupVar.getCorrelatedOperators();
		// list to store the candidates to pull out
		TwinArrayList<QgmOperator, QgmTupleVariable> operatorsToPull = new TwinArrayList<QgmOperator, QgmTupleVariable>(correlatedOperators.size());
		// get the dependent let tuple variables
		ArrayList<QgmTupleVariable> dependentTupleVariables = selectOp.getDependentTupleVariables(true);
		// collect let/exists variables whose correlated operator is an access operator
		for (int i = dependentTupleVariables.size() - 1; i >= 0; i--) {
			QgmTupleVariable letExTupVar = dependentTupleVariables.get(i);
			if (letExTupVar.isLet() || letExTupVar.isExists()) {
				QgmOperator correlatedOperator = correlatedOperators.get(i);
				if (correlatedOperator instanceof QgmAccessOp) {
					QgmTupleVariable forTupVar = RewritingHelper.getForTupVarFromAncestors(letExTupVar, correlatedOperator.getContainingTupleVariable(), false);
					// Variables with no for ancestor are skipped. An access operator already
					// collected is not added twice, so L1 and L2 stay aligned one-to-one.
					if (forTupVar != null && !operatorsToPull.getL1().contains(correlatedOperator)) {
						operatorsToPull.add(correlatedOperator, forTupVar);
					}
				}
			}
		}

		return operatorsToPull;
	}

	/**
	 * Constructs and initializes the pattern graph. All details of the pattern
	 * graph are set, the pattern becomes ready to run.
	 * 
	 * @param context
	 */
	public MultipleCorrExprPullOutPattern(QgmTranslationContext context) {
		super(context);
		ProgrammedMatcher selectFilter = new ProgrammedMatcher() {
			public boolean match(PatternNodeHit hit) {
				try {
					QgmSelectOp selectOp = (QgmSelectOp) hit
							.getHitMatchable();
					if(containsExpressionsToPullOut(selectOp)){
						// The select matches only when more than one operator qualifies; a single
						// candidate is not a match here.
						if(findOperatorsToPull(selectOp).size() > 1){
							return true;
						}
					}
				} catch (XQueryException ex) {
					// Exceptions are only printed and count as no match, so they never stop the
					// rule engine.
					System.out.println("MultipleCorrExprPullOutPattern [match] caught exception: "+ex.toString());
				}
				return false;
			}
		};

		patternRoot = new PatternNode("QgmSelectOp", null, 1, 1, selectFilter);
		patternNodes = exposePatternNodes();
	}

	@Override
	public void transform(Match match) throws XQueryException {
		MatchNode qgmSelectOpMatchNode = match.getMatchNode();
		QgmSelectOp selectOp = (QgmSelectOp) qgmSelectOpMatchNode.getHit().getHitMatchable();
		// Index 0 is the for variable, as required by containsExpressionsToPullOut.
		QgmTupleVariable inputTupVar = selectOp.getTupleVariables().get(0);

		// the list of operators to pull
		TwinArrayList<QgmOperator, QgmTupleVariable> operatorsToPull = findOperatorsToPull(selectOp);

		// does the input tuple variable produce output ?
		QgmProjectionSpecification projSpec = selectOp.getProjectionSpecification();
		
		//does the for tuple variable actually generate output for the select and thus must be preserved ?
		boolean forGeneratesOutput = projSpec.containsTupleVariable(inputTupVar.getId());
		
		//true, if all correlated operators are pulled, which can reduce the ammount of tuple variables
		//produced by the split by by one
		boolean allCorrelatedOperatorsArePulled = operatorsToPull.size() == inputTupVar.getCorrelatedOperators().size();
		
		QgmExpression predicate = selectOp.getPredicate();
		// If the predicate reads the for variable, its column must be kept even when it is not
		// projected.
		if (predicate != null && predicate.containsTupleVariableRef(inputTupVar.getId())) {
			forGeneratesOutput = true;
		}

		// get the for tuple variables input and detach it, so that we can reattach
		// it later (using a split) to the merge operator at the end
		QgmOperator inputOp = inputTupVar.getInput();
		// The input is reattached below the new merge, which later replaces it as the for
		// variable's input.
		inputOp.detachFrom(inputTupVar, true);

		// create a split operator
		QgmSplitOp splitOp = new QgmSplitOp(translationContext, QgmSplitOp.SplitMode.PROJ);
		// The split consumes the for variable's former input and feeds both the merge and every
		// pulled branch.
		QgmTupleVariable splitTupVar = new QgmTupleVariable(translationContext.getTupVarId(), "fs:split", splitOp, inputOp, QgmTupleVariable.Quantifier.FOR);
		splitOp.addTupleVar(splitTupVar);

		// create a merge operator
		QgmMergeOp mergeOperator = new QgmMergeOp(translationContext);
		splitOp.setClosingMergeOperator(mergeOperator);
		mergeOperator.setOpeningSplitOperator(splitOp);

		// create a quantifier
		QgmTupleVariable splitAsInputTupVar = new QgmTupleVariable(translationContext.getTupVarId(), "fs:split", mergeOperator, splitOp, QgmTupleVariable.Quantifier.FOR);
		// Only the split quantifier is outer. Every join quantifier is forced not outer.
		splitAsInputTupVar.setOuter(true);
		mergeOperator.addTupleVar(splitAsInputTupVar);

		// build for each operator to pull out a path from the merge to the
		// select branch
		int referencePositionIndex = 1;
		// L1 and L2 share positions, so index referencePositionIndex - 1 yields the for variable
		// found for this operator.
		for (QgmOperator correlatedOperator : operatorsToPull.getL1()) {
			// get let tuple variable
			QgmTupleVariable letTupVar = operatorsToPull.getL2(referencePositionIndex - 1);
			// get its input and detach it
			QgmOperator letInput = letTupVar.getInput();
			letInput.detachFrom(letTupVar, true);
			// make a new select operator on top of its input
			QgmSelectOp selectOpForCorrelatedExpression = new QgmSelectOp(translationContext);
			QgmTupleVariable selectForTupVar = new QgmTupleVariable(translationContext.getTupVarId(), "fs:dot", selectOpForCorrelatedExpression, splitOp, QgmTupleVariable.Quantifier.FOR);
			selectForTupVar.setForceNotOuter(true);
			selectOpForCorrelatedExpression.addTupleVar(selectForTupVar);

			// Without a projection specification, the let input is treated as producing a single
			// column.
			int letInputOutputSize = 1;
			if (letInput.getProjectionSpecification() != null)
				letInputOutputSize = letInput.getProjectionSpecification().getOutputExpressions().size();

			// create a let tuple variable
			QgmTupleVariable selectLetTupVar = new QgmTupleVariable(translationContext.getTupVarId(), "fs:dot", selectOpForCorrelatedExpression, letInput, QgmTupleVariable.Quantifier.LET);
			selectOpForCorrelatedExpression.addTupleVar(selectLetTupVar);

			// correct correlated edges
			TreeWalker exprTreeWalker = new TreeWalker();
			// Correlations to inputTupVar inside the let input are redirected to selectForTupVar,
			// which reads the split.
			RewritingHelper.CorrelatedEdgesCorrectionObserver correctionObserver = new RewritingHelper.CorrelatedEdgesCorrectionObserver(inputTupVar, selectForTupVar);
			exprTreeWalker.register(correctionObserver);
			exprTreeWalker.traverseTopDown(selectLetTupVar);

			// create a group by operator
			QgmGroupByOp groupByOp = new QgmGroupByOp(translationContext);
			QgmTupleVariable groupByTupVar = new QgmTupleVariable(translationContext.getTupVarId(), "fs:grp", groupByOp, selectOpForCorrelatedExpression, QgmTupleVariable.Quantifier.FOR);
			groupByOp.addTupleVar(groupByTupVar);
			QgmNestingSpecification nestSpec = groupByOp.createAndGetNestingSpecification();
			// The branch projection puts the let columns at 0 to n-1 and the for column at n. With
			// 2 let columns, the nest reference and the second group-by output refer to column 2.
			nestSpec.addNestRef(new QgmTupleVariableRef(groupByTupVar, letInputOutputSize));
			QgmProjectionSpecification groupByProjSpec = groupByOp.createAndGetProjectionSpecification();
			groupByProjSpec.addOutputExpression(new QgmTupleVariableRef(groupByTupVar, 0));
			groupByProjSpec.addOutputExpression(new QgmTupleVariableRef(groupByTupVar, letInputOutputSize));
			// This quantifier is added to the merge only after the branch projection is built. The
			// split quantifier is therefore always at index 0, and the joins follow in pull order.
			QgmTupleVariable joinOpTupVar = new QgmTupleVariable(translationContext.getTupVarId(), "fs:dot", mergeOperator, groupByOp, QgmTupleVariable.Quantifier.FOR);
			joinOpTupVar.setForceNotOuter(true);

			// make select ops projection specification
			QgmProjectionSpecification branchProjSpec = selectOpForCorrelatedExpression.createAndGetProjectionSpecification();
			for (int i = 0; i < letInputOutputSize; i++) {
				branchProjSpec.addOutputExpression(new QgmTupleVariableRef(selectLetTupVar, i));
			}
			branchProjSpec.addOutputExpression(new QgmTupleVariableRef(selectForTupVar));

			// add join operator as input to the merge
			mergeOperator.addTupleVar(joinOpTupVar);
			
			// correct the references to the let variables output
			// if the select for tuple variable generates output, then the split
			// quantifier is on the first position, otherwise, the first position
			// increases by one as the split only produces (quantifier - 1)
			// dependent tuple streams.
			// if all correlations are unwound, then the split-quantifier is
			// reduced by one
			int mask = referencePositionIndex;
			// The merge omits the split column when the for variable produces no output and every
			// correlation is pulled. The first pulled operator then maps to column 0 instead of 1.
			if(forGeneratesOutput == false && allCorrelatedOperatorsArePulled){
				mask--;
			}
			// does the let live in the currently rewritten select operator ?
			if (letTupVar.getHousingOperator() == selectOp) {
				// make a merge over the split and the group by operator and
				// replace all local references with it
				ArrayList<QgmTupleVariableRef> localReferences = letTupVar.getLocalReferences();
				for (QgmTupleVariableRef ref : localReferences) {
					QgmTupleVariableRef localRef = new QgmTupleVariableRef(inputTupVar, mask);
					ref.getParent().replaceChild(ref, localRef);
					QgmExpression expr = localRef.getContainingExpression();
					// After a reference is replaced, its containing expression, if any,
					// reorganizes its tuple variable references.
					if (expr != null)
						expr.reorganizeTupVarRefs();
				}

				// finally remove the let varible from the operator
				letTupVar.getHousingOperator().removeTupleVar(letTupVar);
			} else {
				// let its parents reference
				letTupVar.replaceChild(letInput, new QgmTupleVariableRef(inputTupVar, mask));
			}
			referencePositionIndex++;
		}

		// create the merges merge specification
		ArrayList<QgmTupleVariable> joinTupVars = mergeOperator.getTupleVariables();
		ArrayList<QgmTupleVariableRef> mergeGroup = new ArrayList<QgmTupleVariableRef>();
		QgmProjectionSpecification mergeProjSpec = mergeOperator.createAndGetProjectionSpecification();
		// The split joins on its column 0 and each branch joins on column 1, the for column of the
		// group-by output. Each branch contributes its column 0 to the output.
		for (int i = 0; i < joinTupVars.size(); i++) {
			if (i == 0) {
				mergeGroup.add(new QgmTupleVariableRef(joinTupVars.get(i), 0));
				// The split column is kept in the output unless the for variable produces no
				// output and all correlations are pulled, which keeps the mask arithmetic above
				// consistent.
				if (forGeneratesOutput || !allCorrelatedOperatorsArePulled) {
					mergeProjSpec.addOutputExpression(new QgmTupleVariableRef(joinTupVars.get(i), 0));
				}
			} else {
				mergeGroup.add(new QgmTupleVariableRef(joinTupVars.get(i), 1));
				mergeProjSpec.addOutputExpression(new QgmTupleVariableRef(joinTupVars.get(i), 0));
			}
		}
		QgmMergeSpecification mergeSpec = mergeOperator.createAndGetMergeSpecification();
		mergeSpec.addMergeGroup(mergeGroup);

		// finally add the merge operator as input (former select input)
		inputTupVar.replaceChild(inputOp, mergeOperator);
		notifyModification(qgmSelectOpMatchNode.getHit());
		// The select is marked so it gets traversed again after its input subtree changed.
		selectOp.setRetraverse(true);
	}
}
