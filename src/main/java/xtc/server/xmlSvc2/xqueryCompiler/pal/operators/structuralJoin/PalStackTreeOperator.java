package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * Stack-based structural join of two node-ordered inputs A and B. A tuples whose join node can
 * still be an ancestor sit on the stack; each B tuple is joined against them. Outer, semi-join and
 * output-order variants are chosen by the constructor flags.
 */
public class PalStackTreeOperator extends PalAbstractTupleGenerator implements PalEagerTupleGenerator {
  private int axis;
  private PalOperator operatorA; //input from left
  private PalOperator operatorB; //input from right
  private boolean inputAisOuter;
  private boolean inputBisOuter;
  private boolean returnA;
  private boolean returnB;
  private int joinPosA;
  private int joinPosB;
  private boolean rtlOrder;
  
  private Stack<PalTuple> stack;
  private Queue<PalTuple> bufferQueue;
  private Stack<Boolean> stackPosGeneratedOutput;
  private Stack<Boolean> stackPosMatched;
  private Stack<Queue<PalTuple>> selfLists;
  private Stack<Queue<PalTuple>> inheritLists;
  
  private PalTuple aTuple;
  private PalTuple bTuple;
  private int aTupleSize;
  private int bTupleSize;
  private boolean swapInputOutput;
  private boolean generateEmtySequences=true;
  private int deliveredA=0;
  private int deliveredB=0;
  private PalTuple aBuffer;
  private PalTuple bBuffer;
  
  private long aInputCount=0;
  private long bInputCount=0;
  private long estimatedOutput=0;
  private double estimatedSelectivity=0.0;
  
  
  /**
   * Constructor which already sets the input operators. Does not add empty tuples for not returned input
   * @param context used context
   * @param tupVars the tuple variables refering to the operations input and output
   * @param axis the used axis
   * @param inputAisOuter true if A is outer input
   * @param inputBisOuter true if B is outer input
   * @param returnA true iff return data of A
   * @param returnB true iff return data of B
   * @param joinPosA join position of data in A
   * @param joinPosB join position of data in B
   * @param aTupleSize the size of a tuple from in A
   * @param bTupleSize the size of a tuple from in B 
   * @param rtlOrder true for returning A before B
   * @param inputA the operator, which has to produce the A data input
   * @param inputB the operator, which has to produce the B data input
   * @throws XQueryException
   */
  public PalStackTreeOperator(XTCxqueryContext context, ArrayList<QgmTupleVariable> tupVars, int axis, boolean inputAisOuter, boolean inputBisOuter, boolean returnA, boolean returnB, int joinPosA, int joinPosB, int aTupleSize, int bTupleSize, boolean rtlOrder, PalOperator inputA, PalOperator inputB) throws XQueryException {
    // The delegating constructor has already remapped the axis, swapped the flags and run
    // checkSanity. The inputs given here are kept as they are, even when the sides were swapped,
    // because open() only picks inputs when both are null.
    this(context,tupVars,axis,inputAisOuter,inputBisOuter,returnA,returnB,joinPosA,joinPosB,aTupleSize,bTupleSize,rtlOrder);
    this.operatorA=inputA;
    this.operatorB=inputB;
    this.generateEmtySequences=false;
  }
  
