/*
 * Base for algebra operators that also act as cursors for twig matching. It keeps an optional
 * input operator and adapts the subclass's own open and next so the twig cursor methods can walk
 * its output node by node. setToFirst opens the operator and positions it on the first tuple's
 * node. forwardTo skips tuples until a node's DeweyID reaches a target. Reaching the end marks the
 * cursor consumed, which also closes the operator. Besides this it collects returned tuples for
 * debugging, renders the operator tree as Graphviz dot, and makes type-dispatched deep copies.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalInputBufferOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSortProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.AbstractTwigOptCursor;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * Abstract PalOperator implementation that is responsible for the virtual XMLTree xcursor
 * and methods. The actual open/next/and close implementation have to be done by the classes
 * that derive this abstract class.
 */
public abstract class PalAbstractOperator extends AbstractTwigOptCursor implements PalOperator {

    /**
     * Keyed on the interface rather than the concrete class, so every operator subclass logs to
     * one logger.
     */
    protected static final Logger log = Logger.getLogger(PalOperator.class);
    protected PalOperator input;
    protected boolean resultReturned = false;
    protected long inputCount = 0;        // indicates how many tuples were read from the inputs cursor
    protected boolean debug = false;
    /**
     * Filled lazily by addTupleForDebugging; null means nothing has been collected yet.
     */
    protected ArrayList<String> returnedTuples;
    protected boolean operatesOnInput = false;

    public PalAbstractOperator(XTCxqueryContext ctx, PalOperator input, boolean operatesOnInput) {
        super(ctx);
        this.input = input;
        this.operatesOnInput = operatesOnInput;
    }

    /**
     * Both shorter constructors delegate to the full one, so an operator built without an input
     * has input null and operatesOnInput false.
     */
    public PalAbstractOperator(XTCxqueryContext ctx) {
        this(ctx, null);
    }

    public PalAbstractOperator(XTCxqueryContext ctx, PalOperator input) {
        this(ctx, input, false);
    }

    @Override
    public abstract void open() throws XQueryException;

    @Override
    public abstract PalTuple next() throws XQueryException;

    @Override
    public abstract void close();
    
    /**
     * Checks whether we have a valid state with respect to this cursor:
     * (*) only singleton tuple
     * (*) must have only one element in tuple
     */
    private PalNode<?> checkTuple(final PalTuple next) throws XQueryException {
        // A null tuple and an empty sequence both mean no node, so callers treat them alike as end
        // of input.
        if (next == null) {
            return null;
        } else if (next.isEmptySequence()) {
            return null;
        } else if (next.tupleSize() != 1) {
            // Twig cursors follow single nodes, so a tuple with two or more items is rejected
            // rather than truncated.
            throw new XQueryException("A twig operator can only take " +
                    "tuples of size 1 as input");
        } else {
            final PalItem item = next.getTupleItemAtPos(0);
            
            // A lone item that is not a node, such as an atomic value, is an error as well.
            if (item instanceof PalNode<?>) {
                return (PalNode<?>) item;
            } else {
                throw new XQueryException("Wrong input type for twig operator: "
                        +item.getClass().getSimpleName());
            }
        }
    }
      
    @Override
    public void setToFirst() throws XQueryException {
        setFulfillsConstraints(false);
        // Only the first call does work. Once currentNode is set, repeated calls leave the
        // position unchanged.
        if (currentNode == null) {
            open();
            final PalTuple next = next();
            
            PalNode<?> node = checkTuple(next);

            // If the operator yields nothing, the cursor is consumed at once, which also closes
            // the operator.
            if (node == null) {
                setConsumed();
            } else {
                currentNode = node;

                setBegin(currentNode);
            }
        }
    }

    @Override
    public void forwardTo(final PalNode<?> pos) throws XQueryException {
        setFulfillsConstraints(false);
        
        PalTuple next = null;
        PalNode<?> node;
        
        // Pulls tuples until one's DeweyID reaches pos. For example, with pos 1.3 a virtual cursor
        // stops on a node whose id is 1.3 itself, while a non-virtual cursor skips that node and
        // needs a strictly greater id.
        do {
            next = next();
            if (next == null) {
                // Running out of tuples ends the scan with the cursor consumed and currentNode
                // unchanged.
                setConsumed();
                return;
            }
            node = checkTuple(next);
            
            final XTCdeweyID deweyID = node.getDeweyID();
            boolean done = false;
        
            if (virtual) {
                done = deweyID.compareTo(pos.getDeweyID()) >= 0;
            } else {
                done = deweyID.compareTo(pos.getDeweyID()) > 0;
            }
            
            if (done) {
                break;
            }
        } while (true);
        
        // setBegin receives the node the cursor held before this call, and currentNode moves to
        // the found node only afterwards.
        setBegin(currentNode);
        
        currentNode = node;
    }
    
    @Override
    public void setConsumed() {
        // Closing here means that exhausting the cursor also releases the operator.
        super.setConsumed();

        close();
    }

