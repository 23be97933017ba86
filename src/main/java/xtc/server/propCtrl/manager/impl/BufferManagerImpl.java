package xtc.server.propCtrl.manager.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import xtc.driver.reporting.ReportEvent;
import xtc.driver.reporting.Reportable;
import xtc.server.jobs.BufferSelfTuningJob;
import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.buffer.ResizableBuffer;
import xtc.server.propCtrl.buffer.impl.BufferAdapter2;
import xtc.server.propCtrl.buffer.impl.CachedBlockSpace;
import xtc.server.propCtrl.buffer.impl.DefaultBuffer;
import xtc.server.propCtrl.manager.SelfTuningBufferManager;
import xtc.server.store.BlockSpace;
import xtc.server.store.DefaultBlockSpace;
import xtc.server.store.StoreException;
import xtc.server.store.StoreProperties;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.thread.JobScheduler;
import xtc.server.util.Config;
import xtc.server.util.reporting.STReporterImpl;
import xtc.server.xmlSvc.procedure.InfoContributor;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc.procedure.statistics.ListBuffers;

/**
 * Due to undocumented behavior of <code>HashMap</code>, buffers are put into
 * the <code>bufferMapping</code> table in whatever order that <code>HashMap</code> likes
 * to use.
 * <p>
 * Therefore, this map is thread safe only when it is not changed (added or
 * removed) but only modified, i.e. <code>Buffer</code>s in the map.
 * <p>
 * Access to the map is synchronized internally, so no external measures have to
 * be taken.
 */
@SuppressWarnings("unused")
public class BufferManagerImpl implements SelfTuningBufferManager, InfoContributor {
  private static final Logger log = Logger.getLogger(BufferManagerImpl.class.getName());
	
	private HashMap<Integer, Buffer> bufferMapping;
	
	private Log transactionLog;
	
	/* ### SELF TUNING BUFFER ### */
	//Max size of the buffers
	private int globalSize;
	//actual size beeing used by buffers
	private int allocatedSize;
	//size of the search window in bytes
	private final int resizingWindow;
	//last source ID
	private int lastSourceID;
	//last target ID
	private int lastTargetID;
	//Current count value of the select function
	private int selectCount;
	//is Self Tuning enabled
	private boolean selfTuning;
	//Scheduler for Jobs
	private JobScheduler scheduler;
	//Decision strategy used for Self Tuning
	private String decisionStrategy;
	//Debug switch for Self Tuning
	private final boolean st_debug;
	
	public BufferManagerImpl(Log transactionLog){
		this.bufferMapping = new HashMap<Integer, Buffer>();
		this.transactionLog = transactionLog;
		((ListBuffers)ProcedureUtil.getProcedure(ListBuffers.class.getSimpleName().toLowerCase())).addInfoContributor(this);
		
		//Init Self Tuning properties
		this.globalSize = 0;
		// Both sizes are byte counts summed over all buffers. globalSize is the target and
		// allocatedSize is what the buffers hold.
		this.allocatedSize = 0;
		this.selfTuning = Config.getBoolean(BufferProperties.ST_ENABLED);
		if (this.selfTuning){
			this.st_debug = Config.getBoolean(BufferProperties.ST_DEBUG);
			if (st_debug){
				log.info("Buffer Self Tuning enabled");
			}
			this.resizingWindow = Config.getInteger(BufferProperties.RESIZING_WINDOW);
			this.lastSourceID = -1;
			this.lastTargetID = -1;
			this.decisionStrategy = Config.getString(BufferProperties.DECISION_STRATEGY);
		} else {
			// The final fields must be assigned on both branches. With self tuning off, the window
			// is 0 and debug output is off.
			this.resizingWindow = 0;
			this.st_debug = false;
		}
	}
	
	public BufferManagerImpl(Log transactionLog, JobScheduler scheduler){
		this(transactionLog);
		
		//Starts scheduled self tuning job
		if (this.selfTuning){
			this.scheduler = scheduler;
			// The first self-tuning run waits three times the configured interval.
			scheduleSTJob(3);
		}
	}
	
	@Override
	public void createBuffer(int bufferSize, int pageSize, int containerID) throws BufferException {
		String	containerFile = Config.getString(StoreProperties.STORE_ROOT);
		int initialContainerSize = Config.getInteger(StoreProperties.INIT_SIZE);
		
		// The product is truncated toward zero: 0.3 * 5 = 1.5 becomes 1.
		int extendContainerSize = 
						(int)(Config.getDouble(StoreProperties.EXT_RATIO) * initialContainerSize); 
		
		createBuffer(bufferSize, pageSize, containerID, containerFile,
								 	initialContainerSize, extendContainerSize);
	}

