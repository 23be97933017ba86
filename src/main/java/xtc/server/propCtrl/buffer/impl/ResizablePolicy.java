/*
 * Policy whose pool size can change; each change returns a list of frames.
 */
package xtc.server.propCtrl.buffer.impl;

import java.util.List;

public interface ResizablePolicy extends Policy {
  List<? extends Frame> increaseSize(int size);
  List<? extends Frame> decreaseSize(int size);
}
