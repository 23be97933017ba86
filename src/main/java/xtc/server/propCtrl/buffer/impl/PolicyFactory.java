/*
 * Builds the page replacement policy for a buffer pool of a given size by matching a policy name,
 * ignoring case, against the simple class names of the known policy classes. One entry point takes
 * the name from configuration and the other takes it as an argument. Both then pull any
 * policy-specific tuning values from configuration and throw BufferException for names that match
 * nothing. The two matching chains are identical, so a policy added to one must also be added to
 * the other to be reachable through both.
 */
package xtc.server.propCtrl.buffer.impl;

import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.impl.policy.ADLRU3;
import xtc.server.propCtrl.buffer.impl.policy.CFDC10;
import xtc.server.propCtrl.buffer.impl.policy.CFDC11;
import xtc.server.propCtrl.buffer.impl.policy.CFDC12;
import xtc.server.propCtrl.buffer.impl.policy.CFDC7;
import xtc.server.propCtrl.buffer.impl.policy.CFDC8;
import xtc.server.propCtrl.buffer.impl.policy.CFDC9;
import xtc.server.propCtrl.buffer.impl.policy.CFLRU0;
import xtc.server.propCtrl.buffer.impl.policy.CFLRU7;
import xtc.server.propCtrl.buffer.impl.policy.CLOCK;
import xtc.server.propCtrl.buffer.impl.policy.FIFO;
import xtc.server.propCtrl.buffer.impl.policy.GCLOCK;
import xtc.server.propCtrl.buffer.impl.policy.LRD2;
import xtc.server.propCtrl.buffer.impl.policy.LRU2;
import xtc.server.propCtrl.buffer.impl.policy.LRUWSR;
import xtc.server.propCtrl.buffer.impl.policy.LRUk2;
import xtc.server.propCtrl.buffer.impl.policy.REF;
import xtc.server.util.Config;

public class PolicyFactory {

  /**
   * Reads the policy name from configuration, then runs its own copy of the name matching and
   * passes poolSize to whichever constructor matches.
   */
  public static Policy createPolicy(int poolSize) throws BufferException {
    Policy policy = null;
    String policyName = Config.getString(BufferProperties.POLICY);
    // A missing name is rejected up front, with a message distinct from the unknown-name error at
    // the end.
    if (policyName == null) {
      throw new BufferException("replacement policy not configured");
    }

    // The comparison uses equalsIgnoreCase against getSimpleName, so a configured value of clock
    // or Clock both select CLOCK. Renaming a policy class changes the name users must configure.
    if (policyName.equalsIgnoreCase(CLOCK.class.getSimpleName())) {
      policy = new CLOCK(poolSize);
    } else if (policyName.equalsIgnoreCase(GCLOCK.class.getSimpleName())) {
      policy = new GCLOCK(poolSize);
    } else if (policyName.equalsIgnoreCase(LRD2.class.getSimpleName())) {
      policy = new LRD2(poolSize);
    } else if (policyName.equalsIgnoreCase(LRU2.class.getSimpleName())) {
      policy = new LRU2(poolSize);
    } else if (policyName.equalsIgnoreCase(LRUk2.class.getSimpleName())) {
      // LRUk2 takes three extra settings beyond the pool size: K as an integer, CRP as a long and
      // the RIP factor as an integer, each fetched when the policy is built.
      policy = new LRUk2(poolSize, Config.getInteger(BufferProperties.LRUK_K),
          Config.getLong(BufferProperties.LRUK_CRP), Config
              .getInteger(BufferProperties.LRUK_RIP_FACTOR));
    } else if (policyName.equalsIgnoreCase(ADLRU3.class.getSimpleName())) {
      // ADLRU3 and the two CFLRU variants each take one double from configuration in addition to
      // the pool size.
      policy = new ADLRU3(poolSize, Config.getDouble(BufferProperties.ADLRU_MINLC));
    } else if (policyName.equalsIgnoreCase(CFLRU0.class.getSimpleName())) {
      policy = new CFLRU0(poolSize, Config.getDouble(BufferProperties.CFLRU_WINDOW));
    } else if (policyName.equalsIgnoreCase(CFLRU7.class.getSimpleName())) {
      policy = new CFLRU7(poolSize, Config.getDouble(BufferProperties.CFLRU_WINDOW));
    } else if (policyName.equalsIgnoreCase(CFDC7.class.getSimpleName())) {
      // The CFDC variants 7 through 12 share the same window and cluster size settings, so
      // changing either setting affects whichever CFDC variant is selected.
      policy = new CFDC7(poolSize,
              Config.getDouble(BufferProperties.CFDC_WINDOW),
              Config.getInteger(BufferProperties.CFDC_CLUSTER_SIZE));
    } else if (policyName.equalsIgnoreCase(CFDC8.class.getSimpleName())) {
      policy = new CFDC8(poolSize,
              Config.getDouble(BufferProperties.CFDC_WINDOW),
              Config.getInteger(BufferProperties.CFDC_CLUSTER_SIZE));
    } else if (policyName.equalsIgnoreCase(CFDC9.class.getSimpleName())) {
      policy = new CFDC9(poolSize,
              Config.getDouble(BufferProperties.CFDC_WINDOW),
              Config.getInteger(BufferProperties.CFDC_CLUSTER_SIZE));
    } else if (policyName.equalsIgnoreCase(CFDC10.class.getSimpleName())) {
      policy = new CFDC10(poolSize,
              Config.getDouble(BufferProperties.CFDC_WINDOW),
              Config.getInteger(BufferProperties.CFDC_CLUSTER_SIZE));
    } else if (policyName.equalsIgnoreCase(CFDC11.class.getSimpleName())) {
      policy = new CFDC11(poolSize,
              Config.getDouble(BufferProperties.CFDC_WINDOW),
              Config.getInteger(BufferProperties.CFDC_CLUSTER_SIZE));
    } else if (policyName.equalsIgnoreCase(CFDC12.class.getSimpleName())) {
        policy = new CFDC12(poolSize,
                Config.getDouble(BufferProperties.CFDC_WINDOW),
                Config.getInteger(BufferProperties.CFDC_CLUSTER_SIZE));
    } else if (policyName.equalsIgnoreCase(LRUWSR.class.getSimpleName())) {
      policy = new LRUWSR(poolSize);
    } else if (policyName.equalsIgnoreCase(REF.class.getSimpleName())) {
      // REF reads its own window, vbcnt and block size settings, separate from the CFDC ones.
      policy = new REF(poolSize,
          Config.getDouble(BufferProperties.REF_WINDOW),
          Config.getInteger(BufferProperties.REF_VBCNT),
          Config.getInteger(BufferProperties.REF_BLOCK_SIZE));
    } else if(policyName.equalsIgnoreCase(FIFO.class.getSimpleName())) {
      policy = new FIFO(poolSize);
    } else {
      // A name that fell through every branch ends here, with the name echoed in the message.
      throw new BufferException("undefined policy: " + policyName);
    }

    // policy is non-null here because each branch either assigns it or throws.
    return policy;
  }

