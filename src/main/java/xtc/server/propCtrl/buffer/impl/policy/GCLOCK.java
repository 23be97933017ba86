package xtc.server.propCtrl.buffer.impl.policy;

import java.util.ArrayList;
import java.util.List;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;

/**
 * Generalized CLOCK. Each frame counts the references to its page; the hand sweeps the ring of
 * frames and decrements the count of every unfixed frame it passes. The first unfixed frame whose
 * count is 0 is the victim.
 */
public final class GCLOCK extends AbstractPolicy {

  static final class GCLOCKFrame extends Frame {
    int count = 0;
  }

  private final List<GCLOCKFrame> frames;

  /**
   * index of the frame the hand points at
   */
  private int hand = 0;

  public GCLOCK(int poolSize) {
    frames = new ArrayList<GCLOCKFrame>(poolSize);
    for (int i = 0; i < poolSize; i++) {
      frames.add(new GCLOCKFrame());
    }
  }

  /**
   * @return the victim, or null if all frames are fixed
   */
  @Override
  public Frame getVictim() {
    int unfixedSeen = 0;
    int visited = 0;
    while (true) {
      GCLOCKFrame frame = frames.get(hand);
      // The hand moves past the frame before it is checked, so the next search starts after the
      // victim.
      hand = (hand + 1) % frames.size();
      visited++;
      if (!frame.isFixed()) {
        unfixedSeen++;
        if (frame.count == 0) {
          return frame;
        }
        frame.count--;
      }
      // Null is returned only after a full turn in which no unfixed frame was seen. Once one has
      // been seen, each turn lowers its count by one, so a count of 0 is always reached.
      if (visited % frames.size() == 0 && unfixedSeen == 0) {
        return null;
      }
    }
  }

  @Override
  public void fix(Frame frame) {
    super.fix(frame);
    ((GCLOCKFrame) frame).count++;
  }

  @Override
  public List<? extends Frame> getFrames() {
    return frames;
  }
}
