/*
 * Builds a DOM document from nested startNode and endNode callbacks that describe path synopsis
 * nodes, then serializes it as indented XML text. A stack holds the current parent, starting with
 * the document itself. Each startNode appends a new element under the top of the stack and pushes
 * it, and endNode pops it, so the calls must be properly nested. A DOM document takes a single
 * element child, so only one node may be started at top level. toXML serializes whatever has been
 * built so far.
 */
package xtc.server.metaData.external;

import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import xtc.server.metaData.pathSynopsis.PathSynopsisSnapshotBuilder;
import xtc.server.nodeSvc.DocumentException;

public class PSNodeToXMLConverter implements PathSynopsisSnapshotBuilder {

	private final Document document;

	private final Deque<Node> stack;

	public PSNodeToXMLConverter() throws DocumentException {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			this.document = builder.getDOMImplementation().createDocument(
					null, null, null);
			this.stack = new ArrayDeque<Node>();
			// The document sits at the bottom of the stack, so the first started node becomes its
			// root element.
			this.stack.push(this.document);
		} catch (Exception e) {
			throw new DocumentException(e, "Error creating new DOM");
		}
	}

	public void endNode() throws DocumentException {
		this.stack.pop();
	}

	public void startNode(int pcr, int vocId, String name, byte attributeFlag,
			int count, int updates, double avgLength) throws DocumentException {
		Element elem = this.document.createElement(name);

		// attributes for pcr, vocId, count, attributeFlag, updates, avgLength
		elem.setAttribute("VocID", Integer.toString(vocId));
		elem.setAttribute("PCR", Integer.toString(pcr));
		elem.setAttribute("Count", Integer.toString(count));

		// The attribute marker is written only when the flag is 0; any other flag value adds
		// nothing.
		if (attributeFlag == 0)
			elem.setAttribute("attribute", "true");

		elem.setAttribute("Updates", Integer.toString(updates));
		elem.setAttribute("AvgLength", Double.toString(avgLength));

		// Appending before pushing makes later nodes nest inside this one until endNode pops it.
		this.stack.peek().appendChild(elem);
		this.stack.push(elem);
	}

	public String toXML() throws DocumentException {
		try {
			DOMSource source = new DOMSource(this.document);
			Transformer trans = TransformerFactory.newInstance()
					.newTransformer();
			trans.setOutputProperty(OutputKeys.METHOD, "xml");
			trans.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			// This processor-specific output property sets two spaces per nesting level, on top of
			// the INDENT setting.
			trans.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "2");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");

			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			trans.transform(source, result);

			return writer.toString();
		} catch (Exception e) {
			throw new DocumentException(e, "Error converting pathsynopsis to XML");
		}
	}

}
