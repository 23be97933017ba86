/*
 * Represents the document node of a stored document. It wraps an XTCnode built locally, whose
 * Dewey ID is derived from the DocID, and it reports itself with the fixed DOM document type and
 * name. The root element is fetched from the shared RemoteDocument on every call to
 * getDocumentElement. The element and text factories return nodes with a null Dewey ID that carry
 * only a tag name or text data.
 */
package xtc.driver.dom;

import java.rmi.RemoteException;

import org.w3c.dom.DOMException;

import xtc.driver.DocID;
import xtc.driver.XTCdeweyID;
import xtc.driver.XTCnode;

/**
 * A stored document, read and changed node by node through its {@link RemoteDocument}. Nodes
 * made with createElement or createTextNode are not stored; they serve as arguments of
 * appendChild or insertBefore, which store a copy of their name or value.
 */
public class Document extends Node implements org.w3c.dom.Document {

	/** Creates the document node of the given remote document. */
	public Document(RemoteDocument document, DocID docID) {
		// No server call is made here. Name and value stay null, matching the fields the document
		// type does not carry.
		super(document, new XTCnode(new XTCdeweyID(docID), NODETYPE_DOCUMENT, null, null));
	}

	@Override
	public short getNodeType() {
		// The DOM type is returned directly rather than derived from the wrapped node's type byte.
		return DOCUMENT_NODE;
	}

	@Override
	public String getNodeName() {
		// "#document" is the fixed DOM node name of any document node.
		return "#document";
	}

	@Override
	public org.w3c.dom.Document getOwnerDocument() {
		// Null, as DOM specifies for a document node itself, since it has no owner document.
		return null;
	}

	@Override
	public org.w3c.dom.Element getDocumentElement() {
		try {
			// The root is fetched from the server anew on every call, not cached. The cast needs
			// the root to come back as an element node. A RemoteException is turned into a
			// DOMException, since this DOM method cannot throw checked exceptions.
			return (org.w3c.dom.Element) createDomNode(document.getRoot());
		} catch (RemoteException re) {
			throw new DOMException((short) -1, "Document [getDocumentElement]: " + re.getMessage());
		}
	}

	@Override
	public org.w3c.dom.Element createElement(String tagName) throws DOMException {
		// The node has no Dewey ID and no value. The tag name is its only data, kept in the name
		// field where element nodes carry it.
		return new Element(document, new XTCnode(null, NODETYPE_ELEMENT, null, tagName));
	}

	@Override
	public org.w3c.dom.Text createTextNode(String data) {
		// The text data goes in the value field and the name stays null, following how XTCnode
		// fills its fields for text nodes.
		return new Text(document, new XTCnode(null, NODETYPE_TEXT, data, null));
	}

	@Override
	public org.w3c.dom.DocumentType getDoctype() throws DOMException {
		throw new DOMException((short) -1, "Document [getDoctype]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.DOMImplementation getImplementation() throws DOMException {
		throw new DOMException((short) -1, "Document [getImplementation]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.DocumentFragment createDocumentFragment() throws DOMException {
		throw new DOMException((short) -1, "Document [createDocumentFragment]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.Comment createComment(String data) throws DOMException {
		throw new DOMException((short) -1, "Document [createComment]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.CDATASection createCDATASection(String data) throws DOMException {
		throw new DOMException((short) -1, "Document [createCDATASection]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
		throw new DOMException((short) -1, "Document [createProcessingInstruction]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.Attr createAttribute(String name) throws DOMException {
		throw new DOMException((short) -1, "Document [createAttribute]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.EntityReference createEntityReference(String name) throws DOMException {
		throw new DOMException((short) -1, "Document [createEntityReference]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.NodeList getElementsByTagName(String tagname) throws DOMException {
		throw new DOMException((short) -1, "Document [getElementsByTagName]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.Node importNode(org.w3c.dom.Node importedNode, boolean deep) throws DOMException {
		throw new DOMException((short) -1, "Document [importNode]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
		throw new DOMException((short) -1, "Document [createElementNS]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
		throw new DOMException((short) -1, "Document [createAttributeNS]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.NodeList getElementsByTagNameNS(String namespaceURI, String localName) throws DOMException {
		throw new DOMException((short) -1, "Document [getElementsByTagNameNS]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.Element getElementById(String elementId) throws DOMException {
		throw new DOMException((short) -1, "Document [getElementById]: Not implemented yet.");
	}

	@Override
	public String getInputEncoding() throws DOMException {
		throw new DOMException((short) -1, "Document [getInputEncoding]: Not implemented yet.");
	}

	@Override
	public String getXmlEncoding() throws DOMException {
		throw new DOMException((short) -1, "Document [getXmlEncoding]: Not implemented yet.");
	}

	@Override
	public boolean getXmlStandalone() throws DOMException {
		throw new DOMException((short) -1, "Document [getXmlStandalone]: Not implemented yet.");
	}

	@Override
	public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
		throw new DOMException((short) -1, "Document [setXmlStandalone]: Not implemented yet.");
	}

	@Override
	public String getXmlVersion() throws DOMException {
		throw new DOMException((short) -1, "Document [getXmlVersion]: Not implemented yet.");
	}

	@Override
	public void setXmlVersion(String xmlVersion) throws DOMException {
		throw new DOMException((short) -1, "Document [setXmlVersion]: Not implemented yet.");
	}

	@Override
	public boolean getStrictErrorChecking() throws DOMException {
		throw new DOMException((short) -1, "Document [getStrictErrorChecking]: Not implemented yet.");
	}

	@Override
	public void setStrictErrorChecking(boolean strictErrorChecking) throws DOMException {
		throw new DOMException((short) -1, "Document [setStrictErrorChecking]: Not implemented yet.");
	}

	@Override
	public String getDocumentURI() throws DOMException {
		throw new DOMException((short) -1, "Document [getDocumentURI]: Not implemented yet.");
	}

	@Override
	public void setDocumentURI(String documentURI) throws DOMException {
		throw new DOMException((short) -1, "Document [setDocumentURI]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.Node adoptNode(org.w3c.dom.Node source) throws DOMException {
		throw new DOMException((short) -1, "Document [adoptNode]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.DOMConfiguration getDomConfig() throws DOMException {
		throw new DOMException((short) -1, "Document [getDomConfig]: Not implemented yet.");
	}

	@Override
	public void normalizeDocument() throws DOMException {
		throw new DOMException((short) -1, "Document [normalizeDocument]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.Node renameNode(org.w3c.dom.Node n, String namespaceURI, String qualifiedName) throws DOMException {
		throw new DOMException((short) -1, "Document [renameNode]: Not implemented yet.");
	}
}
