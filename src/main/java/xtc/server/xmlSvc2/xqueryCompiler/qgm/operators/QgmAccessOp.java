/*
 * Models an access leaf of a query graph, in one of three kinds: reading a document or collection
 * named by a child operator, stepping from a correlated tuple variable along an axis with a node
 * test, or reading matching nodes from a referenced collection as a sequence. A fourth, dummy form
 * is marked only by its type string and has no access kind. A node access turns into a sequence
 * access in place through convertToNodeSequenceAccess, which needs a correlated input and a
 * collection set beforehand through setCollection. Pattern matching works through getChildren,
 * replaceChild, getSignature and isEqual. The kind and its fields are also rendered as XML and as
 * Graphviz dot text.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;

import xtc.server.metaData.Collection;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.AbstractQgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * The kind is held in accessType, but the dummy form leaves it null and is recognised by the type
 * string instead, so every kind-based branch must test for the dummy first.
 */
public class QgmAccessOp extends AbstractQgmOperator implements QgmOperator {

  /**
   * DOCUMENT uses documentName and isDocument, NODE uses axis and nodeTest, and SEQUENCE uses
   * nodeTest and collection.
   */
  public static enum AccessType {
    DOCUMENT, NODE, SEQUENCE;
  }

  private AccessType accessType;

  /**
   * Operator that yields the document or collection name; set only for DOCUMENT, where it becomes
   * the single child.
   */
  private QgmOperator documentName;

  /**
   * Within DOCUMENT, true selects a single document and false a collection, which the signature
   * records as D or C.
   */
  private boolean isDocument;

  /**
   * Holds one of the XTCxqueryAxisStep step constants for node accesses; the dummy and document
   * constructors store -1, which isReverseAxis treats as forward.
   */
  private int axis;

  private NodeTest nodeTest;

  /**
   * Set only through setCollection and copied by clone; the sequence conversion refuses to run
   * while it is null, and the sequence XML prints it as refDoc.
   */
  private Collection<?> collection;

  // access from a dummy table
  public QgmAccessOp() {
    // No context is passed to the superclass; the "dummy" type string is what isDummyAccessOp
    // tests, and the null accessType keeps every typed branch from applying.
    type = "dummy";
    accessType = null;
    documentName = null;
    isDocument = false;
    axis = -1;
    nodeTest = null;
  }

  // document access
  public QgmAccessOp(QgmTranslationContext context, QgmOperator name, boolean isDocument) {
    super(context);
    type = "access";
    accessType = AccessType.DOCUMENT;
    documentName = name;
    this.isDocument = isDocument;
    // Links the name operator back to this operator, the same parent link that replaceChild sets
    // for a new child.
    name.setParent(this);
    axis = -1;
    nodeTest = null;
  }

  // access with axis + nodetest
  public QgmAccessOp(QgmTranslationContext context, int axis, NodeTest nodeTest) {
    super(context);
    type = "access";
    accessType = AccessType.NODE;
    this.axis = axis;
    this.nodeTest = nodeTest;
    nodeTest.setParent(this);
    documentName = null;
  }

  // constructors used for cloning
  public QgmAccessOp(ArrayList<QgmTupleVariable> tupleVariables, QgmProjectionSpecification projSpec, QgmSortingSpecification sortSpec,
      QgmExpression predicate, QgmTupleVariable correlatedInput, boolean isDocument, QgmOperator name) {
    // The overload chosen fixes the kind, so clone must call the one matching the source
    // operator's accessType.
    super("access_op", tupleVariables, projSpec, sortSpec, predicate, correlatedInput);
    accessType = AccessType.DOCUMENT;
    this.isDocument = isDocument;
    documentName = name;
    name.setParent(this);
  }

  public QgmAccessOp(ArrayList<QgmTupleVariable> tupleVariables, QgmProjectionSpecification projSpec, QgmSortingSpecification sortSpec,
      QgmExpression predicate, QgmTupleVariable correlatedInput, int axis, NodeTest nodeTest) {
    super("access_op", tupleVariables, projSpec, sortSpec, predicate, correlatedInput);
    accessType = AccessType.NODE;
    this.axis = axis;
    this.nodeTest = nodeTest;
    nodeTest.setParent(this);
  }

