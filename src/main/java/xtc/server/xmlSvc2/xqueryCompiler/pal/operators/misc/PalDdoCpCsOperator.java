package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * This operator is for ordering a tuple sequence using distinct-doc-order and/or positions.
 */
public class PalDdoCpCsOperator extends PalAbstractOperator implements
    PalOperator {

  /**
   * When set, a context position item is appended to each tuple.
   */
  private boolean contextPosition;

  /**
   * When set, the context size item is appended to each tuple, after the position if there is one.
   */
  private boolean contextSize;

  /**
   * When set, output is sorted into document order and duplicate nodes are removed.
   */
  private boolean ddo;

  /**
   * When set, positions count down from the sequence size to 1 instead of up from 1.
   */
  private boolean reverse;

  /**
   * The position that will be attached next. It is reset to 1 on every open.
   */
  private int positionCounter;

  private int resultTupleSize;

  private ArrayList<PalTuple> resultSequence;

  /**
   * Index of the tuple delivered last from resultSequence. It is -1 before the first delivery.
   */
  private int pos;

  private QgmProjectionSpecification projSpec;

  /**
   * Orders singleton node tuples by document order. compare cannot throw a checked exception, so
   * an XQueryException for a non-singleton tuple is rethrown as a ClassCastException.
   */
  private class DdoComparator implements Comparator<PalTuple> {
    public int compare(final PalTuple t1, final PalTuple t2) {
      try {
        if (!(t1.isSingletonTuple() && t2.isSingletonTuple()))
          throw new XQueryException("DdoComparator [compare] "
              + "distinct-doc-order only operates on singleton tuples");

        PalNode<?> node1 = (PalNode<?>) t1.getSingletonItemFromTuple();
        PalNode<?> node2 = (PalNode<?>) t2.getSingletonItemFromTuple();
        return node1.compareTo(node2);
      } catch (ClassCastException ex) {
        return -1;
      } catch (XQueryException ex) {
        throw new ClassCastException(ex.toString());
      }
    }
  }

  /**
   * Constructor.
   * 
   * @param context
   *          the QEXC
   * @param projSpec
   *          the projection specification
   * @param input
   *          the operator delivering the data
   */
  public PalDdoCpCsOperator(final XTCxqueryContext context,
      final QgmProjectionSpecification projSpec, final PalOperator input) {
    super(context, input);

    // With a null projection specification all flags stay false. next then passes input through
    // and still attaches a position to each tuple.
    if (projSpec != null) {
      this.contextPosition = projSpec.getContextPosition();
      this.contextSize = projSpec.getContextSize();
      this.ddo = projSpec.getDistinctDocOrder();
      this.projSpec = projSpec;
    }

    this.reverse = false;
  }

  /**
   * Constructor for distinct doc order.
   * 
   * @param context
   *          the QEXC
   * @param input
   *          the operator delivering the data
   */
  public PalDdoCpCsOperator(final XTCxqueryContext context,
      final PalOperator input) {
    super(context, input);

    this.ddo = true;
    this.reverse = false;
  }

  /**
   * Constructor with reverse flag.
   * 
   * @param context
   *          the QEXC
   * @param projSpec
   *          the projection specification
   * @param input
   *          the operator delivering the data
   */
  public PalDdoCpCsOperator(final XTCxqueryContext context,
      final QgmProjectionSpecification projSpec, final PalOperator input,
      final boolean reverse) {
    this(context, projSpec, input);
    this.reverse = reverse;
    this.projSpec = projSpec;
  }

  /**
   * Opens input and reads in all tuples. Calculates internal structures if needed, such as distinct doc
   * order or context size. Sets context position possibly accordingly.
   */
  public void open() throws XQueryException {
    this.resultReturned = false;
    this.positionCounter = 1;
    if (this.input != null)
      this.input.open();

    // Sorting, the size and counting positions down all need the complete input, so in these cases
    // the input is read fully here.
    if (this.ddo || this.contextSize || this.reverse) {
      
      this.resultSequence = new ArrayList<PalTuple>();
      this.pos = -1;
      PalTupleSequence inputSequence = new PalTupleSequence();

      {
        PalTuple next = this.input.next();
        if (next != null)
          this.inputCount++;

        PalTuple previous = null;
        DdoComparator ddoCmp = null;
        if (this.ddo)
          ddoCmp = new DdoComparator();

        // These flags record whether the input is already sorted and free of duplicates, so
        // sorting or deduplication can be skipped. Checks stop after the first pair found out of
        // order, since sorting then happens anyway.
        boolean alreadyDdo = true;
        boolean alreadyOrdered = true;
        while (next != null) {
          // Nested tuple sequences are flattened so that each sub-tuple is compared and stored on
          // its own.
          if (next instanceof PalTupleSequence) {
            for (final PalTuple tuple : (PalTupleSequence) next) {
              // test for distinct-doc-order
              if (this.ddo && alreadyOrdered && previous != null) {
                final int cmp = ddoCmp.compare(previous, tuple);
                if (cmp > 0)
                  alreadyOrdered = false;
                if (cmp == 0)
                  alreadyDdo = false;
              }
              inputSequence.appendToSequence(tuple);
              previous = tuple;
            }
          } else {
            if (this.ddo && alreadyOrdered && previous != null) {
              final int cmp = ddoCmp.compare(previous, next);
              if (cmp > 0)
                alreadyOrdered = false;
              if (cmp == 0)
                alreadyDdo = false;
            }
            inputSequence.appendToSequence(next);
            previous = next;
          }
          next = this.input.next();
          if (next != null)
            this.inputCount++;
        }

        // remove duplicates (distinct-doc-order)
        if (this.ddo && !(alreadyOrdered && alreadyDdo)
            && inputSequence.sequenceSize() > 0) {
          // The array is sized from resultSequence, which is still empty here. toArray therefore
          // allocates an array of the right length.
          PalTuple[] array = new PalTuple[this.resultSequence.size()];
          array = inputSequence.getAsArray().toArray(array);
          // Input that is ordered but has duplicates is not sorted again. Only the adjacent
          // duplicates are dropped below.
          if (alreadyOrdered == false)
            Arrays.sort(array, new DdoComparator());
          this.resultSequence = new ArrayList<PalTuple>(array.length);
          // array[0] exists because the sequence size was checked to be above zero.
          next = array[0];
          previous = null;
          resultSequence.add(next);
          for (int i = 1; i < array.length; i++) {
            previous = next;
            next = array[i];
            // After sorting, equal nodes are adjacent, so an element is kept only if it is
            // strictly greater than its predecessor. For example, a,b,b,c becomes a,b,c.
            if (ddoCmp.compare(previous, next) < 0)
              this.resultSequence.add(next);
          }
        } else {
          this.resultSequence = inputSequence.getAsArray();
        }
      }

      // NOW THE CONTEXTSIZE AND/OR CONTEXTPOSITION
      if (this.contextSize) {
        // The size is taken after duplicates are removed. For example, 5 input tuples with 2
        // duplicates give a size of 3.
        final int contextSizeValue = this.resultSequence.size();
        if (this.reverse) {
          // With reverse set and a size of 3, the tuples receive positions 3, 2, 1 in sequence
          // order.
          this.positionCounter = contextSizeValue;
        }

        for (int i = 0; i < this.resultSequence.size(); i++) {
          PalTuple tuple = this.resultSequence.get(i);
          if (this.contextPosition) {
            // Insert context size and context position
            tuple = tuple.extend(2);
            tuple.addItemToTuple(new PalInteger(this.positionCounter));
            if (!this.reverse)
              this.positionCounter++;
            else
              this.positionCounter--;
            tuple.addItemToTuple(new PalInteger(contextSizeValue));
          } else {
            // Just insert context size
            tuple = tuple.extend(1);
            tuple.addItemToTuple(new PalInteger(contextSizeValue));
          }
          this.resultSequence.set(i, tuple);
        } //for

      } else if (this.contextPosition) {
        if (this.reverse)
          this.positionCounter = this.resultSequence.size();

        // now attach context positions
        for (int i = 0; i < this.resultSequence.size(); i++) {
          PalTuple tuple = resultSequence.get(i);
          tuple = tuple.extend(1);
          tuple.addItemToTuple(new PalInteger(this.positionCounter));
          if (!this.reverse)
            this.positionCounter++;
          else
            this.positionCounter--;
          this.resultSequence.set(i, tuple);
        }
      }
      // The input is fully consumed at this point. close closes it again.
      if (this.input != null)
        this.input.close();
    }
  }

  /**
   * If the operator deals with distinct-doc-order, context size or reverse order, the complete sequence
   * of items has been stored on open and is delivered item by item. Otherwise input tuples are passed
   * through with the context position attached.
   */
  public PalTuple next() throws XQueryException {
    // The stored sequence is delivered only when open has built it. resultSequence is null after
    // close.
    if ((this.ddo || this.contextSize || this.reverse)
        && this.resultSequence != null) {
      if (!this.resultReturned) {
        this.pos++;
        PalTuple result = null;

        if (this.pos < this.resultSequence.size()) {
          result = this.resultSequence.get(pos);
          if (this.debug) {
            this.addTupleForDebugging(result);
          }
        } else {
          // After the last tuple, resultReturned stays true, so further calls return null through
          // the final return.
          this.resultReturned = true;
        }
        return result;
      }
    } else {
      // We do not need to know how many tuples we have when receiving them,
      // so we can just pick them up as they arrive ...
      final PalTuple inputTuple = this.input.next();
      if (inputTuple == null)
        return null;

      this.inputCount++;
      // This position is attached whether or not contextPosition is set.
      final PalTuple result = this.attachContextPosition(inputTuple);
      if (this.debug) {
        this.addTupleForDebugging(result);
      }
      return result;
    }
    return null;
  }

  /**
   * Attach current context position to the given input tuple and update context position.
   * 
   * @param inputTuple
   *          including information to update context position accordingly
   * @return resulting tuple
   */
  private PalTuple attachContextPosition(PalTuple inputTuple)
      throws XQueryException {

    // if no tuple sequence simply attach position
    if (!(inputTuple instanceof PalTupleSequence)) {
      inputTuple = inputTuple.extend(1);
      inputTuple = inputTuple.addItemToTuple(new PalInteger(this.positionCounter));
      this.positionCounter++;
      return inputTuple;
    }

    // if is tuple sequence walk through all sub-tuples and add positions for each
    PalTupleSequence sequence = ((PalTupleSequence) inputTuple);
    PalTuple seqTuple;

    for (int i = 0; i < sequence.sequenceSize(); i++) {
      seqTuple = sequence.getFromSequence(i);
      seqTuple = seqTuple.extend(1);
      seqTuple.addItemToTuple(new PalInteger(this.positionCounter));
      this.positionCounter++;
      sequence.set(i, seqTuple);
    }

    // return whole sequence or only single result
    if (sequence.sequenceSize() == 1)
      return sequence.getFromSequence(0);
    else
      return sequence;
  }

  public void close() {
    // positionCounter is not reset here, only in open.
    this.pos = -1;
    this.resultReturned = false;
    this.resultSequence = null;
    if (this.debug) {
      this.printReturnedTuples();
    }
    if (this.input != null)
      this.input.close();
  }

  // DOT
  public String toDotString() throws XQueryException {
    String result = "";

    String name = "";
    if (this.contextPosition) {
      name += "Pos ";
    }

    if (this.contextSize) {
      name += "Size ";
    }

    if (this.ddo) {
      name += "DDO ";
    }

    if (this.reverse) {
      name += "Reverse ";
    }

    final String dotId = DotHelper.getDotSupressIDs() ? "" : " (" + this.id
        + ")";
    final String[] row = { name + dotId };

    String label = getDotTableStart();
    label += getDotTableRow(2, row);
    label += getDotTableEnd();

    result = "node" + this.id + " [shape=\"box\",label=<" + label + ">"
        + ",color=\"" + DotColorManager.getColor("PalAbstractAxisOperator")
        + "\"];\n";

    result += this.input.toDotString();

    // The edge gets an input-count label only when some input was counted.
    final String inputCountString = (this.inputCount != 0) ? ("[label=\" #Input: "
          + this.inputCount + "\"]")
        : "";

    result += "node" + this.id + " -> node" + this.input.getId()
        + inputCountString + ";\n";

    return result;
  }

  /**
   * Returns position counter.
   * 
   * @return int
   */
  public int getPositionCounter() {
    return this.positionCounter;
  }

  /**
   * Sets position counter.
   * 
   */
  public void setPositionCounter(final int counter) {
    // The next position attached or counted from starts at this value. open resets it to 1.
    this.positionCounter = counter;
  }

  /**
   * Returns the projection specification.
   * 
   * @return projSpec, projection specification of this operator
   */
  public QgmProjectionSpecification getProjSpec() {
    return this.projSpec;
  }

}
