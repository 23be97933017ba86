/*
 * Page replacement that splits the pool into a window of eviction candidates and a normal area
 * ordered by reference density. The window keeps clean frames in a list and dirty frames grouped
 * by page cluster. getVictim takes an unfixed clean frame first, then a frame from the
 * lowest-priority cluster, and only if the window yields none, the lowest-density frame of the
 * normal area. Each frame leaving the window is replaced by compensate, which moves the
 * lowest-density normal frame out, keeping the window size fixed. Ages are measured against
 * globalCount, which only LRD.fix advances.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jdsl.core.api.Locator;
import jdsl.core.api.PriorityQueue;
import jdsl.core.ref.ArrayHeap;
import jdsl.core.ref.ComparableComparator;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.util.DoublyLinkedList;

public final class CFDC10 extends AbstractPolicy {

    final class CFDC10Frame extends Frame implements DoublyLinkedList.Node, Comparable<CFDC10Frame> { 
        /**
         * The container of the frame: the clean list, the ClusterArea or the LRD; fix and
         * getVictim branch on it.
         */
        Object list;
        private long fetchTime;
        private long refCount;
        /**
         * Heap handle, null while the frame is outside the heap; LRD.fix uses it to tell a fresh
         * victim from a resident frame.
         */
        private Locator loc;

        /**
         * Orders by density refCount/age, so removeMin yields the lowest. With globalCount 100, a
         * frame fetched at 60 with 4 references has 4/40 = 0.1, and one fetched at 90 with 2 has
         * 2/10 = 0.2, so the first goes first.
         */
        @Override
        public int compareTo(CFDC10Frame o) {

            long age1 = globalCount - fetchTime;
            long age2 = globalCount - o.fetchTime;

            if(age1 == 0 && age2 == 0) return 0;

            // Age 0 arises only while LRD.fix inserts a fresh frame, before globalCount advances;
            // that frame then ranks above all others.
            if(age1 == 0) return 1;
            if(age2 == 0) return -1;

            double rd1 = (double) refCount / age1;
            double rd2 = (double) o.refCount / age2;

            if(rd1 < rd2) return -1;
            if(rd1 > rd2) return 1;
            return 0;
        }

        /**
         * Integer division groups pages into runs of clusterSize, e.g. page 70 with clusterSize 32
         * is in cluster 2.
         */
        public int getClusterNo() {
            return (this.getPageNo()/clusterSize);
        }
        
