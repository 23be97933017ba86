/*
 * Starts, runs and stops the database server. start builds the transaction log, job scheduler,
 * buffer manager, transaction manager and metadata manager in that order, each handed the ones
 * built before it, and boot then either creates fresh containers or opens existing ones and
 * recovers. main picks the mode from its first argument: install shuts down right after booting,
 * while start and test block in serveStopRequests until a stop request arrives. The running flag
 * keeps shutdown from acting twice.
 */
package xtc.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import xtc.driver.PutInfoObject;
import xtc.driver.XTCdriver;
import xtc.server.interfaceSvc.connection.ConnectionManager;
import xtc.server.interfaceSvc.connection.ConnectionManager01;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.manager.impl.MetaDataMgrImpl;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.propCtrl.manager.impl.BufferManagerImpl;
import xtc.server.store.StoreProperties;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrImpl;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.impl.DefaultLog;
import xtc.server.taSvc.thread.JobScheduler;
import xtc.server.util.Config;
import xtc.server.util.ServerException;
import xtc.server.util.XTCsvrCfg;

public class XTCdbMgr {

  /**
   * Modes for start and boot; install builds a new database, while start and test open an existing
   * one and boot it the same way.
   */
  public static final int STARTMODE_INSTALL = 1;
  public static final int STARTMODE_START = 2;
  public static final int STARTMODE_TEST = 3;

  /** Port on which a started server takes stop requests (see {@link XTCdriver#stop}). */
  public static final String STOP_PORT = "xtc.server.stopPort";

  /**
   * Created by start and used by boot and shutdown; connectionManager stays null after an install,
   * because only the start and test branches create it.
   */
  private MetaDataMgr  metadataMgr     = null;
  private XTCtaMgr     xtcTaMgr        = null;
  private Log          transactionLog  = null;
  private ConnectionManager connectionManager = null;
  
  private BufferManager bufferManager;  
  /**
   * Set only once boot returns, so shutdown does nothing if start failed or shutdown already ran.
   */
  private boolean running = false;
  
  public synchronized void start (int startMode) throws ServerException {
        File tempDir = new File(Config.getString("dirTempFiles"));
        if( !tempDir.exists() )
          tempDir.mkdir();
    
        // A failure while creating the log directory is only printed, and start carries on.
        try {
          File logDir = new File(Config.getString("dirLogFiles"));
          if( !logDir.exists() )
            logDir.mkdir();      
        } catch (Exception excp) {
          System.out.println("Creating directory "
              +Config.getString("dirLogFiles")
              +" failed.");
        }

    // create Transaction Log
    String directory = Config.getString( "xtc.server.taSvc.taMgr.logDirectory" );
    String basename = Config.getString( "xtc.server.taSvc.taMgr.logBasename" );
    // The configured value is multiplied by 1024, so a setting of 64 gives 65536.
    long   segmentSize = Config.getLong( "xtc.server.taSvc.taMgr.logSegmentSize" ) * 1024L;
    
    transactionLog = new DefaultLog( directory, basename, segmentSize );
    
    // create Job Scheduler
    JobScheduler scheduler = new JobScheduler();    
    
    // create Buffer Manager
    bufferManager = new BufferManagerImpl( transactionLog, scheduler );
    
    // create Transaction Manager
    xtcTaMgr = new TaMgrImpl( transactionLog, bufferManager, scheduler );
    
    // create Meta Data Manager
    metadataMgr = new MetaDataMgrImpl(xtcTaMgr);
    
    // boot
    boot( startMode );
    
    running = true;
  }

  /**
   * Install creates the containers and clears the log before opening it; the other modes open the
   * existing containers and log, then let the transaction manager recover. The metadata manager
   * starts only afterwards, inside one serializable boot transaction.
   */
  private void boot (int startMode) throws ServerException {
    if (startMode != STARTMODE_INSTALL) {
      // load container
      openContainer();
      
      // open Transaction Log
      transactionLog.open();
    
      // restart Transactions (recovery)
      xtcTaMgr.recover();
    } else {
      // create container
      createContainer(); 
      
    	// clear Transaction Log
    	transactionLog.clear();
    
      // open Transaction Log
      transactionLog.open();
    }
    
    // begin boot Transaction
    XTCtransaction transaction = xtcTaMgr.begin( IsolationLevel.SERIALIZABLE, null, false );
    
    // start Meta Data Manager
    switch (startMode) {
    // Start and test run identical steps: the metadata manager starts without install, then the
    // connection manager is built and its client interfaces started.
    case STARTMODE_START:    	
    	metadataMgr.start(transaction, false); // TODO: parameter "install" should be removed !!!
      // start ConnectionManager
      connectionManager = new ConnectionManager01( xtcTaMgr, metadataMgr );
      connectionManager.startClientInterfaces();      
      break;
    // Install stores the default documents in the same boot transaction and starts no client
    // interfaces.
    case STARTMODE_INSTALL:
      metadataMgr.start(transaction, true);
      createDefaultDocuments( transaction );
      break;
    case STARTMODE_TEST:
    	metadataMgr.start(transaction, false); // TODO: parameter "install" should be removed !!!
      // start ConnectionManager
      connectionManager = new ConnectionManager01( xtcTaMgr, metadataMgr );
      connectionManager.startClientInterfaces();      
    	break;
    default:
    	System.exit(-1);
    }
    
    // commit boot Transaction
    transaction.commit();
  }
  
