/*
 * Sends the nodes of a server stream to a remote client in batches, converting each node to a
 * driver node within the given transaction. Each call to next returns up to the configured
 * transport size, and an empty list means the stream is exhausted. Calling close closes the
 * stream.
 */
package xtc.server.interfaceSvc.sax;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import xtc.driver.XTCnode;
import xtc.driver.sax.SaxSource;
import xtc.server.interfaceSvc.InterfaceUtil;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.Config;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

public class SaxSourceImpl extends UnicastRemoteObject implements SaxSource {

  /**
   * Batch size read from configuration; with zero the loop below never runs and every batch is
   * empty.
   */
  private int       transportSize = Config
                                      .getInteger("xtc.server.interfaceSvc.sax.transportSize");

  private final XTCtransaction                    transaction;

  private final Stream<? extends PalNode<?>> stream;

  public SaxSourceImpl(XTCtransaction transaction, 
                        Stream<? extends PalNode<?>> stream)
      throws RemoteException {
    this.transaction = transaction;
    this.stream = stream;
  }

  @Override
  public void close() throws RemoteException {
    stream.close();
  }

  @Override
  public List<XTCnode> next() throws RemoteException {
    try {
      List<XTCnode> buffer = new ArrayList<XTCnode>(transportSize);
      // hasNext is tested before the counter, so a drained stream stops the loop; with
      // transportSize 3 and 5 nodes left, calls return 3, then 2, then an empty list.
      for (int i = 0; stream.hasNext() && i++ < transportSize;) {
        PalNode<?> next = stream.next();
        XTCnode transport = InterfaceUtil.buildDriverNode(transaction, next);
        buffer.add(transport);
      }

      return buffer;
    } catch (DocumentException e) {
      throw new RemoteException(e.getMessage(), e);
    }

  }

}
