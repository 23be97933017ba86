/*
 * Implements a rewrite rule over the query graph that unnests a for tuple variable out of a Select
 * operator. The matcher accepts a Select whose first tuple variable is a for variable fed by one
 * correlated access, and whose single dependent tuple variable is a let or exists variable.
 * transform turns that access into a structural join between the access and the for variable's
 * input. It then walks upward from the access's tuple variable to the dependent one, rewriting
 * each operator on the way so the joined data flows up under a projection mask that is threaded
 * from step to step. Finally it redirects references to the for variable, may add a group by, and
 * removes the for variable from the Select.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.InScopeFunctions;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmNestingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmGroupByOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmMergeOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmReverseOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmStructuralJoinOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmUnnestOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.RewritingHelper;

/**
 * The single pattern root is filtered by a programmed matcher; transform repeats the same lookups
 * without any checks, so its casts and get(0) calls depend on the matcher having accepted the
 * Select.
 */
public class UnnestPattern extends AbstractPattern implements Pattern {
	
	public boolean keepInMesh(){
		return false;
	}

	public UnnestPattern(QgmTranslationContext context) {
		super(context);
				
		// Each test returns false as soon as the shape differs, so only a Select that passes every
		// check reaches transform.
		ProgrammedMatcher selectFilter = new ProgrammedMatcher()
		{
			public boolean match(PatternNodeHit hit)
			{
				try {
					// incoming operator must be Select
					QgmSelectOp selectOp = (QgmSelectOp) hit.getHitMatchable();
					
					// Select must arrange at least two tuple variables				
					if(selectOp.getNoOfTupleVariables() < 2) {
						return false;
					}
						
					// Select should not have a sorting specification
					if(selectOp.hasSortingSpecification()) {
						return false;
					}
					
					QgmTupleVariable inputTupVar =
						selectOp.getTupleVariables().get(0);
				
					// the input tuple variable must have exactly one correlated operator
					ArrayList<QgmOperator> correlatedOperators =
						inputTupVar.getCorrelatedOperators();
					if(correlatedOperators.size() != 1) {
						return false;
					}
					
					// Must match the false used in transform, so that both see the same single
					// dependent tuple variable.
					boolean withDuplicates = false;
				
					// select must have exactly one dependent tuple variable
					ArrayList<QgmTupleVariable> dependentTupVars =
						selectOp.getDependentTupleVariables(withDuplicates);
					if(dependentTupVars.size() != 1) {
						return false;
					}
					QgmTupleVariable letExTupVar = dependentTupVars.get(0);
														
					// input tuple variable must be a for tuple variable
					if(!inputTupVar.isFor()) {
						return false;
					}
					
					// dependent tuple variable must be a let or exists tuple variable
					if(!(letExTupVar.isLet() || letExTupVar.isExists())) {
						return false;
					}
								
			        // correlated operator must be an access
					QgmOperator correlatedOperator = correlatedOperators.get(0);
					if(!(correlatedOperator instanceof QgmAccessOp)) {
						return false;
					}
					
					// check that neither dependent tuple variable nor access operator contains
					// unsupported operators
					QgmTupleVariable currentTupVar =
						correlatedOperator.getContainingTupleVariable(); 					
					return RewritingHelper.
						checkSupportedOperators(letExTupVar, currentTupVar);
				
				} catch(XQueryException ex) {
					// An exception during checking is printed and falls through to return false,
					// so it only means no match.
					System.out.println("UnnestPattern [match] caught exception: " + 
							ex.toString());
				}
				return false;
			}
		};

		// exposePatternNodes is called only after patternRoot is assigned.
		this.patternRoot = new PatternNode("QgmSelectOp", null, 1, 1, selectFilter);
		this.patternNodes = exposePatternNodes();
	}

