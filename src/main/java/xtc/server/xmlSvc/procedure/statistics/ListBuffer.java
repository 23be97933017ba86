/*
 * Keeps a list of registered info contributors and prints the info text of every contributor, or
 * only of those whose info ID equals the requested buffer ID, one per line. Registration and
 * execute are synchronized on the instance, so the list cannot change while it is being printed.
 * As a dynamic procedure, the registered instance itself is executed, and ProcedureUtil also locks
 * it around prepare and execute.
 */
package xtc.server.xmlSvc.procedure.statistics;

import java.util.ArrayList;
import java.util.List;

import xtc.server.util.ServerException;
import xtc.server.xmlSvc.procedure.DynamicProcedure;
import xtc.server.xmlSvc.procedure.InfoContributor;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * Lists the state of the buffers that registered with it (each buffer registers when it starts
 * and unregisters at its shutdown; its info ID is its container number).
 */
public class ListBuffer implements Procedure, DynamicProcedure {

	private static final String INFO = "Lists the state of the open buffers";

	private static final String[] PARAMETER = { "[BUFFERID] - ID of the buffer; all buffers if omitted" };

	/** The registered buffers. */
	private final List<InfoContributor> contributors = new ArrayList<InfoContributor>();

	/** The buffer to list, or -1 for all. */
	private int bufferID;

	public synchronized void addInfoContributor(InfoContributor infoContributor) {
		contributors.add(infoContributor);
	}

	public synchronized void removeInfoContributor(InfoContributor infoContributor) {
		contributors.remove(infoContributor);
	}

	public void prepare(XTCxqueryContext context, String... params) throws ServerException {
		ProcedureUtil.checkParameterCount(params, 0, 1, PARAMETER);
		// -1 stands for all buffers; a missing or empty parameter yields it.
		bufferID = ProcedureUtil.getInt(params, 0, "BufferID", -1, null, false);
	}

	public synchronized XQueryResult execute() throws ServerException {
		StringBuilder result = new StringBuilder();
		for (InfoContributor contributor : contributors) {
			if (bufferID == -1 || contributor.getInfoID() == bufferID) {
				result.append(contributor.getInfo()).append("\n");
			}
		}
		// Each match appends at least a newline, so an empty result means nothing matched: with -1
		// nothing is registered, otherwise no contributor has that ID, e.g. "Buffer 7 not open."
		if (result.length() == 0) {
			result.append((bufferID == -1) ? "No buffers open.\n" : String.format("Buffer %s not open.\n", bufferID));
		}
		return new XQueryResult(result.toString());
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
}
