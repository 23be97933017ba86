package xtc.server.store.flash.helper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.TreeSet;

public class Persistance {

	/**
	 * write a set of integers to the target.
	 */
	public static void write(OutputStream target, Set<Integer> value)
			throws IOException {
		write(target, value.size());
		for (Integer val : value) {
			write(target, val);
		}
	}

	/**
	 * writes a integer to the target.
	 */
	public static void write(OutputStream target, int value) throws IOException {
		target.write((value >>> 24) & 0xFF);
		target.write((value >>> 16) & 0xFF);
		target.write((value >>> 8) & 0xFF);
		target.write((value >>> 0) & 0xFF);
	}

	/**
	 * Writes a String to the target.
	 */
	public static void write(OutputStream target, String value)
			throws IOException {
		// Uses the platform default charset, so readString only round-trips on a platform with the
		// same default.
		byte[] bytes = value.getBytes();
		write(target, bytes.length);
		target.write(bytes);
	}

	/**
	 * reads a set of integers from the source.
	 */
	public static Set<Integer> readSet(InputStream source) throws IOException {
		// A TreeSet, so the result is sorted whatever order the elements were written in, and
		// duplicates collapse.
		TreeSet<Integer> set = new TreeSet<Integer>();
		int size = readInt(source);
		for (int i = 0; i < size; i++) {
			set.add(readInt(source));
		}
		return set;
	}

	/**
	 * reads an integer from the source.
	 * 
	 * @throws EOFException
	 *             if the source ends unexpectedly.
	 */
	public static int readInt(InputStream source) throws IOException {
		int ch1 = source.read();
		int ch2 = source.read();
		int ch3 = source.read();
		int ch4 = source.read();
		// read() returns -1 at end of stream, so the OR is negative if any of the four reads hit
		// the end.
		if ((ch1 | ch2 | ch3 | ch4) < 0) {
			throw new EOFException();
		}
		// For example, bytes 00 00 01 02 give 258.
		return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
	}

	/**
	 * reads the given number of bytes from source.
	 */
	public static byte[] readByte(InputStream source, int length)
			throws IOException {
		byte[] ret = new byte[length];
		for (int read = 0; read < length; read = read
				+ source.read(ret, read, length - read)) {
			;
		}
		return ret;
	}

	/**
	 * reads a string from the source.
	 */
	public static String readString(InputStream source) throws IOException {
		int len = readInt(source);
		byte[] ret = readByte(source, len);
		return new String(ret);
	}
}