//----------------------------------------------------------------
//-- DoublyLinkedList.Node
//----------------------------------------------------------------
        private DoublyLinkedList.Node prev, next;
            
        @Override
        public DoublyLinkedList.Node getNext() {
            return next;
        }

        @Override
        public DoublyLinkedList.Node getPrev() {
            return prev;
        }

        @Override
        public void setNext(DoublyLinkedList.Node next) {
            this.next = next;
        }

        @Override
        public void setPrev(DoublyLinkedList.Node prev) {
            this.prev = prev;
        }

    } 

  
    /**
     * Static, so the value given to the latest constructor applies to every instance.
     */
    private static int clusterSize = 32;

    protected int window;
    LRD normal;
    DoublyLinkedList clean;
    ClusterArea dirty;
    private LinkedList<Frame> frames;
    long globalCount;
  
	public CFDC10(int poolSize, double win, int clusterSize) {
        Logger.getLogger(getClass()).info(String.format("buffersize: %s, window: %f, maxClusterSize: %s%n", poolSize, win, clusterSize));

        // Truncated share, e.g. poolSize 1000 and win 0.1 give 100 window frames and 900 in the
        // normal area.
        window = (int) (((double)poolSize) * win);
        this.clusterSize = clusterSize;

        frames = new LinkedList<Frame>();
        clean = new DoublyLinkedList();


        for(int i = 0; i < window; i++) {
            CFDC10Frame frame = new CFDC10Frame();
            frame.list = clean;
            clean.addFirst(frame);
            frames.add(frame);
        }        

        normal = new LRD(poolSize - window);

        dirty = new ClusterArea();
	}
	
    @Override
	public Frame getVictim() {
		CFDC10Frame victim = null;
	    
        // If clean frames exist but all are fixed, the victim stays null and the cluster area is
        // not tried; the normal area is used instead.
        if(clean.size() > 0) { // CFDC10 prefers clean victims in the window
            victim = (CFDC10Frame) clean.peekLast();
            while(victim != null && victim.isFixed())
                victim = (CFDC10Frame) victim.getPrev();

        } else if(dirty.getSize() > 0) { // we if have no clean frame pick one from cluster algorithm
            victim = dirty.getVictim();
        }

        if(victim != null) {
            if(victim.list == clean) {
                clean.remove(victim);
            }
            else {
                dirty.removeVictim(victim);
            }
            // The victim counts as normal but stays out of the heap with a null loc; the following
            // fix inserts it with a fresh fetch time.
            victim.list = normal;
            victim.loc = null;

            compensate();
        } else {
            if(normal.size() > 0) {
                // when this happens it means that we have frame which are all frq
                victim = (CFDC10Frame) normal.getVictim();
            }
        }
        
        return victim;
    }

    private void compensate() {
        CFDC10Frame f = normal.removeLast();
        if(f.isDirty() == false) {
            f.list = clean;
            clean.addFirst(f);
        } else {
            f.list = dirty;
            dirty.addFrame(f);
        }
    }
  
        
    @Override
    public synchronized void fix(Frame bufferFrame) {
        
        CFDC10Frame frame = (CFDC10Frame) bufferFrame;
        // Also taken for a frame just returned by getVictim, since its list is already normal.
        if(frame.list == normal) {
            normal.fix(frame);
        }
        else {//von Fenster Normalbereich
          // Window hit: the frame enters the heap with its old fetch time and one more reference,
          // and compensate refills the window.
          bufferFrame.fix();
          if(frame.list == clean) {
              clean.remove(frame);
          }
          else { // if it was dirty previously
             dirty.removeFrame(frame); 
          }
          frame.list = normal;
          normal.addFirst(frame);
          compensate();
        }
    }

    private static class ClusterArea {

        long globaltime = 0;

        /**
         * Ordered by priority, highest at the head; victims come from the tail.
         */
        private DoublyLinkedList clusters = new DoublyLinkedList();
        private Map<Integer, Cluster> clusterNoToCluster = new HashMap<Integer, Cluster>();
        private int frameCnt;

        int getSize() {
            return frameCnt;
        }

        /**
         * Walks from the lowest-priority cluster toward the head and returns the first unfixed
         * frame; its cluster is marked chosen.
         */
        CFDC10Frame getVictim() {
            CFDC10Frame victim = null;
            if(clusters.size()>0) {
                Cluster cluster = (Cluster) clusters.peekLast();
                while(cluster != null) {
                    victim = cluster.getVictim();
                    if(victim != null) {
                        cluster.chosen = true;
                        break;
                    }
                    cluster = (Cluster) cluster.getPrev();
                }
            }
            return victim;
        }

        void addFrame(CFDC10Frame frame) {
            Cluster cluster = clusterNoToCluster.get(frame.getClusterNo());
            if(cluster == null) {
                // A new cluster starts at the head with stamp globaltime; the increment below
                // makes its age at least 1 before its priority is computed.
                cluster = new Cluster(frame.getClusterNo(), globaltime);
                clusters.addFirst(cluster);
                clusterNoToCluster.put(frame.getClusterNo(), cluster);
            }
            cluster.add(frame);
            globaltime++;
            frameCnt++;

            maintainPriorityQueue(cluster);
        }

        private void maintainPriorityQueue(Cluster cluster) {

            if(cluster.chosen) return; //we dont manipulate this cluster

            Cluster nextCluster = (Cluster) cluster.getNext();
            Cluster prevCluster = (Cluster) cluster.getPrev();

            double ncpr = cluster.getPriority(globaltime);

            // A cluster that outranks its predecessor moves toward the head one step at a time
            // until the predecessor ranks at least as high.
            if(prevCluster != null && ncpr > prevCluster.getPriority(globaltime)) {

                while(prevCluster != null && ncpr > prevCluster.getPriority(globaltime)) {
                    clusters.remove(cluster);

                    clusters.insertBefore(prevCluster, cluster);

                    prevCluster = (Cluster)  cluster.getPrev();
                }
            }

            else if(nextCluster != null && ncpr < nextCluster.getPriority(globaltime)) {

                // A lower-ranked cluster moves toward the tail by pulling each higher-ranked
                // successor in front of it, stopping at a chosen cluster.
                while(nextCluster != null && ncpr < nextCluster.getPriority(globaltime) && nextCluster.chosen == false) {
                    clusters.remove(nextCluster);
                    clusters.insertBefore(cluster, nextCluster);
                    nextCluster = (Cluster) cluster.getNext();
                }

            }
        }

        public void removeFrame(CFDC10Frame frame) {
            Cluster cluster = clusterNoToCluster.get(frame.getClusterNo());
            cluster.remove(frame);
            if(cluster.size() == 0) {
                clusters.remove(cluster);
                clusterNoToCluster.remove(cluster.clusterNo);
            }
            frameCnt--;
            maintainPriorityQueue(cluster);
        }

        /**
         * The victim's cluster was marked chosen by getVictim, so unlike removeFrame this does not
         * reposition it.
         */
        public void removeVictim(CFDC10Frame frame) {
            Cluster cluster = clusterNoToCluster.get(frame.getClusterNo());
            cluster.remove(frame);
            if(cluster.size() == 0) {
                clusters.remove(cluster);
                clusterNoToCluster.remove(cluster.clusterNo);
            }
            frameCnt--;
        }

        public void prtStatus() {
            System.out.format("frames: %s, clusters: %s %n", frameCnt, clusters.size());
        }

    }

    private static class Cluster extends DoublyLinkedList.NodeImpl {

        private long ts;
        private int clusterNo;
        /**
         * 1 for the first frame plus the absolute page gaps between neighbours in cFrames order.
         */
        private long sum = 0;
        private DoublyLinkedList cFrames = new DoublyLinkedList();
        private boolean chosen = false;

        public Cluster(int clusterNo, long globaltime) {
            this.clusterNo = clusterNo;
            this.ts = globaltime;
        }

        /**
         * A new frame goes to the head, so its gap is to the former head, e.g. adding pages 64,
         * 65, 66 gives sum 1, 2, 3.
         */
        void add(CFDC10Frame frame) {
            cFrames.addFirst(frame);

            if(cFrames.size() == 1) { //first always 1
                sum = 1;
            }
            else {
                sum += Math.abs(frame.getPageNo() - ((CFDC10Frame) frame.getNext()).getPageNo());
            }
        }

        void remove(CFDC10Frame frame) {

            // With at most two frames, the one that remains counts 1 alone.
            if(cFrames.size() <= 2) { //first always 1
                sum = 1;
            }
            else if(frame == cFrames.peekLast()) {
                sum-= Math.abs(frame.getPageNo() - ((CFDC10Frame)frame.getPrev()).getPageNo());
            }
            else if(frame == cFrames.peekFirst()) {
                sum-= Math.abs(frame.getPageNo() - ((CFDC10Frame) frame.getNext()).getPageNo());
            }
            else {
                // An inner frame drops both its gaps and adds the gap now joining its neighbours,
                // e.g. head-to-tail pages 70, 66, 64 keep sum 7 when 66 leaves.
                sum-= Math.abs(frame.getPageNo() - ((CFDC10Frame) frame.getNext()).getPageNo());
                sum-= Math.abs(frame.getPageNo() - ((CFDC10Frame) frame.getPrev()).getPageNo());
                sum+= Math.abs(((CFDC10Frame)frame.getPrev()).getPageNo() - ((CFDC10Frame) frame.getNext()).getPageNo());
            }
            cFrames.remove(frame);
        }

        /**
         * Spread over size squared and age, so dense, large, old clusters rank lowest and go
         * first: pages 64, 65, 66 at age 4 give 3/36 ≈ 0.083, while pages 64, 80, 95 give 32/36 ≈
         * 0.89.
         */
        double getPriority(long globaltime) {
            return (((double) sum)/(double)(cFrames.size()*cFrames.size()*(globaltime-ts)));
        }

        int size() {return cFrames.size();}

        /**
         * Oldest frame first, skipping fixed frames toward the head; null when all are fixed.
         */
        CFDC10Frame getVictim() {
            CFDC10Frame victim = null;
            if(cFrames.size() > 0) {
                victim = (CFDC10Frame) cFrames.peekLast();
                while(victim != null && victim.isFixed())
                    victim = (CFDC10Frame) victim.getPrev();
            }
            return victim;
        }

    }

    
    @Override
    public List<? extends Frame> getFrames() {
        return frames;
    }


