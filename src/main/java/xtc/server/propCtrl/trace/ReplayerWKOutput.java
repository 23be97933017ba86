/*
 * Converts the segmented trace into a flat file of "op,pageNo" lines, one per page, without
 * touching any buffer pool. It inherits init and reuses the auxiliary offsets it writes. The page
 * mapping is the same as in ReplayerWK.work.
 */
package xtc.server.propCtrl.trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.BufferException;

public class ReplayerWKOutput extends ReplayerWK {
  /**
   * write the trace as "op,pageNo" lines to a file instead of replaying it
   */
  @Override
  void work(BufferedReader reader) throws BufferException {
    // The auxiliary file is resolved relative to the working directory, not under storeRoot as in
    // ReplayerWK.
    String auxFile = ReplayerWK.class.getSimpleName() + ".aux";
    
    int[] smallest = new int[166];
    int[] segStart = new int[166];
    try {
      DataInputStream dis = new DataInputStream(new FileInputStream(auxFile));
      try {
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
  
    try {
      // Output always goes to this fixed name in the working directory and replaces any earlier
      // file.
      PrintWriter out = new PrintWriter(new BufferedWriter(
                          new FileWriter("WeikumTrace-Converted.txt")));
      String line;      
      while ((line = reader.readLine()) != null) {
        Logger.getLogger(getClass()).debug("line: " + line);
        String[] splitted = line.split(" ");
        if (splitted.length == 7) {
          int seg = Integer.parseInt(splitted[0].substring(3)) - 1;
          int oPageNo = Integer.parseInt(splitted[2]);
          int pageNo = oPageNo - smallest[seg] + segStart[seg];
          String op = splitted[1];
          int size = Integer.parseInt(splitted[4]);
          
          // Each page gets its own line: "1" marks a write and "0" anything else. A write of size
          // 2 mapped to page 13 gives "1,13" and "1,14".
          for (int i = 0; i < size; i++) {
            if (op.equalsIgnoreCase("w")) {
              out.println("1," + pageNo);
            } else {
              out.println("0," + pageNo);
            }
            pageNo++;
          }
        }
      }
      out.flush();
      out.close();
    } catch(NumberFormatException nfe) {
      nfe.printStackTrace();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }   
  }
}
