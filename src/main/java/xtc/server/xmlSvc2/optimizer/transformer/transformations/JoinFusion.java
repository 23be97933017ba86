/*
 * Fuses a binary structural join into a single TwigJoin plan. The join's left input must be an
 * Access, and its right input must be either another structural join over two Access plans or an
 * existing TwigJoin. Each join involved must pass qualifiesForFusion, which allows only descendant
 * or descendant-or-self axes and no map-to-navigation. In the join-over-join case a two-node twig
 * is built, with the root taken from the bottom join and the child from the top join. In the
 * join-over-twig case the twig is cloned and a new path node is grafted under its old leaf or
 * under a new AND node, with output priorities and tuple sizes set by which inputs the top join
 * returns. Any case that does not fit, and any of the four caught exceptions, yields null, which
 * means the transformation does not apply.
 */
package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import xtc.server.metaData.Collection;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.MissingImplementationException;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.PlanCreationException;
import xtc.server.xmlSvc2.optimizer.plans.PlanFactory;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin.InputType;
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.optimizer.transformer.TransformationUtil;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode.NodeType;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode.OutputPriority;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * 
 * Combines two sjs into a twig join. The two sjs involved are a parent - child sj.
 *
 */
public final class JoinFusion implements Transformation{
  @Override
  public Plan apply(final Plan plan, final XTCxqueryContext context) {
    // Only structural joins with exactly two inputs are candidates; anything else returns null at
    // once.
    if (!(plan instanceof StructuralJoin) || plan.getChildren().size() != 2) {
      return null;
    }
    final StructuralJoin top = (StructuralJoin) plan.clone();
    try {
      Plan topLeftChild = top.getChildren().get(0).clone();
      Plan topRightChild = top.getChildren().get(1).clone();
      
      // Case one: the left input is an Access, and the right input is a binary structural join
      // whose two inputs are both Access plans.
      if (topRightChild instanceof StructuralJoin && topRightChild.getChildren().size() == 2 && topRightChild.getChildren().get(0) instanceof Access && topRightChild.getChildren().get(1) instanceof Access && topLeftChild instanceof Access) {
        StructuralJoin bottom = (StructuralJoin) topRightChild.clone();
        
        // The two joins are checked independently, so the fusion is abandoned if either one has a
        // non-descendant axis or is map-to-navigation.
        if (!qualifiesForFusion(top) || !qualifiesForFusion(bottom)) {
          return null;
        }
        
        Access bottomLeftChild = (Access) bottom.getChildren().get(0).clone();
        Access bottomRightChild = (Access) bottom.getChildren().get(1).clone();
        
        // don't bother creating twigJoin that does nothing
        if (TransformationUtil.checkInputMask(true, true, top)) {
          return null;
        }
        
        // The twig's collection is taken from the bottom join's left Access, not from the top
        // join's input.
        Collection<?> collection = bottomLeftChild.getCollection();
        TwigJoin twig = PlanFactory.createTwigJoin(top, context);
        SimplePathExprBuilder builder = new SimplePathExprBuilder();
        // Because top is statically a StructuralJoin, this calls the builder's StructuralJoin
        // overload directly. With an Access on the left and a StructuralJoin on the right, that
        // overload appends one step named by the left Access's node test, or "*" if it has no
        // name.
        builder.visit(top);
        twig.setPathExpr(builder.getPathExpr());
        twig.setCollection(collection);
        
        // top level join connects two twig nodes, so create them here
        int rootAxis = bottom.getAxis(); 
        int childAxis = top.getAxis();
        
        // The twig's tuple variables at positions 1 and 2 supply the node ids for root and child;
        // position 0 is not used by this branch.
        int rootTupleVarId = twig.getTupleVariables().get(1).getId();
        int childTupleVarId = twig.getTupleVariables().get(2).getId();
        
        int childTupleSize = top.getTupleSize(InputType.A);
        int rootTupleSize = bottom.getTupleSize(InputType.A);
        
        OutputPriority rootOutputPriority = null;
        OutputPriority childOutputPriority = null;
        
        if (rootAxis == XTCxqueryAxisStep.CHILD_STEP) {
          twig.setChildContext(true);
        }
        
        // With mask (true, false) the root is the external output and the child has none, and with
        // (false, true) it is the other way round. Every matching branch resets both tuple sizes
        // to 1, replacing the sizes read from the joins.
        if (TransformationUtil.checkInputMask(true, false, top)) {
          rootOutputPriority = OutputPriority.EXTERNAL;
          childOutputPriority = OutputPriority.NONE;
          rootTupleSize = 1;
          childTupleSize = 1;
        } else if (TransformationUtil.checkInputMask(false, true, top)) {
          rootOutputPriority = OutputPriority.NONE;
          childOutputPriority = OutputPriority.EXTERNAL;
          rootTupleSize = 1;
          childTupleSize = 1;
        } else if (TransformationUtil.checkInputMask(true, true, top)) {
          rootOutputPriority = OutputPriority.EXTERNAL;
          childOutputPriority = OutputPriority.EXTERNAL;
          rootTupleSize = 1;
          childTupleSize = 1;
          
          if (TransformationUtil.checkInputMask(false, true, bottom)) {
            twig.getProjectionSpecification().setOutputExpressions(TransformationUtil.invertOutputExpression(twig.getProjectionSpecification().getOutputExpressions()));
          }
        }
        
        // A null priority means no mask branch matched, so no twig is produced.
        if (rootOutputPriority == null) {
          return null;
        }
        
        AbstractTwigOptNode root = TwigOptNode.createPathNode(context, rootTupleVarId, rootAxis, false, rootTupleSize, rootOutputPriority, null, null);
        // Passing root as the parent links the child below the root, forming a two-step path.
        AbstractTwigOptNode child = TwigOptNode.createPathNode(context, childTupleVarId, childAxis, false, childTupleSize, childOutputPriority, root, null);
        
        twig.addTwigNode(root);   
        twig.addTwigNode(child);
        
        // SimplePathExprBuilder's TwigJoin visit reads the child at index 1 as the first step and
        // later indices as relative steps. This order therefore puts the bottom left Access first
        // and the top left Access after it, with the bottom right input at index 0.
        twig.addChild(bottomRightChild);
        twig.addChild(bottomLeftChild);
        twig.addChild(topLeftChild);
        
        twig.setTwigRoot(root);
        twig.setIsGoal(true);
        
        return twig;
        
      } else if (topRightChild instanceof TwigJoin && topLeftChild instanceof Access) {
        if (!qualifiesForFusion(top)) {
          return null;
        }
        
        TwigJoin twig = (TwigJoin) topRightChild.clone();
        
        int tupleSize = 0;
        OutputPriority outputPriority = null;
        
        AbstractTwigOptNode parent = null;
        AbstractTwigOptNode child;
        
        
        parent = twig.getTwigRoot();
        while (parent.getChildren().size() > 0) {
          parent = parent.getChildren().get(0);
        }
        
        // The most recently registered twig node is treated as the old leaf that the new path node
        // attaches to.
        AbstractTwigOptNode oldLeaf = twig.getTwigNode(twig.getNoTwigNodes()-1);
        
        SimplePathExprBuilder builder = new SimplePathExprBuilder();
        builder.visit(top);
        twig.setPathExpr(builder.getPathExpr());
        
        String elementName =  ((Access)topLeftChild).getNodeTest() != null && ((Access)topLeftChild).getNodeTest() instanceof XTCxqueryNameTest ? ((XTCxqueryNameTest)((Access)topLeftChild).getNodeTest()).getName() : "*";
        boolean attribute = top.getReturns(InputType.A) && !top.getReturns(InputType.B); 
        
        // With mask (true, false), the first step is to learn whether any node other than the root
        // is marked EXTERNAL.
        if (TransformationUtil.checkInputMask(true, false, top)) {
          // [...] expr
          
          // check if there are non external output nodes. if so, just append, since order of output does not matter anymore
          
          boolean othersNonExternals = true;
          // The flag stays true only if no non-root node is EXTERNAL. For example, an EXTERNAL
          // root with one INTERNAL_CHILD child gives true, and so does a twig with no nodes.
          for (AbstractTwigOptNode node : twig.getTwigNodes()) {
            // don't consider externals here, we are probably going to turn those "to be retrieved children" to non-outputs.
            if (node != twig.getTwigRoot()) {
              othersNonExternals = othersNonExternals && node.getOutputPriority() != OutputPriority.EXTERNAL;
            }
          }
          
          if (othersNonExternals) {
            // Here oldLeaf is rebound to the root's first child, which is removed from both the
            // root and the twig's node list so that it can be reattached below a new AND node.
            oldLeaf = twig.getTwigRoot().getChildren().get(0);
            AbstractTwigOptNode andParent = twig.getTwigRoot();
            andParent.removeChild(andParent.getChildren().indexOf(oldLeaf));
            twig.remove(oldLeaf);
            
            oldLeaf.setTupleSize(0);
            // The root becomes the external output with tuple size 1, while the detached node
            // contributes no tuple columns (size 0).
            andParent.setOutputPriority(OutputPriority.EXTERNAL);
            andParent.setTupleSize(1);
            
            AbstractTwigOptNode connectNode = null;
            // A join with an outer side is not fused.
            if (top.getIsOuter(InputType.A) || top.getIsOuter(InputType.B)) {
              // does not work properly yet
             return null; 
            } else if (!top.getIsOuter(InputType.A) && !top.getIsOuter(InputType.B)) {
              connectNode = TwigOptNode.createAndNode(context, andParent);
            }        
            
            // The two outer checks above are complementary, so connectNode has been set by the
            // time this line runs.
            oldLeaf.setParent(connectNode);
            connectNode.getChildren().add(oldLeaf);
            
            // The AND node and the reattached node are both registered again after the removal
            // above.
            twig.addTwigNode(connectNode);
            twig.addTwigNode(oldLeaf);
            
            // A clone of the top join's first tuple variable provides the new node's id. The clone
            // is added to the twig together with a clone of the top join's left Access as an extra
            // input.
            QgmTupleVariable generatedFor = (QgmTupleVariable) top.getTupleVariables().get(0).clone(new CloningContext(), false);     
           
            // The new node hangs under the AND node as an INTERNAL_CHILD with tuple size 0, so it
            // adds no output columns.
            child = TwigOptNode.createPathNode(context, generatedFor.getId(), top.getAxis(), false, 0, OutputPriority.INTERNAL_CHILD, connectNode, null); 
            
            twig.addTwigNode(child);
            twig.addChild(top.getChildren().get(0).clone());
            twig.addTupleVariable(generatedFor);
            return twig;
          } else {
            
            // When every node is external and the top join has no parent, only the parentless root
            // stays external with size 1. Every other node becomes an internal child with size 0.
            if (onlyExternals(twig) && top.getParent() == null) {
              QgmExpression expression = twig.getProjectionSpecification().getOutputExpressions().get(0);
              QgmTupleVariableRef ref = (QgmTupleVariableRef)expression.getExpression();
              
              for (AbstractTwigOptNode node : twig.getTwigNodes()) {
                if (node.getParent() ==  null) {
                  node.setOutputPriority(OutputPriority.EXTERNAL);
                  node.setTupleSize(1);
                } else {
                  node.setOutputPriority(OutputPriority.INTERNAL_CHILD);
                  node.setTupleSize(0);
                }
              }
            }
            
            
            
            // tupleSize is still 0 at this point, so the node attached under oldLeaf is an
            // internal child with no output columns.
            outputPriority = OutputPriority.INTERNAL_CHILD;
            
            // Only the first output expression is kept; for example, three output expressions are
            // reduced to one.
            if (twig.getProjectionSpecification().getOutputExpressions().size() > 1) {
              QgmExpression e =  twig.getProjectionSpecification().getOutputExpressions().get(0);
              twig.getProjectionSpecification().getOutputExpressions().clear();
              twig.getProjectionSpecification().getOutputExpressions().add(e);
            }
            
            QgmTupleVariable generatedFor = (QgmTupleVariable) top.getTupleVariables().get(0).clone(new CloningContext(), false);     
            child = TwigOptNode.createPathNode(context, generatedFor.getId() , top.getAxis(), false, tupleSize, outputPriority, oldLeaf, null);
                       
            twig.addTwigNode(child);
            twig.addChild(top.getChildren().get(0).clone());
            twig.addTupleVariable(generatedFor);
            return twig;
          }
        } else if (TransformationUtil.checkInputMask(false, true, top)) {
          // expr [...]
          
          if (oldLeaf.getOutputPriority() == OutputPriority.INTERNAL_CHILD && oldLeaf.getParent().getOutputPriority() == OutputPriority.EXTERNAL) {
            // This applies when the old leaf is an internal child of an external parent. The leaf
            // is detached, the parent is demoted to internal child, and the new external node is
            // placed beside the leaf under a new AND node.
            AbstractTwigOptNode andParent = oldLeaf.getParent();
            andParent.removeChild(andParent.getChildren().indexOf(oldLeaf));
            twig.remove(oldLeaf);
            
            
            oldLeaf.setTupleSize(0);
            andParent.setOutputPriority(OutputPriority.INTERNAL_CHILD);
            
            AbstractTwigOptNode connectNode = null;
            if (top.getIsOuter(InputType.A) || top.getIsOuter(InputType.B)) {
              // does not work properly yet
             return null; 
            } else if (!top.getIsOuter(InputType.A) && !top.getIsOuter(InputType.B)) {
              connectNode = TwigOptNode.createAndNode(context, andParent);
            }        
            
            oldLeaf.setParent(connectNode);
            connectNode.getChildren().add(oldLeaf);
            
            twig.addTwigNode(connectNode);
            twig.addTwigNode(oldLeaf);
            
            QgmTupleVariable generatedFor = (QgmTupleVariable) top.getTupleVariables().get(0).clone(new CloningContext(), false);    
           
            // The new node is created as EXTERNAL with tuple size 1.
            child = TwigOptNode.createPathNode(context, generatedFor.getId(), top.getAxis(), false, 1, OutputPriority.EXTERNAL, connectNode, null); 
            
            twig.addTwigNode(child);
            twig.addChild(top.getChildren().get(0).clone());
            twig.addTupleVariable(generatedFor);
            
            return twig;
          }
          
          // a lot easier - if first expression: set to external. if not first entry, externals become internal childs
          for (AbstractTwigOptNode node : twig.getTwigNodes()) {
            // In every other case, each EXTERNAL node becomes an INTERNAL_CHILD but keeps tuple
            // size 1. Leaf nodes that are INTERNAL_CHILD or NONE and sit under an AND node drop to
            // size 0.
            if (node.getOutputPriority() == OutputPriority.EXTERNAL) {
              node.setOutputPriority(OutputPriority.INTERNAL_CHILD);
              node.setTupleSize(1);
            } else {
              if ((node.getOutputPriority() == OutputPriority.INTERNAL_CHILD || node.getOutputPriority() == OutputPriority.NONE) && node.getChildren().size() == 0 && node.getParent() != null && node.getParent().getType() == NodeType.AND_NODE) {
                node.setTupleSize(0);
              }
            }
          }
          
          // The new node appended under the old leaf becomes the external output with size 1.
          outputPriority = OutputPriority.EXTERNAL;
          tupleSize = 1;
          QgmTupleVariable generatedFor = (QgmTupleVariable) top.getTupleVariables().get(0).clone(new CloningContext(), false); 
          child = TwigOptNode.createPathNode(context, generatedFor.getId() , top.getAxis(), false, tupleSize, outputPriority, oldLeaf,  null);
          
          twig.addTwigNode(child);
          twig.addChild(top.getChildren().get(0).clone());
          twig.addTupleVariable(generatedFor);
          return twig;
        } else if (TransformationUtil.checkInputMask(true, true, top)) {
          // A join that returns both inputs is not fused onto an existing twig.
          return null;
        } else {
          // Any other mask is reported as a PlanCreationException, which the catch below turns
          // into null.
          throw new PlanCreationException("Could not fuse join operator"); 
        }
      } else {
        return null;
      }
    } catch (PlanCreationException e) {
      // Every caught exception is treated as "no fused plan", so apply returns null instead of
      // propagating the error.
      return null;
    } catch (MissingImplementationException mie) {
      return null; // just exit - since we have no implementation, this plan is not interesting
    } catch (XQueryException e ) {
      return null;
    } catch (VisitorException e ) {
      return null;
    }
  }