	public void transform(Match match) throws XQueryException {
		
		try {
		
			// ============ Prepare the Transformation ============
		
			MatchNode qgmSelectOpMatchNode = match.getMatchNode();
		
			// ----- check select properties
		
			QgmSelectOp selectOp =
				(QgmSelectOp) qgmSelectOpMatchNode.getHit().getHitMatchable();
		
			// get tuple variables to remove and merge
			QgmTupleVariable inputTupVar =
				selectOp.getTupleVariables().get(0);
			// Uses the same duplicate-free lookup as the matcher, so index 0 is the single
			// dependent variable that was checked there.
			QgmTupleVariable letExTupVar =
				selectOp.getDependentTupleVariables(false).get(0);
		
			// get correlated access
			ArrayList<QgmOperator> correlatedOperators =
				inputTupVar.getCorrelatedOperators();
			QgmAccessOp accessOp =
				(QgmAccessOp) correlatedOperators.get(0);
			QgmTupleVariable accessTupVar =
				accessOp.getContainingTupleVariable();
			
			// get properties from select op
			SelectOpProps props = new SelectOpProps();
			
			// True when the Select's output references the for variable, meaning the joined nodes
			// must be carried up to the dependent variable.
			props.forGeneratesOutput = selectOp.getProjectionSpecification().
				containsTupleVariable(inputTupVar.getId());		
			
			props.hasExistentialPredicate = letExTupVar.isExists();
			
			props.hasPredicate = selectOp.hasPredicate();
			
			if(props.hasPredicate) {
				// Computed only when a predicate exists; otherwise the constructor's false stands.
				props.inputTupVarReferencedInPredicate =
					selectOp.getPredicate().containsTupleVariableRef(inputTupVar.getId());
			}
						
			props.hasComplexProjSpec = selectOp.getProjectionSpecification().isComplexProjSpec();
			
			// depending if access directly input or not we have to setup our new
			// select properly
			boolean inputTupVarForcesNotOuter = inputTupVar.isForceNotOuter();
			QgmSelectOp.StructuralJoinBuildMode buildMode;
			// The mask is the projection mask handed to each upward rewrite, and each rewrite may
			// return a new one.
			int mask = 1;
			
			// Chooses the join mode. For example, with the for variable in the output, a let
			// dependent and no force-not-outer, the mode is RIGHT_OUTER with mask 1. With an
			// exists dependent that directly holds the access, the mode is RIGHT_SEMI with mask 0.
			// With the for variable neither in the output nor under a predicate, the mode is
			// LEFT_SEMI with mask 0.
			if(props.forGeneratesOutput && !props.hasExistentialPredicate && 
					!inputTupVarForcesNotOuter) {
				buildMode = QgmSelectOp.StructuralJoinBuildMode.RIGHT_OUTER;
			}
			else if(props.forGeneratesOutput && props.hasExistentialPredicate && 
					accessTupVar == letExTupVar) {
				buildMode = QgmSelectOp.StructuralJoinBuildMode.RIGHT_SEMI;
				mask = 0;
			}
			else if(!props.forGeneratesOutput && !props.hasPredicate) {
				buildMode = QgmSelectOp.StructuralJoinBuildMode.LEFT_SEMI;
				mask = 0;
			}
			else {
				// default case: for input tuple variable
				buildMode = QgmSelectOp.StructuralJoinBuildMode.FULL;
				mask = 1;	
			}
					
			
			
			
			// buildup inverse select
			QgmOperator inputOp = inputTupVar.getInput();
			// The for variable's input is detached first, so it can become the second input of the
			// new join.
			inputOp.detachFrom(inputTupVar, true);
		
			// The returned axis drives both the join and, further down, the choice between forward
			// and reverse position.
			int axis = accessOp.convertToNodeSequenceAccess();

			// The access leaves its tuple variable here, and the join takes its place there, so
			// operators above accessTupVar now read the join's output.
			accessOp.detachFrom(accessTupVar, false);

			QgmSelectOp newSelectOp = QgmSelectOp.buildStructuralJoinOp(translationContext, accessOp, inputOp, axis,
					buildMode, inputTupVarForcesNotOuter);
		
			accessTupVar.replaceChild(accessOp, newSelectOp);
 				
			// Index 0 is taken as the access side and index 1 as the former for input; later
			// rewrites and group-bys refer to newInputTupVar.
			QgmTupleVariable newAccessTupVar =
				newSelectOp.getTupleVariables().get(0);
			QgmTupleVariable newInputTupVar =
				newSelectOp.getTupleVariables().get(1);
		
			// force access of inverse select not outer if exists
			if(props.hasExistentialPredicate) {
				newAccessTupVar.setForceNotOuter(true);
				newInputTupVar.setForceNotOuter(true);
			}
			
			// handle node sequence semantics in resulting select
			
			// ----- handle first node upward
		
			QgmProjectionSpecification childOpProjSpec =
				accessOp.getProjectionSpecification();
		
			// These defaults hold when the access has no projection specification: no context
			// information and a forward axis.
			boolean childGensPosInfo = false;
			boolean childGensLastInfo = false;
			boolean isForwardAxis = true;
		
			if(childOpProjSpec != null) {
		
				childGensPosInfo = childOpProjSpec.hasPosAttribute();
				childGensLastInfo = childOpProjSpec.hasContextSizeAttribute();
		
				// remove tuple variable references
				if(childOpProjSpec.containsSingleTupleVariableReferences()) {
					// The specification is dropped only when it holds nothing but single tuple
					// variable references.
					accessOp.removeProjectionSpecification();
				}
				
				isForwardAxis = XTCxqueryAxisStep.isForwardAxis(axis);
			}
		
			// ----- rewrite path upward starting at (correlated operator tupvar) to detect
			//       dependent tuple variable
		
			QgmTupleVariable currentTupVar = accessTupVar;
			QgmOperator housingOperator = currentTupVar.getHousingOperator();
			
			// Each memento records a non-LET split, the mask at that split and its branches other
			// than the first. The first branch is followed immediately, and the others wait until
			// a path reaches letExTupVar.
			ArrayList<SplitOpMemento> splitMap = new ArrayList<SplitOpMemento>();
			QgmSplitOp splitOp = null;

			// Holds the mask reached by the first completed path. It is restored after the loop,
			// so masks from later split branches do not override it.
			int maskBackup = -1;
		
			// Ends only when the dependent variable is reached and no split branch is still
			// pending.
			while(currentTupVar != letExTupVar || !splitMap.isEmpty()) {

				if(currentTupVar == letExTupVar)
				{
					if(maskBackup == -1) {
						maskBackup = mask;
					}
					
					// ----- we are done to traverse this path
					if(splitMap.isEmpty()) {
						break;
					}
					
					// ----- more to traverse -> Split operators still active
					SplitOpMemento memento = splitMap.get(0);
					splitOp = memento.splitOp;
					mask = memento.mask;
					currentTupVar =
						memento.branches.remove(0);
					if(memento.branches.isEmpty()) {
						splitMap.remove(0);
					}
					housingOperator = currentTupVar.getHousingOperator();	
				}
				
				// A structural join cannot carry position or context-size values upward, so
				// unnesting is refused.
				if(housingOperator instanceof QgmStructuralJoinOp) {
					if(childGensPosInfo || childGensLastInfo) {
						throw new XQueryException(
								"UnnestPattern [transform] context information in structural join input not allowed.");
					}
					mask = rewriteStructuralJoinOp(
							(QgmStructuralJoinOp) housingOperator, currentTupVar, mask, props);
				} else if(housingOperator instanceof QgmSelectOp) {
					mask = rewriteSelectOp((QgmSelectOp) housingOperator,
							currentTupVar, newInputTupVar, mask, props,
							childGensPosInfo, childGensLastInfo, isForwardAxis);
					// Reverse position applies only at the first Select above the converted
					// access; later Selects use forward position.
					if(!isForwardAxis) {
						isForwardAxis = true;
					}							
				} else if(housingOperator instanceof QgmGroupByOp) {
					mask = rewriteGroupByOp((QgmGroupByOp) housingOperator,
							currentTupVar, mask, props);
				} else if(housingOperator instanceof QgmUnnestOp) {
					mask = rewriteUnnestOp((QgmUnnestOp) housingOperator,
							currentTupVar, mask, props);
				} else if(housingOperator instanceof QgmReverseOp) {
					// leave unchanged
				} else if(housingOperator instanceof QgmSplitOp) {
					QgmSplitOp housingSplitOp =
							(QgmSplitOp) housingOperator;
					// LET splits are passed through like a single path; other splits queue their
					// remaining branches.
					if(housingSplitOp.getSplitMode() != QgmSplitOp.SplitMode.LET) {
						ArrayList<QgmTupleVariable> branches =
							new ArrayList<QgmTupleVariable>();
						branches.addAll(housingSplitOp.getContainingTupleVariables());
						branches.remove(0);
						splitMap.add(new SplitOpMemento(
								housingSplitOp, mask, branches));
					}
				} else if(housingOperator instanceof QgmSetOp ||
						housingOperator instanceof QgmMergeOp) {
					// Reaching the merge that closes the active split ends this branch. Jumping to
					// letExTupVar makes the next pass resume the next pending branch and skips the
					// upward step.
					if(splitOp != null && housingOperator == splitOp.getClosingMergeOperator())
					{
						currentTupVar = letExTupVar;
						continue;
					}
				} else {
					// any other operator type cannot be unnested over
					throw new XQueryException(
							"UnnestPattern [transform] unnesting over operator of type " +
							housingOperator.getClass().getSimpleName() + " not allowed.");
				}
		
				// get new sub query properties to be considered for upward rewriting
				childOpProjSpec = housingOperator.getProjectionSpecification();
		
				if(childOpProjSpec != null) {
					childGensPosInfo = childOpProjSpec.hasPosAttribute();				
					childGensLastInfo = childOpProjSpec.hasContextSizeAttribute();
				}
		
				// Moves one level up: the next housing operator is the one holding this operator's
				// tuple variable.
				currentTupVar = housingOperator.getContainingTupleVariable();
				housingOperator = currentTupVar.getHousingOperator();
			}
			
			// maskBackup stays -1 only if the loop never reached letExTupVar from inside; then the
			// last loop mask is used.
			if(maskBackup != -1) {
				mask = maskBackup;
			}
				
			if(props.forGeneratesOutput) {						
				ArrayList<QgmTupleVariableRef> tupVarRefs =
					inputTupVar.getLocalReferences();
				
				// References to the removed for variable now read the joined node from the
				// dependent variable at the final mask.
				for (QgmTupleVariableRef ref : tupVarRefs) {
					ref.resetTupleVariable(letExTupVar, mask);
				}
				
				// The join already enforces existence, so the predicate goes and the variable
				// becomes LET, before it is set to FOR further down.
				if(props.hasExistentialPredicate) {
					selectOp.removePredicate();
					letExTupVar.setQuantifier(QgmTupleVariable.Quantifier.LET);
				}
			}
		
			// ----- add group by in case of complex output or filtered input node sequence
		
			if(props.hasComplexProjSpec ||
				(props.hasPredicate && !props.hasExistentialPredicate)) {		
		
					int localMask = RewritingHelper.returnFromQuerySubtree(
							letExTupVar, newInputTupVar, true);
					
					QgmOperator operator = letExTupVar.getInput();
					operator.detachFrom(letExTupVar, false);
		
					QgmGroupByOp groupByOp =
						QgmGroupByOp.buildGroupByOp(translationContext,
								operator, localMask);
				
					QgmProjectionSpecification grpProjSpec =
						groupByOp.createAndGetProjectionSpecification();
					QgmTupleVariable grpTupVar =
						groupByOp.getTupleVariables().get(0);
					
					// The group's tuple variable is output only when something reads it: the
					// Select's output or the predicate.
					if(props.forGeneratesOutput ||
							props.inputTupVarReferencedInPredicate) {
						grpProjSpec.addOutputExpression(
							new QgmTupleVariableRef(grpTupVar, localMask));
					}
		
					letExTupVar.replaceChild(operator, groupByOp);
					
					// Predicate references are redirected using the group's mask rather than the
					// walk's mask.
					if(props.inputTupVarReferencedInPredicate) {
						ArrayList<QgmTupleVariableRef> localReferences =
							inputTupVar.getLocalReferences();
						
						for (QgmTupleVariableRef tupVarRef : localReferences) {
							tupVarRef.resetTupleVariable(letExTupVar,
									localMask);
						}
					}					
			}
			// let tuple variable no longer should have any influence on the data flow
			letExTupVar.setQuantifier(QgmTupleVariable.Quantifier.FOR);
		
			// ============ Cleanse the mess ============
		
			selectOp.removeTupleVar(inputTupVar);
		
			notifyModification(qgmSelectOpMatchNode.getHit());
			// Marks the Select to be traversed again, so further patterns can match the rewritten
			// graph.
			selectOp.setRetraverse(true);
			
		} catch(XQueryException ex) {
			// XQueryException is rethrown. Any other exception is printed and not rethrown, so the
			// caller sees a normal return.
			System.out.println("caught exception " + ex.toString());
			ex.printStackTrace();
			throw ex;
		} catch (Exception ex) {
			System.out.println("caught exception " + ex.toString());
			ex.printStackTrace();
		}		
	}
	

	
	// ======================================= Rewrite Operators ======================================
	
