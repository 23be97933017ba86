/*
 * Counts the nodes of a document that match a simple path, optionally compared with a value, by
 * scanning every node. prepare rebuilds the path from the parameters and replaces each element or
 * attribute name with its vocabulary ID from the collection's dictionary. It splits off any
 * comparison and asks the path synopsis for the PCRs matching the ID path. execute streams all
 * nodes below the root nodes, keeps those whose PCR is in that set and applies the comparison if
 * any. It reports the match count with the elapsed milliseconds. Only collections with a path
 * synopsis are accepted.
 */
package xtc.server.xmlSvc.procedure.workload;

import java.util.Set;

import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.accessSvc.elementless.ElNode;
import xtc.server.metaData.Collection;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.FlatteningStream;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureException;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

public class XPathScan implements Procedure {
	private static final String INFO = "Evaluates a simple XPath query " + //
			"by scanning the internal document.";

	private static final String[] PARAMETER = { //
			"DOCUMENT - name (and path) of the document", //
			"XPATH    - XPATH expression", //
			"EX1: ex xpathscan sample.xml //book/@xtc:id=\"book3\"", //
			"EX2: ex xpathscan sample.xml //book//title", //
			"EX3: ex xpathscan sample.xml //book/author=\"Harry D.\"", };

	private ElCollection collection = null;
	XTCtransaction transaction;
	private String XPathQuery = "";
	private String value = "";
	private double dValue = 0;
	/**
	 * PCRs of the synopsis paths that match the ID path; execute accepts a node only if its PCR is
	 * in this set.
	 */
	private Set<Integer> pcrs = null;
	private boolean valueExist = false;
	/**
	 * 0 for =, 1 for <, 2 for >; it stays 0 when no operator is present, but it is only read when
	 * valueExist is set.
	 */
	private int comparisonType = 0;
	private boolean numericComparison = false;

	@Override
	public void prepare(XTCxqueryContext context, String... params) throws ServerException {
		ProcedureUtil.checkParameterCount(params, 2, 5, PARAMETER);

		Collection<?> mdCollection = context.getMetaDataMgr().getCollection(context.getTransaction(), params[0]);

		if (!(ElCollection.class.isInstance(mdCollection))) {
			throw new DocumentException("Document %s has not path synopsis.", new Object[] { params[0] });
		}
		this.collection = ElCollection.class.cast(mdCollection);
		PathSynopsisMgr psMgr = collection.getPathSynopsis();

		this.transaction = context.getTransaction();

		// Parameters after the document name are joined with single spaces, so a value such as
		// "Harry D." split into two arguments is restored; the trailing space is then cut off.
		for (int i = 1; i < params.length; i++) {
			this.XPathQuery += params[i] + " ";
		}

		this.XPathQuery = this.XPathQuery.substring(0, this.XPathQuery.length() - 1);

		// prepare query = translate names to VocId and search for values
		String XPathQueryIDed = "";
		int lastIdx = 0;
		int index = 0;
		String lastName = "";

		// Names are gathered character by character and flushed as IDs on /, @ or an operator. For
		// example, //book/@xtc:id becomes //, the ID of book, /@ and the ID of xtc:id, so if book
		// had ID 5 and xtc:id ID 9 the result is //5/@9.
		for (; index < this.XPathQuery.length(); index++) {
			if (this.XPathQuery.charAt(index) == '/') {
				if (lastName.length() > 0) {
					XPathQueryIDed += translate(lastName, this.collection, this.transaction);
				}

				lastName = "";

				XPathQueryIDed += "/";
			} else if (this.XPathQuery.charAt(index) == '@') {

				if (lastName.length() > 0) {
					XPathQueryIDed += translate(lastName, this.collection, this.transaction);
				}
				lastName = "";
				XPathQueryIDed += "@";
			} else if (this.XPathQuery.charAt(index) == '[') {
				throw new ProcedureException("Unfortunately [] predicates are not supported yet.");
			} else if (this.XPathQuery.charAt(index) == '=') {
				if (lastName.length() > 0) {
					XPathQueryIDed += translate(lastName, this.collection, this.transaction);
				}
				lastName = "";
				this.valueExist = true;
				// Scanning stops at the operator, leaving index on it for the value extraction
				// below.
				break;

			} else if (this.XPathQuery.charAt(index) == '<') {
				if (lastName.length() > 0) {
					XPathQueryIDed += translate(lastName, this.collection, this.transaction);
				}
				lastName = "";
				this.valueExist = true;
				this.comparisonType = 1;
				break;

			} else if (this.XPathQuery.charAt(index) == '>') {
				if (lastName.length() > 0) {
					XPathQueryIDed += translate(lastName, this.collection, this.transaction);
				}
				lastName = "";
				this.valueExist = true;
				this.comparisonType = 2;
				break;

			} else {
				lastName += this.XPathQuery.charAt(index);
			}
		}

		// A value ending in a quote is a string: for author="Harry D." the substring starts two
		// past the =, skipping the opening quote, and stops before the closing quote, giving Harry
		// D. Otherwise everything after the operator is parsed as a double, so >30 gives 30.0, and
		// non-numeric text throws NumberFormatException.
		if (valueExist) {
			// search for a value
			if (this.XPathQuery.charAt(this.XPathQuery.length() - 1) == '"') {
				value = this.XPathQuery.substring(index + 2, this.XPathQuery.length() - 1);
			} else {
				this.dValue = Double.parseDouble(this.XPathQuery.substring(index + 1, this.XPathQuery.length()));
				this.numericComparison = true;
			}
		} else {
			// Without an operator the loop ran to the end of the query, so the last name is still
			// pending and must be flushed here.
			if (lastName.length() > 0) {
				XPathQueryIDed += translate(lastName, this.collection, this.transaction);
			}
		}

		this.pcrs = psMgr.getPCRsForPath(this.transaction, XPathQueryIDed);
	}