  /**
   * This overload takes no axis, so an operator built by it keeps the int default of 0 for axis.
   */
  public QgmAccessOp(ArrayList<QgmTupleVariable> tupleVariables, QgmProjectionSpecification projSpec, QgmSortingSpecification sortSpec,
      QgmExpression predicate, QgmTupleVariable correlatedInput, NodeTest nodeTest) {
    super("access_op", tupleVariables, projSpec, sortSpec, predicate, correlatedInput);
    accessType = AccessType.SEQUENCE;
    this.nodeTest = nodeTest;
    nodeTest.setParent(this);
  }

  /**
   * Copies the tuple variables, the optional projection, sorting and predicate, and the child with
   * the same context and shallow flag, but passes correlatedInput along uncopied.
   */
  public Matchable clone(CloningContext context, boolean shallow) throws XQueryException {
    // Presized to the source list, since every tuple variable is copied one for one.
    ArrayList<QgmTupleVariable> tupVarsClone = new ArrayList<QgmTupleVariable>(tupleVariables.size());
    for (QgmTupleVariable tupVar : tupleVariables) {
      tupVarsClone.add((QgmTupleVariable) tupVar.clone(context, shallow));
    }
    QgmProjectionSpecification projSpecClone = null;
    if (projectionSpec != null) {
      projSpecClone = (QgmProjectionSpecification) projectionSpec.clone(context, shallow);
    }
    QgmSortingSpecification sortSpecClone = null;
    if (sortingSpec != null) {
      sortSpecClone = (QgmSortingSpecification) sortingSpec.clone(context, shallow);
    }
    QgmExpression predicateClone = null;
    if (predicate != null) {
      predicateClone = (QgmExpression) predicate.clone(context, shallow);
    }

    // A dummy operator is cloned as a new dummy operator.
    QgmAccessOp clone;
    // Tested first because a dummy's accessType is null and would otherwise reach the sequence
    // branch with a null node test.
    if (isDummyAccessOp()) {
      clone = new QgmAccessOp();
    } else if (accessType == AccessType.DOCUMENT) {
      clone = new QgmAccessOp(tupVarsClone, projSpecClone, sortSpecClone, predicateClone, correlatedInput, isDocument,
          (QgmOperator) documentName.clone(context, shallow));
    } else if (accessType == AccessType.NODE) {
      clone = new QgmAccessOp(tupVarsClone, projSpecClone, sortSpecClone, predicateClone, correlatedInput, axis,
          (NodeTest) nodeTest.clone(context, shallow));
    } else { // sequence!
      clone = new QgmAccessOp(tupVarsClone, projSpecClone, sortSpecClone, predicateClone, correlatedInput,
          (NodeTest) nodeTest.clone(context, shallow));
    }
    // the referenced collection is kept, later steps read it instead of the document name
    clone.collection = collection;
    // Copied by hand because only the conversion sets it, and a fresh instance would start with
    // false.
    clone.isAttrSequence = isAttrSequence;
    return clone;
  }

  /**
   * Becomes true only in convertToNodeSequenceAccess when the node access used the attribute axis;
   * the dot output then labels the node attrSequence.
   */
  private boolean isAttrSequence = false;

  /**
   * Turns a correlated node access into an uncorrelated sequence access over its referenced
   * collection and returns the axis it had. The document-kind and correlated-input checks throw
   * before anything changes. The collection check comes after the kind and input are already
   * changed, so when it throws the operator is already a sequence access without a correlated
   * input.
   */
  public int convertToNodeSequenceAccess() throws XQueryException {
    // Runs before any check, so it happens even when the conversion then throws.
    signalModification();
    if (accessType == AccessType.DOCUMENT) {
      throw new XQueryException("QgmAccessOp [convertToNodeSequenceAccess] no correlated input found or access to document node.");
    }
    if (correlatedInput == null) {
      throw new XQueryException("QgmAccessOp [convertToNodeSequenceAccess] no correlated input found or access to document node.");
    }
    // Removes this operator from the tuple variable's correlated operators before dropping its own
    // reference, so neither side keeps the link.
    correlatedInput.removeCorrelatedOperator(this);
    correlatedInput = null;
    accessType = AccessType.SEQUENCE;
    if (collection == null) {
      throw new XQueryException("QgmAccessOp [convertToNodeSequence] no referenced documents found for " + this.toXmlString(""));
    }
    // The axis field itself is left unchanged, so isReverseAxis and getAxis still report the node
    // step after conversion.
    if (this.axis == XTCxqueryAxisStep.ATTRIBUTE_STEP) {
      isAttrSequence = true;
    }
    // Returns the original axis so the caller can tell an attribute sequence from other node
    // sequences.
    return this.axis;
  }

