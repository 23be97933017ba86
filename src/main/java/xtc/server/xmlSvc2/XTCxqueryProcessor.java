package xtc.server.xmlSvc2;

import xtc.server.taSvc.XTCtransaction;

/**
 * Entry point for evaluating an XQuery program inside the caller's transaction. The constants are
 * property keys under which the output path, the compiler rules file and the compiler version are
 * configured.
 */
public interface XTCxqueryProcessor {
    
    /** Specifies the directory to use for output files. */
    public static final String OUTPUT_PATH = "xtc.server.xmlSvc.XTCxqueryProcessor.outputPath";
    
    /** Declares the location of the XQuery compiler rules file. */
    public static final String COMPILER_RULES_FILE = "xtc.server.xmlSvc.XTCxqueryProcessor.compilerRules";
    
    /** Specifies the compiler version */
    public static final String COMPILER_VERSION = "xtc.server.xmlSvc.XTCxqueryProcessor.version";

	/**
	 * Processes an XQuery program and returns the result.
	 *
	 * @param transaction the transaction in which the query processing should run
	 * @param xquery the XQuery program
	 * @param resultType the type of the result
     * @param collectDotPlans determines whether to collect the dot-graphs determined while processing the queries
	 * @return the output
	 */
	public XQueryResult process(XTCtransaction transaction, String xquery, XQueryResult.ResultType resultType, boolean collectDotPlans) throws XQueryException;

}
