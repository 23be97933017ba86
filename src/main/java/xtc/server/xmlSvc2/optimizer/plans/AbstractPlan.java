package xtc.server.xmlSvc2.optimizer.plans;

import java.util.ArrayList;
import java.util.List;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.implMgr.Implementation;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmEmptySequenceGuard;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * This is the abstract implementation of a plan node.
 *
 */
public abstract class AbstractPlan implements Plan
{
   /**
    * Static variable to produce unique ID's
    */
   private static int stateCount = 0;
   
   /**
    * The plans unique ID
    */
   private int id;
   
   /**
    * Whether this plan has been evaluated to a goal
    */
   private boolean isGoal = false;
   
   /**
    * The ID of the QGM object from which this plan was created.
    */
   private int qgmID;
   
   /**
    * The implementation algorithm that shall be used to execute this plan
    */
   private Implementation implementation;
   
   /**
    * The parent of this plan
    */
   private Plan parent = null;
   
   /**
    * The children of this plan
    */
   private ArrayList<Plan> children;
   
   /**
    * The projection specification of this plan.
    */
   protected QgmProjectionSpecification projectionSpecification;
   
   /**
    * The sorting specification of this plan.
    */
   protected QgmSortingSpecification sortingSpecification;
   
   /**
    * The predicate of this plan
    */
   protected QgmExpression predicate;
   
   /**
    * Indicates whether this plan has already been translated to pal code.
    */
   protected boolean isTranslated;
   
   /**
    * The costs and output cardinality are copied onto every clone, so estimates survive cloning
    * without being recomputed.
    */
   private double ioCost;
   
   private double cpuCost;
   
   private long outputCardinality;
   
   /**
    * This flag is independent of the children list and changes only through setHasNoChildren.
    */
   private boolean hasNoChildren = false;
   
   /**
    * Both split ids are copied onto clones by clone(Plan).
    */
   private int splitRefQgmID;
   
   private int splitQgmID;
   
   /**
    * Creates a new instance of this class.
    * Should not be used by outside classes or derivates!
    */
   protected AbstractPlan()
   {
      this.children = new ArrayList<Plan>();
      // this sets the plan id
      ++(AbstractPlan.stateCount);
      // The counter is static, so ids are unique across all plan types in the JVM and start at 1.
      // The first plan created gets 1 and the next gets 2.
      this.id = AbstractPlan.stateCount;
      this.isTranslated = false;
   }
   
   /**
    * Creates a new instance of this class.
    * @param qgmID
    * 		 The ID of the QGM object from which this plan was created
    * @param sSpec
    * 		 The sorting specification of the plan
    * @param projSpec
    * 		 The projection specification of the plan
    * @param predicate
    * 		 The predicate of the plan
    * @throws PlanCreationException
   */
   AbstractPlan( final int qgmID,
			  final QgmSortingSpecification sSpec,
		      final QgmProjectionSpecification projSpec,
		      final QgmExpression predicate ) throws PlanCreationException
   {
      // this() must run first so that every plan gets a fresh id and an empty child list before
      // the QGM fields are set.
      this();
      this.qgmID = qgmID;
      this.sortingSpecification = sSpec;
      this.projectionSpecification = projSpec;
      this.predicate = predicate;
   }
   
   /**
    * Creates a new instance of this class.
    * @param qgmID
    * 		 The ID of the QGM object from which this plan was created
    * @throws PlanCreationException
   */
   AbstractPlan( final int qgmID ) throws PlanCreationException 
   {
      this();
      this.qgmID = qgmID;
   }
   
