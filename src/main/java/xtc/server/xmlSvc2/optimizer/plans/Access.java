package xtc.server.xmlSvc2.optimizer.plans;

import xtc.server.metaData.Collection;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * This class implements an access to a document either by name or by all documents
 * inside a collection.
 *
 */
public class Access extends AbstractPlan
{
   /** Enumeration of access types. */
   public enum AccessType { DOCUMENT, NODE, SEQUENCE };
   
   /**
    * The name under which the document is to be accessed.
    */
   private QgmOperator documentName;
   
   /**
    * The collection which contains documents to be accessed.
    */
   private Collection<?> collection;
   
   /**
    * The short constructor leaves these flags false, axis 0, type null, and documentName,
    * collection and nodeTest null.
    */
   private boolean isCollectionAccess;
   
   private boolean isDocumentAccess;
   
   private boolean isAttributeSequenceAccess;
   
   private NodeTest nodeTest;
   
   private AccessType type;
   
   /**
    * The axis to be evaluated if this access is of type NODE.
    */
   private int axis;
   
   /**
    * If this access is correlated the referenced qgm ID of the tuple variable is stored here.
    */
   private int correlatedQgmID;
   
   /**
    * Creates a new instance of this class.
    * @param id
    *        The ID of the QGM object from which this plan was created
    * @param axis
    *        The axis this access performs
    * @param isCollectionAccess
    *        Whether this is a collection or a document access
    * @param isDocumentAccess
    *        Whether this is a full document access
    * @param isAttributeSequenceAccess
    *        Whether this is an attribute access
    * @param sortingSpecification
    *        The sorting specification of the plan
    * @param projectionSpecification
    *        The projection specification of the plan
    * @param predicate
    *        The predicate of the plan
    * @param documentName
    *        The name of the document that should be accessed
    * @param nodeTest
    *        The node test that should be evaluated
    * @param collection
    *        The collection from which documents should be accessed
    * @param type
    *        Whether this is a document or a node access
    * @param correlatedQgmID The ID of a correlated tuple variable.
    * @throws PlanCreationException
    *        If the node test could not be cloned
    */
   Access( final int id,
           final int axis,
           final boolean isCollectionAccess,
           final boolean isDocumentAccess,
           final boolean isAttributeSequenceAccess,
      final QgmSortingSpecification sortingSpecification,
      final QgmProjectionSpecification projectionSpecification,
      final QgmExpression predicate,
      final QgmOperator documentName,
      final NodeTest nodeTest,
      final Collection<?> collection,
      final AccessType type,
      final int correlatedQgmID ) throws PlanCreationException
   {
      // The full constructor is package-private and is also the one used by
      // AbstractPlan.clone(Plan).
      super(id, sortingSpecification, projectionSpecification, predicate);
      this.documentName = documentName;
      this.collection = collection;
      this.type = type;
      this.isCollectionAccess = isCollectionAccess;
      this.isDocumentAccess = isDocumentAccess;
      this.isAttributeSequenceAccess = isAttributeSequenceAccess;
      this.axis = axis;
      this.correlatedQgmID = correlatedQgmID;
      try
      {
         // A null node test stays null. Otherwise this plan keeps its own copy, so later changes
         // to the caller's test do not reach it.
         if ( nodeTest != null )
         {
            this.nodeTest = (NodeTest) nodeTest.clone(new CloningContext(), true);
         }
      }
      catch ( final XQueryException e )
      {
         throw new PlanCreationException(e);
      }
   }
   
   /**
    * Creates a new instance of this class.
    * @param qgmID The ID of the QGM object from which this plan was created
    * @throws PlanCreationException
    */
   public Access( final int qgmID ) throws PlanCreationException
   {
      // getEvaluatedName needs documentName, which this constructor does not set.
      super( qgmID );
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
      catch ( final PlanCreationException e )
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

   /**
    * @return the name
    */
   public QgmOperator getDocumentName()
   {
      return this.documentName;
   }

   /**
    * @return the collection
    */
   public Collection<?> getCollection()
   {
      return this.collection;
   }

   /**
    * @return the type
    */
   public AccessType getAccessType()
   {
      return this.type;
   }
   
   /**
    * @return the node test
    */
   public NodeTest getNodeTest()
   {
      return this.nodeTest;
   }
   
   /**
    * @return the axis
    */
   public int getAxis()
   {
      return this.axis;
   }
   
   /**
    * @return the isCollectionAccess
    */
   public boolean isCollectionAccess()
   {
      return this.isCollectionAccess;
   }
   
   /**
    * This method evaluates the name of this access.
    * @return the PalString representing the name of the document
    * to be accessed by this access.
    */
   public PalString getEvaluatedName()
   {
      // documentName must be non-null. The name text is whatever its toString yields.
      return new PalString(this.documentName.toString());
   }
   
   /**
    * Any other value counts as forward, including 0 from the short constructor.
    */
   public boolean isReverseAxis()
   {
      switch ( this.axis )
      {
         case XTCxqueryAxisStep.PARENT_STEP :
         case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP :
         case XTCxqueryAxisStep.PRECEDING_STEP :
         case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP :
         case XTCxqueryAxisStep.ANCESTOR_STEP :
            return true;
         default :
            return false;
      }
   }

   /**
    * @return the isAttributeSequenceAccess
    */
   public boolean isAttributeSequenceAccess()
   {
      return this.isAttributeSequenceAccess;
   }

   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans.AbstractPlan#toDotString()
    */
   public String toDotString()
   {
      StringBuilder builder = new StringBuilder();
      // This replaces the base output with the node line only, so no child nodes or edges are
      // drawn beneath an access.
      builder.append( "node" + this.getId() + " [shape=house, color=black]\n" );
      
      return builder.toString();
   }

   /* (non-Javadoc)
    * @see xtc.server.xmlSvc2.optimizer.plans.AbstractPlan#accept(xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor)
    */
   public void accept( PlanVisitor visitor ) throws VisitorException
   {
      // The call resolves to the visit overload for Access.
      visitor.visit(this);
   }
   
   public boolean isDocumentAccess()
   {
      return this.isDocumentAccess;
   }

   /**
    * @return the correlatedQgmID
    */
   public int getCorrelatedQgmID()
   {
      return this.correlatedQgmID;
   }
}
