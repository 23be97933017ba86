/*
 * Each state carries a fixed active flag: ABORTED, ROLLBACK and RUNNING count as active.
 */
package xtc.server.taSvc;

/**
 * The possible states of a transaction.
 */
public enum TransactionState {
	ABORTED(true),
	ROLLBACK(true),
	RUNNING(true),
	COMMITTED(false),
	ROLLEDBACK(false); 
	
	private final boolean active;
	
	private TransactionState(boolean active){
		this.active = active;
	}
	
	public boolean isActive(){
		return active;
	}
}
