/*
 * Chooses replacement frames by walking a recency list from its tail, passing over fixed frames
 * and giving dirty frames one extra pass before they may be evicted. All frames are created up
 * front and kept both in the recency list and in a plain list handed to callers. A per-frame cold
 * flag, set by getVictim and cleared by fix, is the only state the two methods share apart from
 * the list order.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.util.DoublyLinkedList;
import xtc.server.util.DoublyLinkedList.Node;

public final class LRUWSR extends AbstractPolicy
{

    static final class LRUWSRFrame extends Frame implements Node
    {
        /**
         * Set when a dirty frame has been passed over once; a dirty frame is eligible only while
         * this is true, and fix resets it.
         */
        boolean cold;

        @Override
        public Node getNext()
        {
            return next;
        }

        @Override
        public Node getPrev()
        {
            return prev;
        }

        @Override
        public void setNext(final Node next)
        {
            this.next = next;
        }

        @Override
        public void setPrev(final Node prev)
        {
            this.prev = prev;
        }

        private Node prev;
        private Node next;
    }

    DoublyLinkedList lru;
    LinkedList<LRUWSRFrame> frames;

    public LRUWSR(final int poolSize)
    {
        Logger.getLogger(getClass()).info(
                String.format("buffersize: %s%n", Integer.valueOf(poolSize)));
        lru = new DoublyLinkedList();
        frames = new LinkedList<LRUWSRFrame>();
        for (int i = 0; i < poolSize; i++)
        {
            final LRUWSRFrame f = new LRUWSRFrame();
            lru.addLast(f);
            frames.add(f);
        }

    }

    @Override
    public Frame getVictim()
    {
        LRUWSRFrame victim = (LRUWSRFrame) lru.peekLast();
        int fixed = 0;
        // The walk starts at the lru tail and ends with null once fixed reaches the pool size.
        // fixed counts the fixed frames met since the last dirty frame was marked cold. Example:
        // tail frame A (dirty, not cold) followed by B (clean, unfixed): A is marked cold and
        // touched, then B is returned.
        while (fixed < frames.size())
        {
            if (victim.isFixed())
            {
                fixed++;
            }
            else if (victim.isDirty() && !victim.cold)
            {
                // give dirty pages a second chance before replacing them
                victim.cold = true;
                fixed = 0;
            }
            else
            {
                break;
            }
            // The predecessor is read before touch, since touch may relink the node.
            Node prev = victim.getPrev();
            lru.touch(victim);
            victim = (LRUWSRFrame) prev;
        }
        if (fixed == frames.size())
        {
            System.err.println("panic all frames fixed");
            return null;
        }
        else
        {
            // The chosen frame goes through touch like the frames passed over.
            lru.touch(victim);
        }
        return victim;
    }

    @Override
    public void fix(final Frame bufferFrame)
    {
        bufferFrame.fix();
        ((LRUWSRFrame) bufferFrame).cold = false;
    }

    @Override
    public List<? extends Frame> getFrames()
    {
        return frames;
    }
}