	private int rewriteGroupByOp(QgmGroupByOp groupByOp, QgmTupleVariable tupVar, int mask,
			UnnestPattern.SelectOpProps props)
		throws XQueryException {
		
		// Only when the joined node must reach the output: it is added to the nesting and to the
		// projection unless the projection already holds it at this mask.
		if(props.forGeneratesOutput) {		
			QgmProjectionSpecification projSpec =
				groupByOp.createAndGetProjectionSpecification();
			if(!projSpec.containsTupleVariable(tupVar.getId(), mask)) {
				
				// add tuple variable reference to nesting spec
				QgmNestingSpecification nestSpec =
					groupByOp.createAndGetNestingSpecification();
				
				if(!nestSpec.containsTupVarRef(tupVar.getId(), mask)) {
					nestSpec.addNestRef(new QgmTupleVariableRef(tupVar, mask));
				}
				
				// add new tuple variable reference to projection specification
				mask = projSpec.addPlainTupleVariableReference(tupVar, mask);
			}
		}
		return mask;			
	}
	
	private int rewriteUnnestOp(QgmUnnestOp unnestOp, QgmTupleVariable tupVar, int mask,
			UnnestPattern.SelectOpProps props)
		throws XQueryException {
		// Same as for a group by, but only the projection is extended.
		if(props.forGeneratesOutput) {
			// add me or do not add me to projection specification
			QgmProjectionSpecification projSpec =
				unnestOp.createAndGetProjectionSpecification();
			if(!projSpec.containsTupleVariable(tupVar.getId(), mask)) {
				mask = projSpec.addPlainTupleVariableReference(tupVar, mask);
			}			
		}
		return mask;
	}
	
