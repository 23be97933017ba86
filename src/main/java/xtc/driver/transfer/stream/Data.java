package xtc.driver.transfer.stream;

import java.io.Serializable;

/**
 * A chunk read from an {@link RMIInputStream}: the buffer, the number of bytes read into it (-1
 * at the end of the stream) and the number of bytes still available without blocking.
 */
public class Data implements Serializable {

	/**
	 * Both ends of the RMI call must use the same value, or the chunk cannot be deserialized.
	 */
	private static final long serialVersionUID = 23L;

	private final byte[] data;

	private final int length;

	private final int available;

	public Data(byte[] data, int length, int available) {
		this.data = data;
		this.length = length;
		this.available = available;
	}

	public byte[] getData() {
		return data;
	}

	public int getLength() {
		return length;
	}

	public int getAvailable() {
		return available;
	}
}
