/*
 * Wraps the size counts gathered by the inherited size-counting visitor in an IndexStatistics
 * object marked as a document index.
 */
package xtc.server.accessSvc.index.impl.visitor;

import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;

public class IndexStatisticsVisitor extends SizeCounterVisitor {

    public IndexStatistics getIndexStatistics() {
        // A new object is built on each call and reads the counters as they stand at that moment.
        IndexStatistics indexStatistics = new IndexStatistics(IndexBuilder.TYPE.DOCUMENT);
        indexStatistics.setIdxSize(indexSize);
        indexStatistics.setPageCount(indexPageCount);
        indexStatistics.setIndexHeight(getIndexHeight());
        indexStatistics.setIndexLeaveCount(indexLeaveCount);
        indexStatistics.setIndexTuples(indexTuples);
        indexStatistics.setIndexPointers(indexPointers);
        return indexStatistics;
    }
    
}