   /**
    * Creates a new plan.
    * This must be overwritten be derivates. They should call the corresponding
    * method of the super class in order to clone the projection, sorting 
    * specification and predicate of this plan. 
    * @param p
    *       The instance that is to be wrapped by this cloned instance.
    * @return
    *       A clone of this plan state.
    * @throws PlanCreationException
    *       If sorting or projection specification or the predicate could not be cloned
    */
   protected Plan clone( final Plan p ) throws PlanCreationException
   {    
      try
      {
         //clone data
         Plan clone = null;
         // These stay null when the matching field of this plan is null, so the clone receives
         // null as well.
         QgmProjectionSpecification projectionSpec = null;
         QgmSortingSpecification sortingSpec = null;
         QgmExpression pred = null;
         
         //copy context
         if ( this.projectionSpecification != null )
         {
            // Each specification gets its own CloningContext, so projection, sorting and predicate
            // are cloned independently of one another.
            projectionSpec = 
               (QgmProjectionSpecification)
               this.projectionSpecification.clone(new CloningContext(), true);
         }
         if ( this.sortingSpecification != null )
         {
            sortingSpec = 
               (QgmSortingSpecification)
               this.sortingSpecification.clone(new CloningContext(), true);
         }
         // This re-marks empty-sequence guards by position. It relies on p's projection having the
         // same output expressions in the same order as this plan's, which holds when p is this.
         // p's projection must be non-null here.
         if ( projectionSpec != null && projectionSpec.getOutputExpressions() != null )
         {
            for ( int i = 0; i < projectionSpec.getOutputExpressions().size(); i++ )
            {
               if ( p.getProjectionSpecification().getOutputExpressions().get(i)
                        instanceof QgmEmptySequenceGuard )
               {
                  projectionSpec.getOutputExpressions().get(i)
                     .convertToEmptySequenceGuard();
               }
            }
         }
         if ( this.predicate != null )
         {
            pred = (QgmExpression) this.predicate.clone( new CloningContext(), true );
         }
         
         // The first matching instanceof branch decides the concrete type. A plan class with no
         // branch here makes cloning throw PlanCreationException.
         if ( p instanceof Access )
         {
            clone = new Access(
               this.qgmID, ((Access) p).getAxis(), ((Access) p).isCollectionAccess(),
               ((Access) p).isDocumentAccess(), ((Access) p).isAttributeSequenceAccess(),
               sortingSpec, projectionSpec, pred, ((Access) p).getDocumentName(),
               ((Access) p).getNodeTest(), ((Access) p).getCollection(), 
               ((Access) p).getAccessType(), ((Access) p).getCorrelatedQgmID());
         }
         else if ( p instanceof StructuralJoin )
         {
            clone = new StructuralJoin(this.qgmID, sortingSpec, projectionSpec, pred, 
               ((StructuralJoin) p).getTupleVariables());
            ((StructuralJoin) clone).setMapToNavigation(((StructuralJoin) p).isMapToNavigation());
            ((StructuralJoin) clone).setElementIndexAvailable(((StructuralJoin) p).isElementIndexAvailable());
         }
         else if ( p instanceof IndexAccess )
         {
            // Only the path expression is cloned. The predicate, between expression, min and max
            // objects are passed over by reference and are shared with the source.
            final IndexAccess indexAccess = (IndexAccess) p;
            clone = new IndexAccess(
               this.qgmID, indexAccess.getCollection(), indexAccess.getSingleIdxDef(), 
               (SimplePathExpr)indexAccess.getPathExpr().clone(), indexAccess.isFullJoin(), indexAccess.isReturnsLeft());
            final IndexAccess clonedAccess = (IndexAccess) clone;
            clonedAccess.setPredicate(p.getPredicate());
            clonedAccess.setBetweenExpr(indexAccess.getBetweenExpr());
            clonedAccess.setMin(indexAccess.getMin());
            clonedAccess.setMax(indexAccess.getMax());
            clonedAccess.setIncludeMin(indexAccess.isMinIncluded());
            clonedAccess.setIncludeMax(indexAccess.isMaxIncluded());
         }
         else if ( p instanceof PathJoin )
         {
            final PathJoin pathJoin = new PathJoin(this.qgmID, projectionSpec);
            pathJoin.setaIsOuter(((PathJoin) p).aIsOuter());
            pathJoin.setbIsOuter(((PathJoin) p).bIsOuter());
            pathJoin.setReturnsA(((PathJoin) p).returnsA());
            pathJoin.setReturnsB(((PathJoin) p).returnsB());
            pathJoin.setRtlOrder(((PathJoin) p).isRtlOrder());
            pathJoin.setAxis(((PathJoin) p).getAxis());
            pathJoin.setSelectivity(((PathJoin) p).getSelectivity());
            clone = pathJoin;
         }
         else if ( p instanceof Sort )
         {
            // The order array is copied so the clone's order can change without affecting the
            // source. A null order stays null.
            final int [] orderSpec = ((Sort) p).getOrderSpec();
            int [] orderSpecClone = (int[]) null;
            if ( orderSpec != null )
            {
               orderSpecClone = new int[orderSpec.length];
               System.arraycopy(orderSpec, 0, orderSpecClone, 0, orderSpec.length);
            }
            clone = new Sort( this.qgmID, orderSpecClone );
         }
         else if ( p instanceof Project )
         {
            clone = new Project( this.qgmID, projectionSpec );
         }
         else if ( p instanceof DistinctDocOrder )
         {
            clone = new DistinctDocOrder( this.qgmID, projectionSpec );
         }
         else if ( p instanceof GroupBy )
         {
            clone = new GroupBy(this.qgmID, sortingSpec, projectionSpec, pred,
                  ((GroupBy) p).createAndGetNestingSpecification(),
                  ((GroupBy) p).getTupleVariables());
         }
         else if ( p instanceof TwigJoin )
         {
            clone = new TwigJoin(this.qgmID, sortingSpec, projectionSpec, pred, 
               ((TwigJoin) p).getTupleVariables(), ((TwigJoin) p).getHtjSpec());
            ((TwigJoin) clone).setCollection(((TwigJoin) p).getCollection());
            ((TwigJoin) clone).setPathExpr(((TwigJoin) p).getPathExpr());
         }
         else if ( p instanceof Merge )
         {
            clone = new Merge( this.qgmID, sortingSpec, projectionSpec, pred,
                  ((Merge) p).getTupleVariables(), ((Merge) p).getMergeSpecification() );
         }
         else if ( p instanceof Quantified )
         {
            clone = new Quantified( this.qgmID, sortingSpec, projectionSpec, pred );
         }
         else if ( p instanceof Select )
         {
            clone = new Select(this.qgmID, sortingSpec, projectionSpec, pred, 
               ((Select) p).getTupleVariables());
            ((Select) clone).setForIndependent(((Select) p).getForIndependent());            
         }
         else if ( p instanceof Set )
         {
            clone = new Set(this.qgmID, sortingSpec, projectionSpec, pred, 
               ((Set) p).getTupleVariables(), ((Set) p).getSetMode());
         }
         else if ( p instanceof Split )
         {
            clone = new Split(this.qgmID, sortingSpec, projectionSpec, pred, 
                              ((Split) p).getSplitMode());
         }
         else if ( p instanceof Unnest )
         {
            clone = new Unnest( this.qgmID, sortingSpec, projectionSpec, pred,
                                ((Unnest) p).createAndGetNestingSpecification(), 
                                ((Unnest) p).getTupleVariables());
         }
         else if ( p instanceof SplitRef )
         {
            clone = new SplitRef(this.qgmID);
         }
         else if ( p instanceof Reference )
         {
            final QgmExpression containingExpression = ((Reference) p).getContainingExpression() != null? 
                     (QgmExpression)((Reference) p).getContainingExpression().clone(new CloningContext(), true) : null;
            final QgmTupleVariable ref =  (QgmTupleVariable) 
                     ((Reference) p).getContainingTupleVariable().clone(new CloningContext(), true);
            clone = new Reference(this.qgmID, sortingSpec, projectionSpec, pred, containingExpression, 
                  ref, ((Reference) p).getProjectionMask(), ((Reference) p).getHousingOperatorQgmID());
         }
         else
         {
            // Reached for any plan type not listed above.
            throw new PlanCreationException( "Cannot clone state type "
               + p.getClass().getSimpleName() );
         }
                  
         //clone and add children
         for ( Plan child : this.getChildren() )
         {
            // Each child is cloned recursively, so the whole subtree is copied and every copy
            // draws a new id. Cloning a plan with two leaf children uses up three ids.
            Plan cloneChild = child.clone();
            clone.addChild( cloneChild );
         }
         
         // The implementation object is shared rather than copied, and the goal flag carries over.
         clone.setImplementation( this.implementation );
         clone.setIsGoal( this.isGoal );
         
         // A new copy starts without translated code of its own.
         clone.setTranslated( false );
         
         ((AbstractPlan) clone).setSplitQgmID( this.splitQgmID );
         ((AbstractPlan) clone).setSplitRefQgmID( this.splitRefQgmID );
         
         clone.setIOCost( this.ioCost );
         clone.setCpuCost( this.cpuCost );
         clone.setOutputCardinality( this.outputCardinality );
         
         return clone;
      }
      catch(final XQueryException e)
      {
         // Both checked exceptions are wrapped, so callers handle only PlanCreationException.
         throw new PlanCreationException(e);
      }
      catch (final CloneNotSupportedException e)
      {
         throw new PlanCreationException(e);
      }
   }