    /**
     * Records the text form of each non-null tuple, creating the list on first use.
     */
    protected void addTupleForDebugging(final PalTuple tuple) {
        if (tuple != null) {
            if (returnedTuples == null) {
                returnedTuples = new ArrayList<>();
            }

            returnedTuples.add(tuple.toString().toString());
        }
    }

    /**
     * Prints the collected tuples under a header with the class name and id, or a note when none
     * were collected.
     */
    public void printReturnedTuples() {
        System.out.println("--------------------------------");
        System.out.println(getClass().getSimpleName() + " id: " + id + ":\n");
        if (returnedTuples != null) {
            for (String tuple : returnedTuples) {
                System.out.println(tuple);
            }
        } else {
            System.out.println("no tuple collected");
        }
        System.out.println();
    }

    public void printReturnedTuplesToFile() {
        File debugOutput = null;

        try {
            // Writes to debug/opOutputNNNN.txt relative to the working directory, with the id
            // padded by pad. Append mode makes repeated calls add sections, and if the debug
            // directory is missing FileWriter throws and only a message is printed.
            debugOutput = new File("debug" + System.getProperty("file.separator") + "opOutput" + pad(id) + ".txt");
            PrintWriter out = new PrintWriter(new FileWriter(debugOutput, true));

            out.println("--------------------------------");
            out.println(getClass().getSimpleName() + " id: " + id + ":\n");
            if (returnedTuples != null) {
                for (String tuple : returnedTuples) {
                    out.println(tuple);
                }
            } else {
                out.println("no tuple collected");
            }
            out.println();
            out.flush();
            out.close();
        } catch (IOException ex) {
            System.out.println("could not write to file " + debugOutput);
        }
    }

    /**
     * Left-pads to four digits: 7 gives 0007, 42 gives 0042, and 12345 stays 12345.
     */
    private String pad(int integer) {

        if (integer < 10) {
            return "000" + String.valueOf(integer);
        } else if (integer < 100) {
            return "00" + String.valueOf(integer);
        } else if (integer < 1000) {
            return "0" + String.valueOf(integer);
        } else {
            return String.valueOf(integer);
        }
    }

    @Override
    public String toDotString() throws XQueryException {

        // When ID suppression is on, the label shows only the class name.
        final String dotId = DotHelper.getDotSupressIDs() ? "" : " (" + this.id + ")";
        String result = "node" + id + " [shape=\"box\",bgcolor=white,label=\"" + getClass().getSimpleName() + dotId + "\"];\n";

        if (input != null) {

            // Recurses into the input first, so a chain of operators emits every box and edge down
            // to its leaf.
            result += input.toDotString();

            // The edge is labelled with the number of tuples read from the input, but only when
            // that count is nonzero.
            String inputCountString = inputCount != 0 ? "[label=\" #Input: " + inputCount + "\"]" : "";

            result += "node" + id + " -> node" + input.getId() + inputCountString + ";\n";
        }

        return result;
    }

    /**
     * Builds one HTML-like table row for dot labels, with one left-aligned cell per argument in
     * the configured font. No arguments give an empty row.
     */
    public static String getDotTableRow(String... contents) {

        String result = "<TR>";

        for (int i = 0; i < contents.length; i++) {
            result += "<TD ALIGN=\"left\"><FONT FACE=\"" + DotHelper.getDotFontName() + "\">" + contents[i] + "</FONT></TD>";
        }

        result += "</TR>\n";

        return result;
    }

    /**
     * Same as the row above, except that each cell is centred and spans colspan columns.
     */
    public static String getDotTableRow(int colspan, String... contents) {

        String result = "<TR>";

        for (int i = 0; i < contents.length; i++) {
            result += "<TD ALIGN=\"center\" COLSPAN=\"" + colspan + "\"><FONT FACE=\"" + DotHelper.getDotFontName() + "\">" + contents[i] + "</FONT></TD>";
        }

        result += "</TR>\n";

        return result;
    }

    /**
     * Opening and closing tags for tables built from these rows.
     */
    public static String getDotTableStart() {
        return "<TABLE BGCOLOR=\"white\" BORDER=\"0\" CELLBORDER=\"1\" CELLSPACING=\"0\">\n";
    }

    public static String getDotTableEnd() {
        return "</TABLE>\n";
    }

    @Override
    public int getId() {
        return id;
    }

    public PalOperator getInput() {
        return input;
    }

