package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.ExecutionThread;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * The PalExecutionOperator sits on top of a pipeline an executes the pipeline in a separate thread.
 * It uses a buffer to collect tuples which are requested by the operator above. The operator
 * calling the next method of the execution operator does not have to wait for the complete
 * pipeline to produce a new tuple; instead the tuple is calculated by the execution thread and
 * put into the buffer.
 */

public class PalExecutionOperator extends PalAbstractOperator {

  /**
   * Shared with execThread, which fills it. Every access must hold lock.
   */
  private LinkedList<PalTuple> buffer;
  private PalOperator input;
  private ExecutionThread execThread;
  private Lock lock = null;
  private Condition isNotEmpty = null;
  private int count = 0;

  /**
   * 
   * @param queryContext query context
   * @param input pipeline to execute
   */
  public PalExecutionOperator(XTCxqueryContext queryContext, PalOperator input) {
    super(queryContext);
    this.buffer = new LinkedList<PalTuple>();
    lock = new ReentrantLock();
    isNotEmpty = lock.newCondition();
    this.input = input;
    // One thread per operator instance. clone() builds a new operator with its own buffer, lock
    // and thread.
    execThread = new ExecutionThread(input, buffer, lock, isNotEmpty);
  }

  @Override
  public void close() {
    // The thread closes the input itself once it has read it to the end; it ignores interrupts.
    try {
      execThread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    if (!execThread.isFinished()) {
      this.input.close();
    }
  }

  @Override
  public PalOperator clone() {
    return new PalExecutionOperator(this.context, this.input.clone());
  }

  @Override
  public PalTuple next() throws XQueryException {

    try {
      lock.lock();

      // Waits while the buffer is empty and the producer is still running. The loop re-checks
      // after every wake-up, including spurious ones.
      while ((buffer.size() == 0) && (!execThread.isFinished())) {
        isNotEmpty.await();
      }

      // poll() returns null on an empty buffer, which after the producer has finished signals end
      // of input.
      return buffer.poll();
    } catch (InterruptedException e) {
      e.printStackTrace();
      return null;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void open() throws XQueryException {
    // The input is opened on the calling thread before the producer starts, so the thread never
    // reads an unopened pipeline.
    this.input.open();
    execThread.start();
  }

  @Override
  public String toDotString() throws XQueryException {
    String returnString = "";
    String idSt = (DotHelper.getDotSupressIDs() ? ""
        : " (" + this.id + ")");

    String headerString = "Executor" + idSt;
    String tableString = "";
    tableString += getDotTableStart();
    tableString += getDotTableRow(2, new String[] { headerString });
    tableString += getDotTableEnd();

    // Add node to dot representation.
    returnString += "node" + this.id + " [shape=\"box\",label=<" + tableString + ">,color=\""
        + DotColorManager.getColor("PalAbstractTupleGenerator") + "\"];\n";

    returnString += this.input.toDotString();
    String inputCountString = this.inputCount != 0 ? "[label=\" #Input: " + inputCount + "\"]"
        : "";
    returnString += "node" + this.id + " -> " + "node" + this.input.getId() + inputCountString + ";\n";
    return returnString;
  }
}
