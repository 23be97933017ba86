package xtc.server.propCtrl.buffer.impl.policy;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;

/**
 * First in, first out: the victim is the unfixed frame whose page came into the buffer first,
 * whatever the references since. Empty frames come first.
 */
public final class FIFO extends AbstractPolicy {

  /**
   * all frames, in the order their pages came in (oldest first)
   */
  private final LinkedList<Frame> queue;

  /**
   * All frames start empty, so the first victims come in creation order.
   */
  public FIFO(int poolSize) {
    queue = new LinkedList<Frame>();
    for (int i = 0; i < poolSize; i++) {
      queue.addLast(new Frame());
    }
  }

  /**
   * @return the victim, which moves to the end of the queue for the page it takes in, or null if
   *         all frames are fixed
   */
  @Override
  public Frame getVictim() {
    for (Iterator<Frame> it = queue.iterator(); it.hasNext();) {
      Frame frame = it.next();
      if (!frame.isFixed()) {
        // Moving the frame to the tail counts as the arrival of its new page. The method returns
        // at once, since the iterator must not be used after addLast.
        it.remove();
        queue.addLast(frame);
        return frame;
      }
    }
    return null;
  }

  @Override
  public List<? extends Frame> getFrames() {
    return queue;
  }
}
