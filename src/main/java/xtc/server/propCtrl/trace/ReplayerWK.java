/*
 * Replays a segmented trace against a buffer pool in two passes that share a file of per-segment
 * offsets. init reads the trace once and writes a start offset and a smallest page number to an
 * auxiliary file under storeRoot for each seven-field line. It then allocates as many pages as the
 * sizes add up to in the block space it creates. work reads those pairs back and maps every trace
 * page into that contiguous range. It fixes each page, overwrites it on writes or reads one byte
 * otherwise, and times the pass. init must therefore run against the same storeRoot before work.
 */
package xtc.server.propCtrl.trace;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.Page;
import xtc.server.propCtrl.buffer.impl.BufferPool;
import xtc.server.store.BlockSpace;
import xtc.server.store.DefaultBlockSpace;
import xtc.server.store.StoreException;
import xtc.server.util.Config;

public class ReplayerWK extends Replayer {
  /**
   * prepare required space for the work method and auxiliary data
   */
  @Override
  void init(BufferedReader reader) throws StoreException, BufferException {
    // The same path is rebuilt in work, so both methods must keep this exact name and location.
    String auxFile = 
      storeRoot + File.separator + ReplayerWK.class.getSimpleName() + ".aux";
    
    BlockSpace blockSpace = new DefaultBlockSpace(storeRoot, CONTAINER_NO);
    blockSpace.create(pageSize, 32768, 1.0);      
    // The pool is opened only to allocate pages and is closed again at the end of init; work opens
    // its own pool over the same store.
    BufferPool buffer = new BufferPool(blockSpace, bufferSize);
    buffer.open();
    
    try {
      int segStart = 0;
      
      DataOutputStream dos = new DataOutputStream(new FileOutputStream(auxFile));
      
      String line;      
      while ((line = reader.readLine()) != null) {
        Logger.getLogger(getClass()).debug("line: " + line);
        String[] splitted = line.split(" ");
        // Only seven-field lines count. Here field 2 is taken as the segment's page count and
        // field 3 as its smallest page number.
        if (splitted.length == 7) {
          int smallest = Integer.parseInt(splitted[3]);
          int size = Integer.parseInt(splitted[2]);
          // output start and smallest
          dos.writeInt(segStart);
          dos.writeInt(smallest);
          segStart += size;
        }
      }
      dos.close();
      
      // allocate enough space
      for (int i = 0; i < segStart; i++) {
        Page page = buffer.allocate(-1);
        buffer.unfix(page);
      }
    } catch(NumberFormatException nfe) {
      // A malformed number ends the read and skips the allocation loop, but the pool is still
      // closed below.
      nfe.printStackTrace();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    
    buffer.close();
  }
  
  @Override
  void work(BufferedReader reader) throws BufferException {
    String auxFile = 
      storeRoot + File.separator + ReplayerWK.class.getSimpleName() + ".aux";
    
    // Entry i pairs the offset and smallest page of the (i+1)-th segment, in the order init wrote
    // them; at most 166 entries fit.
    int[] smallest = new int[166];
    int[] segStart = new int[166];
    try {
      DataInputStream dis = new DataInputStream(new FileInputStream(auxFile));
      try {
        // The loop has no bound and normally ends when EOFException signals the end of the
        // auxiliary file.
        for (int i = 0; ;i++) {
          segStart[i] = dis.readInt();
          smallest[i] = dis.readInt();
        }
      } catch (EOFException eofe) {
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
      dis.close();
    } catch (FileNotFoundException fnfe) {
      fnfe.printStackTrace();
    } catch(IOException ioe) {
      ioe.printStackTrace();
    }
  
    BufferPool buffer = new BufferPool(new DefaultBlockSpace(storeRoot, CONTAINER_NO), 
                                       bufferSize);
    buffer.open();
    
    // page content written on updates
    byte[] updateBytes = new byte[pageSize];
    
    // add-on facilities
    String samHost = Config.getString("xtc.server.sam.host");
    int samPort = Config.getInteger("xtc.server.sam.port");
    // The add-on stage brackets the timed replay: it is enabled and started before start is taken
    // and ended before the time is printed.
    AddOnDealer.getInstance().enableSamCC(samHost, samPort);
    AddOnDealer.getInstance().stageStart();
    
    long start = System.currentTimeMillis();
    
    try {
      String line;      
      while ((line = reader.readLine()) != null) {
        Logger.getLogger(getClass()).debug("line: " + line);
        String[] splitted = line.split(" ");
        if (splitted.length == 7) {
          // The first three characters of field 0 are skipped, and the remaining 1-based segment
          // number becomes a 0-based array index.
          int seg = Integer.parseInt(splitted[0].substring(3)) - 1;
          int oPageNo = Integer.parseInt(splitted[2]);
          // A segment with smallest page 100 and offset 10 maps trace page 103 to 103 - 100 + 10 =
          // 13.
          int pageNo = oPageNo - smallest[seg] + segStart[seg];
          String op = splitted[1];
          
          int size = Integer.parseInt(splitted[4]);
          
          // Field 4 gives the number of consecutive pages, starting at pageNo, that this line
          // touches.
          for (int i = 0; i < size; i++) {
            Page page = buffer.fix(pageNo);
            if (op.equalsIgnoreCase("w")) {
              // Writes replace the whole page with the zero-filled updateBytes. Reads touch one
              // byte in the middle so the page is fixed without being changed.
              page.replacePage(updateBytes);
            } else {
              page.readByte(page.getPageSize()/2);
            }
            buffer.unfix(page);
            pageNo++;
          }
        }
      }
      
      // With clearBuffer set, dirty pages are flushed inside the timed section, so their
      // write-back cost is counted.
      if (clearBuffer) {
        buffer.flush();
      }
    } catch(NumberFormatException nfe) {
      nfe.printStackTrace();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    
    AddOnDealer.getInstance().stageEnd();
    // The elapsed time covers the replay loop and the optional flush, not the pool open or the
    // auxiliary read.
    System.out.format("time used: %s ms %n", System.currentTimeMillis() - start);
    
    buffer.close();
  }
}
