/*
 * Chooses the block file implementation from configuration: DirectIOBlockFile when the direct I/O
 * flag is present and true, otherwise RAFBlockFile.
 */
package xtc.server.store;

import org.apache.log4j.Logger;

import xtc.server.util.Config;

public class BlockFileFactory {

	public static BlockFile createBlockFile(String fileName, int blockSize) {
		boolean useDirectIO = false;
		// If the flag is absent, useDirectIO stays false.
		if (Config.check(StoreProperties.DIRECT_IO) != null) {
			useDirectIO = Config.getBoolean(StoreProperties.DIRECT_IO);
		}
		
		BlockFile blockFile;
		if (useDirectIO) {
			blockFile = new DirectIOBlockFile(fileName, blockSize);
		} else {
			blockFile = new RAFBlockFile(fileName, blockSize);
		}
		
		Logger.getLogger(BlockFileFactory.class).info("using block file implementation: " + blockFile.getClass().getSimpleName());
		
		return blockFile;
	}
	
}
