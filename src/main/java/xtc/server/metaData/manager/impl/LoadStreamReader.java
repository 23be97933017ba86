package xtc.server.metaData.manager.impl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.SubtreeHandler;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.taSvc.XTCtransaction;

/**
 * Reads a document (or a collection of documents) that the client prepared for a path-oriented
 * load (see xtc.driver.transfer.load.DocumentAnalyzer): a dictionary, a path synopsis and the
 * content nodes, each naming its path by a PCR and the level of its lowest common ancestor with
 * the node before. The documents are handed out as parsers that rebuild their elements from the
 * paths.
 */
class LoadStreamReader {

	private static final byte EMPTY_ELEMENT = 0;
	private static final byte TEXT = 1;
	private static final byte ATTRIBUTE = 2;

	/** A node of the path synopsis of the stream. */
	private static final class PathNode {
		final int parent;
		final String name;
		final boolean attribute;

		PathNode(int parent, String name, boolean attribute) {
			this.parent = parent;
			this.name = name;
			this.attribute = attribute;
		}
	}

	/** A content node of the stream. */
	private static final class Node {
		final byte type;
		final int pcr;
		final String text;
		final int lcaLevel;

		Node(byte type, int pcr, String text, int lcaLevel) {
			this.type = type;
			this.pcr = pcr;
			this.text = text;
			this.lcaLevel = lcaLevel;
		}
	}

	private final Map<Integer, PathNode> pathSynopsis = new HashMap<Integer, PathNode>();

	private final List<List<Node>> documents = new ArrayList<List<Node>>();

	LoadStreamReader(InputStream stream) throws DocumentException {
		DataInputStream in = new DataInputStream(stream);
		try {
			Map<Integer, String> dictionary = new HashMap<Integer, String>();
			int entries = in.readInt();
			int vocIDLength = in.readUnsignedByte();
			for (int i = 0; i < entries; i++) {
				byte[] name = new byte[in.readUnsignedShort()];
				in.readFully(name);
				dictionary.put(readNumber(in, vocIDLength), new String(name, "UTF-8"));
			}

			int psNodes = in.readInt();
			int pcrLength = in.readUnsignedByte();
			for (int i = 0; i < psNodes; i++) {
				int pcr = readNumber(in, pcrLength);
				int parent = readNumber(in, pcrLength);
				int vocID = readNumber(in, vocIDLength);
				int typeByte = in.readUnsignedByte();
				// Type byte: bit 0 marks an attribute, bits 1-3 and 4-6 give the byte length minus
				// one of the count and the mixed count, and bit 7 means an 8-byte average follows.
				// For 0x93 that is an attribute, two 2-byte counts, then 8 bytes.
				in.skipBytes(((typeByte >> 1) & 0x7) + 1); // count
				in.skipBytes(((typeByte >> 4) & 0x7) + 1); // mixed count
				if ((typeByte & 0x80) != 0) {
					in.skipBytes(8); // average content length
				}
				// A path node that names itself as parent is a root and is stored with parent -1.
				pathSynopsis.put(pcr, new PathNode((parent == pcr) ? -1 : parent, dictionary.get(vocID), (typeByte & 1) != 0));
			}

			int nodes = in.readInt();
			List<Node> document = null;
			for (int i = 0; i < nodes; i++) {
				int infoByte = in.readUnsignedByte();
				// Info byte: bits 0-2 give the type and bits 3-4 the PCR length minus one. If bit
				// 7 is set, bits 5-6 give the byte length minus one of a length field; otherwise
				// they are the text length itself, 0 to 3.
				byte type = (byte) (infoByte & 0x7);
				int pcr = readNumber(in, ((infoByte >> 3) & 0x3) + 1);
				int lengthBits = (infoByte >> 5) & 0x3;
				int textLength = ((infoByte & 0x80) != 0) ? readNumber(in, lengthBits + 1) : lengthBits;
				byte[] text = new byte[textLength];
				in.readFully(text);
				int lcaLevel = in.readUnsignedByte();
				// A node whose lowest common ancestor has level 0 starts a new document; the first
				// node always starts one.
				if ((lcaLevel == 0) || (document == null)) {
					document = new ArrayList<Node>();
					documents.add(document);
				}
				document.add(new Node(type, pcr, new String(text, "UTF-8"), lcaLevel));
			}
		} catch (IOException e) {
			throw new DocumentException(e, "Reading the prepared document failed.");
		}
	}

	/**
	 * Big-endian unsigned; a length of 0 yields 0.
	 */
	private static int readNumber(DataInputStream in, int length) throws IOException {
		int value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | in.readUnsignedByte();
		}
		return value;
	}

	/**
	 * @return a parser for each document of the stream
	 */
	List<SubtreeParser> getDocuments() {
		List<SubtreeParser> parsers = new ArrayList<SubtreeParser>();
		for (final List<Node> document : documents) {
			parsers.add(new SubtreeParser() {
				public void parse(XTCtransaction transaction, SubtreeHandler handler) throws DocumentException {
					replay(transaction, document, handler);
				}
			});
		}
		return parsers;
	}

	/**
	 * Rebuilds the elements of a document from the paths of its content nodes: before each node
	 * the elements below their lowest common ancestor with the node before are closed, and the
	 * elements on the path to the node that are not open yet are opened.
	 */
	private void replay(XTCtransaction transaction, List<Node> document, SubtreeHandler handler)
			throws DocumentException {
		List<PathNode> open = new ArrayList<PathNode>();
		handler.begin(transaction);
		try {
			for (Node node : document) {
				// Closes the elements deeper than the lowest common ancestor with the node before.
				while (open.size() > node.lcaLevel) {
					handler.endElement(transaction, open.remove(open.size() - 1).name);
				}
				PathNode pathNode = pathNode(node.pcr);
				List<PathNode> path = new ArrayList<PathNode>();
				// An attribute's path node is the attribute itself, so the walk up starts at its
				// owning element.
				for (PathNode element = (node.type == ATTRIBUTE) ? pathNode(pathNode.parent) : pathNode; element != null; element = (element.parent == -1) ? null
						: pathNode(element.parent)) {
					path.add(0, element);
				}
				// Only elements deeper than the open ones are started. This assumes the open
				// elements are the leading part of this node's path.
				for (int level = open.size(); level < path.size(); level++) {
					open.add(path.get(level));
					handler.startElement(transaction, path.get(level).name);
				}
				if (node.type == TEXT) {
					handler.text(transaction, node.text);
				} else if (node.type == ATTRIBUTE) {
					handler.attribute(transaction, pathNode.name, node.text);
				} else if (node.type != EMPTY_ELEMENT) {
					throw new DocumentException("Unknown node type %s in the prepared document.", node.type);
				}
			}
			while (!open.isEmpty()) {
				handler.endElement(transaction, open.remove(open.size() - 1).name);
			}
		} catch (DocumentException e) {
			handler.fail(transaction);
			throw e;
		}
		handler.end(transaction);
	}

	private PathNode pathNode(int pcr) throws DocumentException {
		PathNode node = pathSynopsis.get(pcr);
		if (node == null) {
			throw new DocumentException("Unknown PCR %s in the prepared document.", pcr);
		}
		return node;
	}
}
