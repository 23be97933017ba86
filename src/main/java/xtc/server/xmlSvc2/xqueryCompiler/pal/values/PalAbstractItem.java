/*
 * Lets a single item act as a tuple of size one, so tuple operations work on items without
 * wrapping them first. Reads accept position 0 only. Any operation that grows or changes the tuple
 * builds a new PalTupleImpl, and subclasses supply booleanValue and compareTo.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values;

/**
 * Abstract class representing a single item of a tuple.
 */
public abstract class PalAbstractItem implements PalItem {

  public PalTuple addItemToTuple(PalItem item) {
    PalItem[] tupleContent = new PalItem[2];
    tupleContent[0] = this;
    tupleContent[1] = item;
    return new PalTupleImpl(tupleContent);
  }

  public PalTuple addItemToTuple(PalTuple tuple, int startIndex) throws PalException {

    // Only appending right after the single field is allowed. extend makes an array of 1 + n slots
    // with this item at 0, and the tuple's items go into slots 1 to n, so a two-field tuple gives
    // a result of size 3.
    if (startIndex == 1) {
      PalTuple result = this.extend(tuple.tupleSize());
      return result.addItemToTuple(tuple, startIndex);
    }
    else {
      throw new PalException (
          "PalAbstractItem [add] may not be called on a singleton tuple with a starting index != 1");
    }
  }

  public PalTuple extend(int size) {
    PalItem[] tupleContent = new PalItem[1 + size];
    tupleContent[0] = this;
    return new PalTupleImpl(tupleContent, 0);
  }

  public PalTuple copy() throws PalException {
    PalItem[] tupleContent = new PalItem[1];
    tupleContent[0] = this;
    // The result is a PalTupleImpl holding this item, not the item itself.
    return (new PalTupleImpl(tupleContent)).copy();
  }

  public PalItem getTupleItemAtPos(int position) throws PalException {

    if (position < 1 && position >= 0) {
      return this;
    }
    throw new PalException("PalAbstractItem [getItemAtPos] cannot access position " +
        position);
  }

  public PalTuple setTupleItemAtPos(int position, PalItem item) throws PalException {
    if (position != 0) {
      throw new PalException("Could not add an item to position " + position);
    }
    // The new tuple holds only the given item; this item is not part of the result.
    return (new PalTupleImpl(1).addItemToTuple(item));
  }

  public PalTuple project(int[] positions) throws PalException {
    return this;
  }

  public abstract boolean booleanValue() throws PalException;

  public boolean isEmptySequence() throws PalException {
    return false;
  }

  public int tupleSize() {
    return 1;
  }

  public boolean isSingletonTuple() {
    return true;
  }

  public PalTuple removeLastField() throws PalException {
    throw new PalException("Cannot remove last field from tuple of size 1");
  }

  public PalItem getSingletonItemFromTuple() throws PalException {
    return this;
  }

  public abstract int compareTo(PalItem other) throws PalException;


}