	private String translate(final String name, Collection<?> collection, XTCtransaction transaction)
			throws DocumentException {
		return String.valueOf(collection.getDictionary().getVocabularyID(transaction, name));
	}

	@Override
	public XQueryResult execute() throws ServerException {

		// An empty set means no synopsis path matched, so the full scan is skipped.
		if (this.pcrs.size() == 0) {
			return new XQueryResult("No valid paths found!");
		}

		long start = System.nanoTime();
		// Flattens the subtree of each root node into one stream of nodes.
		Stream<? extends PalNode<?>> scanner = new FlatteningStream<PalNode<?>, PalNode<?>>(
				this.collection.getRootNodes(this.transaction)) {
			@Override
			protected Stream<? extends PalNode<?>> getOutStream(PalNode<?> next) throws DocumentException {
				return next.getSubtree(XPathScan.this.transaction);
			}
		};
		int count = 0;
		while (scanner.hasNext()) {
			ElNode node = (ElNode) scanner.next();
			if (this.pcrs.contains(node.getPCR())) {
				if (valueExist) {
					// Text nodes are skipped when comparing values, so the value is read only from
					// matching nodes of other types.
					if (node.getType() != ElNode.NODETYPE_TEXT) {
						if (this.numericComparison) {
							switch (this.comparisonType) {
							case 0: // =
								// A node value that is not numeric makes parseDouble throw, which
								// ends the scan with that exception.
								if (Double.parseDouble(node.getValue(this.transaction)) == this.dValue)
									count++;
								break;

							case 1: // <
								if (Double.parseDouble(node.getValue(this.transaction)) < this.dValue)
									count++;
								break;
							case 2: // >
								if (Double.parseDouble(node.getValue(this.transaction)) > this.dValue)
									count++;
								break;
							default:
								throw new ServerException("Unknown comparison type " + this.comparisonType);
							}
						} else { // string comparison
							// Strings compare lexicographically through String.compareTo, so for
							// example "10" counts as smaller than "9".
							switch (this.comparisonType) {
							case 0: // =
								if (node.getValue(this.transaction).compareTo(this.value) == 0)
									count++;
								break;

							case 1: // <
								if (node.getValue(this.transaction).compareTo(this.value) < 0)
									count++;
								break;
							case 2: // >
								if (node.getValue(this.transaction).compareTo(this.value) > 0)
									count++;
								break;
							default:
								throw new ServerException("Unknown comparison type " + this.comparisonType);
							}
						}
					}
				} else { // no value search
					count++;
				}
			}
		}
		long end = System.nanoTime();
		// Elapsed nanoseconds are divided down to whole milliseconds, so a scan that takes under 1
		// ms reports 0.
		return new XQueryResult(String.format("Required %s ms for %d matches", ((end - start) / 1000000), count));
	}

	@Override
	public String getInfo() {
		return INFO;
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public String[] getParameter() {
		return PARAMETER;
	}

}
