package xtc.server.propCtrl.buffer.impl.simulation;

import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.impl.policy.CLOCK;
import xtc.server.propCtrl.buffer.impl.policy.LRU2;
import xtc.server.propCtrl.buffer.impl.simulation.policy.SimulatedCLOCK;
import xtc.server.propCtrl.buffer.impl.simulation.policy.SimulatedLRU2;
import xtc.server.util.Config;

/**
 * Factory to create negotiated replacement policy
 * 
 */
public class SimulatedPolicyFactory {

  /**
   * Instantiate a replacement policy based on the current configuration
   * 
   * @param poolSize
   *          number of frames in the pool
   * @return an instance of the desired implementation of Policy
   * @throws BufferException
   */
  public static SimulatedPolicy createSimulatedPolicy(int poolSize)
      throws BufferException {
    SimulatedPolicy policy = null;
    // The name is matched case-insensitively against the simple class names of the real policies,
    // so the real and simulated pools share one setting.
    String policyName = Config.getString(BufferProperties.POLICY);
    if (policyName == null) {
      // A missing setting fails here, before any name comparison.
      throw new BufferException("replacement policy not configured");
    }
    if (policyName.equalsIgnoreCase(CLOCK.class.getSimpleName())) {
      policy = new SimulatedCLOCK(poolSize);
    }
    else {
      if (policyName.equalsIgnoreCase(LRU2.class.getSimpleName())) {
        policy = new SimulatedLRU2(poolSize);
      }
      else {
        // error no such class
        throw new BufferException("undefined policy: " + policyName);
      }
    }
    // This is never null here, because every unmatched name has already thrown.
    return policy;
  }

  /**
   * Instantiate the replacement policy with the given name
   * 
   * @param poolSize
   *          number of frames in the pool
   * @param policyName
   *          name of the policy
   * 
   * @return an instance of the desired implementation of Policy
   * @throws BufferException
   */
  public static SimulatedPolicy createSimulatedPolicy(int poolSize,
      String policyName) throws BufferException {
    // Same mapping as above, but for an explicit name. policyName must not be null.
    SimulatedPolicy policy = null;
    if (policyName.equalsIgnoreCase(CLOCK.class.getSimpleName())) {
      policy = new SimulatedCLOCK(poolSize);
    }
    else {
      if (policyName.equalsIgnoreCase(LRU2.class.getSimpleName())) {
        policy = new SimulatedLRU2(poolSize);
      }
      else {
        // error no such class
        throw new BufferException("undefined policy: " + policyName);
      }
    }
    return policy;
  }
}
