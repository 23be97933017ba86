/*
 * Text node wrapper over a remote XTC node. Value handling comes from CharacterData and Node, and
 * its four Text-specific DOM methods each throw a DOMException with code -1.
 */
package xtc.driver.dom;

import org.w3c.dom.DOMException;

import xtc.driver.XTCnode;

/**
 * The Text class.
 */
public class Text extends CharacterData implements org.w3c.dom.Text {
	
	/** Create new text node. */
	public Text(RemoteDocument document, XTCnode node) {
		// createDomNode builds this wrapper for nodes of type NODETYPE_TEXT.
		super(document, node);
	}
	
	 @Override
	public String getWholeText() throws DOMException {
		throw new DOMException((short) -1, "Text [getWholeText]: Not implemented yet.");
	}

	 @Override
	public boolean isElementContentWhitespace() throws DOMException {
		throw new DOMException((short) -1, "Text [isElementContentWhitespace]: Not implemented yet.");
	}

	 @Override
	public org.w3c.dom.Text replaceWholeText(String content) throws DOMException {
		throw new DOMException((short) -1, "Text [replaceWholeText]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.Text splitText(int offset) throws DOMException {
		throw new DOMException((short) -1, "Text [splitText]: Not implemented yet.");
	}
	
}
