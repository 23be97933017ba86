/*
 * Maps lock names to per-resource headers in a segmented hash table, where each segment is its own
 * chained table guarded by its own mutex. Every key is first spread by a supplemental hash; its
 * upper bits pick the segment and its lower bits pick the bucket inside that segment. Lookups,
 * inserts and removals hold only that one segment's lock, and they take the entry's latch before
 * releasing it. A header returned by find or allocate is still latched, so the caller must unlatch
 * it. The public query methods pair find with unlatch, and the listing methods lock segments one
 * after another.
 */
package xtc.server.taSvc.locking.table;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import xtc.server.taSvc.XTClock;
import xtc.server.taSvc.locking.LockName;
import xtc.server.taSvc.locking.protocol.LockMode;

public class LockTable<T extends LockMode<T>> {
	private static final Logger log = Logger.getLogger(LockTable.class);
	
	static final int DEFAULT_INITIAL_CAPACITY = 16;

    static final float DEFAULT_LOAD_FACTOR = 0.75f;

    static final int DEFAULT_CONCURRENCY_LEVEL = 16;

    static final int MAXIMUM_CAPACITY = 1 << 30;

    static final int MAX_SEGMENTS = 1 << 16;
	
    /**
	 * Mask value for indexing into segments. The upper bits of a key's hash
	 * code are used to choose the segment.
	 */
	final int segmentMask;

	/**
	 * Shift value for indexing within segments.
	 */
	final int segmentShift;

	/**
	 * The segments, each of which is a specialized hash table
	 */
	final LockSegment<T>[] segments;
	
	public LockTable(int maxLocks, int maxTransactions) {
		// With concurrency 128 the segment count is 128, segmentShift is 25 and segmentMask is
		// 127; 1024 / 128 gives 8 buckets per segment.
		this (1024, DEFAULT_LOAD_FACTOR, 128);
	}

	public LockTable(int initialCapacity, float loadFactor, int concurrencyLevel) {
        // Written as !(loadFactor > 0) so that a NaN load factor is rejected along with zero and
        // negative values.
        if (!(loadFactor > 0) || initialCapacity < 0 || concurrencyLevel <= 0)
            throw new IllegalArgumentException();

        if (concurrencyLevel > MAX_SEGMENTS)
        	concurrencyLevel = MAX_SEGMENTS;

        // Find power-of-two sizes best matching arguments
        int sshift = 0;
        int ssize = 1;
        // Rounds the segment count up to a power of two, e.g. 100 becomes 128 with sshift 7, so a
        // mask can replace a modulo.
        while (ssize < concurrencyLevel) {
            ++sshift;
            ssize <<= 1;
        }
        segmentShift = 32 - sshift;
        segmentMask = ssize - 1;
        this.segments = new LockSegment[ssize];

        if (initialCapacity > MAXIMUM_CAPACITY)
            initialCapacity = MAXIMUM_CAPACITY;
        // Ceiling division followed by power-of-two rounding: 1000 over 128 segments gives c = 8
        // and cap = 8, 1100 gives c = 9 and cap = 16, and 0 gives cap 1.
        int c = initialCapacity / ssize;
        if (c * ssize < initialCapacity)
            ++c;
        int cap = 1;
        while (cap < c)
            cap <<= 1;

        for (int i = 0; i < this.segments.length; ++i)
            this.segments[i] = new LockSegment<T>(cap, loadFactor);
        
        if (log.isTraceEnabled())
        	log.trace(String.format("Initializing lock table with #%s segments of size %s.", ssize, cap));
    }
	
	/**
	 * Returns the existing or newly inserted header, exclusively latched in both cases; the latch
	 * is not released here.
	 */
	public Header<T> allocate(final LockName key) {
        int hash = hash(key.hashCode());
        return segmentFor(hash).allocate(key, hash);
    }

	/**
	 * Returns null when the name is absent or when its header has no request queue; otherwise the
	 * header comes back exclusively latched.
	 */
	public Header<T> find(final LockName key) {
        int hash = hash(key.hashCode());
        return segmentFor(hash).find(key, hash);
    }
	
	/**
	 * Returns false if the name is absent or if its header still has a request queue.
	 */
	public boolean remove(final LockName key) {
        int hash = hash(key.hashCode());
        return segmentFor(hash).drop(key, hash);
	}
	
	/**
	 * The top sshift bits choose the segment and the low bits choose the bucket, so the two
	 * indexes draw on different bits. With shift 25, hash 0xFE000005 goes to segment 127 and, in
	 * an 8-bucket segment, to bucket 5.
	 */
	final LockSegment<T> segmentFor(int hash) {
        return segments[(hash >>> segmentShift) & segmentMask];
    }