	@Override
	public void createBuffer(int bufferSize, int pageSize, int containerID, String containerFile,
															 int initialContainerSize, int extendContainerSize)
																															throws BufferException {
		try {
			/*
			 * make sure no other thread is creating a buffer with the same id while this one is being created.
			 */
			synchronized (this) {
				if (bufferMapping.containsKey(containerID)) {
					throw new BufferException("A container with ID %s already exists.", containerID);
				}
				// A null placeholder reserves the ID, so a concurrent createBuffer or startBuffer
				// for the same ID fails the containsKey check while the block space is built
				// outside the lock. Until the real buffer is put, lookups see null and throw "no
				// buffer associated".
				bufferMapping.put(containerID, null);
			}
			Buffer buffer = null;
			
			// block space
			BlockSpace blockSpace = new DefaultBlockSpace(containerFile, containerID);
			
			// check for l2buffer
			if (Config.check(BufferProperties.L2BUFFER_ENABLE) != null && Config.getBoolean(BufferProperties.L2BUFFER_ENABLE)) {
			  String root = Config.getString(BufferProperties.L2BUFFER_ROOT);
			  int size = Config.getInteger(BufferProperties.L2BUFFER_SIZE);
			  int iofactor = Config.getInteger(BufferProperties.L2BUFFER_IOFACTOR);
			  blockSpace = new CachedBlockSpace(blockSpace, root, size, iofactor);
			}
			
			// Example: initial 1000 and extend 500 give a ratio of 0.5. The double cast avoids
			// integer division. An initial size of 0 yields Infinity, or NaN when the extend size
			// is also 0.
			double extRatio = (double)extendContainerSize/initialContainerSize;

			blockSpace.create(pageSize, initialContainerSize, extRatio);
			
			// IMPL 1 selects DefaultBuffer, and any other value selects BufferAdapter2. The
			// self-tuning methods cast every mapped buffer to ResizableBuffer.
			if(Config.getInteger(BufferProperties.IMPL)==1){
				buffer = new DefaultBuffer(blockSpace, bufferSize, transactionLog, this);
			}else{
				int bufferMinSize = 0;
				if(containerID == 0){
					bufferMinSize = Config.getInteger("xtc.server.syscnt.bufferminsize");
				}else{
					// Container n > 0 reads the key for n - 1, so container 3 reads
					// "cnt2BufferMinSize". Container 0 uses the system container key.
					bufferMinSize = Config.getInteger("cnt"+(containerID-1)+"BufferMinSize");
				}
								
				buffer = new BufferAdapter2(blockSpace, bufferSize, bufferMinSize, transactionLog, this);
			}
			
			synchronized (this) {
				bufferMapping.put(containerID, buffer);
				
				//make the current buffer size known to the buffer manager, for self tuning considerations
				this.globalSize += bufferSize * pageSize;
				// Both counters grow by the same number of bytes (1000 pages * 8192 B = 8192000),
				// so adding a buffer does not create a size gap by itself. The product is int
				// arithmetic and wraps above Integer.MAX_VALUE.
				this.allocatedSize += bufferSize * pageSize;
			}
			
			log.info(String.format("Buffer for container '%s' successfully initialized",
						containerFile));
		} catch (StoreException e) {
			// The placeholder is removed so the ID can be created again after a store failure.
			synchronized (this) {
				bufferMapping.remove(containerID);
			}
			
			log.error(String.format("Error creating container file '%s'.",
						containerFile), e);
			
			throw new BufferException(e, "Could not create container file '%s'.",
					containerFile);
		}
	}

	
	@Override
	public Buffer getBufferForPage(PageID pageID) throws BufferException {
		// A null page ID is looked up in container 0.
		int containerID = (pageID != null) ? pageID.getContainerNo() : 0;
		
		synchronized (this) {
			Buffer buffer = bufferMapping.get(containerID);
			
			if (buffer == null) {
				throw new BufferException("No buffer associated with page number %s.", pageID);
			}
			
			return buffer;
		}
	}

	@Override
	public Buffer getBufferForContainer(int containerID) throws BufferException {
		synchronized (this) {
			Buffer buffer =	bufferMapping.get(containerID);
			
			if (buffer == null) {
				throw new BufferException("No buffer associated with container ID %s.", containerID);
			}
			
			return buffer;
		}
	}

