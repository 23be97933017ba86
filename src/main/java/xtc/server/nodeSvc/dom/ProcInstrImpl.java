/*
 * Represents a DOM processing instruction as a CharacterDataImpl node: name and value go to the
 * shared node fields, the type is PROCESSING_INSTRUCTION_NODE, and each Text method declared here
 * throws RuntimeException.
 */
package xtc.server.nodeSvc.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import xtc.server.nodeSvc.XTCdeweyID;

public class ProcInstrImpl extends CharacterDataImpl implements Text {
  /**
   * Package-private constructor; code outside this package cannot create it.
   */
  ProcInstrImpl(Document document, Node parent, XTCdeweyID deweyID,
      String name, String value) {
    super(document, parent, deweyID, Node.PROCESSING_INSTRUCTION_NODE, name,
        value);
  }

  @Override
  public String getWholeText() {
    throw new RuntimeException();
  }

  @Override
  public boolean isElementContentWhitespace() {
    throw new RuntimeException();
  }

  @Override
  public Text replaceWholeText(String content) throws DOMException {
    throw new RuntimeException();
  }

  @Override
  public Text splitText(int offset) throws DOMException {
    throw new RuntimeException();
  }
}
