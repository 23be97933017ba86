/*
 * Exercises an in-memory flash chip and three flash translation layers on it. The chip tests check
 * that a write only adds bits, that erase clears a whole block and that a read needs a full
 * segment of room after its offset. The FTL tests write pages, then rebuild the layer either from
 * the same chip or from a stream that persist filled, and read the pages back. Each test builds
 * its own chip, so no state passes between tests.
 */
package xtc.server.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import xtc.server.store.flash.chip.FlashChip;
import xtc.server.store.flash.chip.InMemoryFlashChip;
import xtc.server.store.flash.ftl.FTLImpl1;
import xtc.server.store.flash.ftl.FTLImpl2;
import xtc.server.store.flash.ftl.FTLImpl3;

/**
 * The chip operations that the flash benchmark (Performance) measures, on a small chip.
 */
public class FlashChipTest {

	@Test
	public void segmentsAreWrittenReadAndErasedByBlock() throws Exception {
		// The assertion below expects 4 × 1024 / 256 = 16 segments, which puts four segments in
		// each block, as the erase of block 1 further down relies on.
		FlashChip chip = new InMemoryFlashChip(4, 1024, 256);
		assertEquals(16, chip.getSegmentCount());

		byte[] a = new byte[256];
		byte[] b = new byte[256];
		for (int i = 0; i < a.length; i++) {
			// a holds 0x01 at even and 0x00 at odd indices, b holds 0x02 everywhere, so the second
			// write must read back as 0x03 and 0x02; a plain overwrite would give 0x02 at every
			// index.
			a[i] = (byte) (i % 2 == 0 ? 0x01 : 0x00);
			b[i] = 0x02;
		}
		chip.write(0, a);
		chip.write(5, a);
		// a second write only adds bits
		chip.write(5, b);
		byte[] read = new byte[256];
		chip.read(5, read);
		for (int i = 0; i < read.length; i++) {
			assertEquals((byte) (a[i] | b[i]), read[i]);
		}

		// segment 5 lies in block 1; segment 0 in block 0 stays
		chip.erase(1);
		chip.read(5, read);
		assertArrayEquals(new byte[256], read);
		byte[] withOffset = new byte[300];
		// An offset of 44 into 300 bytes leaves exactly 256 bytes, one segment, so the read just
		// fits.
		chip.read(0, withOffset, 44);
		for (int i = 0; i < a.length; i++) {
			assertEquals(a[i], withOffset[44 + i]);
		}

		try {
			// Offset 100 leaves only 200 of the 256 bytes a segment needs, so the read must throw.
			chip.read(0, new byte[300], 100);
			fail("less than a segment's room");
		} catch (FileException expected) {
		}
	}

	@Test
	public void aTrimmedPageStaysTrimmedWhenTheMappingIsReadFromTheChip() throws Exception {
		FlashChip chip = new InMemoryFlashChip(4, 1024, 256);
		FTLImpl3 ftl = new FTLImpl3(chip, 1);
		byte[] page = new byte[ftl.getPageSize()];
		Arrays.fill(page, (byte) 7);
		ftl.write(1, page);
		ftl.trim(1);
		// a trimmed page is not read: the buffer keeps its zeros
		byte[] read = new byte[ftl.getPageSize()];
		// A second FTLImpl3 over the same chip has to rebuild the mapping from what the chip
		// holds, and must still treat page 1 as trimmed.
		new FTLImpl3(chip, 1).read(1, read);
		assertArrayEquals(new byte[ftl.getPageSize()], read);
	}

	@Test
	public void pageZeroIsReadAfterFtlImpl3IsRestored() throws Exception {
		FlashChip chip = new InMemoryFlashChip(4, 1024, 256);
		FTLImpl3 ftl = new FTLImpl3(chip, 1);
		byte[] page = new byte[ftl.getPageSize()];
		Arrays.fill(page, (byte) 7);
		ftl.write(0, page);
		ByteArrayOutputStream persisted = new ByteArrayOutputStream();
		ftl.persist(persisted);
		byte[] read = new byte[ftl.getPageSize()];
		// The restored layer takes its mapping from the persisted bytes and must still find
		// logical page 0.
		new FTLImpl3(chip, new ByteArrayInputStream(persisted.toByteArray())).read(0, read);
		assertArrayEquals(page, read);
	}

