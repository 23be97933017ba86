/*
 * Implements the DOM string edits on a stored node's value. Each edit reads the current value,
 * builds the new string locally and hands the whole result to setNodeValue. A null value reads as
 * the empty string, so getLength is then 0.
 */
package xtc.driver.dom;

import org.w3c.dom.DOMException;

import xtc.driver.XTCnode;

/**
 * Text content of a stored node; changes are written to the server with
 * {@link Node#setNodeValue(String)}.
 */
public class CharacterData extends Node implements org.w3c.dom.CharacterData {

	/** Creates a character data node for the given xtc node. */
	public CharacterData(RemoteDocument document, XTCnode node) {
		super(document, node);
	}

	@Override
	public String getData() throws DOMException {
		String value = node.getValue();
		return (value == null) ? "" : value;
	}

	@Override
	public void setData(String data) throws DOMException {
		setNodeValue(data);
	}

	@Override
	public int getLength() {
		return getData().length();
	}

	@Override
	public String substringData(int offset, int count) throws DOMException {
		String data = getData();
		checkOffset(offset, data);
		// Example: for data "hello", offset 3 and count 10, the end is min(5, 13) = 5, which gives
		// "lo". A negative count is treated as 0 and gives "".
		return data.substring(offset, Math.min(data.length(), offset + Math.max(count, 0)));
	}

	@Override
	public void appendData(String arg) throws DOMException {
		setNodeValue(getData() + arg);
	}

	@Override
	public void insertData(int offset, String arg) throws DOMException {
		String data = getData();
		checkOffset(offset, data);
		setNodeValue(data.substring(0, offset) + arg + data.substring(offset));
	}

	@Override
	public void deleteData(int offset, int count) throws DOMException {
		replaceData(offset, count, "");
	}

	@Override
	public void replaceData(int offset, int count, String arg) throws DOMException {
		String data = getData();
		checkOffset(offset, data);
		// The same clamping as in substringData applies. Replacing at offset 1 with count 2 in
		// "hello" keeps "h" and "lo" around arg.
		int end = Math.min(data.length(), offset + Math.max(count, 0));
		setNodeValue(data.substring(0, offset) + arg + data.substring(end));
	}

	private void checkOffset(int offset, String data) throws DOMException {
		// An offset equal to the length is allowed, so insertData can append at the end and
		// deleteData at the end removes nothing.
		if (offset < 0 || offset > data.length()) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "CharacterData: offset " + offset
					+ " out of range.");
		}
	}
}
