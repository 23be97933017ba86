/*
 * Buffer frame replacement that keeps each frame in one of three places: a free list filled at
 * construction, a cold list lc, or a hot list lh. getVictim hands out free frames first, then
 * evicts from lc while it holds more than minLC frames, and otherwise from lh, giving referenced
 * frames a second chance during the tail scan. Whatever it returns is put at the head of lc. fix
 * promotes a frame from lc to the head of lh, or touches it in lh. fcc and fch cache a clean frame
 * per list so eviction can skip the scan.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.util.DoublyLinkedList;

//Adapted LRU, split in 3 lists!!
public final class ADLRU3 extends AbstractPolicy {

    DoublyLinkedList lh, lc;    
    /**
     * Cached clean frame of lh, taken as the next lh victim unless it is fixed; null means the
     * tail scan is used.
     */
    ADLRUFrame fch;
    /**
     * Cached clean frame of lc; after each use, findPrevFC moves it toward the head.
     */
    ADLRUFrame fcc;
    int minLC;
    LinkedList<ADLRUFrame> frames;
    LinkedList<ADLRUFrame> freeFrames;
    
    final class ADLRUFrame extends Frame implements DoublyLinkedList.Node {
        
        int id;
        /**
         * Second-chance bit: fix sets it, and a scan that passes over the frame clears it instead
         * of evicting.
         */
        boolean refered;
        /**
         * The list now holding the frame (lc or lh), or null while it is free or just evicted; fix
         * and getVictim branch on it.
         */
        DoublyLinkedList list;
        
        ADLRUFrame(int id) {
            this.id = id;
        }

        /**
         * A frame turning dirty tells the policy, so a cached clean pointer to it is dropped.
         */
        public synchronized void setModified(boolean dirty) {
            super.setModified(dirty); 
            if(dirty==true) {
                ADLRU3.this.pageUpdated(this);
            }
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
    
      
    public ADLRU3(int bufferSize, double minLC) {
        Logger.getLogger(getClass()).info(String.format("buffersize: %s, minLC: %f%n", bufferSize, minLC));
        
        // Truncated share of the pool, e.g. bufferSize 100 and minLC 0.25 give 25, so lc loses
        // frames only while it holds 26 or more.
        this.minLC = (int) (minLC*bufferSize);
        DoublyLinkedList lh = this.lh = new DoublyLinkedList();
        DoublyLinkedList lc = this.lc = new DoublyLinkedList();
        LinkedList<ADLRUFrame> frames = this.frames = new LinkedList<ADLRUFrame>();
        LinkedList<ADLRUFrame> freeFrames = this.freeFrames = new LinkedList<ADLRUFrame>();
        for(int i=0; i<bufferSize; ++i) {
            ADLRUFrame frame = new ADLRUFrame(i);
            frames.add(frame);
            freeFrames.add(frame);
        }
      
    }

    @Override
    public List<? extends Frame> getFrames() {
        return frames;
    }
    
    
    @Override
    public Frame getVictim() {
        ADLRUFrame victim=null;
        // A free frame has list null and so falls through to the lc insertion below.
        if(freeFrames.size() > 0) {
            victim = freeFrames.removeFirst();
        }
        else {
            // Evict from lc while it is above its minimum, else from lh. A cached clean frame is
            // taken directly unless it is fixed; otherwise the list is scanned from the tail.
            if (lc.size()>minLC) {
               if(fcc==null) {
                   for(ADLRUFrame frame = (ADLRUFrame) lc.peekLast();frame!=null;) {
                       // The predecessor is read before touch, so the walk goes on from the
                       // frame's original neighbour wherever touch leaves it.
                       DoublyLinkedList.Node prev = frame.getPrev();
                       if(frame.isFixed()==false) {
                           if(frame.refered==false){//no FC
                             victim = frame;
                             removeNodeFrom(victim, lc);
                             break;
                          }
                          else {
                            // A referenced, unfixed frame is spared once: it is touched and its
                            // bit cleared, so a later scan can take it.
                            lc.touch(frame);
                            frame.refered=false;
                          }
                       }
                       frame = (ADLRUFrame) prev;
                   }
               }
               else {
                 victim = fcc;
                 // The next clean candidate is found while the victim is still linked, since its
                 // prev pointer is the starting point.
                 fcc = findPrevFC(fcc, lc);
                 removeNodeFrom(victim, lc);
               }
            }
            else {
                if(fch==null || fch.isFixed()) {
                   for(ADLRUFrame frame = (ADLRUFrame) lh.peekLast();frame!=null;) {
                       DoublyLinkedList.Node prev = frame.getPrev();
                       if(frame.isFixed()==false) {
                           if(frame.refered==false){//no FC
                             victim = frame;
                             removeNodeFrom(victim, lh);
                             break;
                           }
                           else {
                              lh.touch(frame);
                              frame.refered=false;
                           }
                       }
                       frame = (ADLRUFrame) prev;
                   }
                }
                else {
                 victim = fch;
                 fch = findPrevFC(fch, lh);
                 removeNodeFrom(victim, lh);
                }
            }
        }
        // Every path that yields a victim leaves list null, so each victim, even one evicted from
        // lh, is re-inserted at the head of lc.
        if (victim!=null && victim.list == null) {
            // for simplification of implementation first fetched pages goes to LC, otherwise to LH
            victim.list = lc;
            lc.addFirst(victim);
            //update fchot and fcold if necessary
            if (fcc==null && victim.isDirty()==false) {
                fcc = victim;
            }
        }
        
        // Reached when no frame is free and each scanned frame was fixed or referenced.
        if(victim == null) System.err.println("panic! no free frames");
        // Invariant: each frame sits in exactly one of lc, lh and the free list.
        assert lc.size()+lh.size()+freeFrames.size() == frames.size() : String.format("invalid size lc: %s, lh: %s", lc.size(),lh.size() );        
        return victim;
    }

    private void removeNodeFrom(ADLRUFrame node, DoublyLinkedList l) {
        l.remove(node);
        node.list = null;
    }

    /**
     * Walks from fc toward the head of l and returns the first clean frame, or null when none lies
     * before fc.
     */
    private ADLRUFrame findPrevFC(ADLRUFrame fc, DoublyLinkedList l) {
        DoublyLinkedList.Node frame = fc.getPrev();
        while(frame!=null) {
            if(((ADLRUFrame) frame).isDirty()== false) 
                return (ADLRUFrame) frame;
            frame = frame.getPrev();
        }
        return null;
    }

    @Override
    public void fix(Frame bufferFrame) {
        bufferFrame.fix();
        ADLRUFrame frame = (ADLRUFrame) bufferFrame;
        // A frame fixed without passing through getVictim leaves the free list for lc first, and
        // is then promoted like any lc frame.
        if(frame.list == null) {
            freeFrames.remove(frame);
            frame.list = lc;
            lc.addFirst(frame);
            if(fcc==null && frame.isDirty()==false) fcc = frame;
        }
        if(frame.list == lh) {
            // The cache is moved on before touch changes the frame's position.
            if(frame == fch) {
                fch = findPrevFC(fch, lh);
            }
            lh.touch(frame);
        }
        else {
            // Any frame not in lh is in lc here, including one just added above; it moves to the
            // head of lh.
            assert frame.list == lc : "wrong assumption";
            if(fcc == frame) {
                fcc = findPrevFC(fcc, lc);
             }
            removeNodeFrom(frame, lc);
            frame.list = lh;
            lh.addFirst(frame);
            if (fch == null && frame.isDirty()==false) {
                fch = frame;
            }        
        }
        frame.refered= true;
        assert lc.size()+lh.size()+freeFrames.size() == frames.size() : "invalid size";        
    }
    
    /**
     * Called from setModified(true): dropping the cache leaves the next getVictim to scan.
     */
    public void pageUpdated(Frame bufferFrame) {
        //update Fch and Fcc
        if (bufferFrame == fch) {
            fch=null;
        }
        else if (bufferFrame == fcc) {
            fcc=null;           
        }
    }
 

}
