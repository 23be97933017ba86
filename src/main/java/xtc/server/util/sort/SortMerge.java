package xtc.server.util.sort;

import java.io.File;
import java.util.ArrayList;

import xtc.driver.reporting.ReportEvent;
import xtc.driver.reporting.Reportable;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.util.Config;
import xtc.server.util.ServerException;
import xtc.server.util.XTCcalc;
import xtc.server.util.reporting.STReporterImpl;

/**
 * Mergesort implementation to sort large datasets. Use this class
 * for datasets which are larger than the internal sort can handle.
 * There is no strong checking on the ServerValueType given in sort types.
 * @see Sort
 * @see DummySort
 * @see SortInternal
 * @see SortTempFile
 */
public class SortMerge implements Sort {

	/**
	 * enables debugging in the whole class.
	 */
	private static final boolean debug=false;

	/**
	 * enables deeper debugging in the whole class.
	 */
	private static final boolean debugdeep=false;

	/**
	 * enables nice debugging in the whole class.
	 */
	private static final boolean ndebug=false;

	/**
	 * max number of items in the list.
	 */
	private int sortListLength=0;

	/**
	 * value of the configuration entry for the sorting memory.
	 */
	private int SortMem=0;

	/**
	 * memory used for the sorting.
	 */
	private int MemUsed=0;

	/**
	 * memory used for the overflow sorting.
	 */
	private int MemUsedOverflow=0;

	/**
	 * direction of the sort (ascending or descending)
	 */
	private SortDirection SortDir;

	/**
	 * type of the sort
	 * @see SortType
	 */
	private SortType SortTyp;

	/**
	 * transaction id for all the temp files created during this
	 * sort
	 */
	private long transactionID=-1;

	/**
	 * the master list for the items (in internal case the whole list)
	 */
	private SimpleList sortedList=null;

	/**
	 * list for items that are sorted from the master list, but need
	 * to be flushed later
	 */
	private SimpleList sortedListOverflow=null;

	/**
	 * the last item flushed to the current temp file.
	 */
	private SortItem last_item_flushed=null;

	/**
	 * <ul>
	 * <li><b>false</b> = the list is not full, we can append new elements
	 * <li><b>true</b> = the list is full, we have to test for the
	 * overflow list, and so on
	 */
	private boolean list_full=false;

	/**
	 * <ul>
	 *  <li>false = we didn't need to use the overflow list, so the
	 *     'last_item_flushed' is still valid.
	 *  <li>true = we had to use the overflow list. So we have to
	 *     flush the old elements to continue sorted processing
	 */
	private boolean list_full_overflow=false;

	/**
	 * the temp files we need to proceed the merge sort with
	 */
	private ArrayList<SortTempFile> temp_files=null;

	/**
	 * well, obviously a string used as prefix for the temp files
	 */
	private String file_prefix="";

	/**
	 * an array used to store the java ArrayList as a simple array
	 * for a faster access
	 */
	private SortTempFile[] temp_array=null;

	/**
	 * temp file we use during the merges
	 */
	private SortTempFile working_file=null;

	private SortTempFile temp_sort_file=null;

	/**
	 * true if the sort used a temp file to use anyway
	 */
	private boolean external_used=false;

	/**
	 * offset for the sorted internal list
	 */
	private int internal_offset_list=0;

	/**
	 * sorted fields key type
	 */
	private FieldType keyType;

	/**
	 * sorted fields value type
	 */
	private FieldType valueType=null;

	private long totalSortBytes=0;

	private int totalSortItems=0;

