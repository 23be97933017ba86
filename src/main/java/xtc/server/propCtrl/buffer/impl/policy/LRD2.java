package xtc.server.propCtrl.buffer.impl.policy;

import java.util.ArrayList;
import java.util.List;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;

/**
 * Least reference density, variant 2 (with aging). A page's reference density is its reference
 * count divided by the number of references to the buffer since the page came in; the victim is
 * the unfixed frame of lowest density (empty frames first). To let old references fade, all
 * reference counts are halved after every poolSize references to the buffer.
 */
public final class LRD2 extends AbstractPolicy {

  static final class LRDFrame extends Frame {
    /**
     * value of the global reference counter when the page came in
     */
    long firstRef;

    double refCount;

    /**
     * set when the frame is handed out as victim: its next fix is the first reference to a new
     * page
     */
    boolean fresh = true;
  }

  private final List<LRDFrame> frames;

  /**
   * number of references to the buffer so far
   */
  private long globalRefCount = 0;

  private final int agingInterval;

  public LRD2(int poolSize) {
    frames = new ArrayList<LRDFrame>(poolSize);
    for (int i = 0; i < poolSize; i++) {
      frames.add(new LRDFrame());
    }
    // At least 1, so the modulo in fix never divides by zero.
    agingInterval = Math.max(1, poolSize);
  }

  private double density(LRDFrame frame) {
    if (frame.getPageID() == null) {
      // -1 is below any real density, so empty unfixed frames are taken first.
      return -1;
    }
    long age = globalRefCount - frame.firstRef;
    // A page referenced just now has no age yet and is kept.
    if (age <= 0) {
      return Double.POSITIVE_INFINITY;
    }
    return frame.refCount / age;
  }

  /**
   * @return the unfixed frame of lowest reference density, or null if all frames are fixed
   */
  @Override
  public Frame getVictim() {
    LRDFrame victim = null;
    double min = Double.POSITIVE_INFINITY;
    for (LRDFrame frame : frames) {
      if (!frame.isFixed()) {
        double d = density(frame);
        if (victim == null || d < min) {
          victim = frame;
          min = d;
        }
      }
    }
    if (victim != null) {
      // The next fix then restarts the count and age for the incoming page.
      victim.fresh = true;
    }
    return victim;
  }

  @Override
  public void fix(Frame frame) {
    super.fix(frame);
    globalRefCount++;
    LRDFrame f = (LRDFrame) frame;
    if (f.fresh) {
      f.fresh = false;
      // firstRef is the counter value before this reference. Example: the counter goes from 9 to
      // 10 and firstRef is 9, so age is 1 and density 1.0.
      f.firstRef = globalRefCount - 1;
      f.refCount = 1;
    } else {
      f.refCount++;
    }
    if (globalRefCount % agingInterval == 0) {
      for (LRDFrame each : frames) {
        // Every frame is halved, including fixed and empty ones; 3 becomes 1.5.
        each.refCount /= 2;
      }
    }
  }

  @Override
  public List<? extends Frame> getFrames() {
    return frames;
  }
}
