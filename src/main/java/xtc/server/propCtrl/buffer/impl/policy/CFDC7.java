/*
 * Chooses replacement victims for a fixed pool of frames split into an LRU-ordered normal list and
 * a priority region made of a clean list and a cluster area for dirty frames. Victims come from
 * the clean tail, otherwise from the cluster area, and only when neither yields an unfixed frame
 * from the normal tail. Each time a priority frame enters the normal list, normal's tail is
 * demoted to clean or dirty by its dirty flag, so region sizes stay as built. Dirty frames are
 * grouped by page number divided by the cluster size, and victims are drawn from the tail of the
 * cluster list, where lower-priority clusters drift.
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

public final class CFDC7 extends AbstractPolicy {

	/**
	 * Static, so each constructor call overwrites it for every instance, and getClusterNo uses the
	 * last value set.
	 */
	private static int clusterSize = 32;
	

	/**
	 * Stored in CFDCFrame.list to name the structure holding the frame; fix and getVictim branch
	 * on it to pick the right removal.
	 */
	private static final byte NORMAL = 0, CLEAN = 1, DIRTY = 2;

	/**
	 * Frame count of the priority region; poolSize 1000 with win 0.25 gives 250.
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
			// Integer division groups consecutive pages; with clusterSize 32, page 70 falls in
			// cluster 2.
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

	public CFDC7(int poolSize, double win, int clusterSize) {
		Logger.getLogger(this.getClass()).info(
				String.format("buffersize: %s, window: %f, maxClusterSize: %s%n",
						poolSize, win, clusterSize));

		this.window = (int) (win * poolSize);


		this.clusterSize = clusterSize;


		frames = new LinkedList<Frame>();

		clean = new DoublyLinkedList();
		// Priority-region frames all start clean; the dirty area starts empty.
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

		dirty = new ClusterArea();
	}

	@Override
	public Frame getVictim() {
		CFDCFrame victim = null;
		// The cluster area is consulted only when clean is empty; a clean list holding only fixed
		// frames leaves victim null and selection falls through to normal.
		if (clean.size() > 0) {
			victim = (CFDCFrame)  clean.peekLast();
			while (victim != null && victim.isFixed()) {
				victim = (CFDCFrame) victim.getPrev();
			}
		}else if (dirty.getSize() > 0) {
			victim = dirty.getVictim();
		}

		if (victim != null) {
			if (victim.list == CLEAN) {
				clean.remove(victim);
			} else {
				dirty.removeFrame(victim);
			}
			// The victim goes to normal's head and normal's tail is pushed into the priority
			// region, keeping both region sizes constant.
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
		} else {
			// Fallback: least recently used unfixed normal frame, touched so it becomes most
			// recent.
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
		// normal's tail as getVictim does.
		if (frame.list == NORMAL) {
			normal.touch(frame);
		} else {
			// remove from index
			if (frame.list == CLEAN) {
				clean.remove(frame);
			} else {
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
				// Walks clusters from tail toward head and takes the first one with an unfixed
				// frame, marking it chosen so later reordering in addFrame stops before it.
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

			cluster = clusterNoToCluster.get(frame.getClusterNo());
			// new cluster
			if (cluster == null) {
				cluster = new Cluster(frame.getClusterNo());
				clusters.addFirst(cluster);
				clusterNoToCluster.put(frame.getClusterNo(), cluster);
			}
			// add stamps ts with globaltime before the increment, so the cluster's age term is 1
			// right after this call.
			cluster.add(frame, globaltime);
			globaltime++;
			frameCnt++;

			Cluster next = (Cluster) cluster.getNext();
			// Moves the cluster toward the tail while its tail-side neighbour has higher priority,
			// stopping at a chosen neighbour; reinserting next before cluster swaps the two.
			while (true) {
				if (next == null || next.chosen
						|| cluster.getPriority(globaltime) >= next.getPriority(globaltime)) {
					break;
				}
				clusters.remove(next);
				clusters.insertBefore(cluster, next);
			 next = (Cluster) cluster.getNext();
			}
		}

		public void removeFrame(CFDCFrame frame) {
			Cluster cluster = clusterNoToCluster.get(frame.getClusterNo());
			// sum and n are left unchanged; an emptied cluster leaves both list and map, so its
			// number later starts a fresh cluster.
			if (cluster != null) {
				cluster.remove(frame);
				if (cluster.size() == 0) {
					clusters.remove(cluster);
					clusterNoToCluster.remove(cluster.clusterNo);
				}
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

		private long sum = 0;

		private int n = 0;

		private DoublyLinkedList cFrames;
		private boolean chosen = false;

		public Cluster(int clusterNo) {
			cFrames = new DoublyLinkedList();
			this.clusterNo = clusterNo;
		}

		void add(CFDCFrame frame, long globaltime) { // add to the head of
														// cFrames
			cFrames.addFirst(frame);
			if (cFrames.size() == 1) {
				this.sum = 1;
			} else {
				// After addFirst, getNext is the former head; pages 64 then 70 give sum 1 + 6 = 7.
				this.sum += Math.abs(frame.getPageNo()
						- ((CFDCFrame) frame.getNext()).getPageNo());
			}
			n++;
			ts = globaltime;
		}

		void remove(CFDCFrame frame) {
			cFrames.remove(frame);
		}

		double getPriority(long globaltime) {	
			// Example: sum 7, n 2, age 1 gives 7 / (4 * 1) = 1.75; wider page gaps raise priority,
			// more adds and greater age lower it.
			return this.sum / ((double) this.n * this.n * (globaltime - this.ts));
		}

		int size() {
			return cFrames.size();
		}

		int getClusterNo() {
			return clusterNo;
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
		return frames;
	}

}