	private int rewriteSelectOp(QgmSelectOp selectOp, QgmTupleVariable tupVar,
			QgmTupleVariable inputTupVar, int mask,	UnnestPattern.SelectOpProps props,
		boolean childGensPosInfo, boolean childGensLastInfo, boolean isForwardAxis)
	throws XQueryException {
		// When the child produces position or context size, a group by and an unnest are put
		// between tupVar and its child, so those values are recomputed over the joined sequence.
		if(childGensPosInfo || childGensLastInfo) {
			
			// remove ctx info
			
			QgmProjectionSpecification projSpec = tupVar.getInput().getProjectionSpecification();
			
			if(projSpec != null) {
				projSpec.setContextSizeAttribute(false);
				projSpec.setPosAttribute(false);
			}
			
			// The returned mask is unused here; the context flags were cleared just before.
			RewritingHelper.returnFromQuerySubtree(tupVar, inputTupVar, false);
						
			// add group by
			QgmOperator childOp = tupVar.getInput();
			childOp.detachFrom(tupVar, false);
		
			QgmGroupByOp groupByOp =
				new QgmGroupByOp(translationContext);
			
			// Both new tuple variables are named "fs:grp" and get fresh ids from the translation
			// context.
			QgmTupleVariable grpTupVar = new QgmTupleVariable(
					translationContext.getTupVarId(), "fs:grp", groupByOp, childOp,
					QgmTupleVariable.Quantifier.FOR);
			groupByOp.addTupleVar(grpTupVar);
			
			QgmNestingSpecification groupNestSpec =
				groupByOp.createAndGetNestingSpecification();
			
			int projMask = 1;
			// The group nests its tuple variable at mask 1, the mask used again when recomputing
			// the result mask below.
			groupNestSpec.addNestRef(
					new QgmTupleVariableRef(grpTupVar, projMask));
				
			QgmProjectionSpecification groupProjSpec =
				groupByOp.createAndGetProjectionSpecification();
			try {
				groupProjSpec.addOutputExpression(
					calculateGroupingExpression(childGensPosInfo, childGensLastInfo,
						grpTupVar, isForwardAxis));
			} catch (XQueryException e) {
				throw new XQueryException(e);
			}
			
			QgmUnnestOp unnestOp =
				new QgmUnnestOp(translationContext);
			
			QgmTupleVariable unnestTupVar = new QgmTupleVariable(
					translationContext.getTupVarId(), "fs:grp", unnestOp, groupByOp,
					QgmTupleVariable.Quantifier.FOR);
			unnestOp.addTupleVar(unnestTupVar);
			
			QgmProjectionSpecification unnestProjSpec =
				unnestOp.createAndGetProjectionSpecification();
			unnestProjSpec.addOutputExpression(
					new QgmTupleVariableRef(unnestTupVar));
			
			// The unnest outputs the item, then one column per context value. With both values
			// present, the columns are 1 and 2.
			if(childGensPosInfo && childGensLastInfo) {
				unnestProjSpec.addOutputExpression(
					new QgmTupleVariableRef(unnestTupVar, 1));
				unnestProjSpec.addOutputExpression(
					new QgmTupleVariableRef(unnestTupVar, 2));
			} else if(childGensPosInfo || childGensLastInfo) {
				unnestProjSpec.addOutputExpression(
					new QgmTupleVariableRef(unnestTupVar, 1));
			}
			
			QgmNestingSpecification nestSpec =
				unnestOp.createAndGetNestingSpecification();
			nestSpec.addNestRef(new QgmTupleVariableRef(unnestTupVar));
							
			QgmOperator resultOp = unnestOp;
			tupVar.replaceChild(childOp, resultOp);
			tupVar.setQuantifier(QgmTupleVariable.Quantifier.FOR);

			// The result mask is recomputed from the group's tuple variable at mask 1, replacing
			// the incoming one.
			if(props.forGeneratesOutput) {
				mask = RewritingHelper.returnFromQuerySubtree(
						tupVar, grpTupVar, 1, false);
			}
		}
		
		// The variable becomes outer at the mask unless existence is required. A merge also gets a
		// new merge reference, and the projection returns the mask used upward.
		if(props.forGeneratesOutput) {
			if(!props.hasExistentialPredicate) {
				tupVar.addOuter(mask);
			}
			
			if(selectOp instanceof QgmMergeOp) {
				((QgmMergeOp) selectOp).addNewMergeTupVarRef(
						new QgmTupleVariableRef(tupVar, mask));
			}
			
			QgmProjectionSpecification projSpec =
				selectOp.createAndGetProjectionSpecification();
			mask = projSpec.addPlainTupleVariableReference(tupVar, mask);
			tupVar.setQuantifier(QgmTupleVariable.Quantifier.FOR);
		}
		 
		// References that asked for a context value are remapped to the unnest's columns. For
		// example, with both values, POS maps to mask 2 and LAST to mask 1; with only one value,
		// both map to 1.
		if(childGensPosInfo || childGensLastInfo) {
			ArrayList<QgmTupleVariableRef> tupVarRefs =
				tupVar.getLocalReferences();
			
			for (QgmTupleVariableRef tupVarRef : tupVarRefs) {
				if(tupVarRef.getContextMode() != null) {
					int cpCsMask = 1;
					QgmTupleVariableRef.ContextMode mode =
						tupVarRef.getContextMode();
					if(mode == QgmTupleVariableRef.ContextMode.POS && childGensLastInfo) {
						if(childGensPosInfo) {
							cpCsMask = 2;
						}
					}					
					tupVarRef.setContextMode(null);
					tupVarRef.setProjectionMask(cpCsMask);
				}
			}
		}
		return mask;		
	}
	
