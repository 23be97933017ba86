/*
 * Contract for an eviction policy: picks victims, lists frames, and hears of fixes, fetches,
 * flushes and updates.
 */
package xtc.server.propCtrl.buffer.impl;

import java.util.List;

public interface Policy {
  Frame getVictim();
  List<? extends Frame> getFrames();

  void fix(Frame frame);
  void unfix(Frame frame);

  void pageFetched(Frame frame);
  void pageFlushed(Frame frame);
  void pageUpdated(Frame frame);
}
