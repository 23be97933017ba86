package xtc.server.nodeSvc.dom;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import xtc.server.nodeSvc.XTCdeweyID;

public class CharacterDataImpl extends NodeImpl implements CharacterData {
  public CharacterDataImpl(Document document, Node parent, XTCdeweyID deweyID,
      short type, String name, String value) {
    super(document, parent, deweyID, type, name, value);
  }

  @Override
  public void appendData(String arg) throws DOMException {
    // If there is no value assign arg
    if (this.value == null) {
      // A null arg never changes the value, so appending never produces the text "null".
      this.value = arg;
      // else if arg not null concatenate
    } else {
      if (arg != null) {
        this.value = this.value + arg;
      }
    }
  }

  @Override
  public void deleteData(int offset, int count) throws DOMException {
    // A null value throws INDEX_SIZE_ERR. A count reaching past the end deletes to the end.
    // An offset past the end fails in substring instead.
    // Example: "abcd" with offset 1 and count 2 becomes "ad".
    if (this.value != null) {
      // remove count characters starting at offset
      int end = count > this.value.length() - offset ? this.value.length() : offset + count;
      this.value = this.value.substring(0, offset)
          + this.value.substring(end);
    } else {
      throw new DOMException(DOMException.INDEX_SIZE_ERR, null);
    }
  }

  @Override
  public String getData() throws DOMException {
    return value;
  }

  /**
   * The number of 16-bit units that are available through the data and the
   * substringData methods below. This may have the value zero, i.e., CharData
   * nodes may be empty.
   */
  @Override
  public int getLength() {
    // A value cleared with setData(null) reads as length 0.
    return value != null ? value.length() : 0;
  }

  @Override
  public void insertData(int offset, String arg) throws DOMException {
    throw new RuntimeException();
  }

  @Override
  public void replaceData(int offset, int count, String arg)
      throws DOMException {
    throw new RuntimeException();
  }

  @Override
  public void setData(String data) throws DOMException {
    value = data;
  }

  @Override
  public String substringData(int offset, int count) throws DOMException {
    throw new RuntimeException();
  }
}
