/*
 * Represents a DOM text node: content lives in the inherited value, is edited through
 * CharacterDataImpl, and the four Text methods declared here throw RuntimeException.
 */
package xtc.server.nodeSvc.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import xtc.server.nodeSvc.XTCdeweyID;

public class TextImpl extends CharacterDataImpl implements Text {
  TextImpl(Document document, Node parent, XTCdeweyID deweyID, String name,
      String value) {
    super(document, parent, deweyID, Node.TEXT_NODE, name, value);
  }

  @Override
  public String getWholeText() {
    // Throws on any call; read this node's own content with getData instead.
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