	/**
	 * Applies a supplemental hash function to a given hashCode, which defends
	 * against poor quality hash functions. This is critical because we use
	 * power-of-two length hash tables, that otherwise encounter collisions for
	 * hashcodes that do not differ in lower or upper bits.
	 */
    private int hash(int h) {
	        // Spread bits to regularize both segment and index locations,
    	    // using variant of single-word Wang/Jenkins hash.
	        h += (h << 15) ^ 0xffffcd7d;
	        h ^= (h >>> 10);
	        h += (h << 3);
	        h ^= (h >>> 6);
	        h += (h << 2) + (h << 14);
	        return h ^ (h >>> 16);
	    }
    
    /* ---------------- Conrurrent Table Entry -------------- */
    
    private static class LockEntry<T extends LockMode<T>> extends Header<T> {
        /**
         * Holds the already spread hash, so chain scans and rehashing never recompute it from the
         * name.
         */
        int hash;
        LockEntry<T> next;

        public LockEntry(LockName name, int hash) {
        	super(name); this.hash = hash;
        }
        
		/**
		 * Returns the spread hash, which lets lookups compare this cheap int before calling equals
		 * on the name.
		 */
		public int hashCode() {
			return hash;
		}
    }
    
    /* ---------------- Segments -------------- */
    
    /**
	 * Segments are specialized versions of hash tables. This subclasses from
	 * ReentrantLock opportunistically, just to simplify some locking and avoid
	 * separate construction.
	 */
	private static class LockSegment<T extends LockMode<T>> extends ReentrantLock {
        /**
         * Number of entries linked in this segment; it is read and written only while the segment
         * lock is held.
         */
        int count;

        /**
         * table.length times the load factor; allocate grows the table once count exceeds this
         * value.
         */
        int threshold;

        LockEntry<T>[] table;

        final float loadFactor;

        LockSegment(int initialCapacity, float lf) {
            loadFactor = lf;
            // With 8 buckets and a load factor of 0.75 the threshold is 6, so inserting the 8th
            // entry triggers a doubling to 16.
            LockEntry<T>[] tab = new LockEntry[initialCapacity]; this.threshold = (int)(tab.length * loadFactor);
            this.table = tab;
        }
        
		Header<T> find(LockName key, int hash) {
			lock();
            try {
                int c = count;
                // An empty segment returns null without touching the table.
                if (c != 0) {
                    for (LockEntry<T> e = getFirst(hash); e != null; e = e.next) {
                        if (e.hashCode() == hash && key.equals(e.name)) {
                            // The latch is taken while the segment lock is still held, so drop,
                            // which needs the same lock, cannot unlink the entry between the match
                            // and the latch.
                            e.latchExclusive();
                            // An entry without a queue is treated as not locked: its latch is
                            // released and null is returned.
                            if (e.getQueue() == null) {
                            	e.unlatch();
                            	e = null;
                            }
                            return e;
                        }
                    }
                }
                return null;
            } finally {
                unlock();
            }
		}

		/**
		 * Valid only while the segment lock is held, because rehash replaces the table; the mask
		 * needs a power-of-two length.
		 */
		LockEntry<T> getFirst(int hash) {
			LockEntry<T>[] tab = this.table;
			return tab[hash & (tab.length - 1)];
		}
		
		Header<T> allocate(LockName key, int hash) {
        	lock();
            try {
                // Growth is checked before the bucket index is computed, so the index always
                // refers to the current table.
                if (this.count > this.threshold)
                	rehash();
                
                LockEntry<T>[] tab = this.table;
                int index = hash & (tab.length - 1);
                LockEntry<T> first = tab[index];
                LockEntry<T> e = first;
                while (e != null && (e.hashCode() != hash || !key.equals(e.name)))
                    e = e.next;

                if (e != null) {
                	e.latchExclusive();
                    return e;
                } else {
                	// New entries are pushed onto the front of the bucket chain and are latched
                	// before they become visible in the table.
                	e = new LockEntry<T>(key, hash);
                	e.latchExclusive();
                	e.next = first;
                	tab[index] = e;
                	++this.count;
                	return e;
                }
            } finally {
                unlock();
            }
        }
		
