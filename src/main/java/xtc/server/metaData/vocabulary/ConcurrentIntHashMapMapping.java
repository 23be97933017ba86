package xtc.server.metaData.vocabulary;

import java.util.concurrent.atomic.AtomicInteger;

import xtc.server.util.ConcurrentIntKeyHashMap;
import xtc.server.util.ConcurrentIntValueHashMap;

/**
 * <p>
 * Thread-safe mapping of vocabulary IDs to strings and vice versa, backed by
 * concurrent int hash maps.
 */
public class ConcurrentIntHashMapMapping implements VocIDMapping {
  /** String to vocabulary ID mapping. */
  private ConcurrentIntValueHashMap<String> mapping;

  /** Vocabulary ID to string mapping. */
  private ConcurrentIntKeyHashMap<String> reverseMapping;

  /** Counter for the Vocabulary IDs; generates the IDs. */
  private AtomicInteger vocIDCounter = new AtomicInteger();

  /** Atomic counter of the already added String to vocabulary ID pairs. */
  private AtomicInteger mapped = new AtomicInteger(0);

  /**
   * Constructor for initial mapping.
   */
  public ConcurrentIntHashMapMapping(int size) {
    // Capacity hint only; both maps grow as strings are added.
    mapping = new ConcurrentIntValueHashMap<String>(size);
    reverseMapping = new ConcurrentIntKeyHashMap<String>(size);
  }

  @Override
  public String resolve(int vocID) {
    return reverseMapping.get(vocID);
  }

  @Override
  public int translate(String string) {
    // May return Integer.MAX_VALUE while another thread is still assigning an ID to this string;
    // -1 means it has none.
    return mapping.get(string);
  }

  @Override
  public int add(String string) {
    // check if String has already an assigned id
    int vocID = mapping.get(string);
    // needs new id -> used to construct final id for fast exit
    if (vocID == -1 || vocID == Integer.MAX_VALUE) {
      // assign temporary id if absent as marker for being in process
      if (mapping.putIfAbsent(string, Integer.MAX_VALUE) == -1) {
        // this thread begins adding new id and therefore constructs it's own id
        vocID = vocIDCounter.getAndIncrement();
        // add id to reverse-map
        reverseMapping.put(vocID, string);

        // set "real" id - can be 0 -> don't check if already existed after
        // putifabsent!
        mapping.put(string, vocID);
        // Counted only after the real ID is stored, so size() can briefly trail IDs already handed
        // out.
        mapped.incrementAndGet();
      } else {
        // someone just makes a new id for the given String -> need to wait
        // until finished
        do {
          // Spins until the owning thread replaces the Integer.MAX_VALUE marker. The reverse entry
          // is written first, so the ID returned here already resolves.
          vocID = mapping.get(string);
        } while (vocID == -1 || vocID == Integer.MAX_VALUE);
      }
    }
    return vocID;
  }

  @Override
  public boolean exists(String string) {
    // A string still being added holds the marker Integer.MAX_VALUE and already counts as
    // existing.
    if (mapping.get(string) != -1) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public int size() {
    return mapped.get();
  }

}
