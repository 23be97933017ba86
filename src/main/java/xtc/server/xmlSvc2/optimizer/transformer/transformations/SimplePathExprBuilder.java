package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import java.util.ArrayList;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr.SpeAxes;
import xtc.server.metaData.Collection;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.DistinctDocOrder;
import xtc.server.xmlSvc2.optimizer.plans.GroupBy;
import xtc.server.xmlSvc2.optimizer.plans.IndexAccess;
import xtc.server.xmlSvc2.optimizer.plans.Merge;
import xtc.server.xmlSvc2.optimizer.plans.PathJoin;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Project;
import xtc.server.xmlSvc2.optimizer.plans.Quantified;
import xtc.server.xmlSvc2.optimizer.plans.Reference;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.plans.Set;
import xtc.server.xmlSvc2.optimizer.plans.Sort;
import xtc.server.xmlSvc2.optimizer.plans.Split;
import xtc.server.xmlSvc2.optimizer.plans.SplitRef;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin.InputType;
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.optimizer.plans.Unnest;
import xtc.server.xmlSvc2.optimizer.transformer.TransformationUtil;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;

/**
 * Builds a simple path expression from a series of joins.
 */
public class SimplePathExprBuilder implements PlanVisitor {

  /** Path expression to build. */
  private SimplePathExpr pathExpr;

  /**
   * The collection of the first Access reached during the visit; later ones are ignored.
   */
  private Collection<?> collection;

  /** Indicates that a join cascade which is not purely linear has been visited. */
  private boolean noLinearJoinCascade = false;


  /** Constructor. */
  public SimplePathExprBuilder() {
    pathExpr = new SimplePathExpr();
  }

  /**
   * @return the collection
   */
  public Collection<?> getCollection() {
    return collection;
  }

  @Override
  public void visit(Access access) throws VisitorException {
    if (collection == null) {
      collection = access.getCollection();     
    }
  }

  @Override
  public void visit(StructuralJoin join) throws VisitorException {
    if ((join.getChildren() != null) && (join.getChildren().size() == 2)) {
     // include only cascades that in the end have a linear chain.

      ArrayList<Plan> children = join.getChildren();
      Plan left = children.get(0);
      Plan right = children.get(1);

      // The flag is set when both sides are output, when either side is outer, or when only the A
      // side is output. Nothing resets it, so once set it stays true for this builder.
      if (TransformationUtil.checkInputMask(true, true, join) || join.getIsOuter(InputType.A) || join.getIsOuter(InputType.B)) {
        noLinearJoinCascade = true;
      } else { 
        if (TransformationUtil.checkInputMask(true, false, join)) {
          noLinearJoinCascade = true;
        }     
      }

      try {
        // A failed axis conversion is rethrown as a VisitorException.
        SpeAxes axis = SimplePathExpr.axisStep2SpeAxes(join.getAxis());

        // Only the case with two Accesses prepends a step. The other cases append the left Access
        // as the next step.
        if ((left instanceof Access) && (right instanceof Access)) {
          // base case
          pathExpr.addStepFirst(axis, getElementName(left), false);
        } else if ((left instanceof Access) && (right instanceof IndexAccess)) {
          // From here on, the builder continues the path expression taken from the index access
          // instead of its own.
          pathExpr = ((IndexAccess) right).getPathExpr();
          boolean isAttribute = false; //ToDo: const string from IDXBuilder?
          pathExpr.addStep(axis, getElementName(left), isAttribute);
        }  else if ((left instanceof Access) && (right instanceof StructuralJoin)) {
          boolean isAttribute = false; //ToDo: const string from IDXBuilder?
          pathExpr.addStep(axis, getElementName(left), isAttribute);
        } else if  ((left instanceof Access) && (right instanceof TwigJoin)) {
          boolean isAttribute = false; //ToDo: const string from IDXBuilder?

          pathExpr.addStep(axis, getElementName(left), isAttribute);


        }
      } catch (XQueryException e) {
        throw new VisitorException(e);
      } 
    } else {
      // Joins that do not have exactly two inputs are rejected.
      throw new VisitorException("Cannot visit a non-standard SJ");
    }
  }

