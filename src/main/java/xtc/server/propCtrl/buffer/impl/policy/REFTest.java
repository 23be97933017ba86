/*
 * Unit tests for REF: one checks the constructor's sizing, the other drives a BufferPool of eight
 * frames with blockSize 4. The second checks the lru, window and victim-page lists after each
 * group of allocations.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.Page;
import xtc.server.propCtrl.buffer.impl.BufferPool;
import xtc.server.store.BlockSpace;
import xtc.server.store.DefaultBlockSpace;
import xtc.server.store.StoreException;

public class REFTest
{

    @BeforeClass
    public static void setUpBeforeClass() throws Exception
    {
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception
    {
    }

    @Before
    public void setUp() throws Exception
    {
    }

    @After
    public void tearDown() throws Exception
    {
    }

    /**
     * Test method for {@link REF#REF(int, double, int, int)}.
     */
    @Test
    public final void testREF()
    {
        REF policy = new REF(8, 0.75, 2, 4);
        // 8 * 0.75 gives a window of 6, leaving 2 frames in lru.
        Assert.assertTrue(policy.vw.size() == 6);
        Assert.assertTrue(policy.blockSize == 4);
    }

    /**
     * Test method for {@link REF#getVictim()}.
     */
    @Test
    public final void testGetVictim() throws BufferException, StoreException
    {
        // With blockSize 4, pages 0-3, 4-7, 8-11 and 12-15 fall in blocks 0 to 3.
        REF policy = new REF(8, 0.75, 2, 4);

        // at most 2 victim blocks of 4 pages each
        BlockSpace blockSpace = new DefaultBlockSpace(
                "/dev/shm/volatile/workbench", 0);
        blockSpace.create(4096, 16, 1.0);

        BufferPool buffer = new BufferPool(blockSpace, policy, 8 /* cacheSize */);

        buffer.open();
        Page page = buffer.allocate(8);
        buffer.unfix(page);

        page = buffer.allocate(12);
        buffer.unfix(page);

        page = buffer.allocate(3);
        buffer.unfix(page);

        page = buffer.allocate(4);
        buffer.unfix(page);

        page = buffer.allocate(9);
        buffer.unfix(page);

        page = buffer.allocate(13);
        buffer.unfix(page);

        page = buffer.allocate(1);
        buffer.unfix(page);

        page = buffer.allocate(5);
        buffer.unfix(page);

        // The eight allocations use the free phase, each pushing the lru tail to the window head.
        // This leaves the window as 13, 9, 4, 3, 12, 8 from head to tail and lru as 5, 1.
        Assert.assertTrue(((Page) policy.vw.peekLast()).getPageNo() == 8);

        Assert.assertTrue(((Page) policy.lru.peekFirst()).getPageNo() == 5);

        // The first refill finds blocks 2 and 3 twice each in the window and moves 13, 9, 12 and 8
        // into vp. Allocations 2, 6, 10 and 14 consume them from the tail while compensate sends
        // 1, 5, 2 and 6 to the window.
        page = buffer.allocate(2);
        buffer.unfix(page);

        page = buffer.allocate(6);
        buffer.unfix(page);

        page = buffer.allocate(10);
        buffer.unfix(page);

        page = buffer.allocate(14);
        buffer.unfix(page);

        Assert.assertEquals(Integer.valueOf(3), Integer.valueOf(((Page) policy.vw.peekLast())
                .getPageNo()));
        Assert.assertEquals(Integer.valueOf(14), Integer.valueOf(((Page) policy.lru.peekFirst())
                .getPageNo()));

        // The second refill selects blocks 0 and 1, three pages each, emptying the window into vp.
        // Page 3 is evicted and compensate moves 10 to the window.
        page = buffer.allocate(15);
        buffer.unfix(page);

        Assert.assertEquals(Integer.valueOf(1), Integer.valueOf(policy.vw.size()));
        Assert.assertEquals(Integer.valueOf(4), Integer.valueOf(((Page) policy.vb.vp
                .peekLast()).getPageNo()));
        Assert.assertEquals(Integer.valueOf(10), Integer.valueOf(((Page) policy.vw.peekLast())
                .getPageNo()));
        Assert.assertEquals(Integer.valueOf(15), Integer.valueOf(((Page) policy.lru.peekFirst())
                .getPageNo()));

        // Fixing 4 takes it out of vp (block 1 count 3 to 2) into lru, and compensate pushes 14 to
        // the window. This leaves two victim blocks with four pages.
        page = buffer.fix(4);
        buffer.unfix(page);

        Assert.assertEquals(Integer.valueOf(1), Integer.valueOf(((Page) policy.vb.vp
                .peekLast()).getPageNo()));
        Assert.assertEquals(Integer.valueOf(2), Integer.valueOf(policy.vw.size()));
        Assert.assertEquals(Integer.valueOf(2), Integer.valueOf(policy.vb.pageCounts.size()));
        Assert.assertEquals(Integer.valueOf(4), Integer.valueOf(policy.vb.vp.size()));

    }
}
