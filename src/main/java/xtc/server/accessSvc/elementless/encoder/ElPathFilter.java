/*
 * Lets a node pass only if its PCR is among those the path synopsis matches for the given path
 * expressions, or lets all nodes pass when no paths are given. The matching PCRs are fetched
 * lazily and refetched when a node's PCR exceeds the highest PCR seen at the previous fetch.
 */
package xtc.server.accessSvc.elementless.encoder;

import java.util.List;
import java.util.Set;

import xtc.server.accessSvc.elementless.ElNode;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.taSvc.XTCtransaction;

public final class ElPathFilter implements Filter<ElNode>{
  
  private final List<SimplePathExpr> paths;

  private final PathSynopsisMgr pathSynopsis;
  
  private final boolean genericPath;

  private Set<Integer> pcrFilter;

  private int maxKnownPCR;
  
  public ElPathFilter(List<SimplePathExpr> paths, PathSynopsisMgr pathSynopsis){
    this.paths = paths;
    this.pathSynopsis = pathSynopsis;
    // Decided once here and not re-checked later.
    this.genericPath = paths.isEmpty();
    // The -1 sentinel makes the first node with a PCR of zero or more trigger the initial fetch.
    this.maxKnownPCR = -1;
  }

  @Override
  public boolean filter(XTCtransaction transaction, ElNode node)
      throws DocumentException {
    if(genericPath)
      return true;
    
    int pcr = node.getPCR();
    // PCR not covered by the cached set yet: reload it from the path synopsis
    if(pcr > maxKnownPCR){
      maxKnownPCR = pathSynopsis.getMaxPCR();
      pcrFilter = pathSynopsis.getPCRsForPaths(transaction, paths);
    }
    // Example: with a cached max of 10, PCR 12 forces a reload first, while PCR 3 is tested
    // against the existing set.
    return pcrFilter.contains(pcr);
  }
}
