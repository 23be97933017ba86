package xtc.server.accessSvc.idxMgr;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.taSvc.XTCtransaction;

/**
 * A Filter that can also give a node count estimate for a given index definition.
 */
public interface IndexFilter<T> extends Filter<T> {
  
  /**
   * @return an estimate of the number of nodes that are contained in the given index
   */
  public long estimateResults(XTCtransaction transaction, SingleIdxDefinition idx) throws DocumentException;

}