  /**
   * Container 0 is the system container; each configured cntN, for N from 0 to 249, then becomes
   * container N+1, so cnt3Filename opens container 4. File names are relative to the store root,
   * and an N without a file name key is skipped.
   */
  private void openContainer () throws BufferException, ServerException {
    // open System container: 
    // the containerID=0 is used to open the system container, 
    // the filename of the containerID=0 is taken from properties
    
    bufferManager.startBuffer(
      Config.getInteger( SysProperties.SYS_CNT_BUF_SIZE ), 0,
      Config.getString(StoreProperties.STORE_ROOT)+File.separator+
      Config.getString( SysProperties.SYS_CNT_FILE_NAME ) );
    
    String cntFilename = "";
    int cntBufferSize = 0;
    
    for(int i=0; i<250; i++){
    	cntFilename = Config.check("cnt"+i+"Filename");
    	if(cntFilename != null){
    		cntFilename = Config.getString(StoreProperties.STORE_ROOT)+File.separator+
    										cntFilename;
			
    		// A named container without a buffer size aborts the whole open.
    		if(Config.check("cnt"+i+"BufferSize") == null)
    			throw new ServerException("Parameter cnt"+i+"BufferSize not specified in "+
    					"defaults.properties"+"/"+"config.properties"+".");
			
    		cntBufferSize = Config.getInteger("cnt"+i+"BufferSize");
    		bufferManager.startBuffer(cntBufferSize, i+1, cntFilename );
    	}
    }
  }
  
  /**
   * Creates the containers openContainer opens, numbered the same way, but each also needs a
   * block, initial and extend size; any missing key throws before that container is created.
   */
  private void createContainer() throws ServerException {
    // create System container: 
    // the containerID=0 is used to open the system container, 
    // the filename of the containerID=0 is taken from properties
    
    bufferManager.createBuffer( 
      Config.getInteger( SysProperties.SYS_CNT_BUF_SIZE ), 
      Config.getInteger( SysProperties.SYS_CNT_BLK_SIZE ), 0, 
      Config.getString(StoreProperties.STORE_ROOT)+File.separator+
      Config.getString( SysProperties.SYS_CNT_FILE_NAME ),
      Config.getInteger( SysProperties.SYS_CNT_INI_SIZE ),
      Config.getInteger( SysProperties.SYS_CNT_EXT_SIZE )
      );
    
    String cntFilename = "";
    int cntBlockSize = 0;
    int cntBufferSize = 0;
    int cntInitialSize = 0;
    int cntExtendSize = 0;

    for(int i=0; i<250; i++){
    	cntFilename = Config.check("cnt"+i+"Filename");
    	if(cntFilename != null){
    		cntFilename = Config.getString(StoreProperties.STORE_ROOT)+File.separator+
    										cntFilename;
    			if(Config.check("cnt"+i+"BlockSize") == null)
    				throw new ServerException("Parameter cnt"+i+"BlockSize not specified in "+
    						"defaults.properties"+"/"+"config.properties"+".");
    			
    			cntBlockSize = Config.getInteger("cnt"+i+"BlockSize");
    			
    			if(Config.check("cnt"+i+"BufferSize") == null)
        			throw new ServerException("Parameter cnt"+i+"BufferSize not specified in "+
        					"defaults.properties"+"/"+"config.properties"+".");
        			
        		cntBufferSize = Config.getInteger("cnt"+i+"BufferSize");
        		
        		if(Config.check("cnt"+i+"InitialSize") == null)
        			throw new ServerException("Parameter cnt"+i+"InitialSize not specified in "+
        					"defaults.properties"+"/"+"config.properties"+".");
        			
        		cntInitialSize = Config.getInteger("cnt"+i+"InitialSize");
        		
        		if(Config.check("cnt"+i+"ExtendSize") == null)
        			throw new ServerException("Parameter cnt"+i+"ExtendSize not specified in "+
        					"defaults.properties"+"/"+"config.properties"+".");
        			
        		cntExtendSize = Config.getInteger("cnt"+i+"ExtendSize");
    		
    		bufferManager.createBuffer(cntBufferSize, 
    				cntBlockSize, 
    				i+1, 
    				cntFilename,
    				cntInitialSize,
    				cntExtendSize);
    	}
    }
    
    
  }
  
