package xtc.driver;

import java.io.Serializable;
import java.util.List;

import org.w3c.dom.Document;

/**
 * The result of a query, a procedure or a command as the client sees it: the string result and,
 * depending on the result type, a document, a node or a node list, together with the processing
 * time and the info objects the server attached.
 */
public class XTCxqueryResult implements Serializable {

	/**
	 * Results cross the wire serialized, so client and server must agree on this value.
	 */
	private static final long serialVersionUID = 23L;

	/** The result types a query can be asked for. */
	public enum ResultType {
		/**
		 * The type says which result field to read. STATISTICS_ONLY suggests only the processing
		 * time and info objects matter.
		 */
		STRING, NODE, DOCUMENT, ELEMENT_NODES, SEQUENCE, STRING_SEQUENCE, STATISTICS_ONLY
	}

	/** The string result. */
	private String stringResult;

	/** The document result. */
	private Document documentResult;

	/** The node result. */
	private XTCnode nodeResult;

	/** The node list result. */
	private List<XTCnode> nodeListResult;

	/** The processing time in ms. */
	private long processingTime;

	/** The result type. */
	private ResultType resultType = ResultType.STRING;

	/** The info objects attached by the server. */
	private List<InfoObject> infoObjects;

	/**
	 * Creates a result holding the given string.
	 * 
	 * @param stringResult the string result
	 */
	public XTCxqueryResult(String stringResult) {
		// Only the string result is set here. The other results stay null and the time 0 until
		// their setters run, and the type stays STRING.
		this.stringResult = stringResult;
	}

	public String getStringResult() {
		return stringResult;
	}

	public Document getDocumentResult() {
		return documentResult;
	}

	public void setDocumentResult(Document documentResult) {
		this.documentResult = documentResult;
	}

	public XTCnode getNodeResult() {
		return nodeResult;
	}

	public void setNodeResult(XTCnode nodeResult) {
		this.nodeResult = nodeResult;
	}

	public List<XTCnode> getNodeListResult() {
		return nodeListResult;
	}

	public void setNodeListResult(List<XTCnode> nodeListResult) {
		this.nodeListResult = nodeListResult;
	}

	public long getProcessingTime() {
		return processingTime;
	}

	public void setProcessingTime(long processingTime) {
		this.processingTime = processingTime;
	}

	public ResultType getResultType() {
		return resultType;
	}

	/**
	 * Setting the type neither fills nor clears the matching result field; callers must keep the
	 * two in step.
	 */
	public void setResultType(ResultType resultType) {
		this.resultType = resultType;
	}

	/**
	 * Returns the info objects attached by the server, or null if there are none.
	 */
	public List<InfoObject> getInfoObjects() {
		return infoObjects;
	}

	/**
	 * Replaces the whole list rather than adding one object. A null argument makes getInfoObjects
	 * return null.
	 */
	public void setInfoObject(List<InfoObject> infoObjects) {
		this.infoObjects = infoObjects;
	}

	@Override
	public String toString() {
		// Prints the string result only, whatever the result type.
		return stringResult;
	}
}