	@Override
	public synchronized Collection<Buffer> getBuffers() {
		// assume that values are only modified and not added or removed, so that returning the
		// collection is thread-safe.
		return bufferMapping.values();
	}
	
	@Override
	public void stopBuffer(int containerID, boolean force) throws BufferException {
		synchronized (this) {
      Buffer buffer = bufferMapping.get(containerID);
      
      if (buffer == null) {
        throw new BufferException("A container with ID %s does not exist.", containerID);
      }
      
      // The buffer is shut down before it leaves the map, so if shutdown throws, the mapping and
      // the size counters stay unchanged.
      shutdownBuffer(containerID, buffer, force);
      
      bufferMapping.remove(containerID);
      
      //reduce buffer size
      int bufferSize = buffer.getBufferSize();
      int pageSize = buffer.getPageSize();
      
      synchronized(this){
      	// The lock is reentrant here. The same bytes are subtracted that were added when the
      	// buffer was created or started.
      	this.globalSize -= bufferSize * pageSize;
      	this.allocatedSize -= bufferSize * pageSize;
      }
		}
	}

	@Override
	public void shutdown() throws BufferException {
		//make sure this buffer manager is not an information contributor anymore.
		((ListBuffers)ProcedureUtil.getProcedure(ListBuffers.class.getSimpleName().toLowerCase())).removeInfoContributor(this);
		
		// make sure no one creates or stops a buffer while all are being stopped.
		synchronized (this) {
			// The whole loop runs under the lock, so no create, start or stop can interleave with
			// it.
			for (Map.Entry<Integer, Buffer> entry : bufferMapping.entrySet()) {
				Integer containerID = entry.getKey();
				Buffer buffer = entry.getValue();
				
				shutdownBuffer(containerID, buffer, true);
				bufferMapping.remove(entry);
			}
		}
	}
	
	/**
	 * This method makes sure only one thread at a time shuts down the buffer for a given
	 * container and assumes that the buffer externally removed from the mapping table.
	 * <p>
	 * It relies on the fact that <code>stopBuffer()</code>, <code>shutdown()</code> and
	 * <code>startBuffer()</code> are internally synchronized.
	 * 
	 * @param containerID
	 * @param buffer
	 * @throws BufferException
	 */
	private synchronized void shutdownBuffer(Integer containerID, Buffer buffer, boolean force) throws BufferException {
		log.info(String.format("Initiated shutdown of container '%s'.", containerID));
		
		buffer.shutdown(force);
		
		log.info(String.format("Container '%s' shut down.", containerID));
	}

	@Override
	public void startBuffer(int bufferSize, int containerID, String containerFile) throws BufferException {
		synchronized (this) {
			if (bufferMapping.containsKey(containerID)) {
				throw new BufferException("A container with ID %s already exists.", containerID);
			}
			bufferMapping.put(containerID, null);
		}
		
		Buffer buffer = null;
		
		BlockSpace blockSpace = new DefaultBlockSpace(containerFile, containerID);
		
		if(Config.getInteger(BufferProperties.IMPL)==1){
			buffer = new DefaultBuffer(blockSpace, bufferSize, transactionLog, this);
		}else{
			int bufferMinSize = 0;
      if(containerID == 0){
        bufferMinSize = Config.getInteger("xtc.server.syscnt.bufferminsize");
      }else{
        bufferMinSize = Config.getInteger("cnt"+(containerID-1)+"BufferMinSize");
      }
      			
			buffer = new BufferAdapter2(blockSpace, bufferSize, bufferMinSize, transactionLog, this);
		}
				
		synchronized (this) {
			bufferMapping.put(containerID, buffer);
			
			// The page size is not a parameter here, so it is taken from the new buffer.
			int pageSize = buffer.getPageSize();
			//make the current buffer size known to the buffer manager, for self tuning considerations
			this.globalSize += bufferSize * pageSize;
			this.allocatedSize += bufferSize * pageSize;
		}
		
		log.info(String.format("Buffer for container '%s' successfully initialized",
				containerFile));
	}


	@Override
	public synchronized long checkMinRedoLSN() {
		// With no buffers, the result is Long.MAX_VALUE.
		long minRedoLSN = Long.MAX_VALUE;
		
		for (Buffer buffer : this.getBuffers()) {
			if (buffer == null) continue;
			minRedoLSN = Math.min(minRedoLSN, buffer.checkMinRedoLSN());
		}
		
		return minRedoLSN;
	}