		/**
         * Doubles size of table and repacks the existing entries into it
         */
        @SuppressWarnings("unchecked")
        void rehash() {
            LockEntry<T>[] oldTable = this.table;
            int oldCapacity = oldTable.length;
            // At the maximum capacity the table stops growing and chains simply get longer.
            if (oldCapacity >= MAXIMUM_CAPACITY)
                return;

            /*
             * Reclassify nodes in each list to new Map. Because we are using
             * power-of-two expansion, the elements from each bin must either
             * stay at same index, or move with a power of two offset. The
             * trailing run of nodes that map to the same new slot is reused
             * as a whole; the remaining nodes are relinked one by one.
             */

            LockEntry[] newTable = new LockEntry[oldCapacity << 1];
            // The new mask has one more bit, so an entry in old bucket i moves either to i or to i
            // + oldCapacity. Hash 13 sits in bucket 5 of 8 and moves to bucket 13 of 16.
            this.threshold = (int)(newTable.length * this.loadFactor);
            int sizeMask = newTable.length - 1;
            for (int i = 0; i < oldCapacity; i++) {
                LockEntry<T> e = oldTable[i];

                if (e != null) {
                    LockEntry<T> next = e.next;
                    int idx = e.hashCode() & sizeMask;

                    // Single node on list
                    if (next == null)
                        newTable[idx] = e;

                    else {
                        // Reuse trailing consecutive sequence at same slot
                        LockEntry<T> lastRun = e;
                        int lastIdx = idx;
                        // Finds the start of the longest tail whose entries all share one new
                        // slot; that tail is moved as a unit without relinking.
                        for (LockEntry<T> last = next; last != null; last = last.next) {
                            int k = last.hashCode() & sizeMask;
                            if (k != lastIdx) {
                                lastIdx = k;
                                lastRun = last;
                            }
                        }
                        newTable[lastIdx] = lastRun;

                        // Move all remaining nodes
                        LockEntry<T> p = e;
                        // Entries before lastRun are pushed one by one onto the front of their new
                        // bucket, which reverses their relative order.
                        while (p != lastRun) {
                            int k = p.hashCode() & sizeMask;
							LockEntry<T> n = newTable[k];
							LockEntry<T> move = p;
							p = p.next;
							move.next = n;
							newTable[k] = move;
                        }
                    }
                }
            }
            // The old chains were relinked in place, so the old table is no longer consistent
            // after this point.
            this.table = newTable;
        }
        
        boolean drop(LockName key, int hash) {
        	lock();
        	try {
	        	LockEntry<T>[] tab = this.table;
	        	int index = hash & (tab.length - 1);
	        	LockEntry<T> first = tab[index];
	        	LockEntry<T> p = null;
	        	LockEntry<T> e = first;
	        	// p trails e so that e can be unlinked from a singly linked chain.
	        	while (e != null && (e.hashCode() != hash || !key.equals(e.name))) {
	        		p = e;
	        		e = e.next;
	        	}
	        	if (e == null)
	        		return false;
	        	
	        	e.latchExclusive();
	        	// An entry that still has a queue stays in the table; only entries with no
	        	// requests are removed.
	        	if (e.getQueue() != null) {
	        		e.unlatch();
	        		return false;
	        	}
	        	
	        	if (p == null)
	        		tab[index] = e.next;
	        	else
	        		p.next = e.next;
	                
	        	--this.count;
	        	e.unlatch();
	        	return true;
        	} finally {
        		unlock();
        	}
        }
	}
	
	/* ---------------- Public Operations -------------- */
	
	public T getMode(LockName lockName){
		T mode = null;
	    // Returns null when no queued header exists; the header is unlatched only after its
	    // granted mode has been read.
	    Header<T> header = find(lockName);
	
	    if (header != null) {
	       mode = header.getGrantedMode();
	       header.unlatch();
	    }
	
	    return mode;
	}

	/**
	 * Returns all existing Locks for a given lockName.
	 */
	public List<XTClock> getLocks(LockName lockName) {
	    ArrayList<XTClock> locks = new ArrayList<XTClock>();
	
	    Header<T> header = find(lockName);
	    if (header != null) {
	        // The header stays exclusively latched while its request chain is walked, and each
	        // request becomes one XTClock record.
	        Request<T> request = header.getQueue();
	        while (request != null) {
	            locks.add(new XTClock(lockName, request.requestedBy().getID(), request.getMode(), request.getState(), request.getCount()));
	            request = request.getNext();
	        }
	        header.unlatch();
	    }
	    
	    return locks;
	}
	
	/**
	 * Returns an empty list; locks are not collected here.
	 */
	public List<XTClock> getLocks() {
	    return new ArrayList<XTClock>();
	}
	
