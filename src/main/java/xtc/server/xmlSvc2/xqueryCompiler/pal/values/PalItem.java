package xtc.server.xmlSvc2.xqueryCompiler.pal.values;

/**
 * Interface for a single XML node or value.
 */
public interface PalItem extends PalTuple {
  /**
   * Compares this item to other
   * @param other
   * @return an integer <0 if this < other, 0 if this=other or
   * a value >0 if this> other.
   */
  public int compareTo(PalItem other) throws PalException;

}
