/*
 * Round-trips a flash disk through a file. An in-memory chip and an FTL over it are wrapped in a
 * FlashDiskImpl, 256 pages are written, the disk is persisted to a file, and it is then rebuilt
 * from that file with the stream constructor. The helpers must run in this order, since the FTL
 * needs the chip and the disk needs both. Nothing is asserted, so the test passes unless a call
 * throws.
 */
package xtc.server.store;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

import xtc.server.store.flash.chip.FlashChip;
import xtc.server.store.flash.chip.InMemoryFlashChip;
import xtc.server.store.flash.chip.PersistableFlashChip;
import xtc.server.store.flash.disk.FlashDiskImpl;
import xtc.server.store.flash.ftl.FTLImpl1;
import xtc.server.store.flash.ftl.PersistableFTL;

public class FlashDiskTest {

    /**
     * Chip geometry: 128 blocks of 256 KB give the 32 MB that createChip prints, and segments are
     * 512 bytes.
     */
    private static final int BLOCK_COUNT = 128;
    private static final int BLOCK_SIZE = 1024 * 256;
    private static final int SEGMENT_SIZE = 512;

    private PersistableFlashChip createChip() throws StoreException {
        System.out.println("Creating a flash disk..");
        PersistableFlashChip chip = new InMemoryFlashChip(BLOCK_COUNT, BLOCK_SIZE, SEGMENT_SIZE);
        System.out.println("Size:         32 MB ");
        System.out.println("Blocks:       " + BLOCK_COUNT);
        System.out.println("Segment size: " + SEGMENT_SIZE + " Byte");
        return chip;
    }

    private PersistableFTL createFtl(FlashChip chip) throws StoreException {
        System.out.println("Creating a FTL..");
        PersistableFTL ftl = new FTLImpl1(chip);
        // Integer division truncates, so a page smaller than 1024 bytes prints as 0 KB.
        System.out.println("Page size:    " + ftl.getPageSize() / 1024 + " KB");
        System.out.println("Page count:   " + ftl.getPageCount());
        return ftl;
    }

    @Test
    public void testFlashDisk() throws FileException, StoreException, IOException, SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
    	PersistableFlashChip chip = createChip();
        PersistableFTL ftl = createFtl(chip);
        FlashDiskImpl disk = new FlashDiskImpl(chip, ftl);
        byte[] page = new byte[disk.getPageSize()];
        // Fills the page with bytes cycling 0 to 254, so the written data is not all zero.
        for (int i = 0; i < page.length; i++)
            page[i] = (byte)(i % 255);
        for (int i = 0; i < 256; i++)
            disk.write(i, page);
        // Persist and reload use the same path, so the reload reads exactly what persist wrote.
        OutputStream target = new FileOutputStream("E:\\disk.bin");
        disk.persist(target);
        InputStream source = new FileInputStream("E:\\disk.bin");
        disk = new FlashDiskImpl(source);
        
        System.out.println("Page size: " + disk.getPageSize());
        System.out.println("Free pages: NOT_IMPLEMENTED");
        
    }

}
