package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.TwinArrayList;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalChildDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalDescendantDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalFollowingDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalFollowingSiblingDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalPrecedingDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalPrecedingSiblingDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalChildElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalDescendantElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalFollowingElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalFollowingSiblingElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalPrecedingElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalPrecedingSiblingElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalAncestorNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalAttributeNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalParentNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalSelfNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * Navigational structural join operator. <br>
 * For every tuple of the input, the dependent operator is evaluated along the
 * given axis starting from the join item. The output is produced according to
 * the return flags (returnA, returnB) and the requested output order.
 */
public class PalNavTreeOperator extends PalAbstractTupleGenerator implements
    PalEagerTupleGenerator {

  /**
   * Feeds the current input tuple's join item to operator B as its context. It only supplies
   * context, so it cannot be opened and next() always yields null.
   */
  public class PalNavTreeContextItemProvider implements PalTupleGenerator {

    protected int id;

    protected int joinPosA;

    protected PalTuple contextTuple;

    public PalNavTreeContextItemProvider(int id, int joinPosA) {
      this.id = id;
      this.joinPosA = joinPosA;
    }

    @Override
    public PalOperator clone() {
      // The copy shares the same context tuple reference as this provider.
      PalNavTreeContextItemProvider prov = new PalNavTreeContextItemProvider(
          id, joinPosA);
      try {
        prov.setContextTuple(contextTuple);
      } catch (XQueryException e) {
        e.printStackTrace();
      }
      return prov;
    }

    @Override
    public void setInputOperator(QgmTupleVariable tupVar, PalOperator operator)
        throws XQueryException {

    }

    @Override
    public PalTuple getContextTuple() throws XQueryException {
      // Returns the item at joinPosA of the tuple last set, not the whole input tuple.
      return contextTuple.getTupleItemAtPos(joinPosA);
    }

    public void setContextTuple(PalTuple contextTuple) throws XQueryException {
      this.contextTuple = contextTuple;
    }

    @Override
    public void open() throws XQueryException {
      throw new XQueryException(
          "Opening a navigational context item provider is not allowed");
    }

    @Override
    public void close() {
      contextTuple = null;
    }

    @Override
    public PalTuple next() throws XQueryException {
      return null;
    }

    @Override
    public String toDotString() throws XQueryException {
      return null;
    }

    @Override
    public int getId() {
      return this.id;
    }

  }

  /**
   * Extracts tuples from the inputA. What is returned depends on the mode and
   * the axis.
   */
  private abstract class InputTupleFilter {
    protected PalOperator input;

    protected boolean isOuter;

    protected boolean isOutput;

    protected int joinPos;

    public InputTupleFilter(PalOperator input, boolean isOuter,
        boolean isOutput, int joinPos) {
      this.input = input;
      this.isOuter = isOuter;
      this.isOutput = isOutput;
      this.joinPos = joinPos;
    }

    /**
     * Returns the next tuple. What exactly is returned, depends on the mode and
     * the axis.
     * 
     * @return The tuple to use.
     * @throws XQueryException
     */
    public abstract PalTuple getNextInputTuple() throws XQueryException;

    public void open() throws XQueryException {
      input.open();
    }

    public void close() {
      input.close();
    }

    /**
     * Retrieves the next input tuple. Tuples with an empty join item are
     * skipped unless the input is outer.
     * 
     * @return The tuple to use.
     * @throws XQueryException
     */
    protected PalTuple advance() throws XQueryException {
      // Counts every tuple read, including skipped ones. The join item and the outer rule come
      // from the operator's own joinPosA and inputAisOuter fields, not from this filter's fields.
      for (PalTuple inputTuple = input.next(); inputTuple != null; inputTuple = input.next()) {
        aInputCount++;

        PalItem item = inputTuple.getTupleItemAtPos(joinPosA);

        if (inputAisOuter || !(item.isEmptySequence())) {
          return inputTuple;
        }
      }
      return null;
    }
  }

  /**
   * Generates the output tuples according to the requested order.
   */
  private abstract class OutputGenerator {
    protected Queue<PalTuple> bufferQueue;

    protected boolean inputAisOuter;

    protected boolean returnA;

    protected boolean returnB;

    protected boolean rtlOrder;

    protected int joinPosA;

    public OutputGenerator(Queue<PalTuple> bufferQueue, boolean inputAisOuter,
        boolean returnA, boolean returnB, boolean rtlOrder, int joinPosA) {
      this.bufferQueue = bufferQueue;
      this.inputAisOuter = inputAisOuter;
      this.returnA = returnA;
      this.returnB = returnB;
      this.rtlOrder = rtlOrder;
      this.joinPosA = joinPosA;
    }

    /**
     * Generates a tuple based on the given result items and the return flags.
     * 
     * @param aTuple
     *          The left result tuple.
     * @param bTuple
     *          The right result tuple.
     * @throws XQueryException
     */
    protected PalTuple generateTuple(PalTuple aTuple, PalTuple bTuple)
        throws XQueryException {
      // The B part always comes first in the output tuple, then the A part. A side that is not
      // returned is filled with an empty tuple of the same width, so the layout stays fixed. When
      // both flags are false the result is null, a case that checkSanity rejects.
      PalTuple uniqueTuple;
      if ((returnA) && (returnB)) {
        uniqueTuple = new PalTupleImpl(bTuple, aTuple);
      } else if (returnA) {
        uniqueTuple = new PalTupleImpl(
            PalStackTreeOperator.generateEmptyTuple(bTuple.tupleSize()), aTuple);
      } else if (returnB) {
        uniqueTuple = new PalTupleImpl(bTuple, PalStackTreeOperator
            .generateEmptyTuple(aTuple.tupleSize()));
      } else {
        return null;
      }
      return uniqueTuple;

    }

    public abstract void addOutputTuple(PalTuple aTuple, PalTuple bTuple)
        throws XQueryException;

    @Override
    public abstract void finalize() throws XQueryException;

  }

  private class ChildAttributeInputTupleFilter extends InputTupleFilter {

    /**
     * Stores the last retrieved inputA tuple.
     */
    private PalTuple lastTuple;

    public ChildAttributeInputTupleFilter(PalOperator input, boolean isOuter,
        boolean isOutput, int joinPos) {
      super(input, isOuter, isOutput, joinPos);
    }

    @Override
    public PalTuple getNextInputTuple() throws XQueryException {
      if (isOuter || isOutput) {
        return advance();
      }

      // get the next tuple, if none is present return null
      if (lastTuple == null) {
        lastTuple = advance();

        if (lastTuple == null) {
          return null;
        }
        return lastTuple;
      }

      // advance until all duplicates are gone
      PalTuple currentTuple = advance();
      // Only consecutive tuples with an equal join item are dropped. Equal items that are not
      // adjacent are each returned. Dropping them is harmless because with A not returned, a
      // repeated context node would only produce identical B-only tuples.
      while ((currentTuple != null)
          && (currentTuple.getTupleItemAtPos(joinPosA).compareTo(lastTuple
              .getTupleItemAtPos(joinPosA)) == 0)) {
        currentTuple = advance();
      }

      lastTuple = currentTuple;
      return currentTuple;

    }

    @Override
    public void close() {
      super.close();
      lastTuple = null;
    }

  }

  /**
   * Output for child, attribute, following-sibling and preceding-sibling. In right-to-left order,
   * pairs are emitted in arrival order. Otherwise pairs are buffered per subtree of an A node (for
   * the sibling axes, whose B nodes lie outside that subtree, until the input ends) and sorted by B
   * before being flushed.
   */
  private class ChildPreFollSiblAttributeOutputGenerator extends OutputGenerator {

    private TwinArrayList<PalTuple, PalTuple> subtreeTuples;

    private PalTuple subtreeRootTuple;

    public ChildPreFollSiblAttributeOutputGenerator(Queue<PalTuple> bufferQueue,
        boolean inputAisOuter, boolean returnA, boolean returnB,
        boolean rtlOrder, int joinPosA) {
      super(bufferQueue, inputAisOuter, returnA, returnB, rtlOrder, joinPosA);
      if (!rtlOrder) {
        subtreeTuples = new TwinArrayList<PalTuple, PalTuple>();
      }
    }

    @Override
    public void addOutputTuple(PalTuple aTuple, PalTuple bTuple)
        throws XQueryException {
      // order by outer, buffer and order by inner
      if (rtlOrder) {
        bufferQueue.add(generateTuple(aTuple, bTuple));
      } else {
        // The first pair starts the group. A pair with an empty join item cannot become the group
        // root, so grouping starts at the first real node.
        if (subtreeRootTuple == null) {
          subtreeTuples.add(aTuple, bTuple);
          if (!aTuple.getTupleItemAtPos(joinPosA).isEmptySequence()) {
            subtreeRootTuple = aTuple;
          }
          return;
        }

        // check if a new subtree was hit
        PalItem item = subtreeRootTuple.getTupleItemAtPos(joinPosA);

        if (!(item instanceof PalNode)) {
          throw new XQueryException("Item is not a PalNode");
        }

        PalNode<?> rootNode = (PalNode<?>) item;
        item = aTuple.getTupleItemAtPos(joinPosA);

        // handle outer no match
        if (item.isEmptySequence()) {
          subtreeTuples.add(aTuple, bTuple);
          return;
        }

        if (!(item instanceof PalNode)) {
          throw new XQueryException("Item is not a PalNode");
        }

        // A document-node root never closes its group. Everything under it stays buffered until
        // finalize.
        PalNode<?> subtreeNode = (PalNode<?>) item;
        if ((rootNode.getType() != XTCnode.NODETYPE_DOCUMENT) && (axis == XTCxqueryAxisStep.CHILD_STEP || axis == XTCxqueryAxisStep.ATTRIBUTE_STEP)
            && (!(subtreeNode.isDescendantOrSelfOf(rootNode)))) {
          // sort the buffer tuples
          int[] ordering = new int[1];
          // The group is sorted by the B tuple only. Its A tuples travel with their B partner in
          // the twin list.
          subtreeTuples
              .sortBasedOnL2(new PalTupleSortingComparator(ordering));
          // add the tuples
          for (int i = 0; i < subtreeTuples.size(); i++) {
            bufferQueue
                .add(generateTuple(subtreeTuples.getL1(i), subtreeTuples
                    .getL2(i)));
          }

          // new sub tree, clear list
          subtreeTuples.clear();
          subtreeTuples.add(aTuple, bTuple);

          // update current subtree root
          subtreeRootTuple = aTuple;

        } else {
          // in sub tree
          // just add to list and buffer until new tree occurs
          subtreeTuples.add(aTuple, bTuple);
        }
      }
    }

    @Override
    public void finalize() throws XQueryException {
      // Flushes the last open group once the input ends. next() calls this again on each later
      // call, and that is harmless because the list is empty by then.
      if (!rtlOrder) {

        int[] ordering = new int[1];
        subtreeTuples.sortBasedOnL2(new PalTupleSortingComparator(ordering));

        // add the tuples
        for (int i = 0; i < subtreeTuples.size(); i++) {
          bufferQueue.add(generateTuple(subtreeTuples.getL1(i), subtreeTuples
              .getL2(i)));
        }
        subtreeTuples.clear();
      }
    }
  }

  private class DescendantInputTupleFilter extends InputTupleFilter {

    private PalTuple lastTuple;

    public DescendantInputTupleFilter(PalOperator input, boolean isOuter,
        boolean isOutput, int joinPos) {
      super(input, isOuter, isOutput, joinPos);
    }

    @Override
    public PalTuple getNextInputTuple() throws XQueryException {
      if (isOuter || isOutput) {
        return advance();
      }

      // get the next tuple, if none is present return null
      if (lastTuple == null) {
        lastTuple = advance();

        if (lastTuple == null) {
          return null;
        }
        return lastTuple;
      }

      // skip all descendants of the last returned node
      PalItem lastItem = lastTuple.getTupleItemAtPos(joinPosA);
      // When A is not returned, inputs that are descendants or self of the last returned node are
      // skipped. Their matches are already covered by the last node's scan, so each B result comes
      // from a separate subtree.
      if (!(lastItem instanceof PalNode)) {
        throw new XQueryException("Item is not a PalNode");
      }
      PalNode<?> lastNode = (PalNode<?>) lastItem;

      PalTuple currentTuple = advance();

      while (currentTuple != null) {

        PalItem currItem = currentTuple.getTupleItemAtPos(joinPosA);
        if (!(currItem instanceof PalNode)) {
          throw new XQueryException("Item is not a PalNode");
        }

        PalNode<?> currNode = (PalNode<?>) currItem;

        if (lastNode.getType() == XTCnode.NODETYPE_DOCUMENT) {
          // A document-node context covers every later input, so the filter ends here. At least
          // one more tuple has already been consumed from the input at this point.
          return null;
        }

        if (!currNode.isDescendantOrSelfOf(lastNode)) {
          break;
        }
        currentTuple = advance();
      }

      lastTuple = currentTuple;
      return currentTuple;
    }

    @Override
    public void close() {
      super.close();
      lastTuple = null;
    }

  }

  /**
   * Output for descendant and descendant-or-self. Only the case with returnA set and left-to-right
   * order needs buffering.
   */
  private class DescendantOutputGenerator extends OutputGenerator {

    private TwinArrayList<PalTuple, PalTuple> subtreeTuples;

    private PalTuple subtreeRootTuple;

    public DescendantOutputGenerator(Queue<PalTuple> bufferQueue,
        boolean inputAisOuter, boolean returnA, boolean returnB,
        boolean rtlOrder, int joinPosA) {
      super(bufferQueue, inputAisOuter, returnA, returnB, rtlOrder, joinPosA);
      if (!rtlOrder) {
        subtreeTuples = new TwinArrayList<PalTuple, PalTuple>();
      }
    }

    @Override
    public void addOutputTuple(PalTuple aTuple, PalTuple bTuple)
        throws XQueryException {

      // all non-full output can be directly created
      if (rtlOrder) {
        bufferQueue.add(generateTuple(aTuple, bTuple));
      } else if (!(returnA)) {
        bufferQueue.add(generateTuple(aTuple, bTuple));
      } else {
        if (subtreeRootTuple == null) {
          subtreeTuples.add(aTuple, bTuple);
          if (!aTuple.getTupleItemAtPos(joinPosA).isEmptySequence()) {
            subtreeRootTuple = aTuple;
          }
          return;
        }

        // check if a new subtree was hit
        PalItem item = subtreeRootTuple.getTupleItemAtPos(joinPosA);

        if (!(item instanceof PalNode)) {
          throw new XQueryException("Item is not a PalNode");
        }

        PalNode<?> rootNode = (PalNode<?>) item;
        item = aTuple.getTupleItemAtPos(joinPosA);

        // handle outer no match
        if (item.isEmptySequence()) {
          subtreeTuples.add(aTuple, bTuple);
          return;
        }

        // No PalNode check is made here, unlike the other generators, so a non-node item would
        // fail at this cast.
        PalNode<?> subtreeNode = (PalNode<?>) item;
        if ((rootNode.getType() != XTCnode.NODETYPE_DOCUMENT)
            && (!(subtreeNode.isDescendantOrSelfOf(rootNode)))) {
          // sort the buffer tuples
          int[] ordering = new int[1];
          subtreeTuples
              .sortBasedOnL2(new PalTupleSortingComparator(ordering));
          // add the tuples
          for (int i = 0; i < subtreeTuples.size(); i++) {
            bufferQueue
                .add(generateTuple(subtreeTuples.getL1(i), subtreeTuples
                    .getL2(i)));
          }

          // new sub tree, clear list
          subtreeTuples.clear();
          subtreeTuples.add(aTuple, bTuple);

          // update current subtree root
          subtreeRootTuple = aTuple;

        } else {
          // in sub tree
          // just add to list and buffer until new tree occurs
          subtreeTuples.add(aTuple, bTuple);
        }
      }
    }

    @Override
    public void finalize() throws XQueryException {
      // Also resets the group root, so a later group starts fresh.
      if ((!rtlOrder) && (subtreeTuples.size() > 0)) {
        int[] ordering = new int[1];
        subtreeTuples.sortBasedOnL2(new PalTupleSortingComparator(ordering));

        // add the tuples
        for (int i = 0; i < subtreeTuples.size(); i++) {
          bufferQueue.add(generateTuple(subtreeTuples.getL1(i), subtreeTuples
              .getL2(i)));
        }
        subtreeTuples.clear();
        subtreeRootTuple = null;
      }
    }

  }

  /**
   * Input filter shared by following-sibling, parent and ancestor. With ancestorOrSelf set, or
   * when A is outer or returned, every input tuple is passed through. Otherwise inputs are reduced
   * so that only the first node under each parent is returned.
   */
  private class ParentAncestorFollSiblingInputTupleFilter extends
      InputTupleFilter {

    private boolean ancestorOrSelf;

    private Stack<PalNode<?>> parentStack;

    public ParentAncestorFollSiblingInputTupleFilter(PalOperator input,
        boolean ancestorOrSelf, boolean isOuter, boolean isOutput, int joinPos) {
      super(input, isOuter, isOutput, joinPos);
      this.ancestorOrSelf = ancestorOrSelf;
    }

    @Override
    public void open() throws XQueryException {
      super.open();
      if ((isOuter) || (isOutput)) {
        return;
      }

      parentStack = new Stack<PalNode<?>>();
    }

    @Override
    public void close() {
      super.close();
      parentStack = null;
    }

    /**
     * Skips document nodes and level-0 nodes because they have no parent to stack. Tuples with an
     * empty join item are returned as they are, since they carry no node.
     */
    public PalTuple getNextNonDocumentNonRootTuple() throws XQueryException {
      PalTuple currTuple = advance();
      while (currTuple != null) {
        PalItem item = currTuple.getTupleItemAtPos(joinPosA);
        if (item.isEmptySequence()) {
          return currTuple;
        }

        if (!(item instanceof PalNode)) {
          throw new XQueryException("Item is not a PalNode");
        }

        PalNode<?> node = (PalNode<?>) item;

        // skip document node, and any root (level 0)
        if ((node.getType() == XTCnode.NODETYPE_DOCUMENT)
            || (node.getDeweyID().getLevel() == 0)) {
          currTuple = advance();
          continue;
        }
        return currTuple;
      }
      return null;
    }

    @Override
    public PalTuple getNextInputTuple() throws XQueryException {
      if ((ancestorOrSelf) || (isOuter) || (isOutput)) {
        return advance();
      }

      try {
        XTCtransaction tx = context.getTransaction();

        PalTuple currTuple = getNextNonDocumentNonRootTuple();

        if (currTuple == null) {
          return null;
        }

        PalItem item = currTuple.getTupleItemAtPos(joinPosA);
        // empty item is returned immediately
        if ((inputAisOuter) && (item.isEmptySequence())) {
          return currTuple;
        }

        if (!(item instanceof PalNode)) {
          throw new XQueryException("Item is not a PalNode");
        }

        PalNode<?> node = (PalNode<?>) item;

        if (parentStack.isEmpty()) {
          parentStack.push(node.getParent(tx));
          return currTuple;
        }

        // duplicate if child of top, else advance op stack
        PalNode<?> peekID = parentStack.peek();

        if (node.getParent(tx).isDescendantOf(peekID)) {
          parentStack.push(node.getParent(tx));
          return currTuple;
        }

        // Pops parent levels until the new node's parent lies strictly below the top of the stack.
        // A tuple whose parent equals the top is skipped and the next one is fetched. For example,
        // inputs /a/b1, /a/b2, /a/c/d: b1 pushes a and is returned; b2 has parent a, equal to the
        // top, so it is dropped; d has parent c, which lies below a, so c is pushed and d is
        // returned. A tuple fetched here is cast without the PalNode check that the first tuple
        // gets.
        while ((!parentStack.isEmpty())
            && (!node.getParent(tx).isDescendantOf(peekID))) {
          if (peekID.compareTo(node.getParent(tx)) == 0) {
            currTuple = getNextNonDocumentNonRootTuple();

            if (currTuple == null) {
              return null;
            }
            item = currTuple.getTupleItemAtPos(joinPosA);
            node = (PalNode<?>) item;
          } else {
            parentStack.pop();
            if (!(parentStack.isEmpty())) {
              peekID = (PalNode<?>) parentStack.peek();
            }
          }
        }

        parentStack.push(node.getParent(tx));

        return currTuple;
      } catch (DocumentException e) {
        throw new XQueryException(e);
      }
    }

  }

  /**
   * Output for parent, ancestor and ancestor-or-self. Groups are formed by the B node, read at
   * position 0 of the B tuple, rather than by the A join item.
   */
  private class ParentAncestorOutputGenerator extends OutputGenerator {

    private boolean parentAxis;

    private TwinArrayList<PalTuple, PalTuple> subtreeTuples;

    private PalTuple subtreeRootTuple;

    public ParentAncestorOutputGenerator(Queue<PalTuple> bufferQueue,
        boolean parentAxis, boolean inputAisOuter, boolean returnA,
        boolean returnB, boolean rtlOrder, int joinPosA) {
      super(bufferQueue, inputAisOuter, returnA, returnB, rtlOrder, joinPosA);
      this.parentAxis = parentAxis;
      if (!rtlOrder) {
        subtreeTuples = new TwinArrayList<PalTuple, PalTuple>();
      }
    }

    @Override
    public void addOutputTuple(PalTuple aTuple, PalTuple bTuple)
        throws XQueryException {

      if (rtlOrder) {
        bufferQueue.add(generateTuple(aTuple, bTuple));
      } else {

        if (subtreeRootTuple == null) {
          subtreeTuples.add(aTuple, bTuple);

          // The group root is taken from the B side here. A pair with an empty B item only joins
          // the buffer.
          if (!bTuple.getTupleItemAtPos(0).isEmptySequence()) {
            subtreeRootTuple = bTuple;
          }
          return;
        }

        // check if a new subtree was hit
        PalItem item = subtreeRootTuple.getTupleItemAtPos(0);

        if (!(item instanceof PalNode)) {
          throw new XQueryException("Item is not a PalNode");
        }

        PalNode<?> rootNode = (PalNode<?>) item;
        item = bTuple.getTupleItemAtPos(0);

        // handle outer no match
        if (item.isEmptySequence()) {
          subtreeTuples.add(aTuple, bTuple);
          return;
        }

        if (!(item instanceof PalNode)) {
          throw new XQueryException("Item is not a PalNode");
        }

        PalNode<?> subtreeNode = (PalNode<?>) item;

        // Parent axis only: a new B node above the current root replaces the root, and its pair
        // stays in the same group.
        if ((parentAxis) && (subtreeNode.isAncestorOf(rootNode))) {
          // the new node lies above the current root: it becomes the new root
          subtreeTuples.add(aTuple, bTuple);
          subtreeRootTuple = bTuple;
        } else {

          if (!subtreeNode.isDescendantOrSelfOf(rootNode)) {

            // sort the buffer tuples
            int[] ordering = new int[1];
            subtreeTuples.sortBasedOnL2(new PalTupleSortingComparator(
                ordering));
            // add the tuples
            for (int i = 0; i < subtreeTuples.size(); i++) {
              if (isNewOutput(i))
                bufferQueue.add(generateTuple(subtreeTuples.getL1(i),
                    subtreeTuples.getL2(i)));
            }

            // new sub tree, clear list
            subtreeTuples.clear();
            subtreeTuples.add(aTuple, bTuple);

            // update current subtree root
            subtreeRootTuple = bTuple;

          } else {
            subtreeTuples.add(aTuple, bTuple);
          }
        }
      }
    }

    @Override
    public void finalize() throws XQueryException {
      if (!rtlOrder) {

        int[] ordering = new int[1];
        subtreeTuples.sortBasedOnL2(new PalTupleSortingComparator(ordering));

        // add the tuples
        for (int i = 0; i < subtreeTuples.size(); i++) {
          if (isNewOutput(i))
            bufferQueue.add(generateTuple(subtreeTuples.getL1(i), subtreeTuples
                .getL2(i)));
        }
        subtreeTuples.clear();
      }
    }

    /**
     * Without A in the output, the ancestors that several input nodes share are returned once:
     * false for a sorted B node equal to the one before it.
     */
    private boolean isNewOutput(int i) throws XQueryException {
      return returnA || i == 0 || subtreeTuples.getL2(i).getTupleItemAtPos(0).compareTo(
          subtreeTuples.getL2(i - 1).getTupleItemAtPos(0)) != 0;
    }
  }

  private class FollowingInputTupleFilter extends InputTupleFilter {

    private boolean firstTupleReturned;

    public FollowingInputTupleFilter(PalOperator input, boolean isOuter,
        boolean isOutput, int joinPos) {
      super(input, isOuter, isOutput, joinPos);
    }

    @Override
    public PalTuple getNextInputTuple() throws XQueryException {
      // Without outer input or A output, only one input tuple is returned and every later call
      // returns null: the innermost of the first input nodes nested in each other, whose subtree
      // ends first, so that its following nodes cover those of all input nodes. Otherwise each
      // tuple is passed through.
      if ((!isOuter) && (!isOutput)) {
        if (firstTupleReturned) {
          return null;
        }
        firstTupleReturned = true;
        PalTuple tuple = advance();
        PalTuple next = (tuple == null) ? null : advance();
        while (next != null && ((PalNode<?>) next.getTupleItemAtPos(joinPosA))
            .isDescendantOf((PalNode<?>) tuple.getTupleItemAtPos(joinPosA))) {
          tuple = next;
          next = advance();
        }
        return tuple;
      }

      return advance();
    }

    @Override
    public void open() throws XQueryException {
      super.open();
      firstTupleReturned = false;
    }

    @Override
    public void close() {
      super.close();
      firstTupleReturned = false;
    }

  }

  /**
   * Output for following and preceding. With A returned and left-to-right order, every pair is
   * buffered until the input ends and sorted by B once, so the whole result is held in memory.
   */
  private class FollowingPrecedingOutputGenerator extends OutputGenerator {

    private TwinArrayList<PalTuple, PalTuple> subtreeTuples;

    public FollowingPrecedingOutputGenerator(Queue<PalTuple> bufferQueue,
        boolean inputAisOuter, boolean returnA, boolean returnB,
        boolean rtlOrder, int joinPosA) {
      super(bufferQueue, inputAisOuter, returnA, returnB, rtlOrder, joinPosA);
      if (!rtlOrder) {
        subtreeTuples = new TwinArrayList<PalTuple, PalTuple>();
      }
    }

    @Override
    public void addOutputTuple(PalTuple aTuple, PalTuple bTuple)
        throws XQueryException {

      // all non-full output can be directly created
      if (rtlOrder) {
        bufferQueue.add(generateTuple(aTuple, bTuple));
      } else if (!returnA) {
        bufferQueue.add(generateTuple(aTuple, bTuple));
      } else {
        // just add to subtree list
        subtreeTuples.add(aTuple, bTuple);
      }
    }

    @Override
    public void finalize() throws XQueryException {
      if ((!rtlOrder) && (subtreeTuples.size() > 0)) {
        // sort the buffer tuples
        int[] ordering = new int[1];
        subtreeTuples.sortBasedOnL2(new PalTupleSortingComparator(ordering));

        // add the tuples
        for (int i = 0; i < subtreeTuples.size(); i++) {
          bufferQueue.add(generateTuple(subtreeTuples.getL1(i), subtreeTuples
              .getL2(i)));
        }
        subtreeTuples.clear();
      }

    }

  }

  private class PrecedingInputTupleFilter extends InputTupleFilter {

    public PrecedingInputTupleFilter(PalOperator input, boolean isOuter,
        boolean isOutput, int joinPos) {
      super(input, isOuter, isOutput, joinPos);
    }

    @Override
    public PalTuple getNextInputTuple() throws XQueryException {
      if ((isOuter) || (isOutput)) {
        return advance();
      }

      // Drains the whole input and returns only the last tuple seen. The first tuple is read with
      // input.next() rather than advance(), so it is not counted in aInputCount and not checked
      // for an empty join item.
      PalTuple nextTuple = input.next();
      PalTuple resultTuple = null;

      while (nextTuple != null) {
        resultTuple = nextTuple;
        nextTuple = advance();
      }
      return resultTuple;
    }
  }

  private class SelfInputTupleFilter extends InputTupleFilter {

    public SelfInputTupleFilter(PalOperator input, boolean isOuter,
        boolean isOutput, int joinPos) {
      super(input, isOuter, isOutput, joinPos);
    }

    @Override
    public PalTuple getNextInputTuple() throws XQueryException {
      return advance();
    }

    @Override
    public void open() throws XQueryException {
      input.open();
    }

    @Override
    public void close() {
      input.close();
    }

  }

  private class SelfOutputGenerator extends OutputGenerator {

    public SelfOutputGenerator(Queue<PalTuple> bufferQueue,
        boolean inputAisOuter, boolean returnA, boolean returnB,
        boolean rtlOrder, int joinPosA) {
      super(bufferQueue, inputAisOuter, returnA, returnB, rtlOrder, joinPosA);
    }

    @Override
    public void addOutputTuple(PalTuple aTuple, PalTuple bTuple)
        throws XQueryException {
      bufferQueue.add(generateTuple(aTuple, bTuple));
    }

    @Override
    public void finalize() throws XQueryException {
      // nothing to do here
    }

  }

  /**
   * Input filter for preceding-sibling when A is neither outer nor returned. It reduces the input
   * to the last child of each parent seen, using stacks that are always pushed and popped
   * together.
   */
  private class PrecedingSiblingInputTupleFilter extends InputTupleFilter {

    private Stack<PalNode<?>> parentStack;

    /**
     * Stores the inputA nodes.
     */
    private Stack<PalNode<?>> childStack;

    /**
     * Stores the inputA tuples of the nodes in childStack.
     */
    private Stack<PalTuple> childTupleStack;

    /**
     * Stores the ready tuples for this inputA operator.
     */
    private Queue<PalTuple> inputBufferQueue;

    public PrecedingSiblingInputTupleFilter(PalOperator input,
        boolean isOuter, boolean isOutput, int joinPos) {
      super(input, isOuter, isOutput, joinPos);
    }

    @Override
    public void open() throws XQueryException {
      super.open();
      if ((isOuter) || (isOutput)) {
        return;
      }

      parentStack = new Stack<PalNode<?>>();
      childStack = new Stack<PalNode<?>>();
      childTupleStack = new Stack<PalTuple>();
      inputBufferQueue = new LinkedList<PalTuple>();
    }

    @Override
    public void close() {
      super.close();
      parentStack = null;
      childStack = null;
      childTupleStack = null;
      inputBufferQueue = null;
    }

    /**
     * Same skipping as in the parent/ancestor filter, but a root is recognised with isRoot()
     * rather than by a DeweyID level of 0.
     */
    public PalTuple getNextNonDocumentNonRootTuple() throws XQueryException {
      PalTuple currTuple = advance();
      while (currTuple != null) {
        if (currTuple.getTupleItemAtPos(joinPosA).isEmptySequence()) {
          return currTuple;
        }

        PalItem item = currTuple.getTupleItemAtPos(joinPosA);
        if (!(item instanceof PalNode)) {
          throw new XQueryException("Item is not a PalNode");
        }
        PalNode<?> node = (PalNode<?>) item;

        // skip document node, and any root
        if ((node.getType() == XTCnode.NODETYPE_DOCUMENT) || (node.isRoot())) {
          currTuple = advance();
          continue;
        }

        return currTuple;
      }
      return null;
    }

    @Override
    public PalTuple getNextInputTuple() throws XQueryException {
      XTCtransaction tx = context.getTransaction();

      try {
        if ((isOuter) || (isOutput)) {
          return advance();
        }

        // Collects the join nodes grouped by parent. Each stack level holds one open parent and
        // the latest child seen under it. A child is queued only after a later input leaves that
        // parent's scope, so at most one child per parent, the last in input order, ever reaches
        // the queue. The children still on the stacks when the input ends are queued then.
        PalTuple currTuple = null;
        // fill the buffers
        while (true) {

          if (!(inputBufferQueue.isEmpty())) {
            break;
          }

          currTuple = getNextNonDocumentNonRootTuple();
          if (currTuple == null) {
            inputBufferQueue.addAll(childTupleStack);
            childStack.clear();
            childTupleStack.clear();
            parentStack.clear();
            break;
          }

          if (parentStack.isEmpty()) {
            PalItem item = currTuple.getTupleItemAtPos(joinPosA);
            if (!(item instanceof PalNode)) {
              throw new XQueryException("Item is not a PalNode");
            }
            PalNode<?> node = (PalNode<?>) item;
            parentStack.push(node.getParent(tx));
            childStack.push(node);
            childTupleStack.push(currTuple);
            continue;
          }

          PalNode<?> peekID = parentStack.peek();

          PalItem item = currTuple.getTupleItemAtPos(joinPosA);
          if (!(item instanceof PalNode)) {
            throw new XQueryException("Item is not a PalNode");
          }
          PalNode<?> node = (PalNode<?>) item;
          if (node.getParent(tx).isDescendantOf(peekID)) {
            parentStack.push(node.getParent(tx));
            childStack.push(node);
            childTupleStack.push(currTuple);
            continue;
          }

          // duplicate with top of stack
          if (peekID.compareTo(node.getParent(tx)) == 0) {
            // replace inputA node instead
            childStack.pop();
            childStack.push(node);
            childTupleStack.pop();
            childTupleStack.push(currTuple);
            continue;
          }
          // Searches from the top for the deepest open parent that contains the new node's parent,
          // or is that parent. Every level above it is finished. If no level matches, index ends
          // at -1 and all levels are flushed.
          int index = parentStack.size() - 1;
          for (; index >= 0; index--) {
            PalNode<?> stackID = parentStack.get(index);
            if (node.getParent(tx).isDescendantOrSelfOf(stackID)) {
              break;
            }
          }

          // put the finished children on the queue
          for (int i = index + 1; i < parentStack.size(); i++) {
            inputBufferQueue.add(childTupleStack.get(i));
          }
          // remove the finished levels from the stacks
          int size = parentStack.size();
          for (int i = index + 1; i < size; i++) {
            parentStack.pop();
            childStack.pop();
            childTupleStack.pop();
          }

          if (parentStack.isEmpty()) {
            parentStack.push(node.getParent(tx));
            childStack.push(node);
            childTupleStack.push(currTuple);
            continue;
          }

          // The new node takes the place of the child on the level that is left on top if it has
          // the same parent; otherwise a new parent level is pushed.
          if (parentStack.peek().compareTo(node.getParent(tx)) == 0) {
            childStack.pop();
            childTupleStack.pop();
          } else {
            parentStack.push(node.getParent(tx));
          }
          childStack.push(node);
          childTupleStack.push(currTuple);
        }

        if (inputBufferQueue.isEmpty()) {
          return null;
        }

        return inputBufferQueue.poll();
      } catch (DocumentException e) {
        throw new XQueryException(e);
      }

    }

  }

  // operator elements
  private InputTupleFilter inputFilter;

  private OutputGenerator outputGenerator;

  private PalOperator operatorB;

  private PalNavTreeContextItemProvider ciProvider;

  private int inputSize;

  private Queue<PalTuple> bufferQueue;

  // properties
  private int axis;

  private boolean inputAisOuter;

  private boolean returnA;

  private boolean returnB;

  private int joinPosA;

  private boolean rtlOrder;

  private boolean useElementIndexScan;

  // counters
  private long aInputCount = 0;

  private long bInputCount = 0;

  private long estimatedOutput = 0;

  /**
   * Initializes a navigational tree operator. The dependent operator is chosen
   * by the axis; if the access operator has a predicate, a selection is added
   * on top of the dependent operator.
   * 
   * @param context
   *          The current context. Used to access the transaction information.
   * @param tupVars
   *          The tuple variables: the first one is the dependent access
   *          operator (with node test), the second one is the input.
   * @throws XQueryException
   */

  public PalNavTreeOperator(XTCxqueryContext context,
      ArrayList<QgmTupleVariable> tupVars, int axis, boolean inputAisOuter,
      boolean returnA, boolean returnB, int joinPosA, boolean rtlOrder,
      boolean useElementIndexScan) throws XQueryException {
    // The flag fields must be assigned before checkSanity runs, because it reads them rather than
    // the parameters.
    super(context, tupVars);

    // set properties
    this.axis = axis;
    this.inputAisOuter = inputAisOuter;
    this.returnA = returnA;
    this.returnB = returnB;
    this.joinPosA = joinPosA;
    this.rtlOrder = rtlOrder;
    this.useElementIndexScan = useElementIndexScan;

    checkSanity();
    // Safe to cast only after checkSanity has confirmed that tupVars[0] feeds from a QgmAccessOp.
    // tupVars[1] is the input A.
    QgmAccessOp accessOp = (QgmAccessOp) tupVars.get(0).getInput();

    // initialize buffers
    bufferQueue = new LinkedList<PalTuple>();

    // Width of an input tuple, defaulting to 1 when the input has no projection specification.
    this.inputSize = 1;

    QgmProjectionSpecification inputProjSpec = tupVars.get(1).getInput()
        .getProjectionSpecification();

    if (inputProjSpec != null) {
      this.inputSize = inputProjSpec.getTupleSize(true);
    }

    // One provider is shared by operator B and any selection on top of it. Whatever tuple next()
    // sets on it is the context for both.
    ciProvider = new PalNavTreeContextItemProvider(id, joinPosA);

    // get the operator B
    switch (axis) {
    case XTCxqueryAxisStep.CHILD_STEP:
      if (useElementIndexScan) {
        operatorB = new PalChildElIdxScanOperator(context, accessOp
            .getNodeTest(), ciProvider);
      } else {
        operatorB = new PalChildDocScanOperator(context, accessOp.getNodeTest(),
            ciProvider);
      }

      outputGenerator = new ChildPreFollSiblAttributeOutputGenerator(
          bufferQueue, this.inputAisOuter, this.returnA, this.returnB,
          this.rtlOrder, this.joinPosA);

      break;

    case XTCxqueryAxisStep.ATTRIBUTE_STEP:
      operatorB = new PalAttributeNavigationalOperator(context, accessOp
          .getNodeTest(), ciProvider);

      outputGenerator = new ChildPreFollSiblAttributeOutputGenerator(
          bufferQueue, this.inputAisOuter, this.returnA, this.returnB,
          this.rtlOrder, this.joinPosA);

      break;

    case XTCxqueryAxisStep.SELF_STEP:

      operatorB = new PalSelfNavigationalOperator(context, accessOp
          .getNodeTest(), ciProvider);

      outputGenerator = new SelfOutputGenerator(bufferQueue,
          this.inputAisOuter, this.returnA, this.returnB, this.rtlOrder,
          this.joinPosA);

      break;

    case XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP:

      // self and parentAxis are declared in one case and reused by later cases, because the switch
      // body is one scope. A later case must assign them before use, since the initialiser only
      // runs when its own case is entered.
      boolean self = true;
      if (useElementIndexScan) {
        operatorB = new PalDescendantElIdxScanOperator(context, accessOp
            .getNodeTest(), ciProvider, self);
      } else {
        operatorB = new PalDescendantDocScanOperator(context,
            accessOp.getNodeTest(), ciProvider, self);
      }

      outputGenerator = new DescendantOutputGenerator(bufferQueue,
          this.inputAisOuter, this.returnA, this.returnB, this.rtlOrder,
          this.joinPosA);

      break;

    case XTCxqueryAxisStep.DESCENDANT_STEP:
      self = false;
      if (useElementIndexScan) {
        operatorB = new PalDescendantElIdxScanOperator(context, accessOp
            .getNodeTest(), ciProvider, self);
      } else {

        operatorB = new PalDescendantDocScanOperator(context,
            accessOp.getNodeTest(), ciProvider, self);
      }

      outputGenerator = new DescendantOutputGenerator(bufferQueue,
          this.inputAisOuter, this.returnA, this.returnB, this.rtlOrder,
          this.joinPosA);

      break;

    case XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP:
      if (useElementIndexScan) {
        operatorB = new PalFollowingSiblingElIdxScanOperator(context, accessOp
            .getNodeTest(), ciProvider);
      } else {
        operatorB = new PalFollowingSiblingDocScanOperator(context, accessOp
          .getNodeTest(), ciProvider);
      }

      outputGenerator = new ChildPreFollSiblAttributeOutputGenerator(
          bufferQueue, this.inputAisOuter, this.returnA, this.returnB,
          this.rtlOrder, this.joinPosA);

      break;

    case XTCxqueryAxisStep.FOLLOWING_STEP:
      if (useElementIndexScan) {
        operatorB = new PalFollowingElIdxScanOperator(context, accessOp
            .getNodeTest(), ciProvider);
      } else {
        operatorB = new PalFollowingDocScanOperator(context, accessOp
          .getNodeTest(), ciProvider);
      }

      outputGenerator = new FollowingPrecedingOutputGenerator(bufferQueue,
          this.inputAisOuter, this.returnA, this.returnB, this.rtlOrder,
          this.joinPosA);
      break;

    case XTCxqueryAxisStep.PARENT_STEP:
      boolean parentAxis = true;
      operatorB = new PalParentNavigationalOperator(context, accessOp
          .getNodeTest(), ciProvider);

      outputGenerator = new ParentAncestorOutputGenerator(bufferQueue,
          parentAxis, this.inputAisOuter, this.returnA, this.returnB,
          this.rtlOrder, this.joinPosA);
      break;

    case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP:
      if (useElementIndexScan) {
        operatorB = new PalPrecedingSiblingElIdxScanOperator(context, accessOp
            .getNodeTest(), ciProvider);
      } else {
        operatorB = new PalPrecedingSiblingDocScanOperator(context, accessOp
          .getNodeTest(), ciProvider);
      }

      outputGenerator = new ChildPreFollSiblAttributeOutputGenerator(
          bufferQueue, this.inputAisOuter, this.returnA, this.returnB,
          this.rtlOrder, this.joinPosA);

      break;

    case XTCxqueryAxisStep.PRECEDING_STEP:
      if (useElementIndexScan) {
        operatorB = new PalPrecedingElIdxScanOperator(context, accessOp
            .getNodeTest(), ciProvider);
      } else {
        operatorB = new PalPrecedingDocScanOperator(context, accessOp
          .getNodeTest(), ciProvider);
      }

      outputGenerator = new FollowingPrecedingOutputGenerator(bufferQueue,
          this.inputAisOuter, this.returnA, this.returnB, this.rtlOrder,
          this.joinPosA);
      break;

    case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP:
      self = true;
      parentAxis = false;
      operatorB = new PalAncestorNavigationalOperator(context, accessOp
          .getNodeTest(), ciProvider, self);

      outputGenerator = new ParentAncestorOutputGenerator(bufferQueue,
          parentAxis, this.inputAisOuter, this.returnA, this.returnB,
          this.rtlOrder, this.joinPosA);

      break;

    case XTCxqueryAxisStep.ANCESTOR_STEP:
      self = false;
      parentAxis = false;
      operatorB = new PalAncestorNavigationalOperator(context, accessOp
          .getNodeTest(), ciProvider, self);

      outputGenerator = new ParentAncestorOutputGenerator(bufferQueue,
          parentAxis, this.inputAisOuter, this.returnA, this.returnB,
          this.rtlOrder, this.joinPosA);

      break;
    default:
      throw new XQueryException("Unsupported axis: " + axis);
    }

    // apply the predicate of the access operator on top of operator B
    QgmExpression predicate = accessOp.getPredicate();
    if (predicate != null) {
      // The predicate is applied to B's output after the axis scan, and it shares the same context
      // provider.
      operatorB = new PalSelectOperator(context, predicate, operatorB,
          ciProvider, true, tupVars);
    }

    // Checking for projection specification. Tree operator does not support it
    QgmProjectionSpecification projSpec = accessOp.getProjectionSpecification();
    // Rejected only when the projection has output expressions. An empty specification is
    // accepted.
    if (projSpec != null && projSpec.getOutputExpressions().size() > 0) {
      throw new XQueryException(
          "A navigational tree operator does not support a "
              + "projection specification in the dependent input");
    }
  }

  /**
   * Checks whether the given operators and flags are okay. The dependent
   * input has to be a sequence access operator with a node test, and the
   * return flags and output order have to fit each other.
   * 
   * @throws XQueryException
   *           Thrown if one of the checks failed
   */
  public void checkSanity() throws XQueryException {

    // checking for operatorA is an access operator, and node test
    if (!(tupVars.get(0).getInput() instanceof QgmAccessOp)) {
      throw new XQueryException("Expecting access operatorA");
    }
    QgmAccessOp accessOp = (QgmAccessOp) tupVars.get(0).getInput();

    if (!accessOp.isSequenceAccess()) {
      throw new XQueryException("Cannot use non-sequence access "
          + "operatorA in navigational structural join");
    }

    if (accessOp.getNodeTest() == null) {
      throw new XQueryException("Could not find node test");
    }

    // An outer join must return A. Otherwise an unmatched input would produce a tuple with nothing
    // in it.
    if ((!this.returnA) && (this.inputAisOuter)) {
      throw new XQueryException(
          "Outer sturctural join partner has to produce output.");
    }

    if ((!this.returnA) && (!this.returnB)) {
      throw new XQueryException("The nav tree operator (" + id
          + ") does not produce any result");
    }

    // Left-semi output (A only) requires right-to-left order, and right-semi output (B only)
    // requires left-to-right order. Only a full join may use either order.
    if (((this.returnA) && (!this.returnB) && (!this.rtlOrder))
        || ((!this.returnA) && (this.returnB) && (this.rtlOrder))) {
      throw new XQueryException(
          "The output order does not fit the semi-join operator");
    }

  }

  /**
   * Opens the operator: creates the input filter for the axis and opens it.
   * 
   * @throws XQueryException
   *           In case the input is undefined or the axis is not supported.
   */
  @Override
  public void open() throws XQueryException {

    // Input A is always slot 1 of inputOperators.
    if (inputOperators[1] == null) {
      throw new XQueryException("Input for navigational operatorA undefined");
    }

    switch (axis) {
    case XTCxqueryAxisStep.CHILD_STEP:
      // The isOutput argument is returnA. Each filter reduces the input only when A is neither
      // outer nor returned.
      inputFilter = new ChildAttributeInputTupleFilter(inputOperators[1],
          this.inputAisOuter, this.returnA, this.joinPosA);
      break;
    case XTCxqueryAxisStep.ATTRIBUTE_STEP:
      inputFilter = new ChildAttributeInputTupleFilter(inputOperators[1],
          this.inputAisOuter, this.returnA, this.joinPosA);
      break;
    case XTCxqueryAxisStep.SELF_STEP:
      inputFilter = new SelfInputTupleFilter(inputOperators[1],
          this.inputAisOuter, this.returnA, this.joinPosA);

      break;
    case XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP:
      inputFilter = new DescendantInputTupleFilter(inputOperators[1],
          this.inputAisOuter, this.returnA, this.joinPosA);

      break;
    case XTCxqueryAxisStep.DESCENDANT_STEP:
      inputFilter = new DescendantInputTupleFilter(inputOperators[1],
          this.inputAisOuter, this.returnA, this.joinPosA);

      break;
    case XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP:
      // ancestorOrSelf is shared by the later cases in the same way as the locals in the
      // constructor's switch. Only ancestor-or-self sets it to true and so disables the reduction.
      boolean ancestorOrSelf = false;
      inputFilter = new ParentAncestorFollSiblingInputTupleFilter(
          inputOperators[1], ancestorOrSelf, this.inputAisOuter, this.returnA,
          this.joinPosA);

      break;
    case XTCxqueryAxisStep.FOLLOWING_STEP:
      inputFilter = new FollowingInputTupleFilter(inputOperators[1],
          this.inputAisOuter, this.returnA, this.joinPosA);
      break;

    case XTCxqueryAxisStep.PARENT_STEP:
      ancestorOrSelf = false;
      inputFilter = new ParentAncestorFollSiblingInputTupleFilter(
          inputOperators[1], ancestorOrSelf, this.inputAisOuter, this.returnA,
          this.joinPosA);

      break;
    case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP:
      inputFilter = new PrecedingSiblingInputTupleFilter(inputOperators[1],
          this.inputAisOuter, this.returnA, this.joinPosA);
      break;
    case XTCxqueryAxisStep.PRECEDING_STEP:
      inputFilter = new PrecedingInputTupleFilter(inputOperators[1],
          this.inputAisOuter, this.returnA, this.joinPosA);
      break;
    case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP:
      ancestorOrSelf = true;
      inputFilter = new ParentAncestorFollSiblingInputTupleFilter(
          inputOperators[1], ancestorOrSelf, this.inputAisOuter, this.returnA,
          this.joinPosA);
      break;
    case XTCxqueryAxisStep.ANCESTOR_STEP:
      ancestorOrSelf = false;
      inputFilter = new ParentAncestorFollSiblingInputTupleFilter(
          inputOperators[1], ancestorOrSelf, this.inputAisOuter, this.returnA,
          this.joinPosA);
      break;
    default:
      throw new XQueryException("Unsupported axis: " + axis);
    }

    if (inputFilter == null) {
      System.out.println("break;");
    }
    inputFilter.open();
  }

  /**
   * The ancestor and ancestor-or-self axes (the latter with the node itself first) are navigated
   * upwards and reversed into document order.
   */
  private boolean reverseRequired() {
    if (axis == XTCxqueryAxisStep.ANCESTOR_STEP || axis == XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the operator's next tuple. For each input tuple, operator B is
   * evaluated on the join item and the resulting pairs are passed to the
   * output generator. On an outer join, an input without match produces a
   * tuple with an empty right part.
   * 
   * @return A new <i>output</i> tuple.
   */
  @Override
  public PalTuple next() throws XQueryException {

    // while no tuple in the output buffer
    while (bufferQueue.isEmpty()) {

      // advance all - inputs
      PalTuple aTuple = inputFilter.getNextInputTuple();

      // if A tuple is null there is no more input left => done, except, there
      // still are some tuples in the buffer
      if (aTuple == null) {
        this.outputGenerator.finalize();
        break;
      }

      // check if the context item is null && no match
      PalItem joinItem = aTuple.getTupleItemAtPos(this.joinPosA);
      // An outer input with an empty join item is not run against B. It yields one pair with a
      // one-wide empty B part.
      if (joinItem.isEmptySequence() && inputAisOuter) {
        this.outputGenerator.addOutputTuple(aTuple, PalStackTreeOperator
            .generateEmptyTuple(1));
        continue;
      }

      // set current context item provider
      ciProvider.setContextTuple(aTuple);

      // collect all matching B tuples
      PalTuple bTuple;

      ArrayList<PalTuple> bTuples = new ArrayList<PalTuple>();

      // Operator B is reopened for every input tuple, and it reads its context through ciProvider.
      // The context must therefore be set before open.
      operatorB.open();
      bTuple = operatorB.next();
      while (bTuple != null) {
        bInputCount++;
        bTuples.add(bTuple);
        // If B is not returned, only the existence of a match matters, so the scan stops at the
        // first match.
        if (!returnB) {
          break;
        }
        bTuple = operatorB.next();
      }
      operatorB.close();

      // empty result for operatorB (causes null bs)
      if ((inputAisOuter) && bTuples.isEmpty()) {
        // Outer join: an input whose B scan found nothing still yields one pair with an empty B
        // part. Without the outer flag, such an input yields nothing.
        this.outputGenerator.addOutputTuple(aTuple, PalStackTreeOperator
            .generateEmptyTuple(1));
        continue;
      }

      // The ancestor axes have their B matches passed on in reverse, i.e. in document order.
      if (reverseRequired()) {
        for (int i = bTuples.size() - 1; i >= 0; i--) {
          this.outputGenerator.addOutputTuple(aTuple, bTuples.get(i));
        }
      } else {
        for (PalTuple currentBTuple : bTuples) {
          this.outputGenerator.addOutputTuple(aTuple, currentBTuple);
        }
      }

    }

    // result from the buffer
    if (bufferQueue.isEmpty()) {
      return null;
    } else {
      PalTuple tuple = bufferQueue.poll();
      if (debug) {
        addTupleForDebugging(tuple);
      }
      return tuple;
    }

  }

  /**
   * Closes the input filter and prints the returned tuples in debug mode.
   */
  @Override
  public void close() {

    if (debug) {
      printReturnedTuples();
    }

    // The filter is created in open(), so close() before open() finds it null.
    if (inputFilter != null) {
      inputFilter.close();
    }

    try {
      outputGenerator.finalize();
    } catch (XQueryException e) {
      e.printStackTrace();
    }
    bufferQueue.clear();

  }

  @Override
  public String toDotString() throws XQueryException {
    String dotId = (DotHelper.getDotSupressIDs()) ? "" : " (" + id + ")";
    String[] row = { "Nav Tree" + dotId };
    String label;
    label = getDotTableStart() + getDotTableRow(2, row);

    // Property labels
    row = new String[] { "Axis: ", XTCxqueryAxisStep.getAxisAsString(axis) };
    label += getDotTableRow(row);

    // determine output mode
    String joinMode = "";
    if (inputAisOuter) {
      joinMode += "left outer ";
    }

    if ((!this.returnA) || (!this.returnB)) {
      if (returnA) {
        joinMode += "left semi ";
      } else {
        joinMode += "right semi ";
      }
    }
    joinMode += "join";

    row = new String[] { "Mode: ", joinMode };
    label += getDotTableRow(row);
    row = new String[] { "Join Pos [left, right]: ",
        String.valueOf(joinPosA) + ", " + String.valueOf(0) };
    label += getDotTableRow(row);
    // rtlOrder is shown as "left/right", and the right-hand join position is always 0.
    row = new String[] { "Output Order: ",
        ((rtlOrder) ? "left/right" : "right/left") };
    label += getDotTableRow(row);

    // The estimate is shown only when it is non-zero.
    if (estimatedOutput != 0) {
      row = new String[] { "Est Card: ", estimatedOutput + "" };
      label += getDotTableRow(row);
    }

    label += getDotTableEnd();

    String result = "node" + id + " [shape=\"box\"," + "label=<" + label
        + ">,color=\"" + DotColorManager.getColor(this) + "\"];\n";

    result += inputOperators[1].toDotString();

    result += operatorB.toDotString();

    String aInputCountStr = (aInputCount != 0) ? "[label=\" #Input: "
        + aInputCount + "\"]" : "[label=\"in/left\"]";
    String bInputCountStr = (bInputCount != 0) ? "[label=\" #Dependent: "
        + bInputCount + "\"]" : "[label=\"dep/right\"]";
    result += "node" + id + " -> node" + inputOperators[1].getId()
        + aInputCountStr + ";\n";
    result += "node" + id + " -> node" + operatorB.getId() + bInputCountStr
        + " ;\n";

    return result;
  }

  public InputTupleFilter getInputFilter() {
    return inputFilter;
  }

  public OutputGenerator getOutputGenerator() {
    return outputGenerator;
  }

  public PalOperator getOperatorB() {
    return operatorB;
  }

  public PalNavTreeContextItemProvider getCiProvider() {
    return ciProvider;
  }

  public int getInputSize() {
    return inputSize;
  }

  public Queue<PalTuple> getBufferQueue() {
    return bufferQueue;
  }

  public int getAxis() {
    return axis;
  }

  public boolean isInputAisOuter() {
    return inputAisOuter;
  }

  public boolean isReturnA() {
    return returnA;
  }

  public boolean isReturnB() {
    return returnB;
  }

  public int getJoinPosA() {
    return joinPosA;
  }

  public boolean isRtlOrder() {
    return rtlOrder;
  }

  public boolean isUseElementIndexScan() {
    return useElementIndexScan;
  }

  public void setInputFilter(InputTupleFilter inputFilter) {
    this.inputFilter = inputFilter;
  }

  public void setOutputGenerator(OutputGenerator outputGenerator) {
    this.outputGenerator = outputGenerator;
  }

  public void setOperatorB(PalOperator operatorB) {
    this.operatorB = operatorB;
  }

  public void setCiProvider(PalNavTreeContextItemProvider ciProvider) {
    this.ciProvider = ciProvider;
  }

  public void setInputSize(int inputSize) {
    this.inputSize = inputSize;
  }

  public void setBufferQueue(Queue<PalTuple> bufferQueue) {
    this.bufferQueue = bufferQueue;
  }

  public void setAxis(int axis) {
    this.axis = axis;
  }

  public void setInputAisOuter(boolean inputAisOuter) {
    this.inputAisOuter = inputAisOuter;
  }

  public void setReturnA(boolean returnA) {
    this.returnA = returnA;
  }

  public void setReturnB(boolean returnB) {
    this.returnB = returnB;
  }

  public void setJoinPosA(int joinPosA) {
    this.joinPosA = joinPosA;
  }

  public void setRtlOrder(boolean rtlOrder) {
    this.rtlOrder = rtlOrder;
  }

  public void setUseElementIndexScan(boolean useElementIndexScan) {
    this.useElementIndexScan = useElementIndexScan;
  }

  public long getEstimatedOutput() {
    return estimatedOutput;
  }

  public void setEstimatedOutput(long estimatedOutput) {
    this.estimatedOutput = estimatedOutput;
  }
}
