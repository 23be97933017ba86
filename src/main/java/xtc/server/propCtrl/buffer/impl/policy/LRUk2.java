/*
 * Selects replacement frames by the age of each page's k-th most recent reference, holding them in
 * a heap ordered by LRUkFrame.compareTo. fix advances a global counter, updates the page's
 * timestamp list in the shared hist map and repositions the frame in the heap through its stored
 * locator. getVictim pops frames in order, skipping fixed ones and ones referenced within the last
 * CRP ticks, then pushes all skipped frames back. The victim stays out of the heap until a later
 * fix reinserts it. Histories of evicted pages are kept for at most about RIP pages, dropping the
 * earliest evicted first.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import jdsl.core.api.Locator;
import jdsl.core.api.ObjectIterator;
import jdsl.core.api.PriorityQueue;
import jdsl.core.ref.ArrayHeap;
import jdsl.core.ref.ComparableComparator;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;

public class LRUk2 extends AbstractPolicy
{
    static class LRUkFrame extends Frame implements
            Comparable<LRUkFrame>
    {

        /**
         * Frames without a page order first, then frames whose page has no history, then by the
         * oldest entry of the history list. As a result, the page whose k-th most recent reference
         * lies furthest back is the heap minimum. Example with k=2: histories [0,9] and [4,7]
         * compare 0 < 4, so the page referenced only once comes first.
         */
        @Override
        public final int compareTo(final LRUkFrame o)
        {
            if (pageID == null && o.pageID == null)
            {
                return 0;
            }
            else if (pageID == null)
            {
                return -1;
            }
            else if (o.pageID == null)
            {
                return 1;
            }

            LinkedList<Long> h1 = hist.get(getPageNo());
            LinkedList<Long> h2 = hist.get(o.getPageNo());
            if (h1 == null && h2 == null)
            {
                return 0;
            }
            else if (h1 == null)
            {
                return -1;
            }
            else if (h2 == null)
            {
                return 1;
            }

            final long r1 = h1.peekFirst();
            final long r2 = h2.peekFirst();
            if (r1 == r2)
            {
                return 0;
            }
            else if (r1 < r2)
            {
                return -1;
            }
            else if (r1 > r2)
            {
                return 1;
            }
            else
            {
                if (last < o.last)
                    return -1;
                else if (last > o.last)
                    return 1;
                else
                    return 0;
            }
        }

        /**
         * Counter value at this frame's latest fix or offer; getVictim tests it against CRP.
         */
        long last;
        /**
         * Heap position returned by insert; null while the frame is outside the heap, which fix
         * uses to choose between insert and replaceKey.
         */
        Locator loc;
    }

    PriorityQueue frames;
    /**
     * Static, so all instances share one map and each constructor replaces it; each list holds k
     * counter values, oldest first.
     */
    static Map<Integer, LinkedList<Long>> hist; // LRU-k
    /**
     * Scratch list of frames popped by getVictim, all reinserted before it returns except the
     * victim.
     */
    LinkedList<LRUkFrame> tmp;

    private final int poolSize;
    /**
     * Logical clock, started at poolSize and incremented by every fix.
     */
    private long globalCount;

    int k = 2;
    long CRP = 1; // correlated reference period
    long RIP; // retained information period
    /**
     * Page numbers of evicted pages in eviction order, each at most once; its head names the
     * history dropped when hist grows past RIP.
     */
    LinkedList<Integer> replacedPages;

    final static Logger logger = Logger.getLogger(LRUk2.class);

    public LRUk2(int poolSize, int k, long CRP, int ripFactor)
    {
        this(poolSize, k, CRP, ripFactor, true);
    }

    private void createFrames(int poolSize)
    {
        for (int i = 0; i < poolSize; i++)
        {
            LRUkFrame frame = new LRUkFrame();
            pqInsert(frame, frames);
        }
    }

    /**
     * @param ripFactor
     *            determines the size of the history kept in hist
     */
    public LRUk2(int poolSize, int k, long CRP, int ripFactor, boolean createFrames)
    {
        logger.info(String.format("poolSize: %s, k: %s, CRP: %s",
                poolSize, k, CRP));
        this.poolSize = poolSize;
        frames = new ArrayHeap(new ComparableComparator(), this.poolSize,
                false);

        this.k = k;
        this.CRP = CRP;
        // Example: poolSize 100 and ripFactor 3 allow histories for 300 pages.
        this.RIP = poolSize * ripFactor;
        hist = new HashMap<Integer, LinkedList<Long>>((int) RIP);
        replacedPages = new LinkedList<Integer>();
        this.globalCount = poolSize; // we start with poolSize
        tmp = new LinkedList<LRUkFrame>();

        if (createFrames)
            createFrames(poolSize);
    }

    /**
     * add an unfixed frame e.g at first sight
     * 
     * @param lrukFrame
     *            to be offered
     */
    void offer(LRUkFrame lrukFrame)
    {
        // this contains just the logic for unfixed pages
        if (lrukFrame.getPageID() != null)
        {
            Integer pageNo = lrukFrame.getPageNo();
            LinkedList<Long> pHist = hist.get(pageNo);
            if (pHist == null)
            {
                makeHistory(pageNo);
            }
            else
            {
                // Known page: the oldest entry drops out and the current count is appended,
                // keeping the list at k entries.
                pHist.removeFirst();
                pHist.addLast(globalCount);
            }
            lrukFrame.last = globalCount;
        }

        pqInsert(lrukFrame, frames);
    }

    /**
     * make the page of the specified frame the next victim page to be replaced
     */
    public void offerVictim(LRUkFrame frame)
    {
        // A last of 0 makes globalCount - last exceed CRP whenever the counter itself does, so
        // getVictim does not skip this frame as recently used.
        frame.last = 0;
        pqInsert(frame, frames);
    }

    LRUkFrame poll()
    {
        LRUkFrame frame = (LRUkFrame) frames.removeMin();

        // Cleared so a later fix treats the frame as outside the heap and reinserts it.
        if (frame != null)
            frame.loc = null;
        return frame;
    }

    @Override
    public final List<? extends Frame> getFrames()
    {

        // Builds a new list on each call, in the heap's iteration order.
        List<LRUkFrame> list = new ArrayList<LRUkFrame>(frames.size());
        ObjectIterator it = frames.keys();
        while (it.hasNext())
        {
            LRUkFrame frame = (LRUkFrame) it.nextObject();
            list.add(frame);
        }
        return list;
    }

    @Override
    public final Frame getVictim()
    {
        LRUkFrame victim = null;

        LRUkFrame frame = (LRUkFrame) frames.removeMin();

        while (frame != null)
        {
            tmp.addLast(frame);

            // Fixed frames stay in tmp and go back into the heap afterwards.
            if (frame.isFixed())
            {
                frame = (LRUkFrame) frames.removeMin();
                continue;
            }

            // Example: with globalCount 20 and CRP 1, last 19 is skipped (1 is not > 1) and last
            // 18 is taken (2 > 1).
            if ((globalCount - frame.last) > CRP)
            {
                // Takes back the frame just appended, so it is not reinserted below.
                victim = tmp.removeLast();
                if (victim.getPageID() != null)
                {
                    // Removing before appending keeps one entry per page and moves it to the
                    // recent end.
                    replacedPages.remove(Integer.valueOf(victim.getPageNo()));
                    replacedPages.addLast(victim.getPageNo());
                    if (hist.size() > RIP)
                    {
                        hist.remove(replacedPages.removeFirst());
                    }
                }

                break;
            }

            frame = (LRUkFrame) frames.removeMin();
        }

        // If nothing qualified, victim stays null and the heap is restored whole.
        while (tmp.size() > 0)
        {
            frame = tmp.removeLast();
            pqInsert(frame, frames);
        }

        if (victim != null)
            victim.loc = null;

        return victim;
    }

    private static final void pqInsert(LRUkFrame frame, PriorityQueue pq)
    {
        // The frame is both key and element, so heap order comes from compareTo.
        Locator loc = pq.insert(frame, frame);

        frame.loc = loc;
    }

    @Override
    public final void fix(Frame frame)
    {
        // Incremented first so this reference gets a timestamp newer than any recorded one.
        globalCount++;

        frame.fix();

        LRUkFrame lrukFrame = (LRUkFrame) frame;

        // Frame outside the heap (a victim or polled frame): the reference is recorded as a plain
        // shift of the history and the frame is inserted.
        if (lrukFrame.loc == null)
        {
            Integer pageNo = lrukFrame.getPageNo();
            LinkedList<Long> pHist = hist.get(pageNo);
            if (pHist == null)
            {
                makeHistory(pageNo);
            }
            else
            {
                pHist.removeFirst();
                pHist.addLast(globalCount);
            }
            lrukFrame.last = globalCount;
            pqInsert(lrukFrame, frames);
        }
        else
        {
            LinkedList<Long> pHist = hist.get(lrukFrame.getPageNo());
            if (pHist == null)
            {
                makeHistory(lrukFrame.getPageNo());
            }
            else
            {
                // A reference more than CRP ticks after the last one closes a correlated period.
                // The period's length pCRP is added to the remaining entries after the oldest
                // drops out, then the current count is appended. Example with k=2, history [5,12],
                // last 15, globalCount 20, CRP 1: pCRP = 3, [12] becomes [15], giving [15,20].
                // Inside CRP the history is left unchanged.
                if ((globalCount - lrukFrame.last) > CRP)
                {
                    long pCRP = lrukFrame.last - pHist.peekLast();
                    pHist.removeFirst();
                    ListIterator<Long> li = pHist.listIterator();
                    while (li.hasNext())
                    {
                        Long ref = li.next();
                        li.set(ref + pCRP);
                    }
                    pHist.addLast(globalCount);
                }
            }
            lrukFrame.last = globalCount;
            // replaceKey re-sifts the frame because its history, and so its order, may have
            // changed.
            frames.replaceKey(lrukFrame.loc, lrukFrame);
        }
    }

    private final void makeHistory(Integer pageNo)
    {
        // History starts as k-1 zeros plus the current count, e.g. [0,10] for k=2 at count 10. A
        // page with fewer than k references therefore has oldest entry 0 and sorts ahead of pages
        // with a full history.
        LinkedList<Long> pHist = new LinkedList<Long>();
        hist.put(pageNo, pHist);
        for (int i = 1; i < k; i++)
        {
            pHist.addLast(0L);
        }
        pHist.addLast(globalCount);
    }
}