	private int rewriteStructuralJoinOp(QgmStructuralJoinOp structJoinOp,
			QgmTupleVariable tupVar, int mask, UnnestPattern.SelectOpProps props)
			throws XQueryException {
		// Unlike a Select, the variable is made outer as a whole rather than at a mask.
		if (props.forGeneratesOutput) {
			if (!props.hasExistentialPredicate) {
				tupVar.setOuter(true);
			}

			QgmProjectionSpecification projSpec = structJoinOp
					.createAndGetProjectionSpecification();
			mask = projSpec.addPlainTupleVariableReference(tupVar, mask);
		}
		return mask;
	}
	
	// ======================================= Local Tool Functions ======================================
	
	private QgmOperator calculateGroupingExpression(
			boolean childGensPosInfo, boolean childGensLastInfo,
			QgmTupleVariable tupVar, boolean isForwardAxis)
	throws XQueryException {
		// With both values the call is position(last(tupVar)). With only last it is last(tupVar).
		// Otherwise it is position(tupVar), or reverse-position on a reverse axis.
		if(childGensLastInfo && childGensPosInfo) {
			Function csFunction =
				InScopeFunctions.getInternalFunction("xtc-fn:last");
			String cpFunctionName = isForwardAxis ? "xtc-fn:position" : "xtc-fn:reverse-position";
			Function cpFunction =
				InScopeFunctions.getInternalFunction(cpFunctionName);
			
			ArrayList<QgmOperator> csArguments =
				new ArrayList<QgmOperator>(1);
			csArguments.add(new QgmTupleVariableRef(tupVar));
			XTCxqueryFunctionCall csCall = new XTCxqueryFunctionCall(
					"xtc-fn:last", csFunction, csArguments);
			
			ArrayList<QgmOperator> cpArguments =
				new ArrayList<QgmOperator>(1);
			cpArguments.add(csCall);
			XTCxqueryFunctionCall cpCall = new XTCxqueryFunctionCall(
					cpFunctionName, cpFunction, cpArguments);
			return cpCall;
		} else if(childGensLastInfo) {
			Function csFunction =
				InScopeFunctions.getInternalFunction("xtc-fn:last");
			ArrayList<QgmOperator> csArguments =
				new ArrayList<QgmOperator>(1);
			csArguments.add(new QgmTupleVariableRef(tupVar));
			XTCxqueryFunctionCall csCall = new XTCxqueryFunctionCall(
					"xtc-fn:last", csFunction, csArguments);
			return csCall;
		} else {
			String cpFunctionName = isForwardAxis ? "xtc-fn:position" : "xtc-fn:reverse-position";
			Function cpFunction =
				InScopeFunctions.getInternalFunction(cpFunctionName);
			ArrayList<QgmOperator> cpArguments =
				new ArrayList<QgmOperator>(1);
			cpArguments.add(new QgmTupleVariableRef(tupVar));
			XTCxqueryFunctionCall cpCall = new XTCxqueryFunctionCall(
					cpFunctionName, cpFunction, cpArguments);
			return cpCall;	
		}
	}
	
