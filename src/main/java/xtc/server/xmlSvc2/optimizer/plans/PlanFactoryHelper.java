/*
 * Builds the helper plan operators (Project, DistinctDocOrder and Sort) that the plan factory
 * places around a QGM operator. Each one takes the operator's QGM id and gets its implementation
 * from a new ImplementationManagerFactory instance. injectSort yields a Sort only for group-by
 * operators. injectProjectDdoSort chooses its path by operator type and returns the plans in
 * Project, DDO, Sort order, or null when no case applies. A MissingImplementationException from
 * any lookup is rethrown wrapped in a PlanCreationException, so callers deal with one failure
 * type.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.implMgr.ImplementationManagerFactory;
import xtc.server.xmlSvc2.optimizer.implMgr.MissingImplementationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.BooleanLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmNestingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmGroupByOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmUnnestOp;

/**
 * @memo holds part of the plan factory outside of the PlanFactory
 */
public class PlanFactoryHelper {
	

	/**
	 * sort algo has no requirement, else add a sort after this operator
	 * @param op
	 * @return the sort for a group by operator, null otherwise
	 * @throws XQueryException 
	 * @throws PlanCreationException 
	 */
	public static Sort injectSort(QgmOperator op) throws XQueryException, PlanCreationException{

		// Only a group-by operator gets a sort; every other operator type falls through to the
		// null return.
		if(op instanceof QgmGroupByOp){

			QgmGroupByOp groupByOp = (QgmGroupByOp) op;


			ArrayList<QgmTupleVariable> tupleVariables = groupByOp.getTupleVariables();			

			// Reads the first tuple variable, so the group-by must have at least one; an empty
			// list would throw IndexOutOfBoundsException here.
			QgmOperator topInput = tupleVariables.get(0).getInput();


			topInput.getProjectionSpecification().getTupleSize(true);

			groupByOp.getProjectionSpecification();

			QgmNestingSpecification nestingSpec = groupByOp.createAndGetNestingSpecification();


			// There is one slot per nesting reference, filled in iteration order. For example,
			// nest refs with projection masks 2 and 0 give the order spec {2, 0}.
			int orderingSpecification []= new int[nestingSpec.getNestRefs().size()];
			int counter = 0;
			for(QgmTupleVariableRef tupleVariableRef : nestingSpec.getNestRefs()){
				orderingSpecification[counter] = tupleVariableRef.getProjectionMask();
				counter++;
			}


			//add a sort on the grouping items as well (it runs below the group by, on its input)
			Sort sort = new Sort(op.getId(),orderingSpecification);
			try {
				// If no implementation is registered for this Sort, plan creation fails instead of
				// returning an unexecutable operator.
				sort.setImplementation(
						ImplementationManagerFactory.newInstance().getImplementation(sort));
			} catch (MissingImplementationException e) {
				throw new PlanCreationException(e);
			}
			return sort;
		}


		return null;

	}


	/**
	 * Adds a project, ddo and sort, if necessary
	 * 
	 * @param op
	 * @return the created plans, or null if none apply to the operator
	 * @throws XQueryException 
	 * @throws PlanCreationException 
	 */
	public static ArrayList<Plan> injectProjectDdoSort(QgmOperator op) throws XQueryException, PlanCreationException{

		if(op instanceof QgmGroupByOp){
			QgmGroupByOp groupByOp = (QgmGroupByOp) op;
			QgmProjectionSpecification projectionSpec = groupByOp.getProjectionSpecification();
			// This changes the group-by's own projection specification: when it projects exactly
			// one item, a constant true output is appended before the Project is built, so the
			// Project and the operator see the longer output list.
			if(projectionSpec.getTupleSize(true) == 1) 
				projectionSpec.addOutputExpression(new BooleanLiteral(true));
			return createPlans(op, projectionSpec);	
		}
		else if(op instanceof QgmUnnestOp){
			QgmUnnestOp unnestOp = (QgmUnnestOp) op;
			QgmProjectionSpecification projectionSpec = unnestOp.getProjectionSpecification();
			return createPlans(op, projectionSpec);	
		}
		else if(op instanceof QgmAccessOp){
			QgmAccessOp access = (QgmAccessOp) op;
			// Only sequence accesses for which isSequenceAccess also holds, and node accesses, get
			// a prolog; other access types return null.
			if((access.getAccessType() == QgmAccessOp.AccessType.SEQUENCE && access.isSequenceAccess()) 
					|| access.getAccessType() == QgmAccessOp.AccessType.NODE){
				QgmProjectionSpecification projectionSpec = access.getProjectionSpecification();
				// A missing projection specification means nothing is injected, and the method
				// returns null below.
				if(projectionSpec != null){
					ArrayList<Plan> prolog = new ArrayList<Plan>();

					// Unlike createPlans, a Project is added here only when there are output
					// expressions to project.
					if(projectionSpec.getOutputExpressions().size() > 0){
						Project project = createProjection(op, projectionSpec);
						if(project != null)	prolog.add(project);
					}

					DistinctDocOrder ddo = createDDO(op,prolog,projectionSpec);
					if(ddo!= null) prolog.add(ddo);
					// This list can be empty when neither a Project nor a DDO applies, which
					// callers can tell apart from the null returned for operators that are not
					// handled.
					return prolog;
				}	
			}
		}
		return null;
	}