   /**
    * Creates a copy of this plan and of its subtree.
    * @return
    *       A clone of this plan state, or null if cloning failed.
    */
   public abstract Plan clone();

   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans.Plan#getParent()
    */
   public Plan getParent()
   {
      return this.parent;
   }

   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans.Plan#setParent(xtc.server.xmlSvc2.optimizer.plans.Plan)
    */
   public void setParent( Plan parent )
   {
      this.parent = parent;
   }

   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans.Plan#addChild(xtc.server.xmlSvc2.optimizer.plans.Plan)
    */
   public void addChild( Plan child )
   {
      this.children.add( child );
      child.setParent( this );
   }

   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans.Plan#getChildren()
    */
   public ArrayList<Plan> getChildren()
   {
      return this.children;
   }

   /**
    * Replaces the children of this plan by the given ones.
    */
   public void setChildren( ArrayList<Plan> children )
   {
      this.children = children;
      for ( Plan child : children )
      {
         child.setParent( this );
      }
   }

   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans.Plan#getId()
    */
   public int getId()
   {
      return this.id;
   }

   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans.Plan#isGoal()
    */
   public boolean isGoal()
   {
      return this.isGoal;
   }

   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans.Plan#getImplementation()
    */
   public Implementation getImplementation()
   {
      return this.implementation;
   }

   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans.Plan#setImplementation(xtc.server.xmlSvc2.optimizer.implMgr.Implementation)
    */
   public void setImplementation( Implementation implementation )
   {
      this.implementation = implementation;
   }

   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans.Plan#getPredicate()
    */
   public QgmExpression getPredicate()
   {
      return this.predicate;
   }

   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans#getProjectionSpecification()
    */
   public QgmProjectionSpecification getProjectionSpecification()
   {
      return this.projectionSpecification;
   }

   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans#getSortingSpecification()
    */
   public QgmSortingSpecification getSortingSpecification()
   {
      return this.sortingSpecification;
   }

   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans#getQgmID()
    */
   public int getQgmID()
   {
      return this.qgmID;
   }

   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans#equals(xtc.server.xmlSvc2.optimizer.plans.Plan)
    */
   public boolean equals(Plan plan)
   {
      // TODO implement
      return false;
   }
   
   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans#addChildren(xtc.server.xmlSvc2.optimizer.plans)
    */
   public void addChildren( List<Plan> children )
   {
      // Children are added one by one in list order through addChild.
      for ( Plan child : children )
      {
         this.addChild( child );
      }
   }

   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans#isTranslated()
    */
   public boolean isTranslated()
   {
      return false;
   }

   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans#setTranslated(boolean)
    */
   public void setTranslated(boolean isTranslated)
   {
      this.isTranslated = isTranslated;
   }

   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans#setIsGoal(boolean)
    */
   public void setIsGoal(boolean isGoal)
   {
      this.isGoal = isGoal;
   }