  @Override
  public synchronized void syncAll() throws BufferException {
    for (Buffer buffer : this.getBuffers()) {
      if (buffer == null) continue;
      buffer.flush();
      buffer.sync();
    }
  }


	/*
	 * @see xtc.server.xmlSvc.procedure.InfoContributor#getInfo()
	 */
	@Override
	public String getInfo() {
		StringBuilder out = new StringBuilder();
		
		synchronized (this) {
			for (Map.Entry<Integer, Buffer> entry : bufferMapping.entrySet()) {
				Integer containerID = entry.getKey();
				
				if (entry.getValue() == null) continue;
				
				// Single-digit IDs get a leading space so the columns line up.
				if (containerID < 10) out.append(" ");
				
				Buffer buffer = entry.getValue();
				
				out.append("#" + containerID);
				out.append(", "+buffer.getBufferSize()+" pages");
				out.append(" with "+buffer.getPageSize()+"B");
				out.append(", buffer hit ratio "+buffer.getBufferHitCount());
				out.append(", fault ratio "+buffer.getBufferFaultCount());
				out.append("\n");
			}
		}

		return out.toString();
	}

	/*
	 * @see xtc.server.xmlSvc.procedure.InfoContributor#getInfoID()
	 */
	@Override
	public int getInfoID() {
		return 0;
	}


	/**
	 * Increases the global size of all buffers.
	 * 
	 * @param size in bytes
   * @param immediateResize whether immediate resizing has to be performed
	 */
	@Override
	public void increaseGlobalSize(int size, boolean immediateResize) {
		if (st_debug) log.info("increasing global buffer size");
		
		synchronized(this){
			// globalSize grows first, so the immediate resize sees the full gap.
			this.globalSize += size;
			
			//resizing one buffer immediately if requested
			if(immediateResize)
			  increaseBufferSizes(true);
			
			// The event payload is -1 followed by the new global size in bytes.
			STReporterImpl.getInstance().addEvent(new ReportEvent(Reportable.ReportComponent.BUFFER, "BufferAdapter2.increaseGlobalSize", new int[]{-1,this.globalSize}));
		}
		if (st_debug) log.info(String.format("global buffer size increased, new size: %s", this.globalSize));
	}
	
	/**
	 * Decreases the global size of all buffers
	 * 
	 * @param size in bytes
	 */
	@Override
	public void decreaseGlobalSize(int size) {
		if (st_debug) log.info("decreasing global buffer size");
		
		synchronized(this){
			// Only one buffer shrinks, by one resizingWindow, per call. If allocatedSize still
			// exceeds globalSize afterwards, later runs of resizeBuffers keep decreasing.
			this.globalSize -= size;
			
			//reducing size of a buffer to fit global size
			if(this.allocatedSize > this.globalSize)
				decreaseBufferSizes();
			
			STReporterImpl.getInstance().addEvent(new ReportEvent(Reportable.ReportComponent.BUFFER, "BufferAdapter2.decreaseGlobalSize", new int[]{-1,this.globalSize}));
		}
		if (st_debug) log.info(String.format("global buffer size decreased, new size: %s", this.globalSize));
	}
	
	/**
	 * Increases size of a buffer to fill up global buffer size.
	 * 
	 * @param immediateResize Whether it has to be fulfilled immediately
	 */
	private void increaseBufferSizes(boolean immediateResize){
		//selecting buffer to resize
		int[] buffers = new int[2];
		// decisionStrategy is only assigned when self tuning is enabled in the constructor.
		// Strategy names are compared ignoring case.
		if(this.decisionStrategy.equalsIgnoreCase("COST")){
			//cost based buffer selection
			buffers = costBasedBufferSelection(this.resizingWindow, true);
		}else if(this.decisionStrategy.equalsIgnoreCase("GOAL")){
			//goal based buffer selection 
			buffers = goalBasedBufferSelection(this.resizingWindow, true);
		}else if(this.decisionStrategy.equalsIgnoreCase("SIMULATION")){
			buffers = simulationBasedBufferSelection(this.resizingWindow, true);
		}else{
			//unsupported strategy -> skip resizing
			log.warn("unsupported Self Tuning decision Strategy");
			return;
		}
		
		// Growing uses the target slot [1]. Shrinking uses the source slot [0]. A value of -1
		// means no buffer was selected.
		int bufferID = buffers[1];
		if(bufferID == -1 ){
			//both buffers are optimal
			if (st_debug) log.info("all buffers are already optimal, nothing to do");
			return;
		}
		
		ResizableBuffer buf = (ResizableBuffer)this.bufferMapping.get(bufferID);
		int noFrames = 0;
		if(immediateResize){
			// An immediate resize gives the whole gap to one buffer, rounded down to whole pages.
			// A gap of 100000 B with 8192 B pages gives 12 pages, and 1696 B stay unallocated.
			noFrames = (this.globalSize - this.allocatedSize) / buf.getPageSize();
		}else{
			noFrames = this.resizingWindow / buf.getPageSize();
		}
			
		
		if (st_debug) log.info(String.format("increasing buffer %s with additional %s pages", bufferID, noFrames));
		
		try{
			buf.increaseSize(noFrames);
			// Only the bytes actually added are counted, so the rounding remainder keeps
			// globalSize above allocatedSize for a later run.
			this.allocatedSize += noFrames * buf.getPageSize();
		}catch (BufferException e){
			log.error("Error at increasing buffer", e);
			// Any resize failure switches self tuning off for good. scheduleSTJob then stops
			// rescheduling and resizeBuffers returns early.
			selfTuning = false;
			return;
		}
		
		if (st_debug) log.info(String.format("buffer %s increased succesfully", bufferID));
	}
	