  /**
   * Constructor -> the input operators are taken from the child operators on open. Does add empty tuples on not returned input
   * @param context used context
   * @param tupVars the tuple variables refering to the operations input and output
   * @param axis the used axis
   * @param inputAisOuter true if A is outer input
   * @param inputBisOuter true if B is outer input
   * @param returnA true iff return data of A
   * @param returnB true iff return data of B
   * @param joinPosA join position of data in A
   * @param joinPosB join position of data in B
   * @param aTupleSize the size of a tuple from in A
   * @param bTupleSize the size of a tuple from in B 
   * @param rtlOrder true for returning A before B
   * @throws XQueryException
   */
  public PalStackTreeOperator(XTCxqueryContext context, ArrayList<QgmTupleVariable> tupVars, int axis, boolean inputAisOuter, boolean inputBisOuter, boolean returnA, boolean returnB, int joinPosA, int joinPosB, int aTupleSize, int bTupleSize, boolean rtlOrder) throws XQueryException{
    super(context,tupVars);
    this.axis=axis;
    this.inputAisOuter=inputAisOuter;
    this.inputBisOuter=inputBisOuter;
    this.returnA=returnA;
    this.returnB=returnB;
    this.joinPosA=joinPosA;
    this.joinPosB=joinPosB;
    this.aTupleSize=aTupleSize;
    this.bTupleSize=bTupleSize;
    this.rtlOrder=rtlOrder;
    this.swapInputOutput=false;
    //some axes are evaluated through a supported axis with swapped inputs
    if(axis==XTCxqueryAxisStep.ANCESTOR_STEP) {
      this.axis=XTCxqueryAxisStep.DESCENDANT_STEP;
      this.swapInputOutput=true;
    }
    if(axis==XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP) {
      this.axis=XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP;
      this.swapInputOutput=true;
    }
    if(axis==XTCxqueryAxisStep.PARENT_STEP) {
      this.axis=XTCxqueryAxisStep.CHILD_STEP;
      this.swapInputOutput=true;
    }
    if(this.swapInputOutput) {
      boolean tmp= this.inputBisOuter;
      this.inputBisOuter=this.inputAisOuter;
      this.inputAisOuter=tmp;
      tmp= this.returnB;
      this.returnB=this.returnA;
      this.returnA=tmp;
      int tmp2=this.joinPosB;
      this.joinPosB=this.joinPosA;
      this.joinPosA=tmp2;
      tmp2=this.bTupleSize;
      this.bTupleSize=this.aTupleSize;
      this.aTupleSize=tmp2;
      // This is inverted from the parameter, not from the field, so the order flag now refers to
      // the swapped sides.
      this.rtlOrder=!rtlOrder;
    }
    this.bufferQueue= new LinkedList<PalTuple>();
    this.stack= new Stack<PalTuple>();
    this.stackPosGeneratedOutput= new Stack<Boolean>();
    this.stackPosMatched= new Stack<Boolean>();
    // The self and inherit list stacks are created only here. They exist only if rtlOrder is true
    // after swapping, so rtlOrder must not become true later.
    if(this.rtlOrder) {
      this.selfLists= new Stack<Queue<PalTuple>>();
      this.inheritLists= new Stack<Queue<PalTuple>>();
    }
    // This validates the remapped configuration, so only the child, attribute, descendant-or-self
    // and descendant axes can reach checkAxis.
    checkSanity();
  }
  
  /**
   * Checks the sanity of the constructed operator
   * @throws PalException
   */
  public void checkSanity()throws PalException {
    // Outer padding writes both sides, so an outer join needs both sides returned.
    if(!(this.returnA && this.returnB) && (this.inputAisOuter||this.inputBisOuter))
      throw new PalException("Outer structural joins are only possible, when both join partners are returned");
    if(this.joinPosA>=this.aTupleSize || this.joinPosB>this.bTupleSize)
      throw new PalException("The join position has to be smaller than the tuple size");
    // These are the values the constructor may leave after remapping.
    if(this.axis!=XTCxqueryAxisStep.CHILD_STEP && this.axis!=XTCxqueryAxisStep.DESCENDANT_STEP && this.axis!=XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP && this.axis!=XTCxqueryAxisStep.ATTRIBUTE_STEP)
      throw new PalException("The stack tree structural join operator only supports child and descendant axes");
    if(!this.returnA && !this.returnB)
      throw new PalException("The stack tree operator does not produce any result");
    // A semi-join that returns only A needs rtlOrder true, and one that returns only B needs it
    // false.
    if((this.returnA && !this.returnB && !this.rtlOrder) || (!this.returnA && this.returnB && this.rtlOrder))
      throw new PalException("The output order does not fit the semi-join operator");
  }
  
/*
 * Primitive Support	
 */
  @Override
  public void open() throws XQueryException {
    // Without explicit inputs, A is the second child and B the first. With swapped sides this is
    // reversed.
    if(!this.swapInputOutput) {
      if(operatorA==null && operatorB==null) {
        this.operatorA=this.inputOperators[1];
        this.operatorB=this.inputOperators[0];
      }
    }
    else {
      if(operatorA==null && operatorB==null) {
        this.operatorA=this.inputOperators[0];
        this.operatorB=this.inputOperators[1];
      }
    }
    this.operatorA.open();
    this.operatorB.open();
    
    // This primes the current tuple of each side; null means that input is already exhausted.
    this.aTuple= nextA();
    this.bTuple= nextB();
  }

  @Override
  public PalTuple next() throws XQueryException {
    // The buffer is refilled only once it is drained. A null return means both inputs and the
    // stack are exhausted.
    if(this.bufferQueue.isEmpty())
      addNextTuples();
    if(this.bufferQueue.isEmpty())
      return null;
    PalTuple result=this.bufferQueue.poll();
    if(debug)
      addTupleForDebugging(result);
    return result;
  }

