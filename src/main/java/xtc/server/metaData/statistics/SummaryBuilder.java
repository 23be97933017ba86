/*
 * Stores a Summary of element and attribute statistics as records of a B+ index, reads it back,
 * and drops that index on request. persist writes a twelve-byte header record under counter value
 * 0, then one record per element entry and one per attribute entry under counter values that rise
 * by one each. load walks the same index in key order from the first record and uses the header's
 * element count to know where element records end and attribute records begin. Each non-header
 * record holds a one-byte name length, the name bytes and the bytes from SummaryNode.getBytes. The
 * PageID returned by persist is what load and delete take.
 */
package xtc.server.metaData.statistics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCcalc;

public class SummaryBuilder {
	private final String SUMMARY_TAG_NAME = "summaryStatistics";
	private final String SUMMARYPAGE_ATTRIBUTE_NAME = "summaryPage";


	/**
	 * Returns the page of the new index; the caller must keep it, since load and delete find the
	 * summary only through that page.
	 */
	public PageID persist(XTCtransaction transaction, Summary summary, int containerID) throws StatisticsGatheringException {
		
		Index index = new BPlusIndex(transaction.getBufferManager());
		
		int counter = 0;
		
		Map.Entry<String, SummaryNode> entry;
		Iterator<Map.Entry<String, SummaryNode>> iterator;
		try {
			// Creates a new index in the given container with integer keys and byte-array values.
			PageID statisticsPage = index.createIndex(transaction, containerID, FieldType.INTEGER, FieldType.BYTEARRAY, true, true, -1);
			IndexIterator indexIterator = index.open(transaction, statisticsPage, SearchMode.FIRST, null, null, OpenMode.BULK); 
			
			//general Summary Data
				byte[] key = XTCcalc.getBytes(counter++);
				// Header layout: bytes 0-3 hold the total element count, 4-7 the element map size
				// and 8-11 the attribute map size; load rejects a first record of any other
				// length.
				byte[] value = new byte[12];
				byte[] buffer;
				
				buffer = XTCcalc.getBytes(4, summary.totalElementCount);
				System.arraycopy(buffer, 0, value, 0, 4);
				buffer = XTCcalc.getBytes(4, summary.totalElementOccurenceMap.size());
				System.arraycopy(buffer, 0, value, 4, 4);
				buffer = XTCcalc.getBytes(4, summary.totalAttributeOccurenceMap.size());
				System.arraycopy(buffer, 0, value, 8, 4);
				 	
				indexIterator.insert(key, value);
				indexIterator.next();
				
				iterator = summary.totalElementOccurenceMap.entrySet().iterator();
				while (iterator.hasNext()) {
					entry = iterator.next();
					
					// The counter keeps rising across both loops, so element records get keys 1..n
					// and attribute records follow directly after them.
					key = XTCcalc.getBytes(counter++);
					buffer = entry.getKey().getBytes();
					byte[] nodeBytes = entry.getValue().getBytes();
					value = new byte[1+buffer.length+nodeBytes.length];
					
					System.arraycopy(buffer, 0, value, 1, buffer.length);
					System.arraycopy(nodeBytes, 0, value, 1+buffer.length, nodeBytes.length);
					// The name length goes into byte 0, so the name occupies bytes 1..length and
					// the node bytes fill the rest; for a one-byte name and a 17-byte node the
					// value is 19 bytes with value[0] = 1.
					value[0] = (byte)buffer.length;
					
					indexIterator.insert(key, value);
					indexIterator.next();
				}//while end
				
				// Attribute records carry no marker of their own; load tells them apart only
				// because they come after the header's element count.
				iterator = summary.totalAttributeOccurenceMap.entrySet().iterator();
				while (iterator.hasNext()) {
					entry = iterator.next();
					
					key = XTCcalc.getBytes(counter++);
					buffer = entry.getKey().getBytes();
					byte[] nodeBytes = entry.getValue().getBytes();
					value = new byte[1+buffer.length+nodeBytes.length];
					
					System.arraycopy(buffer, 0, value, 1, buffer.length);
					System.arraycopy(nodeBytes, 0, value, 1+buffer.length, nodeBytes.length);
					value[0] = (byte)buffer.length;
					
					indexIterator.insert(key, value);
					indexIterator.next();
				}//while end
			indexIterator.close();
			
			return statisticsPage;
		} catch (IndexAccessException e) {
			throw new StatisticsGatheringException(e);
		}
		
	}
	
	
	public Summary load(XTCtransaction transaction, PageID pageID) throws StatisticsGatheringException {
		Summary summary = new Summary();
		
		Index index = new BPlusIndex(transaction.getBufferManager());

		String name;
		try {
			// Opened read-only at the first record, which persist always writes as the header.
			IndexIterator iterator = index.open(transaction, pageID, SearchMode.FIRST, null, null, OpenMode.READ);
			
			// An index with no records yields the Summary as freshly constructed, without these
			// maps being set here.
			if(iterator.getKey() != null) {
				//general Summary Data
				byte[] value = iterator.getValue();
				
				if(value.length != 12) throw new StatisticsGatheringException(" load: Error loading statistics index.");
								
				summary.totalElementCount = XTCcalc.getInt(value, 0, 4);
				
				// The element count from the header serves both as initial map capacity and as the
				// exact number of records read as elements.
				final int mapSize1 = XTCcalc.getInt(value, 4, 4);
				summary.totalElementOccurenceMap = new HashMap<>(mapSize1);
				summary.totalAttributeOccurenceMap = new HashMap<>(XTCcalc.getInt(value, 8, 4));
				
				for (int i = 0; i < mapSize1; i++) {
					// Fewer records than the header promised means the index is incomplete, so
					// loading fails rather than returning a partial map.
					if(!iterator.next()) throw new StatisticsGatheringException(" load: Error loading statistics index.");
					value = iterator.getValue();
					byte[] buffer = new byte[value[0]];
					System.arraycopy(value, 1, buffer, 0, buffer.length);
					name = XTCcalc.getString(buffer);
					buffer = new byte[value.length-1-buffer.length];
					// The node bytes start at value.length - buffer.length, which equals 1 + name
					// length; with a 19-byte value and a one-byte name, 17 bytes are copied from
					// offset 2.
					System.arraycopy(value, value.length-buffer.length, buffer, 0, buffer.length);
					SummaryNode node = new SummaryNode(buffer, name, SummaryNode.Type.ELEMENT);
					summary.totalElementOccurenceMap.put(name, node);
				}//for end
				
				// Every record left after the element records is read as an attribute; the
				// header's attribute count only sizes the map.
				while(iterator.next()) {
					value = iterator.getValue();
					byte[] buffer = new byte[value[0]];
					System.arraycopy(value, 1, buffer, 0, buffer.length);
					name = XTCcalc.getString(buffer);
					buffer = new byte[value.length-1-buffer.length];
					System.arraycopy(value, value.length-buffer.length, buffer, 0, buffer.length);
					SummaryNode node = new SummaryNode(buffer, name, SummaryNode.Type.ATTRIBUTE);
					summary.totalAttributeOccurenceMap.put(name, node);
				}//while end
				
			}//if end
			
			iterator.close();
			
			return summary;
		} catch (IndexAccessException e) {
			throw new StatisticsGatheringException(e);
		}
	}	
	
	
	/**
	 * Drops the whole index identified by the page that persist returned.
	 */
	public void delete(XTCtransaction transaction, PageID descriptorPageID) throws StatisticsGatheringException {
		try {
			Index index = new BPlusIndex(transaction.getBufferManager());
			index.dropIndex(transaction, descriptorPageID);
		} catch (IndexAccessException e) {
			throw new StatisticsGatheringException(e);
		}
	}

}
