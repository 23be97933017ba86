/*
 * Runs an operator on its own thread and hands its tuples to a consumer through a shared list. run
 * pulls tuples until next returns null, appending each one under the shared lock and signalling
 * waiters, then marks itself finished and closes the operator. The caller supplies the lock, the
 * condition and the list, and has to guard its own reads of the list with that same lock.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators;

import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;

public class ExecutionThread extends Thread {

    private PalOperator operator;
    private LinkedList<PalTuple> buffer;
    Lock lock;                                // lock for managing the buffer
    Condition isNotEmpty;                    // signalled when a tuple was added to the buffer
    private boolean isFinished = false;

    public ExecutionThread(PalOperator operator, LinkedList<PalTuple> buffer, Lock lock, Condition isNotEmpty) {
        this.operator = operator;
        this.lock = lock;
        this.isNotEmpty = isNotEmpty;
        this.buffer = buffer;
    }

    @Override
    public void run() {

        PalTuple currentTuple;
        try {
            for (currentTuple = operator.next();
                 currentTuple != null;
                 currentTuple = operator.next()
                 ) {
                putTuple(currentTuple);
            }
            // Set only after the input is exhausted without error. A thrown XQueryException leaves
            // it false.
            isFinished = true;
            operator.close();

        } catch (XQueryException e) {
            e.printStackTrace();
        } finally {
            // Cleared on both the normal and the error path, so a later close call skips an
            // operator the thread has already let go.
            operator = null;
        }
    }

    private void putTuple(PalTuple currentTuple) {
        lock.lock();
        try {
            buffer.add(currentTuple);
            // signalAll wakes every waiting consumer, and it happens while the lock is still held,
            // as Condition requires.
            isNotEmpty.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public void close() {
        PalOperator current = operator;
        // the operator is released once the thread has finished
        if (current != null) {
            current.close();
        }
    }

    public boolean isFinished() {
        return isFinished;
    }
}
