/*
 * Translates a TwigJoin plan into a PAL TwigOptOperator, wrapped in a PalProjectOperator and, when
 * the context size or position is needed, a PalDdoCpCsOperator. translate pops one already
 * translated input operator per child from the translation context stack and binds them to the
 * join's tuple variables. It then pushes the finished plan back and marks the TwigJoin translated.
 * constructPalTwig walks the QgmHtjNode tree recursively and builds matching TwigOptNodes, adding
 * and, or and outer-or grouping nodes where needed. integrateOutputModifiers attaches each node's
 * output expression, output filters and last-position projections to its PAL node.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.n_ary;

import java.util.ArrayList;
import java.util.Stack;

import xtc.server.metaData.Collection;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.AbstractTwigOptCursor;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.DocumentRootNodeCursor;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class SimpleTwigToTwigOptimalPattern extends AbstractPattern 
{
  /**
   * The pattern matches a TwigJoin root with an Access plan as its child.
   */
  public SimpleTwigToTwigOptimalPattern()
  {
    PatternNode root = new PatternNode(TwigJoin.class);
    PatternNode child = new PatternNode(Access.class, root);
    // only access children
    root.addChild(child);
    super.setParentNode(root);
  }

  protected void translate(Plan currentPlan,
                           TranslationContext context,
                           ArrayList<Plan> results)
    throws TranslationException
  {
    TwigJoin twigJoin = (TwigJoin)currentPlan;
    
    
    // Plans that are already translated or have no holistic twig specification are skipped, and
    // the context stack is left untouched.
    if(    twigJoin.isTranslated()
        || twigJoin.getHtjSpec() == null)
    { 
      return;
    }
    
    // Only a TwigOptimal implementation is handled, and the stack must hold at least one
    // translated input per child, or the pops below would fail.
    if(   twigJoin.getImplementation().getOperatorType() != PhysicalOperator.TwigOptimal
       || context.getSize() < twigJoin.getChildren().size())
    { 
      return;
    }
    
    try
    {
    	
      QgmProjectionSpecification projSpec = twigJoin.getProjectionSpecification();
      twigJoin.getPredicate();
      QgmHtjSpecification htjSpec = twigJoin.getHtjSpec();
      ArrayList<QgmTupleVariable> tupVars = twigJoin.getTupleVariables();
      
      QgmHtjNode qgmNode = htjSpec.getRootNode();
      
      Collection collection = null; 
      AbstractTwigOptCursor  cursor = null;
      
      // Holds the popped input operators so that their order is reversed before they are bound to
      // tuple variables.
      Stack<PalOperator> cursors = new Stack<PalOperator>();    	

      // we assume twig should be located in single collection
      QgmOperator rootInput = qgmNode.getInput(); // should be a doc-access
      // When the root reads a document access, translation continues from its first HTJ child, and
      // the collection is taken from that child's access operator.
      if(rootInput instanceof QgmAccessOp &&
         ((QgmAccessOp)rootInput).isDocumentAccess())
      {
        qgmNode = qgmNode.getHtjChildren().get(0);		

        // access is document(collection) chair and axis are
        // child/twig and relative to root node
        collection = ((QgmAccessOp)qgmNode.getInput()).getCollection();
        
        // Only the child axis gets a DocumentRootNodeCursor. Otherwise the cursor stays null.
        if(qgmNode.getAxis() == XTCxqueryAxisStep.CHILD_STEP)
        {
          // and if the axis is child and collection access
          // we can optimize document root node access
          NodeTest nodeTest = ((QgmAccessOp)qgmNode.getInput()).getNodeTest(); 
          cursor = new DocumentRootNodeCursor(context.getXQueryContext(), 
                                              collection, nodeTest);
        }
      }

      
      // The root path node takes the cursor built above. It is null when the root input was not a
      // document access or the axis was not the child axis.
      TwigOptNode palNode = TwigOptNode.createPathNode(context.getXQueryContext(),
                                                       qgmNode.getTupleVariable().getId(),
                                                       4, 
                                                       qgmNode.isNested(),
                                                       qgmNode.getTupleSize(),
                                                       qgmNode.getOutputPriority(),
                                                       null,
                                                       cursor);
      // The root's output expression, filters and last projections are attached to palNode before
      // its subtree is built.
      integrateOutputModifiers(context.getXQueryContext(), qgmNode, palNode);
      // Builds every TwigOptNode below palNode recursively from the HTJ tree.
      constructPalTwig(context.getXQueryContext(), qgmNode, palNode);
      TwigOptOperator twigOp = new TwigOptOperator(context.getXQueryContext(), tupVars, palNode);
      // sets the input (=tuples aka cursors)
      PalOperator plan = twigOp;
      
      // The context stack holds the children's operators with the last translated child on top.
      // Pushing them onto cursors reverses that order. For children A then B, the context yields B
      // then A, so cursors ends with A on top.
      for (int i = 0; i < twigJoin.getChildren().size(); i++)
      {
        PalOperator operator = context.pop();
        cursors.push(operator);
      }
      int pos = 0;
      for(QgmTupleVariable tupVar : twigJoin.getTupleVariables())
      {
        // The first tuple variable gets the operator translated first. There must be no more tuple
        // variables than children, or Stack.pop throws EmptyStackException.
        twigOp.setInputOperator(tupVar, cursors.pop());
        pos++;
      }
      boolean operateOnInputTuples = true;
      // The projection is always applied over the twig operator, and qgmNode is the root reached
      // above.
      plan = new PalProjectOperator(context.getXQueryContext(),projSpec, plan, qgmNode);
      
      // The PalDdoCpCsOperator is added only when the projection needs the context size or context
      // position.
      if(projSpec.getContextSize() || projSpec.getContextPosition())
      {
        plan = new PalDdoCpCsOperator(context.getXQueryContext(),projSpec, plan);
      }

      // The finished operator replaces the popped inputs on the stack, and the plan is flagged so
      // that the guard above skips it next time.
      context.push(plan);
      twigJoin.setTranslated(true);
    }
    catch (XQueryException e)
    {
      // The XQueryException is replaced by a TranslationException that carries only a fixed
      // message.
      throw new TranslationException("Could not translate simple twig operator");  
    }
  }

  /**
   * Builds a PAL child for each HTJ child of htjNode under twigNode and recurses into each new
   * child. Any child that is not a path, or, or and node raises an XQueryException.
   */
  public void constructPalTwig(
      XTCxqueryContext context, QgmHtjNode htjNode, TwigOptNode twigNode) throws XQueryException
  {
      ArrayList<QgmHtjNode> children = htjNode.getHtjChildren();
      TwigOptNode newTwigChild = null;
      
      TwigOptNode twigParentNode = twigNode;
      
      // A path node with more than one child, where at least one path child is required, gets an
      // and-node inserted below it. Its children then hang under that conjunction, while
      // twigParentNode keeps the original node.
      if(htjNode.isPathNode() &&
    		  htjNode.getHtjChildren().size() > 1 && 
    		  ! htjNode.allPathChildrenOptional())
      {
          twigNode = TwigOptNode.createAndNode(context, twigNode);
      }
      
      
      // Created lazily, so all optional path children of this node share a single outer-or node
      // under twigNode. No outer-or node is created when there are no optional children.
      TwigOptNode ojNode = null;
      
      for(QgmHtjNode child : children)
      {
        newTwigChild = null;
        if(child.isPathNode())
        {
        	if (child.isOptional())
        	{
        		if (ojNode == null)
        		{
        			ojNode = TwigOptNode.createOuterOrNode(context, twigNode);
        		}
        		// Optional children are attached to the shared outer-or node, not directly to
        		// twigNode.
        		newTwigChild = child.generatePalNode(context, ojNode);
        	} 
        	else 
        	{
        		newTwigChild = child.generatePalNode(context, twigNode);
        	}
          constructPalTwig(context, child, newTwigChild);
        }
        else if(child.isOrNode())
        {
          newTwigChild = TwigOptNode.createOrNode(context, twigNode);
          constructPalTwig(context, child, newTwigChild);
        }
        else if(child.isAndNode())
        {
          newTwigChild = TwigOptNode.createAndNode(context, twigNode);
          constructPalTwig(context, child, newTwigChild);
        }
        else
        {
          throw new XQueryException("Unknown node type");
        }
      }
      
      
      // Modifiers go to the original path node, not to an and-node inserted above.
      integrateOutputModifiers(context, htjNode, twigParentNode);
      
  }
  
  /**
   * Transforms the QGM output expression and filters of htjNode into PAL expressions and registers
   * the tuple positions they read with palNode's projection.
   */
  private void integrateOutputModifiers(XTCxqueryContext context,
                                        QgmHtjNode htjNode,
                                        TwigOptNode palNode)
              throws XQueryException
  {
    if(htjNode.hasOutputExpression())
    {
      QgmExpression outputExpression = htjNode.getOutputExpression();
      PalExpression transformedExpression = outputExpression.transform(context, htjNode);
      palNode.setOutputExpression(transformedExpression);
    }
    if(htjNode.hasOutputFilter())
    {
      ArrayList<QgmExpression> filterExpressions =  htjNode.getOutputFilters();
      for(QgmExpression filterExpression : filterExpressions)
      {
        // Each filter needs the tuple position of its first tuple variable reference projected, so
        // the filter can read it within the operator. A filter with no references makes get(0)
        // throw IndexOutOfBoundsException.
        PalExpression transformedFilter = filterExpression.transform(context, htjNode);
        palNode.addOutputFilter(transformedFilter);
        // create project needed for filter witin pal operator
        QgmTupleVariableRef tupVarRef = filterExpression.getTupleVariableRefs().get(0);
        PalTupleAccessOperator tupAccess = tupVarRef.getTupleAccessOperator(context, htjNode);
        palNode.projectOn(tupAccess.getTupleAccessPosition());
      }
    }
    if(htjNode.hasLast())
    {
      // Every referenced position is projected, and the full list of access operators is handed to
      // the node in reference order.
      ArrayList<QgmTupleVariableRef> tupVarRefs = htjNode.getGetLastFrom();
      ArrayList<PalTupleAccessOperator> lastPositions = new ArrayList<PalTupleAccessOperator>(tupVarRefs.size());
      for(QgmTupleVariableRef tupVarRef : tupVarRefs)
      {
        PalTupleAccessOperator tupAccess = tupVarRef.getTupleAccessOperator(context, htjNode);
        lastPositions.add(tupAccess);
        palNode.projectOn(tupAccess.getTupleAccessPosition());
      }
      palNode.setGetLastFrom(lastPositions);
    }
  }

}
