/*
 * Gives a DOM attribute view of a stored node. Name and value are read from the cached XTCnode,
 * and setValue goes through the inherited setNodeValue. The owner element is fetched from the
 * server as the parent of the attribute's Dewey ID.
 */
package xtc.driver.dom;

import java.rmi.RemoteException;

import org.w3c.dom.DOMException;
import org.w3c.dom.TypeInfo;

import xtc.driver.XTCnode;

/**
 * A stored attribute.
 */
public class Attr extends Node implements org.w3c.dom.Attr {

	/** Creates the attribute for the given xtc node. */
	public Attr(RemoteDocument document, XTCnode node) {
		super(document, node);
	}

	@Override
	public String getName() {
		return node.getName();
	}

	@Override
	public String getValue() {
		return node.getValue();
	}

	@Override
	public String getNodeValue() throws DOMException {
		return node.getValue();
	}

	@Override
	public void setValue(String value) throws DOMException {
		setNodeValue(value);
	}

	@Override
	public boolean getSpecified() {
		return true;
	}

	@Override
	public org.w3c.dom.Element getOwnerElement() {
		try {
			// The server is asked again on every call. A RemoteException is rethrown as a
			// DOMException, because this DOM method cannot declare checked exceptions.
			return (org.w3c.dom.Element) createDomNode(document.getParent(node.getDeweyID()));
		} catch (RemoteException re) {
			throw new DOMException((short) -1, "Attr [getOwnerElement]: " + re.getMessage());
		}
	}

	@Override
	public TypeInfo getSchemaTypeInfo() {
		throw new DOMException((short) -1, "Attr [getSchemaTypeInfo]: Not implemented yet.");
	}

	@Override
	public boolean isId() {
		return false;
	}
}
