/*
 * Declares a log page: an indexed list of entries, each a typed event on a page number, plus a
 * pointer to the next log page.
 */
package xtc.server.store.flash.ftl.page;

import java.util.List;

public interface LogPage extends Page {
	public static enum LogType {
		/**
		 * Each type carries a distinct one-bit byte code.
		 */
		PAGE_ALLOCATED((byte)0x1), PAGE_FREED((byte)0x2), PAGE_SOILED((byte)0x4), PAGE_CLEANED((byte)0x8);
		
		private byte value;
		public byte Value() { return value; }
		private LogType(int value) { this.value = (byte)value; }
	}
	
	public static class LogEntry {
		private LogType type;
		private int pageNo;
		public LogEntry(LogType type, int pageNo) { this.type = type; this.pageNo = pageNo; }
		public LogType getType() { return type; }
		public int getPageNo() { return pageNo; }
	}
	
	public void add(LogEntry e);
	public int length();
	public LogEntry get(int index);
	public List<LogEntry> get();
	public int getPtrToNextLogPage();
}
