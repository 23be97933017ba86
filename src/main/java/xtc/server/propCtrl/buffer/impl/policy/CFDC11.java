/*
 * Picks buffer frames to evict by splitting the pool into a normal list and a priority region. The
 * priority region is a clean list plus a dirty area that groups frames into page clusters.
 * Eviction takes the unfixed frame nearest the clean tail if clean has frames, otherwise one from
 * the lowest-priority dirty cluster, and falls back to the tail of normal when that yields
 * nothing. When a frame leaves the priority region, by eviction or by fix, it joins the head of
 * normal and normal's tail drops into clean or dirty by its dirty flag, so both regions keep their
 * sizes.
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
 * ***********************************************************************
 * Implementation of CFDC 1.1
 ************************************************************************ 
 */
public final class CFDC11 extends AbstractPolicy {

	/**
	 * Shared by every instance and overwritten by each constructor call; getClusterNo divides the
	 * page number by it, so with 32 pages 0 to 31 form cluster 0 and page 70 falls in cluster 2.
	 */
	private static int clusterSize = 32;
	/**
	 * Tags stored in CFDCFrame.list naming the structure that holds the frame; fix and getVictim
	 * branch on them.
	 */
	private static final byte NORMAL = 0;
	private static final byte CLEAN = 1;
	private static final byte DIRTY = 2;
	/**
	 * Frames given to the clean list at start, the pool size times win truncated: 1000 frames with
	 * win 0.25 give 250 clean and 750 normal frames.
	 */
	protected int window;

	DoublyLinkedList normal;
	DoublyLinkedList clean;
	ClusterArea dirty;
	/**
	 * Every frame the constructor creates, clean ones first, handed out as is by getFrames.
	 */
	private LinkedList<Frame> frames;

	/**
	 * A frame that links into one DoublyLinkedList at a time through its own prev and next fields.
	 */
	static final class CFDCFrame extends Frame implements Node {

		byte list;

		public int getClusterNo() {
			return getPageNo() / clusterSize;
		}

		private Node prev;
		private Node next;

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

	public CFDC11(int poolSize, double win, int clusterSize) {

		Logger.getLogger(this.getClass()).info(String.format("buffersize: %s, window: %f, maxClusterSize: %s%n", poolSize, win, clusterSize));
		window = (int) (win * poolSize);
		CFDC11.clusterSize = clusterSize;
		frames = new LinkedList<Frame>();

		clean = new DoublyLinkedList();
		for (int i = 0; i < window; i++) {
			CFDCFrame frame = new CFDCFrame();
			frame.list = CLEAN;
			clean.addFirst(frame);
			frames.add(frame);
		}

		normal = new DoublyLinkedList();
		for (int i = 0; i < poolSize - window; i++) {
			CFDCFrame frame = new CFDCFrame();
			frame.list = NORMAL;
			normal.addFirst(frame);
			frames.add(frame);
		}

		// The dirty area starts empty and fills only as dirty frames are demoted from the tail of
		// normal.
		dirty = new ClusterArea();
	}

	@Override
	public Frame getVictim() {

		CFDCFrame victim = null;
		// Walks from the clean tail toward the head past fixed frames; if every clean frame is
		// fixed the victim stays null and the dirty area is not tried.
		if (clean.size() > 0) {
			for (victim = (CFDCFrame) clean.peekLast(); victim != null && victim.isFixed(); victim = (CFDCFrame) victim.getPrev()) {
			}

		} else if (dirty.getSize() > 0) {
			victim = dirty.getVictim();
		}

		if (victim != null) {
			if (victim.list == CLEAN) {
				clean.remove(victim);
			} else {
				dirty.removeVictim(victim);
			}

			// The victim joins the head of normal and normal's old tail is demoted, so normal and
			// the priority region each keep their frame count.
			victim.list = NORMAL;
			normal.addFirst(victim);

			CFDCFrame f = (CFDCFrame) normal.peekLast();
			normal.remove(f);
			if (!f.isDirty()) {
				f.list = CLEAN;
				clean.addFirst(f);
			} else {
				f.list = DIRTY;
				dirty.addFrame(f);
			}

			return victim;

		} else if (normal.size() > 0) {
			// Last resort: the unfixed frame nearest the tail of normal, touched in normal before
			// it is returned, or null when every frame is fixed.
			for (victim = (CFDCFrame) normal.peekLast(); victim != null && victim.isFixed(); victim = (CFDCFrame) victim.getPrev()) {
			}
			if (victim != null) {
				normal.touch(victim);
			}
			return victim;
		} else
			return victim;

	}

