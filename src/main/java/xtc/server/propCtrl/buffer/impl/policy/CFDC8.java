/*
 * Selects victims from a pool split between a normal LRU list and a priority region, drawing from
 * the clean tail first, then the cluster area, and only then the normal tail. Each move of a
 * priority frame into normal is paired with demoting normal's tail through addToPR, so region
 * sizes never change after construction. Hits and evictions leave the cluster area differently:
 * removeFrame restamps the cluster's time and reorders it, while removeVictim only unlinks. Each
 * cluster's sum is kept incrementally on both add and remove so it equals 1 plus the page gaps
 * between adjacent frames.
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
import xtc.server.util.DoublyLinkedList.Node;
import xtc.server.util.DoublyLinkedList.NodeImpl;

/**
 * Buffer replacement policy with a normal LRU region and a priority region.
 * The priority region keeps clean frames in a list and dirty frames in
 * clusters grouped by page number, ordered by cluster priority.
 */
public final class CFDC8 extends AbstractPolicy {

	/**
	 * Static, so each constructor call overwrites it for every instance.
	 */
	private static int clusterSize = 32;

	private static final byte NORMAL = 0, CLEAN = 1, DIRTY = 2;

	/**
	 * Priority-region size; poolSize 1000 with win 0.25 gives 250 clean frames and 750 normal
	 * ones.
	 */
	protected int window;

	DoublyLinkedList normal;

	DoublyLinkedList clean;

	ClusterArea dirty;

	private LinkedList<Frame> frames;

	static final class CFDCFrame extends Frame implements Node {

		byte list;

		private Node prev;

		private Node next;

		public int getClusterNo() {
			return getPageNo() / clusterSize;
		}

		@Override
		public Node getNext() {
			return next;
		}

		@Override
		public Node getPrev() {
			return prev;
		}

		@Override
		public void setNext(Node next) {
			this.next = next;
		}

		@Override
		public void setPrev(Node prev) {
			this.prev = prev;
		}

	}

	public CFDC8(int poolSize, double win, int clusterSize) {
		Logger.getLogger(this.getClass()).info(
				String.format("buffersize: %s, window: %f, maxClusterSize: %s%n",
						poolSize, win, clusterSize));

		this.window = (int) (win * poolSize);

		this.clusterSize = clusterSize;

		frames = new LinkedList<Frame>();

		clean = new DoublyLinkedList();
		for (int i = 0; i < window; i++) {
			CFDCFrame frame = new CFDCFrame();
			addToClean(frame);
			frames.add(frame);
		}

		normal = new DoublyLinkedList();
		for (int i = 0; i < poolSize - window; i++) {
			CFDCFrame frame = new CFDCFrame();
			addToNormal(frame);
			frames.add(frame);
		}

		dirty = new ClusterArea();
	}
	
	/**
	 * The add helpers set the list tag together with the insertion, so the tag always names the
	 * structure holding the frame.
	 */
	private void addToClean(CFDCFrame frame){
		frame.list = CLEAN;
		clean.addFirst(frame);
	}
	
	private void addToNormal(CFDCFrame frame){
		frame.list = NORMAL;
		normal.addFirst(frame);
	}

	private void addToDirty(CFDCFrame f) {
		f.list = DIRTY;
		dirty.addFrame(f);		
	}

	/**
	 * Eviction path: dirty frames leave through removeVictim, which neither refreshes cluster time
	 * nor reorders clusters.
	 */
	private void removePRVictim(CFDCFrame victim) {
		// remove from index		
		if (victim.list == CLEAN) {
			clean.remove(victim);
		} else {
			dirty.removeVictim(victim);
		}
		
	}

	private void addToPR(CFDCFrame f) {
		if (!f.isDirty()) {
			addToClean(f);
		} else {
			addToDirty(f);
		}		
	}

