package xtc.server.xmlSvc2.xqueryCompiler.pal.values.node;

import xtc.server.nodeSvc.OperationNotSupportedException;
import xtc.server.taSvc.XTCtransaction;

/**
 * A constructed node that holds only a string: a text node (type 2), a comment (type 4) or a
 * processing instruction (type 5).
 */
public class PalConstructedTextNode extends PalAbstractConstructedNode {

  /** The content of the node. */
  public String value;

  /**
   * The constructor does not check the type. newNode passes only text, comment or
   * processing-instruction types.
   */
  private final byte type;

  /**
   * Builds the node as root of a new fragment.
   * 
   * @param value the content
   * @param type the node type: text, comment or processing instruction
   */
  public PalConstructedTextNode(String value, byte type) {
    this.value = value;
    this.type = type;
    initFragment();
  }

  @Override
  public byte getType() {
    return type;
  }

  /**
   * @return null, these nodes have no name
   */
  @Override
  public String getName(XTCtransaction transaction) {
    return null;
  }

  @Override
  public String getValue(XTCtransaction transaction) {
    return value;
  }

  @Override
  public void setValue(XTCtransaction transaction, String value)
      throws OperationNotSupportedException {
    // The content is replaced in place. An element's string value reads this field directly, so
    // the change shows there too.
    this.value = value;
  }

  /**
   * @return the content
   */
  @Override
  public String toString() {
    return value;
  }
}
