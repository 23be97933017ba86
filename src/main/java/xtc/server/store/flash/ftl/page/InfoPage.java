package xtc.server.store.flash.ftl.page;

/**
 * Holds two page numbers: the page for the freemap snapshot and the page for logging, as taken by
 * updateInfo.
 */
public interface InfoPage extends Page {
	
	class InfoBlock {
		private int snapshotPageNo;
		private int logPageNo;
		public int getSnapshotPageNo() { return snapshotPageNo; }
		public int getLogPageNo() { return logPageNo; }
		public InfoBlock(int snapshotPageNo, int logPageNo){
			this.snapshotPageNo = snapshotPageNo;
			this.logPageNo = logPageNo;
		}
	}
	
	/**
	 * Updates the information block on this page.
	 * @param info - the new information block
	 */
	public void updateInfo(InfoBlock info);
	
	/**
	 * Updates the information block on this page.
	 * @param snapshotPageNo the current page used for the freemap snapshot
	 * @param logPageNo -the current page used for logging
	 */
	public void updateInfo(int snapshotPageNo, int logPageNo);
	
	public InfoBlock getCurrentInfo();
}
