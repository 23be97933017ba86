/*
 * Trains a TextCompressor while a SAX parser reads a document: character data is buffered, and
 * each trimmed, non-empty run plus every attribute value goes to tc.learnText. The buffer is
 * flushed when an element starts and when the document ends.
 */
package xtc.server.util.compression;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import xtc.server.taSvc.XTCtransaction;

public class CompressionHandler extends DefaultHandler {

	private final XTCtransaction transaction;
	private StringBuilder currentText;
	private TextCompressor tc;

	public CompressionHandler(XTCtransaction transaction, TextCompressor tc) {
		this.transaction = transaction;
		this.tc = tc;
	}

	@Override
	public void startDocument() throws SAXException {
		currentText = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		this.currentText.append(ch, start, length);

	}

	/**
	 * The buffer is cleared only when trimmed text was learned, so whitespace-only content stays
	 * and joins the next run.
	 */
	private void handleText() throws SAXException {
		String text = currentText.toString().trim();
		if (text.length() > 0) {
			tc.learnText(text);
			currentText.setLength(0);
		}
	}

	/**
	 * End tags do not flush, so <a>x</a>y<b> is learned as the single run "xy" when b starts.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		if (currentText.length() > 0) {
			handleText();
		}
		
		// Attribute values are learned untrimmed.
		for (int i = 0; i < attributes.getLength(); i++) {
			tc.learnText(attributes.getValue(i));
		}
	}

	@Override
	public void endDocument() throws SAXException {
		if (this.currentText.length() > 0) {
			handleText();
		}
	}

}
