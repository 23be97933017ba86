/*
 * Picks buffer frames to evict with a clean list and a dirty area grouped into page clusters as
 * the priority region, and an LRU-K list, set up from Config, as the normal region. Eviction takes
 * the unfixed frame nearest the clean tail if clean has frames, otherwise one from the
 * lowest-priority dirty cluster, and leaves the choice to the LRU-K list when that yields nothing.
 * A frame leaving the priority region enters the LRU-K list, and the frame polled from that list
 * drops into clean or dirty by its dirty flag.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.util.Config;
import xtc.server.util.DoublyLinkedList;
import xtc.server.util.DoublyLinkedList.Node;
import xtc.server.util.DoublyLinkedList.NodeImpl;

/**
 * ***********************************************************************
 * Implementation of CFDC 1.2 CFDC with LRU-k as the global list
 * 
 * Properties of LRUk must be set to run
 * 
 ************************************************************************ 
 */
public final class CFDC12 extends AbstractPolicy {

	/**
	 * Shared by every instance and reset by each constructor; getClusterNo divides the page number
	 * by it.
	 */
	private static int clusterSize = 32;
	private static final byte NORMAL = 0;
	private static final byte CLEAN = 1;
	private static final byte DIRTY = 2;
	/**
	 * Frames given to the clean list at start, (int) (win * poolSize); the LRU-K list is sized for
	 * the remaining frames.
	 */
	protected int window;

	LRU_K normal;
	DoublyLinkedList clean;
	ClusterArea dirty;
	private LinkedList<Frame> frames;

	static final class LRU_K extends LRUk2 {

		public LRU_K(int poolSize, int k, long CRP, int ripFactor) {
			super(poolSize, k, CRP, ripFactor, false);
		}
	}

	/**
	 * Extends the LRU-K frame so one object can live in the LRU-K list and, through its own prev
	 * and next links, in the clean list or a cluster; list names the region that holds it.
	 */
	static final class CFDCFrame extends LRUk2.LRUkFrame implements Node {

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

