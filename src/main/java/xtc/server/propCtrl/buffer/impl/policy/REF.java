/*
 * Splits the pool into an LRU part and a victim window, and evicts pages grouped by block number.
 * When the victim-page list is empty, refill picks the blocks with the most pages in the window
 * and moves those pages into it. Victims then come from victim pages, else from the window tail,
 * else from the LRU tail. Every move into the LRU part is paired with compensate, which pushes the
 * LRU tail out, so the LRU part keeps its initial size. Each frame's list field names the list
 * holding it, which fix uses to unlink it.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.util.DoublyLinkedList;
import xtc.server.util.DoublyLinkedList.Node;

public final class REF extends AbstractPolicy
{
    static final class REFFrame extends Frame implements Node
    {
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

        /**
         * Identity of the list that currently holds the frame: lru, vw or vb.vp.
         */
        private Object list;

        int getBlockNo(int blockSize)
        {
            // Example: blockSize 4 puts pages 8 to 11 in block 2.
            return getPageNo() / blockSize;
        }
    }

    protected class VictimBlocks
    {
        int maxBlockCnt;

        /**
         * Maps a block number to the count of that block's pages now in vp; a key being present
         * marks the block as a victim block.
         */
        Map<Integer, Integer> pageCounts;

        DoublyLinkedList vp;

        VictimBlocks(int maxBlkCnt)
        {
            maxBlockCnt = maxBlkCnt;
            pageCounts = new HashMap<Integer, Integer>(maxBlkCnt);
            vp = new DoublyLinkedList();
        }

        void refill()
        {
            if (!pageCounts.isEmpty() || vp.size() > 0)
                Logger.getLogger(getClass()).warn("refilling non-empty VictimBlocks");

            // Counts pages per block over the whole victim window.
            Map<Integer, Integer> pageCnts = new HashMap<Integer, Integer>();

            REFFrame f = (REFFrame) vw.peekLast();

            while (f != null)
            {
                int blockNo = f.getBlockNo(blockSize);
                if (pageCnts.get(blockNo) == null)
                {
                    pageCnts.put(blockNo, 1);
                }
                else
                {
                    pageCnts.put(blockNo, pageCnts.get(blockNo).intValue() + 1);
                }
                f = (REFFrame) f.getPrev();
            }

            List<Map.Entry<Integer, Integer>> entryList = new LinkedList<Map.Entry<Integer, Integer>>(
                    pageCnts.entrySet());

            Comparator<Map.Entry<Integer, Integer>> c = new Comparator<Map.Entry<Integer, Integer>>() {
                @Override
                public int compare(Map.Entry<Integer, Integer> o1,
                        Map.Entry<Integer, Integer> o2)
                {
                    return (o1).getValue().compareTo(o2.getValue());
                }
            };

            // add 'maxBlkCnt' new victimBlocks to VictimBlocks.pageCounts
            for (int i = 0; i < maxBlockCnt && entryList.size() != 0; i++)
            {
                // Each round takes the block with the largest count; ties resolve by the iteration
                // order copied from the map.
                Map.Entry<Integer, Integer> max = Collections.max(entryList, c);
                // The count starts at 0 and add raises it for each page moved.
                pageCounts.put(max.getKey(), 0);
                entryList.remove(max);
            }

            // move the pages of the victim blocks from the victim window to the victim pages
            Node n = vw.peekLast();
            while (n != null)
            {
                // The predecessor is saved before remove relinks n. Walking from the tail and
                // adding at the head of vp keeps window order, so the oldest window page ends at
                // the vp tail.
                Node prev = n.getPrev();
                if (check((REFFrame) n))
                {
                    vw.remove(n);
                    add((REFFrame) n);
                    ((REFFrame) n).list = vb.vp;
                }
                n = prev;
            }
        }

        void remove(REFFrame frame)
        {
            // Expects the frame's block to be a victim block; the entry is dropped when its last
            // page leaves, which ends that block's victim status.
            Integer pageCount = pageCounts.get(frame.getBlockNo(blockSize));

            vp.remove(frame);
            if (pageCount.intValue() > 1)
                pageCounts.put(frame.getBlockNo(blockSize), pageCount - 1);
            else
                pageCounts.remove(frame.getBlockNo(blockSize));
        }

        boolean check(REFFrame frame)
        {
            // Frames without a page never belong to a victim block.
            if (frame.getPageID() == null)
                return false;
            if (pageCounts.get(frame.getBlockNo(blockSize)) != null)
                return true;
            else
                return false;
        }

        void add(REFFrame frame)
        {
            Integer pageCount = pageCounts.get(frame.getBlockNo(blockSize));
            pageCounts.put(frame.getBlockNo(blockSize), pageCount + 1);
            vp.addFirst(frame);
        }
    }

    VictimBlocks vb;

    DoublyLinkedList lru;

    DoublyLinkedList vw;

    List<REFFrame> frames;

    /**
     * Counts down the first poolSize calls of getVictim, which take frames from the window tail
     * without searching.
     */
    int freeFrames;

    int blockSize;

    public REF(final int poolSize, double win, int vbSize, int blockSize)
    {
        vb = new VictimBlocks(vbSize);
        frames = new LinkedList<REFFrame>();
        lru = new DoublyLinkedList();
        vw = new DoublyLinkedList();

        // Example: poolSize 8 and win 0.75 give winSize 6, so 2 frames start in lru and 6 in vw.
        final int winSize = (int) (poolSize * win);

        for (int i = 0; i < poolSize; i++)
        {
            final REFFrame refFrame = new REFFrame();
            if (i < (poolSize - winSize))
            {
                refFrame.list = lru;
                lru.addLast(refFrame);
            }
            else
            {
                refFrame.list = vw;
                vw.addLast(refFrame);
            }

            frames.add(refFrame);
        }

        this.blockSize = blockSize;

        freeFrames = poolSize;
    }

    @Override
    public List<? extends Frame> getFrames()
    {
        return frames;
    }

    @Override
    public Frame getVictim()
    {
        REFFrame victim = null;

        if (freeFrames > 0)
        {
            // Free phase: the window tail moves to the lru head and the lru tail drops to the
            // window head, leaving both list sizes unchanged.
            victim = (REFFrame) vw.peekLast();
            vw.remove(victim);
            victim.list = lru;
            lru.addFirst(victim);

            REFFrame lruFrame = (REFFrame) lru.peekLast();
            lru.remove(lruFrame);
            lruFrame.list = vw;
            vw.addFirst(lruFrame);

            freeFrames--;
            return victim;
        }

        // Refill only when vp is exhausted, so the selected blocks are drained before new ones are
        // chosen.
        if (vb.vp.size() == 0)
        {
            vb.refill();
        }

        // get Victim from Victim Pages
        REFFrame f = (REFFrame) vb.vp.peekLast();
        while (f != null)
        {
            if (!f.isFixed())
            {
                victim = f;
                break;
            }
            f = (REFFrame) f.getPrev();
        }

        if (victim != null)
        {
            vb.remove(victim);
            victim.list = lru;
            lru.addFirst(victim);
            compensate();
            return victim;
        }

        // get Victim from Victim Window
        f = (REFFrame) vw.peekLast();
        while (f != null)
        {
            if (!f.isFixed())
            {
                victim = f;
                break;
            }
            f = (REFFrame) f.getPrev();
        }

        if (victim != null)
        {
            vw.remove(victim);
            victim.list = lru;
            lru.addFirst(victim);
            compensate();
            return victim;
        }

        // Make Victim from LRU
        f = (REFFrame) lru.peekLast();
        // Last resort: an unfixed lru frame is reused in place and touched, with no compensate
        // because no list changes size.
        while (f != null)
        {
            if (!f.isFixed())
            {
                victim = f;
                lru.touch(victim);
                return victim;
            }
            f = (REFFrame) f.getPrev();
        }

        // Reached only when every frame is fixed.
        return null;
    }

    @Override
    public void fix(final Frame frame)
    {
        REFFrame refFrame = (REFFrame) frame;

        refFrame.fix();

        // A frame already in lru only changes position; from vw or vp it moves into lru, and
        // compensate restores the lru size.
        if (refFrame.list == lru)
        {
            lru.touch(refFrame);
        }
        else
        {
            if (refFrame.list == vw)
            {
                vw.remove(refFrame);
            }
            else
            // refFrame.list == vb.vp
            {
                vb.remove(refFrame);
            }

            refFrame.list = lru;
            lru.addFirst(refFrame);
            compensate();
        }
    }

    private void compensate()
    {
        REFFrame lruFrame = (REFFrame) lru.peekLast();
        lru.remove(lruFrame);

        // The displaced frame joins vp if its block is a victim block, otherwise the window head.
        if (vb.check(lruFrame))
        {
            vb.add(lruFrame);
            lruFrame.list = vb.vp;
        }
        else
        {
            vw.addFirst(lruFrame);
            lruFrame.list = vw;
        }
    }
}
