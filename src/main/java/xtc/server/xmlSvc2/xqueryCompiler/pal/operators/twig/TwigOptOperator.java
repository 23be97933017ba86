package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.AbstractTwigOptCursor;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * This class represents a subtree of the PAL expression tree corresponding to a twig join. 
 * 
 * PalOperator's use single PalTupleS as either input or output. However, a twig join has n tuple
 * variables that bind elements in the twig pattern, thus varies from the general PAL operator semantic.
 * For this purpose, we write a class that directly can make use this situation, and
 * incorporate it into the PAL expression tree after generation.
 * 
 */
public class TwigOptOperator extends PalAbstractTupleGenerator implements PalEagerTupleGenerator {
    
    /** twig pattern this operator executes */
    private AbstractTwigOptNode twigRootNode        = null;

    /** Queue of buffered PalTupleS for return to consuming operators. */
    private Queue<PalTuple>     bufferQueue         = null;

    /** Path descendants of 'twigRootNode' together with the root itself. */ 
    private ArrayList<AbstractTwigOptNode> pathTwigNodes = null;
    

    
    /**
     * Constructor for a TwigOptOperator
     * 
     * @param context the <code>XTCxqueryContext</code>
     * @param tupVars a collection of <code>QgmTupleVariables</code>
     * @param root the root of the <code>AbstractTwigOptNode</code> pattern
     */
    public TwigOptOperator(XTCxqueryContext context, ArrayList<QgmTupleVariable> tupVars, AbstractTwigOptNode root)
        throws XQueryException {
        super(context, tupVars);
        
        twigRootNode = root;

        // The root is appended to the list returned for its path descendants, so pathTwigNodes
        // covers every path node including the root. The setters below search it by tuple variable
        // id.
        pathTwigNodes = twigRootNode.getPathDescendants();
        pathTwigNodes.add(root);
        checkTwigStructure();
        // There is one input slot per tuple variable, indexed like tupVars. bufferQueue stays null
        // until open().
        inputOperators = new PalOperator[tupVars.size()];
    }

    /**
     * Constructor for a TwigOptOperator without tuple variables. Unlike the other constructor, this
     * creates the buffer queue right away.
     * 
     * @param ctx the <code>XTCxqueryContext</code>
     * @param root the root of the <code>AbstractTwigOptNode</code> pattern
     */
    public TwigOptOperator(XTCxqueryContext ctx, AbstractTwigOptNode root) throws XQueryException {
        // This form sets neither pathTwigNodes nor inputOperators.
        super(ctx);
        twigRootNode = root;
        checkTwigStructure();
        bufferQueue = new LinkedList<PalTuple>();
    }
    
    /** 
     * {@inheritDoc}
     * @throws XQueryException 
     */
    public void setInputOperator(QgmTupleVariable tupVar, PalOperator operator) throws XQueryException {
        // if an operator is being set as input, it must be a cursor to a twig node
        if(!(operator instanceof AbstractTwigOptCursor)) { // not a cursor, just bail
            throw new XQueryException("Cannot set operator " + operator.getId() + " as twig input cursor.");
        } else {
            int tupVarId = tupVar.getId();
            boolean cursorSet = false;
            // Only the first path node generated for this tuple variable is considered. A cursor
            // already on that node is kept, and the operator is then not recorded in
            // inputOperators.
            for(AbstractTwigOptNode node : pathTwigNodes) {
                if(node.getGeneratedForTupVar() == tupVarId) { // this is the twig node of interest
                    if(node.getCursor() == null) {
                        node.setCursor((AbstractTwigOptCursor) operator);
                        cursorSet = true;
                    }
                    break;
                }
            }
            // If no path node matches the tuple variable, the operator is dropped without an
            // error.
            if(cursorSet) { // if the cursor has been set
                inputOperators[tupVars.indexOf(tupVar)] = operator;
            }
        }
    }

    /**
     * Sets a cursor for input access. The input operators will not be accessible from the <code>inputOperators</code> array.
     * 
     * @param tupVar
     * @param cursor
     * @throws XQueryException
     */
    public void setInputCursor(QgmTupleVariable tupVar, AbstractTwigOptCursor cursor) throws XQueryException {
        int tupVarId = tupVar.getId();
        // Same lookup as setInputOperator: the first matching node only, an existing cursor is
        // kept, and nothing is stored in inputOperators.
        for(AbstractTwigOptNode node : pathTwigNodes) {
            if(node.getGeneratedForTupVar() == tupVarId) { // this is the twig node of interest
                if(node.getCursor() == null) {
                    node.setCursor(cursor);

                }
                break;
            }
        }
    }
    
    /**
     * Runs several checks on the twig to be executed.
     * 
     * @throws XQueryException
     */
    private void checkTwigStructure() throws XQueryException {
        // make sure root has no parent
        if (twigRootNode.getParent() != null) {
            // The root's parent is checked here before the rest of the twig is checked by the root
            // itself.
            throw new XQueryException(this.getClass() + "checkTwigStructure", 
                new Object[]{"Twig root node has a parent; this should not happen."});
        }

        twigRootNode.checkTwigStructure();
    }

    /** 
     * {@inheritDoc}
     */
    public void open() throws XQueryException {
        // The whole join runs during open(). A fresh queue on each open drops the results of an
        // earlier pass.
        bufferQueue = new LinkedList<PalTuple>();
        twigRootNode.open();
        executeQuery();
    }