	public CFDC12(int poolSize, double win, int clusterSize) {

		Logger.getLogger(this.getClass()).info(String.format("buffersize: %s, window: %f, maxClusterSize: %s%n", poolSize, win, clusterSize));
		window = (int) (win * poolSize);
		CFDC12.clusterSize = clusterSize;
		frames = new LinkedList<Frame>();

		clean = new DoublyLinkedList();
		for (int i = 0; i < window; i++) {
			CFDCFrame frame = new CFDCFrame();
			addToClean(frame);
			frames.add(frame);
		}

		int k = Config.getInteger(BufferProperties.LRUK_K);
		long CRP = Config.getLong(BufferProperties.LRUK_CRP);
		int ripFactor = Config.getInteger(BufferProperties.LRUK_RIP_FACTOR);

		normal = new LRU_K(poolSize - window, k, CRP, ripFactor);
		for (int i = 0; i < poolSize - window; i++) {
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
		normal.offer(frame);
	}

	/**
	 * Evicted frames enter normal through offerVictim; frames fixed out of the priority region use
	 * offer in addToNormal.
	 */
	private void addVictimToNormal(CFDCFrame frame) {
		frame.list = NORMAL;
		normal.offerVictim(frame);
	}

	private void addToDirty(CFDCFrame f) {
		f.list = DIRTY;
		dirty.addFrame(f);
	}

	/**
	 * Eviction path: dirty.removeVictim leaves the cluster's timestamp and order as they are.
	 */
	private void removePRVictim(CFDCFrame victim) {
		if (victim.list == CLEAN) {
			clean.remove(victim);
		} else {
			dirty.removeVictim(victim);
		}
	}

	/**
	 * A frame leaving normal lands in clean when not dirty, otherwise in its page cluster in the
	 * dirty area.
	 */
	private void addToPR(CFDCFrame f) {
		if (!f.isDirty()) {
			addToClean(f);
		} else {
			addToDirty(f);
		}
	}

	/**
	 * Fix path: dirty.removeFrame restamps the cluster and reorders it.
	 */
	private void removePR(CFDCFrame frame) {

		if (frame.list == CLEAN) {
			clean.remove(frame);
		} else {
			dirty.removeFrame(frame);
		}
	}

	@Override
	public Frame getVictim() {

		CFDCFrame victim = null;
		if (clean.size() > 0) {
			// Only unfixed frames qualify; with clean nonempty but all fixed, the dirty area is
			// skipped and the LRU-K list chooses.
			for (victim = (CFDCFrame) clean.peekLast(); victim != null && victim.isFixed(); victim = (CFDCFrame) victim.getPrev()) {
			}

		} else if (dirty.getSize() > 0) {
			victim = dirty.getVictim();
		}

		if (victim != null) {

			removePRVictim(victim);

			// The frame taken by poll refills the priority region in the victim's place before the
			// victim joins normal.
			CFDCFrame f = (CFDCFrame) normal.poll();
			addToPR(f);

			addVictimToNormal(victim);

			return victim;

		} else
			return normal.getVictim();

	}

	@Override
	public synchronized void fix(Frame bufferFrame) {

		CFDCFrame frame = (CFDCFrame) bufferFrame;

		// A normal frame is fixed through normal.fix; any other frame is fixed here, moved into
		// normal, and the frame normal gives up takes its place in the priority region.
		if (frame.list == NORMAL) {
			normal.fix(frame);
		} else {
			frame.fix();
			removePR(frame);
			addToNormal(frame);

			// move eviction victim to PR
			CFDCFrame f = (CFDCFrame) normal.poll();
			addToPR(f);
		}
	}

	/**
	 * Dirty frames grouped by cluster number, ordered with higher priority toward the head;
	 * globaltime counts added frames and ages clusters.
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
		 * Takes the first cluster from the tail with an unfixed frame and marks it chosen so later
		 * reordering leaves it in place.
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
			globaltime++;
			frameCnt++;

			maintainPriorityQueue(cluster);
		}

		private void maintainPriorityQueue(Cluster cluster) {

			// once chosen, priority cannot be changed
			if (cluster.chosen)
				return;

			Cluster next = (Cluster) cluster.getNext();
			Cluster prev = (Cluster) cluster.getPrev();

			// Every comparison in one call uses the same globaltime, so only sizes, spreads and
			// timestamps decide the order.
			double priority = cluster.getPriority(globaltime);

			// bubble up
			if (prev != null && priority > prev.getPriority(globaltime)) {
				while (prev != null && !(priority <= prev.getPriority(globaltime))) {
					clusters.remove(cluster);
					clusters.insertBefore(prev, cluster);
					prev = (Cluster) cluster.getPrev();
				}

			} else // bubble down
			if (next != null && priority < next.getPriority(globaltime)) {
				while (next != null && !next.chosen && !(priority >= next.getPriority(globaltime))) {
					clusters.remove(next);
					clusters.insertBefore(cluster, next);
					next = (Cluster) cluster.getNext();
				}
			}
		}

		public void removeFrame(CFDCFrame frame) {

			Cluster cluster = clusterNoToCluster.get(frame.getClusterNo());
			cluster.remove(frame);
			// The cluster's age drops to zero, so while it keeps frames its priority divides by
			// zero in double arithmetic, becomes positive infinity and bubbles to the head.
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
		 * While the cluster has frames, sum is 1 plus the page distances between neighbours:
		 * adding pages 64, 66, 65 gives 1, 3, 4.
		 */
		void add(CFDCFrame frame) {
			cFrames.addFirst(frame);
			if (cFrames.size() == 1)
				sum = 1;
			else
				sum += Math.abs(frame.getPageNo() - (((CFDCFrame) frame.getNext()).getPageNo()));
		}

		/**
		 * An end frame drops its one gap; a middle frame swaps its two gaps for the gap between
		 * its neighbours; two frames or fewer reset sum to 1.
		 */
		void remove(CFDCFrame frame) {

			if (cFrames.size() <= 2)
				sum = 1;
			else if (frame == cFrames.peekLast())
				sum -= Math.abs(frame.getPageNo() - (((CFDCFrame) frame.getPrev()).getPageNo()));
			else if (frame == cFrames.peekFirst())
				sum -= Math.abs(frame.getPageNo() - (((CFDCFrame) frame.getNext()).getPageNo()));
			else {
				sum -= Math.abs(frame.getPageNo() - (((CFDCFrame) frame.getNext()).getPageNo()));
				sum -= Math.abs(frame.getPageNo() - (((CFDCFrame) frame.getPrev()).getPageNo()));
				sum += Math.abs(((CFDCFrame) frame.getPrev()).getPageNo() - (((CFDCFrame) frame.getNext()).getPageNo()));
			}
			cFrames.remove(frame);
		}

		/**
		 * Sum over size squared times age: sum 4, three frames and age 2 give 4 / 18, about 0.22,
		 * so clusters not restamped for long sink toward the tail.
		 */
		double getPriority(long globaltime) {
			return (double) sum / (cFrames.size() * cFrames.size() * (globaltime - ts));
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
			} else
				return victim;
		}

	}

	/**
	 * Returns the constructor's list itself, clean frames first, not a copy.
	 */
	@Override
	public List<? extends Frame> getFrames() {
		return frames;
	}

}