   /**
    * Each subclass dispatches to the visit overload for its own type.
    */
   public abstract void accept( PlanVisitor visitor ) throws VisitorException;
   
   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans.Plan#toDotString()
    */
   public String toDotString()
   {
      StringBuilder builder = new StringBuilder();
      // Children are emitted before the edge to them. For plan 3 with leaf child 1, the output is
      // "node3", "node1", "node3->node1", one per line.
      builder.append( "node" + this.id + "\n" );

      for ( Plan plan : this.children )
      {
         builder.append( plan.toDotString() );
         builder.append( "node" + this.id + "->node" + plan.getId() + "\n" );
      }

      return builder.toString();
   }

   @Override
   public void replaceChild(Plan oldChild, Plan newChild)
   {
      // If oldChild is not present, the list is left unchanged.
      if ( !this.children.contains(oldChild) )
      {
         return;
      }

      // contains and indexOf use equals(Object); the equals(Plan) overloads take no part. Only the
      // first occurrence is replaced, and its position is kept so child order is preserved.
      int pos = this.children.indexOf(oldChild);
      this.children.remove(pos);
      this.children.add(pos, newChild);
   }

   /**
    * @return the cpuCost
    */
   public double getCpuCost()
   {
      return this.cpuCost;
   }

   /**
    * @param cpuCost the cpuCost to set
    */
   public void setCpuCost( double cpuCost )
   {
      this.cpuCost = cpuCost;
   }
   
   /**
    * @return the ioCost
    */
   public double getIOCost()
   {
      return this.ioCost;
   }

   /**
    * @param ioCost the ioCost to set
    */
   public void setIOCost( double ioCost )
   {
      this.ioCost = ioCost;
   }

   /**
    * @return the hasNoChildren
    */
   public boolean hasNoChildren()
   {
      return this.hasNoChildren;
   }

   /**
    * @param hasNoChildren the hasNoChildren to set
    */
   public void setHasNoChildren( boolean hasNoChildren )
   {
      this.hasNoChildren = hasNoChildren;
   }

   /**
    * @return the outputCardinality
    */
   public long getOutputCardinality()
   {
      return this.outputCardinality;
   }

   /**
    * @param outputCardinality the outputCardinality to set
    */
   public void setOutputCardinality( long outputCardinality )
   {
      this.outputCardinality = outputCardinality;
   }

   @Override
   public int getSplitRefQgmID()
   {
      return this.splitRefQgmID;
   }

   @Override
   public int getSplitQgmID()
   {
      return this.splitQgmID;
   }

   @Override
   public void setSplitRefQgmID( final int splitRefQgmID )
   {
      this.splitRefQgmID = splitRefQgmID;
   }

   @Override
   public void setSplitQgmID( final int splitQgmID )
   {
      this.splitQgmID = splitQgmID;
   }

}
