package xtc.server.store.flash.ftl.page;

import java.util.List;

public interface LogPage extends Page {
	/**
	 * Each type uses a single bit (1, 2, 4, 8), so the values never overlap.
	 */
	public static enum LogType {
		PAGE_ALLOCATED((byte)0x1), PAGE_FREED((byte)0x2), PAGE_SOILED((byte)0x4), PAGE_CLEANED((byte)0x8);
		
		private byte value;
		public byte Value() { return value; }
		private LogType(int value) { this.value = (byte)value; }
	}
	
	/**
	 * One log record: what happened and to which page.
	 */
	public static class LogEntry {
		private LogType type;
		private int pageNo;
	}
	
	public void add(LogEntry e);
	public void length();
	public void get(int index);
	public List<LogEntry> get();
	public int getPtrToNextLogPage();
}