	@Test
	public void aFullFtlImpl3TakesOverwrites() throws Exception {
		FTLImpl3 ftl = new FTLImpl3(new InMemoryFlashChip(8, 4096, 256), 1);
		byte[] page = new byte[ftl.getPageSize()];
		// Filling every logical page first leaves no free page, so the overwrites below can only
		// go through reclaiming.
		for (int i = 0; i < ftl.getPageCount(); i++) ftl.write(i, page);
		// every other page, so that the freed pages spread over all blocks
		for (int i = 0; i < ftl.getPageCount(); i += 2) ftl.write(i, page);
	}

	@Test
	public void ftlImpl2PagesAreRewrittenAndRestored() throws Exception {
		FlashChip chip = new InMemoryFlashChip(16, 2048, 16);
		FTLImpl2 ftl = new FTLImpl2(chip);
		byte[] page = new byte[ftl.getPageSize()];
		// Each round writes every page with the round number and then replaces the layer with a
		// new one over the same chip, so the reads must find round 3's bytes through a mapping
		// rebuilt from the chip.
		for (int round = 1; round <= 3; round++) {
			Arrays.fill(page, (byte) round);
			for (int i = 0; i < ftl.getPageCount(); i++) ftl.write(i, page);
			ftl = new FTLImpl2(chip);
		}
		byte[] read = new byte[ftl.getPageSize()];
		for (int i = 0; i < ftl.getPageCount(); i++) {
			ftl.read(i, read);
			assertArrayEquals(page, read);
		}
	}

	@Test
	public void ftlImpl2GcMovesAPageThatWasOnlyReadOutOfItsBlock() throws Exception {
		FTLImpl2 ftl = new FTLImpl2(new InMemoryFlashChip(16, 2048, 16));
		byte[] page = new byte[ftl.getPageSize()];
		int last = ftl.getPageCount() - 1;
		// maps the last page onto the first physical page without writing it
		ftl.read(last, page);
		for (int i = 0; i < last; i++) ftl.write(i, page);
		// the second overwrite runs gc on the first block
		ftl.write(0, page);
		ftl.write(1, page);
	}

	@Test
	public void anFtlImpl2PageReadBeforeItIsWrittenIsRestored() throws Exception {
		FlashChip chip = new InMemoryFlashChip(16, 2048, 16);
		FTLImpl2 ftl = new FTLImpl2(chip);
		byte[] page = new byte[ftl.getPageSize()];
		// Reading page 3 before any write maps it; the write and the restore that follow must
		// still agree on where it lives.
		ftl.read(3, page);
		Arrays.fill(page, (byte) 7);
		ftl.write(3, page);
		byte[] read = new byte[ftl.getPageSize()];
		new FTLImpl2(chip).read(3, read);
		assertArrayEquals(page, read);
	}

	@Test
	public void aWrittenPageIsReadAfterTheFtlIsRestored() throws Exception {
		FlashChip chip = new InMemoryFlashChip(2, 4096, 256);
		FTLImpl1 ftl = new FTLImpl1(chip);
		byte[] page = new byte[ftl.getPageSize()];
		Arrays.fill(page, (byte) 7);
		ftl.write(1, page);
		ByteArrayOutputStream persisted = new ByteArrayOutputStream();
		ftl.persist(persisted);
		ftl = new FTLImpl1(chip, new ByteArrayInputStream(persisted.toByteArray()));
		// Only page 1 was written, so the restored layer must count all other pages as free.
		assertEquals(ftl.getPageCount() - 1, ftl.getFreePageCount());
		byte[] read = new byte[ftl.getPageSize()];
		ftl.read(1, read);
		assertArrayEquals(page, read);
	}
}
