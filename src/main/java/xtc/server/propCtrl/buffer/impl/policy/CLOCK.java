package xtc.server.propCtrl.buffer.impl.policy;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.propCtrl.buffer.impl.ResizablePolicy;

/**
 * CLOCK (second chance). The frames form a ring that a hand sweeps: an unfixed frame whose used
 * bit is set loses the bit and is passed over, the first unfixed frame without it is the victim.
 * Every fix sets the bit.
 */
public final class CLOCK extends AbstractPolicy implements ResizablePolicy {

  static final class CLOCKFrame extends Frame {
    boolean used = false;
  }

  /**
   * all frames of the pool, in ring order
   */
  protected List<CLOCKFrame> frames = new LinkedList<CLOCKFrame>();

  /**
   * the clock hand
   */
  protected ListIterator<CLOCKFrame> listIter;

  public CLOCK(int poolSize) {
    for (int i = 0; i < poolSize; i++) {
      frames.add(new CLOCKFrame());
    }
    listIter = frames.listIterator();
  }

  /**
   * Wraps the hand to index 0 at the end of the list, so repeated calls go round the ring. The
   * frames must not be empty, since next() on an empty list throws NoSuchElementException.
   */
  private CLOCKFrame next() {
    if (!listIter.hasNext()) {
      listIter = frames.listIterator(0);
    }
    return listIter.next();
  }

  /**
   * @return the victim, or null if all frames are fixed
   */
  @Override
  public Frame getVictim() {
    // Two turns clear every used bit, so an unfixed frame is found within them.
    for (int visited = 0; visited < 2 * frames.size() + 1; visited++) {
      CLOCKFrame frame = next();
      if (!frame.isFixed()) {
        if (!frame.used) {
          return frame;
        }
        frame.used = false;
      }
    }
    return null;
  }

  @Override
  public void fix(Frame frame) {
    super.fix(frame);
    ((CLOCKFrame) frame).used = true;
  }

  @Override
  public List<? extends Frame> getFrames() {
    return frames;
  }

  /**
   * Removes up to noFrames unfixed frames, taken the way victims are; fewer if fewer are unfixed.
   */
  @Override
  public List<? extends Frame> decreaseSize(int noFrames) {
    LinkedList<CLOCKFrame> victims = new LinkedList<CLOCKFrame>();
    int visited = 0;
    // visited goes back to 0 after each removal and the bound is recomputed from the smaller ring,
    // so each removal allows up to two more turns. The loop also stops once the ring is empty.
    while (victims.size() < noFrames && !frames.isEmpty() && visited < 2 * frames.size() + 1) {
      CLOCKFrame frame = next();
      visited++;
      if (!frame.isFixed()) {
        if (!frame.used) {
          victims.add(frame);
          // Removing through the hand keeps the iterator usable; removing from frames directly
          // would make the next call throw ConcurrentModificationException.
          listIter.remove();
          visited = 0;
        } else {
          frame.used = false;
        }
      }
    }
    return victims;
  }

  /**
   * Adds noFrames empty frames; the hand points at the first of them.
   */
  @Override
  public List<? extends Frame> increaseSize(int noFrames) {
    LinkedList<CLOCKFrame> newFrames = new LinkedList<CLOCKFrame>();
    int oldSize = frames.size();
    for (int i = 0; i < noFrames; i++) {
      CLOCKFrame frame = new CLOCKFrame();
      frames.add(frame);
      newFrames.add(frame);
    }
    // Adding to frames directly leaves the old hand stale, so it is recreated.
    listIter = frames.listIterator(oldSize);
    return newFrames;
  }
}