  /**
   * Same matching as the configured variant, but the caller supplies the name. There is no null
   * check, so a null name fails with NullPointerException at the first comparison.
   */
  public static Policy createPolicy(int poolSize, String policyName) throws BufferException {
    Policy policy = null;
    
    if (policyName.equalsIgnoreCase(CLOCK.class.getSimpleName())) {
      policy = new CLOCK(poolSize);
    } else if (policyName.equalsIgnoreCase(GCLOCK.class.getSimpleName())) {
      policy = new GCLOCK(poolSize);
    } else if (policyName.equalsIgnoreCase(LRD2.class.getSimpleName())) {
      policy = new LRD2(poolSize);
    } else if (policyName.equalsIgnoreCase(LRU2.class.getSimpleName())) {
      policy = new LRU2(poolSize);
    } else if (policyName.equalsIgnoreCase(LRUk2.class.getSimpleName())) {
      // Tuning values still come from configuration even though the name is passed in, so the same
      // settings apply under either entry point.
      policy = new LRUk2(poolSize, Config.getInteger(BufferProperties.LRUK_K),
          Config.getLong(BufferProperties.LRUK_CRP), Config
              .getInteger(BufferProperties.LRUK_RIP_FACTOR));
    } else if (policyName.equalsIgnoreCase(ADLRU3.class.getSimpleName())) {
      policy = new ADLRU3(poolSize, Config.getDouble(BufferProperties.ADLRU_MINLC));
    } else if (policyName.equalsIgnoreCase(CFLRU0.class.getSimpleName())) {
      policy = new CFLRU0(poolSize, Config.getDouble(BufferProperties.CFLRU_WINDOW));
    } else if (policyName.equalsIgnoreCase(CFLRU7.class.getSimpleName())) {
      policy = new CFLRU7(poolSize, Config.getDouble(BufferProperties.CFLRU_WINDOW));
    } else if (policyName.equalsIgnoreCase(CFDC7.class.getSimpleName())) {
      policy = new CFDC7(poolSize,
              Config.getDouble(BufferProperties.CFDC_WINDOW),
              Config.getInteger(BufferProperties.CFDC_CLUSTER_SIZE));
    } else if (policyName.equalsIgnoreCase(CFDC8.class.getSimpleName())) {
      policy = new CFDC8(poolSize,
              Config.getDouble(BufferProperties.CFDC_WINDOW),
              Config.getInteger(BufferProperties.CFDC_CLUSTER_SIZE));
    } else if (policyName.equalsIgnoreCase(CFDC9.class.getSimpleName())) {
      policy = new CFDC9(poolSize,
              Config.getDouble(BufferProperties.CFDC_WINDOW),
              Config.getInteger(BufferProperties.CFDC_CLUSTER_SIZE));
    } else if (policyName.equalsIgnoreCase(CFDC10.class.getSimpleName())) {
      policy = new CFDC10(poolSize,
              Config.getDouble(BufferProperties.CFDC_WINDOW),
              Config.getInteger(BufferProperties.CFDC_CLUSTER_SIZE));
    } else if (policyName.equalsIgnoreCase(CFDC11.class.getSimpleName())) {
      policy = new CFDC11(poolSize,
              Config.getDouble(BufferProperties.CFDC_WINDOW),
              Config.getInteger(BufferProperties.CFDC_CLUSTER_SIZE));
    } else if (policyName.equalsIgnoreCase(CFDC12.class.getSimpleName())) {
      policy = new CFDC12(poolSize,
              Config.getDouble(BufferProperties.CFDC_WINDOW),
              Config.getInteger(BufferProperties.CFDC_CLUSTER_SIZE));
    } else if (policyName.equalsIgnoreCase(LRUWSR.class.getSimpleName())) {
      policy = new LRUWSR(poolSize);
    } else if (policyName.equalsIgnoreCase(REF.class.getSimpleName())) {
      policy = new REF(poolSize,
          Config.getDouble(BufferProperties.REF_WINDOW),
          Config.getInteger(BufferProperties.REF_VBCNT),
          Config.getInteger(BufferProperties.REF_BLOCK_SIZE));
    } else if(policyName.equalsIgnoreCase(FIFO.class.getSimpleName())) {
      policy = new FIFO(poolSize);
    } else {
      // Unknown names are reported exactly as in the configured variant.
      throw new BufferException("undefined policy: " + policyName);
    }

    return policy;
  }
}