  /**
   * One PutInfoObject is reused: once the sample is stored under /sample.xml, its target becomes
   * /index.html for the inline welcome page.
   */
  private void createDefaultDocuments(XTCtransaction transaction)
  throws ServerException {
    try {
      PutInfoObject pio = new PutInfoObject("", "/sample.xml", PutInfoObject.DOCUMENT_SOURCE.SERVER); 
      metadataMgr.putDocument( 
        transaction, 
        pio,
        new DocumentParser( XTCsvrCfg.defaultSampleDocument ) );
      
      pio.setTarget( "/index.html" );
      metadataMgr.putDocument( 
              transaction, 
              pio,
              new DocumentParser(
                "<?xml version=\"1.0\"?>"+
                "<html><header><title>Welcome to the XTCserver</title></header>"+
                "<body><h2>Welcome to the XTCserver web interface!</h2></body></html>") );
    } catch ( DocumentException e ) {
      // Only document errors are wrapped; other exceptions pass through unchanged.
      throw new ServerException( e );
    }
  }
  
  /**
   * Runs the server. Mode "install" creates a new database (containers, log, master document and
   * default documents) and stops again; "start" (the default) and "test" open the database, start
   * the client interfaces and serve clients until a client sends a stop request to the stop port.
   */
  public static void main(String[] args) {
    // Lowercasing makes INSTALL match install, and no argument means start.
    String mode = (args.length > 0) ? args[0].toLowerCase() : "start";
    int startMode;
    if (mode.equals("install")) {
      startMode = STARTMODE_INSTALL;
    } else if (mode.equals("start")) {
      startMode = STARTMODE_START;
    } else if (mode.equals("test")) {
      startMode = STARTMODE_TEST;
    } else {
      System.out.println("Usage: XTCdbMgr [install|start|test]");
      System.exit(-1);
      // This return lets the compiler see that startMode is assigned on every path reaching the
      // code below.
      return;
    }
    XTCdbMgr dbMgr = new XTCdbMgr();
    try {
      dbMgr.start(startMode);
      if (startMode == STARTMODE_INSTALL) {
        dbMgr.shutdown();
        System.out.println("XTC database installed.");
      } else {
        System.out.println("XTC server started.");
        // Blocks until a stop request arrives on the port read from the stop port key.
        dbMgr.serveStopRequests(Config.getInteger(STOP_PORT));
        System.out.println("XTC server stopped.");
      }
    } catch (Exception e) {
      // Any failure from start, shutdown or the stop port ends the JVM with status 1; success ends
      // it with 0, even if other threads still run.
      e.printStackTrace();
      System.exit(1);
    }
    System.exit(0);
  }

  /**
   * Waits on the given port for a stop request, then shuts the server down and confirms it.
   */
  private void serveStopRequests(int port) throws IOException, ServerException {
    // Clients are served one at a time; the outer finally closes this socket after a stop and when
    // an I/O error escapes.
    ServerSocket serverSocket = new ServerSocket(port);
    try {
      while (true) {
        Socket socket = serverSocket.accept();
        try {
          // A client that sends no line is dropped, so that it cannot hold up later stop requests.
          socket.setSoTimeout(10000);
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
          PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
          if (XTCdriver.STOP_REQUEST.equals(in.readLine())) {
            // Shutdown completes before the reply, so the confirmation means the server has
            // stopped; if shutdown throws, no reply is sent.
            shutdown();
            out.println(XTCdriver.STOP_REPLY);
            return;
          }
          // Reached for any other line, including the null readLine gives when the client closes
          // without sending; the loop then waits for the next client.
          out.println("Unknown request.");
        } catch (SocketTimeoutException e) {
          // wait for the next request
        } finally {
          socket.close();
        }
      }
    } finally {
      serverSocket.close();
    }
  }
  
  /**
   * The client interfaces stop first so no new client work arrives; the log, which start created
   * first, is closed last.
   */
  public synchronized void shutdown() throws ServerException {
    if( !running )
      return;
    
    if( connectionManager != null ) {
      connectionManager.stopClientInterfaces();
      connectionManager.shutdown();
    }
    if( metadataMgr != null ) {
      metadataMgr.shutdown();
    }
    
    // shutdown transaction manager
    xtcTaMgr.shutdown();
    
    // shutdown buffer manager
    bufferManager.shutdown();
    
    // close log
    transactionLog.close();
    
    running = false;
  }
  
}