	private void decreaseBufferSizes(){
		//selecting buffer to resize
		int[] buffers = new int[2];
		if(this.decisionStrategy.equalsIgnoreCase("COST")){
			//cost based buffer selection
			buffers = costBasedBufferSelection(this.resizingWindow, false);
		}else if(this.decisionStrategy.equalsIgnoreCase("GOAL")){
			//goal based buffer selection
			buffers = goalBasedBufferSelection(this.resizingWindow, false);
		}else if(this.decisionStrategy.equalsIgnoreCase("SIMULATION")){
			buffers = simulationBasedBufferSelection(this.resizingWindow, false);
		}else{
			//unsupported strategy -> skip resizing
			log.warn("unsupported Self Tuning decision Strategy");
			return;
		}
				
		int bufferID = buffers[0];
		
		if(bufferID == -1){
			//no buffer available
			log.warn("all buffers are already at mininum size");
			return;
		}
		ResizableBuffer buf = (ResizableBuffer)this.bufferMapping.get(bufferID);
		int noFrames = this.resizingWindow / buf.getPageSize();
		
		if (st_debug) log.info(String.format("trying to decrease size of buffer %s, removing %s pages", bufferID, noFrames));
		
		try{
			buf.decreaseSize(noFrames, true);
			// This subtracts resizingWindow itself, not noFrames * pageSize. The two agree only
			// when the page size divides the window evenly (65536 / 8192 = 8 pages = 65536 bytes).
			this.allocatedSize -= this.resizingWindow;
		}catch (BufferException e){
			log.error("Error at decreasing buffer", e);
			selfTuning = false;
			return;
		}
		
		if (st_debug) log.info(String.format("buffer %s decreased succesfully", bufferID));
	}
	
