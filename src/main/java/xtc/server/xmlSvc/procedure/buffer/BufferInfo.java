/*
 * Reports the statistics of one buffer as the text result of a server procedure. prepare reads a
 * single buffer ID and takes the buffer manager from the context's transaction. execute then looks
 * up that buffer, copies its size and its hit, fault and fix counters into fields, and formats
 * them together with resizable-only tuning values. Extra lines are added depending on the
 * configured decision strategy. prepare must run before execute, which relies on both fields it
 * sets.
 */
package xtc.server.xmlSvc.procedure.buffer;

import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.ResizableBuffer;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.util.Config;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * prints information about a buffer.
 * 
 */
public class BufferInfo implements Procedure {

	// general informations
	private static final String[] PARAMETER = { "BUFFERID - ID of the buffer" };
	private static final String INFO = "gives information about a buffer";

	// actual core variables
	private BufferManager bufferManager; // a pointer to the buffer manager
	private int bufferID; // the ID of the buffer to get the info of

	// information variables
	private int buffersize;
	/**
	 * These counters are overwritten on every execute, so between calls they hold the values read
	 * last.
	 */
	private int hitCount;
	private int missCount;
	private int fixCount;
	private int minSize;
	private int maxRemovablePages;

	// resizable buffers only
	private double averageResponeTime;

	public XQueryResult execute() throws ServerException {

		String result = "";

		// The ID is passed to the container lookup, so the buffer found is the one serving that
		// container ID.
		Buffer buf = bufferManager.getBufferForContainer(bufferID);
		// generic information
		buffersize = buf.getBufferSize();
		hitCount = buf.getBufferHitCount();
		missCount = buf.getBufferFaultCount();
		fixCount = buf.getFixCount();

		// SelfTuning information
		if (buf instanceof ResizableBuffer) {
			// The cast is safe only inside this instanceof branch; the generic values above are
			// read for any buffer type.
			averageResponeTime = ((ResizableBuffer) buf)
					.getAverageResponseTime();
			minSize = ((ResizableBuffer) buf).getMinSize();
			maxRemovablePages = ((ResizableBuffer) buf).getMaxRemovablePages();

			// Only this branch builds text, so for a buffer that is not resizable execute returns
			// an empty string although the counters were read.
			result = String
					.format("Buffer #%s Info:\n Buffersize: %s\n hitcount: %s\n misscount: %s\n fixcount: %s\n min size: %s\n max removable pages: %s\n average response time: %s",
							bufferID, buffersize, hitCount, missCount,
							fixCount, minSize, maxRemovablePages,
							averageResponeTime);

			// goal related information
			if (Config.getString(BufferProperties.DECISION_STRATEGY)
					.equalsIgnoreCase("GOAL")) {
				// Chosen when the DECISION_STRATEGY setting equals "GOAL" in any letter case, e.g.
				// "goal" also matches.
				double goal = ((ResizableBuffer) buf).getGoalResponseTime();
				result += String.format("\n Goal Response Time: %s", goal);
			} else if (Config.getString(BufferProperties.DECISION_STRATEGY)
					.equalsIgnoreCase("SIMULATION")) {
				// Used for the "SIMULATION" strategy; any other strategy adds no extra line.
				long sbpxSavedTime = ((ResizableBuffer) buf).getSBPXSavedTime();
				result += String.format("\n SBPX cumulative saved time: %s",
						sbpxSavedTime);
			}

		}

		return new XQueryResult(result);
	}

	public String getInfo() {
		return INFO;
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	public String[] getParameter() {
		return PARAMETER;
	}

	public void prepare(final XTCxqueryContext context,
			final String... parameter) throws ServerException {

		// Exactly one parameter is accepted, as both the minimum and the maximum are 1.
		ProcedureUtil.checkParameterCount(parameter, 1, 1, PARAMETER);

		bufferID = ProcedureUtil.getInt(parameter, 0, "BufferID", -1, null,
				true);

		// The manager comes from the current transaction, so execute uses the manager of the
		// context passed to the most recent prepare.
		bufferManager = context.getTransaction().getBufferManager();
	}
}
