package xtc.server.xmlSvc2.optimizer.plans;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmNestingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * Represents an Unnest operator in a Plan.
 */
public class Unnest extends AbstractPlan{

	/** The nesting specification of the unnest op. */
	private QgmNestingSpecification nestSpec;

	/** A list of tuple variables of the unnest op. */
	private ArrayList<QgmTupleVariable> tupleVariables;
	


	/**
	 * Constructs an Unnest operator explicitly.
	 * @param qgmID the qgm id
	 * @param sortingSpecification the sorting specification
	 * @param projectionSpecification the projection specification
	 * @param predicate the predicate
	 * @throws PlanCreationException 
	 */
	Unnest(int qgmID, QgmSortingSpecification sortingSpecification,
			QgmProjectionSpecification projectionSpecification,
			QgmExpression predicate, QgmNestingSpecification nestingSpec, ArrayList<QgmTupleVariable> tupleVariables) 
		throws PlanCreationException {
		
		// The nesting specification and tuple variable list are kept by reference, not copied.
		super(qgmID, sortingSpecification, projectionSpecification, predicate);
		this.nestSpec = nestingSpec;
		this.tupleVariables = tupleVariables;
	}
	
	/**
	 * Gets a copy of the plan.
	 */
	public Plan clone(){
		try{
			// This class copies no fields of its own. The copy gets whatever AbstractPlan.clone
			// provides.
			return super.clone( this );
		}
		catch(PlanCreationException e){
			// Callers get null when cloning fails.
			return null;
		}
	}
	
	/**
	 * Always false, even for the same instance. It overloads rather than overrides Object.equals.
	 */
	public boolean equals(Plan plan){
		return false;
	}
	
	/**
	 * Accepts a PlanVisitor for an Unnest Operator.
	 * @param visitor the visiting class.
	 */
	public  void accept(PlanVisitor visitor) throws VisitorException{
		visitor.visit(this);
	}

	/**
	 * Gets the tuple variables of the unnest op.
	 * @return the tuple variables
	 */
	public ArrayList<QgmTupleVariable> getTupleVariables() {
		return tupleVariables;
	}

	/**
	 * Returns the nesting specification of the unnest op.
	 * @return the nesting specification
	 */
	public QgmNestingSpecification createAndGetNestingSpecification() {
		// Despite the name nothing is created. Repeated calls return the same stored object, which
		// may be null.
		return this.nestSpec;
	}
	
}