	/**
	 * Resize the buffers after a specific size
	 */
	@Override
	public void resizeBuffers(){
		if(!this.selfTuning){
			if (st_debug) log.info("Self Tuning is disabled");
			return;
		}
		
		if (st_debug) log.info("starting buffer resizing algorithm");
		// 0 means no reschedule, 1 the default interval after a change or a pending size gap, and
		// 2 a doubled interval when nothing was moved.
		int scheduleModifier = 0;
		
		synchronized(this){
			//check if a buffer size resizing is needed
			if(this.globalSize > this.allocatedSize){
				//increase buffer size
				if (st_debug) log.info(String.format("global size %s > allocated size %s => increase size of a buffer", this.globalSize, this.allocatedSize));
				//if global size has been changed and a buffer has to be increased => schedule job at default interval
				increaseBufferSizes(false);
				scheduleModifier = 1;
			}else if (this.globalSize < this.allocatedSize){
				if (st_debug) log.info(String.format("global size %s < allocated size %s => decrease size of a buffer", this.globalSize, this.allocatedSize));
				//decrease a buffer size
				decreaseBufferSizes();
				//if global size has been changed and a buffer has to be decrease => schedule job at default interval
				scheduleModifier = 1;
			}else{
				//selecting buffers to switch buffer frames between them
				int[] buffers = new int[2];
				
				if(this.decisionStrategy.equalsIgnoreCase("COST")){
					//cost based buffer selection
					buffers = costBasedBufferSelection(this.resizingWindow, true);
				}else if(this.decisionStrategy.equalsIgnoreCase("GOAL")){
					//goal based buffer selection
					buffers = goalBasedBufferSelection(this.resizingWindow, true);
				}else if(this.decisionStrategy.equalsIgnoreCase("SIMULATION")){
					buffers = simulationBasedBufferSelection(this.resizingWindow, true);
				}else{
					//unsupported strategy -> skip resizing
					log.warn("unsupported Self Tuning decision Strategy");
					// Returning here, or on a resize failure, schedules no further job, so the
					// periodic self-tuning chain ends.
					return;
				}
				
				int sourceID = buffers[0];
				int targetID = buffers[1];
				
				if(sourceID == -1 || targetID == -1 || sourceID == targetID){
					if (st_debug) log.info("all buffers are already optimal, nothing to do");
					//no buffers are available or both buffers are the same, nothing to do
					scheduleModifier = 2;
				}else if (sourceID == this.lastTargetID && targetID == this.lastSourceID && this.selectCount < 3){
					this.selectCount++;
					if (st_debug) log.info(String.format("select source buffer %s was last target buffer and selected target buffer %s was last source buffer, no resizing. count: %s", sourceID, targetID, this.selectCount));
					scheduleModifier = 2;
				}else{
					//check if source and target buffer are same, then no need for resizing
					if(sourceID != targetID){
						//selecting buffers, that are not the same
						//resize buffers
						try{
							ResizableBuffer source = (ResizableBuffer)this.bufferMapping.get(sourceID);
							ResizableBuffer target = (ResizableBuffer)this.bufferMapping.get(targetID);
							if (st_debug) log.info(String.format("source buffer: %s, target buffer: %s", sourceID, targetID));
							
							int sourceNoFrames = this.resizingWindow / source.getPageSize();
							// The source shrinks before the target grows. Each side moves
							// resizingWindow bytes, converted to its own page size (window 65536:
							// 16 pages at 4096 B, 8 at 8192 B). globalSize and allocatedSize stay
							// unchanged.
							source.decreaseSize(sourceNoFrames, false);
							
							int targetNoFrames = this.resizingWindow / target.getPageSize();
							target.increaseSize(targetNoFrames);
							
							this.lastSourceID = sourceID;
							this.lastTargetID = targetID;
							this.selectCount = 0;
							
							if (st_debug) log.info("buffers succesfully resized");
							//resize was done => reschedule at default interval
							scheduleModifier = 1;
						}catch(BufferException e){
							log.error("Error at resizing buffers", e);
							this.selfTuning = false;
							return;
						}
						
					}
				}	
			}
		}
		
		if(scheduleModifier > 0){
			//reschedule job
			scheduleSTJob(scheduleModifier);
		}
	}

	/**
	 * Computes a buffer achievement index corresponding to the specific container id
	 * 
	 * @param containerID
	 * @return The achievement index
	 */
	private synchronized double calculateAI(int containerID){
		ResizableBuffer buf = (ResizableBuffer)this.bufferMapping.get(containerID);
		
		double goal = buf.getGoalResponseTime();
		double art = buf.getAverageResponseTime();
		
		double achievementIndex = Double.POSITIVE_INFINITY;
    
    // The index is goal / average response time, and a value of at least 1 means the goal is met
    // (goal 10, art 20 gives 0.5). Goal 0 with art > 0 gives a value at or near 0, so that buffer
    // ranks as worst. art 0 with goal > 0 keeps +infinity.
    if(goal == 0 && art == 0)
      achievementIndex = 1;
    else if (goal == 0 && art > 0) 
      achievementIndex = Double.MIN_VALUE / art;
    else if (art > 0)
      achievementIndex = goal / art;
		
		return achievementIndex;
	}
	