  /**
   * Returns <code>true</code> if this operator is a
   * <code>DummyTableAccessOp</code>.
   * 
   * @return <code>true</code> if this operator is a
   *        <code>DummyTableAccessOp</code>
   */
  public boolean isDummyAccessOp() {
    // The dummy constructor sets "dummy", the other direct constructors set "access", and the
    // cloning constructors pass "access_op" to the superclass.
    return type.equals("dummy");
  }

  public boolean isNodeAccess() {
    if (accessType == AccessType.NODE) return true;
    return false;
  }

  public boolean isSequenceAccess() {
    if (accessType == AccessType.SEQUENCE) return true;
    return false;
  }

  public boolean isReverseAxis() {
    // The parent, preceding-sibling, preceding, ancestor-or-self and ancestor axes count as
    // reverse. Any other axis counts as forward, including -1 for non-node accesses.
    switch (axis) {
    case XTCxqueryAxisStep.PARENT_STEP:
    case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP:
    case XTCxqueryAxisStep.PRECEDING_STEP:
    case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP:
    case XTCxqueryAxisStep.ANCESTOR_STEP:
      return true;
    default:
      return false;
    }
  }

  /**
   * Returns <code>true</code> if this operator is no
   * <code>DummyTableAccessOp</code>, but accessing a document root node.
   * 
   * @return <code>true</code> if this operator is no
   *        <code>DummyTableAccessOp</code>, but accessing a document root node
   */
  public boolean isDocumentAccess() {
    // A DOCUMENT access with isDocument false is a collection access instead, and dummy, node and
    // sequence accesses give false here.
    if (accessType == AccessType.DOCUMENT && isDocument) return true;
    return false;
  }

  /**
   * Returns <code>true</code> if this operator is no
   * <code>DummyTableAccessOp</code>, but accessing a collection.
   * 
   * @return <code>true</code> if this operator is no
   *        <code>DummyTableAccessOp</code>, but accessing a collection
   */
  public boolean isCollectionAccess() {
    if (accessType == AccessType.DOCUMENT && !isDocument) return true;
    return false;
  }

  /**
   * Returns the axis to be used for a node access.
   * 
   * @return the axis to be used for a node access
   */
  public int getAxis() {
    return axis;
  }

  /**
   * Changes only the field; the XML and dot output and isReverseAxis read it afresh on each call.
   */
  public void setAxis(int axis) {
    this.axis = axis;
  }

  /**
   * For document or collection accesses, this operator contains the operation
   * providing the document or collection name.
   * 
   * @return the operator for document or collection name
   */
  public QgmOperator getDocumentName() {
    return documentName;
  }

  /**
   * Returns the node test to be used for a node access.
   * 
   * @return the node test to be used for a node access
   */
  public NodeTest getNodeTest() {
    return nodeTest;
  }

  /**
   * @return the {@link String} representing the name from the name or element
   *        test, <code>"*"</code> for a plain wildcard, or <code>null</code>
   *        for other node tests
   */
  @Deprecated
  public String getNameFromNameTest() {
    // Example: a plain wildcard name test returns "*", any other name test returns getName(), an
    // element test returns its element name, and a kind test such as text() returns null.
    String name = null;
    NodeTest nodeTest = getNodeTest();
    if (nodeTest instanceof XTCxqueryNameTest) {
      XTCxqueryNameTest nameTest = (XTCxqueryNameTest) nodeTest;
      if (nameTest.isWildcardTest() && nameTest.getWildcard().isPlainWildcard()) return "*";
      name = ((XTCxqueryNameTest) nodeTest).getName();
    } else if (nodeTest instanceof XTCxqueryElementTest) {
      name = ((XTCxqueryElementTest) nodeTest).getElementName();
    } else {
      return null;
    }
    return name;
  }