	/**
	 * Hit path: dirty frames leave through removeFrame, which restamps and reorders their cluster.
	 */
	private void removePR(CFDCFrame frame) {
		// remove from index		
		if (frame.list == CLEAN) {
			clean.remove(frame);
		} else {
			dirty.removeFrame(frame);
		}
		
	}

	
	@Override
	public Frame getVictim() {
		CFDCFrame victim = null;
		// Dirty frames are tried only when clean is empty, so a clean list of only fixed frames
		// falls through to normal.
		if (clean.size() > 0) {
			victim = (CFDCFrame)  clean.peekLast();
			while (victim != null && victim.isFixed()) {
				victim = (CFDCFrame) victim.getPrev();
			}
		}else if (dirty.getSize() > 0) {
			victim = dirty.getVictim();
		}

		if (victim != null) {
			removePRVictim(victim);
			// Normal's tail is taken before the victim is added, so the demoted frame is normal's
			// prior LRU frame rather than the victim.
			CFDCFrame f = (CFDCFrame) normal.peekLast();
			normal.remove(f);
			addToPR(f);
			addToNormal(victim);
			return victim;
		} else {
			// Fallback when the priority region has no unfixed frame; the chosen normal frame is
			// touched so it becomes most recent.
			if (normal.size() > 0) {
				victim = (CFDCFrame) normal.peekLast();
				while (victim != null && victim.isFixed()) {
					victim = (CFDCFrame) victim.getPrev();
				}
				if (victim != null) {
					normal.touch(victim);
				}
			}
			return victim;
		}
	}

	@Override
	public synchronized void fix(Frame bufferFrame) {
		bufferFrame.fix();
		CFDCFrame frame = (CFDCFrame) bufferFrame;
		// A normal hit only refreshes LRU order; a priority hit promotes the frame and demotes
		// normal's tail.
		if (frame.list == NORMAL) {
			normal.touch(frame);
		} else {
			removePR(frame);
			addToNormal(frame);
			CFDCFrame f = (CFDCFrame) normal.peekLast();
			normal.remove(f);
			addToPR(f);
		}
	}

	private static class ClusterArea {
		long globaltime = 0;

		private DoublyLinkedList clusters; // Clusters

		private Map<Integer, Cluster> clusterNoToCluster;

		private int frameCnt;

		ClusterArea() {
			clusters = new DoublyLinkedList();
			clusterNoToCluster = new HashMap<Integer, Cluster>();
		}

		int getSize() {
			return frameCnt;
		}

		CFDCFrame getVictim() {
			CFDCFrame victim = null;
			Cluster cluster;
			if (clusters.size() > 0) {
				// Walks clusters from tail toward head; the first with an unfixed frame is marked
				// chosen, which freezes its position in maintainPriorityQueue.
				cluster = (Cluster) clusters.peekLast();
				while (cluster != null) {

					victim = cluster.getVictim();
					if (victim != null) {
						cluster.chosen = true;
						return victim;
					} else {
						cluster = (Cluster) cluster.getPrev();
					}
				}
			}
			return victim;
		}

		void addFrame(CFDCFrame frame) {
			Cluster cluster;
			// try to find an existing cluster
			cluster = clusterNoToCluster.get(frame.getClusterNo());
			// new cluster
			if (cluster == null) {
				// ts is set at creation, not on each add, so age keeps growing as frames join,
				// until removeFrame restamps it.
				cluster = new Cluster(frame.getClusterNo(),globaltime);
				clusters.addFirst(cluster);
				clusterNoToCluster.put(frame.getClusterNo(), cluster);
			}

			cluster.add(frame);
			globaltime++;
			frameCnt++;
			maintainPriorityQueue(cluster);
		}

