/*
 * Builds and drives a tree of twig nodes over document cursors. PATH_NODEs carry a cursor supplied
 * by the caller, while AND_NODE and OR_NODE nodes only group children and get a virtual cursor
 * whose begin is taken from their children. Constructors register each node with its parent, so
 * the tree grows top-down. open() positions every cursor in a top-down pass and then sets AND/OR
 * begins in a bottom-up pass. Evaluation alternates moveCursors(), which realigns cursors against
 * path parents and children and may make one virtual cursor real, with checkSolutionExtension()
 * and constraints(), which test the current cursor combination; subclasses supply the stacks,
 * output and cloning.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig;

import java.util.ArrayList;
import java.util.Queue;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.AbstractTwigOptCursor;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.TwigOptJumpCursor;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.VirtualTwigOptCursor;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Each node links to its direct parent and, through pathParent, to the nearest PATH_NODE ancestor,
 * skipping AND/OR levels; most traversal methods here work on path nodes only.
 */
public abstract class AbstractTwigOptNode {

  /**
   * In constraints() an AND_NODE needs all its children matched and an OR_NODE at least one;
   * checkTwigStructure lets a PATH_NODE have at most one child.
   */
  public static enum NodeType {

    AND_NODE,
    OR_NODE,
    PATH_NODE

  }

  /**
   * Comparison applied to a node's position; only LESS, LESS_OR_EQUAL and EQUAL let
   * preCheckPositionalPredicate report that no later position can match.
   */
  public static enum PositionalPredType {

    LESS,
    LESS_OR_EQUAL,
    EQUAL,
    NOTEQUAL,
    GREATER_OR_EQUAL,
    GREATER

  }

  public static enum OutputPriority {
    NONE, // node produce no output
    EXTERNAL, // variable not used within the query in tuples, tuple filters, tuple projection, etc.
    INTERNAL_EXPRESSION, // variable is used in tuple based expressions
    INTERNAL_FILTER, // variable is used in tuple based filters
    INTERNAL_CHILD; // variable is used in a child
  }

  /**
   * Chooses which virtual cursor bestVirtualCursor returns; the constant virtualCursorStrategy
   * fixes it to FIRST.
   */
  private enum VirtualCursorStrategy {
    FIRST,
    LAST
  }

  protected XTCxqueryContext context;

  /**
   * Taken from context.getPalId() at construction and replaceable through setId.
   */
  protected int id;
  protected final NodeType type;
  /**
   * Set to -1 by the shorter constructor.
   */
  protected int axis;
  protected OutputPriority outputPriority;

  protected boolean nested; // TODO: check, if it is needed for twigs or is not allowed!!??

  protected int tupleSize;

  // for OR_NODES only:
  protected boolean outerJoinNode;

  protected PositionalPredType posPredicateType;
  protected int posPredicateValue;
  /**
   * Position tested against the positional predicate in done() when this node is the root; it
   * starts at 1.
   */
  protected int posPredPosition = 1;

  protected ArrayList<PalTupleAccessOperator> getLastFrom;

  private static final VirtualCursorStrategy virtualCursorStrategy = VirtualCursorStrategy.FIRST;

  // TODO: for generation of xml-output, distinguish between:
  // * expression: xml-constructor generates cdata nodes for each value
  // * filter: plain text is printed to output
  protected PalExpression outputExpression;
  protected ArrayList<PalExpression> outputFilters;
  /**
   * Tuple positions appended by projectOn(int); the list is created on first use.
   */
  protected ArrayList<Integer> projectOn;
  /**
   * Stays -1 when the node is built through the shorter constructor.
   */
  protected int generatedForTupVar = -1;

  protected AbstractTwigOptNode parent;
  /**
   * Computed from the parent chain at construction; correctPathParents recomputes it after
   * restructuring, and setParent overwrites it directly.
   */
  private AbstractTwigOptNode pathParent;
  ArrayList<AbstractTwigOptNode> children;