  /**
   * Holds at most one child, the name operator when present and otherwise the node test, so a
   * dummy gives an empty list.
   */
  public ArrayList<Matchable> getChildren() throws XQueryException {
    ArrayList<Matchable> children = new ArrayList<Matchable>(1);
    if (documentName != null) {
      children.add(documentName);
    } else if (nodeTest != null) {
      children.add(nodeTest);
    }
    return children;
  }

  public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException {
    // Matching uses equals; when neither child matches, nothing is replaced, yet newChild's parent
    // is still set to this operator.
    if (documentName != null && oldChild.equals(documentName)) {
      documentName = (QgmOperator) newChild;
    } else if (nodeTest != null && oldChild.equals(nodeTest)) {
      nodeTest = (NodeTest) newChild;
    }
    newChild.setParent(this);
  }

  /**
   * Nested elements are indented two spaces per level below the given indent, and each kind prints
   * the projection first when one exists.
   */
  public String toXmlString(String indent) {
    if (isDummyAccessOp()) {
      return indent + "<dummyDocumentAccess/>";
    } else if (accessType == AccessType.DOCUMENT) {
      // The local name shadows the inherited type field only inside this branch.
      String type = isDocument ? "document" : "collection";
      String result = indent + "<access type=\"" + type + "\">\n";
      if (projectionSpec != null) {
        result += projectionSpec.toXmlString(indent + "  ");
      }
      result += indent + "  <documentName>\n";
      result += documentName.toXmlString(indent + "    ") + "\n";
      result += indent + "  </documentName>\n";
      result += indent + "</access>";
      return result;
    } else if (accessType == AccessType.NODE) {
      // The axis is written as its integer constant, not as an axis name as in the dot output.
      String result = indent + "<access type=\"node\" axis=\"" + axis + "\">\n";
      if (projectionSpec != null) {
        result += projectionSpec.toXmlString(indent + "  ");
      }
      // Written as a reference by id rather than as a nested element, since the tuple variable is
      // rendered elsewhere.
      if (correlatedInput != null) {
        result += indent + "  <correlatedInput idref=\"" + correlatedInput.getId() + "\"/>\n";
      }
      result += nodeTest.toXmlString(indent + "  ") + "\n";
      result += indent + "</access>";
      return result;
    } else if (accessType == AccessType.SEQUENCE) {
      // Java string concatenation writes "null" here when no collection has been set.
      String result = indent + "<access type=\"sequence\" refDoc=\"" + collection + "\">\n";
      if (projectionSpec != null) {
        result += projectionSpec.toXmlString(indent + "  ");
      }
      result += nodeTest.toXmlString(indent + "  ") + "\n";
      result += indent + "</access>";
      return result;
    }
    // Reached only when accessType is null and the type string is not "dummy".
    return "";
  }

  /**
   * @throws XQueryException
   * 
   * @see Matchable#getSignature()
   */
  public StringBuilder getSignature() throws XQueryException {
    // Built once per instance and cached in the inherited field, so every caller after the first
    // gets the same builder object.
    if (null != signature) return signature;

    signature = new StringBuilder();
    // Example: a collection access gives "R1C" followed by the name operator's signature, and a
    // node access with axis value 5 whose correlated input sits at position 0 gives "R250"
    // followed by the node test's signature.
    signature.append("R");
    if (accessType == AccessType.DOCUMENT) {
      signature.append("1"); //$NON-NLS-1$
      if (this.isDocument) {
        signature.append("D"); //$NON-NLS-1$
      } else {
        signature.append("C"); //$NON-NLS-1$
      }
      signature.append(this.documentName.getSignature());
    }
    if (accessType == AccessType.NODE) {
      signature.append("2"); //$NON-NLS-1$
      signature.append(axis);
      if (this.correlatedInput != null) {
        signature.append(this.correlatedInput.getInputOperatorPosition());
      }
      signature.append(nodeTest.getSignature());
    }
    if (accessType == AccessType.SEQUENCE) {
      signature.append("3");
      signature.append(nodeTest.getSignature());
    }

    // A dummy gets only "R" plus the projection, since none of the kind branches above applies.
    if (projectionSpec != null) {
      signature.append(projectionSpec.getSignature());
    }

    // predicates are not part of the signature

    return signature;
  }