  @Override
  public void close() {
    if(debug)
      printReturnedTuples();
    this.aTuple=null;
    this.bTuple=null;
    this.stack.clear();
    this.bufferQueue.clear();
    this.stackPosGeneratedOutput.clear();
    this.stackPosMatched.clear();
    if(this.selfLists!=null)
      this.selfLists.clear();
    if(this.inheritLists!=null)
      this.inheritLists.clear();
    if(this.operatorA!=null)
      this.operatorA.close();
    if(this.operatorB!=null)
      this.operatorB.close();
  }

  
/*
 * Stack Logik	
 */
  private void addNextTuples() throws XQueryException {
    PalTuple a=null;
    PalTuple b=null;
    // Each pass consumes at least one A or B tuple or pops stack entries, until some output is
    // buffered.
    while(this.bufferQueue.isEmpty()) {
      //No more tuples to join
      if((this.aTuple==null && this.stack.isEmpty()) || this.bTuple==null ) {
        //if A or B is full outer input we have to wait till both are processed, before we can generate the output
        if(this.returnA && this.inputAisOuter) {
          // Remaining A tuples never met a B tuple and are padded with an empty B part. The B
          // drain below does the same for B.
          while(aTuple!=null) {
            appendOutputTuple(generateOutputTuple(aTuple,generateEmptyTuple(this.bTupleSize)));
            aTuple=nextA();
          }
        }
        if(this.returnB && this.inputBisOuter) {
          while(bTuple!=null) {
            appendOutputTuple(generateOutputTuple(generateEmptyTuple(this.aTupleSize),bTuple));
            bTuple=nextB();
          }
        }
        //empty the stack
        //maintain the stack will automatically provide all output
        maintainStack(null);
        // If the stack flush added nothing, the buffer stays empty and next() returns null.
        break;
      }
      //get the next tuples to work with
      if(this.aTuple!=null)
        a=this.aTuple.getTupleItemAtPos(joinPosA);
      else
        a=null;
      // bTuple is non-null here, since a null B leaves the loop above.
      b=this.bTuple.getTupleItemAtPos(joinPosB);
      //peek the stack
      PalTuple peek=null;
      if(!stack.isEmpty())
        peek=stack.peek();
      // A is handled first when its join item does not come after B's in compare order. Otherwise
      // B is joined against the stack.
      if(a!=null && compare(b,a)>=0) {
        if(a==null || a instanceof PalNode) {
          // B lies strictly after A. Entries that are not ancestor-or-self of A are flushed before
          // A is pushed, so the stack always holds one ancestor chain.
          if(a==null || ((PalNode)b).compareTo((PalNode)a)>0) {
            if(!stack.isEmpty()) {
              if(!(((PalNode)peek.getTupleItemAtPos(joinPosA)).isAncestorOrSelfOf((PalNode)a))) {
                  maintainStack((PalNode)a);
              }
            }
            // The three stacks are pushed together. The list stacks follow below in rtl mode, so
            // index j refers to the same entry in each.
            stack.push(aTuple); stackPosGeneratedOutput.push(false); stackPosMatched.push(false);
            aTuple=nextA();
            if(this.rtlOrder) {
              selfLists.push(new LinkedList<PalTuple>());
              inheritLists.push(new LinkedList<PalTuple>());
            }
          }
          else if(((PalNode)a).compareTo((PalNode)b) ==0)  {
            // on descendant-or-self B also matches A itself: A is pushed first and B is joined
            // with it and the entries below it in the next pass
            if(peek!=null && axis!=XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP) {
              // B has left the top entry's subtree. The top is popped and the loop retries with
              // the same A and B.
              if(!((PalNode)b).isDescendantOrSelfOf((PalNode)peek.getTupleItemAtPos(joinPosA))) { 
                maintainStack((PalNode)b);
                continue;
              }
              else {
                if(!stack.isEmpty()) {
                  peek=stack.peek();
                  // B is joined only if it satisfies the axis against the top entry; computeJoin
                  // checks the lower entries.
                  if(checkAxis((PalNode)peek.getTupleItemAtPos(joinPosA),(PalNode)b))
                    computeJoin(b,bTuple); //the peek is testet in the computeJoin most of the times, so its not neccessary to check it again 
                }
                bTuple=nextB();
              }
            }
            if(!stack.isEmpty()) {
              // peek can be stale here after the join above, but no entry was popped, so it is
              // still the top.
              if(!(((PalNode)peek.getTupleItemAtPos(joinPosA)).isAncestorOrSelfOf((PalNode)a)))
                maintainStack((PalNode)a);
            }
            stack.push(aTuple); stackPosGeneratedOutput.push(false); stackPosMatched.push(false);
            aTuple=nextA();
            if(this.rtlOrder) {
              selfLists.push(new LinkedList<PalTuple>());
              inheritLists.push(new LinkedList<PalTuple>());
            }
          }
        }
        else {
          //a is no node -> it cannot be joined
          if(inputAisOuter) {
            // A non-node item never matches, so it is only emitted, padded, for an outer A.
            appendOutputTuple(generateOutputTuple(aTuple,generateEmptyTuple(bTupleSize)));
          }
          aTuple=nextA();
        }
      }
      else {
        // With an empty stack no ancestor candidate exists, so B is dropped or padded if B is
        // outer.
        if(peek==null) {
          //all tuples in the stack are handled and b can be skipped if A is inner
          if(inputBisOuter) {
            // This bypasses appendOutputTuple. With an empty stack, appendOutputTuple would also
            // write to the buffer.
            bufferQueue.add(generateOutputTuple(generateEmptyTuple(aTupleSize),bTuple));
          }
          bTuple=nextB();
        }
        else {
          // B matches the top entry: join it and advance B. B is not pushed, so further B tuples
          // can match the same entries.
          if(checkAxis((PalNode)peek.getTupleItemAtPos(joinPosA),(PalNode)b)) {
            computeJoin(b,bTuple);
            bTuple=nextB();
          }
          else if(!((PalNode)b).isDescendantOrSelfOf((PalNode)peek.getTupleItemAtPos(joinPosA)))
            maintainStack((PalNode)b);
          else {
            // B is inside the top entry's subtree but fails the axis, for example a grandchild on
            // the child axis, so it is skipped.
            if(inputBisOuter)
              appendOutputTuple(generateOutputTuple(generateEmptyTuple(aTupleSize),bTuple));
            bTuple=nextB();
          }
        }
      }
    }
  }

