package xtc.driver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;

import xtc.driver.api.XTCapiRmi;
import xtc.driver.dom.Node;
import xtc.driver.dom.RemoteDocument;
import xtc.driver.sax.RemoteSaxStream;
import xtc.driver.sax.SaxParser;
import xtc.driver.sax.SaxPrinter;
import xtc.driver.sax.SaxSource;
import xtc.driver.sax.SaxStream;
import xtc.driver.transfer.compression.Compression;
import xtc.driver.transfer.load.DocumentAnalyzer;
import xtc.driver.transfer.stream.RMIInputStream;
import xtc.driver.transfer.stream.RMIInputStreamFactory;
import xtc.server.metaData.external.PSNode;

/**
 * The XTCconnection object is used to communicate with 
 * the XTC server using:
 * <ul><li>a DOM datamodel providing a org.w3c.dom.* based <br>interface
 * for stored documents</li>
 * <li>XQuery capability via executeXQuery()</li></ul>
 * It also offers document, blob, index and directory management.
 */
public final class XTCconnection extends AbstractConnection {

/** 
   * Lists the subdirectories and documents of the directory given as format
   * argument, as recorded in the master document.
   */
  public static final String XQuery_LS_COMMAND = "let $master := doc(\"_master.xml\")/xtc//dir[@name=\"%s\"] " +
  		"return" +
  		"<ls directory=\"{$master/@name}\">" +
  		  "{for $i in $master/dir let $b := $i/@name return<dir>{$b}</dir>}" +
  		  "{for $i in $master/doc return<doc coll=\"{$i/@collection}\" name=\"{$i/@name}\" id=\"{$i/@id}\" size=\"{$i/statistics/@size}\" indexes=\"{fn:count($i/indexes/index)}\"></doc>}" +
  		"</ls>";
	  
  /**
   * XPath over the master document listing every index element under the doc entry whose name
   * equals the format argument; callers must escape the argument for a string literal first.
   */
  private static final String XQuery_LI_COMMAND =			
		  "doc(\"_master.xml\")//doc[@name = \"%s\"]//index"; 

	/**
	 * Starts the keep-alive thread at once, so a connection that is constructed is already
	 * pinging; close() is what stops it.
	 */
	protected XTCconnection(String host, int port, XTCconnectionID connectionID, XTCapiRmi xtcApiRmi)
			throws XTCexception {
		super(host, port, connectionID, xtcApiRmi);
		// The thread ends on its own as soon as connectionID is null, so the ID must be set by the
		// super constructor before this start.
		this.responseThread.start();
	}

	/**
	 * Return if nodeIDs should be returned or not. 
	 * @return true if nodeIDs should be returned or not.
	 */
	public boolean isDisplayNodeIDs() {
		return displayNodeIDs;
	}

	/**
	 * Set the displayNodeIDs property of the connection for the current session
	 * only.
	 * 
	 * @param displayNodeIDs
	 */
	public void setDisplayNodeIDs(boolean displayNodeIDs) {
		this.displayNodeIDs = displayNodeIDs;
	}

	/**
	 * Keeps the connection to the server alive by pinging it periodically.
	 *  
	 */
	class ResponseThread extends Thread {
		/**
		 * Set true only inside run(), so a deactivate() that comes before the thread runs is
		 * overwritten and the loop starts anyway.
		 */
		private boolean active = false;

		ResponseThread() {
			this.setDaemon(true);
		}

		public void deactivate() {
			this.active = false;
		}

