/*
 * Generates a synthetic page-reference trace. Point references come from StaUtil.nextSelfSimilar
 * and sequential scans come from random start pages, each split into reads and writes by
 * updateRatio. All references are shuffled with a Random seeded by seed and written as "op,pageNo"
 * lines. The fields are defaults that TraceReplay overrides from the command line before run.
 * Subclasses reuse output, the debug helpers and Ref.
 */
package xtc.server.propCtrl.trace;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.apache.log4j.Logger;

import xtc.server.util.StaUtil;

public class TraceGen extends Replayer {
  protected String outputFilename = getClass().getSimpleName() + ".txt";
  
  protected int rCnt = 10;
  protected int sCnt = 5;
  protected double updateRatio = 0.5; // 0.0 means readonly
  protected int scanLength = 16;
  protected int maxPageNo = 100;
  protected int seed = 13;
  protected double locality = 0.2;
  protected boolean scanOut = false;
  
  /**
   * <p>generate a random trace and write it to the output file</p>
   */
  @Override
  public void run() {
    Random rand = new Random(seed);
    
    // Counts are truncated. rCnt 10 with updateRatio 0.5 gives 5 reads and 5 writes, but sCnt 5
    // gives (int)2.5 = 2 read scans and 2 write scans, so one scan is lost.
    ArrayList<Ref> rrRefs = 
      createRandRefs((int)(rCnt*(1.0 - updateRatio)), rand, maxPageNo, 
                     locality, Ref.READ);
    ArrayList<Ref> rwRefs = 
      createRandRefs((int)(rCnt*updateRatio), rand, maxPageNo, locality,
                     Ref.WRITE);
    
    // Each scan adds scanLength references, so 2 scans of length 16 give 32 references.
    ArrayList<Ref> srRefs = 
      createSeqRefs((int)(sCnt*(1.0 - updateRatio)), rand, maxPageNo, 
                    scanLength, Ref.READ, scanOut);
    ArrayList<Ref> swRefs = 
      createSeqRefs((int)(sCnt*updateRatio), rand, maxPageNo, scanLength,
                    Ref.WRITE, scanOut);    
    
    ArrayList<Ref> refs = 
      new ArrayList<Ref>(rrRefs.size() + rwRefs.size() + srRefs.size() + 
                         swRefs.size());
    refs.addAll(rrRefs);
    refs.addAll(rwRefs);
    refs.addAll(srRefs);
    refs.addAll(swRefs);
    
    Logger logger = Logger.getLogger(getClass());
    if (logger.isDebugEnabled()) {
      logDebugInfo(refs, logger);       
    }
    
    // randomize the refs
    Collections.shuffle(refs, rand);
    
    output(refs, outputFilename);
    
    if (logger.isDebugEnabled()) {
      pltDebugInfo(refs);
    }
  }
  
  protected void logDebugInfo(ArrayList<Ref> refs, Logger logger) {
    for (int i = 0; i < refs.size(); i++) {
      Ref ref = refs.get(i);
      logger.debug(String.format("%s: %s, %s", i, ref.op, ref.pageNo));
    }
  }

  /**
   * The histogram is built from the shuffled page numbers, so it shows how often each page is
   * referenced, not the order.
   */
  protected void pltDebugInfo(ArrayList<Ref> refs) {
    int[] samples = new int[refs.size()];
    for (int i = 0; i < refs.size(); i++) {
      Ref ref = refs.get(i);
      samples[i] = ref.pageNo;
    }
    StaUtil.plotHistogram(samples);
  }
  
  protected static void output(ArrayList<Ref> refs, String filename) {
    try {
      PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
      for (Ref ref: refs) {
        // op is printed as its int value, 0 for READ and 1 for WRITE.
        out.printf("%s,%s%n", ref.op, ref.pageNo);
      }
      out.flush();
      out.close();
    } catch(IOException ioe) {
      ioe.printStackTrace();
    }
  }
  
  static ArrayList<Ref> 
  createRandRefs(int refCnt, Random rand, int maxPageNo, double locality, 
                 int op) {
    ArrayList<Ref> refs = new ArrayList<TraceGen.Ref>(refCnt);

    for (int i = 0; i < refCnt; i++) {  
      int pageNo = StaUtil.nextSelfSimilar(rand, maxPageNo, locality); 
      refs.add(new Ref(op, pageNo));
    }

    return refs;
  }
  
  static ArrayList<Ref> 
  createSeqRefs(int refCnt, Random rand, int maxPageNo, 
                int scanLength, int op, boolean scanOut) {
    ArrayList<Ref> refs = new ArrayList<TraceGen.Ref>(refCnt);

    for (int i = 0; i < refCnt; i++) {  
      int pageNo;
      if (scanOut) {
        // With scanOut, scans start in [maxPageNo, maxPageNo*3/2); for maxPageNo 100 that is 100
        // to 149, so pages reach up to 164 with length 16. Otherwise starts are 1 to maxPageNo.
        // maxPageNo below 2 makes nextInt(0) throw here.
        pageNo = rand.nextInt(maxPageNo/2) + maxPageNo;
      } else {
        pageNo = rand.nextInt(maxPageNo) + 1;
      }
      
      for (int j = 0; j < scanLength; j++) {
        refs.add(new Ref(op, pageNo + j));
      }
    }
    
    return refs;
  }
  
  protected static class Ref {
    /**
     * These values are what output writes as the op column.
     */
    static int READ = 0, WRITE = 1;
    
    int op;
    int pageNo;
    
    public Ref(int op, int pageNo) {
      this.op = op;
      this.pageNo = pageNo;
    }
  }
}