  /**
   * @return whether the given twig only contains outputs that are marked external - ie it is a pure retriever twig
   */
  private boolean onlyExternals(TwigJoin twig) {
    // A twig with no nodes is reported as false rather than vacuously true. As another example,
    // nodes EXTERNAL, EXTERNAL, INTERNAL_CHILD also give false.
    if (twig.getTwigNodes().size() == 0) {
      return false;
    }
    boolean onlyExternals = true;
    for (AbstractTwigOptNode node : twig.getTwigNodes()) {
      onlyExternals = onlyExternals && node.getOutputPriority() == OutputPriority.EXTERNAL;
    }
    return onlyExternals;
  }

  /**
   * @return whether the given join uses one of the fusable descendant axes and does not perform map-to-navigation
   */
  private boolean qualifiesForFusion(StructuralJoin bottom) {
     // Both the top and the bottom join are checked with this method. Only the descendant axes pass.
     int axis = bottom.getAxis();
     
     // Map-to-navigation joins are rejected before the axis is even checked.
     if (bottom.isMapToNavigation()) {
       return false;
     }
    
    // Only descendant and descendant-or-self axes pass; every other axis, including the child
    // step, is rejected.
    if (axis != XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP && axis != XTCxqueryAxisStep.DESCENDANT_STEP) {
      return false;
    }
    
    return true;
  }
}