  /** @return element name.*/
  private String getElementName(Plan left) {
    // The input must be an Access. A missing node test, a different node test or a null name all
    // give "*".
    NodeTest nodeTest = ((Access) left).getNodeTest();
    if (nodeTest != null && nodeTest instanceof XTCxqueryNameTest) {
      if (((XTCxqueryNameTest) nodeTest).getName() != null) {
        return ((XTCxqueryNameTest) nodeTest).getName();
      } 
    }
    return "*"; 
  }

  /** @return true, if an attribute sequence is required as base input. */
  private boolean isAttribute(StructuralJoin join, boolean isAttribute) {
    if (join.getReturns(InputType.A) && !join.getReturns(InputType.B)) {
      isAttribute = true;
    }
    return isAttribute;
  }

  @Override
  public void visit(GroupBy groupBy) throws VisitorException {
  }

  @Override
  public void visit(Merge merge) throws VisitorException {
  }

  @Override
  public void visit(Quantified quantified) throws VisitorException {
  }

  @Override
  public void visit(Reference reference) throws VisitorException {
  }

  @Override
  public void visit(Select select) throws VisitorException {
  }

  @Override
  public void visit(Set set) throws VisitorException {
  }

  @Override
  public void visit(Split split) throws VisitorException {
  }

  @Override
  public void visit(SplitRef split) throws VisitorException {
  }

  @Override
  public void visit(TwigJoin join) throws VisitorException {
    // just build the dumb path expression. do not check for linear cascades (outputs, #inputs!=2)
    try {
    // process first regular (non-relative) element; the order is crucial (left to right); the first element is the one that is accessed first
    
    // the PE construction kind of depends on the first element
    Access firstRegularChild = (Access) join.getChildren().get(1);

    // Input 0 is not part of the path. Input 1 starts the path, and inputs 2 onward are appended
    // in order. Each of these inputs must be an Access, otherwise the cast throws
    // ClassCastException.
    SpeAxes axis = null; 
    
    axis = SimplePathExpr.axisStep2SpeAxes(firstRegularChild.getAxis());
    pathExpr.addStepFirst(axis, getElementName(firstRegularChild), firstRegularChild.isAttributeSequenceAccess());
    
    // process further (relative) elements
    if (join.getChildren().size() > 2) {
      // left-side input = either the RHS in the case of relative steps or the external input

      for (int i = 2; i < join.getChildren().size(); i++) {
        Access child = (Access) join.getChildren().get(i);
        axis = SimplePathExpr.axisStep2SpeAxes(child.getAxis());
        pathExpr.addStep(axis, getElementName(child), child.isAttributeSequenceAccess());
      }
    }
    } catch (XQueryException e) {
      // A failed axis conversion is rethrown as a VisitorException.
      throw new VisitorException(e);
    }
  }

  @Override
  public void visit(Unnest unnest) throws VisitorException {
  }

  @Override
  public void visit(Plan plan) throws VisitorException {
   // Children are visited before the plan itself, so descendants are processed first and the
   // leftmost Access sets the collection.
   for (Plan child : plan.getChildren()) {
     visit(child);
   }
   plan.accept(this);
  }

  /** 
   * @return the pathExpr
   */
  public SimplePathExpr getPathExpr() {
    return pathExpr;
  }

  @Override
  public void visit(IndexAccess access) throws VisitorException {
    
  }

  @Override
  public void visit(Sort sort) throws VisitorException {
  }

  @Override
  public void visit(Project project) throws VisitorException {
  }

  @Override
  public void visit(DistinctDocOrder ddo) throws VisitorException {
  }

  /**
   * @return whether a join cascade that does not form a linear path expression has been processed
   */
  public boolean isNoLinearJoinCascade() {
    return noLinearJoinCascade;
  }

  @Override
  public void visit(PathJoin pathJoin) throws VisitorException {
    // NOP
  }
}