	/**
	 * Returns all lockNames for existing Locks
	 */
	public List<LockName> getLockedResources() {
		ArrayList<LockName> list = new ArrayList<LockName>();
		
		// Segments are locked one at a time, so the list does not reflect a single moment across
		// the whole table. Entries with no request queue are still included.
		for (LockSegment<T> segment : segments) {
            segment.lock();
            try {
                for (LockEntry<T> entry : segment.table) {
                	for (LockEntry<T> e = entry; e != null; e = e.next) {
	                    e.latchShared();
	                    try {
	                    	list.add(e.getName());
	                    } finally {
	                    	e.unlatch();
	                    }
                    }
                }
            } finally {
                    segment.unlock();
            }
		}
		
		return list;
	}
	
	/**
	 * True only when the name has a header with a non-null queue, because that is what find
	 * requires.
	 */
	public boolean isLocked(LockName lockName) {
		Header<T> header = find(lockName);	
		if (header != null) {
			header.unlatch();
		}		
		return (header != null) ? true : false;
	}
	
	/**
	 * ATTENTION: The result of this operation is not cached
	 */
	public String listLocks() {
	    StringBuffer list = new StringBuffer();
	    list.append(String.format("%-20s | %-5s | %s", "Lock", "Mode", "Chain"));
	    
	    for (LockSegment<T> segment : segments) {
			// Each entry is latched in shared mode only while its row is formatted; its mode and
			// chain are read under that latch.
			segment.lock();
			try {
				for (LockEntry<T> entry : segment.table) {
					for (LockEntry<T> e = entry; e != null; e = e.next) {
	                    e.latchShared();
	                    try {
	            	    	list.append("\n");
	            	    	list.append(String.format("%-20s | %-5s | %s", e.getName(), e.getGrantedMode(), e.printLockChain()));
	                    } finally {
	                    	e.unlatch();
	                    }
	                }
	            }
	        } finally {
	        	segment.unlock();
	        }
		}
	    
	    return list.toString();
	}
	
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("| SegNo.  | #Bucket(B) | #Entry(E) | E/B  | E/EB | Max(E/B) | Min(E/B) | #B(#E=0) | #B(1<=#E<3) | #B(3<=#E<6) | #B(6<=#E<20) | #B(#E>20) |\n");
		
		int segmentNo = 0;
		for (LockSegment<T> segment : segments) {
			segment.lock();
			try {
				// Count and table length are read under the segment lock, so they agree with the
				// chains walked below.
				int entryCount = segment.count;
				int bucketCount = segment.table.length;
				// E/B
				double avgEntriesPerBucket = (double)entryCount / (double)bucketCount;
				// Min(E/B) == Min(#Entry per Bucket)
				int minEntriesPerBucket = Integer.MAX_VALUE;
				// Max(E/B) == Max(#Entry per Bucket)
				int maxEntriesPerBucket = 0;
				// number of buckets per chain-length interval
				int[] noEntriesIntervals  = new int[5];
				
				for (LockEntry<T> entry : segment.table) {
					int noEntries = 0;
					LockEntry<T> e = entry;
					while (e != null) {
						noEntries++;
						e = e.next;
					}
					minEntriesPerBucket = Math.min(minEntriesPerBucket, noEntries);
					maxEntriesPerBucket = Math.max(maxEntriesPerBucket, noEntries);
					// Chain lengths above 20 go to slot 4, 7 to 20 to slot 3, 4 to 6 to slot 2, 1
					// to 3 to slot 1, and empty buckets to slot 0.
					if (noEntries > 20)
						noEntriesIntervals [4]++;
					else if (noEntries > 6)
						noEntriesIntervals [3]++;					
					else if (noEntries > 3)
						noEntriesIntervals [2]++;
					else if (noEntries > 0)
						noEntriesIntervals [1]++;
					else
						noEntriesIntervals [0]++;
				}
				// E/EB
				double avgEntriesPerUsedBucket = (double)entryCount / (double)(bucketCount - noEntriesIntervals[0]);
				// Uses double division, so a segment whose buckets are all empty shows 0/0 as NaN
				// in the E/EB column.
				buf.append(String.format("|%8d | %10d |%10d |%3.3f |%3.3f |%9d |%9d |%9d |%12d |%12d |%13d |%10d |\n", segmentNo,
                                        bucketCount,
                                        entryCount,
                                        avgEntriesPerBucket,
                                        avgEntriesPerUsedBucket,
                                        maxEntriesPerBucket,
                                        minEntriesPerBucket,
                                        noEntriesIntervals[0],
                                        noEntriesIntervals[1],
                                        noEntriesIntervals[2],
                                        noEntriesIntervals[3],
                                        noEntriesIntervals[4]));	
			} finally {
				segment.unlock();
			}
			segmentNo++;
		}
		
		return buf.toString();
	}
}