	/**
	 * Selects a source and target buffer based on a given size (buffer size to add or remove).
	 * 
	 * @param size Buffer size to add or remove
	 * @param checkOptimal Whether optimality has to be checked or not
	 * @return Source and target buffer, -1 if not available
	 */
	@SuppressWarnings("unchecked")
  private synchronized int[] goalBasedBufferSelection(int size, boolean checkOptimal){
		//buffer selection according to goal based approach
		//selecting source buffer, for freeing a buffer frame
		int sourceID = -1;
		int sourceBufferSize = 0;
		// The source is the highest index among buffers that can give up at least `size` bytes,
		// with ties going to the larger buffer. The target is the lowest index, with ties going to
		// the smaller buffer. Both may be the same buffer.
		double sourceAI = Double.NEGATIVE_INFINITY;
		
		int targetID = -1;
		int targetBufferSize = 0;
		double targetAI = Double.POSITIVE_INFINITY;
		
    for(Iterator iterator = this.bufferMapping.keySet().iterator(); iterator.hasNext(); ){
      Integer i = (Integer)iterator.next();
      ResizableBuffer buf = (ResizableBuffer)this.bufferMapping.get(i);
      if (buf == null) continue;
			
			int bufferSize = buf.getBufferSize();
			int pageSize = buf.getPageSize();
			int freeBufferSize = buf.getMaxRemovablePages() * pageSize;
			
			double achievementIndex = calculateAI(i);
			
			//searching buffer to take frames from
			if(
				 (freeBufferSize >= size) &&
				 (achievementIndex > sourceAI || 
				 (achievementIndex == sourceAI && bufferSize > sourceBufferSize))
				){
				sourceAI = achievementIndex;
				sourceBufferSize = bufferSize;
				sourceID = i;
			}
			
			//searching buffer to give frames
			if(
				 achievementIndex < targetAI ||
				 (achievementIndex == targetAI && bufferSize < targetBufferSize)
				){
				targetAI = achievementIndex;
				targetBufferSize = bufferSize;
				targetID = i;
			}
		}
    
    if(checkOptimal){
      // When both the best and the worst index are at least 1, every buffer meets its goal, so
      // nothing is selected.
      if(sourceAI >= 1 && targetAI >= 1){
        sourceID = -1;
        targetID = -1;
      }
    }
		
		int[] selectedBuffers = new int[2];
		selectedBuffers[0] = sourceID;
		selectedBuffers[1] = targetID;
		
		return selectedBuffers;
	}
	
	/**
	 * Selects a source and target buffer based on a given size (buffer size to add or remove).
	 * 
	 * @param size Buffer size to add or remove
	 * @param checkOptimal Whether optimality has to be checked or not
	 * @return Source and target buffer, -1 if not available
	 */
	@SuppressWarnings("unchecked")
  private synchronized int[] costBasedBufferSelection(int size, boolean checkOptimal){
		//cost based approach
		//selecting source buffer, for freeing a buffer frame
		int sourceID = -1;
		double sourceART = Double.POSITIVE_INFINITY;
		int sourceBufferSize = 0;
		
		int targetID = -1;
		double targetART = Double.NEGATIVE_INFINITY;
		int targetBufferSize = 0;
		
		for(Iterator iterator = this.bufferMapping.keySet().iterator(); iterator.hasNext(); ){
		  Integer i = (Integer)iterator.next();
			ResizableBuffer buf = (ResizableBuffer)this.bufferMapping.get(i);
			if (buf == null) continue;
			
			int bufferSize = buf.getBufferSize();
			int pageSize = buf.getPageSize();
			int freeBufferSize = buf.getMaxRemovablePages() * pageSize;
			
			double art = buf.getAverageResponseTime();
			
			//searching buffer to give some frames
			if(art > targetART || (art == targetART && bufferSize < targetBufferSize)){
				targetART = art;
				targetID = i;
				targetBufferSize = bufferSize;
			}
			
			//searching buffer to take some frames
			if(
				 (freeBufferSize >= size) &&
				 (art < sourceART || (art == sourceART && bufferSize > sourceBufferSize))
				){
				sourceART = art;
				sourceBufferSize = bufferSize;
				sourceID = i;
			}
		}
    
    if(checkOptimal){
      // Both extremes being 0 means no response time was recorded for any buffer.
      if(sourceART == 0 && targetART == 0){
        sourceID = -1;
        targetID = -1;
      }
    }
		
		int[] selectedBuffers = new int[2];
		selectedBuffers[0] = sourceID;
		selectedBuffers[1] = targetID;
		
		return selectedBuffers;
	}
	
