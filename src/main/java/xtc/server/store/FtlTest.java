/*
 * Exercises flash translation layers over an in-memory flash chip. testFTL drives any FTL through
 * a timed write of every page, a trim of every page, a second full write and a verifying read.
 * stressFTL instead issues a seeded random mix of writes, reads and trims. The chip factories
 * build the 32 MB geometry on the plain or the inspectable chip, and each FTL is built over a
 * fresh chip. Only testFTLImpl3 carries @Test, so under JUnit 4 the other public methods run only
 * when called.
 */
package xtc.server.store;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

import xtc.server.store.flash.chip.FlashChip;
import xtc.server.store.flash.chip.InMemoryFlashChip;
import xtc.server.store.flash.chip.InMemoryInspectableFlashChip;
import xtc.server.store.flash.chip.InspectableFlashChip;
import xtc.server.store.flash.ftl.FTL;
import xtc.server.store.flash.ftl.FTLImpl1;
import xtc.server.store.flash.ftl.FTLImpl2;
import xtc.server.store.flash.ftl.FTLImpl3;
import xtc.server.store.flash.inspector.FlashChipInspector;

public class FtlTest {

    private static final int BLOCK_COUNT = 128;
    private static final int BLOCK_SIZE = 1024 * 256;
    private static final int SEGMENT_SIZE = 512;

    private FlashChip createChip() throws StoreException {
        System.out.println("Creating a flash disk..");
        FlashChip chip = new InMemoryFlashChip(BLOCK_COUNT, BLOCK_SIZE, SEGMENT_SIZE);
        System.out.println("Size:         32 MB ");
        System.out.println("Blocks:       " + BLOCK_COUNT);
        System.out.println("Segment size: " + SEGMENT_SIZE + " Byte");
        return chip;
    }

    /**
     * Same geometry as createChip, but on the inspectable chip variant, which
     * testFlashChipInspector casts to InspectableFlashChip for the inspector.
     */
    private FlashChip createInspectableChip() throws StoreException {
        System.out.println("Creating a flash disk..");
        FlashChip chip = new InMemoryInspectableFlashChip(BLOCK_COUNT, BLOCK_SIZE, SEGMENT_SIZE);
        System.out.println("Size:         32 MB ");
        System.out.println("Blocks:       " + BLOCK_COUNT);
        System.out.println("Segment size: " + SEGMENT_SIZE + " Byte");
        return chip;
    }
    
    /**
     * Persists a freshly built, never written chip to a file and rebuilds a chip from that file;
     * nothing is compared, so it only checks that both steps complete without throwing.
     */
    public void testPersistableFlashChip() throws StoreException, IOException {
    	// persist
    	InMemoryFlashChip chip = new InMemoryFlashChip(BLOCK_COUNT, BLOCK_SIZE, SEGMENT_SIZE);
    	OutputStream target = new FileOutputStream("E:\\chip.bin");
        chip.persist(target);
    	// unpersist
        InputStream source = new FileInputStream("E:\\chip.bin");
        chip = new InMemoryFlashChip(source);
    }

    /**
     * Takes page size and count from the FTL itself, so the same routine works for any
     * implementation and chip geometry.
     */
    private void testFTL(FTL ftl) throws StoreException {
        final int PAGE_SIZE = ftl.getPageSize();
        final int PAGE_COUNT = ftl.getPageCount();
        long start, end;
        System.out.println();

        // Init data
        byte[] page = new byte[PAGE_SIZE];
        // Every byte is set to 127 and only byte 0 changes per page below, so pages differ only in
        // their first byte.
        for (int i = 0; i < PAGE_SIZE; i++)
            page[i] = Byte.MAX_VALUE;

        // Initial write test
        start = System.currentTimeMillis();
        System.out.println("START WRITE @" + start);
        for (int i = 0; i < PAGE_COUNT; i++) {
            // The marker i % 128 stays within 0..127, so the byte cast keeps it positive and it
            // compares equal to i % 128 on read; page 130, for example, is marked 2.
            page[0] = (byte) (i % 128);
            ftl.write(i, page);
        }
        end = System.currentTimeMillis();
        System.out.println("END WRITE   @" + end);
        System.out.println("DURATION    :" + (end - start) + " ms");
        System.out.println("            :" + (end - start) / 1000 + " s");

        // Erase test
        start = System.currentTimeMillis();
        System.out.println("START ERASE @" + start);
        // Trimming every page before the second write makes that write run over pages the FTL has
        // released.
        for (int i = 0; i < PAGE_COUNT; i++)
            ftl.trim(i);
        end = System.currentTimeMillis();
        System.out.println("END ERASE   @" + end);
        System.out.println("DURATION    :" + (end - start) + " ms");
        System.out.println("            :" + (end - start) / 1000 + " s");

        // After-erase write test
        start = System.currentTimeMillis();
        System.out.println("START WRITE @" + start);
        for (int i = 0; i < PAGE_COUNT; i++) {
            page[0] = (byte) (i % 128);
            ftl.write(i, page);
        }
        end = System.currentTimeMillis();
        System.out.println("END WRITE   @" + end);
        System.out.println("DURATION    :" + (end - start) + " ms");
        System.out.println("            :" + (end - start) / 1000 + " s");

        // Read test
        start = System.currentTimeMillis();
        System.out.println("START READ  @" + start);
        for (int i = 0; i < PAGE_COUNT; i++) {
            // A fresh buffer per read means a stale marker left from the previous page can't make
            // the assertion pass.
            page = new byte[PAGE_SIZE];
            ftl.read(i, page);
            Assert.assertTrue("Expected " + i % 128 + " but was " + page[0] + " (Page " + i + ")", i % 128 == page[0]);
        }
        end = System.currentTimeMillis();
        System.out.println("END READ    @" + end);
        System.out.println("DURATION    :" + (end - start) + " ms");
        System.out.println("            :" + (end - start) / 1000 + " s");
    }

