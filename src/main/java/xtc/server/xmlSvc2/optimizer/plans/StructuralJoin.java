package xtc.server.xmlSvc2.optimizer.plans;

import java.util.ArrayList;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * Represents a Structural Join operator in a Plan.
 */
public class StructuralJoin extends AbstractPlan{

	/** The axis of the predicate. */
	private int axis; 

	/** A list containing both input variables of the join. */
	private ArrayList<QgmTupleVariable> tupleVariables;	

	/** The projection specification of the first child. */
	private QgmProjectionSpecification projSpecA;
	
	/** The projection specification of the second child. */
	private QgmProjectionSpecification projSpecB;

	/** Indicates whether the left input of the join is returned. */
	private boolean returnsA;
	
	/** Indicates whether the right input of the join is returned. */
	private boolean returnsB;
	
	/** Indicates whether the output must be sorted or not. */
	private boolean ddo;
	
	/**
	 * Whether a sort operator on the join axis is needed. Initially true only for a plan without a
	 * parent.
	 */
	private boolean sorting;
	
	/** Indicates whether the output of the plan is in rtl or ltr order. */
	private boolean rtlOrder;

	/** 
	 * Represents the input type of the operator. Therefore it is denoted, if the left or the right child 
	 * is requested. Normally, this information is provided using an int value or a boolean value, but 
	 * with this type the code is easier to understand and to extend.  
	 */
	public static enum InputType{
		/**
		 * A is the left (first) input, B the right (second) one. A null type makes the getters
		 * return -1 or false.
		 */
		A, B
	};
	
	/**
	 * Set to true by the constructor for the listed axis codes. It can be overridden later through
	 * the setter.
	 */
	private boolean mapToNavigation = false;

	
	/**
	 * Copied from the tuple variables at construction and again when they are replaced.
	 */
	private boolean aIsOuter;

	private boolean bIsOuter;
	
	/**
	 * Cache for getSimplePathExpr. Only the branch where both children are Access operators fills
	 * it.
	 */
	private SimplePathExpr simplePathExpr;

	private boolean elementIndexAvailable;
	
	private double estimatedSelectivity;

