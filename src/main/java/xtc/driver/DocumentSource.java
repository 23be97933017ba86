package xtc.driver;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;

import org.xml.sax.DTDHandler;

import xtc.driver.sax.RemoteDTDHandler;
import xtc.driver.sax.RemoteEntityResolver;
import xtc.driver.transfer.compression.Compression;
import xtc.driver.transfer.stream.RMIInputStream;
import xtc.driver.transfer.stream.RMIInputStreamFactory;

/**
 * The Class DocumentSource. Holds the source stream of the xml document within the XTC environment
 */
public class DocumentSource implements Serializable {

	/**
	 * The same value is used by the other serializable driver classes. Changing it makes instances
	 * serialized with the old value unreadable.
	 */
	static final long serialVersionUID = 23L;

	private File sourceFile;

	/** The document stream. */
	private RMIInputStream docStream;

	/** The DTD handler. */
	private DTDHandler dtdHandler;

	/** The entity resolver. */
	private RemoteEntityResolver entityResolver;

	/** The DTD stream. */
	private RMIInputStream dtdStream;

	/** The XSD stream. */
	private RMIInputStream xsdStream;

	/**
	 * Instantiates the source from the given file name.
	 *
	 * @param filename the name of the source file
	 * @throws RemoteException the remote exception
	 * @throws IOException     Signals that an I/O exception has occurred.
	 */
	public DocumentSource(final String filename) throws RemoteException, IOException {
		// The name is only wrapped in a File; all stream and handler setup happens in the File
		// constructor.
		this(new File(filename));
	}

	/**
	 * Instantiates the source.
	 *
	 * @param file the source file
	 * @throws RemoteException the remote exception
	 * @throws IOException     Signals that an I/O exception has occurred.
	 */
	public DocumentSource(final File file) throws RemoteException, IOException {
		this.sourceFile = file;

		// The document is always streamed uncompressed.
		this.docStream = RMIInputStreamFactory.createFromFile(file, Compression.NONE);

		// The absolute file is passed, so a relative name is resolved against the working
		// directory at construction time.
		this.entityResolver = new RemoteEntityResolver(file.getAbsoluteFile());

		this.dtdHandler = new RemoteDTDHandler();

	}

	/**
	 * Gets the document stream.
	 *
	 * @return the document stream
	 */
	public RMIInputStream getDocumentStream() {
		return this.docStream;
	}

	/**
	 * Gets the DTD handler.
	 *
	 * @return the DTD handler
	 */
	public DTDHandler getDTDHandler() {
		return this.dtdHandler;
	}

	/**
	 * Gets the entity resolver.
	 *
	 * @return the entity resolver
	 */
	public RemoteEntityResolver getEntityResolver() {
		return this.entityResolver;
	}

}
