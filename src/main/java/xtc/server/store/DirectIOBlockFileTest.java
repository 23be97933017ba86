/*
 * Tests DirectIOBlockFile against a real file in /tmp with 4096-byte blocks, using JUnit 3 naming
 * so each test method runs on its own. setUp creates the file if it is missing and builds a fresh
 * wrapper for each test. The longer test writes 1000 blocks, reopens the file to check the block
 * count, then reads back one random block.
 */
package xtc.server.store;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class DirectIOBlockFileTest extends TestCase {

	private static final int blockcount = 1000;
	private static final int blocksize = 4096;
	private static final String fileLocation = "/tmp/test.file";
	private DirectIOBlockFile file;
	
	public DirectIOBlockFileTest(String name) throws IOException {
		super(name);
	}

	@Override
	protected void setUp() throws IOException {
		File checkFile = new File(DirectIOBlockFileTest.fileLocation);
		if (!checkFile.exists()) {
			checkFile.createNewFile();
		}
		this.file = new DirectIOBlockFile(DirectIOBlockFileTest.fileLocation, blocksize);
	}

	@Override
	protected void tearDown() {
		this.file = null;
	}

	public void testOpenClose() throws FileException{
		this.file.open(false);
		this.file.close();
	}
	
	public void testOpenWriteCheckBlockCountReadClose() throws FileException{
		byte[] writeblock = new byte[blocksize];
		this.file.open(false);
		for(int count = 0; count < DirectIOBlockFileTest.blockcount ; count++){
			// Taking count % 128 keeps the fill value within 0..127, so the byte cast stays
			// positive; block 130 is filled with 2.
			byte currentByte = (byte) (count % 128);
			for (int i = 0; i < writeblock.length; i++)
				writeblock[i] = currentByte;
			this.file.write(count, writeblock);
		}
		// Closing with autoSync off syncs the writes before the file is reopened to count blocks.
		this.file.close();
		this.file.open(false);
		int calculatedBlockCount = this.file.getBlockCnt();
		this.file.close();
		assertEquals(DirectIOBlockFileTest.blockcount, calculatedBlockCount);
		this.file.open(false);
		byte[] readblock = new byte[blocksize];
		double drand = Math.random();
		// pick one of the written blocks, 0 .. blockcount - 1
		int irand = (int) Math.round(drand * (DirectIOBlockFileTest.blockcount - 1));
		this.file.read(irand, readblock);
		// Only the first byte is checked, against the value recomputed as it was written; block
		// 300 should hold 44.
		assertEquals((byte) (irand % 128), readblock[0]);
		this.file.close();
	}

}
