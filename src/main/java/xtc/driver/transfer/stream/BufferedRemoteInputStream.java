package xtc.driver.transfer.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Local input stream over an {@link RMIInputStream}; it fetches the data in chunks of the given
 * size, one remote call per chunk.
 */
class BufferedRemoteInputStream extends InputStream {

	private final RMIInputStream in;

	private final int bufferSize;

	/** The current chunk. */
	private byte[] buffer = new byte[0];

	/** Number of valid bytes in the chunk. */
	private int length = 0;

	/** Position of the next byte in the chunk. */
	private int pos = 0;

	/** Bytes available at the remote side after the current chunk. */
	private int remoteAvailable = 0;

	private boolean eof = false;

	BufferedRemoteInputStream(RMIInputStream in, int bufferSize) {
		this.in = in;
		this.bufferSize = bufferSize;
	}

	/** Fetches the next chunk; false at the end of the stream. */
	private boolean fill() throws IOException {
		// A chunk with zero bytes triggers another remote call instead of a zero-length read. Once
		// eof is set, no further remote call is made.
		while (pos >= length) {
			if (eof) {
				return false;
			}
			Data data = in.read(bufferSize);
			if (data.getLength() < 0) {
				eof = true;
				return false;
			}
			buffer = data.getData();
			length = data.getLength();
			pos = 0;
			remoteAvailable = data.getAvailable();
		}
		return true;
	}

	@Override
	public int read() throws IOException {
		if (!fill()) {
			return -1;
		}
		// The mask maps the signed byte to 0 to 255, so -1 stays reserved for the end of the
		// stream.
		return buffer[pos++] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (!fill()) {
			return -1;
		}
		int count = Math.min(len, length - pos);
		System.arraycopy(buffer, pos, b, off, count);
		pos += count;
		return count;
	}

	@Override
	public int available() throws IOException {
		// For example, 10 bytes left in the chunk and a remote count of 100 give 110. After the
		// end of the stream this is 0.
		return (length - pos) + (eof ? 0 : remoteAvailable);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
