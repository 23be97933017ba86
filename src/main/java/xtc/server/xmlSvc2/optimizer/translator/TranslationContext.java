package xtc.server.xmlSvc2.optimizer.translator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitAdapter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitRef;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;

/**
 * This class maintains the translation state for the Optimizer2Pal translation.
 */
public class TranslationContext {
  /** the stack to hold all the operators for operator gluing */
  private Stack<PalOperator> stack;

  /** the shared query context */
  private XTCxqueryContext xqueryContext;

  /**
   * the complete Split (and Merge) subtrees of the PAL plan needed for element
   * free operator implementations
   */
  private HashMap<Integer, PalSplitOperator> splitSubtrees;

  /** the references which consume a split subtree indexed by their qgm id */
  private HashMap<Integer, ArrayList<PalSplitRef>> splitRefs;

  /** all tuple access operators which have to be expanded afterwards */
  private HashMap<Integer, ArrayList<PalTupleAccessOperator>> tupleAccessOperators;

  /** all abstract axis access operators which have to be expanded afterwards */
  private HashMap<Integer, ArrayList<PalAbstractAxisAccessOperator>> axisAccessOperators;

  /** the global id which contains the next id for a translated operator */
  private static int palId = 0;

  /**
   * Creates a TranslationContext.
   * 
   * @param xqueryContext
   *          the given XTCxqueryContext
   */
  public TranslationContext(XTCxqueryContext xqueryContext) {
    this.stack = new Stack<PalOperator>();
    this.xqueryContext = xqueryContext;
    this.splitSubtrees = new HashMap<Integer, PalSplitOperator>();
    this.splitRefs = new HashMap<Integer, ArrayList<PalSplitRef>>();
    this.tupleAccessOperators = new HashMap<Integer, ArrayList<PalTupleAccessOperator>>();
    this.axisAccessOperators = new HashMap<Integer, ArrayList<PalAbstractAxisAccessOperator>>();
  }

  /**
   * Returns an incremented id as a unique id for each PAL operator.
   * 
   * @return an incremented id as a unique id for each PAL operator
   */
  public static int getId() {
    // palId is static, so ids are unique across all contexts and queries. It is never reset, not
    // even by clear(), and the first call returns 1.
    palId++;
    return palId;
  }

  /**
   * Removes the element at the top of this stack and returns that element as
   * the value of this function. EmptyStackException is thrown if the stack is
   * empty.
   * 
   * @return the element at the top of this stack
   */
  public PalOperator pop() {
    return this.stack.pop();
  }

  /**
   * Looks at the object at the top of this stack without removing it from the
   * stack. EmptyStackException is thrown if the stack is empty.
   * 
   * @return the element at the top of this stack
   */
  public PalOperator peek() {
    return this.stack.peek();
  }

  /**
   * Pushes an item onto the top of this stack.
   * 
   * @param op
   *          the item to be pushed onto this stack
   */
  public void push(PalOperator op) {
    this.stack.push(op);
  }

  /**
   * Returns the number of operators on this stack.
   * 
   * @return the number of operators on this stack
   */
  public int getSize() {
    return this.stack.size();
  }

  /**
   * Clears the stack for the next query run.
   */
  public void clear() {
    // Only the stack, split subtrees, tuple access operators and split references are emptied
    // here; axis access entries stay in their map.
    this.stack.clear();
    this.splitSubtrees.clear();
    this.tupleAccessOperators.clear();
    this.splitRefs.clear();
  }

  /**
   * Returns the shared XTCxqueryContext.
   * 
   * @return the shared XTCxqueryContext
   */
  public XTCxqueryContext getXQueryContext() {
    return this.xqueryContext;
  }

  /**
   * Adds a split operator to this context.
   * 
   * @param qgmID
   *          the qgm id of the split operator
   * @param root
   *          the root of the split operator to be added
   */
  public void addSplitSubtree(int qgmID, PalSplitOperator root) {
    this.splitSubtrees.put(qgmID, root);
  }

  /**
   * Returns the Split subtree for a given LogicalOperator or <code>null</code>
   * if this context does not contain such a Split subtree
   * 
   * @param qgmId
   *          the id of the given LogicalOperator
   * @return the Split subtree for a given LogicalOperator or <code>null</code>
   *         if this context does not contain such a Split subtree
   */
  public PalSplitOperator getSplitSubtree(int qgmId) {
    // A negative qgm id never matches a registered subtree, so it yields null without a map
    // lookup.
    if (qgmId < 0)
      return null;

    return this.splitSubtrees.get(qgmId);
  }