  /**
   * Filled by openTopDown; it is null before open(), so minCursorPathNode, allCursorsAreReal and
   * the virtual cursor searches need open() to have run.
   */
  protected ArrayList<AbstractTwigOptNode> pathDesc;
  /**
   * Only path children that output or have an outputting descendant; done() checks just these.
   */
  protected ArrayList<AbstractTwigOptNode> pathChildren;

  /**
   * Memo for anyDescendantsIncludedInOutput: null means not yet computed.
   */
  private Boolean anyDescendantIncludedInOutput = null;

  protected AbstractTwigOptCursor cursor;
  protected boolean cursorFulfillsConstraints;

  private static final boolean debugAll = false;

  /**
   * The node registers with its parent before its cursor is set, so a parent's children appear in
   * construction order. AND/OR nodes must be given a null cursor and always get a fresh virtual
   * one. A PATH_NODE may receive null here, but open() dereferences the cursor, so setCursor has
   * to supply one first.
   */
  AbstractTwigOptNode(final XTCxqueryContext context, final int generatedForTupVar, final NodeType type, final int axis, final boolean nested, final int tupleSize, final OutputPriority outputPriority, final AbstractTwigOptNode parent,
      final AbstractTwigOptCursor cursor, final PositionalPredType posPredicateType, final int posPredicateValue) throws XQueryException {

    this.context = context;

    id = this.context.getPalId();

    this.generatedForTupVar = generatedForTupVar;

    this.outerJoinNode = false;

    this.nested = nested;

    this.tupleSize = tupleSize;

    this.type = type;
    this.axis = axis;
    this.outputPriority = outputPriority;

    this.parent = parent;
    // Ancestors are constructed first, so the parent chain walked here is already complete.
    pathParent = getPathParent();
    children = new ArrayList<AbstractTwigOptNode>();
    if (parent != null) {
      parent.addChild(this);
    }

    if (type == NodeType.AND_NODE || type == NodeType.OR_NODE) {

      if (cursor != null) {
        throw new XQueryException("No specific cursor is allowed for AND_NODE || OR_NODE");
      }

      // This virtual cursor's begin is later set from the children in openBottomUp and
      // moveCursorsBottomUp.
      this.cursor = new VirtualTwigOptCursor(context);
    } else {
      this.cursor = cursor;
    }
    if (this.cursor != null) {
      // Back-link so the cursor knows the node it serves.
      this.cursor.setTwigNode(this);
    }

    this.posPredicateType = posPredicateType;
    this.posPredicateValue = posPredicateValue;

  }

  AbstractTwigOptNode(final XTCxqueryContext context, final NodeType type, final OutputPriority outputPriority, final AbstractTwigOptNode parent, final AbstractTwigOptCursor cursor, final boolean outerJoinNode, final PositionalPredType posPredicateType,
      final int posPredicateValue) throws XQueryException {

    // generatedForTupVar, axis and tupleSize become -1 and nested becomes false; the outer-join
    // check runs after delegation.
    this(context, -1, type, -1, false, -1, outputPriority, parent, cursor, posPredicateType, posPredicateValue);

    // outerJoinNode is only allowed for OR_NODE
    if (type != NodeType.OR_NODE && outerJoinNode) {
      throw new XQueryException("OuterJoin Flag is only allowed for OR_NODE");
    }

    this.outerJoinNode = outerJoinNode;

  }

  /**
   * Recursive shape check. An AND or OR node with no children throws, a path node with two
   * children throws, and a path node with none is accepted as a leaf.
   */
  protected void checkTwigStructure() throws XQueryException {
    int cSize = children.size();
    switch (type) {
    case AND_NODE:
    case OR_NODE:
      if (cSize == 0) {
        throw new XQueryException("AND/OR-node has no children, which is not allowed!");
      }
      break;
    case PATH_NODE:
      if (cSize > 1) {
        throw new XQueryException("Pathnode: " + id + " has >1 children, which is not allowed!");
      }
      break;
    }
    for (final AbstractTwigOptNode child : children) {
      child.checkTwigStructure();
    }
  }

