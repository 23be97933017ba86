/*
 * Prints the info text of each registered contributor on its own line, in registration order, and
 * takes no parameters. The contributor list is changed and read only in synchronized methods. As a
 * dynamic procedure, the single registered instance collects the registrations and is the one
 * executed.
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
 * Lists the buffer assignment of the containers, as reported by the buffer manager that registered
 * with it.
 */
public class ListBuffers implements Procedure, DynamicProcedure {

	private static final String INFO = "Lists the buffers of all containers";

	private static final String[] PARAMETER = new String[] {};

	/** The registered buffer managers. */
	private final List<InfoContributor> contributors = new ArrayList<InfoContributor>();

	public synchronized void addInfoContributor(InfoContributor infoContributor) {
		contributors.add(infoContributor);
	}

	public synchronized void removeInfoContributor(InfoContributor infoContributor) {
		contributors.remove(infoContributor);
	}

	public void prepare(XTCxqueryContext context, String... params) throws ServerException {
		// With min and max both 0, any parameter is rejected, and the empty PARAMETER array adds
		// no parameter list to the error message.
		ProcedureUtil.checkParameterCount(params, 0, 0, PARAMETER);
	}

	public synchronized XQueryResult execute() throws ServerException {
		StringBuilder result = new StringBuilder();
		for (InfoContributor contributor : contributors) {
			// With nothing registered the result is an empty string.
			result.append(contributor.getInfo()).append("\n");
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
