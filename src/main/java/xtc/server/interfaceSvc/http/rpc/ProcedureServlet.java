/*
 * Runs a procedure through metaDataMgr inside the session's transaction and streams its result
 * back as UTF-8 XML. The procedure name is whatever follows "/rpc/execute/" in the request URI,
 * and the positional arguments come from request parameters named param1, param2 and so on. GET
 * and POST differ only in how they collect those arguments. A string result is written as is, and
 * a document result is serialized by SubtreePrinter; any other result type leaves the body empty.
 */
package xtc.server.interfaceSvc.http.rpc;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import xtc.server.interfaceSvc.connection.Session;
import xtc.server.interfaceSvc.http.TXServlet;
import xtc.server.nodeSvc.SubtreePrinter;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc2.XQueryResult;

/**
 * Executes the procedure named in the request URI and writes its result as XML.
 */
public class ProcedureServlet extends TXServlet {

	protected void doGet(HttpServletRequest req,
			HttpServletResponse resp, Session session)
			throws ServletException, IOException, ServerException {

		String procedure = req.getRequestURI();
		// The pattern's length minus one is 13, the length of "/rpc/execute/", so
		// "/rpc/execute/foo" yields the name "foo".
		procedure = procedure.substring("/rpc/execute/*".length() - 1);
		List<String> params = new ArrayList<String>();
		String param = req.getParameter("param1");
		int paramIndex = 1;
		// Collection stops at the first missing index: with param1 and param3 but no param2, only
		// param1 is passed.
		while (param != null) {
			params.add(param);
			param = req.getParameter("param" + (++paramIndex));
		}
		// An empty name comes from a URI that ends right after the prefix, and it is rejected
		// before anything executes.
		if ((procedure == null) || procedure.isEmpty()) {
			throw new ServletException(
					"Missing URL appendix containing procedure to be executed!");
		} else {
			XQueryResult result = metaDataMgr.executeProcedure(
					session.getTransaction(), procedure,
					params.toArray(new String[0]));

			resp.setContentType("text/xml; charset=UTF-8");
			resp.setHeader("Content-disposition", "inline;");
			// Autoflush is off, so the explicit flush below is what pushes the buffered bytes out.
			PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(
					resp.getOutputStream(), 1024), "UTF-8"), false);
			if(result.getResultType() == XQueryResult.ResultType.STRING) {
				printWriter.print(result.getStringResult());
			} else if(result.getResultType() == XQueryResult.ResultType.DOCUMENT) {
				SubtreePrinter.print(session.getTransaction(),
						result.getNodeResult(), printWriter);
			}
			printWriter.flush();
			resp.setStatus(HttpServletResponse.SC_OK);

		}
	}


	protected void doPost(HttpServletRequest req,
			HttpServletResponse resp, Session session)
			throws ServletException, IOException, ServerException {

		String procedure = req.getRequestURI();
		procedure = procedure.substring("/rpc/execute/*".length() - 1);
		
		// Retrieve parameters and values.
		Map<String, Object> parameters = req.getParameterMap();
		Iterator<String> it = parameters.keySet().iterator();
		List<String> keyList = new ArrayList<String>();
		// Bare "param" with no digits also matches, and it sorts first because it is the shortest.
		Pattern pattern = Pattern.compile("param\\d*");
		while(it.hasNext()) {
			String key = it.next();
			Matcher matcher = pattern.matcher(key);
			if(matcher.matches()) {
				keyList.add(key);
			}
		}
		// Order parameters by their numeric suffix (param1, param2, ..., param10).
		Collections.sort(keyList, new Comparator<String>() {
			public int compare(String first, String second) {
				// Comparing lengths first gives numeric order for these names: param9 (6 chars)
				// comes before param10 (7 chars), whereas plain string order would put param10
				// right after param1.
				if (first.length() != second.length()) {
					return first.length() - second.length();
				}
				return first.compareTo(second);
			}
		});
		List<String> paramList = new ArrayList<String>();
		for (String key : keyList) {
			// Gaps are not checked here: param1 and param3 become arguments 0 and 1. Only the
			// first value of a repeated parameter is used.
			String [] values = (String[]) parameters.get(key);
			paramList.add(values[0]);
		}
		String [] params = paramList.toArray(new String[0]);
		
		// Unlike doGet, this method does not reject an empty procedure name and passes it through.
		XQueryResult result = metaDataMgr.executeProcedure(
				session.getTransaction(), procedure,
				params);

		resp.setContentType("text/xml; charset=UTF-8");
		resp.setHeader("Content-disposition", "inline;");
		PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(
				resp.getOutputStream(), 1024), "UTF-8"), false);
		if(result.getResultType() == XQueryResult.ResultType.STRING) {
			printWriter.print(result.getStringResult());
		} else if(result.getResultType() == XQueryResult.ResultType.DOCUMENT) {
			SubtreePrinter.print(session.getTransaction(),
					result.getNodeResult(), printWriter);
		}
		printWriter.flush();
		resp.setStatus(HttpServletResponse.SC_OK);

	}


}
