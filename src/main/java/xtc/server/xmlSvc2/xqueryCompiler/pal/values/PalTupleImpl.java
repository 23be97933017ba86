/*
 * Stores a tuple's fields in a growable array whose capacity may exceed the number of fields. pos
 * is the index of the last filled slot, so tupleSize is pos + 1 and -1 means no fields. Appending
 * methods change this tuple in place and return it, growing the array through extend when full,
 * while copy and project build new tuples. Singleton tuples hand booleanValue and isEmptySequence
 * to their one item.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values;

/**
 * This class represents tuples for a tuple stream.
 */
public class PalTupleImpl implements PalTuple {

  private PalItem[] tuple;
  int pos;

  public PalTupleImpl(int size) {
    tuple = new PalItem[size];
   //** WARNING: indices in a tuple start at 0
    pos = -1;
  }


  /**
   * Uses the given array itself as storage and treats every slot as filled.
   */
  public PalTupleImpl(PalItem[] tuple) {
    this.tuple = tuple;
   //** WARNING: indices in a tuple start at 0
    pos = tuple.length - 1;
  }


  public PalTupleImpl(PalItem[] tuple, int pos) {
    this.tuple = tuple;
    this.pos = pos;
  }

  /**
   * Concatenates the fields of all given tuples in order; for tuples of sizes 2 and 1 the array
   * has 3 slots and pos is 2.
   */
  public PalTupleImpl(PalTuple ... tuples) throws PalException {
    int size = 0;
    for (int i = 0; i < tuples.length; i++) {
      size += tuples[i].tupleSize();
    }

    this.tuple = new PalItem[size];

    int currentPos = 0;
    for (int i = 0; i < tuples.length; i++) {
      for (int j = 0; j < tuples[i].tupleSize(); j++) {
        this.tuple[currentPos] = tuples[i].getTupleItemAtPos(j);
        currentPos++;
      }
    }
   //** WARNING: indices in a tuple start at 0
    pos = tuple.length - 1;
  }

  public boolean equals(PalTuple other) throws PalException {

    if (other.tupleSize() != this.tupleSize()) {
      return false;
    }
    for (int i = 0; i < this.tupleSize(); i++) {
      if (this.getTupleItemAtPos(i).compareTo(other.getTupleItemAtPos(i)) != 0) {
        return false;
      }
    }
    return true;
  }

  public PalTuple project(int[] positions) throws PalException {
    PalItem[] newTuple = new PalItem[positions.length];
    for (int i = 0; i < positions.length; i++) {
      newTuple[i] = this.getTupleItemAtPos(positions[i]);
    }
    return new PalTupleImpl(newTuple, positions.length - 1);
  }


  /**
   * Two slots are added when the array is full: with length 2 and pos 1, pos becomes 2, the array
   * grows to 4, and the item goes into slot 2.
   */
  public PalTuple addItemToTuple(PalItem item) {
    pos++;
    if (pos == this.tuple.length) {
      this.extend(2);
    }
    tuple[pos] = item;
    return this;
  }


  /**
   * Only moves pos back, leaving the slot's item in place, and refuses to drop the last field, so
   * a tuple never becomes empty here.
   */
  public PalTuple removeLastField() throws PalException {

    if (pos >= 1) {
      pos--;
      return this;
    }
    else {
      throw new PalException("Cannot remove last field from tuple of size 1 " + this.toString());
    }
  }

  /**
   * Grows the array until startIndex + tuple size fits, then requires startIndex to be pos + 1.
   * With pos 1 and length 2, adding three fields at 2 grows the array to 5, fills slots 2 to 4 and
   * ends with pos 4.
   */
  public PalTuple addItemToTuple(PalTuple tuple, int startIndex) throws PalException {

    if (startIndex + tuple.tupleSize() > this.tuple.length) {
      int extendSize = (startIndex + tuple.tupleSize()) - this.tuple.length;
      PalTuple result = this.extend(extendSize);
      return result.addItemToTuple(tuple, startIndex);
    }
    if ((startIndex - 1) != pos) {
      throw new PalException(
          "PalTupleImpl [add] not starting at tuple boundary: " +
              startIndex + ":" + tuple + "=->" + this);
    }
    else {
      for (int i = 0; i < tuple.tupleSize(); i++) {
        this.tuple[startIndex + i] = tuple.getTupleItemAtPos(i);
        pos++;
      }
    }

    return this;
  }

  /**
   * The copy gets its own array of the same capacity but shares the item objects.
   */
  public PalTuple copy() throws PalException {
    PalItem[] newTuple = new PalItem[this.tuple.length];
    for (int i = 0; i <= pos; i++) {
      newTuple[i] = this.tuple[i];
    }

    return new PalTupleImpl(newTuple, pos);
  }

  /**
   * Adds capacity only; pos and the field count are unchanged.
   */
  public PalTuple extend(int size) {
    if (size < 1) {
      return this;
    }

    PalItem[] newTuple = new PalItem[tuple.length + size];
    for (int i = 0; i < tuple.length; i++) {
      newTuple[i] = tuple[i];
    }
    tuple = newTuple;
    return this;
  }

  public PalItem getTupleItemAtPos(int position) throws PalException {
    if (position >= 0 && position <= (tuple.length - 1)) {
      return tuple[position];
    }

    throw new PalException("PalTuple [getItemAtPos] position out of range; position " +
        position + " tuple " + this.toString());
  }


  public PalTuple setTupleItemAtPos(int position, PalItem item) throws PalException {

    if (position >= 0 && position < tuple.length) {
      tuple[position] = item;

      // Writing past the last field raises pos, so the tuple's size becomes position + 1.
      if (position > pos) {
        pos = position;
      }
      return this;
    }
    throw new PalException("Could not add an item to position " + position);
  }


  public boolean booleanValue() throws PalException {
    // A one-field tuple takes its item's value; otherwise the result is true with several fields
    // and false with none.
    if (this.isSingletonTuple()) {
      return this.getSingletonItemFromTuple().booleanValue();
    }
    /* This tuple is a normal tuple and not a singleton tuple. */
    if (pos > -1) {
      return true;
    }
    else
      return false;
  }

  public boolean isEmptySequence() throws PalException {

    if (this.isSingletonTuple()) {
      return this.getSingletonItemFromTuple().isEmptySequence();
    }
    return false;
  }


  public int tupleSize() {
    return pos + 1;
  }

  public boolean isSingletonTuple() {
    if (pos == 0) {
      return true;
    }
    return false;
  }

  public PalItem getSingletonItemFromTuple() throws PalException {
    if (this.isSingletonTuple()) {
      return tuple[0];
    }
    throw new PalException("PalTupleImpl [getSingletonItem] not singleton");
  }

  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append("[");
    for (int i = 0; i < pos; i++) {
      result.append(tuple[i].toString());
      result.append(", ");
    }
    if (pos >= 0) {
      result.append(tuple[pos].toString());
    }
    result.append("]");

    return result.toString();
  }

}
