package xtc.server.xmlSvc2.optimizer.implMgr;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;

/**
 * A physical implementation chosen for a logical plan operator: the physical operator, the kind
 * of algorithm and, for index scans, the index definition that is used.
 */
public interface Implementation {

	/**
	 * The kinds of physical algorithms.
	 */
	public enum Type {
		/**
		 * Several physical operators share one type. ValueHashJoin, ValueMergeJoin and Select are
		 * all SELECT, and both StackTree and HashJoin are ST_JOIN.
		 */
		ACCESS, INDEX_SCAN, ST_JOIN, NAVIGATION, HT_JOIN, GROUP_BY, SELECT, MERGE,
		QUANTIFIED, REFERENCE, SET, SPLIT, SORT, PROJECT, DDO, UNNEST;
	}

	/**
	 * @return the physical operator that executes the plan
	 */
	PhysicalOperator getOperatorType();

	/**
	 * @return the kind of algorithm
	 */
	Type getType();

	/**
	 * @return the index definition used by an index scan, null otherwise
	 */
	SingleIdxDefinition getIndexDefinition();
}