		@Override
		public void run() {
			// Checks every 500 ms but pings only after more than 7500 ms have passed, so one ping
			// goes out roughly every 8 seconds.
			long lastTimeMillis = System.currentTimeMillis();

			this.active = true;
			while (this.active) {
				try {
					sleep(500);
				} catch (Exception e) {
					// An interrupt during sleep ends the loop; this is the only way to stop the
					// thread apart from deactivate() or a null connectionID.
					this.active = false;
				}
				// A null connectionID means close() has run, so the thread exits without pinging.
				if (XTCconnection.this.connectionID != null) {
					if (lastTimeMillis + 7500 < System.currentTimeMillis()) {
						lastTimeMillis = System.currentTimeMillis();
						// Any ping failure stops keep-alive for good; nothing restarts the thread
						// afterwards.
						try {
							// keep back with server alive			
							xtcApiRmi.ping(connectionID);
						} catch (Exception e) {
							// at least with server not reachable deactivate ths
							// thread
							this.active = false;
						}
					}
				} else {
					// no connected with server deactivate this thread
					this.active = false;
				}
			}
		}
	}

	/**
	 * Set the maximum Lock Depth for the Locking Protocol.
	 *  
	 */
	public void setLockDepth(int lockDepth) throws XTCexception {
		try {
			xtcApiRmi.setLockDepth(connectionID, lockDepth);
		} catch (RemoteException e) {
			throw new XTCexception(e);
		}
	}

	/**
	 * to determine if this connection is currently in a transactional state.
	 *  
	 */
	public boolean inTransaction() throws XTCexception {
		try {
			return xtcApiRmi.inTransaction(connectionID);
		} catch (RemoteException e) {
			throw new XTCexception(e);
		}
	}

	/**
	 * return the maximum Lock Depth for the Locking Protocol.
	 *  
	 */
	public int getLockDepth() throws XTCexception {
		try {
			return xtcApiRmi.getLockDepth(connectionID);
		} catch (RemoteException e) {
			throw new XTCexception(e);
		}
	}

	@Deprecated
	public void jcrAppendSubtree(Node domNode, String xml) throws RemoteException, XTCexception {
		this.jcrRmi.appendSubtree(this.connectionID, domNode.getXTCnode(), xml);
	}

	public XTCxqueryResult executeXQuery(String query, XTCxqueryResult.ResultType resultType, boolean explain) throws XTCexception {
		try {
			return xtcApiRmi.executeXQuery(connectionID, query, resultType, explain);
		} catch (RemoteException e) {
			throw new XTCexception("An error occured while executing the XQuery statement: " + query, e);
		}
	}

	// *************************************************************************
	// DriverDatamodel
	// *************************************************************************

	// ---------------------------------------------------------------
	// DOM
	// ---------------------------------------------------------------
	
	/**
	 * Return an org.w3c.dom.Document to work with!
	 * @param storedDocument path of the stored document; a name without '/' is
	 * resolved against the current directory
	 * @return org.w3c.dom.Document implementation 
	 */
	public Document getDocument(String storedDocument) throws XTCexception {
		// Only a name with no '/' at all is made relative; "a/b" is passed on unchanged, as if it
		// were absolute.
		if (storedDocument.indexOf('/') == -1) {
			/** prefix the delivered storedDocument with the user directory path */
			storedDocument = this.getQualifiedPathName() + storedDocument;
		}      
		try {
		  RemoteDocument remoteDocument = xtcDomRmi.getDocument(this.connectionID, storedDocument);
		  return new xtc.driver.dom.Document(remoteDocument, remoteDocument.getDocID());
		}
	    catch (RemoteException e) {
	      throw new XTCexception(e.getMessage());
		}
	}

  /** Create indexes for the given document as specified in idxDefs. */
  public void createIndexes(String storedDocumentPath, String idxDefs)  throws XTCexception{
    /** prefix the delivered storedDocument with the user directory path */
    if(storedDocumentPath.indexOf('/') == -1){
      storedDocumentPath = this.getQualifiedPathName()+storedDocumentPath;
    }
    try {
      xtcApiRmi.createIndex(this.connectionID, storedDocumentPath, idxDefs);
    } catch (RemoteException e) {
      throw new XTCexception(e.getMessage());
    }
  }
  
