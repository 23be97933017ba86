package xtc.driver.transfer.load;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import xtc.driver.XTCexception;

/**
 * Analyzes a document, or all ".xml" documents of a directory as one collection, on the client
 * for a path-oriented load: the names go into a dictionary, the paths into a path synopsis and the
 * content into a list of nodes, each node naming its path by the PCR of its path synopsis node.
 * Elements that hold content are not stored as nodes; they follow from the paths of their content.
 * <p>
 * {@link #getStream()} delivers the result in this form (numbers big-endian, unsigned):
 * <ol>
 * <li>4 bytes: number of dictionary entries, 1 byte: vocIDLength, then the entries: 2 bytes
 * length of the name, the name in UTF-8, the vocID in vocIDLength bytes (vocIDs count from 1);</li>
 * <li>4 bytes: number of path synopsis nodes, 1 byte: pcrLength, then the nodes in PCR order (PCRs
 * count from 1) as {@link DAPathSynopsisNode#getBytes(int, int)} writes them; a root node names
 * itself as its parent;</li>
 * <li>4 bytes: number of nodes, then the nodes in document order as {@link DANodes} writes them:
 * empty elements (type 0, the PCR of the element), texts (type 1, the PCR of their element) and
 * attributes (type 2, the PCR of the attribute). The last byte of a node is the level of the
 * lowest element that holds both the node and the node before it (the root element has level 1;
 * an empty element holds itself); 0 marks the first node of a document.</li>
 * </ol>
 * Texts that are only white space are left out.
 */
public class DocumentAnalyzer {

	private final DADictionary dictionary = new DADictionary();

	private final DAPathSynopsis pathSynopsis = new DAPathSynopsis(dictionary);

	private final DANodes nodes = new DANodes();

