/*
 * Keeps ten integer counters for B-tree structural events. Each counter is addressed by one of the
 * index constants below. Callers increment, decrement, read or zero a counter by passing that
 * index.
 */
package xtc.server.util.statistics;

import java.util.Arrays;

/**
 * Transaction-level statistics
 */
public class TransactionStatistics {
  public static final int BTREE_ROOT_SPLIT_COUNT = 0;
  public static final int BTREE_ROOT_COLLAPSE_COUNT = 1;
  public static final int BTREE_LEAF_ALLOCATE_COUNT = 2;
  public static final int BTREE_LEAF_DEALLOCATE_COUNT = 3;
  public static final int BTREE_BRANCH_ALLOCATE_COUNT = 4;
  public static final int BTREE_BRANCH_DEALLOCATE_COUNT = 5;
  public static final int BTREE_LEAF_INSERT_COUNT = 6;
  public static final int BTREE_LEAF_DELETE_COUNT = 7;
  public static final int BTREE_BRANCH_INSERT_COUNT = 8;
  public static final int BTREE_BRANCH_DELETE_COUNT = 9;

  /**
   * Sized to match the ten category constants 0 through 9; any other index throws
   * ArrayIndexOutOfBoundsException in every accessor, and counts are unbounded in both directions,
   * so decrementing below zero yields negatives.
   */
  private final int[] counter = new int[10];

  public void reset() {
    Arrays.fill(counter, 0);
  }

  public void reset(int category) {
    counter[category] = 0;
  }

  public void increment(int category) {
    counter[category]++;
  }

  public void decrement(int category) {
    counter[category]--;
  }

  public int get(int category) {
    return counter[category];
  }
}
