package xtc.server.propCtrl.buffer.impl.simulation.policy;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import xtc.server.propCtrl.buffer.impl.simulation.AbstractSimulatedPolicy;
import xtc.server.propCtrl.buffer.impl.simulation.SimulatedFrame;

/**
 * CLOCK simulation. A circular scan over the frames gives each used frame a second chance before
 * it is taken.
 */
public final class SimulatedCLOCK extends AbstractSimulatedPolicy {

  /**
   * representative for a node (entry) in the CLOCK structure
   */
  static final class CLOCKFrame extends SimulatedFrame {
    boolean used = false;
  }

  /**
   * all frames of the pool
   */
  protected List<CLOCKFrame> frames = new LinkedList<CLOCKFrame>();

  /**
   * iterator for efficient linear scan
   */
  protected ListIterator<CLOCKFrame> listIter;

  /**
   * These scan statistics are static, so they add up across all instances and resets.
   */
  private static long visitedSum = 0;

  private static long victimCnt = 0;

  private static long visitedMax = Long.MIN_VALUE;

  private static long visitedMin = Long.MAX_VALUE;

  public SimulatedCLOCK(int poolSize) {
    /* wrap buffers in frame list */
    for (int i = 0; i < poolSize; i++) {
      CLOCKFrame clockFrame = new CLOCKFrame();
      frames.add(clockFrame);
    }
    listIter = frames.listIterator();
  }

  @Override
  public List<? extends SimulatedFrame> getFrames() {
    return frames;
  }

  @Override
  public SimulatedFrame getVictim() {
    CLOCKFrame victim = null;
    CLOCKFrame frame = null;
    int visited = 0;

    /* look for free or unused page frame */
    frame: while (true) {
      if (!listIter.hasNext()) {
        // Restarting at index 0 makes the list act as a ring.
        listIter = this.frames.listIterator(0);
      }
      if (visited >= 2 * this.frames.size()) {
        break frame;
      }
      frame = listIter.next();
      visited++;
      // Fixed frames are skipped and keep their used bit. An unfixed used frame loses its bit and
      // is taken on a later pass. The loop ends when an unfixed, unused frame is found, or after
      // two full passes without one.
      if (!frame.isFixed()) {
        if (!frame.used) {
          victim = frame;
          visitedSum += visited;
          victimCnt++;
          if (visitedMax < visited)
            visitedMax = visited;
          if (visitedMin > visited)
            visitedMin = visited;
          break frame;
        }

        frame.used = false;
      }
    }
    if (victim == null) {
      System.err.println("no unfixed frames");
    }
    return victim;
  }

  @Override
  public void fix(SimulatedFrame frame) {
    super.fix(frame);
    ((CLOCKFrame) frame).used = true; // indicate usage for clock stage
  }

  public List<? extends SimulatedFrame> decreaseSize(int noFrames) {
    LinkedList<CLOCKFrame> victims = new LinkedList<CLOCKFrame>();
    CLOCKFrame victim = null;
    CLOCKFrame frame = null;

    /* look for free or unused page frame */
    while (victims.size() < (noFrames)) {
      if (!listIter.hasNext())
        listIter = this.frames.listIterator(0);

      frame = listIter.next();

      // This is the same second-chance scan as getVictim. Here each victim is removed through the
      // iterator, so the iterator stays usable.
      if (!frame.isFixed()) {
        if (!frame.used) {
          victim = frame;
          victims.add(victim);
          listIter.remove();
        }
        else
          frame.used = false;
      }
    }
    return victims;
  }

  public List<? extends SimulatedFrame> increaseSize(int noFrames) {
    LinkedList<CLOCKFrame> newFrames = new LinkedList<CLOCKFrame>();
    int oldsize = this.frames.size();
    for (int i = 0; i < noFrames; i++) {
      CLOCKFrame clockFrame = new CLOCKFrame();
      frames.add(clockFrame);
      newFrames.add(clockFrame);
    }
    // The iterator is recreated because the list was changed directly. Starting at oldsize puts
    // the first new, unused frame next in the scan.
    listIter = this.frames.listIterator(oldsize);
    return newFrames;
  }

}
