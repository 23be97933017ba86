package xtc.server.xmlSvc2.xqueryCompiler.pal.values.node;

import java.util.ArrayDeque;
import java.util.Deque;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.parser.SubtreeHandler;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.taSvc.XTCtransaction;

/**
 * Builds constructed nodes from the events of a parser and hands each new node to the
 * listeners, like the builders of stored documents do. Without a parent, the nodes are built
 * into a new constructed document.
 */
public class ConstructedSubtreeBuilder implements SubtreeHandler {

  /** The element or document node the top level nodes are added to. */
  private final PalConstructedElementNode parent;

  /** The child of parent before which top level nodes are inserted; null to append. */
  private final PalAbstractConstructedNode before;

  /**
   * Every listener receives every event, in array order. An empty array is allowed.
   */
  private final SubtreeListener<? super PalAbstractConstructedNode>[] listeners;

  /** The elements whose end has not been read yet. */
  private final Deque<PalConstructedElementNode> open = new ArrayDeque<PalConstructedElementNode>();

  /** The first top level node built. */
  private PalAbstractConstructedNode firstNode;

  /**
   * Builds the parsed nodes into a new constructed document.
   */
  @SafeVarargs
  public ConstructedSubtreeBuilder(SubtreeListener<? super PalAbstractConstructedNode>... listeners) {
    // The transaction argument is not read for constructed documents. Null appends to the new
    // document node.
    this((PalConstructedElementNode) new ConstructedLocator().getDocumentNode(null), null,
        listeners);
  }

  /**
   * Builds the parsed nodes into the parent, before the given child (at the end if null).
   */
  @SafeVarargs
  ConstructedSubtreeBuilder(PalConstructedElementNode parent, PalAbstractConstructedNode before,
      SubtreeListener<? super PalAbstractConstructedNode>... listeners) {
    this.parent = parent;
    this.before = before;
    this.listeners = listeners;
  }

  /**
   * @return the first top level node built, null if none
   */
  PalAbstractConstructedNode getFirstNode() {
    return firstNode;
  }

  /**
   * Top-level nodes go into parent before `before`. Nested nodes are appended to the innermost
   * open element.
   */
  private PalAbstractConstructedNode add(byte type, String value) throws DocumentException {
    PalAbstractConstructedNode node = PalConstructedElementNode.newNode(type, value);
    if (open.isEmpty()) {
      // Several top-level nodes are all inserted before the same child, so they keep their parse
      // order.
      parent.insertChild(node, before);
      // Only the first top-level node is kept. Nested nodes never set it.
      if (firstNode == null) {
        firstNode = node;
      }
    } else {
      open.peek().insertChild(node, null);
    }
    return node;
  }

  @Override
  public void begin(XTCtransaction transaction) throws DocumentException {
    // Clears elements left open by an earlier parse that failed, so new top-level nodes do not
    // land inside them.
    open.clear();
    for (SubtreeListener<? super PalAbstractConstructedNode> listener : listeners) {
      // beginSubtree follows begin, and end reverses the order, so each listener sees properly
      // nested calls.
      listener.begin(transaction);
      listener.beginSubtree(transaction);
    }
  }

  @Override
  public void end(XTCtransaction transaction) throws DocumentException {
    for (SubtreeListener<? super PalAbstractConstructedNode> listener : listeners) {
      listener.endSubtree(transaction);
      listener.end(transaction);
    }
  }

  @Override
  public void fail(XTCtransaction transaction) throws DocumentException {
    // After a failure, listeners get only fail, without endSubtree or end.
    for (SubtreeListener<? super PalAbstractConstructedNode> listener : listeners) {
      listener.fail(transaction);
    }
  }

  @Override
  public void startElement(XTCtransaction transaction, String name) throws DocumentException {
    PalConstructedElementNode element = (PalConstructedElementNode) add(
        XTCnode.NODETYPE_ELEMENT, name);
    // Pushed after add, so the element itself lands in the enclosing level and only its children
    // go inside it.
    open.push(element);
    for (SubtreeListener<? super PalAbstractConstructedNode> listener : listeners) {
      listener.startElement(transaction, element);
    }
  }

  @Override
  public void endElement(XTCtransaction transaction, String name) throws DocumentException {
    // The end tag name is not compared with the element. An unmatched end makes ArrayDeque.pop
    // throw NoSuchElementException.
    PalConstructedElementNode element = open.pop();
    for (SubtreeListener<? super PalAbstractConstructedNode> listener : listeners) {
      listener.endElement(transaction, element);
    }
  }

  @Override
  public void attribute(XTCtransaction transaction, String name, String value)
      throws DocumentException {
    // An attribute outside any open element is set on the parent itself.
    PalConstructedElementNode element = open.isEmpty() ? parent : open.peek();
    PalAbstractConstructedNode attribute = element.setAttribute(transaction, name, value);
    // A top-level attribute can become the first node built.
    if (open.isEmpty() && firstNode == null) {
      firstNode = attribute;
    }
    for (SubtreeListener<? super PalAbstractConstructedNode> listener : listeners) {
      listener.attribute(transaction, attribute);
    }
  }

  @Override
  public void text(XTCtransaction transaction, String text) throws DocumentException {
    PalAbstractConstructedNode node = add(XTCnode.NODETYPE_TEXT, text);
    for (SubtreeListener<? super PalAbstractConstructedNode> listener : listeners) {
      listener.text(transaction, node);
    }
  }

  @Override
  public void comment(XTCtransaction transaction, String text) throws DocumentException {
    PalAbstractConstructedNode node = add(XTCnode.NODETYPE_COMMENT, text);
    for (SubtreeListener<? super PalAbstractConstructedNode> listener : listeners) {
      listener.comment(transaction, node);
    }
  }

  @Override
  public void processingInstruction(XTCtransaction transaction, String text)
      throws DocumentException {
    PalAbstractConstructedNode node = add(XTCnode.NODETYPE_PROC_INSTR, text);
    for (SubtreeListener<? super PalAbstractConstructedNode> listener : listeners) {
      listener.processingInstruction(transaction, node);
    }
  }
}
