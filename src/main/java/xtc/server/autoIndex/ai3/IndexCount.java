/*
 * Mutable running total for one IDXCNT type, created and increased through
 * CandidateHandler3.addIdxCnt.
 */
package xtc.server.autoIndex.ai3;

public class IndexCount {
	
	public CandidateHandler3.IDXCNT type;
	public int count;
	
	IndexCount(CandidateHandler3.IDXCNT t, int c) {
		type = t;
		count = c;
	}
	
	public void add(int counter) {
		count += counter; 
	}
	
}
