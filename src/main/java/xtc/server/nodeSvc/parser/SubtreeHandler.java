package xtc.server.nodeSvc.parser;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;

/**
 * Receives the parts of a subtree from a {@link SubtreeParser}, in document order. The
 * attributes of an element follow its startElement. Adjacent text is delivered as one text.
 * begin comes first and end last; if parsing fails, fail is called instead of end.
 */
public interface SubtreeHandler {

	/**
	 * Called once, before any other call.
	 */
	public void begin(XTCtransaction transaction) throws DocumentException;

	public void end(XTCtransaction transaction) throws DocumentException;

	/**
	 * Replaces end after a failure. StreamSubtreeParser rethrows the exception after this call.
	 */
	public void fail(XTCtransaction transaction) throws DocumentException;

	public void startElement(XTCtransaction transaction, String name) throws DocumentException;

	/**
	 * Closes the element of the latest unmatched startElement, with the same name.
	 */
	public void endElement(XTCtransaction transaction, String name) throws DocumentException;

	/**
	 * Belongs to the element of the latest startElement.
	 */
	public void attribute(XTCtransaction transaction, String name, String value) throws DocumentException;

	public void text(XTCtransaction transaction, String text) throws DocumentException;

	public void comment(XTCtransaction transaction, String text) throws DocumentException;

	/**
	 * @param text target and data, separated by a blank if there is data
	 */
	public void processingInstruction(XTCtransaction transaction, String text) throws DocumentException;
}
