package xtc.server.propCtrl.buffer.impl.simulation;

import java.util.List;

/**
 * <p>
 * Replacement Frame aka. Policy Interface
 * </p>
 * 
 */
public interface SimulatedPolicy {

  /**
   * return the next victim frame
   * 
   * @return a frame that, according to the implemented policy, can be
   *         replaced
   */
  public SimulatedFrame getVictim();

  /**
   * Returns all BufferFrames in the pool
   * 
   * @return the List of Buffer frames
   */
  public List<? extends SimulatedFrame> getFrames();

  /**
   * fix
   * 
   * @param bufferFrame
   *          BufferFrame that is fixed
   */
  public void fix(SimulatedFrame bufferFrame);

  /**
   * unfix
   * 
   * @param bufferFrame
   *          BufferFrame that is unfixed
   */
  public void unfix(SimulatedFrame bufferFrame);

  /**
   * page fetched
   * 
   * @param bufferFrame
   *          BufferFrame that now contains the fetched page
   */
  public void pageFetched(SimulatedFrame bufferFrame);

  /**
   * page flushed
   * 
   * @param bufferFrame
   *          BufferFrame that is now flushed
   */
  public void pageFlushed(SimulatedFrame bufferFrame);

  /**
   * 
   * page updated
   * 
   * @param bufferFrame
   *          BufferFrame that now contains an updated page
   */
  public void pageUpdated(SimulatedFrame bufferFrame);

  /**
   * Adds noFrames new empty frames to the pool and returns them. The caller passes a positive
   * count.
   */
  public List<? extends SimulatedFrame> increaseSize(int noFrames);

  /**
   * Removes noFrames unfixed frames, picked in the policy's victim order, and returns them. The
   * caller passes a positive count.
   */
  public List<? extends SimulatedFrame> decreaseSize(int noFrames);
}