	@Override
	public synchronized void fix(Frame bufferFrame) {
		bufferFrame.fix();
		CFDCFrame frame = (CFDCFrame) bufferFrame;

		// A normal frame is only touched; a clean or dirty frame is pulled out and swapped with
		// normal's tail, as getVictim does.
		if (frame.list == NORMAL) {
			normal.touch(frame);
		} else {
			if (frame.list == CLEAN) {
				clean.remove(frame);
			} else {
				// removeFrame, unlike removeVictim, restamps the cluster's time and reorders it.
				dirty.removeFrame(frame);
			}

			frame.list = NORMAL;
			normal.addFirst(frame);

			CFDCFrame f = (CFDCFrame) normal.peekLast();
			normal.remove(f);

			if (!f.isDirty()) {
				f.list = CLEAN;
				clean.addFirst(f);

			} else {
				f.list = DIRTY;
				dirty.addFrame(f);
			}
		}
	}

	/**
	 * Dirty frames grouped by cluster number, with clusters ordered so higher priority sits toward
	 * the head and victims come from the tail; globaltime counts frames added and is the clock for
	 * cluster ages.
	 */
	private static class ClusterArea {

		long globaltime;
		private DoublyLinkedList clusters;
		private Map<Integer, Cluster> clusterNoToCluster;
		private int frameCnt;

		ClusterArea() {
			globaltime = 0;
			clusters = new DoublyLinkedList();
			clusterNoToCluster = new HashMap<Integer, Cluster>();
		}

		int getSize() {
			return this.frameCnt;
		}

		/**
		 * Scans from the lowest-priority tail for the first cluster with an unfixed frame and
		 * marks it chosen, which freezes its place in the order.
		 */
		CFDCFrame getVictim() {
			CFDCFrame victim = null;
			if (clusters.size() > 0) {
				Cluster cluster = (Cluster) clusters.peekLast();
				while (cluster != null) {
					victim = cluster.getVictim();
					if (victim != null) {
						cluster.chosen = true;
						return victim;
					}
					cluster = (Cluster) cluster.getPrev();
				}
			}

			return victim;
		}

		void addFrame(CFDCFrame frame) {
			Cluster cluster = clusterNoToCluster.get(frame.getClusterNo());
			if (cluster == null) {
				cluster = new Cluster(frame.getClusterNo(), globaltime);
				clusters.addFirst(cluster);
				clusterNoToCluster.put(frame.getClusterNo(), cluster);
			}

			cluster.add(frame);
			// globaltime is raised before ranking, so a new cluster already has age one.
			globaltime++;
			frameCnt++;

			maintainPriorityQueue(cluster);
		}

		/**
		 * Moves the cluster toward the head while it outranks its predecessor, or else lets
		 * lower-ranked successors pass it one at a time; a chosen successor stops the downward
		 * walk.
		 */
		private void maintainPriorityQueue(Cluster cluster) {

			// once chosen, priority cannot be changed
			if (cluster.chosen) {
				return;
			}

			Cluster next = (Cluster) cluster.getNext();
			Cluster prev = (Cluster) cluster.getPrev();

			double priority = cluster.getPriority(globaltime, clusters.size());

			// bubble up
			if (prev != null && priority > prev.getPriority(globaltime, clusters.size())) {
				while (prev != null && !(priority <= prev.getPriority(globaltime, clusters.size()))) {
					clusters.remove(cluster);
					clusters.insertBefore(prev, cluster);
					prev = (Cluster) cluster.getPrev();
				}

			} else // bubble down
			if (next != null && priority < next.getPriority(globaltime, clusters.size())) {
				while (next != null && !next.chosen && !(priority >= next.getPriority(globaltime, clusters.size()))) {
					clusters.remove(next);
					clusters.insertBefore(cluster, next);
					next = (Cluster) cluster.getNext();
				}
			}
		}

