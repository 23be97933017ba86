package xtc.server.taSvc.log;

import java.nio.ByteBuffer;

/**
 * Rebuilds logged operations from their bytes, for rollback and restart.
 */
public interface LogOperationHelper {

	/**
	 * @param type the type of the operation ({@link LogOperation#getType()})
	 * @param bb holds the bytes that {@link LogOperation#toBytes(ByteBuffer)} wrote
	 */
	public LogOperation fromBytes(byte type, ByteBuffer bb) throws LogException;
}
