package xtc.server.taSvc;

import xtc.server.util.ServerException;

/**
 * Common superinterface for callbacks that can be installed as hooks in commit and abort executions.
 */
public interface PostCommitHook {
    /**
     * Executes the command on a committing transaction
     * @param txn The committing transaction.
     * @throws ServerException If there is a transaction service error.
     */
    void execute(XTCtransaction txn) throws ServerException;
}
