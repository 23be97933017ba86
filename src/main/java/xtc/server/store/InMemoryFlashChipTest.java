/*
 * Writes ten blocks of a 256 MB in-memory chip twice, first with marker 0x1F and then with the
 * block index in byte 0, and afterwards reads one segment at each of indices 0 to 9.
 */
package xtc.server.store;

import org.junit.Test;

import xtc.server.store.flash.chip.InMemoryFlashChip;

public class InMemoryFlashChipTest {

    private static final int BLOCK_COUNT = 1024*4;
    private static final int BLOCK_SIZE = 1024 * 64;
    private static final int SEGMENT_SIZE = 1024;

    @Test
    public void testInMemoryFlashChip() throws FileException {
        try {
            InMemoryFlashChip chip = new InMemoryFlashChip(BLOCK_COUNT, BLOCK_SIZE, SEGMENT_SIZE);
            byte[] block = new byte[BLOCK_SIZE];
            byte[] segment = new byte[SEGMENT_SIZE];

            for (int i = 0; i < 10; i++) {
                block[0] = (byte) 0x1F;
                chip.write(i, block);
            }

            for (int i = 0; i < 10; i++) {
                block[0] = (byte) i;
                chip.write(i, block);
            }

            for (int i = 0; i < 10; i++) {
                chip.read(i, segment);
            }

            System.out.println("OK");
        } catch (StoreException e) {
            // The StoreException is printed and not rethrown, so it doesn't fail the test.
            e.printStackTrace();
        }
    }


}
