/*
 * Collects the results of evaluating index candidates for one query: the query timings, the plan's
 * CPU and I/O costs, running totals per IDXCNT category, and which virtual indexes were used.
 * Index numbers registered through addIdxNo count as new and start as unused. virtualIdxUsed marks
 * a registered number as used, and records any unregistered number as old. So addIdxNo must run
 * before virtualIdxUsed for an index to be counted as new.
 */
package xtc.server.autoIndex.ai3;

import java.util.ArrayList;
import java.util.HashMap;

import xtc.server.xmlSvc.external.QueryProcessingTimings;

public class CandidateHandler3 {
	
	public static enum IDXCNT { QGMPARSE, COMBINED, CASPATHALTERNATIVES, MERGEDWITHEXISTING, ADDEDTOCONTEXT, PALUSEDNEW, PALUSEDOLD }
	
	private QueryProcessingTimings queryProcessingTimings = null;
	
	private double cpuCosts = 0.0;
	private double ioCosts = 0.0;
	
	private ArrayList<IndexCount> idxCnt = new ArrayList<IndexCount>();
	private HashMap<Integer, Boolean> idxNoNew = new HashMap<Integer, Boolean>();
	private HashMap<Integer, Boolean> idxNoOld = new HashMap<Integer, Boolean>();
	
	public void addTimings(QueryProcessingTimings queryProcessingTimings_) {
		queryProcessingTimings = queryProcessingTimings_;
	}
	
	public QueryProcessingTimings getTimings() {
		return queryProcessingTimings;
	}
	
	/**
	 * Overwrites both costs rather than adding to them, so only the values from the last call are
	 * kept.
	 */
	public void addPlanCosts(double cpuCost, double ioCost) {
		cpuCosts = cpuCost;
		ioCosts = ioCost;
	}
	
	public double getCPUCosts() {
		return cpuCosts;
	}
	
	public double getIOCosts() {
		return ioCosts;
	}
	
	/**
	 * Returns the live list, so any change a caller makes to it also changes this handler's
	 * totals.
	 */
	public ArrayList<IndexCount> getIdxCnt() {
		return idxCnt;	
	}
	
	/**
	 * Keeps at most one entry per type; for example, adding COMBINED 2 and then COMBINED 3 leaves
	 * a single entry with count 5.
	 */
	public void addIdxCnt(IDXCNT type, int counter) {
		// accumulate into an existing entry of the same type, otherwise start a new one
		for (IndexCount entry : idxCnt) {
			if (entry.type == type) {entry.add(counter); return;}
		}
		idxCnt.add(new IndexCount(type, counter));
	}
	
	public void addIdxNo(int idxNo) {
		// Registering a number again resets it to unused, even if it was already marked used.
		idxNoNew.put(Integer.valueOf(idxNo), false);
	}
	
	public void virtualIdxUsed(int idxNo) {
		// Repeated calls for an unregistered number overwrite the same key, so each old index is
		// counted once.
		if (idxNoNew.containsKey(idxNo)) {idxNoNew.put(Integer.valueOf(idxNo), true);} else {idxNoOld.put(Integer.valueOf(idxNo), true);}	
	}
	
	public boolean unusedVirtualIndex(int idxNo) {
		// Returns false for numbers never passed to addIdxNo, including old indexes.
		if (idxNoNew.containsKey(idxNo) && !idxNoNew.get(idxNo).booleanValue()) {return true;} else {return false;}
	}

	public int getNumberOfNewUsedIdx() {
		int num = 0;
		for (boolean used:idxNoNew.values()) if (used) {num++;}
		return num;
	}
	
	public int getNumberOfOldUsedIdx() {
		// Only true values are ever stored here, so the size is the number of distinct old indexes
		// used.
		return idxNoOld.size();
	}
	
}
