/*
 * Lets a caller steer the self-tuning buffer manager by a function name with up to two arguments.
 * prepare reads the function first and decides how to read the other two parameters from it. For
 * "goal" they are a buffer ID and a target response time; for every other function they are a size
 * and an immediate flag. execute then dispatches on the same name to one manager call and returns
 * a short text message. prepare must run before execute.
 */
package xtc.server.xmlSvc.procedure.buffer;

import xtc.server.propCtrl.manager.SelfTuningBufferManager;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * <p>
 * Controls the self tuning features of the buffer manager.
 * </p>
 * 
 * <p>
 * Supported functions:
 * </p>
 * 
 * <ul>
 * <li>resize</li>
 * <li>increase</li>
 * <li>decrease</li>
 * 
 * <li>goal</li>
 * 
 * <li>reset</li>
 * </ul>
 * 
 */
public class BufferSelfTuning implements Procedure {

	// procedure
	private static final String[] PARAMETER = {
			"FUNCTION - {resize, increase, decrease, reset, goal}",
			"SIZE - size in bytes | BufferID - id of the buffer(if goal)",
			"TRUE/FALSE - immediate resize | GOAL - goal response time" };
	private static final String INFO = "controls the self tuning features of the buffer manager";

	// actual arguments
	private SelfTuningBufferManager bufferManager;
	private int size;
	/**
	 * Passed only to increaseGlobalSize; decrease ignores it.
	 */
	private boolean immediate;
	private String function;
	private double goal;
	/**
	 * Keeps its default of 0 unless prepare took the "goal" path, so a non-goal call never hits
	 * the bufferID != -1 check with a value set here.
	 */
	private int bufferID;

	// Methods
	public XQueryResult execute() throws ServerException {
		String result = "";

		// Names are compared ignoring case, so "RESIZE" selects this branch too.
		if (function.equalsIgnoreCase("resize")) {
			bufferManager.resizeBuffers();
			result = "buffer resizing algorithmn started";
		} else if (function.equalsIgnoreCase("increase") && size > 0) {
			bufferManager.increaseGlobalSize(size, immediate);
			result = String.format(
					"global buffersize increased by %s bytes", size);
		} else if (function.equalsIgnoreCase("decrease") && size > 0) {
			bufferManager.decreaseGlobalSize(size);
			result = String.format(
					"global buffersize decreased by %s bytes", size);
		} else if (function.equalsIgnoreCase("reset")) {
			bufferManager.resetSTCounters();
			result = "Buffer Self Tuning counters reseted";
		} else if (function.equalsIgnoreCase("goal") && bufferID != -1) {
		    bufferManager.setGoalResponseTime(goal, bufferID);
		    result = String.format("Responsetime Goal for Buffer %s set to %s", bufferID, goal);
		}

		else
			result = "unsupported function, check Parameters";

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

		ProcedureUtil.checkParameterCount(parameter, 1, 3, PARAMETER);

		function = ProcedureUtil.getString(parameter, 0, "Function", null,
				null, true);
		// The meaning of parameters 1 and 2 depends on the function name, so this test must come
		// before they are read.
		if(function.equalsIgnoreCase("goal")){
		    bufferID = ProcedureUtil.getInt(parameter, 1, "BufferID", -1, null,
		            true);
		    // The text is parsed with Double.parseDouble, which throws NumberFormatException for
		    // input that is not a number.
		    goal = Double.parseDouble(ProcedureUtil.getString(parameter, 2, "GOAL", "0.0", null, true));
		}
		else{
		size = ProcedureUtil.getInt(parameter, 1, "SIZE", -1, null, false);
		immediate = ProcedureUtil.getBoolean(parameter, 2, "immediate", false,
				false);
		}
		// The cast throws ClassCastException when the transaction's manager is not a
		// SelfTuningBufferManager.
		bufferManager = (SelfTuningBufferManager) context.getTransaction()
				.getBufferManager();
	}
}
