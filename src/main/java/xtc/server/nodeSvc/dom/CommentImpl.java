/*
 * Represents a DOM comment node: it reuses the string storage and editing of CharacterDataImpl,
 * reports Node.COMMENT_NODE, and throws RuntimeException for each Text method it declares.
 */
package xtc.server.nodeSvc.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import xtc.server.nodeSvc.XTCdeweyID;

public class CommentImpl extends CharacterDataImpl implements Text {
  /**
   * Package-private, so only code in this package constructs these nodes.
   */
  CommentImpl(Document document, Node parent, XTCdeweyID deweyID, String name,
      String value) {
    super(document, parent, deweyID, Node.COMMENT_NODE, name, value);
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
