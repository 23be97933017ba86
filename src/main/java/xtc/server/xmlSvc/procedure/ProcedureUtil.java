package xtc.server.xmlSvc.procedure;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import xtc.server.util.ServerException;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * Registry of the server's procedures and helpers for reading their parameters. There is one
 * instance of each procedure; it is found by its name ({@link Procedure#getName()}), ignoring
 * case. Components that feed a procedure (buffers, the auto index manager) register with that
 * instance, and every execution prepares and executes it (a procedure that is no
 * {@link DynamicProcedure} is executed on a new instance each time).
 */
public final class ProcedureUtil {

	private static final Logger log = Logger.getLogger(ProcedureUtil.class);

	/** The procedures, by class name. */
	private static final String[] PROCEDURE_CLASSES = {
			"xtc.server.xmlSvc.procedure.util.List",
			"xtc.server.xmlSvc.procedure.util.ListTemp",
			"xtc.server.xmlSvc.procedure.util.DumpIndex",
			"xtc.server.xmlSvc.procedure.util.GetPcrs",
			"xtc.server.xmlSvc.procedure.util.STC",
			"xtc.server.xmlSvc.procedure.util.ShowPathSynopsis",
			"xtc.server.xmlSvc.procedure.AI",
			"xtc.server.xmlSvc.procedure.IdxDefinitionsReadTest",
			"xtc.server.xmlSvc.procedure.buffer.BufferInfo",
			"xtc.server.xmlSvc.procedure.buffer.BufferSelfTuning",
			"xtc.server.xmlSvc.procedure.buffer.BufferUtil",
			"xtc.server.xmlSvc.procedure.buffer.ClearBuffers",
			"xtc.server.xmlSvc.procedure.statistics.ListBuffer",
			"xtc.server.xmlSvc.procedure.statistics.ListBuffers",
			"xtc.server.xmlSvc.procedure.statistics.ListMem",
			"xtc.server.xmlSvc.procedure.statistics.ListVocabulary",
			"xtc.server.xmlSvc.procedure.statistics.ListWaitForGraph",
			"xtc.server.xmlSvc.procedure.statistics.Runstats",
			"xtc.server.xmlSvc.procedure.tpox.TPoX",
			"xtc.server.xmlSvc.procedure.workload.InternalDomWalker",
			"xtc.server.xmlSvc.procedure.workload.XPathScan",
			"xtc.server.xmlSvc.procedure.xmis.XMIS" };

	/** The procedure instances by lower case name, in the order of PROCEDURE_CLASSES. */
	private static final Map<String, Procedure> procedures = load();

	private ProcedureUtil() {
	}

	/**
	 * Runs once while the class initializes. If two procedures share a lower-case name, the later
	 * instance replaces the earlier one but keeps the earlier position.
	 */
	private static Map<String, Procedure> load() {
		Map<String, Procedure> map = new LinkedHashMap<String, Procedure>();
		for (String className : PROCEDURE_CLASSES) {
			try {
				// Each class needs a public no-argument constructor. Catching Throwable also
				// covers a missing class or a failed static initializer, which raise errors rather
				// than exceptions.
				Procedure procedure = (Procedure) Class.forName(className).newInstance();
				// Lower-case keys let getProcedure match any spelling of the name.
				map.put(procedure.getName().toLowerCase(), procedure);
			} catch (Throwable e) {
				// A procedure that cannot be created is left out; the others stay available.
				log.warn(String.format("Procedure %s not available: %s", className, e));
			}
		}
		return map;
	}

	/**
	 * Returns the procedure with the given name, ignoring case.
	 * 
	 * @return the procedure, or <code>null</code> if there is none of that name
	 */
	public static Procedure getProcedure(String name) {
		// A null name finds nothing instead of throwing.
		return (name == null) ? null : procedures.get(name.toLowerCase());
	}

	/**
	 * Returns all procedures.
	 */
	public static Collection<Procedure> getPlans() {
		// A read-only view backed by the registry; the elements are the registered instances
		// themselves.
		return Collections.unmodifiableCollection(procedures.values());
	}

	/**
	 * Prepares the named procedure with the given context and parameters and executes it.
	 * Executions of the same dynamic procedure run one after the other.
	 * 
	 * @throws ProcedureException if there is no procedure of that name
	 * @throws ServerException if the procedure fails
	 */
	public static XQueryResult executeProcedure(XTCxqueryContext context, String name,
			String... params) throws ServerException {
		Procedure procedure = getProcedure(name);
		if (procedure == null) {
			throw new ProcedureException("Unknown procedure '%s'. EXECUTE LIST lists all procedures.", name);
		}
		if (!(procedure instanceof DynamicProcedure)) {
			// prepare keeps the parameters in the procedure's fields: each execution gets a new
			// instance; only the registered (dynamic) ones are shared
			try {
				// The registered instance serves only as a pattern here; its class must still have
				// a public no-argument constructor.
				procedure = procedure.getClass().newInstance();
			} catch (Exception e) {
				throw new ProcedureException(e, "Procedure '%s' cannot be created.", name);
			}
		}
		// Holding the lock from prepare through execute keeps another thread from replacing the
		// prepared fields in between. A fresh instance is local to this call, so its lock is never
		// contended.
		synchronized (procedure) {
			// A null array becomes an empty one, so procedures can read params.length without a
			// check.
			procedure.prepare(context, (params == null) ? new String[0] : params);
			return procedure.execute();
		}
	}

	/**
	 * Checks that between min and max parameters are given.
	 * 
	 * @param parameterInfo the description of the parameters, for the error message
	 * @throws ProcedureException if there are fewer or more parameters
	 */
	public static void checkParameterCount(String[] params, int min, int max, String[] parameterInfo)
			throws ProcedureException {
		// A null array counts as zero parameters.
		int count = (params == null) ? 0 : params.length;
		if (count < min || count > max) {
			StringBuilder message = new StringBuilder();
			if (min == max) {
				message.append(String.format("Wrong number of parameters: %s given, %s expected.", count, min));
			} else {
				message.append(String.format("Wrong number of parameters: %s given, %s to %s expected.", count, min, max));
			}
			if (parameterInfo != null && parameterInfo.length > 0) {
				message.append("\nParameters:");
				for (String info : parameterInfo) {
					message.append("\n   ").append(info);
				}
			}
			throw new ProcedureException(message.toString());
		}
	}

	/**
	 * Returns the parameter at the given index, or the default value if it is not given.
	 * 
	 * @param validValues the values allowed (ignoring case), or <code>null</code> for any
	 * @param required whether the parameter must be given
	 * @throws ProcedureException if a required parameter is missing or the value is not allowed
	 */
	public static String getString(String[] params, int index, String name, String defaultValue,
			String[] validValues, boolean required) throws ProcedureException {
		String value = get(params, index, name, required);
		if (value == null) {
			return defaultValue;
		}
		if (validValues != null) {
			for (String validValue : validValues) {
				if (validValue.equalsIgnoreCase(value)) {
					// The value is returned in the caller's spelling, not that of the matching
					// valid value, so callers must compare ignoring case.
					return value;
				}
			}
			throw new ProcedureException("Invalid value '%s' for parameter %s.", value, name);
		}
		return value;
	}

	/**
	 * Returns the parameter at the given index as int, or the default value if it is not given.
	 * 
	 * @param validValues the values allowed, or <code>null</code> for any
	 * @param required whether the parameter must be given
	 * @throws ProcedureException if a required parameter is missing, the value is no integer or
	 *         not allowed
	 */
	public static int getInt(String[] params, int index, String name, int defaultValue, int[] validValues,
			boolean required) throws ProcedureException {
		String value = get(params, index, name, required);
		if (value == null) {
			return defaultValue;
		}
		int intValue;
		try {
			// Whitespace around the number is allowed, so " 12 " gives 12. A value beyond the int
			// range fails like any other non-integer.
			intValue = Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new ProcedureException("Parameter %s must be an integer, not '%s'.", name, value);
		}
		if (validValues != null) {
			for (int validValue : validValues) {
				if (validValue == intValue) {
					return intValue;
				}
			}
			throw new ProcedureException("Invalid value '%s' for parameter %s.", value, name);
		}
		return intValue;
	}

	/**
	 * Returns the parameter at the given index as boolean ("true" or "false", ignoring case), or the
	 * default value if it is not given.
	 * 
	 * @throws ProcedureException if a required parameter is missing or the value is no boolean
	 */
	public static boolean getBoolean(String[] params, int index, String name, boolean defaultValue,
			boolean required) throws ProcedureException {
		String value = get(params, index, name, required);
		if (value == null) {
			return defaultValue;
		}
		// Both checks trim, so " TRUE " is accepted.
		if (value.trim().equalsIgnoreCase("true")) {
			return true;
		} else if (value.trim().equalsIgnoreCase("false")) {
			return false;
		}
		throw new ProcedureException("Parameter %s must be TRUE or FALSE, not '%s'.", name, value);
	}

	/** Returns the parameter at the index, or null if it is not given (an empty string counts as not given). */
	private static String get(String[] params, int index, String name, boolean required)
			throws ProcedureException {
		// A negative or too large index reads as not given, like a missing entry.
		String value = (params != null && index >= 0 && index < params.length) ? params[index] : null;
		// Only the empty string counts as absent; a value of blanks is kept and reaches the
		// caller.
		if (value != null && value.isEmpty()) {
			value = null;
		}
		if (value == null && required) {
			throw new ProcedureException("Missing parameter %s (parameter %s).", name, index + 1);
		}
		return value;
	}
}
