package xtc.server.taSvc;

import xtc.server.util.ServerException;

/**
 * Common superinterface for callbacks that can be installed as hooks in commit and abort executions.
 */
public interface PreCommitHook {
    /**
     * Both callbacks receive the transaction and report failure as ServerException.
     */
    void prepare(XTCtransaction txn) throws ServerException;

    void abort(XTCtransaction txn) throws ServerException;
}
