package xtc.server.propCtrl.trace;

import java.io.BufferedReader;
import java.io.IOException;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.Page;
import xtc.server.propCtrl.buffer.impl.BufferPool;
import xtc.server.store.BlockSpace;
import xtc.server.store.DefaultBlockSpace;
import xtc.server.store.StoreException;
import xtc.server.util.Config;

/**<p>The Replayer for block-level traces for SPC. Each trace line uses a comma-separated format
 * with five fields; lines with a different number of fields are skipped.</p> 
 * <pre>
 * {@code
 * %0,%1,%2,%3,%4
 * }
 * </pre>
 * <p>where:
 * <code></p>
 *  - %1 is the start sector (512 Byte), which is converted to a page ID in the program.
 *  - %2 is the sector count
 *  - %3 is the sector operation: "W" for a write, anything else is read
 *  - %0 and %4 are not used
 *  </code>
 *  
 */
public class ReplayerSPC extends Replayer {



    /**
     * Allocates every page covered by a trace request that is not in use yet.
     * The sectors of a request are mapped to the pages containing them.
     */
    @Override
    void init(BufferedReader reader) throws StoreException, BufferException {
    	String line;
 
        BlockSpace blockSpace = new DefaultBlockSpace(storeRoot, CONTAINER_NO);
        // The store starts with room for 4096 pages.
        blockSpace.create(pageSize, 1024*4 /* minSize */, 1.);

        BufferPool buffer = new BufferPool(blockSpace, bufferSize);
        buffer.open();

        try {
            while ((line = reader.readLine()) != null) {
                Logger.getLogger(getClass()).debug(new StringBuilder("line: ").append(line).toString());
                // Only lines with exactly five fields are used; other lines are skipped silently.
                String[] splitted = line.split("\\,");
                if (splitted.length==5){
                	 // An lba beyond int range throws NumberFormatException, which ends the scan;
                	 // the pool is still closed.
                	 int lba = Integer.parseInt(splitted[1]);
                	 int size = Integer.parseInt(splitted[2]);
                	 // With 4096-byte pages, 8 sectors share one page.
                	 int sectorCntPerPage = pageSize/512;
                	 int pageNo = lba/sectorCntPerPage;
                	 // The request covers every page from the one that holds the first sector to
                	 // the one that holds the last sector. For example, lba 20 with 10 sectors gives pageNo 2
                	 // and seqSize 2, so pages 2 and 3.
                	 int seqSize = (lba + size + sectorCntPerPage - 1)/sectorCntPerPage - pageNo;
                     Logger.getLogger(getClass()).debug(String.format("pageNo: %s, seqSize: %s", pageNo, seqSize));

                	for (int i=0; i<seqSize; i++){
                		// Overlapping requests touch the same pages, so each page is allocated
                		// only once.
                		if (!buffer.isUsed(pageNo)){
                            // Allocated at its explicit page number, unlike the base class, which
                            // passes -1.
                            Page page = buffer.allocate(pageNo);
                            Logger.getLogger(getClass()).debug(new StringBuilder("pageNo: ").append(pageNo).toString());
                            buffer.unfix(page);
                		}
                        pageNo++;                		
                	}
                }
            } 
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }                
        buffer.close();
    }

    @Override
    void work(BufferedReader reader) throws BufferException {
    	BufferPool buffer = new BufferPool(new DefaultBlockSpace(
                storeRoot, CONTAINER_NO), bufferSize);
        buffer.open();
        String line;
        byte[] updateBytes = new byte[pageSize];

        String samHost = Config.getString("xtc.server.sam.host");
        int samPort = Config.getInteger("xtc.server.sam.port");
        AddOnDealer.getInstance().enableSamCC(samHost, samPort);
        AddOnDealer.getInstance().stageStart();

        long start = System.currentTimeMillis();
        try {
            while ((line = reader.readLine()) != null) {
                String[] splitted = line.split(",");
                if (splitted.length==5){
               	 	// There is no START_PAGE_NUMBER shift here; page numbers follow the sectors as
               	 	// in init.
               	 	int lba = Integer.parseInt(splitted[1]);
               	 	int size = Integer.parseInt(splitted[2]);
               	 	String op = splitted[3];
               	 	int sectorCntPerPage = pageSize/512;
               	 	int pageNo = lba/sectorCntPerPage;
               	 	int seqSize = (lba + size + sectorCntPerPage - 1)/sectorCntPerPage - pageNo;
               	 	for (int i=0; i<seqSize; i++){
                        // Each page of a request is fixed and unfixed on its own.
                        Page page = buffer.fix(pageNo);
                		// "w" or "W" writes; any other value reads.
                		if (op.equalsIgnoreCase("w")){
                           page.replacePage(updateBytes);
                		}else{ // read
                           page.readByte(page.getPageSize() / 2);                			
                		}
                        buffer.unfix(page);
                		pageNo++;
               	 	}
                }
            }
            if (clearBuffer) {
                buffer.flush();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        AddOnDealer.getInstance().stageEnd();

        System.out.format("time used: %s ms %n",
                (System.currentTimeMillis() - start));

        buffer.close();
    }

	
}