  /**
   * Always ends with '/', so callers can append a bare name; for example "/docs" gives "/docs/"
   * and "/" stays "/". Fails on an empty currentDirectoryPath.
   */
  public String getQualifiedPathName() {
    String pathExpr = this.currentDirectoryPath;
    if (this.currentDirectoryPath.charAt(this.currentDirectoryPath.length()-1) != '/'){
      /* append '/' to the path expr */
      pathExpr = this.currentDirectoryPath+"/";
    }
    return pathExpr;
  }

	/**
	 * Load Document(s) into the database. <br> 
	 * If the document source is CLIENT, the source file (or all .xml files of a
	 * source directory) is read locally and sent to the server; otherwise the
	 * server reads the source itself.
	 * @param pio describes source, target and loading mode; a target without '/'
	 * is resolved against the current directory
	 * @return The number of bytes transfered for client-side sources, 0 otherwise.
	 */
  public long put(PutInfoObject pio) throws XTCexception {
    String source = pio.getSource();
    String target = pio.getTarget();
    
		/* prefix the delivered storedDocument with the user directory path */
		String pathExpr = this.getQualifiedPathName();;
		// The relative test uses the target as given, before the per-file targets below replace
		// it.
		if (!target.contains("/")) {
		  pio.setTarget(pathExpr + target);
		}

		try {
      DocumentSource documentSource = null; 
		  // if you read from client-side (CLIENT-Mode) then you have to send the document to the server
		  if (pio.getDocumentSource() == PutInfoObject.DOCUMENT_SOURCE.CLIENT) {
		    File sourceFile = new File(source);
		    if (sourceFile.exists() && sourceFile.canRead()) {
		      /** store all single paths (files) of a possible directory */
		      ArrayList<String> fileNames = null;
		      // Only entries ending in ".xml" are taken; listFiles() returns null on an I/O error,
		      // which throws a NullPointerException here.
		      if (sourceFile.isDirectory()) {
		        File[] files = sourceFile.listFiles();
		        fileNames = new ArrayList<String>(files.length);
		        for (int i=0; i<files.length; i++) {
		          if (files[i].getName().endsWith(".xml")) {
		            fileNames.add(files[i].getAbsolutePath());
		          }
		        }
            if (fileNames.size() == 0) {
              // Thrown as RemoteException so the catch below turns it into an XTCexception
              // carrying only this message.
              throw new RemoteException(this.getClass().getName() + " [put]: no .xml files found.");                
            }		          
		      }
		      // check whether we are loaded the content of a directory
		      if (fileNames != null) {
		        if (fileNames.size() > 0) {
		          long byteCount = 0;
		          // check whether we are loading a collection 
		          if (pio.getCollectionMode() == PutInfoObject.COLLECTION_MODE.COLLECTION) {
		            // Collection mode sends every file with the same pio, so they all share one
		            // target.
		            for (String fileName : fileNames) {
		              documentSource = new DocumentSource(fileName);
		              xtcApiRmi.putDocument(this.connectionID, pio, documentSource);
		              byteCount += documentSource.getDocumentStream().getTransferedBytes();
		            }
		          } else {
		            // single xml files are loaded.
		            for (String fileName : fileNames) {
		              documentSource = new DocumentSource(fileName);
		              // getAbsolutePath() uses the platform separator, so the path is cut at that
		              // separator.
		              if (fileName.contains(File.separator)) {
		                // cut /path/to/file
		                pio.setTarget(pathExpr + fileName.substring(fileName .lastIndexOf(File.separator) + 1));
		              } else {
		                // use the filename as targetName in the xtc system
		                pio.setTarget(pathExpr + fileName);                
		              }
		              xtcApiRmi.putDocument(this.connectionID, pio, documentSource);
		              byteCount += documentSource.getDocumentStream().getTransferedBytes();
		            }
		          }
		          // Sum of bytes sent for all files; a failure part way through leaves the earlier
		          // files stored.
		          return byteCount;
		        } else {
		          // this must be a path point to a directory with an xml file.
		          documentSource = new DocumentSource(sourceFile);
		          xtcApiRmi.putDocument(this.connectionID, pio, documentSource);
		          return documentSource.getDocumentStream().getTransferedBytes();
		        }
		      } else {
		        // this must be a path point to an xml file.
		        documentSource = new DocumentSource(sourceFile);
		        xtcApiRmi.putDocument(this.connectionID, pio, documentSource);
		        return documentSource.getDocumentStream().getTransferedBytes();		          
		      }
		    } else {
		      throw new XTCexception(String.format("Error reading source file '%s'", sourceFile.getAbsolutePath()));
		    }
		  } else {
		    // read from server-filesystem, no transfer necessary 
		    xtcApiRmi.putDocument(this.connectionID, pio, documentSource);
		    return 0;		      
		  }
		}
		catch (RemoteException e) {
			throw new XTCexception(e.getMessage());
		} catch (IOException e) {
		  throw new XTCexception(e);
		}
	}
  
