package xtc.driver.transfer.stream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

import xtc.driver.transfer.compression.Compression;
import xtc.driver.transfer.compression.CompressionUtil;

/**
 * Factory to create a remote input stream.
 */
public final class RMIInputStreamFactory {

	private RMIInputStreamFactory() {
		// no instantiation
	}

	/**
	 * Creates a remote stream based on the given local input stream with the
	 * given compression. In addition the stream is automatically exported by
	 * the result stream after this method is called.
	 *
	 * @param in
	 *            Local input stream to transfer to the remote host.
	 * @param compression
	 *            Compression to apply to the local input stream.
	 * @return The allocated remote stream.
	 * @throws RemoteException
	 * @throws IOException
	 */
	public static RMIInputStream createFromStream(final InputStream in,
	    final Compression compression) throws RemoteException, IOException {
		// Constructing the impl exports it through UnicastRemoteObject, so the returned stream can
		// be handed to a remote caller at once.
		return new RMIInputStreamImpl(CompressionUtil.applyCompression(in, compression));
	}

	/**
	 * Creates a remote stream based on the given file and compression format.
	 * 
	 * @param file
	 *            Source file to transfer.
	 * @param compression
	 *            Compression to apply to the source file.
	 * @return The allocated remote stream.
	 * @throws RemoteException
	 * @throws IOException
	 */
	public static RMIInputStream createFromFile(final File file,
	    final Compression compression) throws RemoteException, IOException {
		return new RMIInputStreamImpl(prepareInputFile(file, compression));
	}

	/**
	 * Creates a local input stream from a remote stream. Using the given
	 * compression a decompressed stream is created on the local host.
	 *
	 * @param in
	 *            Remote input stream.
	 * @param compression
	 *            Compression that should be used to decompress the stream.
	 * @param bufferSize
	 *            Size of the transfer buffer.
	 * @return The decompressed input stream.
	 * @throws IOException
	 */
	public static InputStream createInputStream(final RMIInputStream in,
	    final Compression compression, final int bufferSize) throws IOException {
		// The local BufferedInputStream lets the decompressor take small reads from memory instead
		// of hitting the remote wrapper each time; bufferSize goes only to the remote wrapper.
		final InputStream localIn = new BufferedInputStream(
		    new BufferedRemoteInputStream(in, bufferSize));
		// The compression must match the one applied on the sending side, or decompression fails
		// or yields wrong data.
		return CompressionUtil.applyDecompression(localIn, compression);
	}

	/**
	 * Prepares the input data file for the rmi call.
	 * 
	 * @param file
	 *            The file to prepare.
	 * @param compression
	 *            The used compression algorithm.
	 * @return The transformed input stream.
	 * @throws IOException
	 */
	private static InputStream prepareInputFile(final File file,
	    final Compression compression) throws IOException {
		// This FileInputStream is not closed here and stays open after return, so whoever holds
		// the result must close it.
		final BufferedInputStream in = new BufferedInputStream(
		    new FileInputStream(file));
		return CompressionUtil.applyCompression(in, compression);
	}

}