	/**
	 * Selects a source and target buffer based on a given size (buffer size to add or remove).
	 * 
	 * @param size Buffer size to add or remove
	 * @param checkOptimal Whether optimality has to be checked or not
	 * @return Source and target buffer, -1 if not available
	 */
	@SuppressWarnings("unchecked")
  private synchronized int[] simulationBasedBufferSelection(int size, boolean checkOptimal){
		int sourceID = -1;
		long sourceCST = Long.MAX_VALUE;
		int sourceBufferSize = 0;
		
		int targetID = -1;
		long targetCST = -1;
		int targetBufferSize = 0;
		
		for(Iterator iterator = this.bufferMapping.keySet().iterator(); iterator.hasNext(); ){
      Integer i = (Integer)iterator.next();
			ResizableBuffer buf = (ResizableBuffer)this.bufferMapping.get(i);
			if (buf == null) continue;
			
			int pageSize = buf.getPageSize();
			// Unlike the other selections, tie-breaking here compares buffer sizes in bytes, not
			// pages.
			int bufferSize = buf.getBufferSize() * pageSize;
			int freeBufferSize = buf.getMaxRemovablePages() * pageSize;
			
			long cst = buf.getSBPXSavedTime();
			
			//searching buffer to give some frames
			if(
				 (cst > targetCST) || 
				 (cst == targetCST && bufferSize < targetBufferSize)
				){
				targetCST = cst;
				targetID = i;
				targetBufferSize = bufferSize;
			}
			
			//searching buffer to take some frames
			if(
				 (freeBufferSize >= size) &&
				 (cst < sourceCST || (cst == sourceCST && bufferSize > sourceBufferSize))
				){
				sourceCST = cst;
				sourceBufferSize = bufferSize;
				sourceID = i;
			}
		}
    
    if(checkOptimal){
      // targetCST starts at -1, so any buffer with a non-negative saved time becomes the target.
      // It stays -1 only when there are no buffers or all reported values are negative.
      if(targetCST == -1){
        sourceID = -1;
        targetID = -1;
      }
    }
		
		int[] selectedBuffers = new int[2];
		selectedBuffers[0] = sourceID;
		selectedBuffers[1] = targetID;
		
		return selectedBuffers;
	}
	
	/**
	 * Resets self tuning response time counters
	 */
	@Override
	@SuppressWarnings("unchecked")
  public synchronized void resetSTCounters(){
		//reset response time related counters of all buffers
		for(Iterator iterator = this.bufferMapping.keySet().iterator(); iterator.hasNext(); ){
		  Integer i = (Integer)iterator.next();
			ResizableBuffer buf = (ResizableBuffer)this.bufferMapping.get(i);
			if (buf == null) continue;
			buf.resetResponseTimeCounters();
			buf.resetSBPX();
		}
	}
	
	/**
	 * Sets goal response time of the specific container
	 * 
	 * @param goalResponseTime
	 * @param containerID
	 */
	@Override
	public synchronized void setGoalResponseTime(double goalResponseTime, int containerID){
		// An unknown container ID is ignored.
		if(this.bufferMapping.containsKey(containerID)){
			((ResizableBuffer)this.bufferMapping.get(containerID)).setGoalResponseTime(goalResponseTime);
		}
	}
		
	/**
	 * Sets the number of pages used to simulated other buffer sizes.
	 * 
	 * @param size in pages 
	 */
  @Override
  @SuppressWarnings("unchecked")
  public synchronized void setSBPXsize(int size){
		for(Iterator iterator = this.bufferMapping.keySet().iterator(); iterator.hasNext(); ){
		  Integer i = (Integer)iterator.next();
			ResizableBuffer buf = (ResizableBuffer)this.bufferMapping.get(i);
			if (buf == null) continue;
			buf.setSBPXsize(size);
		}
	}
	
	/**
	 * Sets the number of pages used by a buffer to simulate other buffer sizes.
	 * 
	 * @param size in pages
	 * @param containerID of buffer
	 */
	@Override
	public synchronized void setSBPXsize(int size, int containerID){
	  // An unknown container ID is ignored silently.
	  ResizableBuffer buf = (ResizableBuffer)this.bufferMapping.get(containerID);
		if(buf != null)
			buf.setSBPXsize(size);
	}
	
	/**
	 * Schedules a new Self Tuning job
	 * 
	 * @param multiplier
	 */
	private void scheduleSTJob(int multiplier){
	  //schedule self tuning job
    if (Config.getBoolean(BufferProperties.USE_SCHEDULER)){
      if(selfTuning){
      	// Example: an interval of 10 with multiplier 2 schedules the next run after 20.
      	int interval = multiplier * Config.getInteger(BufferProperties.SCHEDULER_INTERVAL);
        scheduler.schedule(new BufferSelfTuningJob(this, scheduler, interval), false);
        
      }
    }
	}
	
	/**
	 * Whether Self Tuning is enabled
	 * 
	 * @return Self Tuning enabld
	 */
	@Override
	public boolean isSelfTuningEnabled(){
		return this.selfTuning;
	}
}
