/*
 * Base for simulated replacement policies: fix and unfix only change the frame's own fix counter,
 * and the fetched, flushed and updated callbacks do nothing.
 */
package xtc.server.propCtrl.buffer.impl.simulation;

public abstract class AbstractSimulatedPolicy implements SimulatedPolicy {
  @Override
  public void fix(SimulatedFrame frame) {
    frame.fix();
  }

  @Override
  public void unfix(SimulatedFrame frame) {
    frame.unfix();
  }

  @Override
  public void pageFetched(SimulatedFrame frame) {
  }

  @Override
  public void pageFlushed(SimulatedFrame frame) {
  }

  @Override
  public void pageUpdated(SimulatedFrame frame) {
  }
}
