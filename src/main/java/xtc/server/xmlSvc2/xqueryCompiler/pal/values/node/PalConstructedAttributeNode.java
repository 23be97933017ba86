package xtc.server.xmlSvc2.xqueryCompiler.pal.values.node;

import xtc.server.nodeSvc.OperationNotSupportedException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;

/**
 * A constructed attribute node, built by an attribute constructor or added to a constructed
 * element.
 */
public class PalConstructedAttributeNode extends PalAbstractConstructedNode {

  private String name;

  private String value;

  /**
   * Builds the attribute as root of a new fragment.
   */
  public PalConstructedAttributeNode(String name, String value) {
    // The name and value are plain strings; this class does not check them.
    this.name = name;
    this.value = value;
    initFragment();
  }

  @Override
  public byte getType() {
    return XTCnode.NODETYPE_ATTRIBUTE;
  }

  @Override
  public String getName(XTCtransaction transaction) {
    return name;
  }

  @Override
  public void setName(XTCtransaction transaction, String name)
      throws OperationNotSupportedException {
    // The name is replaced in place and the DeweyID is left alone. This class never throws the
    // declared exception.
    this.name = name;
  }

  @Override
  public String getValue(XTCtransaction transaction) {
    return value;
  }

  @Override
  public void setValue(XTCtransaction transaction, String value)
      throws OperationNotSupportedException {
    this.value = value;
  }

  /**
   * @return the value
   */
  @Override
  public String toString() {
    // String conversion yields the value alone, without the name.
    return value;
  }
}
