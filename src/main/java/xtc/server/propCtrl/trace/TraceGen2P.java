/*
 * Generates a two-pool trace in which references alternate between a small pool of p1Size pages
 * and a large pool of p2Size pages. Each reference is a write with probability updateRatio. Unlike
 * TraceGen the list is not shuffled, so the alternation survives in the output file.
 */
package xtc.server.propCtrl.trace;

import java.util.ArrayList;
import java.util.Random;

import org.apache.log4j.Logger;

public class TraceGen2P extends TraceGen {
  private int p1Size = 100;
  private int p2Size = 10000;
  /**
   * Computed from the initial p1Size, giving 1000 references.
   */
  private int refSize = p1Size * 10;
  
  @Override
  public void run() {
    Random rand = new Random(seed);
    
    ArrayList<Ref> refs = 
      generateRefs(refSize, p1Size, p2Size, updateRatio, rand);
    
    Logger logger = Logger.getLogger(getClass());
    if (logger.isDebugEnabled()) {
      logDebugInfo(refs, logger);
    }

    output(refs, outputFilename);
    
    if (logger.isDebugEnabled()) {
      pltDebugInfo(refs);
    }
  }
  
  static ArrayList<Ref> generateRefs(int refSize, int p1Size, int p2Size,
                                     double updateRatio, Random random) {
    ArrayList<Ref> refs = new ArrayList<Ref>(refSize);

    for (int i = 0; i < refSize; i++) {
      int op = random.nextDouble() < updateRatio ? Ref.WRITE : Ref.READ;
      // Even positions pick pages 0 to 99, odd positions pages 100 to 10099, so half the
      // references land on the small pool.
      int pageNo = i % 2 == 0 ? random.nextInt(p1Size) : p1Size + random.nextInt(p2Size);
      Ref ref = new Ref(op, pageNo);
      refs.add(ref);
    }
    
    return refs;
  }
}
