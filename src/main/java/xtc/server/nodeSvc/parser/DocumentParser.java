package xtc.server.nodeSvc.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

import xtc.driver.DocumentSource;
import xtc.driver.transfer.compression.Compression;
import xtc.driver.transfer.stream.RMIInputStreamFactory;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;

/**
 * Parses an XML document (or a fragment with one root element) with SAX and hands its nodes to
 * a {@link SubtreeHandler}. Comments and processing instructions outside the root element and
 * the text between the parts of the prolog are not delivered.
 */
public class DocumentParser implements SubtreeParser {

	/** Size of the transfer buffer for documents sent by a client. */
	private static final int TRANSFER_BUFFER_SIZE = 16384;

	/** The XML text, if the document was given as string. */
	private String document;

	/** The input, if the document was given as stream or input source. */
	private InputSource inputSource;

	/** The document sent by a client. */
	private DocumentSource documentSource;

	/**
	 * @param document the XML text
	 */
	public DocumentParser(final String document) {
		this.document = document;
	}

	/**
	 * @param file the XML file
	 * @throws FileNotFoundException if the file cannot be opened
	 */
	public DocumentParser(final File file) throws FileNotFoundException {
		setNewSource(file);
	}

	public DocumentParser(final InputStream in) {
		this.inputSource = new InputSource(in);
	}

	public DocumentParser(final InputSource inputSource) {
		this.inputSource = inputSource;
	}

	/**
	 * @param source a document sent by a client, with the client's entity resolver and DTD handler
	 */
	public DocumentParser(final DocumentSource source) {
		this.documentSource = source;
	}

	/**
	 * Lets this parser read another file.
	 * 
	 * @throws FileNotFoundException if the file cannot be opened
	 */
	public void setNewSource(final File file) throws FileNotFoundException {
		// The stream is opened here, so a missing file fails at construction rather than in parse.
		final InputSource source = new InputSource(new FileInputStream(file));
		// The system ID lets relative DTD and entity references resolve against the file, and it
		// keeps the entity resolver in parse from being replaced.
		source.setSystemId(file.getAbsoluteFile().toURI().toString());
		// The other sources are cleared because parse prefers the string, then the client
		// document, over the input source.
		this.document = null;
		this.documentSource = null;
		this.inputSource = source;
	}