    private void stressFTL(FTLImpl3 ftl, int accessCount) throws StoreException {
        final int PAGE_SIZE = ftl.getPageSize();
        final int PAGE_COUNT = ftl.getPageCount();

        // Init data
        byte[] page = new byte[PAGE_SIZE];
        // Fixed seeds make the page and access-mode sequences identical on every run, so a failing
        // sequence can be reproduced.
        Random rPage = new Random(1024);
        Random rAccessMode = new Random(2048);


        for (int i = 0; i < accessCount; i++) {
            int pageNo = rPage.nextInt(PAGE_COUNT);
            double accessMode = rAccessMode.nextDouble();
            // Splits accesses about evenly: a draw below 0.33 writes, below 0.66 reads, and
            // anything else trims; a draw of 0.5, for example, reads the chosen page. The all-zero
            // buffer is shared by writes and reads.
            if (accessMode < 0.33)
                ftl.write(pageNo, page);
            else if (accessMode < 0.66)
                ftl.read(pageNo, page);
            else
                try {
                    // A NullPointerException from trim is caught and ignored, so the random run
                    // continues past it.
                    ftl.trim(pageNo);
                } catch (NullPointerException ex) {

                }
        }
    }

    /* **********************************************
     *
     * Test cases
     *
     * ***********************************************/

    public void testFlashChipInspector() throws StoreException {
        FlashChip chip = createInspectableChip();
        // The cast holds because createInspectableChip builds an InMemoryInspectableFlashChip; the
        // inspector's update interval is set to 200 before the FTL starts writing.
        FlashChipInspector inspector = new FlashChipInspector((InspectableFlashChip) chip);
        inspector.setUpdateInterval(200);
        System.out.println("Creating a FTL..");
        FTL ftl = new FTLImpl1(chip);
        System.out.println("Page size:    " + ftl.getPageSize() / 1024 + " KB");
        System.out.println("Page count:   " + ftl.getPageCount());
        testFTL(ftl);
    }

    public void testFTLImpl1() throws FileException, StoreException {
        FlashChip chip = createChip();
        System.out.println("Creating a FTL..");
        FTL ftl = new FTLImpl1(chip);
        System.out.println("Page size:    " + ftl.getPageSize() / 1024 + " KB");
        System.out.println("Page count:   " + ftl.getPageCount());
        testFTL(ftl);
    }

    public void testFTLImpl2() throws FileException, StoreException {
        FlashChip chip = createChip();
        System.out.println("Creating a FTL..");
        FTL ftl = new FTLImpl2(chip);
        System.out.println("Page size:    " + ftl.getPageSize() / 1024 + " KB");
        System.out.println("Page count:   " + ftl.getPageCount());
        testFTL(ftl);
    }

    @Test
    public void testFTLImpl3() throws FileException, StoreException {
        FlashChip chip = createChip();
        System.out.println("Creating a FTL..");
        FTLImpl3 ftl = new FTLImpl3(chip, 32);
        System.out.println("Page size:    " + ftl.getPageSize() / 1024 + " KB");
        System.out.println("Page count:   " + ftl.getPageCount());
        stressFTL(ftl, 20480);
        // After 20,480 random accesses, a second FTLImpl3 is built over the same, already used
        // chip and then discarded; this part passes if that constructor doesn't throw.
        new FTLImpl3(chip, 32);
        System.out.println();
    }

}