  private int compare(PalTuple a, PalTuple b) throws PalException {
    // Non-node items order before nodes, and two non-nodes compare equal. For example,
    // compare(node, number) is 1.
    if(!(a instanceof PalNode && b instanceof PalNode)) {
      if(b instanceof PalNode)
        return -1; // only b is a node -> a is lower
      if(a instanceof PalNode)
        return 1; // only a is a node -> a is higher
      else
        return 0; //both not nodes
    }
    PalNode<?> aNode = (PalNode<?>)a;
    PalNode<?> bNode = (PalNode<?>)b;

    //if both are not document nodes the normal check is fine
    if(aNode.getType() != XTCnode.NODETYPE_DOCUMENT && bNode.getType() != XTCnode.NODETYPE_DOCUMENT)
      return aNode.compareTo(bNode);
    
    // For a document node the comparison falls back to the locator, then the docID. When docIDs
    // are equal, the document node orders first.
    if(aNode.getLocator() == bNode.getLocator())
      return 0;
    //ok their locator is different -> we have to check their id an consider that one is a document node
    if(aNode.getDeweyID().docID.compareTo(bNode.getDeweyID().docID)!=0)
      return aNode.getDeweyID().docID.compareTo(bNode.getDeweyID().docID);
    //same document id -> one of the two has to be a document node
    if(aNode.getType() == XTCnode.NODETYPE_DOCUMENT)
      return -1;
    else
      return 1;
  }
  
  /**
   * Joins bTuple with a run of stack entries and marks them as output generated and matched.
   */
  private void computeJoin(PalTuple bId, PalTuple bTuple) throws XQueryException{
    int i = stack.size()-1;
    //if we handle child or attribute axis we need to compute the join only on a few stack entries
    if(this.axis==XTCxqueryAxisStep.CHILD_STEP || this.axis==XTCxqueryAxisStep.ATTRIBUTE_STEP || this.returnA || !this.returnB) {
      // This walks down from the top while the axis holds. After i++, i is the lowest entry of
      // that matching run; if the top fails, nothing is joined. When the condition above is false,
      // i stays at the top index, so only the top entry is joined.
      while (i >= 0 &&
          checkAxis((PalNode)stack.get(i).getTupleItemAtPos(this.joinPosA),(PalNode)bId))
        i--;
      i++;
    }
    //process all or at least some stack entries
    for(int j=i; j<stack.size(); j++) {
      boolean generatedOutput= stackPosGeneratedOutput.get(j);
      
      // With only A returned, each stack entry is emitted at most once, however many B tuples
      // match it.
      if (this.returnB || !generatedOutput)
        appendOutputTuple(generateOutputTuple(stack.get(j),bTuple),j);
      // These flags stop maintainStack from emitting a padded tuple for an entry that already
      // matched.
      stackPosGeneratedOutput.set(j, true);
      stackPosMatched.set(j, true);
    }
  }
  