	private long timeStart=0;

/**
 * Constructor for the SortMerge class
 * initializes the sort
 * @param transactionID transaction id used for the temp file names
 * @param SortType1 Type of the Sort
 * @param keyType type information of the key
 * @param valueType type information of the value
 * @param expectedMemSize Memory expected to be used by the sort
 * @param SortDirection direction of the sort to proceed
 * @param exprectedItems Expected Items to be sorted. Some types of sorts might ignore this param
 * @see SortType
 * @see SortDirection
 */
public SortMerge(long transactionID,SortType SortType1, FieldType keyType, FieldType valueType, long expectedMemSize, SortDirection SortDirection, long exprectedItems) {

    SortDir=SortDirection;

    SortMem=Config
	    .getInteger("xtc.server.util.sort.memory");
    sortListLength=Config
	    .getInteger("xtc.server.util.sort.listLength");

    SortTyp=SortType1;

    this.keyType=keyType;
    this.valueType=valueType;

    /*
     * check the transaction and create the lists
     */
    if(transactionID==-1) throw new RuntimeException("XTCsortMerge03 [SortInitialize] Given transaction was null");
    this.transactionID = transactionID;
    if(SortTyp==SortType.Internal||SortTyp==SortType.External) {
	sortedList=new SimpleList(keyType,valueType);
	sortedListOverflow=new SimpleList(keyType,valueType);
    }
   if(SortTyp==SortType.Internal||SortTyp==SortType.External) {
       temp_files=new ArrayList<SortTempFile>();
   }
   file_prefix=String.valueOf((System.currentTimeMillis()+Math.random()*100));
   if(SortTyp==SortType.NoSort) throw new RuntimeException("[XTCsortMerge] doesn't support nosort behaviour! Use DummySort instead of it.");

}

/**
 * Add an item to the sort
 * @param item the SortItem to be added.
 * @see SortItem
 */
@Override
public void addItem(SortItem item) throws ServerException
{
	if(sortedList.length==0){
		//in this case the list is empty.
		MemUsed+=item.getSize();
		sortedList.add_sorted(item);
	}else{
		/*
		 * if the list is not full we just add the entry
		 */
			if(list_full)
			{

				/*
				 * If the overflow is already filled, we have to flush all items
				 * to the current file and swap the lists afterwards
				 */
				if(list_full_overflow) {
					// The rest of the master list ends the current run and must be written before
					// the switch, as flush_elements only writes sortedList; the overflow then
					// becomes the master list of a new run.
					flush_elements();
					switch_lists();
					list_full_overflow=false;
					MemUsedOverflow=0;
				}
				/*
				 * nothing was flushed yet, so start a new file and
				 * flush the first element to it
				 */
				if(last_item_flushed==null) {
					// Reached on the first overflow and after every switch, because flush_elements
					// clears last_item_flushed; the head flushed here sets the lower bound of the
					// new run.
					start_new_file();
					flush_first_element();
				}
				/*
				 * test if item belongs to the master or the overflow list
				 */
				if(last_item_flushed.compareDeepTo(item, keyType, valueType) > 0) {
					sortedListOverflow.add_sorted(item);
					MemUsedOverflow+=item.getSize();
				}else {
					// The master list keeps its size here: one item goes in, its head goes out to
					// the current file.
					sortedList.add_sorted(item);
					MemUsed+=item.getSize();
					//flush the first element
					flush_first_element();
				}
				// The overflow flag only takes effect on the next call, so the overflow list can
				// exceed its limits by one item.
				if(MemUsedOverflow>=SortMem) {list_full_overflow=true;}
				if(sortedListOverflow.length>=sortListLength) {list_full_overflow=true;}
			}else {
					sortedList.add_sorted(item);
					MemUsed+=item.getSize();
			}

	}

	// Nothing in this class resets list_full, so once the limits are reached every further item
	// goes through the run-building path above.
	if(MemUsed>=SortMem) {list_full=true;}
	if(sortedList.length>=sortListLength) {list_full=true;}

	totalSortBytes+=item.getSize();
	totalSortItems++;
}

public void dumpList() {
	System.out.print("ListDump=");
	SortItem item = sortedList.start;
	for (int i = 0; i < sortedList.length; i++) {
		System.out.print(XTCcalc.getInt(item.key) + " ");
		// Stays on the last node instead of stepping to null.
		if(item.next != null)
		item = item.next;
	}
	System.out.println("");
}
/**
 * switch the lists, so the Overflow is the new master list.
 * Used by the flush of full lists
 */
private void switch_lists()
{
	// The memory counters are swapped with the lists so each counter keeps describing its own
	// list.
	SimpleList tempList = sortedListOverflow;
	sortedListOverflow = sortedList;
	sortedList = tempList;
	//memory is swapped aswell
	int Memtemp=MemUsed;
	MemUsed=MemUsedOverflow;
	MemUsedOverflow=Memtemp;
}

/**
 * flush elements of the master list to the temp file.
 * this method is used to write the contents into the temp
 * file and for redudancy to reset the list.
 */
private void flush_elements() throws ServerException
{
	//need to stuff all elements to the current file within the SortTempFile object
	SortItem towrite = sortedList.start;
	for(int i = 0; i < sortedList.length;i++)
	{
		//write it. We can write it because we already sorted it
		working_file.write(SortTempFile.getSortItemBytes(towrite));
		towrite = towrite.next;
	}
	//reset lists as we're done
	MemUsed=0;
	// Counted before the list is cleared.
	working_file.element_count+=sortedList.length;
	sortedList.clear();
	working_file.close();
	working_file=null;

	// With the file closed and last_item_flushed null, the next overflow starts a new run file.
	last_item_flushed=null;
}

/**
 * starts a new temp file, later used for flushing
 */
private void start_new_file() throws ServerException
{
	if(working_file!=null) working_file.close();
	temp_files.add(new SortTempFile(
							"sort_"+file_prefix+"_"+transactionID+"_"+String.valueOf(temp_files.size())+".tmp"
							,-1
						  ));
	working_file=temp_files.get(temp_files.size()-1);
	last_item_flushed=null;
}

/**
 * flush first element of the master list to the temp file.
 */
private void flush_first_element() throws ServerException
{
	//flush only the first item
	working_file.write(SortTempFile.getSortItemBytes(
										sortedList.get_head()));
	// The head is the smallest item of the master list and becomes the bound that decides which
	// items still fit into the current run.
	last_item_flushed=sortedList.remove_head();
	MemUsed-=last_item_flushed.getSize();
	working_file.element_count++;
}

/**
 * closes the sort, deletes temp files if needed
 */
@Override
public void close()
{
	// Temp files exist only on the external path.
	if(external_used){
		if(temp_array!=null)
			for(int i=0;i<temp_array.length;i++)
			{
				File file = new File(Config.getString("dirTempFiles")+System.getProperty("file.separator")+"sort_"+file_prefix+"_"+transactionID+"_"+String.valueOf(i)+".tmp");
				if(file.exists())file.delete();
			}

		//delete the working file
		File f = new File(working_file.filename);
		if(f.exists())f.delete();

		f = new File(Config.getString("dirTempFiles")+System.getProperty("file.separator")+"temp_merge_"+file_prefix+"_"+String.valueOf(transactionID)+".tmp");
		if(f.exists())f.delete();

	}
}

/**
 * finishes the sort: if items were flushed to temp files, the rest is flushed
 * too and the files are merged, otherwise the internal list is used
 * @see #doSort()
 */
@Override
public void finalizeSort() throws ServerException {

	timeStart=System.currentTimeMillis();
    // No run file was started and nothing overflowed, so the master list already holds every item
    // in order and is read directly.
    if(temp_files.size()==0&&sortedListOverflow.length==0) {
	//internal sort
	    //the list is sorted yet, well at least it should be...
	    external_used=false;
	    internal_offset_list=0;
    }else{
    	//external sort
    	external_used=true;
    	// flush_elements closes and clears working_file, so a new file is needed if the last run
    	// was already written out.
    	if(working_file==null) start_new_file();
	    //flush left elements to temp file
	    flush_elements();
	    //flush the overflow list into its own file
	    if(sortedListOverflow.length>0) {
	    	// Overflow items sort before the tail of the current run, so they are written as a run
	    	// of their own.
	    	switch_lists();
	    	start_new_file();
	    	flush_elements();
	    }
	    //we need to sort and merge them now
	    doSort();
	    //as we sorted our files, the latest working file is the finished-sorted file.
	    //do some research in the temp_files to get there
	    for(SortTempFile f:temp_files) {
		    if(f.element_count>0) {
		    	working_file=f;
		    	working_file.filename=f.filename;
		    }
	    }

	    // Read mode makes getNextItem start at the first record.
	    working_file.reopen(true);
    }

 		String msg=String.valueOf(totalSortItems)+" items in ";
 		msg+=String.valueOf(((System.currentTimeMillis()-timeStart)/1000))+"ms for ";
 		// Above 1 MiB (1048576 bytes) the size is shown in whole MB, e.g. 3500000 bytes gives "3
 		// MB".
 		msg+=totalSortBytes>1048576L?String.valueOf(totalSortBytes/1048576L)+" MB":String.valueOf(totalSortBytes)+" bytes";
 		msg+=" | SortMem="+String.valueOf(SortMem)+" bytes";
 		msg+=" | SortLengthLimit="+sortListLength+" ("+String.valueOf(temp_files.size())+" files)";

 		STReporterImpl.getInstance().addEvent(new ReportEvent<>(Reportable.ReportComponent.MEMORY, "XTCsortMerge03.finalizeSort", msg ));



}

/**
 * private method to merge the temp files pairwise
 * until one sorted file is left
 */
private void doSort() throws ServerException {
	if(temp_files.size()>1){
	//ok lets merge
	    temp_array=new SortTempFile[temp_files.size()];
	    // Merge positions are tracked in this array copy; temp_files keeps its order.
	    temp_files.toArray(temp_array);
	    //the new working file
	    working_file=new SortTempFile("temp_merge_"+file_prefix+"_"+String.valueOf(transactionID)+".tmp",-1);
	    //and now Merge-time
	    int left_no=0;
	    int right_no=1;
	    int out_no=0;
	    int right_border=temp_files.size()-1;
	    // Each merge turns two files into one, so n files take exactly n-1 merges. Pairs are
	    // merged left to right into slots 0, 1, 2...; a leftover file is merged with the last
	    // result; when a round ends the border drops to the results and the walk restarts at slot
	    // 0. With 5 files: (0,1)->0, (2,3)->1, (1,4)->1, then (0,1)->0.
	    for(int i=0;i<temp_files.size()-1;i++){
	    	if(i>=temp_files.size()/2) {
	    		//in this case we have to cleanup all merged flags, because
	    		//we can't use the double flush solution anymore.
	    		for(SortTempFile t:temp_files)
	    		{
	    			if(t.element_count>0)
	    				t.merged=false;
	    		}
	    	}
	    	//do the merge
	    	merge(temp_array[left_no],temp_array[right_no],working_file);
	    	//now we have to swap out and left
	    	if(left_no!=out_no) {
	    		// Moves the merged file to the next output slot, so the results of a round lie
	    		// together from slot 0 on.
	    		SortTempFile x=temp_array[out_no];
	    		temp_array[out_no]=temp_array[left_no];
	    		temp_array[left_no]=x;
	    	}
	    	//now calculate all the new stuff
	    	out_no++;
	    	if((right_no+1)<(right_border)){
	    		//we can add
	    		left_no+=2;
	    		right_no+=2;
	    	}else if(right_no<right_border){
	    		//we can add
	    		right_no++;
	    		left_no=out_no-1;
	    		out_no--;
	    	}else{
	    		//no more data to process, so we have to swap indexes
	    		right_border=out_no-1;
	    		left_no=0;
	    		right_no=1;
	    		out_no=0;
	    	}
	    }
	}
}

/**
 * merges 2 sorted files into the target file
 * @param first first temp file
 * @param second second temp file
 * @param temp full sorted temp file after merge
 */
private void merge(SortTempFile first,SortTempFile second, SortTempFile temp) throws ServerException
{
	//some preperation
	if(second!=null){
		first.reopen(true);
		second.reopen(true);
		temp.reopen(false);
		// The target is emptied so nothing from an earlier merge stays in it.
		temp.reset();

	    	boolean first_haselements=true;
	    	boolean second_haselements=true;
	    	boolean catch_first=true;
	    	boolean catch_second=true;
	    	int first_key_length=0;
	    	int first_val_length=0;
	    	int second_key_length=0;
	    	int second_val_length=0;
	    	SortItem first_item=null;
	    	SortItem second_item=null;

	    	while(first_haselements||second_haselements)
	    	{
	    		//catch first, if needed
	    		if(catch_first)
	    		{
	    		     first_key_length=first.get_key_length();
	    		     first_val_length=first.get_val_length();
	    			 // A length of zero or less marks the end of the file.
	    			 if(first_key_length<=0){
	    				 first_haselements=false;
	    			 }else{
	    				 first_item=new SortItem(first.readBytes(first_key_length),first.readBytes(first_val_length));
	    			 }
	    			 catch_first=false;
	    		}
	    		//catch second, if needed
	    		if(catch_second){
	    		     second_key_length=second.get_key_length();
	    		     second_val_length=second.get_val_length();
	    			 if(second_key_length<=0){
	    				 second_haselements=false;
	    			 }else{
	    				 second_item=new SortItem(second.readBytes(second_key_length),second.readBytes(second_val_length));
	    			 }
	    			 catch_second=false;
	    		}
	    		//ok now compare and decide which we need to flush out
	    		if(second_haselements&&first_haselements){
	    			// On equal items the first file wins, so equal items keep the order of their
	    			// input files.
	    			if(first_item.compareDeepTo(
	    					second_item
	    					, keyType
	    					, valueType) <=0) {
	    				temp.write(SortTempFile.getSortItemBytes(first_item));
	    				catch_first=true;
	    			}else {
	    				temp.write(SortTempFile.getSortItemBytes(second_item));
	    				catch_second=true;
	    			}
	    		}else{
	    			if(first_haselements){
	    				temp.write(SortTempFile.getSortItemBytes(first_item));
	    				catch_first=true;
	    			}else if(second_haselements){
	    				temp.write(SortTempFile.getSortItemBytes(second_item));
	    				catch_second=true;
	    			}
	    		}
	    	}

	    	//ok now we finished all work and can manage the values
	    	first.element_count+=second.element_count;
	    	first.merged=true;
	    	second.merged=true;
	    	second.element_count=0;
	    	first.reset();
	    	second.reset();
	    	// The merged data sits in temp's file; exchanging names makes first point at it, while
	    	// working_file takes first's old, already truncated file for the next merge.
	    	String tmpname=first.filename;
	    	first.filename=working_file.filename;
	    	working_file.filename=tmpname;
	    	working_file.element_count=0;

	    	first.close();
	    	temp.element_count=0;
	    	temp.merged=true;
	    	//and close both here too
	    	second.close();
	    	// Closing writes the buffered merged data to the file before it is read back as an
	    	// input.
	    	temp.close();

	}else{
		// A single file is already sorted.
		first.merged=true;
	}
}

/**
 * fetch the next temp file to be merged.
 * @param offset skip first temp file, if true.
 * @return the next unmerged temp file, or null if there is none
 */
private SortTempFile next_merge(boolean offset)
{
	// With offset true the first unmerged file is skipped and the second one returned.
	for(SortTempFile t:temp_files)
	{
		if(!t.merged&&!offset)
		{
			return t;
		}
		if(!t.merged) offset=false;
	}
	return null;
}

/**
 * @return the next item in the sorted list
 */
@Override
public SortItem getNextItem() throws ServerException
{
	// Records are read back in order; null marks the end in both modes.
	if(external_used) {
		int key_length=working_file.get_key_length();
		int val_length=working_file.get_val_length();
		if(key_length<=0){
			return null;
		}else{
			return new SortItem(working_file.readBytes(key_length),working_file.readBytes(val_length));
		}
	}else {
		if(internal_offset_list>=sortedList.length) return null;
		return sortedList.get(internal_offset_list++);
	}
}

@Override
public String toInfo()
{
	String ret="";
	ret+="Sorting: MaxMem="+String.valueOf(SortMem)+"  MemUsed="+String.valueOf(MemUsed)+"  MemUsedOverflow="+String.valueOf(MemUsedOverflow)+"\n";
	for(SortTempFile f:temp_files)
	{
		if(f.element_count>0){
			ret+=f.filename+" = "+f.element_count+" elements\n";
		}
	}
	return ret;
}

}