  /**
   * Links the cursor back to this node; unlike the constructor it does not stop a specific cursor
   * from being put on an AND/OR node.
   */
  public void setCursor(final AbstractTwigOptCursor cursor) {

    this.cursor = cursor;
    if (cursor != null) {
      cursor.setTwigNode(this);
    }
  }

  protected void addChild(final AbstractTwigOptNode child) {
    children.add(child);

  }

  /**
   * Collects every PATH_NODE below this node in pre-order, looking through AND/OR nodes. For P1 ->
   * AND -> {P2 -> P3, P4} the result is [P2, P3, P4]. The cached pathDesc is returned only once
   * openTopDown has assigned it; before that the list is rebuilt on each call.
   */
  protected ArrayList<AbstractTwigOptNode> getPathDescendants() {
    if (pathDesc == null) {
      final ArrayList<AbstractTwigOptNode> result = new ArrayList<AbstractTwigOptNode>();
      for (final AbstractTwigOptNode child : children) {
        if (child.type == NodeType.PATH_NODE) {
          result.add(child);
        }
        result.addAll(child.getPathDescendants());
      }
      return result;
    }
    return pathDesc;
  }

  /**
   * Nearest path nodes below, seen through AND/OR levels, keeping only those whose priority is not
   * NONE or that have an outputting descendant; a silent path child with silent descendants is
   * left out, so done() does not wait for it.
   */
  public ArrayList<AbstractTwigOptNode> getPathChildrenProducingOutput() {
    final ArrayList<AbstractTwigOptNode> res = new ArrayList<AbstractTwigOptNode>();

    for (final AbstractTwigOptNode node : children) {
      if (node.type == NodeType.PATH_NODE) {
        if (node.getOutputPriority() != OutputPriority.NONE || node.anyDescendantsIncludedInOutput()) {
          res.add(node);
        }
      } else {
        res.addAll(node.getPathChildrenProducingOutput());
      }
    }
    return res;
  }

  /**
   * Same walk as getPathChildrenProducingOutput without the output filter.
   */
  public ArrayList<AbstractTwigOptNode> getPathChildren() {
    final ArrayList<AbstractTwigOptNode> res = new ArrayList<AbstractTwigOptNode>();

    for (final AbstractTwigOptNode node : children) {
      if (node.type == NodeType.PATH_NODE) {
        res.add(node);
      } else {
        res.addAll(node.getPathChildren());
      }
    }
    return res;
  }

  /**
   * Climbs through AND/OR nodes to the nearest PATH_NODE; returns null for the root or when no
   * path node lies above.
   */
  public AbstractTwigOptNode getPathParent() {
    if (parent == null) {
      return parent;
    }
    if (parent.type != NodeType.PATH_NODE) {
      return parent.getPathParent();
    }
    return parent;
  }

  public ArrayList<AbstractTwigOptNode> getChildren() {
    return children;
  }

  public AbstractTwigOptCursor getCursor() {
    return cursor;
  }

  public NodeType getType() {
    return type;
  }

  public boolean isOuterJoinNode() {
    return outerJoinNode;
  }

  public AbstractTwigOptNode getParent() {
    return parent;
  }

  public int getId() {
    return id;
  }

  // #######################################################
  // OPEN
  // #######################################################

  public void open() throws XQueryException {

    // Top-down must come first: every path cursor is positioned before the bottom-up pass reads
    // child begins for AND/OR nodes.
    openTopDown();
    openBottomUp();
  }

