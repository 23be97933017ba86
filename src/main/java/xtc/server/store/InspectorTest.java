/*
 * Holds only a factory for the same 32 MB in-memory chip used by the FTL tests, 128 blocks of 256
 * KB with 512-byte segments; it declares no test methods.
 */
package xtc.server.store;

import xtc.server.store.flash.chip.FlashChip;
import xtc.server.store.flash.chip.InMemoryFlashChip;

public class InspectorTest {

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

}
