/*
 * Subtree listener base that collects records as pairs of a DeweyID and a byte array, kept in the
 * order they were inserted. Subclasses may override insertRecord to handle each record some other
 * way.
 */
package xtc.server.util;

import java.util.ArrayList;
import java.util.List;

import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

public abstract class RecordGenerator implements SubtreeListener<PalNode<?>> {
	
	public final class Record {
		public final XTCdeweyID deweyID;
		public final byte[] record;
		
		private Record (XTCdeweyID deweyID, byte[] record)
		{
			this.deweyID = deweyID;
			this.record = record;
		}
	}

	/**
	 * getRecords returns this list itself, not a copy, so callers see later inserts and can change
	 * its contents.
	 */
	private final List<Record> records = new ArrayList<Record>();
	
	protected void insertRecord (XTCdeweyID deweyID, byte[] record)
	{
		records.add(new Record(deweyID, record));
	}
	
	public List<Record> getRecords ()
	{
		return records;
	}

}