		public void removeFrame(CFDCFrame frame) {
			Cluster cluster = clusterNoToCluster.get(frame.getClusterNo());
			cluster.remove(frame);
			// The cluster counts as just used; it is reordered only while the area still holds
			// dirty frames.
			cluster.ts = globaltime;
			if (cluster.size() == 0) {
				clusters.remove(cluster);
				clusterNoToCluster.remove(cluster.clusterNo);
			}
			frameCnt--;

			if (frameCnt > 0) {
				maintainPriorityQueue(cluster);
			}
		}

		/**
		 * No reordering here: getVictim marked this cluster chosen, and maintainPriorityQueue
		 * leaves chosen clusters in place.
		 */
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

	private static class Cluster extends NodeImpl {
		private long ts;
		private int clusterNo;
		private long sum = 0;
		private DoublyLinkedList cFrames = new DoublyLinkedList();
		private boolean chosen = false;

		public Cluster(int clusterNo, long globaltime) {
			this.clusterNo = clusterNo;
			this.ts = globaltime;
		}

		/**
		 * While the cluster has frames, sum is 1 plus the page distances between neighbours in
		 * cFrames: adding pages 64, 66, 65 gives 1, then 3, then 4.
		 */
		void add(CFDCFrame frame) {
			cFrames.addFirst(frame);
			if (cFrames.size() == 1) {
				sum = 1;
			} else {
				sum += Math.abs(frame.getPageNo() - (((CFDCFrame) frame.getNext()).getPageNo()));
			}
		}

		/**
		 * Keeps that rule before unlinking: an end frame drops its one gap, a middle frame drops
		 * two gaps and adds the gap between its neighbours. With 65, 66, 64 from head to tail,
		 * removing 66 gives 4 minus 1 minus 2 plus 1, which is 2.
		 */
		void remove(CFDCFrame frame) {

			if (cFrames.size() <= 2) {
				sum = 1;
			} else if (frame == cFrames.peekLast()) {
				sum -= Math.abs(frame.getPageNo() - (((CFDCFrame) frame.getPrev()).getPageNo()));
			} else if (frame == cFrames.peekFirst()) {
				sum -= Math.abs(frame.getPageNo() - (((CFDCFrame) frame.getNext()).getPageNo()));
			} else {
				sum -= Math.abs(frame.getPageNo() - (((CFDCFrame) frame.getNext()).getPageNo()));
				sum -= Math.abs(frame.getPageNo() - (((CFDCFrame) frame.getPrev()).getPageNo()));
				sum += Math.abs(((CFDCFrame) frame.getPrev()).getPageNo() - (((CFDCFrame) frame.getNext()).getPageNo()));
			}
			cFrames.remove(frame);
		}

		/**
		 * Sum 4, three frames, age 10 and 5 clusters give 4 / (9 + 2), about 0.36; more frames or
		 * more age lower the priority and move the cluster toward the tail.
		 */
		double getPriority(long globaltime, int clusterCnt) {
			return sum / (cFrames.size() * cFrames.size() + (double) (globaltime - ts) / clusterCnt);

		}

		int size() {
			return cFrames.size();
		}

		/**
		 * Returns the unfixed frame nearest the tail, the earliest added, or null when none is
		 * left.
		 */
		CFDCFrame getVictim() {

			CFDCFrame victim = null;

			if (cFrames.size() > 0) {

				for (victim = (CFDCFrame) cFrames.peekLast(); victim != null && victim.isFixed(); victim = (CFDCFrame) victim.getPrev()) {
				}

				return victim;
			} else {
				return victim;
			}
		}

	}

	/**
	 * Returns the constructor's list itself, not a copy.
	 */
	@Override
	public List<? extends Frame> getFrames() {
		return frames;
	}

}