  /**
   * Pops every entry whose join node is not a proper ancestor of id; a null id pops all. Each
   * popped entry's unmatched output is emitted, and its rtl lists are merged.
   */
  private void maintainStack(PalNode<?>id) throws XQueryException {
    if(stack.isEmpty())
      return;
    PalTuple peek=stack.peek();
    while(id==null || !(((PalNode)peek.getTupleItemAtPos(this.joinPosA)).isAncestorOf(id))) {
      PalTuple tuple = stack.pop();
      Boolean generatedOutput=stackPosGeneratedOutput.pop();
      Boolean matched= stackPosMatched.pop();
      // The padded tuple is appended before the popped entry's lists are removed, so in rtl mode
      // it lands in that entry's own self list.
      if(!generatedOutput) {
        if(inputAisOuter)
          appendOutputTuple(generateOutputTuple(tuple,generateEmptyTuple(bTupleSize)));
        else if(returnA && axis==XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP && matched) {
          if(returnB)
            appendOutputTuple(generateOutputTuple(tuple,tuple));
          else
            appendOutputTuple(generateOutputTuple(tuple,generateEmptyTuple(bTupleSize)));
        }
      }
      //reorganize the lists
      if(!stack.isEmpty()) {
        // A popped entry's own results, then those inherited from its descendants, are appended to
        // the parent's inherit list. An ancestor's results thus precede its descendants'.
        if(this.rtlOrder) {
          Queue<PalTuple> inheritList= inheritLists.pop();
          Queue<PalTuple> selfList= selfLists.pop();
          
          //put the current node before the inherit list
          inheritLists.peek().addAll(selfList);
          //put the current node (and maybe his inherits before them
          inheritLists.peek().addAll(inheritList);
        }
      }
      // When the bottom entry is popped, its collected lists are released into the buffer, in the
      // same order.
      if(stack.isEmpty()) {
        if(this.rtlOrder) {
          //make a last check for the output
          Queue<PalTuple> inheritList= inheritLists.pop();
          Queue<PalTuple> selfList= selfLists.pop();
          
          //put the current node before the inherit list
          bufferQueue.addAll(selfList);
          //put the current node (and maybe his inherits before them
          bufferQueue.addAll(inheritList);
        }
        return;
      }
      peek=stack.peek();
    }
  }
  
  /**
   * In rtl mode output is held in the self list of a stack entry (stackPos, or the top for -1)
   * until that entry is popped. With no entry present it goes straight to the buffer.
   */
  private void appendOutputTuple(PalTuple tuple, int stackPos) {
    if(!this.rtlOrder || (this.selfLists!=null && this.selfLists.isEmpty()))
      this.bufferQueue.add(tuple);
    else {
      //append to the current self list of at the stack position
      if(stackPos>=0) {
        // j from computeJoin is valid here because the self lists are pushed and popped in step
        // with the tuple stack.
        selfLists.get(stackPos).add(tuple);
      }
      else
        selfLists.peek().add(tuple);
    }
  }

  private void appendOutputTuple(PalTuple tuple) {
    appendOutputTuple(tuple,-1);
  }
  
  /**
   * Only non-null tuples are counted. The counts feed the dot labels and the estimate display.
   */
  private PalTuple nextA() throws XQueryException {
    this.aBuffer=this.operatorA.next();
    if(this.aBuffer!=null)
      aInputCount++;
    return this.aBuffer;
  }
  private PalTuple nextB() throws XQueryException {
    this.bBuffer=this.operatorB.next();
    if(this.bBuffer!=null)
      this.bInputCount++;
    return this.bBuffer;
  }
  
  private PalItem getJoinDeweyIDFrom(PalTuple tuple, int joinPos) throws PalException {
    return tuple.getTupleItemAtPos(joinPos);
  }
  
  
  
/*
 * Tuple Generation	
 */
  /**
   * generate an empty tuple with a given size. Uses PalTupleSequences
   * @param size the desired tuple size
   * @return the created empty tuple
   */
  public static PalTuple generateEmptyTuple(int size) {
    // Each position gets its own empty sequence. For example, size 3 gives three empty sequences,
    // and size 0 gives an empty tuple.
    PalItem[] tupleContent= new PalItem[size];
    for(int i=0; i<size; i++)
      tupleContent[i]= new PalTupleSequence();
    return new PalTupleImpl(tupleContent);
  }
  