  private void openTopDown() throws XQueryException {

    // Caches the path lists that done(), minCursorPathNode and the virtual cursor searches read
    // later.
    pathDesc = getPathDescendants();
    pathChildren = getPathChildrenProducingOutput();

    if (type == NodeType.PATH_NODE) {
      // A root path node with a jump cursor starts by scanning; any other path node's cursor is
      // set to its first node.
      if (cursor instanceof TwigOptJumpCursor && parent == null) {
        ((TwigOptJumpCursor) cursor).setToFirstByScan();
      } else {
        cursor.setToFirst();
      }

      // Jump-cursor path children start relative to this node's current node, which is why this
      // runs after this node's cursor has been positioned.
      for (final AbstractTwigOptNode child : getPathChildren()) {
        if (child.getCursor() instanceof TwigOptJumpCursor) {
          ((TwigOptJumpCursor) child.getCursor()).setToFirst(cursor.getCurrentNode());
        }
      }
    }

    for (final AbstractTwigOptNode child : children) {
      child.openTopDown();
    }

  }

  /**
   * Children go first so nested AND/OR begins are known. An AND node takes the largest child
   * begin, since every child must match; an OR node takes the smallest.
   */
  private void openBottomUp() throws XQueryException {
    for (final AbstractTwigOptNode child : children) {
      child.openBottomUp();
    }

    if (type == NodeType.AND_NODE) {
      cursor.setBegin(maxCursorChild().cursor.getBegin());
    } else if (type == NodeType.OR_NODE) {
      cursor.setBegin(minCursorChild().cursor.getBegin());

    }
  }

  /**
   * Uses a strict comparison, so on ties the earliest child wins; throws when there are no
   * children.
   */
  private AbstractTwigOptNode maxCursorChild() throws XQueryException {
    if (children.size() == 0) {
      throw new XQueryException(this.getClass() + " maxCursorChild", "children null");
    }

    AbstractTwigOptNode max = children.get(0);

    for (int i = 1; i < children.size(); i++) {
      if (children.get(i).cursor.compareTo(max.cursor) > 0) {
        max = children.get(i);
      }
    }
    return max;
  }

  /**
   * Strict comparison again: the earliest of equally small children is returned.
   */
  private AbstractTwigOptNode minCursorChild() throws XQueryException {
    if (children == null || children.size() == 0) {
      throw new XQueryException(this.getClass() + " minCursorChild", "children null");
    }

    AbstractTwigOptNode min = children.get(0);

    for (int i = 1; i < children.size(); i++) {
      if (children.get(i).cursor.compareTo(min.cursor) < 0) {
        min = children.get(i);
      }
    }
    return min;
  }

  public abstract void outputAndPush(Queue<PalTuple> output) throws XQueryException;

  /**
   * Membership test for this node's stack, used by stackContains(cursor) and therefore by
   * checkSolutionExtension and moveCursors.
   */
  public abstract boolean stackContains(final PalNode<?> node);

  public abstract void close();

  @Override
  public abstract AbstractTwigOptNode clone();

  /**
   * For a root with a positional predicate, a failing precheck ends evaluation: with EQUAL 3 and
   * posPredPosition 4 this returns true. Otherwise the node is done once its cursor is consumed
   * and, unless it has no children at all, every path child in pathChildren is done.
   */
  public boolean done() {

    if (parent == null && posPredicateType != null) {
      if (!preCheckPositionalPredicate(posPredPosition)) {
        return true;
      }
    }

    if (!cursor.isConsumed()) {
      return false;
    }
    if (children.size() == 0) {
      return true;
    }

    for (final AbstractTwigOptNode child : pathChildren) {
      if (!child.done()) {
        return false;
      }
    }
    return true;

  }

  /**
   * Returns the unconsumed path cursor that compares lowest among this node and pathDesc, or null
   * when all are consumed; with <= a tie goes to the later descendant in pre-order.
   */
  public AbstractTwigOptNode minCursorPathNode() {
    AbstractTwigOptNode min = cursor.isConsumed() ? null : this;

    for (final AbstractTwigOptNode node : pathDesc) {
      if (!node.cursor.isConsumed()) {
        if (min == null) {
          min = node;
        } else if (node.cursor.compareTo(min.cursor) <= 0) {
          min = node;
        }
      }
    }
    return min;
  }