  public long[] loadDocument(PutInfoObject pio) throws XTCexception {
    String source = pio.getSource();
    String target = pio.getTarget();

    /* prefix the delivered storedDocument with the user directory path */
    String pathExpr = this.getQualifiedPathName();;
    if (!target.contains("/")) {
      pio.setTarget(pathExpr + target);
    }

    try {
      RMIInputStream input = null;    // stream of the analyzed document sent to the server
      File sourceFile = new File(source);
      if (sourceFile.exists() && sourceFile.canRead()) {
        // The analyzer's output is sent uncompressed, and its size is what gets counted as
        // transferred bytes.
        DocumentAnalyzer analyzer = new DocumentAnalyzer(source);
        input = RMIInputStreamFactory.createFromStream(analyzer.getStream(), Compression.NONE);
        long startTime = System.currentTimeMillis();
        xtcApiRmi.loadDocument(this.connectionID, pio, input);
        // Index 0 is the wall-clock time in ms of the remote load call; index 1 is the bytes read
        // from the stream.
        long[] returnValue = new long[2];
        returnValue[0] = System.currentTimeMillis() - startTime;   // duration / ms
        returnValue[1] = input.getTransferedBytes();               // bytes transfered
        return returnValue;
      } else {
        throw new XTCexception(String.format("Error reading source file '%s'", sourceFile.getAbsolutePath()));
      }
    }
    catch (RemoteException e) {
      throw new XTCexception(e.getMessage());
    } catch (IOException e) {
      throw new XTCexception(e);
    }
  }
   
  
  public void putBlob(String file, String targetName, int cntNo) throws XTCexception {
    
    // Unlike the other methods, this one tests for a leading '/', so "a/b" is made relative here:
    // "/home/a/b".
    if (!targetName.startsWith("/")) {
      targetName = this.getQualifiedPathName()+targetName;
    }
    
    try {
      RMIInputStream input = null;    // stream of the local file sent to the server
    
      File sourceFile = new File(file);
      if (!sourceFile.exists() || !sourceFile.canRead() || sourceFile.isDirectory()) {
        throw new XTCexception(String.format("Error reading source file '%s'", sourceFile.getAbsolutePath()));
      }
      input = RMIInputStreamFactory.createFromFile(sourceFile, Compression.NONE);
      xtcApiRmi.putBlob(this.connectionID, input, targetName, cntNo);
    }
    catch (RemoteException e) {
      throw new XTCexception(e.getMessage());
    } catch (IOException e) {
      throw new XTCexception(e);
    }

  }

