/*
 * Chooses frames to evict by splitting the pool into a normal LRU list and a region of window
 * frames. The region keeps clean frames in LRU order and dirty frames in clusters of nearby pages.
 * Eviction prefers the oldest unfixed clean frame, then a frame from the lowest-priority dirty
 * cluster, and otherwise falls back to the normal list. Each move from the region into normal is
 * paired with demoting the normal tail into the region, so both keep their sizes. A frame has one
 * pair of links, so it sits in only one list at a time.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.util.DoublyLinkedList;

public final class CFDC9 extends AbstractPolicy {
	/**
	 * Static, so the most recent constructor's value sets cluster numbers for every instance.
	 */
	private static int clusterSize = 32;
	private static final byte NORMAL = 0;
	private static final byte CLEAN = 1;
	private static final byte DIRTY = 2;
	
	/**
	 * (int)(win * poolSize): 16 frames and win 0.5 give 8 region frames and 8 normal ones.
	 */
	protected int window;
	
	DoublyLinkedList normal;
	DoublyLinkedList clean;
	ClusterArea dirty;
	private LinkedList<Frame> frames;
	
	static final class CFDCFrame extends Frame implements DoublyLinkedList.Node {
		byte list;
		private DoublyLinkedList.Node prev;
		private DoublyLinkedList.Node next;

		/**
		 * With clusterSize 4, pages 8 to 11 share cluster 2.
		 */
		public int getClusterNo() {
			return getPageNo() / CFDC9.clusterSize;
		}
		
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
	
	public CFDC9(int poolSize, double win, int clusterSize) {
		Logger.getLogger(getClass()).info(String.format("buffersize: %s, window: %f, maxClusterSize: %s%n", 
						poolSize, win, clusterSize));
		window = (int) (win * poolSize);
		CFDC9.clusterSize = clusterSize;
		frames = new LinkedList<Frame>();
		clean = new DoublyLinkedList();
		for (int i = 0; i < window; i++){
			CFDCFrame frame = new CFDCFrame();
			addToClean(frame);
			frames.add(frame);
		}
		normal = new DoublyLinkedList();
		for (int i = 0; i < poolSize-window; i++) {
			CFDCFrame frame = new CFDCFrame();
			addToNormal(frame);
			frames.add(frame);
		}
		dirty = new ClusterArea();
	}
	
	private void addToClean(CFDCFrame frame) {
		frame.list = CLEAN;
		clean.addFirst(frame);
	}

	private void addToNormal(CFDCFrame frame) {
		frame.list = NORMAL;
		normal.addFirst(frame);
	}

	private void addToDirty(CFDCFrame f) {
		f.list = DIRTY;
		dirty.addFrame(f);
	}
	
	/**
	 * removeVictim skips reordering, so the cluster just marked chosen keeps its place.
	 */
	private void removePRVictim(CFDCFrame victim) {
		if(victim.list == CLEAN) clean.remove(victim);
		else {
			//victim.list == DIRTY
			dirty.removeVictim(victim);
		}
	}
	
	/**
	 * The frame's dirty flag at this moment decides between the clean list and a dirty cluster.
	 */
	private void addToPR(CFDCFrame f) {
		if (!f.isDirty()) {
			addToClean(f);
		} else {
			addToDirty(f);
		}
	}
	
	private void removePR(CFDCFrame frame) {
		if (frame.list == CLEAN) {
			clean.remove(frame);
		} else {
			dirty.removeFrame(frame);
		}
	}
	
	@Override
	public Frame getVictim() {
		// Dirty clusters are tried only when the clean list is empty; if all clean frames are
		// fixed, the search falls through to normal.
		CFDCFrame victim = null; 
		if(clean.size()>0){
			for(victim = (CFDCFrame) clean.peekLast(); victim != null&&victim.isFixed(); victim = (CFDCFrame) victim.getPrev()){}
		}else if(dirty.getSize() > 0){
			victim = dirty.getVictim(); 
		}
		if(victim != null){
			removePRVictim(victim);
			// Size-preserving swap: the victim goes to normal's head and normal's tail moves into
			// the region.
			CFDCFrame f = (CFDCFrame) normal.peekLast();
			normal.remove(f);
			addToPR(f);
			addToNormal(victim);
			return victim;
		}
		if(normal.size() > 0){
			// Oldest unfixed normal frame, moved to the head; null if all frames are fixed.
			for(victim = (CFDCFrame) normal.peekLast(); victim != null&&victim.isFixed(); victim = (CFDCFrame) victim.getPrev()){}
			if(victim != null) normal.touch(victim);				
			return victim;
		}
		return victim;
	}

	@Override
	public synchronized void fix(Frame bufferFrame) {
		bufferFrame.fix();
		
		CFDCFrame frame = (CFDCFrame) bufferFrame;
		// A region hit promotes the frame into normal with the same swap as getVictim.
		if (frame.list == NORMAL) normal.touch(frame);
		else {
			removePR(frame);
			addToNormal(frame);
			CFDCFrame f = (CFDCFrame) normal.peekLast();
			normal.remove(f);
			addToPR(f);
		}
	}
	
	
	
	/**
	 * Clusters sit in priority order, highest at the head, and victims come from the tail side;
	 * globaltime grows by one per added frame and ages every cluster.
	 */
	static class ClusterArea{
		long globaltime = 0;
		DoublyLinkedList clusters = new DoublyLinkedList();
		private Map<Integer, Cluster> clusterNoToCluster = new HashMap<Integer, Cluster>();
		private int frameCnt;
		
		int getSize(){
			return frameCnt;
		}
		CFDCFrame getVictim() {
			CFDCFrame victim = null;
			if(clusters.size() > 0){
				for (Cluster cluster = (Cluster) clusters.peekLast(); cluster != null; cluster = (Cluster) cluster.getPrev()){
					victim = cluster.getVictim();
					if (victim != null) {
						// mark the cluster stays for being chosen victim
						cluster.chosen = true;
						return victim;						
					}
				}
				return victim;
			}
			return victim;
		}
		
		void addFrame(CFDCFrame frame) {
			Cluster cluster = clusterNoToCluster.get(frame.getClusterNo());
			if (cluster == null) {
				// ts takes globaltime before the increment below, so a cluster's age is at least
				// 1.
				cluster = new Cluster(frame.getClusterNo(), globaltime);
				clusters.addFirst(cluster);
				clusterNoToCluster.put(frame.getClusterNo(), cluster);
			}
			cluster.add(frame);
			globaltime++;
			frameCnt++;
			maintainPriorityQueue(cluster);
		}
		
		/**
		 * Moves the cluster toward the head past lower-priority predecessors, or pulls
		 * higher-priority successors in front of it unless they are chosen; a chosen cluster
		 * itself is never moved, as chosen is never reset.
		 */
		private void maintainPriorityQueue(Cluster cluster) {
			if (cluster.chosen) return;
			
			Cluster next = (Cluster) cluster.getNext();
			Cluster prev = (Cluster) cluster.getPrev();
			// the cluster must go towards head
			double priority = cluster.getPriority(globaltime);
			if (prev != null && priority > prev.getPriority(globaltime)) {
				for (; prev != null; prev = (Cluster) cluster.getPrev()) {
					if (priority <= prev.getPriority(globaltime))
						break;
					clusters.remove(cluster);
					clusters.insertBefore(prev, cluster);
				}
				return;
			} else if (next != null && priority < next.getPriority(globaltime)) {
				for (; next != null; next = (Cluster) cluster.getNext()) {
					if (next.chosen || priority >= next.getPriority(globaltime))
						break;
					clusters.remove(next);
					clusters.insertBefore(cluster, next);
				}
				return;
			}
			
		}

		public void removeFrame(CFDCFrame frame) {
			Cluster cluster = clusterNoToCluster.get(frame.getClusterNo());
			cluster.remove(frame);
			if (cluster.size() == 0) {
				clusters.remove(cluster);
				clusterNoToCluster.remove(cluster.clusterNo);
			}
			frameCnt--;
			maintainPriorityQueue(cluster);
			
		}
		public void removeVictim(CFDCFrame frame) {
			Cluster cluster = clusterNoToCluster.get(frame.getClusterNo());
			cluster.remove(frame);
			if (cluster.size() == 0) {
				clusters.remove(cluster);
				clusterNoToCluster.remove(cluster.clusterNo);
			}
			frameCnt--;
		}
		
		
		public void prtStatus() {
			System.out.format("frames: %s, clusters: %s %n", frameCnt, clusters.size());
			
			
		}
	}
	
	/**
	 * sum starts at 1 and adds the page gap between each new frame and the one added before it:
	 * pages 8, 10, 9 give 1, 3, then 4.
	 */
	private static class Cluster extends DoublyLinkedList.NodeImpl {
		private long ts;
		private int clusterNo;
		private long sum = 0;
		private DoublyLinkedList cFrames = new DoublyLinkedList();
		private boolean chosen = false;
		
		public Cluster(int clusterNo, long globaltime) {
			this.clusterNo = clusterNo;
			this.ts = globaltime;
		}
		
		void add(CFDCFrame frame){
			cFrames.addFirst(frame);
			if (cFrames.size() == 1) sum = 1;
			else sum += Math.abs(frame.getPageNo()-((CFDCFrame) frame.getNext()).getPageNo());
		}

		/**
		 * Keeps sum as 1 plus neighbour gaps: removing 10 from head-to-tail 9, 10, 8 gives 4 − 1 −
		 * 2 + |9 − 8| = 2.
		 */
		void remove(CFDCFrame frame) {
			if (cFrames.size() <= 2) sum = 1;
			else if (frame == cFrames.peekLast()) {
				sum -= Math.abs(frame.getPageNo() - ((CFDCFrame) frame.getPrev()).getPageNo());
			} else if (frame == cFrames.peekFirst()) {
				sum -= Math.abs(frame.getPageNo() - ((CFDCFrame) frame.getNext()).getPageNo());
			} else {
				sum -= Math.abs(frame.getPageNo() - ((CFDCFrame) frame.getNext()).getPageNo());
				sum -= Math.abs(frame.getPageNo() - ((CFDCFrame) frame.getPrev()).getPageNo());
				sum += Math.abs(((CFDCFrame) frame.getPrev()).getPageNo() 
						  - ((CFDCFrame) frame.getNext()).getPageNo());
			}
			cFrames.remove(frame);
		}
		
		/**
		 * Falls with cluster size squared and with age: sum 4, 3 frames and age 2 give 4/18 ≈
		 * 0.22.
		 */
		double getPriority(long globaltime) {
			return ((double)sum)/(cFrames.size() * cFrames.size() * (globaltime-ts));
		}

		int size() {
			return cFrames.size();
		}

		/**
		 * Oldest unfixed frame, or null if all are fixed.
		 */
		CFDCFrame getVictim() {
			CFDCFrame victim = null;
			if (cFrames.size() > 0) {
				for (victim = (CFDCFrame) cFrames.peekLast(); victim != null;
				 victim = (CFDCFrame) victim.getPrev()) 
					if (!victim.isFixed()) break;
				return victim;
			}
			return victim;
		}
		
	}

	@Override
	public List<? extends Frame> getFrames() {
		return frames;
	}

	

	
}
