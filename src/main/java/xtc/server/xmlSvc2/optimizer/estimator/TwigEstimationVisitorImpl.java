package xtc.server.xmlSvc2.optimizer.estimator;

import java.util.HashMap;
import java.util.Stack;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.metaData.Collection;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.costmodel.CostCalculationException;
import xtc.server.xmlSvc2.optimizer.costmodel.CostFormula;
import xtc.server.xmlSvc2.optimizer.costmodel.CostFormulaFactory;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode;

/**
 * Visits all operators of the generic twig join and estimates its costs.
 */
final class TwigEstimationVisitorImpl implements TwigEstimationVisitor {
    /**
     * The twig join to be visited.
     */
    private TwigJoin twigJoin;
    /**
     * Path expressions that are used to describe the traversal.
     */
    private Stack<SimplePathExpr> pathExpressions;
    /**
     * The current position of the pattern nodes in the access specified in the traversal.
     */
    private int posCount;
    /**
     * The computed costs.
     */
    private CostVector twigCosts;
    /**
     * The estimator used to determine the input and output cardinalities.
     */
    private Estimator estimator;
    /**
     * The access costs for the element names.
     */
    private HashMap<String, CostVector> accessCosts;

    /**
     * Creates a new visitor to evaluate the cost for the given twig join operator.
     * @param twigJoin the twig join operator containing the costs.
     * @param collection the collection to use.
     * @param estimator to use for the evaluation.
     * @param accessCosts the costs for the accessed elements.
     */
    public TwigEstimationVisitorImpl(TwigJoin twigJoin, Collection<?> collection, Estimator estimator,
            HashMap<String, CostVector> accessCosts) {
        this.twigJoin = twigJoin;
        pathExpressions = new Stack<>();
        // Child index 0 of the twig join is never read as an access. The first path node uses
        // child 1, and each further path node uses the next child.
        posCount = 1;
        // Starts with I/O cost 1.0 and output cardinality 1.0. Step costs are added to these, and
        // the cardinality is overwritten.
        twigCosts = new CostVector(collection, 0.0, 1.0, 1.0);
        this.estimator = estimator;
        this.accessCosts = accessCosts;
    }

    /**
     * Path nodes are handled before their children and AND/OR nodes after them. The child order
     * therefore fixes which access each path node consumes.
     */
    public void visit(AbstractTwigOptNode node) {
        if (node.getType() == AbstractTwigOptNode.NodeType.PATH_NODE) {
            visitPathNode(node);
        }

        for (AbstractTwigOptNode child : node.getChildren()) {
            visit(child);
        }

        if (node.getType() == AbstractTwigOptNode.NodeType.AND_NODE) {
            visitAndNode(node);
        } else if (node.getType() == AbstractTwigOptNode.NodeType.OR_NODE) {
            visitOrNode(node);
        }
    }

    /**
     * Retrieve access operator and estimate cost.
     * @param node is the right hand traversal node
     */
    private void visitPathNode(AbstractTwigOptNode node) {
        // path
        SimplePathExpr expr = null;
        // The stack holds at most one expression. It is popped and pushed back, so steps
        // accumulate across all path nodes in visit order.
        if (pathExpressions.size() == 0) {
            expr = new SimplePathExpr();
        } else {
            expr = pathExpressions.pop();
        }

        // add step
        try {
            Access access = (Access) twigJoin.getChildren().get(posCount);
            // Accesses without a name test are recorded as "*" in the path.
            String elementName = access.getNodeTest() != null && access.getNodeTest() instanceof XTCxqueryNameTest ?
                    ((XTCxqueryNameTest) access.getNodeTest()).getName() : "*";
            expr.addStep(SimplePathExpr.axisStep2SpeAxes(node.getAxis()), elementName, false);
        } catch (XQueryException e) {e.printStackTrace();}

        pathExpressions.push(expr);

        // estimate costs
        boolean isLocationStep = node.getOutputPriority() == AbstractTwigOptNode.OutputPriority.EXTERNAL;
        // Costs start with the second step, pairing the previous access with the current one.
        if (expr.getSteps().size() > 1) {
            CostVector left = getCostVector(posCount - 1);
            CostVector right = getCostVector(posCount);
            double outputCard = 0.0;
            // The right cardinality is passed as -1, meaning unknown. The estimate then scales the
            // statistics by the left output cardinality, or uses them directly if that is also
            // negative. On failure, outputCard stays 0.0.
            try {
                outputCard = estimator.getOutputCard(left.getOutputElementName(), right.getOutputElementName(),
                        left.getOutputCardinality(), -1, node.getAxis(), isLocationStep);
            } catch (EstimationException e) {
                e.printStackTrace();
            }

            // The element order must match what the formula chosen by the factory for this
            // operator type reads.
            Object[] parameters = new Object[] {left.getOutputCardinality(), right.getOutputCardinality(), outputCard,
                    left.getIoCost(), right.getIoCost(), left.getCpuCost(), right.getCpuCost(), isLocationStep};

            PhysicalOperator operatorType = twigJoin.getImplementation().getOperatorType();
            CostFormula formula = CostFormulaFactory.getFormula(operatorType, parameters);

            try {
                formula.evaluate();
            } catch (CostCalculationException e) {
                e.printStackTrace();
            }

            twigCosts.increaseCpuCost(formula.getCpuCost());
            twigCosts.increaseIoCost(formula.getIoCost());
            // The cardinality is replaced, not accumulated, so the last step's estimate is the
            // twig's output.
            twigCosts.setOutputCardinality(outputCard);
        }

        posCount++;
    }

    /**
     * Returns the cost vector for the access at pos.
     * @param pos is the node position in the twig join.
     * @return the costvector for this access.
     */
    private CostVector getCostVector(int pos) {
        Access access = (Access) twigJoin.getChildren().get(pos);
        String elementName = access.getNodeTest()!=null && access.getNodeTest() instanceof XTCxqueryNameTest
            ? ((XTCxqueryNameTest) access.getNodeTest()).getName() : "";
        // Returns null when no access cost is stored under that name (an access without a name
        // test has its cost under "").
        return accessCosts.get(elementName);
    }

    private void visitOrNode(AbstractTwigOptNode node) {
        throw new RuntimeException("Not supported yet");
    }

    private void visitAndNode(AbstractTwigOptNode node) {
        // nothing here
    }

    /**
     * Returns the computed cost vector.
     * @return costs.
     */
    public CostVector getCostVector() {
        // Pops the accumulated expression, so this may be called only once, after at least one
        // path node. An empty stack throws EmptyStackException.
        twigCosts.setPathExpr(pathExpressions.pop());
        return twigCosts;
    }
}
