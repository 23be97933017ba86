package xtc.server.nodeSvc;

import java.io.Serializable;

import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * <p>
 * Interface to specify a node of a document as needed by PAL.
 */
public interface XTCnode<E extends XTCnode<E>> extends PalNode<E>, Serializable {
  /** Constant for an element node. */
  public static final byte NODETYPE_ELEMENT = 0x00;

  /** Constant for an attribute node. */
  public static final byte NODETYPE_ATTRIBUTE = 0x01;

  /** Constant for a text node. */
  public static final byte NODETYPE_TEXT = 0x02;

  /** Constant for a document node. */
  public static final byte NODETYPE_DOCUMENT = 0x03;

  /** Constant for a comment node. */
  public static final byte NODETYPE_COMMENT = 0x04;

  /** Constant for a processing instruction node. */
  public static final byte NODETYPE_PROC_INSTR = 0x05;

  /**
   * The vocabulary ID to be used to indicate a wildcard.
   */
  public static final int VOCID_WILDCARD = -2;

  /**
   * The vocabulary ID to be used to indicate that there is no such
   * vocID in the vocabulary
   */
  public static final int VOCID_NONE = -1;
  
  /**
   * Gets the vocabulary ID of the node.
   * 
   * @return The vocabulary ID of the node.
   */
  int getVocID();
}
