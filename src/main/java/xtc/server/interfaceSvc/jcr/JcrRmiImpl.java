/*
 * Resolves client node identifiers to server nodes inside the caller's current transaction to
 * serve JCR-style remote calls. Each method gets the session for the connection ID and takes its
 * transaction. It finds the document's locator by the document ID carried in the Dewey ID,
 * converts the client Dewey ID to the server form, and fetches the node through the document node.
 * Server-side and parse errors are rethrown as RemoteException carrying only the message.
 */
package xtc.server.interfaceSvc.jcr;

import java.rmi.RemoteException;
import java.text.ParseException;

import xtc.driver.XTCconnectionID;
import xtc.driver.XTCdeweyID;
import xtc.driver.XTCnode;
import xtc.driver.jcr.JcrRmi;
import xtc.server.interfaceSvc.InterfaceUtil;
import xtc.server.interfaceSvc.connection.ConnectionManager;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

public class JcrRmiImpl implements JcrRmi {

  static final long   serialVersionUID = 1;
  
  static final String className        = "JcrRmiImpl";

  private XTCtaMgr       xtcTaMgr;
  private MetaDataMgr    metaDataMgr;
  private ConnectionManager connectionManager;
  
  public JcrRmiImpl(XTCtaMgr xtcTaMgr, MetaDataMgr metaDataMgr, ConnectionManager connectionManager) {
    this.xtcTaMgr = xtcTaMgr;
    this.metaDataMgr = metaDataMgr;
    this.connectionManager = connectionManager;
  }
  
  /* (non-Javadoc)
   * @see xtc.driver.jcr.JcrRmi#appendSubtree(xtc.driver.XTCconnectionID, xtc.driver.XTCnode, java.lang.String)
   */
  @Override
  public void appendSubtree(XTCconnectionID connectionID, XTCnode refNode, String fragment) throws RemoteException {
    try {
      XTCtransaction transaction = connectionManager.getSession(connectionID).getTransaction();
      // The document is chosen by the document ID inside the reference node's Dewey ID, so the
      // lookup depends on refNode carrying one.
      Locator<?> locator = metaDataMgr.getLocator(transaction, refNode.getDeweyID().getDocID());
      PalNode<?> serverNode = ((PalNode) locator.getDocumentNode(transaction)).getNode(transaction, InterfaceUtil.buildServerXTCdeweyID(refNode.getDeweyID()));
      // The fragment is parsed and appended as a subtree under the resolved node within the
      // session's transaction.
      serverNode.append(transaction, new DocumentParser(fragment));
    } catch (ServerException e) {
      // Only the message crosses to the client; the ServerException is not attached as the cause.
      throw new RemoteException(e.getMessage());
    }
  }

  /* (non-Javadoc)
   * @see xtc.driver.jcr.JcrRmi#getRootPath(xtc.driver.XTCconnectionID, xtc.driver.XTCnode)
   */
  @Override
  public String getRootPath(XTCconnectionID connectionID, XTCnode refNode) throws RemoteException {
    return null;
  }

  /* (non-Javadoc)
   * @see xtc.driver.jcr.JcrRmi#getNodeByDeweyID(xtc.driver.XTCconnectionID, java.lang.String)
   */
  @Override
  public XTCnode getNodeByDeweyID(XTCconnectionID connectionID, String deweyID) throws RemoteException {
    try {
      XTCtransaction transaction = connectionManager.getSession(connectionID).getTransaction();
      // Parsing the string form can throw ParseException, which is handled below together with
      // ServerException.
      XTCdeweyID clientDeweyID = new XTCdeweyID(deweyID);
      Locator<?> locator = metaDataMgr.getLocator(transaction, clientDeweyID.getDocID());
      xtc.server.nodeSvc.XTCdeweyID serverDeweyID = InterfaceUtil.buildServerXTCdeweyID(clientDeweyID);
      PalNode<?> node = ((PalNode) locator.getDocumentNode(transaction)).getNode(transaction, serverDeweyID);
      // The same transaction is used to convert the server node back into a driver node for the
      // client.
      return InterfaceUtil.buildDriverNode(transaction, node);
    } catch (ParseException e) {
      throw new RemoteException(e.getMessage());
    } catch (ServerException e) {
      throw new RemoteException(e.getMessage());
    }
  }

}
