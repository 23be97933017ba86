/*
 * Rebuilds SAX events from a flat stream of stored nodes, in which attribute nodes follow their
 * element. Each element is pushed on a stack and its startElement is deferred in a pending
 * AttributesImpl until a later element or text node arrives or the stream ends, so the attributes
 * can be collected first. Before each element or text node, open elements whose Dewey ID is not a
 * parent of the new node's ID are popped and closed. When the stream runs out, the scanner is
 * closed and the remaining elements are closed before endDocument.
 */
package xtc.driver.sax;

import java.util.Stack;

import org.apache.log4j.Logger;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import xtc.driver.XTCdeweyID;
import xtc.driver.XTCexception;
import xtc.driver.XTCnode;
import xtc.driver.dom.Node;

/**
 * Event based sax parser for generating xml documents from parsing atomic nodes.
 * 
 * 
 */
public class SaxParser {

	/**
	 * The logger.
	 */
	private static final Logger log = Logger.getLogger(SaxParser.class);

	private boolean displayNodeIDs;

	private final SaxStream scanner;

	public SaxParser(SaxStream scanner) {
		this.displayNodeIDs = false;
		this.scanner = scanner;
	}

	public void parse(ContentHandler contentHandler) throws XTCexception {
		try {
			XTCnode node = null;
			// Holds elements whose endElement is still owed; the top is the innermost open
			// element.
			Stack openTags = new Stack();
			AttributesImpl at = null;
			contentHandler.startDocument();
			while (true) {
				while (scanner.hasNext()) {
					node = scanner.next();

					// node types: 0 element, 1 attribute, 2 text
					byte nodeType = node.getType();
					if ((nodeType == Node.NODETYPE_ELEMENT) || (nodeType == Node.NODETYPE_TEXT)) { // empty tags
													// issue
						XTCdeweyID dID = node.getDeweyID();
						// Pops siblings and finished ancestors. Example: element a, attribute x,
						// then sibling b: a is popped, and because its start is still pending,
						// startElement(a, {x}) and endElement(a) are sent back to back.
						while (true) {
							if (openTags.empty()) {
								break;
							}

							if (((XTCnode) openTags.peek()).getDeweyID()
									.isParentOf(dID)) {
								break;
							}
							XTCnode openTag = (XTCnode) openTags.pop();
							String tagName = decorate(openTag,
									openTag.getName());
							if (at != null) {
								try {
									contentHandler.startElement("", "", tagName,
											at);
									at = null;
								} catch (SAXException ex) {
									scanner.close();
									throw new XTCexception(ex);
								}
							}

							try {
								contentHandler.endElement("", "", tagName);
							} catch (SAXException ex) {
								scanner.close();
								throw new XTCexception(ex);
							}
						}

						// The new node is a child of the top element, so that element's deferred
						// start must be sent before the child's events.
						if (at != null) {
							try {
								XTCnode openTag = (XTCnode) openTags.peek();
								contentHandler
										.startElement(
												"",
												"",
												decorate(openTag,
														openTag.getName()), at);
								at = null;
							} catch (SAXException ex) {
								scanner.close();
								throw new XTCexception(ex);
							}
						}
					}

					if (nodeType == Node.NODETYPE_ELEMENT) {
						openTags.push(node);
						// Every element gets a fresh list, so its start stays pending even when it
						// has no attributes.
						at = new AttributesImpl();
					} else if (nodeType == Node.NODETYPE_ATTRIBUTE) {
						if (at == null) {
							at = new AttributesImpl();
						}
						at.addAttribute("", "",
								decorate(node, node.getName()), "",
								node.getValue());
					} else if (nodeType == Node.NODETYPE_TEXT) {
						try {
							char[] vAsChars = decorate(node,
									node.getValue()).toCharArray();
							contentHandler.characters(vAsChars, 0,
									vAsChars.length);
						} catch (SAXException ex) {
							scanner.close();
							throw new XTCexception(ex);
						}
					}
				}

				scanner.close();
				// Unwinds from innermost to outermost; only the first pop can still have a pending
				// start.
				while (!openTags.empty()) {
					XTCnode openTag = (XTCnode) openTags.pop();
					String tagname = decorate(openTag, openTag.getName());
					if (at != null) {
						try {
							contentHandler.startElement("", "", tagname, at);
							at = null;
						} catch (SAXException ex) {
							throw new XTCexception(ex);
						}
					}

					try {
						contentHandler.endElement("", "", tagname);
					} catch (SAXException ex) {
						throw new XTCexception(ex);
					}
				}

				// The enclosing loop runs once, since this path always returns.
				contentHandler.endDocument();
				return;
			}
		} catch (Exception ex) {
			// Any failure, including an XTCexception raised above, is logged and wrapped again.
			log.error(ex);
			throw new XTCexception(ex);
		}
	}

	private String decorate(XTCnode node, String nodeString) {
		String result = nodeString;
		// Names and text values get the node's Dewey ID and a colon as prefix when this is on.
		if (displayNodeIDs) {
			result = node.getDeweyID() + ":" + result;
		}
		return result;
	}

	public boolean isDisplayNodeIDs() {
		return displayNodeIDs;
	}

	public void setDisplayNodeIDs(boolean displayNodeIDs) {
		this.displayNodeIDs = displayNodeIDs;
	}
}
