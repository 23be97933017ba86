package xtc.server.propCtrl.buffer.impl.simulation;

import java.util.HashMap;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.util.Config;

/**
 * Simulates a buffer pool of another size to estimate the I/O time that size would save. It holds
 * only page IDs and no page data.
 */
public class SimulatedBuffer {

  private static final Logger logger = Logger
      .getLogger(SimulatedBuffer.class);

  private SimulatedPolicy policy;

  private final HashMap<PageID, SimulatedFrame> pageNoToFrame = new HashMap<PageID, SimulatedFrame>();

  private int size;

  private int costPR;

  private int costPW;

  private long cumulativeSavedTime;

  public SimulatedBuffer(int size, SimulatedPolicy policy) {
    this.policy = policy;
    this.size = size;
    this.costPR = Config.getInteger(BufferProperties.COST_PR);
    this.costPW = Config.getInteger(BufferProperties.COST_PW);
  }

  /**
   * add new frame to buffer
   * 
   * @param victimPageID
   *          PageID of the frame to be removed
   * @param newPageID
   *          PageID to be added
   * @param flushed
   *          did the flush of the victim page happen?
   */
  public void addFrame(PageID victimPageID, PageID newPageID,
      boolean flushed) {
    // existing frame
    if (pageNoToFrame.containsKey(newPageID)) {

      // A hit saves one page read, plus one page write if the victim was flushed. For example,
      // costPR 10 and costPW 15 save 25.
      long savedTime = costPR;
      if (flushed)
        savedTime += costPW;
      cumulativeSavedTime += savedTime;

      SimulatedFrame frame = pageNoToFrame.get(newPageID);

      pageNoToFrame.remove(newPageID);
      // The frame is re-keyed under victimPageID, so the map keeps one entry per frame in use.
      frame.init(victimPageID);
      // Fix followed by unfix lets the policy record the access without leaving the frame fixed.
      policy.fix(frame);
      policy.unfix(frame);
      pageNoToFrame.put(victimPageID, frame);
    }
    // frame not present yet: take a victim from the policy
    else {
      SimulatedFrame frame = policy.getVictim();
      // A frame that was never initialised has a null page ID and no map entry to remove.
      if (frame.getPageID() != null) {
        pageNoToFrame.remove(frame.getPageID());
      }
      frame.init(victimPageID);
      policy.fix(frame);
      policy.unfix(frame);
      pageNoToFrame.put(victimPageID, frame);
    }
  }

  /**
   * returns the average time saved per page due to new page sample size
   * 
   * @return average time saved per page, -1 if no pages are tracked
   */
  public long getSavedTime() {
    // Integer division over the tracked pages. For example, 250 saved over 4 pages gives 62.
    long savedTime = -1;
    if (pageNoToFrame.size() > 0) {
      savedTime = (cumulativeSavedTime / pageNoToFrame.size());
    }
    return savedTime;
  }

  /**
   * Resizes the policy and then resets, so all mappings and collected savings are dropped.
   */
  public void setSize(int newSize) {
    int noFrames = newSize - this.size;
    if (noFrames > 0)
      policy.increaseSize(noFrames);
    else if (noFrames < 0)
      policy.decreaseSize(-noFrames);
    this.size = newSize;
    reset();
  }

  /**
   * reset to zero
   */
  public void reset() {
    try {
      // The policy is rebuilt from configuration at the current size and replaces the one resized
      // above. If this throws, the map and the savings are left as they were.
      this.policy = SimulatedPolicyFactory
          .createSimulatedPolicy(this.size);
      pageNoToFrame.clear();
      cumulativeSavedTime = 0;
    }
    catch (BufferException e) {
      logger.error("error during resetting SBP", e);
    }
  }
}