		// moves the cluster towards the head or the tail until its
		// neighbours are ordered by priority
		private void maintainPriorityQueue(Cluster cluster) {
			// A chosen cluster is never moved by this method; chosen is not cleared anywhere.
			if (cluster.chosen){
				return;
			}
			
			Cluster next = (Cluster) cluster.getNext();
			Cluster prev = (Cluster) cluster.getPrev();
			double priority = cluster.getPriority(globaltime);
			// Higher priority moves toward the head, away from the tail where victims are taken;
			// the head-ward walk ignores chosen flags, the tail-ward walk stops at a chosen
			// neighbour.
			if (prev != null && priority > prev.getPriority(globaltime)) {
				while (true) {
					if (prev == null || priority <= prev.getPriority(globaltime)) {
						break;
					}
					clusters.remove(cluster);
					clusters.insertBefore(prev, cluster);
					prev = (Cluster) cluster.getPrev();
				}
			}else if (next != null && priority < next.getPriority(globaltime)){
				while (true) {
					if (next == null || next.chosen
							|| priority >= next.getPriority(globaltime)) {
						break;
					}
					clusters.remove(next);
					clusters.insertBefore(cluster, next);
				 next = (Cluster) cluster.getNext();
				}			
			}
				
		}

		public void removeFrame(CFDCFrame frame) {
			Cluster cluster = clusterNoToCluster.get(frame.getClusterNo());
			cluster.remove(frame);
			// Restamping makes the cluster's age term small, which raises its priority after a
			// hit.
			cluster.ts = globaltime;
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
			System.out.format("frames: %s, clusters: %s %n", frameCnt,
					clusters.size());			
		}
	}

	private static class Cluster extends NodeImpl {
		private long ts;

		private int clusterNo;

		/**
		 * Kept equal to 1 plus the absolute page gaps between adjacent frames in cFrames.
		 */
		private long sum = 0;

		private DoublyLinkedList cFrames;
		private boolean chosen = false;

		public Cluster(int clusterNo, long globaltime) {
			cFrames = new DoublyLinkedList();
			this.clusterNo = clusterNo;
			this.ts = globaltime;
		}

		void add(CFDCFrame frame) { // add to the head of
														// cFrames
			cFrames.addFirst(frame);
			if (cFrames.size() == 1) {
				this.sum = 1;
			} else {
				this.sum += Math.abs(frame.getPageNo()
						- ((CFDCFrame) frame.getNext()).getPageNo());
			}
		}

		void remove(CFDCFrame frame) {
			// At most one frame remains after removal, so no gaps are left and sum returns to its
			// base of 1.
			if (cFrames.size() <= 2) {
				this.sum = 1;
			} else if (frame == cFrames.peekLast()) {
				this.sum -= Math.abs(frame.getPageNo()
						- ((CFDCFrame) frame.getPrev()).getPageNo());

			} else if (frame == cFrames.peekFirst()) {
				this.sum -= Math.abs(frame.getPageNo()
						- ((CFDCFrame) frame.getNext()).getPageNo());

			} else {
				this.sum -= Math.abs(frame.getPageNo()
						- ((CFDCFrame) frame.getNext()).getPageNo());
				this.sum -= Math.abs(frame.getPageNo()
						- ((CFDCFrame) frame.getPrev()).getPageNo());
				this.sum += Math.abs(((CFDCFrame) frame.getPrev()).getPageNo()
						- ((CFDCFrame) frame.getNext()).getPageNo());
			}
			cFrames.remove(frame);
		}

		double getPriority(long globaltime) {		
			// Example: sum 21, three frames, age 2 gives 21 / (9 * 2), about 1.17; the int size
			// product widens to long when multiplied by the age.
			return (double) this.sum / (cFrames.size() * cFrames.size() * (globaltime - this.ts));
		}

		int size() {
			return cFrames.size();
		}

		CFDCFrame getVictim() {
			CFDCFrame victim = null;
			if (cFrames.size() > 0) {
				// The tail holds the earliest-added frame; fixed frames are skipped toward the
				// head.
				victim = (CFDCFrame) cFrames.peekLast();
				while (victim != null && victim.isFixed()) {
					victim = (CFDCFrame) victim.getPrev();
				}
				return victim;
			} else {
				return victim;
			}
		}

	}

	@Override
	public List<? extends Frame> getFrames() {
		// Returns the list built in the constructor holding every pool frame, whichever region it
		// currently sits in.
		return frames;
	}

}
