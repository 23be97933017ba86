package xtc.server.taSvc.locking.services;

import xtc.server.taSvc.locking.protocol.URIX;

/**
 * Node and edge locks in one lock table, both after the {@link URIX} protocol (edges use its R, U
 * and X modes).
 */
public class UnifiedMetaLockService extends MetaLockServiceImpl {

	public UnifiedMetaLockService() {
		this(new GenericLockServiceImpl<URIX.Mode>("unified"));
	}

	/**
	 * The same table is passed twice, so node and edge locks live in one lock table.
	 */
	private UnifiedMetaLockService(GenericLockServiceImpl<URIX.Mode> locks) {
		super(UnifiedMetaLockService.class.getSimpleName(), locks, locks, new URIX());
	}
}
