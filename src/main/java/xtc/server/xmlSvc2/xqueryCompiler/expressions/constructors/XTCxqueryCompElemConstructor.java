/*
 * Represents an XQuery computed element constructor as a tree node, in one of two forms: a fixed
 * name with an optional content expression, or a name expression followed by a content expression.
 * Parsed children live in expr1/expr2 until translateToQgm turns them into qgmExpr1/qgmExpr2 and
 * sets translatedToQgm. That flag decides which pair toString, getChildren and replaceChild work
 * on. At run time evaluate resolves the name and content from the QGM operators, creates a
 * PalConstructedElementNode and fills it through addContent or addSequence. Those two methods
 * require that every attribute comes before any other content.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import java.util.ArrayList;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.OperationNotSupportedException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalConstructedElementNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Computed element constructor.
 */
public class XTCxqueryCompElemConstructor
  extends XTCxqueryAbstractExpression 
  implements XTCxqueryExpression
{
  /**
   * Fixed element name. When null the element uses the dynamic form: the first child computes the
   * name and the second child supplies the content.
   */
  private String qname;
  /**
   * In the named form this is the content expression. In the dynamic form it is the name
   * expression, and expr2 holds the content.
   */
  private XTCxqueryExpression expr1;
  private XTCxqueryExpression expr2;
  private QgmOperator qgmExpr1;
  private QgmOperator qgmExpr2;

  /**
   * <b>(1)</b>: 
   * Computed expression constructor for an element node with an explicit name.
   *
   */
  public XTCxqueryCompElemConstructor(String qname, 
                                      XTCxqueryExpression expr1)
  {
    this.qname = qname;

    // The content may be null, which gives an empty element. A non-null child is reparented so
    // that tree walks over getChildren lead back to this node.
    if (expr1 != null)
      expr1.setParent(this);
    this.expr1 = expr1;

    // The named form never has a second child. toString and getChildren rely on expr2 being null
    // to tell the two forms apart.
    expr2 = null;
  }
 
  /**
   * <b>(2)</b>: 
   * Computed expression constructor for an element node with a dynamic name.
   *
   */
  public XTCxqueryCompElemConstructor(XTCxqueryExpression expr1, 
                                      XTCxqueryExpression expr2)
  {
    qname = null;

    if (expr1 != null)
      expr1.setParent(this);
    this.expr1 = expr1;

    if (expr2 != null)
      expr2.setParent(this);
    this.expr2 = expr2;

  }
 
  /**
   * <b>(1)</b>: 
   * Computed expression constructor for an element node with an explicit name.
   *
   */
  public XTCxqueryCompElemConstructor(String qname, 
                                      QgmOperator qgmExpr1)
  {
    // These two constructors receive operators that are already translated, so the node starts in
    // the QGM phase. clone creates its copies through them.
    translatedToQgm = true;
    this.qname = qname;

    if (qgmExpr1 != null)
      qgmExpr1.setParent(this);
    this.qgmExpr1 = qgmExpr1;

    qgmExpr2 = null;
  }
 
  /**
   * <b>(2)</b>: 
   * Computed expression constructor for an element node with a dynamic name.
   *
   */
  public XTCxqueryCompElemConstructor(QgmOperator qgmExpr1, 
                                      QgmOperator qgmExpr2)
  {
    translatedToQgm = true;
    qname = null;

    if (qgmExpr1 != null)
      qgmExpr1.setParent(this);
    this.qgmExpr1 = qgmExpr1;

    if (qgmExpr2 != null)
      qgmExpr2.setParent(this);
    this.qgmExpr2 = qgmExpr2;

  }

  /**
   * Structurally clones this object and its subtree.
   *
   *
   * @return The clone. 
   *
   */
  public Matchable clone(CloningContext context,
                         boolean shallow) throws XQueryException
  {
    // Only the QGM operators are copied, so a clone is always in the translated state. The form is
    // chosen by qname. The dynamic form clones the name operator without a null check, so it
    // expects that operator to exist.
    if (qname != null)
      return new XTCxqueryCompElemConstructor(qname,
                                           qgmExpr1 == null ? null : (QgmOperator)qgmExpr1.clone(context, shallow));
    else
      return new XTCxqueryCompElemConstructor((QgmOperator)qgmExpr1.clone(context, shallow),
                                           qgmExpr2 == null ? null : (QgmOperator)qgmExpr2.clone(context, shallow));
  } 


  /**
   * @see <code>XTCxqueryExpression#normalize(XTCxqueryContext)</code>
   *
   * @return This object. 
   *
   */
  public XTCxqueryExpression normalize(XTCxqueryContext context)
    throws XQueryException
  {
    if (expr1 != null)
    {
      // normalize may return a different expression object, so the result replaces the field and
      // its parent link is set again.
      expr1 = expr1.normalize(context);      
      expr1.setParent(this);
    }

    if (expr2 != null)
    {
      expr2 = expr2.normalize(context);      
      expr2.setParent(this);
    }

    return this;
  }

  /**
   * @see <code>XTCxqueryExpression#getStaticType(XTCxqueryContext)</code>
   *
   * @return The static type. 
   *
   */
  public XTCxqueryType getStaticType(XTCxqueryContext context)
    throws XQueryException
  {
    // In the named form, typing the content only serves to check it; its type is discarded. The
    // dynamic form additionally requires the name expression to pass isItemType(10), and otherwise
    // raises a static error.
    if (qname != null)
    {
      if (expr1 != null)
        expr1.getStaticType(context);
    }
    else // qname == null
    {
      XTCxqueryType type = expr1.getStaticType(context);
      if (!type.isItemType(10))
        throw new XQueryException("Static error: The static type of the name "
          +"expression in a computed element constructor has to be string."+
          " Found "+type.toString()+ ".");

      if (expr2 != null)
        expr2.getStaticType(context);
    }

    // The result type is the same item type whatever the name or content turns out to be.
    return new XTCxqueryItemType(3);
  }

  // Create Sequence from PalTupleSequence and add it to the element
  private void addSequence(XTCtransaction transaction, PalConstructedElementNode element,
                 PalTupleSequence sequence) throws DocumentException {
    // seenNode is carried through addContent across the whole sequence, so attribute ordering is
    // checked sequence-wide. atomic records whether the previous tuple was atomic. For example,
    // (1, 2, <b/>, 3) yields the text "1", then " ", then "2", then <b/>, then "3". The space
    // appears only between the two adjacent atomics.
    boolean seenNode = false;
    boolean atomic = false;
    
    for (PalTuple tuple : sequence) {
    	// Adjacent atomic values are separated by one space
    	if (atomic && tuple instanceof PalAtomic)
    		element.append(transaction, XTCnode.NODETYPE_TEXT, " ");
    	seenNode = addContent(transaction, element, seenNode, tuple);
    	atomic = tuple instanceof PalAtomic;
    }
  }

  // Add a single item to the content of the element
  private boolean addContent(XTCtransaction transaction, PalConstructedElementNode element,
                 boolean seenNode, PalTuple tuple) throws DocumentException,
                 OperationNotSupportedException
  {
	  // Returns the updated seenNode flag. An attribute is attached with setAttribute and is
	  // accepted only while seenNode is false. Any other node, or an atomic value, is appended and
	  // sets the flag. For example, (attr a, <b/>, attr c) sets a, appends b, then fails with
	  // XQTY0024 on c.
	  if (tuple instanceof PalNode) {
		 
		  PalNode<?> node = (PalNode<?>)tuple;
		  
		  if (node.getType() == XTCnode.NODETYPE_ATTRIBUTE) {
			  
			  // Node is an attribute. If a non-attribute have been
			  // already added to the element then this will raise
			  // error err:XQTY0024
			  if (seenNode)
				  throw new DocumentException("err:XQTY0024: Content sequence contains attribute " +
						  					  "following a non-attribute node.");
			  
			  // Everything ok!
			  element.setAttribute(transaction, node);
		  }
		  else {
			  element.append(transaction, node);
			  seenNode = true;
		  }
	  } 
	  else if (tuple instanceof PalAtomic) {
		  
		  // Append the atomic value as a text node
		  element.append(transaction, XTCnode.NODETYPE_TEXT, tuple.toString());
		  // Atomic text counts as non-attribute content, so an attribute that follows an atomic
		  // value is rejected as well.
		  seenNode = true;
	  }
	  else // Everything should be either a Node or an Atomic Value!
		  throw new DocumentException(
				  	"XTCxqueryCompElemConstructor [addContent] Could not add " +
				  	"content of type " + tuple.getClass().getSimpleName() + " " + tuple);
	  
	  return seenNode;
  }
  
	/**
	 * Evaluates the child operators against the current tuple. A ClassCastException from the casts
	 * to PalExpression is reported as an XQueryException.
	 */
	public PalItem evaluate(XTCxqueryContext context, 
			PalTuple tuple) throws XQueryException
	{
		PalItem content = null;
		String	name = null;

		try {
			if (qname != null) {
				name = qname;
				if (qgmExpr1 != null)
					content = ((PalExpression)qgmExpr1).evaluate(context, tuple);
			}
			else {
				// In the dynamic form the evaluated name item is converted with toString. It must
				// pass checkQname before any content is evaluated.
				name = ((PalExpression)qgmExpr1).evaluate(context, tuple).toString();

				if (!checkQname(name))
					throw new XQueryException("XTCxqueryCompElemConstructor [evaluate] '" 
							+ name + "' is not a valid QName.");
				
				if (qgmExpr2 != null)
					content = ((PalExpression)qgmExpr2).evaluate(context, tuple);
			}
		} catch (ClassCastException ex) {
			ex.printStackTrace();
			throw new XQueryException("XTCxqueryCompElemConstructor [evaluate]" +
					" could not cast input expression to PalExpression");
		}
		
		// Create new element and add content to it
		PalConstructedElementNode element = new PalConstructedElementNode(name);
		XTCtransaction transaction = context.getTransaction();

		try {
			// A single item goes straight to addContent with seenNode false. A tuple sequence goes
			// through addSequence so that atomics are separated by spaces. Null content leaves the
			// element empty.
			if (content != null)
				if (!(content instanceof PalTupleSequence))
					addContent(transaction, element, false, content);
				else
					addSequence(transaction, element, (PalTupleSequence)content);			
		} 
		catch (DocumentException e) {
			// Document errors raised while building the element, including XQTY0024, reach the
			// caller as XQueryException.
			throw new XQueryException(e);
		}

		return element;
	}


  /**
   * Prints this opertor. 
   *
   *
   * @return <code>String</code> representation.
   *
   */
  public String toString()
  {
    String result;

    // Before translation the parsed children are printed, and afterwards the QGM operators. The
    // dynamic form prints no name, only the two braced children in order: name, then content.
    if (!translatedToQgm)
    {
      result = "element ";

      if (expr1 == null && expr2 == null)
        result += qname + " {}";
      else if (expr2 == null)
        result += qname + " {"
          + expr1.toString()
          + "}";
      else
        result += " {"
          + expr1.toString()
          + "}"
          + " {"
          + expr2.toString()
          + "}";

      result += "\n";

      return result;
    }
    else
    {
      result = "element ";

      if (qgmExpr1 == null && qgmExpr2 == null)
        result += qname + " {}";
      else if (qgmExpr2 == null)
        result += qname + " {"
          + qgmExpr1.toString()
          + "}";
      else
        result += " {"
          + qgmExpr1.toString()
          + "}"
          + " {"
          + qgmExpr2.toString()
          + "}";

      result += "\n";

      return result;
    }
  }

  /**
   * @see <code>XTCxqueryExpressionComposite#getChildren()</code>
   *
   *
   * @return The children. 
   *
   */
  public ArrayList<Matchable> getChildren() throws XQueryException
  {
    ArrayList<Matchable> children = new ArrayList<Matchable>();

    // Only the children of the current phase are returned. This keeps rule-engine traversal
    // consistent with whichever pair evaluate or normalize uses.
    if (!translatedToQgm)
    {
      if (expr1 != null)
        children.add(expr1);
      if (expr2 != null)
        children.add(expr2);

      return children;
    }
    else
    {
      if (qgmExpr1 != null)
        children.add(qgmExpr1);
      if (qgmExpr2 != null)
        children.add(qgmExpr2);

      return children;
    }
  }

  /**
   * Replaces a child. 
   *
   *
   * @param oldChild The child to replace. If <code>null</code>, 
   *  no child is replaced.
   * @param newChild The replacement child.     
   *
   */
  public void replaceChild(Matchable oldChild, 
                           Matchable newChild)
    throws XQueryException
  {
    // The new child is parented before any match is tried. If oldChild is null or matches neither
    // slot, nothing is replaced, but newChild still points to this node. The first slot is checked
    // first, so it wins if both are equal.
    newChild.setParent(this);

    if (!translatedToQgm)
    {
      if (oldChild != null && 
          oldChild.equals(expr1))
        expr1 = (XTCxqueryExpression)newChild;
      else if (oldChild != null && 
               oldChild.equals(expr2))
        expr2 = (XTCxqueryExpression)newChild;
    }
    else
    {
      if (oldChild != null && 
          oldChild.equals(qgmExpr1))
        qgmExpr1 = (QgmOperator)newChild;
      else if (oldChild != null && 
               oldChild.equals(qgmExpr2))
        qgmExpr2 = (QgmOperator)newChild;
    }
  }

  /**
   * Translates this constructor and its subexpressions to QGM.
   *
   * @return The QGM node.
   *
   */
  public QgmOperator translateToQgm(QgmTranslationContext context,
                                    QgmOperator housingOperator)
    throws XQueryException
  {
    // Without a housing operator, a fresh QgmSelectOp hosts the translation. This node is then
    // registered as that operator's output expression, and the operator is returned instead of
    // this node.
    boolean housingOperatorWasNull = false;
    if (housingOperator == null)
    {
      housingOperator = new QgmSelectOp(context);
      housingOperatorWasNull = true;
    }

    // Children are translated under the LET quantifier, and the caller's quantifier is restored
    // afterwards. This way bindings the children create are let-style, and surrounding translation
    // is unaffected.
    QgmTupleVariable.Quantifier quantifierMemento = context.getQuantifier();
    context.setQuantifier(QgmTupleVariable.Quantifier.LET);

    if (expr1 != null)
    {
      qgmExpr1 = expr1.translateToQgm(context, housingOperator);
      qgmExpr1.setParent(this);
    }

    if (expr2 != null)
    {
      qgmExpr2 = expr2.translateToQgm(context, housingOperator);
      qgmExpr2.setParent(this);
    }

    // From here on, every phase-dependent method uses the QGM fields.
    translatedToQgm = true;

    context.setQuantifier(quantifierMemento);

    if (housingOperatorWasNull)
    {
      QgmProjectionSpecification projSpec = 
        housingOperator.createAndGetProjectionSpecification();
      projSpec.addOutputExpression(this);

      return housingOperator;
    }
    else
      return this;
  }

  /**
   * Prints this opertor as XML string.
   *
   *
   * @param indent Used for formatting.
   * @return <code>String</code> representation.
   *
   */
  public String toXmlString(String indent)
  {
    String result = "";

    // Reads only the QGM operators, so it is meaningful after translation. The named form emits
    // the name as an attribute. The dynamic form emits the name operator inside an elemName
    // element.
    if (qname != null)
    {
      result += indent + "<elementConstructor " + 
        "elemName=\"" + qname + "\">\n";
      result += indent + "  <content>\n";
      result += qgmExpr1.toXmlString(indent + "    ");
      result += "\n";
      result += indent + "  </content>\n";
      result += indent + "</elementConstructor>";
    }
    else
    {
      result += indent + "<elementConstructor" + ">\n";
      result += indent + "  <elemName>\n";
      result += qgmExpr1.toXmlString(indent + "    ");
      result += "\n";
      result += indent + "  </elemName>\n";
      result += indent + "  <content>\n";
      result += qgmExpr2.toXmlString(indent + "    ");
      result += "\n";
      result += indent + "  </content>\n";
      result += indent + "</elementConstructor>";
    }

    return result;
  }

  /**
   * Gets the signature of the QGM subtree represented by this
   * operator.
   *
   *
   * @return Signature of this operation's QGM subtree.
   *
   */
  public StringBuilder getSignature() throws XQueryException
  {
    // The signature is cached in the inherited field, and later calls return the same builder. For
    // a named constructor "a" whose content signature is "x", the result is "eax". The dynamic
    // form concatenates the name and content signatures after "e".
    if (signature != null)
      return signature;

    signature = new StringBuilder();
    signature.append("e");
    if (qname != null)
    {
      signature.append(qname);
      signature.append(qgmExpr1.getSignature());
    }
    else
    {
      signature.append(qgmExpr1.getSignature());
      signature.append(qgmExpr2.getSignature());
    }

    return signature;
  }  

  /**
   * Prints this operator and its subtree in DOT format.
   */
  public String toDotString(String indent,
                            DotTranslationContext context)
  {
    String result = "";

    // Each child is printed first, which leaves its id as the context's current root. This node
    // then takes a new id, adds an edge to that child and becomes the current root itself, so its
    // own parent can link to it.
    if (qname != null)
    {
      result += qgmExpr1.toDotString(indent, context);
      result += "\n";

      String childNodeId = context.getCurrentRootId();
      String thisNodeId = context.getNewNodeId();
      result += indent + thisNodeId +
        " [shape=hexagon,label=\"<" + qname + "/>\"];\n";
      context.addEdge(thisNodeId + " -> " + childNodeId);
      context.setCurrentRootId(thisNodeId);
    }
    else
    {
      result += qgmExpr1.toDotString(indent, context);
      result += "\n";

      // The name child's id must be captured here, because printing the content child overwrites
      // the current root.
      String nameChildNodeId = context.getCurrentRootId();

      result += qgmExpr2.toDotString(indent, context);
      result += "\n";

      String contentChildNodeId = context.getCurrentRootId();

      String thisNodeId = context.getNewNodeId();
      result += indent + thisNodeId +
        " [shape=hexagon,label=\"</>\"];\n";
      context.addEdge(thisNodeId + " -> " + nameChildNodeId + " [label=\"name\"]");
      context.addEdge(thisNodeId + " -> " + contentChildNodeId + " [label=\"content\"]");
      context.setCurrentRootId(thisNodeId);
    }

    return result;
  }  

  /**
   * Indicates whether this operation is equivalent to a given operation. 
   *
   *
   * @param abstractOp The operation in question.
   *
   * @return <code>true</code> if this operation represents the same
   * operation as <code>abstractOp</code>. 
   *
   */
  public boolean isEqual(Matchable abstractOp)
    throws XQueryException
  {
    // Equivalence is delegated to the inherited equals, so the children are not compared here.
    return super.equals(abstractOp);
  }
}
