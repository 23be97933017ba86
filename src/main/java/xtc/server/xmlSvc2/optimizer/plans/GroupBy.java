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
 * Implements a grouping plan node.
 *
 */
public class GroupBy extends AbstractPlan
{
   
   
   /**
    * The specification of the grouping
    */
   private QgmNestingSpecification nestSpec;
   
   /**
    * The tuple variables of this plan.
    */
   private ArrayList<QgmTupleVariable> tupleVariables;
   
   /**
    * Creates a new instance of this class.
    * @param sortingSpecification
    * 		 The sorting specification of the plan
    * @param projectionSpecification
    * 		 The projection specification of the plan
    * @throws PlanCreationException
    */
   GroupBy( final int qgmID,
		        final QgmSortingSpecification sortingSpecification,
		        final QgmProjectionSpecification projectionSpecification,
		        final QgmExpression predicate,
		        final QgmNestingSpecification nestSpec,
		        final ArrayList<QgmTupleVariable> tupleVariables ) throws PlanCreationException
   {
      // The nesting specification and tuple variable list are stored as given, not copied. Clones
      // receive the same objects, so changes to them show in every copy.
      super(qgmID, sortingSpecification, projectionSpecification, predicate);
      this.nestSpec = nestSpec;
      this.tupleVariables = tupleVariables;
   }
   
   /**
    * Creates a cloned copy of this plan state.
    * @return
    *       A clone of this plan state, or null if cloning failed.
    */
   public Plan clone()
   {
      try
      {
         // On failure this returns null rather than throwing, so callers must check the result.
         return ((AbstractPlan) this).clone(this);
      }
      catch (PlanCreationException e)
      {
         return null;
      }
   }
   
   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans.Plan#equals(xtc.server.xmlSvc2.optimizer.plans.Plan)
    */
   public boolean equals(Plan plan)
   {
      // TODO implement
      return false;
   }

   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans.Plan#accept(xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor)
    */
   public void accept( final PlanVisitor visitor ) throws VisitorException
   {
      visitor.visit(this);
   }

   /**
    * @return the tupleVariables
    */
   public ArrayList<QgmTupleVariable> getTupleVariables()
   {
      // This returns the stored list itself, so changes by callers affect this plan and any clone
      // sharing it.
      return this.tupleVariables;
   }

   /**
    * @return the nestSpec
    */
   public QgmNestingSpecification createAndGetNestingSpecification()
   {
      // This returns the stored specification; nothing is created here.
      return this.nestSpec;
   }
}