	@Override
	public void parse(final XTCtransaction transaction, final SubtreeHandler handler)
			throws DocumentException {
		final Handler saxHandler = new Handler(transaction, handler);
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// Without namespace awareness SAX reports qualified names, which are what the handler
			// passes on.
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			final SAXParser parser = factory.newSAXParser();
			final XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(saxHandler);
			reader.setErrorHandler(saxHandler);
			// Registers the handler for lexical events; without it, comments would not arrive.
			reader.setProperty("http://xml.org/sax/properties/lexical-handler", saxHandler);
			// a file of the server's own disk keeps its DTD and entities; other input loads none
			if (inputSource == null || inputSource.getSystemId() == null)
				reader.setEntityResolver(noExternalEntities(null));
			final InputSource source;
			if (document != null) {
				source = new InputSource(new StringReader(document));
			} else if (documentSource != null) {
				source = new InputSource(RMIInputStreamFactory.createInputStream(
						documentSource.getDocumentStream(), Compression.NONE, TRANSFER_BUFFER_SIZE));
				final EntityResolver resolver = documentSource.getEntityResolver();
				// The client's resolver is wrapped, so an entity it cannot supply reads as empty
				// instead of being loaded.
				if (resolver != null)
					reader.setEntityResolver(noExternalEntities(resolver));
				final DTDHandler dtdHandler = documentSource.getDTDHandler();
				if (dtdHandler != null)
					reader.setDTDHandler(dtdHandler);
			} else if (inputSource != null) {
				source = inputSource;
			} else {
				throw new DocumentException("No document to parse.");
			}
			handler.begin(transaction);
			reader.parse(source);
			handler.end(transaction);
		} catch (final SAXException e) {
			handler.fail(transaction);
			// Handler errors travel through SAX wrapped in a SAXException; unwrapping lets the
			// caller see the handler's own exception.
			if (e.getException() instanceof DocumentException)
				throw (DocumentException) e.getException();
			throw new DocumentException(e, "Parsing the document failed: %s", e.getMessage());
		} catch (final IOException e) {
			handler.fail(transaction);
			throw new DocumentException(e, "Reading the document failed: %s", e.getMessage());
		} catch (final ParserConfigurationException e) {
			// Raised before begin, so fail is not called.
			throw new DocumentException(e);
		} catch (final DocumentException e) {
			handler.fail(transaction);
			throw e;
		} finally {
			// A stream from a file, stream or input source is closed after parsing, even when
			// parsing fails, so it cannot be read again.
			if (inputSource != null && inputSource.getByteStream() != null && document == null) {
				try {
					inputSource.getByteStream().close();
				} catch (final IOException e) {
					// the document was read
				}
			}
		}
	}

	/**
	 * Returns a resolver that uses the given resolver, if any, and otherwise supplies empty content
	 * instead of loading external entities or DTDs.
	 */
	private static EntityResolver noExternalEntities(final EntityResolver resolver) {
		return new EntityResolver() {
			@Override
			public InputSource resolveEntity(final String publicId, final String systemId)
					throws SAXException, IOException {
				final InputSource resolved = (resolver == null) ? null
						: resolver.resolveEntity(publicId, systemId);
				// A result that holds only a system ID would make the parser load that ID, so it
				// gets empty content as well.
				if (resolved != null
						&& (resolved.getByteStream() != null || resolved.getCharacterStream() != null))
					return resolved;
				return new InputSource(new StringReader(""));
			}
		};
	}

	/**
	 * Turns the SAX events into handler calls.
	 */
	private static final class Handler extends DefaultHandler2 {
		private final XTCtransaction transaction;
		private final SubtreeHandler handler;
		/**
		 * SAX may split one run of text into several calls; the run is collected and delivered as
		 * one text value.
		 */
		private final StringBuilder text = new StringBuilder();
		/**
		 * Element nesting level; 0 means outside the root element, where text, comments and
		 * processing instructions are dropped.
		 */
		private int depth = 0;

		Handler(final XTCtransaction transaction, final SubtreeHandler handler) {
			this.transaction = transaction;
			this.handler = handler;
		}

		private void flushText() throws DocumentException {
			if (text.length() > 0) {
				final String value = text.toString();
				text.setLength(0);
				if (depth > 0)
					handler.text(transaction, value);
			}
		}

		@Override
		public void startElement(final String uri, final String localName, final String qName,
				final Attributes attributes) throws SAXException {
			try {
				// Flushing before depth++ delivers pending text to the enclosing element before
				// the new element starts.
				flushText();
				depth++;
				handler.startElement(transaction, qName);
				for (int i = 0; i < attributes.getLength(); i++) {
					handler.attribute(transaction, attributes.getQName(i), attributes.getValue(i));
				}
			} catch (final DocumentException e) {
				throw new SAXException(e);
			}
		}

		@Override
		public void endElement(final String uri, final String localName, final String qName)
				throws SAXException {
			try {
				// Flushing before depth-- keeps the last text of an element inside it.
				flushText();
				depth--;
				handler.endElement(transaction, qName);
			} catch (final DocumentException e) {
				throw new SAXException(e);
			}
		}

		@Override
		public void characters(final char[] ch, final int start, final int length) {
			if (depth > 0)
				text.append(ch, start, length);
		}

		@Override
		public void ignorableWhitespace(final char[] ch, final int start, final int length) {
			// Whitespace is kept as ordinary text.
			characters(ch, start, length);
		}

		@Override
		public void comment(final char[] ch, final int start, final int length) throws SAXException {
			if (depth == 0)
				return;
			try {
				flushText();
				handler.comment(transaction, new String(ch, start, length));
			} catch (final DocumentException e) {
				throw new SAXException(e);
			}
		}

		@Override
		public void processingInstruction(final String target, final String data)
				throws SAXException {
			if (depth == 0)
				return;
			try {
				flushText();
				// Example: target "xml-stylesheet" with data "href=a" gives "xml-stylesheet
				// href=a"; empty data gives only the target.
				handler.processingInstruction(transaction,
						(data == null || data.length() == 0) ? target : target + " " + data);
			} catch (final DocumentException e) {
				throw new SAXException(e);
			}
		}

		@Override
		public void fatalError(final org.xml.sax.SAXParseException e) throws SAXException {
			throw e;
		}

		/**
		 * Recoverable errors end the parse just as fatal ones do; warnings keep the default of
		 * being ignored.
		 */
		@Override
		public void error(final org.xml.sax.SAXParseException e) throws SAXException {
			throw e;
		}
	}
}
