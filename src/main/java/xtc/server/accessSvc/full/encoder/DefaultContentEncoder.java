/*
 * Maps text and attribute nodes of a FullCollection to and from index entries whose key is the
 * node's content and whose value locates the node. encodeKey turns the content into bytes
 * according to keyType, parsing numbers or cutting strings to 64 characters. encodeValue stores
 * the DeweyID, with the DocID in front when the collection has no single locator. decode reverses
 * both: it reads the locator and DeweyID from the value and the content from the key. It then
 * builds a node from them, unless the content may be cut or the node is an attribute, in which
 * case it loads the node from its document.
 */
package xtc.server.accessSvc.full.encoder;

import xtc.driver.DocID;
import xtc.server.accessSvc.full.FullCollection;
import xtc.server.accessSvc.full.FullLocator;
import xtc.server.accessSvc.full.FullNode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCcalc;

public class DefaultContentEncoder implements IndexEncoder<FullNode> {

  private final FullCollection collection;

  /**
   * Chooses how content becomes key bytes and back again; any type other than INTEGER, DOUBLE or
   * LONG is handled as a string.
   */
  private final FieldType keyType;

  public DefaultContentEncoder(final FullCollection collection, final FieldType keyType) {
    this.collection = collection;
    this.keyType = keyType;
  }

  public FullNode decode(final XTCtransaction transaction, final byte[] key, final byte[] value)
      throws DocumentException {
    FullLocator locator = collection.getSingleLocator();
    XTCdeweyID deweyID = null;
    if (locator == null) {
      // Without a single locator the value starts with the DocID, which selects the document and
      // is skipped when the DeweyID is read.
      locator = collection.getLocator(DocID.fromBytes(value, 0));
      deweyID = decodeDeweyID(true, locator.getID(), value);
    } else {
      deweyID = decodeDeweyID(false, locator.getID(), value);
    }
    final String content = decodeContent(key);
    // keys are cut to 64 characters, so such content may be truncated: load the real node; an
    // attribute is loaded as well, since the entry does not hold its name
    if (content.length() == 64 || deweyID.isAttribute()) {
      return locator.getDocumentNode(transaction).getNode(transaction, deweyID);
    } else {
      byte type;
      if (deweyID.isAttribute()) {
        type = XTCnode.NODETYPE_ATTRIBUTE;
      } else {
        type = XTCnode.NODETYPE_TEXT;
      }
      return new FullNode(locator, deweyID, type, null, content, -1);
    }
  }

  private static XTCdeweyID decodeDeweyID(final boolean hasDocID, final DocID docID,
      final byte[] key) {
    if (!hasDocID) {
      return new XTCdeweyID(docID, key);
    }
    final int deweyIDoffset = DocID.getSize();
    final byte[] deweyID = new byte[key.length - deweyIDoffset];
    System.arraycopy(key, deweyIDoffset, deweyID, 0, key.length - deweyIDoffset);
    return new XTCdeweyID(docID, deweyID);
  }

  public byte[] encodeKey(final XTCtransaction transaction, final FullNode node)
      throws DocumentException {
    final String content = node.getValue(transaction);
    switch (keyType) {
      // Numeric types parse the node's value, so a value that is not a valid number makes the
      // parse throw NumberFormatException.
      case INTEGER:
        return XTCcalc.getBytes(Integer.parseInt(content));
      case DOUBLE:
        return XTCcalc.getBytes(Double.parseDouble(content));
      case LONG:
        return XTCcalc.getBytes(Long.parseLong(content));

      default:
        // A 100-character string is keyed by its first 64 characters; decode then sees exactly 64
        // characters and reads the full node back from the document.
        if (content.length() > 64) {
          return XTCcalc.getBytes(content.substring(0, 64));
        } else {
          return XTCcalc.getBytes(content);
        }
    }

  }

  public byte[] encodeValue(final XTCtransaction transaction, final FullNode node)
      throws DocumentException {
    final XTCdeweyID deweyID = node.getDeweyID();
    if (collection.getSingleLocator() != null) return deweyID.toBytes();
    else {
      final int docIDSize = DocID.getSize();
      final byte[] deweyIDBytes = deweyID.toBytes();
      // Layout is DocID.getSize() bytes of DocID at offset 0, then the DeweyID bytes; decode
      // relies on this order.
      final byte[] valueBytes = new byte[deweyIDBytes.length+docIDSize];
      deweyID.getDocID().toBytes(valueBytes, 0);
      System.arraycopy(deweyIDBytes, 0, valueBytes, docIDSize, deweyIDBytes.length);
      return valueBytes;
    }
  }

  /**
   * Takes all but the last 8 bytes of the value as the DeweyID, unlike the private overload, which
   * strips a leading DocID.
   */
  protected static XTCdeweyID decodeDeweyID(final DocID docID, final byte[] value) {
    final int deweyIDLength = value.length-8;
    final byte[] deweyIDBytes = new byte[deweyIDLength];
    System.arraycopy(value, 0, deweyIDBytes, 0, deweyIDLength);
    return new XTCdeweyID(docID, deweyIDBytes);
  }

  private String decodeContent(final byte[] key) {
    switch (keyType) {
      case INTEGER:
        return Integer.toString(XTCcalc.getInt(key));
      case DOUBLE:
        return Double.toString(XTCcalc.getDouble(key));
      case LONG:
        return Long.toString(XTCcalc.getLong(key));
      default:
        return XTCcalc.getString(key);
    }
  }

  public FieldType getValueType() {
    // Matches the value layout of encodeValue: DEWEYID for bare DeweyIDs, FULLDEWEYID when a DocID
    // is put in front.
    return collection.getSingleLocator() != null ? FieldType.DEWEYID : FieldType.FULLDEWEYID;
  }

  public FieldType getKeyType() {
    return keyType;
  }

  public int getUnitID() {
    return collection.getID().value();
  }

  public static String valueToString(final byte[] value) {
     // Reads the bytes as a DeweyID with no DocID.
     return new StringBuilder(new XTCdeweyID(null, value).toString()).toString();
  }

  public static String collectionValueToString(final byte[] value) {
    return null;
  }

  public boolean sortKey() {
    return true;
  }

  public boolean sortValue() {
    return false;
  }

}
