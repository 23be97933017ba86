/*
 * Clean-first LRU eviction with the window split into separate clean and dirty LRU lists, besides
 * a normal LRU list for the rest of the pool. A frame's window list is decided by its dirty flag
 * when it is demoted from normal's tail; frames created at start go to clean. Victims are the
 * oldest unfixed clean frame, then the oldest unfixed dirty frame, then the oldest unfixed normal
 * frame. Promoting a window frame into normal, by eviction or fix, demotes normal's tail, so the
 * window stays at window frames.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.util.DoublyLinkedList;

public final class CFLRU7 extends AbstractPolicy {
	
	protected int window;
	
	DoublyLinkedList normal;
	DoublyLinkedList clean;
	DoublyLinkedList dirty;
	private LinkedList<Frame> frames;
	
	static final class CFLRUFrame extends Frame implements DoublyLinkedList.Node {
		/**
		 * Holds whichever of normal, clean or dirty contains the frame, compared by identity.
		 */
		DoublyLinkedList list;
		private DoublyLinkedList.Node prev;
		private DoublyLinkedList.Node next;
		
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
	
	public CFLRU7(int poolSize, double win) {
		Logger.getLogger(getClass()).info(String.format("buffersize: %s, window: %f%n", 
						poolSize, win));
		window = (int) (win * poolSize);
		frames = new LinkedList<Frame>();
		clean = new DoublyLinkedList();
		for (int i = 0; i < window; i++){
			CFLRUFrame frame = new CFLRUFrame();
			frame.list = clean;
			clean.addFirst(frame);
			frames.add(frame);
		}
		normal = new DoublyLinkedList();
		for (int i = 0; i < poolSize-window; i++) {
			CFLRUFrame frame = new CFLRUFrame();
			frame.list = normal;
			normal.addFirst(frame);
			frames.add(frame);
		}
		dirty = new DoublyLinkedList();
	}
	
	@Override
	public Frame getVictim() {
		CFLRUFrame victim = null; 
		//get the first unfixed page in the clean list
		if(clean.size()>0){
			for(CFLRUFrame frame = (CFLRUFrame) clean.peekLast(); frame != null; 
				frame = (CFLRUFrame) frame.getPrev()){
				// Frames in the clean list are not rechecked for dirtiness; the list chosen at
				// demotion decides.
				if (!frame.isFixed()) {
					victim = frame;
					break;
				}
			}
		}
		if (victim == null && dirty.size() > 0)
			for (CFLRUFrame frame = (CFLRUFrame) dirty.peekLast(); frame != null; 
					frame = (CFLRUFrame) frame.getPrev()) {
					if (!frame.isFixed()) {
						victim = frame;
						break;
					}
				}
		
		if(victim != null){
			victim.list.remove(victim);
			victim.list = normal;
			normal.addFirst(victim);			
			CFLRUFrame normalLru = (CFLRUFrame) normal.peekLast();
			normal.remove(normalLru);
			// The demoted frame's dirty flag at this moment picks clean or dirty.
			if (!normalLru.isDirty()) {
				normalLru.list = clean;
				clean.addFirst(normalLru);
			} else {
				normalLru.list = dirty;
				dirty.addFirst(normalLru);
			}
			return victim;
		}
		// Reached when no window frame is unfixed; the normal victim moves to the head, or null is
		// returned if all frames are fixed.
		if(normal.size() > 0){
			for(CFLRUFrame frame = (CFLRUFrame) normal.peekLast(); frame != null; 
				frame = (CFLRUFrame) frame.getPrev()) {
				if (!frame.isFixed()) {
					victim = frame;
					normal.touch(victim);
					return victim;
				}
			}
			return victim;
		}
		return victim;
	}

	@Override
	public synchronized void fix(Frame bufferFrame) {
		bufferFrame.fix();
		CFLRUFrame frame = (CFLRUFrame) bufferFrame;
		// A hit on a normal frame only refreshes its recency.
		if (frame.list == normal) normal.touch(frame);
		else{
			//remove the frame from its current list
			frame.list.remove(frame);
			//add it to normal
			frame.list = normal;
			normal.addFirst(frame);
			
			//bottom normal to the clean or dirty list
			CFLRUFrame normalLru = (CFLRUFrame) normal.peekLast();
			normal.remove(normalLru);
			if (!normalLru.isDirty()) {
				normalLru.list = clean;
				clean.addFirst(normalLru);
			} else {
				normalLru.list = dirty;
				dirty.addFirst(normalLru);
			}
		}
	}

	@Override
	public List<? extends Frame> getFrames() {
		return frames;
	}

	
}
