package xtc.server.taSvc.locking.table;

import xtc.server.taSvc.locking.protocol.LockMode;

/**
 * A user of a {@link LockTable}.
 */
public interface LockTableClient<T extends LockMode<T>> {
}
