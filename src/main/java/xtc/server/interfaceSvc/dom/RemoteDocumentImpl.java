package xtc.server.interfaceSvc.dom;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import xtc.driver.DocID;
import xtc.driver.XTCconnectionID;
import xtc.driver.XTCdeweyID;
import xtc.driver.XTCnode;
import xtc.driver.dom.RemoteDocument;
import xtc.driver.sax.SaxSource;
import xtc.server.interfaceSvc.InterfaceUtil;
import xtc.server.interfaceSvc.sax.SaxSourceImpl;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * The document implementation for clients. 
 * 
 */
public class RemoteDocumentImpl 
extends UnicastRemoteObject 
implements RemoteDocument {
  
  /** the maximum number of internally buffered nodes */
  private static final int MAX_ENTRIES = 100;
  
  /**
   * Bounded buffer of server nodes keyed by the client's DeweyIDs. The map keeps the default
   * insertion order, so the entry dropped is the one inserted earliest, not the one read least
   * recently. Putting a key that is already present keeps its old position.
   */
  private final class CacheMap extends LinkedHashMap<XTCdeweyID, PalNode<?>> {
    @Override
    protected boolean removeEldestEntry(Map.Entry<XTCdeweyID,PalNode<?>> eldest) {
      // This is checked after each put, so the map never holds more than MAX_ENTRIES entries: the
      // 101st distinct insert evicts the oldest one.
      if (size() > MAX_ENTRIES)
        return true;
      else
        return false;
    }
  }

  /**
   * The connection ID of the connection which issued the retrieval of
   * this document.
   */
  private final XTCconnectionID connectionID;
  
  /** the transaction instance */
  private final XTCtransaction transaction;
  
  /** the locator instance */
  private final Locator<?> locator;
  
  /**
   * Filled by lookups, by appended and inserted nodes, and by navigation results. A miss is
   * resolved again through the locator, so an evicted node only costs a reload.
   */
  private final Map<XTCdeweyID, PalNode<?>> cache;
  
  /**
   * Creates the remote document for the given connection, transaction and
   * locator.
   * 
   * @param connectionID  The connection's ID.
   */
  public RemoteDocumentImpl(XTCconnectionID connectionID, XTCtransaction transaction, Locator<?> locator) throws RemoteException {
    // The transaction is fixed for the lifetime of this object, and every node read or change
    // below runs under it.
    this.connectionID = connectionID;
    this.transaction = transaction;
    this.locator = locator;
    this.cache = new CacheMap();
  }
  
  /**
   * Returns the node for a client DeweyID, using the buffer first. On a miss the ID is converted
   * to the server form and resolved from the document node. The result is buffered under the
   * client's ID, which is the same key form the navigation methods use through
   * result.getDeweyID().
   */
  private PalNode<?> getNodeInternal(XTCdeweyID deweyID) throws RemoteException {
    try {
      PalNode<?> node = cache.get(deweyID);
      if (node == null) {
        PalNode<?> document = (PalNode<?>) locator.getDocumentNode(transaction);  
        node = document.getNode(transaction, InterfaceUtil.buildServerXTCdeweyID(deweyID));
        cache.put(deweyID, node);
      }
      return node;
    } catch (DocumentException e) {
      // The cause is kept, so the server-side exception travels with the remote one.
      throw new RemoteException(e.getMessage(), e);
    }
  }
  
  /**
   * Return the documents ID.
   * @return the document ID
   */
  @Override
  public DocID getDocID() throws RemoteException {
    return locator.getID();
  }

  /**
   * Return a {@link SaxSource} for this document.
   * @return a {@link SaxSource} instance
   */
  @Override
  public SaxSource getSaxSource() throws RemoteException {
    try {
      // Streams the whole tree below the root. The buffer is neither read nor filled here.
      PalNode<?> root = (PalNode<?>) locator.getRootNode(transaction);
      return new SaxSourceImpl(transaction, root.getSubtree(transaction));
    } catch (DocumentException e) {
      throw new RemoteException(e.getMessage(), e);
    }

  }

  /**
   * Append a child to the end of the list of supplied Node's children.
   * <p>
   * <dl><dt><b>Postcondition:</b></dt><dd>The new node is cached
   *     in the tree buffer.</dd></dl>
   * </p>
   * @param deweyID the vNodeID of the parent of the node to append the child to
   * @param type the type of the node which is do be appended
   * @param data the data of the node which is to be appended
   * @return the XTCnode instance which has been appended
   * @throws RemoteException if the node cannot be accessed
   */
  @Override
  public XTCnode appendChild(XTCdeweyID deweyID, byte type, String data) throws RemoteException {
    try {
      // Resolving the parent through the buffer means a node returned by an earlier call is not
      // fetched again.
      PalNode<?> node = getNodeInternal(deweyID);
      
      PalNode<?> child = node.append(transaction, type, data);
      
      // The new child's DeweyID exists only after the append and is read from the driver node, so
      // buffering has to come after this step.
      XTCnode result = InterfaceUtil.buildDriverNode(transaction, child); 
      
      // buffer new node 
      cache.put(result.getDeweyID(), child);
      
      return result;
    } catch (DocumentException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }
  
  /**
   * Delete the node which has the supplied deweyID.
   * @param deweyID the deweyID of the node to delete
   * @throws RemoteException if the node cannot be accessed
   */
  @Override
  public void delete(XTCdeweyID deweyID) throws RemoteException {
    try {
      PalNode<?> node = getNodeInternal(deweyID);
      node.delete(transaction);
      cache.clear();
    } catch (DocumentException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }
  
  /**
   * Get the attribute of the node which has the specified deweyID identified
   * by name. If the attribute name cannot be found, result equals to null.
   * 
   * @param deweyID the vNodeID of the element the queried attribute belongs to
   * @param attributeName the name of the attribute to query
   * @return an attribute or null if no attribute identified by attributeName
   *         could be found
   * @throws RemoteException if the node cannot be accessed
   */
  @Override
  public XTCnode getAttribute(XTCdeweyID deweyID, String attributeName) throws RemoteException {
    try {
      PalNode<?> node = getNodeInternal(deweyID);
      PalNode<?> attributeNode = node.getAttribute(transaction, attributeName);
      // A missing attribute yields null, and nothing is buffered.
      if (attributeNode == null)
        return null;
      XTCnode result = InterfaceUtil.buildDriverNode(transaction, attributeNode);
      // buffer new node 
      cache.put(result.getDeweyID(), attributeNode);
      return result;
    } catch (DocumentException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  /**
   * Get all attributes of the node which has the specified deweyID. If the
   * element has no attributes, result is an empty list.
   * 
   * @param deweyID the vNodeID of the element the queried attributes belong to
   * @return a list of all attributes
   * @throws RemoteException if the node cannot be accessed
   */
  @Override
  public List<XTCnode> getAttributes(XTCdeweyID deweyID) throws RemoteException {
    try {
      PalNode<?> node = getNodeInternal(deweyID);
      Stream<? extends PalNode<?>> stream = node.getAttributes(transaction);
      List<XTCnode> result = new ArrayList<XTCnode>();
      // Each attribute is buffered as it is read. The stream is closed in finally even if building
      // a driver node fails, and the partial list is then dropped with the exception.
      try {
        XTCnode tmpNode;
        PalNode<?> tmpPalNode;
        while (stream.hasNext()) {
          tmpPalNode = stream.next();
          tmpNode = InterfaceUtil.buildDriverNode(transaction, tmpPalNode);
          result.add(tmpNode);
          // buffer new node 
          cache.put(tmpNode.getDeweyID(), tmpPalNode);
        }
      } finally {
        stream.close();
      }
      return result;
    } catch (DocumentException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }
  
  /**
   * Get all children of the node which has the supplied deweyID. If the
   * supplied Node has no children, result is an empty list.
   * 
   * @param deweyID the node's vNodeID the children of which are requested
   * @return a list containing all children of the specified node
   * @throws RemoteException if the node cannot be accessed
   */
  @Override
  public List<XTCnode> getChildren(XTCdeweyID deweyID) throws RemoteException {
    try {
      PalNode<?> node = getNodeInternal(deweyID);
      Stream<? extends PalNode<?>> stream = node.getChildren(transaction);
      List<XTCnode> result = new ArrayList<XTCnode>();
      XTCnode tmpNode;
      PalNode<?> tmpPalNode;
      // Each child is buffered as it is read. The stream is closed even when conversion fails
      // midway.
      try {
        while (stream.hasNext()) {
          tmpPalNode = stream.next();
          tmpNode = InterfaceUtil.buildDriverNode(transaction, tmpPalNode);
          result.add(tmpNode);
          // buffer new node 
          cache.put(tmpNode.getDeweyID(), tmpPalNode);
        }
      } finally {
        stream.close();
      }
      return result;
    } catch (DocumentException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  /**
   * Get the first child of the node which has the supplied deweyID. If the
   * supplied Node has no children, the result is null.
   * 
   * @param deweyID the node's vNodeID the first child of which is requested
   * @return A {@link XTCnode} instance.
   * @throws RemoteException if the node cannot be accessed
   */
  @Override
  public XTCnode getFirstChild(XTCdeweyID deweyID) throws RemoteException {
    try {
      PalNode<?> node = getNodeInternal(deweyID);
      PalNode<?> child = node.getFirstChild(transaction);
      // With no children the result is null and the buffer is left unchanged.
      if (child == null)
        return null;
      XTCnode result = InterfaceUtil.buildDriverNode(transaction, child);
      // buffer new node 
      cache.put(result.getDeweyID(), child);
      return result;
    } catch (DocumentException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  /**
   * Get the last child of the node which has the specified deweyID. If the
   * supplied Node has no children, the result is null.
   * 
   * @param deweyID the node's vNodeID the last child of which is requested
   * @return A {@link XTCnode} instance.
   * @throws RemoteException if the node cannot be accessed
   */
  @Override
  public XTCnode getLastChild(XTCdeweyID deweyID) throws RemoteException  {
    try {
      PalNode<?> node = getNodeInternal(deweyID);
      PalNode<?> child = node.getLastChild(transaction);
      if (child == null)
        return null;
      XTCnode result = InterfaceUtil.buildDriverNode(transaction, child);
      // buffer new node 
      cache.put(result.getDeweyID(), child);
      return result;
    } catch (DocumentException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  /**
   * Get the next sibling from the node which has the specified deweyID. If
   * there is no next sibling, result is null.
   * 
   * @param deweyID the node's vNodeID the next sibling of which is requested
   * @return A {@link XTCnode} instance.
   * @throws RemoteException if the node cannot be accessed
   */
  @Override
  public XTCnode getNextSibling(XTCdeweyID deweyID) throws RemoteException {
    try {
      PalNode<?> node = getNodeInternal(deweyID);
      PalNode<?> nextSibling = node.getNextSibling(transaction);
      if (nextSibling == null)
        return null;
      XTCnode result = InterfaceUtil.buildDriverNode(transaction, nextSibling);
      // buffer new node 
      cache.put(result.getDeweyID(), nextSibling);
      return result;
    } catch (DocumentException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  /**
   * Returns the node with the given DeweyID.
   * 
   * @param deweyID    The wanted node's DeweyID serialized to a string.
   * @return           The deserialized node.
   * @throws RemoteException
   */
  @Override
  public XTCnode getNode(String deweyID) throws RemoteException {
    try {
      XTCdeweyID parsedDeweyID = new XTCdeweyID(deweyID);
      // An ID from another document is rejected before any lookup, because the buffer and the
      // locator serve a single document.
      if (!parsedDeweyID.getDocID().equals(locator.getID()))
        throw new RemoteException(String.format(
            "DeweyID %s does not belong to document %s (%s).", 
            parsedDeweyID, locator.getID(), locator.getName()
        ));
      else {
        // The node is buffered only through getNodeInternal; no further entry is added here.
        return InterfaceUtil.buildDriverNode(transaction, this.getNodeInternal(parsedDeweyID));         
      }
    } catch (DocumentException e) {
      throw new RemoteException(e.getMessage(), e);
    } catch (ParseException e) {
      // A string that does not parse as a DeweyID reaches the client as a RemoteException too.
      throw new RemoteException(e.getMessage(), e);
    }
  }
  
  /**
   * Returns the node with the given DeweyID.
   * 
   * @param deweyID       The wanted node's DeweyID.
   * @return the         requested node
   * @throws RemoteException
   */
  @Override
  public XTCnode getNode(XTCdeweyID deweyID) throws RemoteException {
    try {
      // Unlike the string overload, no document check is made on the ID here.
      return InterfaceUtil.buildDriverNode(transaction, this.getNodeInternal(deweyID));         
    } catch (DocumentException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }
  
  /**
   * Get the parent node of the node which has the supplied deweyID. If the
   * supplied node has no parent, the result is <i>null</i>.
   * 
   * @param deweyID the node's vNodeID the parent node of which is requested
   * @return A {@link XTCnode} instance
   */
  @Override
  public XTCnode getParent(XTCdeweyID deweyID) throws RemoteException {
    try {
      PalNode<?> node = getNodeInternal(deweyID);
      PalNode<?> parent = node.getParent(transaction);
      if (parent == null)
        return null;
      XTCnode result = InterfaceUtil.buildDriverNode(transaction, parent);
      // buffer new node 
      cache.put(result.getDeweyID(), parent);
      return result;
    } catch (DocumentException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  /**
   * Get the previous sibling from the node which has the specified deweyID.
   * 
   * @param deweyID the node's vNodeID the previous sibling of which is requested
   * @return A {@link XTCnode} instance.
   * @throws RemoteException if the node cannot be accessed
   */
  @Override
  public XTCnode getPrevSibling(XTCdeweyID deweyID) throws RemoteException {
    try {
      PalNode<?> node = getNodeInternal(deweyID);
      PalNode<?> prevSibling = node.getPreviousSibling(transaction);
      if (prevSibling == null)
        return null;
      XTCnode result = InterfaceUtil.buildDriverNode(transaction, prevSibling);
      // buffer new node 
      cache.put(result.getDeweyID(), prevSibling);
      return result;
    } catch (DocumentException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  /**
   * Get the root node of the document this proxy refers to. If the root node
   * does not exist, result equals to null.
   * 
   * @return the root node or null
   * @throws RemoteException if the root node cannot be accessed
   */
  @Override
  public XTCnode getRoot() throws RemoteException {
    try {
      // The root is taken from the locator directly rather than through getNodeInternal. It is
      // buffered so that later calls with its ID are hits.
      PalNode<?> root = locator.getRootNode(transaction);
      if (root == null)
        return null;
      XTCnode result = InterfaceUtil.buildDriverNode(transaction, root);
      // buffer new node 
      cache.put(result.getDeweyID(), root);
      return result;      
    } catch (DocumentException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  /**
   * Get the subtree of the supplied node, with the supplied node as the
   * subtree's root node.
   * 
   * @param deweyID the vNodeID of the subtree's root node
   * @return the subtree
   * @throws RemoteException if the node cannot be accessed
   */
  @Override
  public List<XTCnode> getSubtree(XTCdeweyID deweyID) throws RemoteException  {
    try {
      PalNode<?> node = getNodeInternal(deweyID);
      
      Stream<? extends PalNode<?>> stream = node.getSubtree(transaction);
      List<XTCnode> result = new ArrayList<XTCnode>();
      XTCnode tmpNode;
      PalNode<?> tmpPalNode;
      // Every visited node is buffered, so a large subtree floods the buffer. For example, a
      // subtree of 250 nodes leaves only its last 100 nodes buffered and evicts everything
      // buffered before the call.
      try {
        while (stream.hasNext()) {
          tmpPalNode = stream.next();
          tmpNode = InterfaceUtil.buildDriverNode(transaction, tmpPalNode);
          result.add(tmpNode);
          // buffer new node 
          cache.put(tmpNode.getDeweyID(), tmpPalNode);
        }
      } finally {
        stream.close();
      }
      return result;
    } catch (DocumentException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }
  
  /**
   * Insert a node as the sibling before the supplied node.
   * <p>
   * <dl><dt><b>Postcondition:</b></dt><dd>The new node is cached
   *     in the tree buffer.</dd></dl>
   * </p>
   * @param deweyID the vNodeID of the sibling this node is to be inserted before
   * @param type the type of the node to insert
   * @param data the data of the node to insert
   * @return the XTCnode instance which has been inserted
   * @throws RemoteException if the node cannot be accessed
   */
  @Override
  public XTCnode insertBefore(XTCdeweyID deweyID, byte type, String data) throws RemoteException {
    try {
      PalNode<?> node = getNodeInternal(deweyID);
      // The inserted node's DeweyID is known only after the insert, so it is buffered under the ID
      // reported by the driver node.
      PalNode<?> newNode = node.insertBefore(transaction, type, data);
      XTCnode result = InterfaceUtil.buildDriverNode(transaction, newNode); 
      // buffer new node 
      cache.put(result.getDeweyID(), newNode);
      return result;
    } catch (DocumentException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  /**
   * Set an attributes value.
   * 
   * @param deweyID the vNodeID of the node the queried attribute belongs to
   * @param attributeName the name of the attribute to set
   * @param value the new attributes value
   * @throws RemoteException if the node cannot be accessed
   */
  @Override
  public void setAttribute(XTCdeweyID deweyID, String attributeName, String value) throws RemoteException {
    try {
      PalNode<?> node = getNodeInternal(deweyID);
      node.setAttribute(transaction, attributeName, value);
      // A buffered node of the attribute still holds its old value.
      cache.clear();
    } catch (DocumentException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  /**
   * Set the new name of the node which has the supplied deweyID.
   * 
   * @param deweyID the vNodeID of the node of which's name is to be set
   * @param name the new name of the node
   * @throws RemoteException if the node cannot be accessed
   */
  @Override
  public void setName(XTCdeweyID deweyID, String name) throws RemoteException {
    try {
      PalNode<?> node = getNodeInternal(deweyID);
      node.setName(transaction, name);
    } catch (DocumentException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  /**
   * Set the new value of the node which has the supplied deweyID.
   * 
   * @param deweyID the vNodeID (deweyID) of the node of which's value is to
   *          be set
   * @param value the node's new value
   * @throws RemoteException if the node cannot be accessed
   */
  @Override
  public void setValue(XTCdeweyID deweyID, String value) throws RemoteException {
    try {
      PalNode<?> node = getNodeInternal(deweyID);
      node.setValue(transaction, value);
    } catch (DocumentException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }
}
