package xtc.server.taSvc.locking.services;

import xtc.server.taSvc.locking.protocol.LockMode;

/**
 * One service for the locks on nodes and on edges of a document tree.
 */
public interface MetaLockService<T extends LockMode<T>> extends NodeLockService<T>, EdgeLockService {
}