  public void getBlob(String storedBlob, String destFilename) throws XTCexception{
  
    if(storedBlob.indexOf('/') == -1){
      /** prefix the delivered storedDocument with the user directory path */    
      storedBlob = this.getQualifiedPathName()+storedBlob;
    }
                  
    try{
      // Read side and local buffer both use 16384 bytes; read() returning 0 or -1 ends the copy.
      InputStream inStream = RMIInputStreamFactory.createInputStream(xtcApiRmi.getBlob(this.connectionID, storedBlob), Compression.NONE, 16384);
      
      FileOutputStream outStream = new FileOutputStream(new File(destFilename));
      byte[] chunk = new byte[16384];
      
      // read the blob chunk by chunk from the server stream
      for (int read = inStream.read(chunk); read > 0; read = inStream.read(chunk)) {
          // write to local file
          outStream.write(chunk, 0, read);                                  
      }
      // These closes are skipped on an exception, and any failure is rethrown with its message
      // only.
      inStream.close();
      outStream.close();	   
    }catch(Exception e){
      throw new XTCexception(e.getMessage());
    }                         
  }  

  public void rename(String oldName, String newName) throws XTCexception {
  
    if(oldName.indexOf('/') == -1){
      /** prefix the delivered storedDocument with the user directory path */    
      oldName = this.getQualifiedPathName()+oldName;
    }

    if(newName.indexOf('/') == -1){
      /** prefix the delivered storedDocument with the user directory path */    
      newName = this.getQualifiedPathName()+newName;
    }
    
    try{
      xtcApiRmi.rename(this.connectionID, oldName, newName);      
    }catch(RemoteException e){
      throw new XTCexception(e.getMessage());
    }
  }
  
     

  public void delete(String name)  throws XTCexception{  
    if(name.indexOf('/') == -1){
      /** prefix the delivered storedDocument with the user directory path */    
      name = this.getQualifiedPathName()+name;
    }
    try{
      xtcApiRmi.delete(this.connectionID, name);      
    }catch(RemoteException e){
      throw new XTCexception(e.getMessage());
    }
  }

  public void createDirectory(String directory) throws XTCexception {
    try {
      if (directory.indexOf('/') != -1) {
        xtcApiRmi.createDirectory(this.connectionID, directory);
      } else {
        /** prefix the delivered storedDocument with the user directory path */
        xtcApiRmi.createDirectory(this.connectionID, this.getQualifiedPathName() + directory);
      }
    } catch (RemoteException e) {
      throw new XTCexception(e.getMessage());
    }
  }
  
  public void removeDirectory(String directory) throws XTCexception {
    try {
      if (directory.indexOf('/') != -1) {
        xtcApiRmi.removeDirectory(this.connectionID, directory);
      } else {
        /** prefix the delivered storedDocument with the user directory path */
        xtcApiRmi.removeDirectory(this.connectionID, this.getQualifiedPathName() + directory);
      }
    } catch (RemoteException e) {
      throw new XTCexception(e.getMessage());
    }
  }

  public void renameDirectory(String oldDirectory, String newDirectory) throws XTCexception {
    if (oldDirectory.indexOf('/') == -1) {
      /** prefix the delivered storedDocument with the user directory path */
      oldDirectory = this.getQualifiedPathName() + oldDirectory;
    }

    if (newDirectory.indexOf('/') == -1) {
      /** prefix the delivered storedDocument with the user directory path */
      newDirectory = this.getQualifiedPathName() + newDirectory;
    }
    try {
      xtcApiRmi.renameDirectory(this.connectionID, oldDirectory, newDirectory);
    } catch (RemoteException e) {
      throw new XTCexception(e.getMessage());
    }
  }
  
