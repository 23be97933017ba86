package xtc.server.taSvc.locking.protocol;

import java.util.Arrays;
import java.util.Collection;

/**
 * Edge lock protocol implementation that uses RUX
 */
public class RUXEdgeLockProtocol implements EdgeLockProtocol<RUX.Mode> {

    /* (non-Javadoc)
     * @see xtc.server.taSvc.locking.protocol.EdgeLockProtocol#getEdgeExclusiveMode()
     */
    @Override
    public RUX.Mode getEdgeExclusiveMode() {
        // Edge modes map one-to-one onto RUX: exclusive to X, shared to R and update to U. Edge
        // compatibility therefore follows the RUX matrices.
        return RUX.Mode.X;
    }

    /* (non-Javadoc)
     * @see xtc.server.taSvc.locking.protocol.EdgeLockProtocol#getEdgeSharedMode()
     */
    @Override
    public RUX.Mode getEdgeSharedMode() {
        return RUX.Mode.R;
    }

    /* (non-Javadoc)
     * @see xtc.server.taSvc.locking.protocol.EdgeLockProtocol#getEdgeUpdateMode()
     */
    @Override
    public RUX.Mode getEdgeUpdateMode() {
        return RUX.Mode.U;
    }

    /* (non-Javadoc)
     * @see xtc.server.taSvc.locking.protocol.LockProtocol#modes()
     */
    @Override
    public Collection<RUX.Mode> modes() {
        return Arrays.asList(RUX.Mode.values());
    }

}