  /**
   * Emits this operator as a dot cluster and leaves in the context the root node id that the
   * caller links to; edges are collected in the context, not returned in the text.
   */
  public String toDotString(String indent, DotTranslationContext context) {
    String result = indent + "subgraph " + context.getNewClusterId() + "\n";
    result += indent + "{\n";
    result += indent + "fontname=\"" + DotHelper.getDotFontName() + "\";\n";
    result += indent + "fontsize=\"" + DotHelper.getDotFontSize() + "\";\n";
    String childIndent = indent + "  ";

    // Example: with IDs not suppressed and id 7 the cluster label reads "ACCESS  (7)".
    String opId = (DotHelper.getDotSupressIDs() ? "" : (" (" + this.id + ")"));
    result += childIndent + "label=\"ACCESS " + opId + "\";\n";
    // Color index 1 is used only for DOCUMENT, so dummy, node and sequence accesses share index 2.
    if (accessType == AccessType.DOCUMENT)
      result += childIndent + "bgcolor=" + DotColorManager.getColor(this, 1) + ";\n";
    else
      result += childIndent + "bgcolor=" + DotColorManager.getColor(this, 2) + ";\n";
    result += childIndent + "fontcolor=" + DotColorManager.getFontColor(this) + ";\n";

    // Read right after this cluster is opened and before a predicate cluster may be opened, so the
    // correlated-input edge can clip at this operator's own box.
    String thisClusterId = context.getCurrentClusterId();

    String rootCompound = null;
    if (isDummyAccessOp()) {
      String id = context.getNewNodeId();
      result += childIndent + id + "[label=\"DUMMY_ACCESS\"];\n";
      rootCompound = id;
    } else if (accessType == AccessType.DOCUMENT) {
      if (projectionSpec != null) {
        result += projectionSpec.toDotString(childIndent, context);
        // With a projection, the projection's root becomes the entry node and lhead makes edges
        // stop at this cluster's border.
        rootCompound = context.getCurrentRootId() + " [lhead=" + context.getCurrentClusterId() + "]";
      }
      result += documentName.toDotString(childIndent, context);
      // The name operator's output has just set the current root id, which is read at once, before
      // later output changes it.
      String nameId = context.getCurrentRootId();

      String type = isDocument ? "document" : "collection";

      String id = context.getNewNodeId();
      result += childIndent + id + " [label=\"" + type + "\"];\n";
      context.addEdge(id + " -> " + nameId);

      // Without a projection, the document or collection label node is the one the caller links
      // to.
      if (rootCompound == null) rootCompound = id;
    } else if (accessType == AccessType.NODE) {
      if (projectionSpec != null) {
        result += projectionSpec.toDotString(childIndent, context);
        rootCompound = context.getCurrentRootId() + " [lhead=" + context.getCurrentClusterId() + "]";
      }

      if (predicate != null) {
        result += indent + "subgraph " + context.getNewClusterId() + "\n";
        result += indent + "{\n";
        result += indent + "fontname=\"" + DotHelper.getDotFontName() + "\";\n";
        result += indent + "fontsize=\"" + DotHelper.getDotFontSize() + "\";\n";
        result += childIndent + "label=\"PREDICATE\";\n";
        result += childIndent + "bgcolor=" + DotColorManager.getColor("predicate") + ";\n";
        result += childIndent + "fontcolor=" + DotColorManager.getFontColor("predicate") + ";\n";
        result += predicate.toDotString(childIndent + "  ", context);
        result += indent + "}\n";
      }

      result += nodeTest.toDotString(childIndent, context);
      String nameId = context.getCurrentRootId();

      String id = context.getNewNodeId();
      result += childIndent + id + " [label=\"axis:" + XTCxqueryAxisStep.getAxisAsString(axis) + "\"];\n";
      context.addEdge(id + " -> " + nameId);

      if (rootCompound == null) rootCompound = id;

      // A positive mask adds a diamond node labelled with the mask and routes the dotted edge from
      // the tuple variable to it; otherwise the edge goes to the axis node and is clipped at this
      // cluster.
      if (correlatedInputMask > 0) {
        String newId = context.getNewNodeId();
        result += childIndent + newId + " [shape=\"diamond\", label=\"" + correlatedInputMask + "\"];\n";
        context.addEdge("tupvar" + correlatedInput.getId() + " -> " + newId + "[dir=forward,style=dotted]");
      } else {
        context.addEdge("tupvar" + correlatedInput.getId() + " -> " + id + "[dir=forward,style=dotted,lhead=" + thisClusterId + "]");
      }
    } else if (accessType == AccessType.SEQUENCE) {
      if (projectionSpec != null) {
        result += projectionSpec.toDotString(childIndent, context);
        rootCompound = context.getCurrentRootId() + " [lhead=" + context.getCurrentClusterId() + "]";
      }

      if (predicate != null) {
        result += indent + "subgraph " + context.getNewClusterId() + "\n";
        result += indent + "{\n";
        result += indent + "fontname=\"" + DotHelper.getDotFontName() + "\";\n";
        result += indent + "fontsize=\"" + DotHelper.getDotFontSize() + "\";\n";
        result += childIndent + "label=\"PREDICATE\";\n";
        result += childIndent + "bgcolor=" + DotColorManager.getColor("predicate") + ";\n";
        result += predicate.toDotString(childIndent + "  ", context);
        result += indent + "}\n";
      }

      result += nodeTest.toDotString(childIndent, context);
      String nameId = context.getCurrentRootId();

      String label = "sequence";
      if (isAttrSequence) label = "attrSequence";
      String id = context.getNewNodeId();
      result += childIndent + id + " [label=\"" + label + "\"];\n";
      context.addEdge(id + " -> " + nameId);

      // Only with a projection and a dummy node access already recorded in the context is that
      // node linked to this sequence node.
      if (projectionSpec != null && context.getCurrentDummyNodeAccessId() != null) {
        context.addEdge(context.getCurrentDummyNodeAccessId() + " -> " + id);
      }

      if (rootCompound == null) rootCompound = id;
    }

    // Set last, so the caller sees this operator's entry node rather than a root left by a nested
    // child.
    context.setCurrentRootId(rootCompound);
    result += indent + "}";
    return result;
  }

