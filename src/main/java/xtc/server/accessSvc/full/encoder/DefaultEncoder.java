/*
 * Maps element nodes of a FullCollection to index entries whose key is the node's DeweyID and
 * whose value is empty. encodeKey puts the DocID in front when the collection has no single
 * locator, and decode and getKeyType follow the same choice. decode rebuilds an element node from
 * the key alone, giving it the name and vocID fixed at construction, so one encoder instance
 * serves one element name.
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

public class DefaultEncoder implements IndexEncoder<FullNode> {

  /**
   * Shared zero-length array returned for every value, which getValueType reports as NULL.
   */
  private static final byte[] DUMMY_VALUE = new byte[0];
  private final FullCollection collection;

  private final String name;

  private final int vocID;

  public DefaultEncoder(final FullCollection collection, final String name, final int vocID) {
    this.collection = collection;
    this.name = name;
    this.vocID = vocID;
  }

  public FullNode decode(final XTCtransaction transaction, final byte[] key, final byte[] value)
      throws DocumentException {
    FullLocator locator = collection.getSingleLocator();
    XTCdeweyID deweyID = null;
    // the DeweyID is the key (after the DocID in collections of documents)
    if (locator == null) {
      locator = collection.getLocator(DocID.fromBytes(key, 0));
      deweyID = decodeDeweyID(true, locator.getID(), key);
    } else {
      deweyID = decodeDeweyID(false, locator.getID(), key);
    }
    // An element with no value; the node is not read from the document.
    return new FullNode(locator, deweyID, XTCnode.NODETYPE_ELEMENT, name, null, vocID);
  }

  private static XTCdeweyID decodeDeweyID(final boolean hasDocID, final DocID docID,
      final byte[] key) {
    if (!hasDocID) {
      return new XTCdeweyID(docID, key);
    }
    // With a DocID prefix, the first DocID.getSize() bytes are skipped and the rest is copied out
    // as the DeweyID; the DocID itself comes from the locator.
    final int deweyIDoffset = DocID.getSize();
    final byte[] deweyID = new byte[key.length - deweyIDoffset];
    System.arraycopy(key, deweyIDoffset, deweyID, 0, key.length - deweyIDoffset);
    return new XTCdeweyID(docID, deweyID);
  }

  public byte[] encodeKey(final XTCtransaction transaction, final FullNode node)
      throws DocumentException {
    final XTCdeweyID deweyID = node.getDeweyID();
    // The layout depends on the collection's single locator at call time, so keys are written and
    // read the same way only while that state is unchanged.
    if (collection.getSingleLocator() != null) return deweyID.toBytes();
    else {
      final int docIDSize = DocID.getSize();
      final byte[] deweyIDBytes = deweyID.toBytes();
      final byte[] valueBytes = new byte[deweyIDBytes.length+docIDSize];
      deweyID.getDocID().toBytes(valueBytes, 0);
      System.arraycopy(deweyIDBytes, 0, valueBytes, docIDSize, deweyIDBytes.length);
      return valueBytes;
    }
  }

  public byte[] encodeValue(final XTCtransaction transaction, final FullNode node)
      throws DocumentException {
    return DUMMY_VALUE;
  }

  public FieldType getKeyType() {
    return collection.getSingleLocator() != null ? FieldType.DEWEYID : FieldType.FULLDEWEYID;
  }

  public FieldType getValueType() {
    return FieldType.NULL;
  }

  public int getUnitID() {
    return collection.getID().value();
  }

  public boolean sortKey() {
    return false;
  }

  public boolean sortValue() {
    return false;
  }

}
