package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDependentHashJoinOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDependentMergeJoinOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDocScanFilter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalElIdxScanFilter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalExceptOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalGroupingOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalIntersectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalMergeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalUnionOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalUnnestingOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalNavTreeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalStackTreeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * Subclasses supply open, next and close; none of the shown base-class methods opens or reads an
 * input operator itself.
 */
public abstract class PalAbstractTupleGenerator extends PalAbstractOperator implements PalTupleGenerator {

	/**
	 * The order of this list defines the positions used to index inputOperators, inputCounts and
	 * predefinedProjects.
	 */
	protected ArrayList<QgmTupleVariable> tupVars;
	
	protected PalOperator[] inputOperators;
	
	protected long[] inputCounts;
	
	/**
	 * Parallel to inputOperators: a non-null entry at a position makes setInputOperator feed that
	 * project instead of replacing the slot.
	 */
	protected PalProjectOperator[] predefinedProjects;
	
	protected PalAbstractTupleGenerator(XTCxqueryContext context, ArrayList<QgmTupleVariable> tupVars) {
		super(context);
		this.tupVars=tupVars;
	}

	protected PalAbstractTupleGenerator(XTCxqueryContext context) {
		super(context);
	}

	/**
	 * With predefined inputs, a slot may already hold a project operator that later receives the
	 * real input through setInputOperator.
	 */
	protected PalAbstractTupleGenerator(XTCxqueryContext context, ArrayList<QgmTupleVariable> tupVars, PalOperator[] predefinedInputOperators, PalProjectOperator[] predefinedProjects) {
		super(context);
		this.tupVars=tupVars;
		this.inputOperators=predefinedInputOperators;
		this.predefinedProjects = predefinedProjects;
	}
	
	public void setInputOperator(QgmTupleVariable tupVar, PalOperator operator) throws XQueryException {
		// tupVar must be in tupVars, because indexOf returns -1 otherwise and the array access
		// below throws.
		int pos = tupVars.indexOf(tupVar);
		// The slot array is created lazily with one entry per tuple variable, so tupVars must not
		// change size afterwards.
		if (inputOperators==null)
			inputOperators = new PalOperator[tupVars.size()];
		// a predefined input with a predefined project gets the operator as input of that project
		if (inputOperators[pos]==null || predefinedProjects == null || predefinedProjects[pos] == null)
			inputOperators[pos] = operator;
		else
			predefinedProjects[pos].setInputOperator(operator);
	}

	public PalTuple getContextTuple() throws XQueryException {
		// Always throws; a subclass that provides a context tuple must override this.
		throw new XQueryException("A general tuple generator does not provide a context tuple");
	}

	public abstract void open() throws XQueryException;

	public abstract PalTuple next() throws XQueryException;
	

	public abstract void close();

	@Override
	public String toDotString() throws XQueryException {
		String dotId;
		// With IDs suppressed the label is just the class simple name; otherwise the id follows,
		// e.g. id 7 gives "PalFoo (7)".
		if (DotHelper.getDotSupressIDs())
			dotId="";
		else
			dotId=" ("+id+")";
		
		String[] row = {getClass().getSimpleName()+dotId};
		String label=getDotTableStart();
		label+=getDotTableRow(2,row);
		label+=getDotTableEnd();
		// The node is named "node" plus id, so edges below refer to children by their own getId in
		// the same way.
		String result = "node"+id+" [shape=\"box\",label=<"+label+">,color=\""+DotColorManager.getColor("PalAbstractTupleGenerator")+"\"];\n";
		// Expects inputOperators to be assigned; empty slots are skipped, and each filled slot
		// adds an edge and then the child's whole subtree text, recursively.
		for (int i=0;i<inputOperators.length;i++) {
			if (inputOperators[i]!=null) {
				// Example: inputCounts[1] = 42 labels the edge to input 1 with "#Input: 42"; a
				// count of 0 leaves the edge unlabeled.
				String inputCountString = (inputCounts==null||inputCounts[i]==0)?"":"[label=\" #Input: "+inputCounts[i]+"\"]";
				result +="node"+id+" -> node"+inputOperators[i].getId()+inputCountString+";\n";
				result += inputOperators[i].toDotString();
			}
		}
		return result;
	}
	
