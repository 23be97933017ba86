package xtc.driver;

import java.io.Serializable;

/**
 * Client side copy of a stored node, as the server sends it: its Dewey ID, its type (0 element,
 * 1 attribute, 2 text, 3 document, 4 blob), its value (attributes and text) and its name
 * (elements and attributes). The fields that a type does not carry are null.
 */
public class XTCnode implements Serializable {

	/**
	 * Nodes cross the wire serialized, so client and server must agree on this value.
	 */
	private static final long serialVersionUID = 23L;

	/** The Dewey ID of the node. */
	private final XTCdeweyID deweyID;

	/** The node type. */
	private final byte type;

	/** The value of the node. */
	private final String value;

	/** The name of the node. */
	private final String name;

	/**
	 * Creates a node.
	 * 
	 * @param deweyID the Dewey ID
	 * @param type the node type
	 * @param value the value, or null
	 * @param name the name, or null
	 */
	public XTCnode(XTCdeweyID deweyID, byte type, String value, String name) {
		this.deweyID = deweyID;
		// The type is stored as given; it is never checked against the five codes listed above.
		this.type = type;
		this.value = value;
		this.name = name;
	}

	public XTCdeweyID getDeweyID() {
		return deweyID;
	}

	public byte getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// An element prints as ID, space and name; a value adds '=' and the value. With both null,
		// only the ID and one space remain.
		return deweyID + " " + (name != null ? name : "") + (value != null ? "=" + value : "");
	}
}