  public void changeDirectory(String newDirectory) throws XTCexception{
    try {
      // ".." is handled only as the whole argument; "../x" goes to the probe branch below.
      if(newDirectory.equals("..")){     
        /* if not in root directory go up one level */        
        if(!this.currentDirectoryPath.equals("/")){
          // Cuts after the last '/': "/a/b" becomes "/a" and "/a" becomes "", which is turned into
          // "/". A path with a trailing '/' only loses that slash.
          this.currentDirectoryPath = this.currentDirectoryPath.substring(0, this.currentDirectoryPath.lastIndexOf('/'));
          if(this.currentDirectoryPath.length() == 0){
            // only root could be left
            this.currentDirectoryPath = "/";
          }else{
            // If the server rejects the parent directory, the connection falls back to root
            // instead of staying where it was.
            if(!xtcApiRmi.changeDirectory(this.connectionID, this.currentDirectoryPath)){
              this.currentDirectoryPath = "/";
            }  
          }  
        }
      }else{
        String probingDirectoryPath = "";
        // An empty argument throws StringIndexOutOfBoundsException here.
        if(newDirectory.charAt(0)=='/'){
          /* probe absolute path */
          probingDirectoryPath = newDirectory;
        }else{
          probingDirectoryPath = this.getQualifiedPathName()+newDirectory;
        }

        /* probe at server if valid */
        if(xtcApiRmi.changeDirectory(this.connectionID, probingDirectoryPath)){
          /* cd was successful */
          this.currentDirectoryPath = probingDirectoryPath;
        }
      }
    }catch(RemoteException e){
      throw new XTCexception(e.getMessage());
    }
  }

  public String getCurrentDirectory(){
    return this.currentDirectoryPath;
  }

  public String listDirectory(String directory) throws XTCexception {
    try {
      if (directory == null) {
        directory = this.getCurrentDirectory();
      } else if (!directory.startsWith("/")) {
        /** prefix the delivered directory with the user directory path */
        directory = this.getQualifiedPathName() + directory;
      }
        
      // Drops one trailing '/' so that "/a/" matches the stored name "/a", while "/" keeps its
      // length of 1.
      if(directory.length() > 1 && directory.endsWith("/")){
        directory = directory.substring(0, directory.length()-1);
      }
              
      // escape the name for use inside an XQuery string literal
      String escapedDirectory = directory.replace("&", "&amp;").replace("\"", "\"\"");
      // The listing is the string form of the ls element built by XQuery_LS_COMMAND.
      return xtcApiRmi.executeXQuery(this.connectionID, String.format(XQuery_LS_COMMAND, escapedDirectory), XTCxqueryResult.ResultType.STRING, false).getStringResult();
    } catch (RemoteException e) {
      throw new XTCexception(e.getMessage());
    }
  }

  public PSNode getPathSynopsis(String documentName) throws XTCexception {
    if(documentName.indexOf('/') == -1){
      /** prefix the delivered storedDocument with the user directory path */    
      documentName=this.getQualifiedPathName()+documentName;
    }
    try {
      return this.xtcApiRmi.getPathSynopsis(this.connectionID, documentName);
    } catch (RemoteException e) {
      // The RemoteException cause is dropped; only the document name is reported.
      throw new XTCexception("Could not get path synopsis for document " + documentName);
    }
  }
  
  public XTCxqueryResult executeProcedure(String procedureName, String... params) throws XTCexception {
    try {
      return this.xtcApiRmi.execute(this.connectionID, procedureName, params);
    }
    catch (RemoteException re) {
      throw new XTCexception(re);
    }
  }

	/**
	 * Lists the index definitions recorded in the master document for the given
	 * document.
	 * 
	 * @param pathToDocument path of the document; a name without '/' is
	 * resolved against the current directory
	 * @return the index entries as string
	 */
  public String listIndexes(String pathToDocument) throws XTCexception {
    if (pathToDocument.indexOf('/') == -1) {
      /* prefix the delivered storedDocument with the user directory path */
      pathToDocument = this.getQualifiedPathName() + pathToDocument;
    }
		
	 	try
		{
	 		// escape the name for use inside an XQuery string literal
	 		String escapedPath = pathToDocument.replace("&", "&amp;").replace("\"", "\"\"");
	 		return xtcApiRmi.executeXQuery(this.connectionID, String.format(XQuery_LI_COMMAND, escapedPath), XTCxqueryResult.ResultType.STRING, false).getStringResult();
		}
		catch (RemoteException re) {
			throw new XTCexception(re.getMessage());
		}
	}
	
  
  public void deleteIndex(String document, int indexID) throws XTCexception {

    if (document.indexOf('/') == -1) {
      /* prefix the delivered storedDocument with the user directory path */
      document = this.getQualifiedPathName() + document;
    }
    try {
      xtcApiRmi.deleteIndex(connectionID, document, indexID);
    } catch (RemoteException re) {
      throw new XTCexception(re);
    }
  }




