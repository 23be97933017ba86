/*
 * Declares the callbacks an index builder receives while a document is walked: startElement and
 * endElement bracket each element, and attribute values and text content arrive with the node's
 * DeweyID. Each builder also exposes the SingleIdxDefinition it was created from. The nested enums
 * name the index kinds and the two clustering choices.
 */
package xtc.server.accessSvc.idxMgr.idxBuilders;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;

public interface IndexBuilder {

  public static enum TYPE {
    PATH,
    CAS,
    FLUX,
    ELEMENT,
    CONTENT,
    PATHSYNOPSIS,
    COMPRESSIONDICTIONARY, 
    STATISTICS,
    DOCUMENT
  }

  public static enum Clustering {
    SPLID(0), PCR(1);

    private static Clustering[] mapping = values();
    public final int ID;

    private Clustering(int temp) {
      ID = temp;
    }

    /**
     * Uses the ID directly as an array index, which works because values() lists constants in
     * declaration order and the IDs match that order. For example, fromId(1) returns PCR, while -1
     * or 2 throws a RuntimeException.
     */
    public static Clustering fromId(int id) {
      if (id < 0 || id >= mapping.length) {
        throw new RuntimeException(String.format(
            "There is no key type with id %s", id));
      }

      return mapping[id];
    }

  }

  public abstract void finalizeIndexBuilder() throws DocumentException;

  /**
   * Adds an element vocID to a key in the index.
   */
  public abstract void startElement(int vocID, XTCdeweyID splid)
      throws DocumentException;

  /**
   * Marks the end of the current element.
   */
  public abstract void endElement() throws DocumentException;

  /**
   * Adds an attribute value to key in the index.
   */
  public abstract void attribute(int vocID, XTCdeweyID splid, String value)
      throws DocumentException;

  public abstract void characters(String nodeContent, XTCdeweyID splid)
      throws DocumentException;

  public abstract SingleIdxDefinition getDefinition();

  public abstract String toString();

}