	/**
	 * Constructs the Structural Join explicitly.
	 * @param qgmID the qgm id
	 * @param sortingSpecification the sorting specification
	 * @param projectionSpecification the projection specification
	 * @param predicate the predicate
	 * @param tupleVariables the tuple variables
	 * @throws PlanCreationException 
	 */
	StructuralJoin(int qgmID, QgmSortingSpecification sortingSpecification, QgmProjectionSpecification projectionSpecification,
					QgmExpression predicate, ArrayList<QgmTupleVariable> tupleVariables) throws PlanCreationException{
		super(qgmID, sortingSpecification, projectionSpecification, predicate);
		try{
			if(predicate!=null){
				// The axis is read only when a predicate is given, else it stays 0. The
				// predicate's expression must be a QgmAxisPredicate or the cast fails.
				this.axis = ((QgmAxisPredicate)predicate.getExpression()).getAxis();
			}
			ArrayList<QgmTupleVariable> tupVars = new ArrayList<QgmTupleVariable>();
			if (tupleVariables != null) {
				for(QgmTupleVariable tupleVariable : tupleVariables){
					// Each variable is cloned with a fresh CloningContext, so this join holds its
					// own copies and not the caller's objects.
					tupVars.add((QgmTupleVariable)tupleVariable.clone(new CloningContext(), true));
				}
			}
			this.tupleVariables = tupVars;
			
			if(tupVars != null && tupVars.size()>0){
				// Input A is taken from index 1 and input B from index 0, the reverse of list
				// order. At least two entries are needed.
				if(tupVars.get(1).getInput()!=null)
					projSpecA = tupVars.get(1).getInput().getProjectionSpecification();
				if(tupVars.get(0).getInput()!=null)
					projSpecB = tupVars.get(0).getInput().getProjectionSpecification();
			}
			// A copy of an empty join (StructuralJoin(int)) has no projection specification and no
			// tuple variables yet.
			if(projectionSpecification != null)
				ddo = projectionSpecification.getDistinctDocOrder();
			// Sorting starts out true only if this plan has no parent at construction time.
			sorting = this.getParent()==null;
			
			if(this.tupleVariables.size() > 1){
				QgmTupleVariable tupVarA = this.tupleVariables.get(1);
				QgmTupleVariable tupVarB = this.tupleVariables.get(0);
				returnsA = projectionSpecification.containsTupleVariable(tupVarA.getId());
				returnsB = projectionSpecification.containsTupleVariable(tupVarB.getId());
				
				aIsOuter = tupVarA.isOuter();
				bIsOuter = tupVarB.isOuter();
			}
			
			// these axis codes are evaluated by navigation instead of a join
			if(this.axis == XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP 		|| this.axis == XTCxqueryAxisStep.FOLLOWING_STEP || 
			   this.axis == XTCxqueryAxisStep.PRECEDING_SIBLING_STEP		|| this.axis == XTCxqueryAxisStep.PRECEDING_STEP || 
			   this.axis == XTCxqueryAxisStep.WILDCARD_STEP )
					mapToNavigation = true;
			
		}catch(XQueryException e){
			// A failed clone is only printed. Fields not yet set by then keep their defaults, and
			// the object is still built.
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns the output expressions of the projection specification as a List of QgmExpressions.
	 * @return the output expressions
	 */
	
	public ArrayList<QgmExpression> getOutputExpressions(){
		return this.projectionSpecification.getOutputExpressions();
	}
	

	/**
	 * Sets a new List as the output expressions.
	 * @param output the new List
	 */
	public void setOutputExpressions(ArrayList<QgmExpression> output){
		this.projectionSpecification.setOutputExpressions(output);
	}
	
	/**
	 * Constructs an empty Structural Join operator.
	 * @param qgmID the qgmid 
	 * @throws PlanCreationException
	 */
	public StructuralJoin(int qgmID) throws PlanCreationException{
		super(qgmID);
		tupleVariables = new ArrayList<QgmTupleVariable>();
	}
	
	/**
	 * Gets a copy of the plan. 
	 */
	@Override
	public Plan clone(){
		try{

			// Fields are copied one by one, so a new field that must survive cloning has to be
			// added here.
			StructuralJoin join = (StructuralJoin)super.clone(this);
			join.axis = this.axis;
			join.ddo = this.ddo;
			join.returnsA = this.returnsA;
			join.returnsB = this.returnsB;
			join.rtlOrder = this.rtlOrder;
			join.sorting = this.sorting;
			join.mapToNavigation = mapToNavigation;
			return join;

		}catch(PlanCreationException e){
			// Callers get null when cloning fails.
			return null;
		}
	}
	
	/**
	 * Always false, even for the same instance. It overloads Object.equals rather than overriding
	 * it.
	 */
	public boolean equals(Plan plan){
		return false;
	}
	
	/**
	 * Gets the tupel variables of the join.
	 * @return the tuple variables as an arraylist
	 */
	public ArrayList<QgmTupleVariable> getTupleVariables(){
		return this.tupleVariables;
	}

	/**
	 * Gets the tupel size of the join.
	 * @return the tuple size, -1 in case of an illegal type
	 */
	public int getTupleSize(InputType type){
		if(type == InputType.A){
			if (this.projSpecA != null) {
				return this.projSpecA.getTupleSize(true);
			}
			// Without a known projection specification for the input, a tuple of one item is
			// assumed.
			return 1;
		}else if (type == InputType.B){
			if (this.projSpecB != null) {
				return this.projSpecB.getTupleSize(true);
			}
			return 1;
		}
		// Reached only for a null type.
		return -1;
	}
	
	/**
	 * Sets the tuple variables of the join. 
	 * @param tupleVariables new tuple variables as an arraylist
	 */
	public void setTupleVariables(ArrayList<QgmTupleVariable> tupleVariables){
		this.tupleVariables = tupleVariables;
		// What is read from the inputs A (index 1) and B (index 0) follows the new variables.
		QgmTupleVariable tupVarA = tupleVariables.get(1);
		QgmTupleVariable tupVarB = tupleVariables.get(0);
		try{
			projSpecA = (tupVarA.getInput() != null) ? tupVarA.getInput().getProjectionSpecification() : null;
			projSpecB = (tupVarB.getInput() != null) ? tupVarB.getInput().getProjectionSpecification() : null;
		}catch(XQueryException e){
			e.printStackTrace();
		}
		aIsOuter = tupVarA.isOuter();
		bIsOuter = tupVarB.isOuter();
	}

	/**
	 * Gets the axis of the Structural Join.
	 * @return the axis
	 */
	public int getAxis(){
		return axis;
	}
	
	/**
	 * Sets the axis of the Structural join.
	 * @param axis the new axis
	 */
	public void setAxis(int axis){
		this.axis = axis;
	}
	
	/**
	 * Checks if the input whose input is requested is returned by the Structural Join.
	 * @param type the input type of the left or the right child
	 * @return true, if the left or the right child is returned
	 */
	public boolean getReturns(InputType type){
		if(type == InputType.A){
			return returnsA;
		}else if( type == InputType.B){
			return returnsB;
		}
		return false;
	}

	public boolean getIsOuter(InputType type){
		if(type == InputType.A){
			return aIsOuter;
		}else if( type == InputType.B){
			return bIsOuter;
		}
		return false;
	}
	
	/**
	 * Sets whether the left or right input of the Structural Join must be returned.
	 * @param type the input type of the left or the right child. 
	 * @param value true, if the input is requested.
	 */
	public void setReturns(InputType type, boolean value){
		if(type == InputType.A){
			this.returnsA = value;
		}else if(type == InputType.B){
			this.returnsB = value;
		}
	}
	
	/**
	 * Sets if this Structrual Join has to do duplicate elimination and document ordering itself.
	 * @param ddo true if the output has to be sorted
	 */
	public void setDDO(boolean ddo){
		this.ddo = ddo;
		super.getProjectionSpecification().setDistinctDocOrder(ddo);
	}

	/**
	 * Sets if the join needs a sort operator for sorting on the joining axis.
	 * @param sorting true if a sort operator is needed
	 */
	public void setSorting(boolean sorting) {
		this.sorting = sorting;
	}

	/**
	 * States if the output is sorted or not.
	 * @return true if the output is sorted, otherwise false
	 */
	public boolean isDdo(){
		return this.ddo;
	}

	/**
	 * States if the join has to sort its output on the active axis.
	 * @return true if a sort operator is needed.
	 */
	public boolean isSorting() {
		return this.sorting;
	}

	/**
	 * Sets the sort order of the Structural Join. If true, the join returns its output in
	 * right-to-left order, with false left-to-right order is used.
	 * @param value true if the output is right-to-left, otherwise false
	 */
	public void setRootToLeafOrder(boolean value){
		this.rtlOrder = value;
	}
	
	/**
	 * Gets the sort order of the Structural Join.
	 * @return true if the output is in right-to-left order, otherwise false
	 */
	public boolean getRootLeafOrder(){
		return this.rtlOrder;
	}
	
	public SimplePathExpr getSimplePathExpr(){
		
		// Once cached, the expression is returned even if the children have changed since.
		if(this.simplePathExpr != null){
			return this.simplePathExpr;
		}
		
		try {
			
			ArrayList<Plan> children = this.getChildren();
			
			// A path can only be built for exactly two children.
			if(children == null || children.size() != 2)
				return null;
			
			Plan childA = children.get(0);
			Plan childB = children.get(1);
			
			if(childA instanceof Access && childB instanceof Access){
			
				simplePathExpr = new SimplePathExpr();
				
				Access a = (Access)childA;
				Access b = (Access)childB;
				
				// An empty string means the child has no name test.
				String elementA = "";
				String elementB = "";
				
				SimplePathExpr.SpeAxes speAxes = null;
				speAxes = SimplePathExpr.axisStep2SpeAxes( axis );
				
				// A non-null node test must be an XTCxqueryNameTest, or the cast fails.
				if(a.getNodeTest() != null)
					elementA = ((XTCxqueryNameTest)a.getNodeTest()).getName();
				
				if(b.getNodeTest() != null)
					elementB = ((XTCxqueryNameTest)b.getNodeTest()).getName();
								
				// Names a and b give a descendant step a followed by step b on the join's axis.
				// With only one name, a single step on the join's axis is added. If both are
				// empty, one step with an empty name is added.
				if(!elementA.equals("") && !elementB.equals("")){
					simplePathExpr.addStep(SimplePathExpr.SpeAxes.DESCENDANT, elementA, false);
					simplePathExpr.addStep(speAxes, elementB, false);
				} 
				else if(elementA.equals(""))
					simplePathExpr.addStep(speAxes, elementB, false);
				else if(elementB.equals(""))
					simplePathExpr.addStep(speAxes, elementA, false);
			
				return simplePathExpr;
				
			} else if (childA instanceof Access && childB instanceof StructuralJoin){
				
				String elementA = "";
							
				if(((Access)childA).getNodeTest() != null)
					elementA = ((XTCxqueryNameTest)((Access)childA).getNodeTest()).getName();
				
				new SimplePathExpr();
								
				if(elementA.equals("")) {	
					// The child's first step is changed in place; the child rebuilds its own
					// expression on its next call.
					SimplePathExpr pathExpr = ((StructuralJoin)childB).getSimplePathExpr();
					if(pathExpr == null)
						return null;
					((StructuralJoin)childB).simplePathExpr = null;
					pathExpr.getSteps().get(0).setAxis(SimplePathExpr.SpeAxes.DESCENDANT);
							
					return pathExpr;
				}
				
				// Example: name a and a child path x/y give the steps descendant a, then x on this
				// join's axis, then y.
				SimplePathExpr exprA = new SimplePathExpr();
				exprA.addStep(SimplePathExpr.SpeAxes.DESCENDANT, elementA, false);
				
				SimplePathExpr exprB = ((StructuralJoin)childB).getSimplePathExpr();
				if(exprB == null)
					return null;
				// The child rebuilds its own expression on its next call, as exprB is changed here.
				((StructuralJoin)childB).simplePathExpr = null;
				exprB.getSteps().get(0).setAxis(SimplePathExpr.axisStep2SpeAxes(axis));
				exprA.append(exprB);

				return exprA;
			}
			
		} catch (XQueryException e) {
			// The exception is only printed, and whatever was cached or partly built is returned.
			e.printStackTrace();
		}
		// For any other pair of child types this is null unless a path was cached earlier.
		return simplePathExpr;
	}

	/**
	 * Accepts a PlanVisitor for a structural Join Plan.
	 * @param visitor the visiting class.
	 */
	public void accept(PlanVisitor visitor) throws VisitorException {
		visitor.visit(this);
	}

	public boolean isMapToNavigation() {
		return mapToNavigation;
	}

	public void setMapToNavigation(boolean mapToNavigation) {
		this.mapToNavigation = mapToNavigation;
	}

	public boolean isElementIndexAvailable() {
		return elementIndexAvailable;
	}

	public void setElementIndexAvailable(boolean elementIndexAvailable) {
		this.elementIndexAvailable = elementIndexAvailable;
	}

	public double getEstimatedSelectivity() {
		return estimatedSelectivity;
	}

	public void setEstimatedSelectivity(double estimatedSelectivity) {
		this.estimatedSelectivity = estimatedSelectivity;
	}
}
