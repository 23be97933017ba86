package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration;

import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexQGMEnumerationContext;

/**
 * Pattern for struct join operator pattern
 * 
 */
public class StructJoinIdxPattern extends SelectIdxPattern implements Pattern {

    /**
     * Constructor
     * @param context the {@link AutoIndexQGMEnumerationContext}
     */
    public StructJoinIdxPattern(AutoIndexQGMEnumerationContext context) {
        // Reuses SelectIdxPattern's matcher and transform unchanged. Only the root node class name
        // differs.
        super("QgmStructuralJoinOp", context);
    }    
}
