package xtc.server.xmlSvc2.optimizer.plans;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Collection;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBetweenExpr;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * Access method that uses an index
 *
 */
public final class IndexAccess extends AbstractPlan
{
   /**
    * The class is final. AbstractPlan.clone(Plan) builds copies through the public constructor
    * plus the setters below.
    */
   private SingleIdxDefinition idxDef;
   
   private SimplePathExpr pathExpr;
   
   private Collection<?> collection;
   
   private XTCxqueryBetweenExpr expr;
   
   private boolean fullJoin;
   
   private boolean returnsLeft;
   
   /**
    * A null bound means it is unset. The inclusion flags default to false, so a bound is exclusive
    * unless stated otherwise.
    */
   private PalItem min = null;
   
   private PalItem max = null;
   
   private boolean minIncl = false;
   
   private boolean maxIncl = false;
   
   /**
    * @throws PlanCreationException 
    * 
    */
   public IndexAccess( final int qgmID,
                       final Collection<?> collection,
                       final SingleIdxDefinition idxDef,
                       final SimplePathExpr pathExpr,
                       final boolean fullJoin,
                       final boolean returnsLeft ) throws PlanCreationException
   { 
      // The predicate and bounds are not constructor arguments; they are set afterwards through
      // setters, as clone(Plan) does.
      super(qgmID);
      this.collection = collection;
      this.idxDef = idxDef;
      this.pathExpr = pathExpr;
      this.fullJoin = fullJoin;
      this.returnsLeft = returnsLeft;
   }
   
   /*
    * (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.visitor.PlanVisitable#accept(xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor)
    */
   public void accept( final PlanVisitor visitor ) throws VisitorException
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

   /**
    * @return the idxDef
    */
   public SingleIdxDefinition getSingleIdxDef()
   {
      return this.idxDef;
   }

   /**
    * @return the collection
    */
   public Collection<?> getCollection()
   {
      return this.collection;
   }

   /**
    * @return the pathExpr
    */
   public SimplePathExpr getPathExpr()
   {
      return this.pathExpr;
   }
   
   /**
    * @param predicate The predicate that should be pushed into this index access.
    */
   public void setPredicate( final QgmExpression predicate )
   {
      // The given predicate replaces the current one and is stored by reference.
      this.predicate = predicate;
   }
   
   /**
    * @param expression
    */
   public void setBetweenExpr( final XTCxqueryBetweenExpr expression )
   {
      this.expr = expression;
   }

   /**
    * @return the expression
    */
   public XTCxqueryBetweenExpr getBetweenExpr()
   {
      return this.expr;
   }

   /**
    * @return the fullJoin
    */
   public boolean isFullJoin()
   {
      return this.fullJoin;
   }

   /**
    * @param returnsLeft the returnsLeft to set
    */
   public void setReturnsLeft( final boolean returnsLeft )
   {
      // returnsLeft can change after construction, while fullJoin is fixed by the constructor.
      this.returnsLeft = returnsLeft;
   }

   /**
    * @return the returnsLeft
    */
   public boolean isReturnsLeft()
   {
      return this.returnsLeft;
   }

   /**
    * @param min The minimum to set
    */
   public void setMin( final PalItem min )
   {
      // Together with the inclusion flags, the bounds form an interval. min 5 and max 10 with
      // includeMin true and includeMax false give 5 <= v < 10.
      this.min = min;
   }
   
   /**
    * @param max The maximum to set
    */
   public void setMax( final PalItem max )
   {
      this.max = max;
   }
   
   /**
    * @param min Specifies whether the min value is included in the interval.
    */
   public void setIncludeMin( final boolean min )
   {
      this.minIncl = min;
   }
   
   /**
    * @param max Specifies whether the max value is included in the interval.
    */
   public void setIncludeMax( final boolean max )
   {
      this.maxIncl = max;
   }

   /**
    * @return the max
    */
   public PalItem getMax()
   {
      return this.max;
   }

   /**
    * @return the min
    */
   public PalItem getMin()
   {
      return this.min;
   }
   
   /**
    * @return the minIncl
    */
   public boolean isMinIncluded()
   {
      return this.minIncl;
   }

   /**
    * @return the maxIncl
    */
   public boolean isMaxIncluded()
   {
      return this.maxIncl;
   }
}
