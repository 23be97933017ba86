/*
 * Collects string values, each with an item type and an optional name, in insertion order. Callers
 * walk them with an iterator that reads the live list by position.
 */
package xtc.server.xmlSvc.external;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import xtc.driver.InfoObject;

public final class ExternalSequence implements Serializable, InfoObject, Iterable {

  private static final long serialVersionUID = -834184276274778097L;

  private ArrayList<ExternalItem> items;

  public ExternalSequence() {
    items = new ArrayList<ExternalItem>();
  }

  public void add(String value, ExternalItemType type) {
    // Items added without a name get an empty-string name.
    items.add(new ExternalItem("", value, type));
  }

  public void add(String string) {
    // Plain strings default to the STRING item type.
    add(string, ExternalItemType.STRING);
  }

  public void add(String name, String value, ExternalItemType type) {
    items.add(new ExternalItem(name, value, type));
  }

  @Override
  public Iterator<ExternalItem> iterator() {
    return new SeqIterator<ExternalItem>();
  }

  public int getSize() {
    return items.size();
  }

  /**
   * Holds only a position into the shared list, not a copy, so items appended during iteration are
   * seen; next() returns null rather than throwing once the end is reached.
   */
  private final class SeqIterator<E> implements Iterator<E>, Serializable {

    private int count = 0;

    @Override
    public boolean hasNext() {
      if (count < ExternalSequence.this.items.size()) { return true; }
      return false;
    }

    @Override
    public E next() {
      if (count < ExternalSequence.this.items.size()) {
        E result = (E) ExternalSequence.this.items.get(count);
        count++;
        return result;
      }
      return null;
    }

    @Override
    public void remove() {
      // removes the element last returned by next()
      if (count > 0) {
        // The position steps back before deleting, so the element that shifted into the removed
        // slot is the one the following next() returns.
        count--;
        ExternalSequence.this.items.remove(count);
      }
    }

  }

}