  /**
   * Adds a split reference s.t. we can inject the generated (PAL) subtree
   * whenever needed.
   * 
   * @param id
   *          the qgm id of the referenced split subtree
   * @param splitRef
   *          the reference consuming the split subtree
   */
  public void addSplitRef(int id, PalSplitRef splitRef) {
    // References to the same split id are kept in insertion order, and duplicates are kept. The
    // list is changed in place, so putting it back only re-stores the same list.
    if (this.splitRefs.containsKey(id)) {
      ArrayList<PalSplitRef> refs = this.splitRefs.get(id);
      refs.add(splitRef);
      this.splitRefs.put(id, refs);
    } else {
      ArrayList<PalSplitRef> refs = new ArrayList<PalSplitRef>();
      refs.add(splitRef);
      this.splitRefs.put(id, refs);
    }
  }

  /**
   * Adds a PalTupleAccessOperator to the tuple map.
   * 
   * @param operator
   *          a PAL tuple access operator
   */
  public void addTupleAccessOperator(int key, PalTupleAccessOperator operator) {
    // Operators sharing a key are collected in one list in insertion order; the first one for a
    // key creates the list.
    if (this.tupleAccessOperators.containsKey(key)) {
      ArrayList<PalTupleAccessOperator> ops = this.tupleAccessOperators.get(key);
      ops.add(operator);
      this.tupleAccessOperators.put(key, ops);
    } else {
      ArrayList<PalTupleAccessOperator> ops = new ArrayList<PalTupleAccessOperator>();
      ops.add(operator);
      this.tupleAccessOperators.put(key, ops);
    }
  }

  /**
   * Returns the stored list itself, not a copy, or null when nothing was added for the key.
   */
  public ArrayList<PalTupleAccessOperator> getTupleAccessOperators(int key) {
    return this.tupleAccessOperators.get(key);
  }

  /**
   * Replaces the whole list for the key. A null list still counts as present for
   * containsTupleAccessOperator.
   */
  public void replaceTupleAccessOperators(int key, ArrayList<PalTupleAccessOperator> ops) {
    this.tupleAccessOperators.put(key, ops);
  }

  /**
   * Adds a PalAbstractAxisAccessOperator to the axis map.
   * 
   * @param operator
   *          a PAL axis access operator
   */
  public void addAxisAccessOperator(int key, PalAbstractAxisAccessOperator operator) {
    if (this.axisAccessOperators.containsKey(key)) {
      ArrayList<PalAbstractAxisAccessOperator> ops = this.axisAccessOperators.get(key);
      ops.add(operator);
      this.axisAccessOperators.put(key, ops);
    } else {
      ArrayList<PalAbstractAxisAccessOperator> ops = new ArrayList<PalAbstractAxisAccessOperator>();
      ops.add(operator);
      this.axisAccessOperators.put(key, ops);
    }
  }

  public ArrayList<PalAbstractAxisAccessOperator> getAbstractAxisAccessOperators(int key) {
    return this.axisAccessOperators.get(key);
  }

  /**
   * Returns all AbstractAxisAccessOperators for a given consumer operator and
   * deletes them from the operator map.
   * 
   * @param consumerOpId
   *          the id of the LogicalOperator which consumes all
   *          AbstractAxisAccessOperators
   * @return all AbstractAxisAccessOperators for a given consumer operator
   */
  public ArrayList<PalAbstractAxisAccessOperator> getAndRemoveAbstractAxisAccessOperators(int consumerOpId) {
    // Returns null if the id has no entry. In either case the id has no entry afterwards.
    ArrayList<PalAbstractAxisAccessOperator> list = this.axisAccessOperators.get(consumerOpId);
    this.axisAccessOperators.remove((Integer) consumerOpId);
    return list;
  }

  public void injectSplitSubtrees() {
    // Nothing is injected when no split reference was registered, even if split subtrees exist.
    if (splitRefs != null && splitRefs.size() != 0) {

      // Every registered split subtree must have at least one reference under the same id.
      // Otherwise splitRefs.get(id) is null and the loop throws a NullPointerException. References
      // whose id has no subtree get no adapter.
      for (Integer id : this.splitSubtrees.keySet()) {
        for (PalSplitRef ref : splitRefs.get(id)) {
          // Each reference gets its own adapter, but all adapters for one id wrap the same split
          // subtree.
          PalSplitAdapter adapter = new PalSplitAdapter(splitSubtrees.get(id));
          ref.setSplitAdapter(adapter);
        }
      }
    }
  }

  public boolean containsTupleAccessOperator(int qgmID) {
    return tupleAccessOperators.containsKey(qgmID);
  }

  public boolean containsAxisAccessOperator(int id) {
    return this.axisAccessOperators.containsKey(id);
  }
}
