/*
 * Holds an ordered list of tuples and acts as one item, so a whole sequence can sit in a single
 * field of a tuple. Tuples are added with appendToSequence and read by index or iteration, and bad
 * indexes raise PalException. booleanValue depends on how many tuples the list holds.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represents a tuple sequence.
 */
public class PalTupleSequence extends PalAbstractItem implements PalItem, Iterable<PalTuple> {

  private ArrayList<PalTuple> sequence;

  public PalTupleSequence(){
    this.sequence = new ArrayList<PalTuple>();
  }


  /**
   * Keeps the given list itself, so later changes to it show in this sequence; getAsArray likewise
   * returns the live list.
   */
  public PalTupleSequence(ArrayList<PalTuple> sequence){
    this.sequence = sequence;
  }

  public Iterator<PalTuple> iterator() {
    return sequence.iterator();
  }

  public ArrayList<PalTuple> getAsArray(){
    return sequence;
  }

  /**
   *
   * @return Returns the size of the sequence.
   */
  public int getSize(){
    return sequence.size();
  }



    /**
     * No tuples gives false, one gives that tuple's own value, and two or more give true.
     */
    public boolean booleanValue() throws PalException {

      int sequenceSize = sequence.size();
      if (sequenceSize == 0) {
        return false;
      }
      else if (sequenceSize == 1) {
        return sequence.get(0).booleanValue();
      }
      else {
        return true;
      }
    }

    public boolean isEmptySequence() throws PalException {


      if (this.sequenceSize() == 0) {
        return true;
      }

      return false;
    }

    public int sequenceSize() {
      return sequence.size();
    }


    /**
     * A sequence argument is flattened one level: its tuples are added one by one, not the
     * sequence itself.
     */
    public PalTupleSequence appendToSequence(PalTuple value) throws PalException {
      
      if (value instanceof PalTupleSequence) {
        /* Copy all values of the other sequence to this sequence. */
        Iterator<PalTuple> it = ((PalTupleSequence) value).iterator();
        while (it.hasNext()) {
          sequence.add(it.next());
        }
      }
      else {
        sequence.add(value);
      }
      return this;
    }
    

    public PalTuple getFromSequence(int i) throws PalException {
      if (i < sequence.size() && i >= 0) {
        return (sequence.get(i));
      }
      else
        throw new PalException ("PalTupleSequence [get] Array index out of bounds");
    }


    public void set(int i, PalTuple tuple) throws PalException {
      if (!(i < sequence.size() && i >= 0)) {
        throw new PalException ("PalTupleSequence [set] Array index out of bounds");
      }

      sequence.set(i, tuple);
    }



    public boolean isSingletonSequence() {
      if (sequence.size() == 1) {
        return true;
      }
      return false;
    }



    /**
     * An item that is not a sequence gives -1, two empty sequences give 0, and any other pair
     * raises PalException.
     */
    public int compareTo(PalItem other) throws PalException {

      if (!(other instanceof PalTupleSequence)) {
        return -1;
      }
      if (this.isEmptySequence() && ((PalTupleSequence) other).isEmptySequence()) {
        return 0;
      }

      throw new PalException("PalTupleSequence [compareTo] not implemented yet; sequence " +
          this.toString());
    }

    /**
     * Relies on compareTo, so comparing with a sequence when either side is non-empty raises
     * PalException instead of returning false.
     */
    public boolean equals(PalTuple other) throws PalException {

      if(!(other instanceof PalTupleSequence)) {
      return false;
      }

      if (this.compareTo((PalTupleSequence )other) == 0) {
        return true;
      }
      return false;
    }


    /**
     * Puts each tuple on its own line inside parentheses.
     */
    public String toString() {

      StringBuilder result = new StringBuilder();
      result.append("(");
      for (int i = 0; i < sequence.size() - 1; i++) {
        result.append((sequence.get(i).toString()) + "\n");
      }

      if (sequence.size() > 0) {
        result.append((sequence.get(sequence.size() - 1).toString()) + "\n");
      }
      result.append(")");
      return result.toString();
    }


}