    @Override
    public PalOperator clone() {
        // Copies by testing the concrete type in turn. Each branch rebuilds the operator with
        // cloned specifications and a cloned input, then copies the shared cursor state through
        // cloneHelp. Any other subclass, or an XQueryException while copying, yields null, so
        // callers must handle a null clone.
        try {

            if (this instanceof PalDdoCpCsOperator) {
                PalDdoCpCsOperator op = (PalDdoCpCsOperator) this;
                // Specifications are deep-cloned with a fresh CloningContext each time.
                PalDdoCpCsOperator clone = new PalDdoCpCsOperator(context, (QgmProjectionSpecification) op.getProjSpec().clone(new CloningContext(), true), op.getInput().clone());

                clone = (PalDdoCpCsOperator) cloneHelp(op, clone);

                clone.setPositionCounter(op.getPositionCounter());

                return clone;

            } else if (this instanceof PalInputBufferOperator) {
                PalInputBufferOperator op = (PalInputBufferOperator) this;

                PalInputBufferOperator clone = new PalInputBufferOperator(op.context, op.input.clone());
                clone.setFirstRun(op.isFirstRun());

                clone = (PalInputBufferOperator) cloneHelp(op, clone);

                return clone;

            } else if (this instanceof PalProjectOperator) {
                PalProjectOperator op = (PalProjectOperator) this;

                PalProjectOperator clone = new PalProjectOperator(op.context, null, op.input.clone(), op.getRoot());

                if (op.getProjSpec() != null) {
                    clone.setProjSpec((QgmProjectionSpecification) op.getProjSpec().clone(new CloningContext(), true));
                }

                ArrayList<PalExpression> expressions = new ArrayList<>();

                clone.setExpressions(op.getExpressions());

                clone = (PalProjectOperator) cloneHelp(op, clone);

                return clone;

            } else if (this instanceof PalSelectOperator) {
                PalSelectOperator op = (PalSelectOperator) this;

                // The tuple generator is cloned as an operator too, and the predicate and outer
                // flag are set on the clone afterwards.
                PalSelectOperator clone = new PalSelectOperator(context, op.input.clone(), (PalTupleGenerator) ((PalOperator) op.getTupGen()).clone(), op.operatesOnInput);

                clone.setPredicate(op.getPredicate());
                clone.setOuter(op.getOuter());

                clone = (PalSelectOperator) cloneHelp(op, clone);

                return clone;

            } else if (this instanceof PalSortProjectOperator) {
                PalSortProjectOperator op = (PalSortProjectOperator) this;

                PalSortProjectOperator clone = new PalSortProjectOperator(context, (QgmSortingSpecification) op.getSortSpec().clone(new CloningContext(), true), (QgmProjectionSpecification) op.getProjSpec().clone(new CloningContext(), true), op.input.clone(), (PalTupleGenerator) ((PalOperator) op.getTupGen()).clone(), op.operatesOnInput);

                // Besides the cloned specifications, the sort state already built (tuples, array,
                // position, start index and stability) is passed to the clone.
                clone.setTuples(op.getTuples());
                clone.setArray(op.getArray());
                clone.setPos(op.getPos());

                clone.setSortExpressions(op.getSortExpressions());
                clone.setProjExpressions(op.getProjExpressions());

                clone.setProjectPositions(op.getProjectPositions());
                clone.setModifiers(op.getModifiers());
                clone.setStartIndex(op.getStartIndex());
                clone.setStable(op.isStable());

                clone = (PalSortProjectOperator) cloneHelp(op, clone);

                return clone;

            } else if (this instanceof PalTupleSortOperator) {
                PalTupleSortOperator op = (PalTupleSortOperator) this;

                PalTupleSortOperator clone = new PalTupleSortOperator(op.context, op.input.clone(), op.getOrderSpecification());

                // The buffered tuples, the last tuple, the sorted flag and the position are handed
                // over together with the order specification.
                clone.setTuples(op.getTuples());
                clone.setLastTuple(op.getLastTuple());
                clone.setAlreadySorted(op.isAlreadySorted());
                clone.setPos(op.getPos());

                clone = (PalTupleSortOperator) cloneHelp(op, clone);

                return clone;

            } else if (this instanceof TwigOptOperator) {
                TwigOptOperator op = (TwigOptOperator) this;

                // Only the twig root node goes to the constructor, and the rest of the state comes
                // from cloneHelp.
                TwigOptOperator clone = new TwigOptOperator(context, op.getTwigRootNode());

                clone = (TwigOptOperator) cloneHelp(op, clone);

                return clone;
            }

            return null;
        } catch (XQueryException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the state shared by all subclasses: id, node, the consumed and virtual flags,
     * context, current node, the result and debug flags, and operatesOnInput. It also gives the
     * clone its own clone of the input when this operator has one.
     */
    protected PalOperator cloneHelp(PalAbstractOperator op, PalAbstractOperator clone) {
        clone.id = op.id;
        clone.node = op.node;
        clone.consumed = op.consumed;
        clone.virtual = op.virtual;
        clone.consumed = op.consumed;
        clone.context = op.context;
        clone.currentNode = op.currentNode;

        if (input != null) {
            clone.input = op.input.clone();
        }

        clone.resultReturned = op.resultReturned;
        clone.debug = op.debug;

        if (returnedTuples != null) {
            // A shallow copy of the list is enough because its entries are strings.
            clone.returnedTuples = (ArrayList<String>) op.returnedTuples.clone();
        }

        clone.operatesOnInput = op.operatesOnInput;

        return clone;
    }

    /**
     * Replaces the input without closing or cloning the previous one.
     */
    public void setInput(PalOperator input) {
        this.input = input;
    }

}