	// ======================================= Operator Properties ======================================

	private class SelectOpProps {

		/**
		 * Filled once in transform from the matched Select and read by the rewrite methods, which
		 * never change it.
		 */
		boolean forGeneratesOutput;
		boolean hasExistentialPredicate;
		boolean hasPredicate;
		boolean inputTupVarReferencedInPredicate;
		boolean hasComplexProjSpec;
		
		/**
		 * Sets the same false defaults Java would give these fields.
		 */
		public SelectOpProps() {
			super();
			forGeneratesOutput = false;
			hasExistentialPredicate = false;
			hasPredicate = false;
			inputTupVarReferencedInPredicate = false;
			hasComplexProjSpec = false;
		}
	}
	
	// ======================================= Ancillary ======================================
	
	private class SplitOpMemento
	{
		/**
		 * The split whose closing merge ends each of the saved branches.
		 */
		private QgmSplitOp splitOp;
		/**
		 * The mask in effect when the split was reached, restored for each saved branch.
		 */
		private int mask;
		/**
		 * Branches still to walk; transform removes them from the front.
		 */
		private ArrayList<QgmTupleVariable> branches;
		
		public SplitOpMemento(QgmSplitOp splitOp, int mask, ArrayList<QgmTupleVariable> branches) {
			super();
			this.splitOp = splitOp;
			this.mask = mask;
			this.branches = branches;
		}
		
	}	
}
