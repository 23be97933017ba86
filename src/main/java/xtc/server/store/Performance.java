/*
 * Command-line throughput benchmark for an in-memory flash chip and for two FTLs over it. Each
 * benchmark writes the first tenth of the address range in repeated timed rounds, then reads it
 * back in five rounds, printing MB/s per round. The FTLImpl4 and raw-chip runs sleep between write
 * rounds. main calls only testChip, so the FTL benchmarks run only if called.
 */
package xtc.server.store;

import xtc.server.store.flash.chip.FlashChip;
import xtc.server.store.flash.chip.InMemoryFlashChip;
import xtc.server.store.flash.ftl.FTL;
import xtc.server.store.flash.ftl.FTLImpl3;
import xtc.server.store.flash.ftl.FTLImpl4;

public class Performance {

    /**
     * 4096 blocks of 64 KB make the 256 MB that createChip prints, with 1 KB segments.
     */
    private static final int BLOCK_COUNT = 1024 * 4;
    private static final int BLOCK_SIZE = 1024 * 64;
    private static final int SEGMENT_SIZE = 1024;

    private static FlashChip createChip() throws StoreException {
        System.out.println("Creating a flash disk..");
        System.out.println("Size:         256 MB ");
        System.out.println("Blocks:       " + BLOCK_COUNT);
        System.out.println("Segment size: " + SEGMENT_SIZE + " Byte");
        System.out.println("Block   size: " + BLOCK_SIZE / 1024 + " KByte");
        return new InMemoryFlashChip(BLOCK_COUNT, BLOCK_SIZE, SEGMENT_SIZE);
    }

    private static void testFTLImpl3() throws FileException, StoreException {
        FlashChip chip = createChip();
        System.out.println("Creating a FTL..");
        FTL ftl = new FTLImpl3(chip, 16);
        System.out.println("Page size:    " + ftl.getPageSize() / 1024 + " KB");
        System.out.println("Page count:   " + ftl.getPageCount());
        byte[] page = new byte[ftl.getPageSize()];
        for (int i = 0; i < ftl.getPageSize(); i++)
            page[i] = (byte) (i % 255);

        System.out.println("Writing...");
        // Only the first tenth of the pages is touched, so each round rewrites the same pages;
        // with 1000 pages, for example, that is pages 0 to 99.
        final int pageCount = ftl.getPageCount() / 10;
        long start = System.nanoTime();
        for (int h = 0; h < 3; h++) {
            long start1 = System.nanoTime();
            for (int i = 0; i < pageCount; i++)
                ftl.write(i, page);
            long end1 = System.nanoTime();
            // MB written divided by elapsed nanoseconds, times 10^9, gives MB/s; for example, 25.6
            // MB in 500,000,000 ns prints 51.2 MB/s. The double cast keeps pageCount times page
            // size from overflowing int and from using integer division.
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

    private static void testFTLImpl4() throws FileException, StoreException {
        FlashChip chip = createChip();
        System.out.println("Creating a FTL..");
        FTL ftl = new FTLImpl4(chip, 8);
        System.out.println("Page size:    " + ftl.getPageSize() / 1024 + " KB");
        System.out.println("Page count:   " + ftl.getPageCount());
        // The page buffer is left all zero here, unlike testFTLImpl3, which fills it with bytes
        // cycling 0 to 254.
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
                // Rounds 2, 12, 22 and so on sleep 1000 ms and the rest sleep 100 ms, so the 100
                // write rounds pause 10 * 1000 + 90 * 100 = 19,000 ms in total.
                if (h % 10 == 2)
                    regen = 1000;
                System.out.println("Regenerating for ms " + regen);
                // If the sleep is interrupted, the exception is ignored and the next round starts
                // at once.
                Thread.sleep(regen);
            } catch (InterruptedException e) {
            }
            start -= 100 * 1000;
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


    private static void testChip() throws FileException, StoreException {
        FlashChip chip = createChip();

        // Works without any FTL: buffers are one segment long and each index goes straight to
        // chip.write and chip.read.
        byte[] page = new byte[chip.getSegmentSize()];
        for (int i = 0; i < page.length; i++)
            page[i] = (byte) (i % 255);

        System.out.println("Writing...");
        // Same tenth-of-range rule as the FTL benchmarks, counted in segments instead of pages.
        final int pageCount = chip.getSegmentCount() / 10;
        long start = System.nanoTime();
        for (int h = 0; h < 20; h++) {
            long start1 = System.nanoTime();
            for (int i = 0; i < pageCount; i++)
                chip.write(i, page);
            long end1 = System.nanoTime();
            System.out.println("Current: " + (pageCount * (double)chip.getSegmentSize() / 1024 / 1024) / (end1 - start1) * 1000* 1000 * 1000 + " MB/s");
            try {
                int regen = 100;
                // With 20 rounds, only rounds 2 and 12 sleep 1000 ms, so the pauses total 2 * 1000
                // + 18 * 100 = 3,800 ms.
                if (h % 10 == 2)
                    regen = 1000;
                System.out.println("Regenerating for ms " + regen);
                Thread.sleep(regen);
            } catch (InterruptedException e) {
            }
            start -= 100 * 1000;
        }
        long end = System.nanoTime();
        System.out.println("Reading...");
        start = System.nanoTime();
        for (int h = 0; h < 5; h++) {
            long start1 = System.nanoTime();
            for (int i = 0; i < pageCount; i++)
                chip.read(i, page);
            long end1 = System.nanoTime();
            System.out.println("Current: " + (pageCount * (double)chip.getSegmentSize() / 1024 / 1024) / (end1 - start1) * 1000* 1000 * 1000 + " MB/s");
        }
        end = System.nanoTime();
    }

    /* **********************************************
     *
     * Test cases
     *
     * ***********************************************/

    public static void main(String[] args) throws FileException, StoreException {
        testChip();
    }

}