	public void setInputOperators(PalOperator[] inputs) {
		// Replaces the whole slot array without routing through predefinedProjects and without
		// checking its length against tupVars.
		inputOperators = inputs;
	}

	@Override
	public PalOperator clone() {
		// The instanceof chain is tested in order and the first match wins, so a subclass of a
		// listed type is rebuilt as that listed type.
		try{
		if (this instanceof PalDependentHashJoinOperator) {
			PalDependentHashJoinOperator op = (PalDependentHashJoinOperator)this;
			// Constructor arguments are read from op; the remaining operator state is then copied
			// through setters, and both input subtrees are cloned recursively.
			PalDependentHashJoinOperator clone = new PalDependentHashJoinOperator(context, op.tupVars, op.isForIsFirstTupVar(), op.isGeneralComparison(), op.getForExpr(), op.getLetExpr(), op.isReturnFor(), op.isReturnLet(), op.getForTupleSize(), op.getLetTupleSize());
			clone.setForInput(op.getForInput().clone());
			clone.setLetInput(op.getLetInput().clone());
			clone.setForIsFirstTupVar(op.isForIsFirstTupVar());
			clone.setHt(op.getHt());
			clone.setBufferQueue(op.getBufferQueue());
			clone.setOrderSpec(op.getOrderSpec());
			clone.setTupleHashedMultipleTimes(op.isTupleHashedMultipleTimes());			
			clone.setPreviousIndex(op.getPreviousIndex());
			clone.setHashFor(op.getHashFor());
			// cloneHelp runs last in every branch, after the branch-specific state is set, and its
			// result is cast back to the concrete type.
			clone = (PalDependentHashJoinOperator)cloneHelp(op,clone);
			return clone;
		}
		else if (this instanceof PalDependentMergeJoinOperator) {
			PalDependentMergeJoinOperator op = (PalDependentMergeJoinOperator)this;
			PalDependentMergeJoinOperator clone = new PalDependentMergeJoinOperator(context, op.tupVars, op.isForIsFirstTupVar(), op.isForIsFirstExpr(), op.getComparisonMethod(), op.getForExpr(), op.getLetExpr(), op.isReturnFor(), op.isReturnLet(), op.getForTupleSize(), op.getLetTupleSize());
			clone.setForInput(op.getForInput().clone());
			clone.setLetInput(op.getLetInput().clone());
			clone.setList(op.getList());
			clone.setOrderSpec(op.getOrderSpec());
			clone.setTupleHashedMultipleTimes(op.isTupleHashedMultipleTimes());			
			clone.setPreviousIndex(op.getPreviousIndex());
			clone.setLastOpenedOnEqual(op.isLastOpenedOnEqual());
			clone.setLetDependent(op.getLetDependent());
			clone = (PalDependentMergeJoinOperator)cloneHelp(op,clone);
			return clone;
		}
		else if (this instanceof PalDocScanFilter) {
			PalDocScanFilter op = (PalDocScanFilter)this;
			// Null node tests and null inputs stay null; otherwise the node test is cloned with a
			// fresh CloningContext and the input is cloned.
			PalDocScanFilter clone = new PalDocScanFilter(context, op.getNodeTest() == null?null:(NodeTest) op.getNodeTest().clone(new CloningContext(),true), op.getCollection(), op.getInput() == null?null:op.getInput().clone());
			clone.setActivated(op.isActivated());
			clone = (PalDocScanFilter)cloneHelp(op,clone);
			return clone;
		}
		else if(this instanceof PalElIdxScanFilter) {
			PalElIdxScanFilter op = (PalElIdxScanFilter)this;
			PalElIdxScanFilter clone = new PalElIdxScanFilter(context, op.getElementName(), op.getCollection(), op.getInput() == null?null:op.getInput().clone());
			clone.setActivated(op.isActivated());
			// Unlike the input passed to the constructor, the input operator here is set without
			// calling clone on it.
			clone.setInputOperator(op.getInputOperator());
			clone = (PalElIdxScanFilter)cloneHelp(op,clone);
			return clone;
		}
		else if(this instanceof PalExceptOperator) {
			PalExceptOperator op = (PalExceptOperator)this;
			PalExceptOperator clone = new PalExceptOperator(context, tupVars);
			clone.setNodes(op.getNodes());
			clone = (PalExceptOperator)cloneHelp(op,clone);
			return clone;
		}
		else if(this instanceof PalGroupingOperator) {
			PalGroupingOperator op = (PalGroupingOperator)this;
			PalGroupingOperator clone = new PalGroupingOperator(context, tupVars, op.getGroupDef(), op.getInputTupleSize(), op.isSeparateGroups());
			clone.setBufferQueue(op.getBufferQueue());
			// The grouping clone receives op's input operator without clone being called on it.
			clone.setInputOperator(op.getInputOperator());
			clone.setResultTupleSize(op.getResultTupleSize());
			clone.setGroupDefSize(op.getGroupDefSize());
			clone.setCurrentTuple(op.getCurrentTuple());
			clone = (PalGroupingOperator)cloneHelp(op,clone);
			return clone;
		}
		else if(this instanceof PalIntersectOperator) {
			PalIntersectOperator op = (PalIntersectOperator)this;
			PalIntersectOperator clone = new PalIntersectOperator(context, tupVars);
			clone.setNodes(op.getNodes());
			clone = (PalIntersectOperator)cloneHelp(op,clone);
			return clone;
		}
		else if(this instanceof PalMergeOperator) {
			PalMergeOperator op = (PalMergeOperator)this;
			// mergeSpec is read directly as a field of op, and its merge groups are passed
			// separately to the constructor.
			PalMergeOperator clone = new PalMergeOperator(context, tupVars, op.mergeSpec, op.mergeSpec.getMergeGroups(), op.getOuterInput());
			clone.setMergePositions(op.getMergePositions());
			clone.setBufferQueue(op.getBufferQueue());
			clone.setCurrentTuples(op.getCurrentTuples());
			clone.setTupleLength(op.getTupleLength());
			clone.setTupleSizes(op.getTupleSizes());
			clone.setMatchedTuples(op.getMatchedTuples());
			clone = (PalMergeOperator)cloneHelp(op,clone);
			return clone;
		}
		else if(this instanceof PalUnionOperator) {
			PalUnionOperator op = (PalUnionOperator)this;
			PalUnionOperator clone = new PalUnionOperator(context, tupVars);
			clone.setNodes(op.getNodes());
			clone = (PalUnionOperator)cloneHelp(op,clone);
			return clone;
		}
		else if(this instanceof PalUnnestingOperator) {
			PalUnnestingOperator op = (PalUnnestingOperator)this;
			PalUnnestingOperator clone = new PalUnnestingOperator(context, tupVars, op.getUnnestingPos(), op.getInputTupleSize(), op.getGroupTupleSize());
			// The unnesting input is cloned recursively, unlike in the grouping branch.
			clone.setInputOperator(op.getInputOperator().clone());
			clone.setMultiUnnest(op.getMultiUnnest());
			clone.setCurrentTuple(op.getCurrentTuple());
			clone = (PalUnnestingOperator)cloneHelp(op,clone);
			return clone;
		}
		else if(this instanceof PalNavTreeOperator){
			PalNavTreeOperator op = (PalNavTreeOperator)this;
			ArrayList<QgmTupleVariable> vars = new ArrayList<QgmTupleVariable>();
			// Only this branch clones each tuple variable, with a fresh CloningContext per
			// variable; every other branch hands the same tupVars list to the constructor.
			for (QgmTupleVariable v:tupVars)
				vars.add((QgmTupleVariable)v.clone(new CloningContext(),true));
			PalNavTreeOperator clone = new PalNavTreeOperator(context,  vars,  op.getAxis(),  op.isInputAisOuter(),  op.isReturnA(),  op.isReturnB(),  op.getJoinPosA(), op.isRtlOrder(),  op.isUseElementIndexScan());
			clone.setOutputGenerator(op.getOutputGenerator());
			if (op.getOperatorB()!=null) clone.setOperatorB(op.getOperatorB().clone());
			// The context item provider is cloned only when present and cast back to the nested
			// provider type.
			if (op.getCiProvider()!=null) clone.setCiProvider((PalNavTreeOperator.PalNavTreeContextItemProvider)op.getCiProvider().clone());
			clone.setInputSize(op.getInputSize());
			clone.setBufferQueue(op.getBufferQueue());
			
			// The element-index-scan flag is passed to the constructor and then set again through
			// its setter.
			clone.setUseElementIndexScan(op.isUseElementIndexScan());
			clone = (PalNavTreeOperator)cloneHelp(op,clone);
			return clone;
		}
		else if(this instanceof PalStackTreeOperator) {
			PalStackTreeOperator op = (PalStackTreeOperator)this;
			PalStackTreeOperator clone = new PalStackTreeOperator(context, tupVars, op.getAxis(), op.isInputAisOuter(), op.isInputBisOuter(), op.isReturnA(), op.isReturnB(), op.getJoinPosA(), op.getJoinPosB(), op.getATupleSize(), op.getBTupleSize(), op.isRtlOrder());
			if (op.getOperatorA()!=null) clone.setOperatorA(op.getOperatorA().clone());
			if (op.getOperatorB()!=null) clone.setOperatorB(op.getOperatorB().clone());
			clone.setSwapInputOutput(op.isSwapInputOutput());
			clone = (PalStackTreeOperator)cloneHelp(op,clone);
			return clone;
		}
		else if (this instanceof PalEagerSelectTupleGenerator) {
			PalEagerSelectTupleGenerator op = (PalEagerSelectTupleGenerator)this;
			PalEagerSelectTupleGenerator clone = new PalEagerSelectTupleGenerator(context,tupVars);
			clone.setContextTuple(op.getContextTuple());
			clone.setTupleLength(op.getTupleLength());
			clone.setTupleSizes(op.getTupleSizes());
			clone.setStartPositions(op.getStartPositions());
			clone.setContextItemGeneratingTupVarPos(op.getContextItemGeneratingTupVarPos());
			clone.setContextItemGeneratingTupVarPosAssigned(op.isContextItemGeneratingTupVarPosAssigned());
			clone = (PalEagerSelectTupleGenerator) cloneHelp(op,clone);
			return clone;
		}
		else if (this instanceof PalLazySelectTupleGenerator) {
			PalLazySelectTupleGenerator op = (PalLazySelectTupleGenerator)this;
			PalLazySelectTupleGenerator clone = new PalLazySelectTupleGenerator(context,tupVars);
			clone.setContextTuple(op.getContextTuple());
			clone.setContextItemGeneratingTupVarPos(op.getContextItemGeneratingTupVarPos());
			clone.setDummyTupleDeliveredOnce(op.isDummyTupleDeliveredOnce());
			clone.setContextItemDeliveredOnce(op.isContextItemDeliveredOnce());
			clone.setLetResultDelivered(op.isLetResultDelivered());
			clone = (PalLazySelectTupleGenerator)cloneHelp(op,clone);
			return clone;
		}
		else if (this instanceof TwigOptOperator) {
			TwigOptOperator op = (TwigOptOperator)this;
			TwigOptOperator clone = new TwigOptOperator(context,tupVars,op.getTwigRootNode().clone());
			clone = (TwigOptOperator)cloneHelp(op,clone);
			// This loop reads clone.inputOperators after cloneHelp has run, so it registers
			// whatever inputs are present at that point, passing each tuple variable's id and its
			// position.
			for (int i=0;i<tupVars.size();i++)
				if (clone.inputOperators[i]!=null)
					clone.setInputOperator(tupVars.get(i).getId(), i, clone.inputOperators[i]);
			// Parent links in the cloned twig tree are recomputed after all inputs are registered.
			clone.getTwigRootNode().correctPathParents();
			return clone;
		}
		} catch (XQueryException e) {e.printStackTrace();}
		// Reached when no branch matched or an exception was caught; the value of input is
		// returned instead of a new operator.
		return input;
	}

}