//---------------------------------------------------------------------
//  Inner Classes
//---------------------------------------------------------------------   
 
    final class LRD {
        
        private final int poolSize;
        /**
         * Keyed by the frames themselves, so removeMin follows compareTo.
         */
        private final PriorityQueue pq;
        private LinkedList<CFDC10Frame> tmp;
        
        public LRD(int poolSize) {
            Logger.getLogger(getClass()).info(String.format("buffersize: %s%n", poolSize));
            
            this.poolSize = poolSize;
            pq = new ArrayHeap(new ComparableComparator(),this.poolSize,false);
            
            // Initial frames have refCount 0, so their density is 0 until they are fixed.
            for(int i = 0; i < this.poolSize; i++) {
              CFDC10Frame frame = new CFDC10Frame();
              // the outer field normal is not yet assigned here
              frame.list = this;
              frames.add(frame);
              pqInsert(frame, pq);              
            }
            //all initial frames keep fetchTime 0
            globalCount = this.poolSize;
            tmp = new LinkedList<CFDC10Frame>();
        }

        public int size() {
            return pq.size();
        }

        // Densities shift as globalCount advances, so the heap is rebuilt against the current
        // value before a minimum is taken.
        private void reorder() {
            while(pq.size() > 0) tmp.addLast((CFDC10Frame) pq.removeMin());
            while(tmp.size() > 0) pqInsert(tmp.removeLast(), pq);
        }

        /**
         * Keeps the heap handle so later fixes can re-key the frame in place.
         */
        private final void pqInsert(CFDC10Frame frame, PriorityQueue pq) {
            Locator locator = pq.insert(frame, frame);    
            frame.loc = locator;
        }

        public final Frame getVictim() {
            
            CFDC10Frame victim = null;
            reorder();
            // Fixed frames are parked in tmp and reinserted below; the first unfixed one is taken
            // out of tmp, so it stays outside the heap.
            CFDC10Frame frame = (CFDC10Frame) pq.removeMin();

            while(frame != null) {
                tmp.addLast(frame);
                if(frame.isFixed() == false) {
                   victim = tmp.removeLast(); 
                   break;
                }
                frame = (CFDC10Frame) pq.removeMin();
            }
            
            while(tmp.size() > 0) {
                frame = tmp.removeLast();
                pqInsert(frame, pq);
            }
            
            if(victim != null) {
                victim.loc = null;
            }
            
            return victim;
        }
    
        public final void fix(Frame frame) {
            frame.fix();
            CFDC10Frame cframe = (CFDC10Frame) frame;
        

            // A frame without a handle was just handed out as a victim, so it starts over with the
            // current time and one reference.
            if(cframe.loc == null) {
               cframe.fetchTime = globalCount;
               cframe.refCount = 1;
               pqInsert(cframe, pq);
            } else {
                cframe.refCount++; //alter key
                // Re-keying with the same object lets the heap re-sift after refCount rose.
                pq.replaceKey(cframe.loc, cframe);
            }

            globalCount++;
        
        }
        
        /**
         * Promotes a window frame, keeping its fetch time and adding one reference.
         */
        public final void addFirst(CFDC10Frame frame) {
            frame.refCount++;
            pqInsert(frame, pq);
        }
        
        public final CFDC10Frame removeLast() {
            // The heap is rebuilt first so the minimum reflects current ages.
            reorder();
            CFDC10Frame frame = (CFDC10Frame) pq.removeMin();
            if(frame != null) frame.loc = null;
            return frame;
        }
    }



}
