/*
 * Bundles a client-side XML file for sending to the server. The constructor opens an uncompressed
 * RMI input stream over the file and creates an entity resolver and a DTD handler for it, and the
 * getters then expose these.
 */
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
 * Document source handed to the server over RMI.
 */
public class DocumentSource implements Serializable {
	
	static final long serialVersionUID = 23L;
	private File sourceFile;
	private RMIInputStream docStream;
	private DTDHandler dtdHandler;
	private RemoteEntityResolver entityResolver;
	private RMIInputStream dtdStream;
	private RMIInputStream xsdStream;
	
	/**
	 * Delegates to the File constructor, so a relative path is taken against the current working
	 * directory, as java.io.File does.
	 */
	public DocumentSource(String sourceFile) throws RemoteException, IOException {
		this(new File(sourceFile));
	}
	public DocumentSource(File sourceFile) throws RemoteException, IOException{
			this.sourceFile = sourceFile;
			// Uses Compression.NONE; an IOException from opening the file propagates out of the
			// constructor.
			docStream = RMIInputStreamFactory.createFromFile(sourceFile, Compression.NONE);
			// Passes the absolute form of the path, not the form the caller gave.
			entityResolver = new RemoteEntityResolver(sourceFile.getAbsoluteFile());
			
			dtdHandler = new RemoteDTDHandler();
	}
	public RMIInputStream getDocumentStream(){
		return docStream;
	}
	
	
	 /**
	   * Getter of the DTD handler.
	   *
	   * @return The DTD handler.
	   */
	  public DTDHandler getDTDHandler() {
	    return dtdHandler;
	  }
	  
	  /**
	   * Getter of the entity resolver.
	   *
	   * @return The entity resolver.
	   */
	  public RemoteEntityResolver getEntityResolver() {
	    return entityResolver;
	  }

	  
}
