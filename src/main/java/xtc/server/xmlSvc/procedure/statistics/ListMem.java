/*
 * Reports JVM heap figures, followed by one line per registered contributor. Contributors that
 * also implement InfoContributorMemory get their memory figures added to their line. Contributors
 * are added and removed through synchronized methods and read in the synchronized execute, so the
 * list stays fixed during a report. Takes no parameters.
 */
package xtc.server.xmlSvc.procedure.statistics;

import java.util.ArrayList;
import java.util.List;

import xtc.server.util.ServerException;
import xtc.server.xmlSvc.procedure.DynamicProcedure;
import xtc.server.xmlSvc.procedure.InfoContributor;
import xtc.server.xmlSvc.procedure.InfoContributorMemory;
import xtc.server.xmlSvc.procedure.MemInfoObject;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * Lists the memory use of the Java VM and of the components that registered with it.
 */
public class ListMem implements Procedure, DynamicProcedure {

	private static final String INFO = "Lists the memory use of the server";

	private static final String[] PARAMETER = new String[] {};

	/** The registered components. */
	private final List<InfoContributor> contributors = new ArrayList<InfoContributor>();

	public synchronized void addInfoContributor(InfoContributor infoContributor) {
		contributors.add(infoContributor);
	}

	public synchronized void removeInfoContributor(InfoContributor infoContributor) {
		contributors.remove(infoContributor);
	}

	public void prepare(XTCxqueryContext context, String... params) throws ServerException {
		ProcedureUtil.checkParameterCount(params, 0, 0, PARAMETER);
	}

	public synchronized XQueryResult execute() throws ServerException {
		Runtime runtime = Runtime.getRuntime();
		StringBuilder result = new StringBuilder();
		// Used memory is derived as total minus free; e.g. a total of 536870912 bytes with
		// 209715200 free reports 327155712 used.
		result.append(String.format("JVM: used %s bytes, total %s bytes, max %s bytes\n",
				runtime.totalMemory() - runtime.freeMemory(), runtime.totalMemory(), runtime.maxMemory()));
		for (InfoContributor contributor : contributors) {
			result.append(contributor.getInfo());
			// Only contributors that can report memory get the source name, current load and
			// maximum size appended after their info text.
			if (contributor instanceof InfoContributorMemory) {
				MemInfoObject memInfo = ((InfoContributorMemory) contributor).getMemoryInfo();
				result.append(String.format(": %s, load %s, max size %s", memInfo.getSourceName(),
						memInfo.getCurrentLoad(), memInfo.getMaxSize()));
			}
			result.append("\n");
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