	/**
	 * Logs out from the server and stops the keep-alive thread.
	 */
	@Override
	public void close() {
		try {
			// Logout errors are ignored so that the local state below is always cleared.
			xtcApiRmi.logout(this.connectionID);
		} catch (Exception e) {
			/**ignore any exception */
		}
		// Clearing the ID also ends the keep-alive loop on its next check, independent of
		// deactivate().
		this.connectionID = null;
		if (this.responseThread != null) {
			this.responseThread.deactivate();
		}
	}

	/**
	 * ToSAX parse one document/file  
	 *  
	 */
	public void saxParse(Document document, ContentHandler contentHandler) throws XTCexception {

		try {
			// Only works with documents from this driver; any other Document implementation throws
			// ClassCastException.
			SaxSource saxSource = ((xtc.driver.dom.Document)document).getRemoteDocument().getSaxSource();
      
			SaxStream saxStream = new RemoteSaxStream(saxSource);
			SaxParser saxParser = new SaxParser(saxStream);
			saxParser.parse(contentHandler);
		} catch (RemoteException e) {
			throw new XTCexception(e);
		}
	}


	private final ResponseThread responseThread = new ResponseThread();

	private boolean displayNodeIDs;

	/**
	 * Get the stored document into a file on client side. The document is
	 * streamed from the server via SAX and serialized into the destination file.
	 *  
	 */
	public void getDocument(String storedDocument, String destFilename) throws XTCexception {
		if (storedDocument.indexOf('/') == -1) {
			/** prefix the delivered storedDocument with the user directory path */
			storedDocument = this.getQualifiedPathName() + storedDocument;
		}

		try {
			// Open an outputStream to the destination file:
			OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(destFilename)));
			// Build a SAX printer writing to it:
			SaxPrinter saxPrinter = new SaxPrinter(new PrintWriter(out, false));
			
			RemoteDocument remoteDocument = xtcDomRmi.getDocument(this.connectionID, storedDocument);
			Document doc = new xtc.driver.dom.Document(remoteDocument, remoteDocument.getDocID());      
			
			SaxStream saxStream = new RemoteSaxStream(((xtc.driver.dom.Document)doc).getRemoteDocument().getSaxSource());
			SaxParser saxParser = new SaxParser(saxStream);			
			saxParser.setDisplayNodeIDs(this.displayNodeIDs);
			// Closing out in finally also flushes the buffered output the printer wrote.
			try {
			  saxParser.parse(saxPrinter);
			} finally {
			  out.close();
      }
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including opening the destination file, is printed and then wrapped.
			throw new XTCexception(e);
		}
	}

  
  /* Changes the autoindex mode on a running server.
   */
  public String changeAutoIndexMode(String autoindexMode)
      throws XTCexception {
    try {
      return xtcApiRmi.changeAutoIndexMode(autoindexMode);
    } catch (RemoteException re) {
      throw new XTCexception(re);
    }
  }

  /* Returns the autoindex mode of the server, or the error text if it cannot
   * be fetched.
   */
  public String getAutoIndexMode() {
    try {
      return xtcApiRmi.getAutoIndexMode();
    } catch (RemoteException re) {
      // Errors are returned as text rather than thrown, so callers cannot tell them from a real
      // mode value.
      return new XTCexception(re).toString();
    }
  }
  

  
}