    /** 
     * {@inheritDoc}
     */
    public void close() {
        // Results that were not fetched yet are discarded.
        bufferQueue = null;
        twigRootNode.close();
    }

    /**
     * The bulk of the algorithm is executed when the operator is opened, and the tuples 
     * to return are put into a buffer.
     * @return a <code>PalTuple</code> with the result of the twig join
     */
    public PalTuple next() throws XQueryException {
        // poll yields null once the buffer is drained, which ends the stream for the consumer.
        return bufferQueue.poll();
    }

    /**
     * Executes the twig join and fills the buffer queue with its results.
     * <br><br>
     * Until the twig is done, the path node with the minimal cursor is looked up; as long as it
     * cannot extend a solution, its cursors are moved and the lookup is repeated. The found node
     * outputs its solutions and its cursor is forwarded. Finally the root node is emptied out and
     * the aggregate result, if any, is added.
     * 
     * @throws XQueryException
     */
    private void executeQuery() throws XQueryException {
        AbstractTwigOptNode q = null;

        // process path nodes until the twig has been processed
        while (!done()) {
            q = twigRootNode.minCursorPathNode();
            // The cursors of the minimal path node are advanced until that node can extend a
            // partial solution or no path node is returned.
            while (q != null && !q.checkSolutionExtension()) {
                q.moveCursors();
                q = twigRootNode.minCursorPathNode();
            }
            if (q!=null) {
                q.outputAndPush(bufferQueue);
                // Moving the cursor past its current begin position keeps the same element from
                // being output again, so the outer loop makes progress.
                q.cursor.forwardTo(q.cursor.getBeginPlusOne());
            }
            else {
                // empty out the twigRootNode
                twigRootNode.outputAndPush(bufferQueue);

                // handle aggregate
                TwigOptNode rootNode = (TwigOptNode)twigRootNode;
                if (rootNode.aggregateType != null) {
                    bufferQueue.add(rootNode.topLevelAggContainer.getAggregateResult());
                }
                return;
            }
        }

        // empty out the twigRootNode
        twigRootNode.outputAndPush(bufferQueue);

        // handle aggregate
        TwigOptNode rootNode = (TwigOptNode)twigRootNode;
        // As above, the aggregate result is queued after the root's remaining output, which it
        // takes in.
        if (rootNode.aggregateType != null) {
            bufferQueue.add(rootNode.topLevelAggContainer.getAggregateResult());
        }
    }

    /**
     * @return whether the twig root node reports that processing is done
     */
    private boolean done() {
        return twigRootNode.done();
    }

    /** @return the root of the twig pattern represented in this operator */
    public AbstractTwigOptNode getTwigRootNode() {
        return twigRootNode;
    }

    /**
     * {@inheritDoc}
     * @throws XQueryException 
     */
    public String toDotString() throws XQueryException {
        String result = "";

        result += "subgraph cluster_" + id +"\n";
        result += "{\n";
        result += "label=\"Twig Join (" + id + ")\";\n";
        result += "bgcolor=" + DotColorManager.getColor(this) + ";\n";
        result += "node" + id + " [shape=\"point\"];\n";
        result += twigRootNode.toDotString();
        result += "node" + id + " -> " + "node" + twigRootNode.getId() + ";\n";
        result += "}\n";
        
        // A cursor must be set on every path node. The cursor nodes and edges are emitted after
        // the twig cluster is closed.
        for(AbstractTwigOptNode node : pathTwigNodes) {
            result += node.getCursor().toDotString();
            result += "node" + node.getId() + " -> " + "node" + node.getCursor().getId() + ";\n";
        }
        return result;
    }
    
    /**
     * @return the path descendants of 'twigRootNode' together with the root itself
     */
    public ArrayList<AbstractTwigOptNode> getPathTwigNodes() {
        return pathTwigNodes;
    }
    
    
    
    /** @return the bufferQueue */
    public Queue<PalTuple> getBufferQueue() {
        return this.bufferQueue;
    }
    
    /** @param twigRootNode the new twigRootNode */
    public void setTwigRootNode(AbstractTwigOptNode twigRootNode) {
        this.twigRootNode = twigRootNode;
    }

    /** @param bufferQueue the new bufferQueue */
    public void setBufferQueue(Queue<PalTuple> bufferQueue) {
        this.bufferQueue = bufferQueue;
    }

    /** @param pathTwigNodes the new pathTwigNodes */
    public void setPathTwigNodes(ArrayList<AbstractTwigOptNode> pathTwigNodes) {
        this.pathTwigNodes = pathTwigNodes;
    }

    public void setInputOperator(int tupVarID, int pos, PalOperator operator) throws XQueryException {
        // if an operator is being set as input, it must be a cursor to a twig node
        if(!(operator instanceof AbstractTwigOptCursor)) { // not a cursor, just bail
            throw new XQueryException("Cannot set operator " + operator.getId() + " as twig input cursor.");
        } else {
            for(AbstractTwigOptNode node : pathTwigNodes) {
                if(node.getGeneratedForTupVar() == tupVarID) { // this is the twig node of interest
                    break;
                }
            }
            // The operator is stored at pos whether or not a path node matches tupVarID, and no
            // node cursor is set.
            inputOperators[pos] = operator;
        }        
    }

}
