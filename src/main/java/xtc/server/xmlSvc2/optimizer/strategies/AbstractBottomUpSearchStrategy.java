package xtc.server.xmlSvc2.optimizer.strategies;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

import xtc.server.metaData.Collection;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.NodeInitializationException;
import xtc.server.xmlSvc2.optimizer.estimator.EstimationVisitor;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.PlanCreationException;
import xtc.server.xmlSvc2.optimizer.plans.PlanFactory;
import xtc.server.xmlSvc2.optimizer.plans.PlanFactoryHelper;
import xtc.server.xmlSvc2.optimizer.transformer.CombinationException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;

/**
 * 
 * An abstract search strategy to be inherited from all search strategies that
 * explore the plan space from the bottom up.
 * 
 */
abstract class AbstractBottomUpSearchStrategy implements SearchStrategy {

    /**
     * Each state is a list of plans. initialize pushes one single-plan list per plan, and only
     * expand looks at element 0.
     */
    private Stack<ArrayList<Plan>> openPlans;

    protected Stack<ArrayList<Plan>> goalPlans;

    private QgmOperator originalQgmGraph = null;

    private XTCxqueryContext context;

    private EstimationVisitor estimationVisitor;

    private Collection<?> collection;

    /**
     * Set by initialize only when the root is a QgmDummyExpression and no QgmAccessOp supplied a
     * collection.
     */
    protected boolean nonDocumentAccess = false;
    
    /**
     * Ids of split operators whose first input subtree has already been claimed during initialize.
     */
    private HashSet<Integer> splitSubtrees = new HashSet<Integer>();

    protected AbstractBottomUpSearchStrategy(XTCxqueryContext context) {
        this.context = context;
        this.openPlans = new Stack<ArrayList<Plan>>();
        this.goalPlans = new Stack<ArrayList<Plan>>();
    }

    /**
     * Only a QgmDummyExpression root is expanded into open states. Any other root is merely
     * stored, leaving the open stack unchanged.
     */
    public void initialize(QgmOperator qgmGraph)
            throws NodeInitializationException {
        originalQgmGraph = qgmGraph;
        if (qgmGraph instanceof QgmDummyExpression) {
            QgmDummyExpression expr = (QgmDummyExpression) qgmGraph;
            QgmOperator formula = null;
            formula = expr.getTupleVariable().getInput();
            intializeHelp(formula);

            if (this.collection == null)
                this.nonDocumentAccess = true;
        }
    }

    /**
     * Walks the QGM in pre-order. For each operator it pushes prolog plans, then its own plan,
     * then its sort, and then recurses into its inputs. Because the stack pops the last push first,
     * the deepest inputs are explored before their parents.
     */
    private void intializeHelp(QgmOperator op)
            throws NodeInitializationException {

        try {
            ArrayList<Plan> temp = new ArrayList<Plan>();

            op.getId();

            // The first access operator met in pre-order decides the collection. Later ones are
            // ignored.
            if (op instanceof QgmAccessOp && this.collection == null) {
                this.collection = ((QgmAccessOp) op).getCollection();
            }

            /*
             * Inject additional project and DDO sort operators if needed.
             */
            ArrayList<Plan> prolog = PlanFactoryHelper.injectProjectDdoSort(op);

            // add the prolog to the open states...
            if (prolog != null) {
                for (Plan p : prolog) {
                    ArrayList<Plan> list = new ArrayList<Plan>();
                    list.add(p);
                    openPlans.add(list);
                }
            }

            // The plan is built even for split operators but is only pushed for non-split ones.
            Plan createPlan = PlanFactory.createPlan(op, context);

            /*
             * Do not add split operators, but remember their id
             */
            if (!(op instanceof QgmSplitOp)) {
                // within splits, one of multiple references could be chosen randomly, in order to always pick the same, check whether the parent is a split operator
                if (op.getParent() != null) {
                    // Assumes every parent is a QgmTupleVariable, otherwise the cast throws.
                    QgmOperator housingOp = ((QgmTupleVariable)op.getParent()).getHousingOperator();
                    if (housingOp instanceof QgmSplitOp) {
                        // The first subtree seen under a split owns it. Later subtrees under the
                        // same split are marked as references, so the choice does not vary between
                        // runs.
                        if (splitSubtrees.contains(housingOp.getId())) {
                            createPlan.setSplitRefQgmID(housingOp.getId());
                        } else {
                            splitSubtrees.add(housingOp.getId());
                            createPlan.setSplitQgmID(housingOp.getId());
                        }
                    }
                }
                
                // generate a state 
                temp = new ArrayList<Plan>();
                // add the new plan to the open states
                temp.add(createPlan);
                openPlans.add(temp);
                // creates a sort plan if needed: pushed after the plan, it runs below it (the
                // group by merges adjacent tuples only, so it needs its input sorted)
                Plan sort = PlanFactoryHelper.injectSort(op);
                if (sort != null) {
                    temp = new ArrayList<Plan>();
                    temp.add(sort);
                    openPlans.add(temp);
                }
            }

            for (QgmTupleVariable var : op.getTupleVariables()) {
                intializeHelp(var.getInput());
            }
        } catch (XQueryException e) {
            throw new NodeInitializationException(
                    "Could not initialize the state space", e);
        } catch (PlanCreationException e) {
            throw new NodeInitializationException(
                    "Could not initialize the state space", e);
        }
    }

    protected Stack<ArrayList<Plan>> getOpenStates() {
        return openPlans;
    }

    public Stack<ArrayList<Plan>> getGoalStates() {
        return goalPlans;
    }

    /**
     * Resets only the stacks and the stored root. The collection, cached visitor,
     * nonDocumentAccess and split ids carry over to the next initialize.
     */
    public void clear() {
        goalPlans.clear();
        openPlans.clear();
        originalQgmGraph = null;
    }

    protected XTCxqueryContext getContext() {
        return context;
    }

    /**
     * Returns null while no collection is known. Otherwise one visitor is created lazily and
     * reused.
     */
    public EstimationVisitor getEstimationVisitor() {
        if (collection == null) {
            return null;
        } else {
            if (estimationVisitor == null) {
                estimationVisitor = new EstimationVisitor(context, collection);
            }
            return estimationVisitor;
        }
    }

    public abstract ArrayList<Plan> expand(ArrayList<Plan> plan)
            throws CombinationException;

    public abstract ArrayList<Plan> transform(ArrayList<Plan> plans);

    public abstract ArrayList<Plan> prune(ArrayList<Plan> list);

    public abstract ArrayList<Plan> action(ArrayList<Plan> currentPlan);

    public abstract ArrayList<Plan> nextState();

}
