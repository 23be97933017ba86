package xtc.server.xmlSvc2.optimizer.plans;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;

/**
 * A plan node that carries only a QGM id and a projection specification, with no sorting
 * specification or predicate.
 */
public class DistinctDocOrder extends AbstractPlan
{

   /**
    * @param qgmID
    * @param projectionSpec
    * @throws PlanCreationException
    */
   public DistinctDocOrder( final int qgmID,
                     final QgmProjectionSpecification projectionSpec )
         throws XQueryException, PlanCreationException
   {
      super(qgmID);
      // The projection is set after the short base constructor, which does not take it.
      this.projectionSpecification = projectionSpec;
   }

   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.visitor.PlanVisitable#accept(xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor)
    */
   @Override
   public void accept( PlanVisitor visitor ) throws VisitorException
   {
      visitor.visit(this);
   }
   
   /**
    * Creates a cloned copy of this plan state.
    * @return
    *       A clone of this plan state.
    */
   public Plan clone()
   {
      try
      {
         return super.clone(this);
      }
      catch (PlanCreationException e)
      {
         // On failure the stack trace is printed and null is returned.
         e.printStackTrace();
         return null;
      }
   }

}