	/**
	 * Analyzes the given document, or all ".xml" documents of the given directory.
	 * 
	 * @param source path of a document or a directory
	 * @throws XTCexception if a document cannot be read or parsed
	 */
	public DocumentAnalyzer(String source) throws XTCexception {
		File sourceFile = new File(source);
		List<File> files = new ArrayList<File>();
		// Directory entries are sorted by name so that the collection always loads in the same
		// order. Subdirectories and non-".xml" files are skipped.
		if (sourceFile.isDirectory()) {
			File[] entries = sourceFile.listFiles();
			if (entries != null) {
				Arrays.sort(entries);
				for (File entry : entries) {
					if (entry.isFile() && entry.getName().endsWith(".xml")) {
						files.add(entry);
					}
				}
			}
			if (files.isEmpty()) {
				throw new XTCexception(String.format("No .xml files found in '%s'.", sourceFile.getAbsolutePath()));
			}
		} else {
			// A single path is parsed as given, whatever its extension.
			files.add(sourceFile);
		}

		SAXParser parser;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			parser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			throw new XTCexception(e);
		} catch (SAXException e) {
			throw new XTCexception(e);
		}
		for (File file : files) {
			try {
				// One parser is reused for all files. Each file gets a fresh Handler, so the level
				// state restarts at 0, while the dictionary, path synopsis and nodes build up
				// across documents.
				parser.reset();
				parser.parse(file, new Handler());
			} catch (SAXException e) {
				// Only the message of the cause is kept.
				throw new XTCexception(String.format("Error parsing '%s': %s", file.getAbsolutePath(), e.getMessage()));
			} catch (IOException e) {
				throw new XTCexception(String.format("Error reading '%s': %s", file.getAbsolutePath(), e.getMessage()));
			}
		}
	}

	/**
	 * Returns the analyzed collection in the form described above.
	 */
	public InputStream getStream() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// prepare must run before the entries are read. It chooses vocIDLength, which the path
		// synopsis nodes then also use.
		int vocIDLength = dictionary.prepare();
		out.write(DANodes.getBytes(4, dictionary.length()), 0, 4);
		out.write(vocIDLength);
		for (byte[] entry = dictionary.getNext(); entry != null; entry = dictionary.getNext()) {
			out.write(entry, 0, entry.length);
		}

		// every document has a root element, so the path synopsis is never empty
		out.write(DANodes.getBytes(4, pathSynopsis.length()), 0, 4);
		// The returned pcrLength is written as a single byte ahead of the path synopsis nodes.
		out.write(pathSynopsis.prepare(vocIDLength));
		for (byte[] psNode = pathSynopsis.getNext(); psNode != null; psNode = pathSynopsis.getNext()) {
			out.write(psNode, 0, psNode.length);
		}

		out.write(DANodes.getBytes(4, nodes.length()), 0, 4);
		for (byte[] node = nodes.getNext(); node != null; node = nodes.getNext()) {
			out.write(node, 0, node.length);
		}
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * Feeds one document into the dictionary, the path synopsis and the node list.
	 */
	private final class Handler extends DefaultHandler {

		/** The open elements: their path synopsis nodes and whether they hold content yet. */
		private final List<DAPathSynopsisNode> openNodes = new ArrayList<DAPathSynopsisNode>();

		private final List<Boolean> openHasContent = new ArrayList<Boolean>();

		/** Text collected since the last tag. */
		private final StringBuilder text = new StringBuilder();

		/**
		 * Level of the lowest open element that held the last node written; 0 before the first
		 * node of the document.
		 */
		private int lastLevel = 0;

		@Override
		public void startDocument() {
			pathSynopsis.startDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Pending text must be flushed before the parent is marked. Otherwise text in front of
			// the first child would count as mixed content.
			flushText();
			markContent();
			DAPathSynopsisNode psNode = pathSynopsis.startElement(dictionary.getClientVocID(qName));
			openNodes.add(psNode);
			openHasContent.add(Boolean.FALSE);
			for (int i = 0; i < attributes.getLength(); i++) {
				String value = attributes.getValue(i);
				DAPathSynopsisNode attributeNode = pathSynopsis.addAttribute(
						dictionary.getClientVocID(attributes.getQName(i)), utf8Length(value));
				// lcaLevel must be computed before lastLevel is moved. For example, in <a><b/><c
				// x="1"/></a> the attribute x gets min(1, 2) = 1, which is a.
				nodes.addAttribute(attributeNode, value, lcaLevel());
				lastLevel = openNodes.size();
				// An element with attributes holds content, so it is never stored as an empty
				// element.
				openHasContent.set(openHasContent.size() - 1, Boolean.TRUE);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			flushText();
			int level = openNodes.size();
			if (!openHasContent.get(level - 1)) {
				// an element without attributes, texts and children is stored as a node of its own
				nodes.addEmptyElement(openNodes.get(level - 1), lcaLevel());
				lastLevel = level;
			}
			openNodes.remove(level - 1);
			openHasContent.remove(level - 1);
			// the elements above the closed one hold whatever it held
			if (lastLevel > openNodes.size()) {
				lastLevel = openNodes.size();
			}
			pathSynopsis.endElement();
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void endDocument() {
			pathSynopsis.endDocument();
		}

		/**
		 * Writes the collected text as a text node of the current element.
		 */
		private void flushText() {
			// Text outside the root element, and text that is only white space, is dropped.
			if (text.length() > 0 && !openNodes.isEmpty() && text.toString().trim().length() > 0) {
				String value = text.toString();
				int level = openNodes.size();
				// text that follows other content of the element makes it mixed
				pathSynopsis.addText(utf8Length(value), openHasContent.get(level - 1));
				nodes.addTextNode(openNodes.get(level - 1), value, lcaLevel());
				lastLevel = level;
				openHasContent.set(level - 1, Boolean.TRUE);
			}
			// The buffer is always cleared, so dropped white space never joins the next text.
			text.setLength(0);
		}

		/** Marks the current element as holding content, as a child starts in it. */
		private void markContent() {
			if (!openHasContent.isEmpty()) {
				openHasContent.set(openHasContent.size() - 1, Boolean.TRUE);
			}
		}

		/**
		 * Level of the lowest element holding the node written next and the node written before:
		 * all elements open now down to lastLevel still hold the node before.
		 */
		private int lcaLevel() {
			// When lastLevel is deeper than the current element, the current element is the lowest
			// one shared.
			return Math.min(lastLevel, openNodes.size());
		}
	}

	private static int utf8Length(String value) {
		try {
			// Returns a length in UTF-8 bytes, not chars. For example, "é" counts as 2.
			return value.getBytes("utf-8").length;
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			return value.length();
		}
	}
}