	/**
	 * The list always starts with a Project, then holds an optional DDO and then an optional Sort,
	 * in that fixed order.
	 */
	private static ArrayList<Plan> createPlans(QgmOperator op,
			QgmProjectionSpecification projectionSpec) throws XQueryException, PlanCreationException {
		ArrayList<Plan> prolog = new ArrayList<Plan>();

		//add a projection as well
		Project project = createProjection(op, projectionSpec);
		prolog.add(project);

		DistinctDocOrder ddo = createDDO(op,prolog,projectionSpec);
		if(ddo!= null) prolog.add(ddo);

		Sort sort = createSort(op,prolog,projectionSpec);
		if(sort!= null) prolog.add(sort);
		

		return prolog;
	}

	private static Sort createSort(QgmOperator op,
			ArrayList<Plan> prolog, QgmProjectionSpecification projectionSpec) throws PlanCreationException {
		Sort sort = null;
		
		// A Sort is built only when the projection specification declares an output ordering; it
		// sorts on that ordering.
		if(projectionSpec.hasOutputOrdering())
			sort = new Sort(op.getId(),projectionSpec.getOutputOrdering());
			
		if(sort != null){
			try {
				sort.setImplementation(
						ImplementationManagerFactory.newInstance().getImplementation(sort));
			} catch (MissingImplementationException e) {
				throw new PlanCreationException(e);
			}
		}
		return sort;
	}


	private static DistinctDocOrder createDDO(QgmOperator op,ArrayList<Plan> prolog , QgmProjectionSpecification projectionSpec) throws XQueryException, PlanCreationException {
		DistinctDocOrder ddo = null;

		// A DDO is needed as soon as any one of context size, context position or distinct doc
		// order is requested by the projection specification.
		if(projectionSpec.getContextSize() || 
				projectionSpec.getContextPosition() ||
				projectionSpec.getDistinctDocOrder()){

			ddo = new DistinctDocOrder(op.getId(),projectionSpec);
		}

		if(ddo != null){
			try {
				ddo.setImplementation(
						ImplementationManagerFactory.newInstance().getImplementation(ddo));
			} catch (MissingImplementationException e) {
				throw new PlanCreationException(e);
			}
		}
		return ddo;
	}



	/**
	 * create a projection and add its implementation
	 * 
	 * @param op
	 * @param projectionSpec
	 * @return the projection
	 * @throws XQueryException 
	 * @throws PlanCreationException 
	 */
	private static Project createProjection(QgmOperator op,
			QgmProjectionSpecification projectionSpec) throws XQueryException, PlanCreationException {

		// This method never returns null; it either returns the Project with its implementation
		// set or throws.
		Project project  = new Project(op.getId(),projectionSpec);

		//add the implementation
		try {
			project.setImplementation(
					ImplementationManagerFactory.newInstance().getImplementation(project));
		} catch (MissingImplementationException e) {
			throw new PlanCreationException(e);
		}

		return project;
	}

}
