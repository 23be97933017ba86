/*
 * Clean-first LRU eviction: the pool is split into a normal LRU list and a window list of window
 * frames taken from normal's tail. A victim is the oldest unfixed clean frame in the window, then
 * any unfixed window frame, then the oldest unfixed normal frame. Taking a frame out of the
 * window, by eviction or by fix, moves it to normal's head and pushes normal's tail into the
 * window, so both lists keep their sizes.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.util.DoublyLinkedList;

public final class CFLRU0 extends AbstractPolicy {
	
	protected int window;
	
	DoublyLinkedList normal;
	DoublyLinkedList cleanf;
	private LinkedList<Frame> frames;
	
	static final class CFLRUFrame extends Frame implements DoublyLinkedList.Node {
		/**
		 * The list currently holding the frame, compared by identity against normal.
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
	
	public CFLRU0(int poolSize, double win) {
		Logger.getLogger(getClass()).info(String.format("buffersize: %s, window: %f%n", 
						poolSize, win));
		// For example, poolSize 16 and win 0.5 give 8 window frames, filled first, and 8 normal
		// frames.
		window = (int) (win * poolSize);
		frames = new LinkedList<Frame>();
		cleanf = new DoublyLinkedList();
		for (int i = 0; i < window; i++){
			CFLRUFrame frame = new CFLRUFrame();
			frame.list = cleanf;
			cleanf.addFirst(frame);
			frames.add(frame);
		}
		normal = new DoublyLinkedList();
		for (int i = 0; i < poolSize-window; i++) {
			CFLRUFrame frame = new CFLRUFrame();
			frame.list = normal;
			normal.addFirst(frame);
			frames.add(frame);
		}
	}
	
	@Override
	public Frame getVictim() {
		CFLRUFrame victim = null; 
		//get the first clean page in clean window
		if(cleanf.size()>0){
			for(CFLRUFrame frame = (CFLRUFrame) cleanf.peekLast(); frame != null; 
				frame = (CFLRUFrame) frame.getPrev()){
				// Dirty frames are skipped here, so with window tail-to-head A dirty, B clean, B
				// is chosen though A is older.
				if (!frame.isFixed() && !frame.isDirty()) {
					victim = frame;
					break;
				}
			}
		}
		// The second pass accepts dirty frames when no unfixed clean one exists.
		if (victim == null)
			for (CFLRUFrame frame = (CFLRUFrame) cleanf.peekLast(); frame != null; 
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
			normalLru.list = cleanf;
			cleanf.addFirst(normalLru);
			return victim;
		}
		// Reached when no window frame is unfixed; the chosen normal frame is moved to the head.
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
		if (frame.list == normal) normal.touch(frame);
		else{
			//remove the frame
			frame.list.remove(frame);
			frame.list = normal;
			normal.addFirst(frame);
			
			//bottom normal to clean_lru
			CFLRUFrame normalLru = (CFLRUFrame) normal.peekLast();
			normal.remove(normalLru);
			normalLru.list = cleanf;
			cleanf.addFirst(normalLru);
		}
	}

	@Override
	public List<? extends Frame> getFrames() {
		return frames;
	}

	
}
