/*
 * Evicts the unfixed frame whose page is next referenced farthest ahead in a reference array given
 * up front. Each fix advances refPointer by one, so the array must list references in the order
 * fix is called.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.LinkedList;
import java.util.List;

import xtc.server.propCtrl.buffer.impl.AbstractPolicy;
import xtc.server.propCtrl.buffer.impl.Frame;

public final class MIN extends AbstractPolicy
{

    final class MINFrame extends Frame
    {
        /**
         * Returns the distance from refPointer to the page's next occurrence. A page never
         * referenced again gets MAX_VALUE - 1 and a frame without a page gets MAX_VALUE, so free
         * frames outrank every resident page. Example: refs [3,7,3,9] with refPointer 1 gives page
         * 3 the value 1 and page 7 the value 0.
         */
        public int getFuture()
        {
            if (getPage() != null)
            {
                for (int i = refPointer; i < refs.length; i++)
                {
                    if (refs[i] == getPageNo())
                    {
                        return i - refPointer;
                    }
                }
                return Integer.MAX_VALUE - 1;
            }
            else
            {
                return Integer.MAX_VALUE; // a free frame
            }
        }
    }

    private int refPointer = 0;
    private int[] refs;
    private List<MINFrame> frames;

    public MIN(final int poolSize, final int[] refs)
    {
        System.out.println(getClass().getSimpleName());
        this.refs = refs;
        frames = new LinkedList<MINFrame>();
        for (int i = 0; i < poolSize; i++)
        {
            frames.add(new MINFrame());
        }
    }

    @Override
    public void fix(final Frame frame)
    {
        refPointer++;
        super.fix(frame);
    }

    @Override
    public Frame getVictim()
    {
        // Starting at 0 with a strict comparison means a frame whose page is referenced exactly at
        // refPointer is never chosen, and ties keep the earlier frame in the list. Null is
        // returned when no frame beats 0.
        int futureMax = 0;
        MINFrame farthest = null;

        for (final MINFrame frame : frames)
        {
            if (!frame.isFixed())
            {
                final int future = frame.getFuture();
                if (futureMax < future)
                {
                    futureMax = future;
                    farthest = frame;
                }
            }
        }

        if (farthest == null)
        {
            System.err.println("no free frames available");
        }
        return farthest;
    }

    @Override
    public List<? extends Frame> getFrames()
    {
        return frames;
    }
}