  /**
   * False as soon as this cursor or any path descendant's cursor is virtual.
   */
  protected boolean allCursorsAreReal() {
    if (cursor.isVirtual()) {
      return false;
    }
    for (final AbstractTwigOptNode desc : pathDesc) {
      if (desc.cursor.isVirtual()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Memoized: true once a child or any deeper descendant has a priority other than NONE. Both true
   * and false are cached, so later priority changes are not seen.
   */
  public boolean anyDescendantsIncludedInOutput() {
    if (anyDescendantIncludedInOutput != null) {
      return anyDescendantIncludedInOutput;
    }
    for (final AbstractTwigOptNode child : children) {
      if (child.getOutputPriority() != OutputPriority.NONE) {
        anyDescendantIncludedInOutput = new Boolean(true);
        return true;
      }
      if (child.anyDescendantsIncludedInOutput()) {
        anyDescendantIncludedInOutput = new Boolean(true);
        return true;
      }
    }
    anyDescendantIncludedInOutput = new Boolean(false);
    return false;
  }

  /**
   * The stack check runs first: the cursor must sit inside the path parent's stack, then all path
   * cursors must be real and constraints() must hold.
   */
  public boolean checkSolutionExtension() {

    if (pathParent != null && !pathParent.stackContains(cursor)) {
      return false;
    }
    if (allCursorsAreReal() && constraints()) {
      return true;
    }

    return false;
  }

  /**
   * Same three conditions as checkSolutionExtension, tested in another order.
   */
  public boolean checkSolutionExtensionOld() {

    if (!allCursorsAreReal()) {
      return false;
    }

    if (!constraints()) {
      return false;
    }

    if (pathParent != null && !pathParent.stackContains(cursor)) {

      return false;
    }

    return true;
  }

  /**
   * A leaf always passes, and a cursor already marked as fulfilling passes at once. An AND child
   * needs this cursor to contain all its children's cursors, a non-outer-join OR child at least
   * one, and outer-join OR children are skipped. A path child of a path node must be contained and
   * must itself pass. Only success is recorded on the cursor, so a failure is re-evaluated next
   * time.
   */
  public boolean constraints() {

    if (children.size() == 0) {
      return true;
    }
    if (cursor.getFulfillsConstraints()) {
      return true;
    }
    for (final AbstractTwigOptNode child : children) {

      if (child.type == NodeType.AND_NODE) {
        if (!cursor.containsAllCursorsOf(child.children)) {
          return false;
        }
      } else if (child.type == NodeType.OR_NODE) {
        if (child.outerJoinNode) {
          continue;
        }
        if (!cursor.containsOneCursorOf(child.children)) {
          return false;
        }
      } else if (type == NodeType.PATH_NODE && !cursor.contains(child.cursor)) {
        return false;
      } else if (!child.constraints()) {
        return false;
      }
    }

    cursor.setFulfillsConstraints(true);
    return true;
  }

  /**
   * A consumed cursor is never reported as on the stack; otherwise the check uses the cursor's
   * current id.
   */
  public boolean stackContains(final AbstractTwigOptCursor cc) {

    if (cc.isConsumed()) {
      return false;
    }

    return stackContains(cc.getCurrentId());
  }

  /**
   * A cursor outside its path parent's stack cannot extend a solution. If the parent is consumed
   * this cursor is consumed too; otherwise a begin whose Dewey ID precedes the parent's
   * begin-plus-one is pulled up to it and made virtual. The bottom-up and top-down passes then
   * run, and the node holding the minimum path cursor turns one virtual cursor real by forwarding
   * it to its current node.
   */
  public void moveCursors() throws XQueryException {
    if (pathParent != null && !pathParent.stackContains(cursor)) {
      if (pathParent.cursor.isConsumed()) {
        cursor.setConsumed();
        cursor.setVirtual(true);
      } else {
        final PalNode<?> pBegin = pathParent.cursor.getBeginPlusOne();

        if (cursor.getBegin().getDeweyID().compareTo(pBegin.getDeweyID()) < 0) {
          cursor.setBegin(pBegin);
          cursor.setVirtual(true);
        }
      }
    }
    moveCursorsBottomUp();
    moveCursorsTopDown();

    if (equals(minCursorPathNode())) {

      final AbstractTwigOptCursor cb = bestVirtualCursor();
      if (cb == null) {
        cursor.forwardTo(cursor.getCurrentNode()); // TODO WHAT TODO HERE??
        throw new XQueryException("Ooops... code is wrong - only fixed for compilation!");
      }

      // forward the chosen virtual cursor and make it real
      cb.forwardTo(cb.getCurrentNode());
      cb.setVirtual(false);

    }
  }

  /**
   * With the strategy fixed to FIRST, only firstVirtualCursor is reached here.
   */
  private AbstractTwigOptCursor bestVirtualCursor() throws XQueryException {
    AbstractTwigOptCursor cursor = null;
    switch (virtualCursorStrategy) {
    case FIRST:
      cursor = firstVirtualCursor();
      break;
    case LAST:
      cursor = lastVirtualCursor();
      break;
    }
    return cursor;

  }

  private AbstractTwigOptCursor firstVirtualCursor() {

    return firstVirtualCursor(false);
  }

  /**
   * Checks this node, then pathDesc in pre-order, first skipping jumping cursors; if none is found
   * a second pass admits them, and null means no cursor is virtual.
   */
  private AbstractTwigOptCursor firstVirtualCursor(final boolean allowJumping) {
    if (cursor.isVirtual() && (allowJumping || !cursor.isJumping())) {
      return cursor;
    }
    for (final AbstractTwigOptNode descendent : pathDesc) {

      if (descendent.cursor.isVirtual() && (allowJumping || !descendent.cursor.isJumping())) {
        return descendent.cursor;
      }
    }
    return allowJumping ? null : firstVirtualCursor(true);
  }

  private AbstractTwigOptCursor lastVirtualCursor() {

    return lastVirtualCursor(false);
  }

  /**
   * Picks the virtual cursor whose current Dewey ID is largest; among descendants ties keep the
   * earlier one, and this node's cursor wins only if strictly greater. The returned cursor is the
   * one found with jumping cursors admitted.
   */
  private AbstractTwigOptCursor lastVirtualCursor(final boolean allowJumping) {
    AbstractTwigOptCursor max = null;
    for (final AbstractTwigOptNode descendent : pathDesc) {
      if (descendent.cursor.isVirtual() && (allowJumping || !descendent.cursor.isJumping())) {
        if (max == null) {
          max = descendent.cursor;
        }
        if (descendent.cursor.getCurrentId().getDeweyID().compareTo(max.getCurrentId().getDeweyID()) > 0) {
          max = descendent.cursor;
        }
      }
    }
    if (cursor.isVirtual() && (allowJumping || !cursor.isJumping())) {
      if (max == null) {
        max = cursor;
      }
      if (cursor.getCurrentId().getDeweyID().compareTo(max.getCurrentId().getDeweyID()) > 0) {
        max = cursor;
      }
    }
    return allowJumping ? max : lastVirtualCursor(true);
  }

  /**
   * Children are handled first. AND takes the largest child begin, a non-outer-join OR the
   * smallest, and an outer-join OR keeps its begin.
   */
  private void moveCursorsBottomUp() throws XQueryException {

    for (final AbstractTwigOptNode child : children) {
      child.moveCursorsBottomUp();
    }

    if (type == NodeType.AND_NODE) {
      cursor.setBegin(maxCursorChild().cursor.getBegin());
    } else if (type == NodeType.OR_NODE) {
      if (!outerJoinNode) {
        cursor.setBegin(minCursorChild().cursor.getBegin());
      }
    } else {
      if (children.size() > 0) {
        // The only child's cursor lies outside this node's current region, so this node cannot
        // contain it. A consumed child makes the begin null; otherwise the begin skips to the node
        // after this cursor's end and is marked virtual.
        final boolean before = cqEndSmallerThanCcBegin();
        if (before) {
          if (children.get(0).cursor.isConsumed()) {
            cursor.setBegin(null);
            cursor.setVirtual(false);
            return;
          }
          final PalNode<?> cEndPlusOne = cursor.getEndPlusOne();
          cursor.setBegin(cEndPlusOne);
          cursor.setVirtual(true);
        }
      }
    }
  }

  /**
   * True when the child is consumed, or when its cursor compares greater than this one and is not
   * contained by it; a consumed parent cursor gives false. With this at 1.3, a child at 1.5 gives
   * true, while one at 1.3.1 is contained and gives false.
   */
  private boolean cqEndSmallerThanCcBegin() {
    if (cursor.isConsumed()) {
      return false;
    }
    final AbstractTwigOptCursor childCursor = children.get(0).cursor;
    if (childCursor.isConsumed()) {
      return true;
    }

    if (cursor.compareTo(childCursor) < 0 && !(cursor.contains(childCursor))) {
      return true;
    }

    return false;
  }

  /**
   * AND/OR children simply inherit this node's begin. A path child that compares before this
   * cursor and is not on this stack moves to begin-plus-one and becomes virtual, unless this
   * cursor is consumed; recursion then continues downwards.
   */
  private void moveCursorsTopDown() {

    for (final AbstractTwigOptNode child : children) {
      if (child.type == NodeType.AND_NODE || child.type == NodeType.OR_NODE) {
        child.cursor.setBegin(cursor.getBegin());
      } else {
        if (child.cursor.compareTo(cursor) < 0 && !stackContains(child.cursor)) {
          if (!cursor.isConsumed()) {
            child.cursor.setBegin(cursor.getBeginPlusOne());
            child.cursor.setVirtual(true);
          }
          if (child.cursor.getCurrentId() == null) {
          }
        }
      }
      child.moveCursorsTopDown();
    }
  }

  /**
   * For LESS, LESS_OR_EQUAL and EQUAL a position beyond the value can never match: with value 2,
   * position 3 gives false. The other types give no bound, so they return true.
   */
  protected boolean preCheckPositionalPredicate(final int position) {
    if (posPredicateType == null) {
      return true;
    }
    switch (posPredicateType) {
    case LESS:
    case LESS_OR_EQUAL:
    case EQUAL:
      if (position <= posPredicateValue) {
        return true;
      } else {
        return false;
      }
    case GREATER:
    case GREATER_OR_EQUAL:
    case NOTEQUAL:
      // no prediction possible
      return true;
    default:
      return true;
    }
  }

  private void printAllCursors() {
    System.out.println("PrintAllPathCursors: " + id + " " + cursor.getCurrentId() + " " + cursor.isVirtual());
    for (final AbstractTwigOptNode descendent : pathDesc) {
      System.out.println("  " + descendent.id + " " + descendent.cursor.getCurrentId() + " " + descendent.cursor.isVirtual());
    }

  }

  /**
   * Only path nodes print a line, but recursion passes through AND/OR nodes so their path
   * descendants still appear.
   */
  public void printTree() {
    if (type == NodeType.PATH_NODE) {
      System.out.format("%-20s %-20s %-20s %-50s", this.id, "v: " + cursor.isVirtual(), "c: " + cursor.isConsumed(), cursor.isConsumed() ? "consumed" : cursor.getBegin().toString());

      System.out.println();
    }
    for (final AbstractTwigOptNode child : children) {
      child.printTree();
    }

  }

  /**
   * Indents with one space per level of depth.
   */
  public void printStructure(final int depth) {

    final StringBuilder res = new StringBuilder(depth);
    for (int i = 0; i < depth; i++) {
      res.append(' ');
    }
    res.append(type + ": " + id);
    if (outerJoinNode) {
      res.append(" (outerJoinNode) ");
    }
    res.append("output prio: " + outputPriority);
    System.out.println(res);

    for (final AbstractTwigOptNode child : children) {
      child.printStructure(depth + 1);
    }

  }

  @Override
  public String toString() {
    return type + ": " + id + "\n" + cursor + " - ";
  }

  protected abstract String toDotString();

  public int getGeneratedForTupVar() {

    return generatedForTupVar;
  }

  public void setOutputExpression(final PalExpression outputExpression) {
    this.outputExpression = outputExpression;
  }

  public void addOutputFilter(final PalExpression outputFilter) {
    if (outputFilters == null) {
      outputFilters = new ArrayList<PalExpression>();
    }
    outputFilters.add(outputFilter);
  }

  /**
   * The value and general comparisons map in pairs to the six types; any other mode throws.
   */
  public static PositionalPredType getPositionalPredTypeForCmpMode(final int comparisonMode) throws XQueryException {
    // each predicate type has two comparison modes
    switch (comparisonMode) {
    case XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON:
    case XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON:
      return PositionalPredType.EQUAL;
    case XTCxqueryComparisonExpr.NE_VALUE_COMPARISON:
    case XTCxqueryComparisonExpr.NE_GENERAL_COMPARISON:
      return PositionalPredType.NOTEQUAL;
    case XTCxqueryComparisonExpr.GT_VALUE_COMPARISON:
    case XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON:
      return PositionalPredType.GREATER;
    case XTCxqueryComparisonExpr.GE_VALUE_COMPARISON:
    case XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON:
      return PositionalPredType.GREATER_OR_EQUAL;
    case XTCxqueryComparisonExpr.LT_VALUE_COMPARISON:
    case XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON:
      return PositionalPredType.LESS;
    case XTCxqueryComparisonExpr.LE_VALUE_COMPARISON:
    case XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON:
      return PositionalPredType.LESS_OR_EQUAL;

    default:
      throw new XQueryException("Unknown comparison type " + comparisonMode);
    }
  }

  /**
   * The less and greater symbols come back entity-escaped for use in markup; null or any other
   * value yields "?".
   */
  public static String getPositionalPredTypeAsString(final PositionalPredType type) {
    if (type == PositionalPredType.EQUAL) {
      return "=";
    } else if (type == PositionalPredType.NOTEQUAL) {
      return "!=";
    } else if (type == PositionalPredType.LESS) {
      return "&lt;";
    } else if (type == PositionalPredType.GREATER) {
      return "&gt;";
    } else if (type == PositionalPredType.LESS_OR_EQUAL) {
      return "&lt;=";
    } else if (type == PositionalPredType.GREATER_OR_EQUAL) {
      return "&gt;=";
    }
    return "?";
  }

  public OutputPriority getOutputPriority() {
    return outputPriority;
  }

  public void setGetLastFrom(final ArrayList<PalTupleAccessOperator> getLastFrom) {
    this.getLastFrom = getLastFrom;
  }

  public void projectOn(final int position) {
    if (projectOn == null) {
      projectOn = new ArrayList<Integer>();
    }
    projectOn.add(position);
  }

  /**
   * Recomputes pathParent for every descendant but not for this node, e.g. after children were
   * removed or moved.
   */
  public void correctPathParents() {
    correctPathParents(this);
  }

  public ArrayList<AbstractTwigOptNode> getPathDesc() {
    return pathDesc;
  }

  public int getAxis() {
    return axis;
  }

  /**
   * The pathDesc and pathChildren lists filled by open() are not refreshed here.
   */
  public void removeChild(final int indexOf) {
    children.remove(indexOf);
  }

  public void setTupleSize(final int i) {
    tupleSize = i;
  }

  public void setOutputPriority(final OutputPriority external) {
    outputPriority = external;
  }

  /**
   * Only pathParent changes; the parent field and the children lists stay as they were.
   */
  public void setParent(final AbstractTwigOptNode parent) {
    pathParent = parent;

  }

  public void setId(final int id) {
    this.id = id;

  }

  private void correctPathParents(final AbstractTwigOptNode parent) {
    for (final AbstractTwigOptNode node : parent.children) {
      node.pathParent = node.getPathParent();
      correctPathParents(node);
    }
  }

  public int getTupleSize() {
    return tupleSize;
  }

}
