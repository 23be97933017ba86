/*
 * JUnit versions of the FTL throughput benchmarks, on a 256 MB in-memory chip with 512-byte
 * segments. Each test writes the first tenth of the FTL's pages in timed rounds and reads them
 * back in five, printing MB/s per round. Nothing is asserted, so a test fails only if a call
 * throws. FTLImpl4's write rounds pause between them, so its 100 rounds spend about 19 seconds
 * asleep.
 */
package xtc.server.store;

import org.junit.Test;

import xtc.server.store.flash.chip.FlashChip;
import xtc.server.store.flash.chip.InMemoryFlashChip;
import xtc.server.store.flash.chip.InMemoryInspectableFlashChip;
import xtc.server.store.flash.ftl.FTL;
import xtc.server.store.flash.ftl.FTLImpl3;
import xtc.server.store.flash.ftl.FTLImpl4;

public class PerformanceTest {

    /**
     * 4096 blocks of 64 KB give 256 MB; the segment size here is 512 bytes, half of the one used
     * in Performance.
     */
    private static final int BLOCK_COUNT = 1024 * 4;
    private static final int BLOCK_SIZE = 1024 * 64;
    private static final int SEGMENT_SIZE = 512;

    private FlashChip createChip() throws StoreException {
        System.out.println("Creating a flash disk..");
        System.out.println("Size:         256 MB ");
        System.out.println("Blocks:       " + BLOCK_COUNT);
        System.out.println("Segment size: " + SEGMENT_SIZE + " Byte");
        return new InMemoryFlashChip(BLOCK_COUNT, BLOCK_SIZE, SEGMENT_SIZE);
    }

    /**
     * Same geometry as createChip, built on the inspectable chip variant.
     */
    private FlashChip createInspectableChip() throws StoreException {
        System.out.println("Creating a flash disk..");
        System.out.println("Size:         256 MB ");
        System.out.println("Blocks:       " + BLOCK_COUNT);
        System.out.println("Segment size: " + SEGMENT_SIZE + " Byte");
        return new InMemoryInspectableFlashChip(BLOCK_COUNT, BLOCK_SIZE, SEGMENT_SIZE);
    }


    /* **********************************************
     *
     * Test cases
     *
     * ***********************************************/

    @Test
    public void testFTLImpl3() throws FileException, StoreException {
        FlashChip chip = createChip();
        System.out.println("Creating a FTL..");
        FTL ftl = new FTLImpl3(chip, 8);
        System.out.println("Page size:    " + ftl.getPageSize() / 1024 + " KB");
        System.out.println("Page count:   " + ftl.getPageCount());
        // The page buffer stays all zeros, since only the time taken is measured.
        byte[] page = new byte[ftl.getPageSize()];

        System.out.println("Writing...");
        // Integer division: with 10,005 pages, for example, 1000 pages are used in each round.
        final int pageCount = ftl.getPageCount() / 10;
        long start = System.nanoTime();
        for (int h = 0; h < 3; h++) {
            long start1 = System.nanoTime();
            for (int i = 0; i < pageCount; i++)
                ftl.write(i, page);
            long end1 = System.nanoTime();
            // Converts bytes to MB, divides by elapsed nanoseconds and scales by 10^9 to get MB
            // per second; the double cast avoids int overflow and integer division.
            System.out.println("Current: " + (pageCount * (double)ftl.getPageSize() / 1024 / 1024) / (end1 - start1) * 1000* 1000 * 1000 + " MB/s");
        }
        long end = System.nanoTime();
        System.out.println("Reading...");
        start = System.nanoTime();
        for (int h = 0; h < 5; h++) {
            long start1 = System.nanoTime();
            for (int i = 0; i < pageCount; i++)
                ftl.read(i, page);
            long end1 = System.nanoTime();
            System.out.println("Current: " + (pageCount * (double)ftl.getPageSize() / 1024 / 1024) / (end1 - start1) * 1000* 1000 * 1000 + " MB/s");
        }
        end = System.nanoTime();
    }

    @Test
    public void testFTLImpl4() throws FileException, StoreException {
        FlashChip chip = createChip();
        System.out.println("Creating a FTL..");
        FTL ftl = new FTLImpl4(chip, 8);
        System.out.println("Page size:    " + ftl.getPageSize() / 1024 + " KB");
        System.out.println("Page count:   " + ftl.getPageCount());
        byte[] page = new byte[ftl.getPageSize()];

        System.out.println("Writing...");
        final int pageCount = ftl.getPageCount() / 10;
        long start = System.nanoTime();
        for (int h = 0; h < 100; h++) {
            long start1 = System.nanoTime();
            for (int i = 0; i < pageCount; i++)
                ftl.write(i, page);
            long end1 = System.nanoTime();
            System.out.println("Current: " + (pageCount * (double)ftl.getPageSize() / 1024 / 1024) / (end1 - start1) * 1000* 1000 * 1000 + " MB/s");
            try {
                int regen = 100;
                // Every tenth round, starting at round 2, sleeps 1000 ms instead of 100 ms, giving
                // 10 long and 90 short pauses.
                if (h % 10 == 2)
                    regen = 1000;
                System.out.println("Regenerating for ms " + regen);
                // An interruption only cuts that pause short, and the test keeps going.
                Thread.sleep(regen);
            } catch (InterruptedException e) {
            }
            start -= 100 * 1000;
        }
        long end = System.nanoTime();
        System.out.println("Reading...");
        start = System.nanoTime();
        // Five read rounds over the same pages written above, each timed on its own.
        for (int h = 0; h < 5; h++) {
            long start1 = System.nanoTime();
            for (int i = 0; i < pageCount; i++)
                ftl.read(i, page);
            long end1 = System.nanoTime();
            System.out.println("Current: " + (pageCount * (double)ftl.getPageSize() / 1024 / 1024) / (end1 - start1) * 1000* 1000 * 1000 + " MB/s");
        }
        end = System.nanoTime();
    }


}