  /**
   * Generates an output tuple from the given inputs regarding the returnA and returnB attributes
   * @param aTuple part a of output tuple
   * @param bTuple part b of output tuple
   * @return the generated output tuple
   * @throws XQueryException
   */
  private PalTuple generateOutputTuple(PalTuple aTuple, PalTuple bTuple) throws XQueryException {
    // The B part always comes first in the combined tuple. Padding uses the size of the tuple
    // actually passed, not the configured sizes.
    PalTuple aTupleToStore=aTuple;
    PalTuple bTupleToStore=bTuple;
    
    if(returnA && returnB) {
      //we need to swap the tuples if the axis was swapped -> always in the return A,  B  order
      if(this.swapInputOutput) {
        PalTuple tmpTuple=aTupleToStore;
        aTupleToStore=bTupleToStore;
        bTupleToStore=tmpTuple;
      }
      // After the swap-back, the layout is the same whether or not the constructor exchanged the
      // sides.
      return new PalTupleImpl(bTupleToStore, aTupleToStore);
    }
    if(returnA) {
      // The constructor that takes explicit inputs disables padding, so only the returned part is
      // produced.
      if (this.generateEmtySequences) {
        if(!this.swapInputOutput)
          return new PalTupleImpl(generateEmptyTuple(bTupleToStore.tupleSize()),aTupleToStore);
        else
          return new PalTupleImpl(aTupleToStore,generateEmptyTuple(bTupleToStore.tupleSize()));
      }
      else
        return aTupleToStore;
    }
    if(this.generateEmtySequences) {
      if(!this.swapInputOutput)
        return new PalTupleImpl(bTupleToStore,generateEmptyTuple(aTupleToStore.tupleSize()));
      else
        return new PalTupleImpl(generateEmptyTuple(aTupleToStore.tupleSize()),bTupleToStore);
    }
    else 
      return bTupleToStore;
  }
  
  /**
   * Check if two given Nodes fulfill the configured axis predicate
   * @param a A tuple node
   * @param b B tuple node
   * @return true if the axis match (r a parent b r ...) 
   */
  private boolean checkAxis(PalNode<?> a, PalNode<?> b) {
    // Any axis other than child, attribute and descendant uses descendant-or-self, the only other
    // axis that checkSanity lets through.
    if(axis==XTCxqueryAxisStep.CHILD_STEP)
      return b.isChildOf(a);
    if(axis==XTCxqueryAxisStep.ATTRIBUTE_STEP) {
      return b.isAttributeOf(a);
    }
    if(axis==XTCxqueryAxisStep.DESCENDANT_STEP)
      return b.isDescendantOf(a);
    return b.isDescendantOrSelfOf(a);
  }

