package xtc.driver.sax;

import java.io.PrintWriter;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Content handler that writes the events it gets as XML text to a writer; the writer is flushed
 * at the end of the document.
 */
public class SaxPrinter extends DefaultHandler {

	private final PrintWriter out;

	/** Whether the start tag of the last element is still open (so it can end as empty tag). */
	private boolean startTagOpen = false;

	public SaxPrinter(PrintWriter out) {
		this.out = out;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// A child or text must first end the parent's pending start tag with '>'.
		closeStartTag();
		out.print('<');
		out.print(qName);
		for (int i = 0; i < attributes.getLength(); i++) {
			out.print(' ');
			out.print(attributes.getQName(i));
			out.print("=\"");
			out.print(escape(attributes.getValue(i), true));
			out.print('"');
		}
		startTagOpen = true;
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// An element that got no children or text since its start is written as an empty tag, for
		// example <a x="1"/>.
		if (startTagOpen) {
			out.print("/>");
			startTagOpen = false;
		} else {
			out.print("</");
			out.print(qName);
			out.print('>');
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		closeStartTag();
		out.print(escape(new String(ch, start, length), false));
	}

	@Override
	public void endDocument() {
		// This ends a start tag that is still open if the last event was a startElement.
		closeStartTag();
		out.flush();
	}

	private void closeStartTag() {
		if (startTagOpen) {
			out.print('>');
			startTagOpen = false;
		}
	}

	/**
	 * Double quotes are escaped only in attribute values, because those values are written inside
	 * double quotes.
	 */
	private static String escape(String text, boolean attribute) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append(attribute ? "&quot;" : "\"");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
