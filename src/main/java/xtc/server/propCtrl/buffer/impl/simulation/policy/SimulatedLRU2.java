/*
 * Simulates LRU replacement over a pool of empty frames kept in a DoublyLinkedList whose tail is
 * scanned for victims. fix counts the pin through the base class and then touches the frame in
 * that list, so recency follows fix calls, while unfix only lowers the counter. getVictim and
 * decreaseSize both walk from the tail toward the head and pass over fixed frames. A second list,
 * frames, holds the same frames for getFrames.
 */
package xtc.server.propCtrl.buffer.impl.simulation.policy;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.simulation.AbstractSimulatedPolicy;
import xtc.server.propCtrl.buffer.impl.simulation.SimulatedFrame;
import xtc.server.util.DoublyLinkedList;

public final class SimulatedLRU2 extends AbstractSimulatedPolicy {
  /**
   * A frame that is also its own list node, so the list links it directly through prev and next.
   */
  static final class LRUFrame extends SimulatedFrame implements
      DoublyLinkedList.Node {
    private DoublyLinkedList.Node prev;

    private DoublyLinkedList.Node next;

    @Override
    public DoublyLinkedList.Node getNext() {
      return next;
    }

    @Override
    public DoublyLinkedList.Node getPrev() {
      return prev;
    }

    @Override
    public void setNext(DoublyLinkedList.Node next) {
      this.next = next;

    }

    @Override
    public void setPrev(DoublyLinkedList.Node prev) {
      this.prev = prev;
    }
  }

  /**
   * frames in LRU order, least recently used last
   */
  protected DoublyLinkedList list;

  protected LRUFrame lru;

  protected LRUFrame mru;

  private LinkedList<LRUFrame> frames;

  public SimulatedLRU2(int poolSize) {
    Logger.getLogger(this.getClass()).info(
        String.format("buffersize: %s%n", poolSize));
    frames = new LinkedList<LRUFrame>();
    list = new DoublyLinkedList();
    /* wrap buffers in frame list */
    for (int i = 0; i < poolSize; i++) {
      list.addLast(new LRUFrame());
      // Each new frame goes to the front of frames, so frames holds them in the reverse of the
      // list's order.
      frames.addFirst((LRUFrame) list.peekLast());
    }
  }

  /**
   * builds the policy from existing frames
   * 
   * @param frames
   */
  SimulatedLRU2(LinkedList<LRUFrame> frames) {
    this.frames = frames;
    list = new DoublyLinkedList();
    // Iteration order becomes list order: the first element sits at the head, and the last is the
    // first one getVictim checks.
    for (LRUFrame frame : frames) {
      list.addLast(frame);
    }
  }

  public SimulatedFrame getVictim() {
    LRUFrame victim = null;
    // Walks from the tail toward the head and returns null when every frame is fixed, e.g. a pool
    // of 3 with all 3 pinned.
    for (LRUFrame frame = (LRUFrame) list.peekLast(); frame != null; frame = (LRUFrame) frame
        .getPrev()) {
      if (!frame.isFixed()) {
        victim = frame;
        break;
      }
    }
    return victim;
  }

  @Override
  public List<? extends SimulatedFrame> getFrames() {
    return frames;
  }

  @Override
  public synchronized void fix(SimulatedFrame bufferFrame)
  {
    super.fix(bufferFrame);
    list.touch((LRUFrame) bufferFrame);
  }

  synchronized void addMru(LRUFrame frame) {
    list.addFirst(frame);
  }

  synchronized LRUFrame removeLru() {
    LRUFrame frame = (LRUFrame) list.peekLast();
    list.remove(frame);
    return frame;
  }

  public List<? extends SimulatedFrame> decreaseSize(int noFrames) {
    LinkedList<LRUFrame> victims = new LinkedList<LRUFrame>();
    LRUFrame frame = (LRUFrame) list.peekLast();
    LRUFrame prev;
    while (victims.size() < noFrames) {
      // prev is read before the frame is removed, so the walk can go on from its neighbour even if
      // removal resets the frame's links.
      prev = (LRUFrame) frame.getPrev();
      if (!frame.isFixed()) {
        victims.add(frame);
        this.list.remove(frame);
        this.frames.remove(frame);
      }
      frame = prev;
    }
    return victims;
  }

  public List<? extends SimulatedFrame> increaseSize(int noFrames) {
    LinkedList<LRUFrame> newFrames = new LinkedList<LRUFrame>();
    for (int i = 0; i < noFrames; i++) {
      // New frames go to the tail, so they are the first victims, and newFrames ends up in reverse
      // creation order.
      list.addLast(new LRUFrame());
      frames.addFirst((LRUFrame) list.peekLast());
      newFrames.addFirst((LRUFrame) list.peekLast());
    }
    return newFrames;
  }
}