  /**
   * Emits this node, its child subtrees and the labelled edges to them. Edges show input counts
   * once tuples have been read, else just "left" or "right".
   */
  @Override
  public String toDotString() throws XQueryException {
    String dotId;
    if (DotHelper.getDotSupressIDs())
      dotId= "";
    else
      dotId= " ("+this.id +")";
    //Set the headline
    String []row = { "StackTree"+dotId };
    String label = getDotTableStart();
    label += getDotTableRow(2,row);
    
    //Put the axis into the dot-label
    row = new String[]{ "Axis: ", XTCxqueryAxisStep.getAxisAsString(axis) };
    label += getDotTableRow(row);
    
    //Put the join mode into the dot-label
    String joinMode="";
    if(this.inputAisOuter || this.inputBisOuter) {
      if(this.inputAisOuter&& this.inputBisOuter)
        joinMode+= "full ";
      else if(this.inputAisOuter)
        joinMode+= "left ";
      else if(this.inputBisOuter)
        joinMode+= "right ";
      joinMode+= "outer "; 
    }
    if(!this.returnA || !this.returnB) {
      if(returnA)
        joinMode+="left semi ";
      else
        joinMode+="right semi ";
    }
    joinMode+= "join";
    row = new String[]{ "Mode: ", joinMode };
    label += getDotTableRow(row);
    
    //Join positions
    row = new String[]{ "Join Pos [left, right]: ", String.valueOf(this.joinPosA)+", "+String.valueOf(this.joinPosB)};
    label += getDotTableRow(row);
    
    //Output Order
    String order= this.rtlOrder?"left/right":"right/left";
    row = new String[]{ "Output Order: ", order};
    label += getDotTableRow(row);
    
    // The estimated cardinality is shown only after both inputs have delivered tuples.
    if(estimatedOutput!=0 && aInputCount!=0 && bInputCount!=0){
      row= new String[]{"Est Card: ",estimatedOutput+""};
      label+=getDotTableRow(row);
    }
    
    if(estimatedSelectivity!=0){
      row= new String[]{"Est Select: ",estimatedSelectivity+""};
      label+= getDotTableRow(row);
    }
    
    //Close label
    label += getDotTableEnd();
    
    String result="node" + this.id + " [shape=\"box\",label=<" + label + ">,color=\""+DotColorManager.getColor(this)+"\"];\n";
    
    
    // Explicit inputs take precedence; otherwise the child operators are drawn in the order that
    // open() uses.
    if (operatorB != null && operatorA!=null) {
      //The structural join has an operator tree on each side
      if(!this.swapInputOutput) {
        result += operatorB.toDotString();
        result += operatorA.toDotString();
        String aInputCountStr = "";
        String bInputCountStr = "";
        if(aInputCount !=0) {
          aInputCountStr="[label=\" #Right: "+bInputCount+"\"]";
        }
        else {aInputCountStr="[label=\"right\"]";}
        if(bInputCount !=0) {
          bInputCountStr="[label=\" #Left: "+aInputCount+"\"]";
        }
        else {bInputCountStr="[label=\"left\"]";}
        result += ("node" + this.id) + " -> " + ("node" + operatorA.getId()) + bInputCountStr +";\n";
        result += ("node" + this.id) + " -> " + ("node" + operatorB.getId()) + aInputCountStr +";\n";
      } else {
        result += operatorA.toDotString();
        result += operatorB.toDotString();
        String aInputCountStr = "";
        String bInputCountStr = "";
        if(aInputCount !=0) {
          aInputCountStr="[label=\" #Left: "+aInputCount+"\"]";
        }
        else {aInputCountStr="[label=\"left\"]";}
        if(bInputCount !=0) {
          bInputCountStr="[label=\" #Right: "+bInputCount+"\"]";
        }
        else {bInputCountStr="[label=\"right\"]";}
        result += ("node" + this.id) + " -> " + ("node" + operatorA.getId()) + aInputCountStr +";\n";
        result += ("node" + this.id) + " -> " + ("node" + operatorB.getId()) + bInputCountStr +";\n";
        
      }
    }
    else  {
      //input gets directly from the child operators
      if(!this.swapInputOutput) {
        result += inputOperators[1].toDotString();
        result += inputOperators[0].toDotString();
        String aInputCountStr = "";
        String bInputCountStr = "";
        if(bInputCount !=0) {
          aInputCountStr="[label=\" #Left: "+bInputCount+"\"]";
        }
        else {aInputCountStr="[label=\"left\"]";}
        if(aInputCount !=0) {
          bInputCountStr="[label=\" #Right: "+aInputCount+"\"]";
        }
        else {bInputCountStr="[label=\"right\"]";}
        result += ("node" + this.id) + " -> " + ("node" + inputOperators[1].getId()) + aInputCountStr +";\n";
        result += ("node" + this.id) + " -> " + ("node" + inputOperators[0].getId()) + bInputCountStr +";\n";
      } else {
        result += inputOperators[0].toDotString();
        result += inputOperators[1].toDotString();
        String aInputCountStr = "";
        String bInputCountStr = "";
        if(aInputCount !=0) {
          bInputCountStr="[label=\" #Left: "+aInputCount+"\"]";
        }
        else {bInputCountStr="[label=\"left\"]";}
        if(bInputCount !=0) {
          aInputCountStr="[label=\" #Right: "+bInputCount+"\"]";
        }
        else {aInputCountStr="[label=\"right\"]";}
        result += ("node" + this.id) + " -> " + ("node" + inputOperators[0].getId()) + bInputCountStr +";\n";
        result += ("node" + this.id) + " -> " + ("node" + inputOperators[1].getId()) + aInputCountStr +";\n";
      }
    }
    return result;
  }

  //Getter and Setter Methods
  
