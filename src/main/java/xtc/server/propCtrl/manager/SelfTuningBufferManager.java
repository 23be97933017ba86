/*
 * Extends BufferManager with self-tuning: growing or shrinking the global pool by pages,
 * per-buffer goal response times and SBPX sizes, resizing, and resetting counters.
 */
package xtc.server.propCtrl.manager;

public interface SelfTuningBufferManager extends BufferManager {

	public void increaseGlobalSize(int pages, boolean startOnMax);

	public void decreaseGlobalSize(int pages);

	public void setGoalResponseTime(double goalTime, int bufferId);

	public void setSBPXsize(int XSize);

	public void setSBPXsize(int SBPXsize, int bufferId);

	public void resizeBuffers();

	public boolean isSelfTuningEnabled();

	public void resetSTCounters();

}