  /**
   * Returns the access type.
   * 
   * @return the access type
   */
  public AccessType getAccessType() {
    return accessType;
  }

  /**
   * Kinds must match first; node accesses then compare node test, axis and correlated input,
   * sequence accesses compare node tests with equals, and every kind must also have equal
   * signature strings.
   */
  @Override
  public boolean isEqual(Matchable operator) throws XQueryException {
    if (!(operator instanceof QgmAccessOp)) {
      return false;
    }
    QgmAccessOp op = (QgmAccessOp) operator;
    boolean comp = this.getAccessType() == op.getAccessType();
    if (!comp) {
      return false;
    }

    if (this.getAccessType() != AccessType.DOCUMENT) {
      if (this.getAccessType() == AccessType.NODE) {
        try {
          comp = comp && nodeTest.isEqual(op.getNodeTest());
        } catch (XQueryException e) {
          // Rethrown wrapped in a new XQueryException of the same type.
          throw new XQueryException(e);
        }
        comp = comp && axis == op.getAxis();
        comp = comp && correlatedInput.isEqual(op.getCorrelatedInput());
      } else if (this.getAccessType() == AccessType.SEQUENCE) {
        comp = comp && nodeTest.equals(op.getNodeTest());
      }
    }
    // For DOCUMENT this is the only comparison, and it covers the document or collection flag and
    // the name operator's signature; predicates take no part, since the signature leaves them out.
    comp = comp && this.getSignature() != null && this.getSignature().toString().equals(op.getSignature().toString());

    return comp;
  }

  /**
   * Returns null until setCollection has supplied a collection.
   */
  public Collection<?> getCollection() {
    if (collection == null) isDocumentAccess();
    return collection;
  }

  /**
   * Has to run before convertToNodeSequenceAccess, which throws while the collection is null.
   */
  public void setCollection(Collection<?> collection) {
    this.collection = collection;
  }

  /**
   * True only after an attribute-axis node access was converted, or on a clone of such an
   * operator.
   */
  public boolean isAttrSequence() {
    return isAttrSequence;
  }
}
