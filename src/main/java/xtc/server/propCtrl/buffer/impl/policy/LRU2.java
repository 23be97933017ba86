package xtc.server.propCtrl.buffer.impl.policy;

import java.util.LinkedList;
import java.util.List;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.propCtrl.buffer.impl.ResizablePolicy;
import xtc.server.util.DoublyLinkedList;

/**
 * LRU over a doubly linked list, most recently used frame first: every fix moves the frame to the
 * front, and the victim is the unfixed frame nearest the end. (LRU-K is {@link LRUk2}.)
 */
public final class LRU2 extends AbstractPolicy implements ResizablePolicy {

  static final class LRUFrame extends Frame implements DoublyLinkedList.Node {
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

  /**
   * frames keeps creation order for getFrames, while list holds LRU order; every add and remove
   * must update both.
   */
  private LinkedList<LRUFrame> frames;

  public LRU2(int poolSize) {
    frames = new LinkedList<LRUFrame>();
    list = new DoublyLinkedList();
    for (int i = 0; i < poolSize; i++) {
      LRUFrame frame = new LRUFrame();
      list.addLast(frame);
      frames.add(frame);
    }
  }

  /**
   * @return the least recently used unfixed frame, or null if all frames are fixed
   */
  @Override
  public Frame getVictim() {
    for (LRUFrame frame = (LRUFrame) list.peekLast(); frame != null; frame = (LRUFrame) frame
        .getPrev()) {
      if (!frame.isFixed()) {
        return frame;
      }
    }
    return null;
  }

  @Override
  public void fix(Frame frame) {
    super.fix(frame);
    list.touch((LRUFrame) frame);
  }

  @Override
  public List<? extends Frame> getFrames() {
    return frames;
  }

  /**
   * Removes the noFrames least recently used unfixed frames.
   */
  @Override
  public List<? extends Frame> decreaseSize(int noFrames) {
    LinkedList<LRUFrame> victims = new LinkedList<LRUFrame>();
    LRUFrame frame = (LRUFrame) list.peekLast();
    // Fewer than noFrames are returned if the walk reaches the front first.
    while (victims.size() < noFrames && frame != null) {
      // prev is read first, so the walk does not rely on the frame's links after it leaves list.
      LRUFrame prev = (LRUFrame) frame.getPrev();
      if (!frame.isFixed()) {
        victims.add(frame);
        list.remove(frame);
        // This is a linear scan of frames.
        frames.remove(frame);
      }
      frame = prev;
    }
    return victims;
  }

  /**
   * Adds noFrames empty frames at the least recently used end, so they are used first.
   */
  @Override
  public List<? extends Frame> increaseSize(int noFrames) {
    LinkedList<LRUFrame> newFrames = new LinkedList<LRUFrame>();
    for (int i = 0; i < noFrames; i++) {
      LRUFrame frame = new LRUFrame();
      list.addLast(frame);
      frames.add(frame);
      newFrames.add(frame);
    }
    return newFrames;
  }
}