  public int getAxis() {
    return axis;
  }

  
  public PalOperator getOperatorA() {
    return operatorA;
  }

  
  public PalOperator getOperatorB() {
    return operatorB;
  }

  
  public boolean isInputAisOuter() {
    return inputAisOuter;
  }

  
  public boolean isInputBisOuter() {
    return inputBisOuter;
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

  
  public int getJoinPosB() {
    return joinPosB;
  }

  
  public boolean isRtlOrder() {
    return rtlOrder;
  }

  
  public Stack<PalTuple> getStack() {
    return stack;
  }

  
  public Queue<PalTuple> getBufferQueue() {
    return bufferQueue;
  }


  
  public Stack<Boolean> getStackPosGeneratedOutput() {
    return stackPosGeneratedOutput;
  }

 
  public Stack<Boolean> getStackPosMatched() {
    return stackPosMatched;
  }

  
  public Stack<Queue<PalTuple>> getSelfLists() {
    return selfLists;
  }

 
  public Stack<Queue<PalTuple>> getInheritLists() {
    return inheritLists;
  }

 
  public PalTuple getATuple() {
    return aTuple;
  }

 
  public PalTuple getBTuple() {
    return bTuple;
  }

 
  public int getATupleSize() {
    return aTupleSize;
  }

  
  public int getBTupleSize() {
    return bTupleSize;
  }

  
  public boolean isSwapInputOutput() {
    return swapInputOutput;
  }

  
  public boolean isGenerateEmtySequences() {
    return generateEmtySequences;
  }

  
  public int getDeliveredA() {
    return deliveredA;
  }

  
  public int getDeliveredB() {
    return deliveredB;
  }

 
  public PalTuple getABuffer() {
    return aBuffer;
  }

  
  public PalTuple getBBuffer() {
    return bBuffer;
  }

  public void setAxis(int axis) {
    this.axis = axis;
  }

  public void setOperatorA(PalOperator operatorA) {
    this.operatorA = operatorA;
  }



  public void setOperatorB(PalOperator operatorB) {
    this.operatorB = operatorB;
  }



  public void setInputAisOuter(boolean inputAisOuter) {
    this.inputAisOuter = inputAisOuter;
  }



  public void setInputBisOuter(boolean inputBisOuter) {
    this.inputBisOuter = inputBisOuter;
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

  
  public void setJoinPosB(int joinPosB) {
    this.joinPosB = joinPosB;
  }



  public void setRtlOrder(boolean rtlOrder) {
    this.rtlOrder = rtlOrder;
  }

 
  public void setStack(Stack<PalTuple> stack) {
    this.stack = stack;
  }



  public void setBufferQueue(Queue<PalTuple> bufferQueue) {
    this.bufferQueue = bufferQueue;
  }



  public void setStackPosGeneratedOutput(Stack<Boolean> stackPosGeneratedOutput) {
    this.stackPosGeneratedOutput = stackPosGeneratedOutput;
  }



  public void setStackPosMatched(Stack<Boolean> stackPosMatched) {
    this.stackPosMatched = stackPosMatched;
  }



  public void setSelfLists(Stack<Queue<PalTuple>> selfLists) {
    this.selfLists = selfLists;
  }



  public void setInheritLists(Stack<Queue<PalTuple>> inheritLists) {
    this.inheritLists = inheritLists;
  }



  public void setATuple(PalTuple tuple) {
    this.aTuple = tuple;
  }

 
  public void setBTuple(PalTuple tuple) {
    this.bTuple = tuple;
  }

  public void setATupleSize(int tupleSize) {
    this.aTupleSize = tupleSize;
  }


  
  public void setBTupleSize(int tupleSize) {
    this.bTupleSize = tupleSize;
  }


  
  public void setSwapInputOutput(boolean swapInputOutput) {
    this.swapInputOutput = swapInputOutput;
  }



  
  public void setGenerateEmtySequences(boolean generateEmtySequences) {
    this.generateEmtySequences = generateEmtySequences;
  }


  
  public void setDeliveredA(int deliveredA) {
    this.deliveredA = deliveredA;
  }


 
  public void setDeliveredB(int deliveredB) {
    this.deliveredB = deliveredB;
  }


 
  public void setABuffer(PalTuple buffer) {
    this.aBuffer = buffer;
  }



  
  public void setBBuffer(PalTuple buffer) {
    this.bBuffer = buffer;
  }
 
  public long getEstimatedOutput() {
    return estimatedOutput;
  }
  public double getEstimatedSelectivity() {
    return estimatedSelectivity;
  }
  public void setEstimatedOutput(long estimatedOutput) {
    this.estimatedOutput = estimatedOutput;
  }
  public void setEstimatedSelectivity(double estimatedSelectivity) {
    this.estimatedSelectivity = estimatedSelectivity;
  }
}
