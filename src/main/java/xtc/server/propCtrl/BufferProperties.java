/*
 * Defines the string keys under which buffer-management settings are looked up, covering
 * replacement policies, the buffer implementation, tracing, block padding, a second-level buffer
 * and self tuning. Every key is PACKAGE_NAME followed by a dotted suffix, and the class holds only
 * names, with no default values or parsing. Related keys share a suffix prefix such as ".policy.",
 * ".trace.", ".l2buffer." or ".selftuning.".
 */
package xtc.server.propCtrl;

/**
 * List of property names for buffer management components. All names are
 * prefixed with the name of this package.
 */
public class BufferProperties {

    /**
     * Taken from this class's own package when the class loads, so moving the class renames every
     * key: here POLICY resolves to "xtc.server.propCtrl.policy".
     */
    public static final String PACKAGE_NAME = BufferProperties.class
            .getPackage().getName();

    // policy related property ids
    public static final String POLICY = PACKAGE_NAME + ".policy";

    /**
     * Settings for one policy nest under ".policy.<name>.", so ADLRU_MINLC becomes
     * "xtc.server.propCtrl.policy.adlru.minlc".
     */
    public static final String ADLRU_MINLC = PACKAGE_NAME + ".policy.adlru.minlc";
    
    public static final String CFLRU_WINDOW = PACKAGE_NAME + ".policy.cflru.window";
    
    public static final String CFDC_WINDOW = PACKAGE_NAME + ".policy.cfdc.window";
    
    public static final String CFDC_CLUSTER_SIZE = PACKAGE_NAME + ".policy.cfdc.clustersize";

    public static final String REF_WINDOW = PACKAGE_NAME + ".policy.ref.window";

    public static final String REF_VBCNT = PACKAGE_NAME + ".policy.ref.vbcnt";

    public static final String REF_BLOCK_SIZE = PACKAGE_NAME + ".policy.ref.blocksize";

    // implementation related property ids
    public static final String IMPL = PACKAGE_NAME + ".impl";

    /**
     * EAGER_FLUSH_SORT sits one level below this key, as ".eagerFlush.sort".
     */
    public static final String EAGER_FLUSH = PACKAGE_NAME + ".eagerFlush";

    public static final String EAGER_FLUSH_SORT = PACKAGE_NAME
            + ".eagerFlush.sort";

    /**
     * These LRU-K keys are grouped with the implementation ids but still use the ".policy.lruk."
     * prefix, like the other policy keys.
     */
    public static final String LRUK_K = PACKAGE_NAME + ".policy.lruk.k";

    public static final String LRUK_CRP = PACKAGE_NAME + ".policy.lruk.crp";

    public static final String LRUK_RIP_FACTOR = PACKAGE_NAME
            + ".policy.lruk.ripfactor";

    public static final String FIX_IGNORE = PACKAGE_NAME + ".fix.ignore";

    // trace related property ids
    public static final String TRACE_ENABLE = PACKAGE_NAME + ".trace.enable";

    public static final String TRACE_FILE = PACKAGE_NAME + ".trace.filename";

    public static final String TRACE_BIN = PACKAGE_NAME + ".trace.binary";

    public static final String TRACE_STAT = PACKAGE_NAME + ".trace.stat";

    /**
     * The block padding keys use ".block.padding", not the ".trace." prefix of the keys just
     * above.
     */
    public static final String BLOCK_PADDING = PACKAGE_NAME + ".block.padding";

    public static final String BLOCK_PADDING_SIZE = PACKAGE_NAME
            + ".block.padding.size";

    public static final String BLOCK_PADDING_THRESHOLD = PACKAGE_NAME
            + ".block.padding.threshold";

    // l2 buffer related property ids
    public static final String L2BUFFER_ENABLE = PACKAGE_NAME
            + ".l2buffer.enable";

    public static final String L2BUFFER_SIZE = PACKAGE_NAME + ".l2buffer.size";

    public static final String L2BUFFER_ROOT = PACKAGE_NAME + ".l2buffer.root";

    public static final String L2BUFFER_IOFACTOR = PACKAGE_NAME
            + ".l2buffer.iofactor";

    // self tuning related property ids
    public static final String ST_ENABLED = PACKAGE_NAME
            + ".selftuning.enabled";

    public static final String RESIZING_WINDOW = PACKAGE_NAME
            + ".selftuning.resizingWindow";

    public static final String COST_PR = PACKAGE_NAME + ".selftuning.costPR";

    public static final String COST_PW = PACKAGE_NAME + ".selftuning.costPW";

    public static final String USE_SCHEDULER = PACKAGE_NAME
            + ".selftuning.useScheduler";
    
    public static final String SCHEDULER_INTERVAL = PACKAGE_NAME
            + ".selftuning.schedulerInterval";

    public static final String DECISION_STRATEGY = PACKAGE_NAME
            + ".selftuning.decisionStrategy";

    public static final String DEFAULT_GOAL = PACKAGE_NAME
            + ".selftuning.defaultGoalResponseTime";
    
    public static final String ST_DEBUG = PACKAGE_NAME
            + ".selftuning.debugOutput";     

}
