/*
 * Keeps a table from variable name to XQuery type, with three focus entries (fs:dot, fs:pos,
 * fs:last) added by the constructor. Callers declare a variable, may replace its type through
 * setVariablesDynamicType, and read it back with getType. Both of those throw XQueryException for
 * a name not in the table, while variableDeclared answers the same question without throwing.
 */
package xtc.server.xmlSvc2.xqueryUtils;

import java.util.Hashtable;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryDynVarManager {
    int counter = 0;
    /**
     * Error messages prepend "$" to the key, so keys are names without that sign.
     */
    private Hashtable<String, XTCxqueryType> dynVarTypes = new Hashtable<String, XTCxqueryType>();
    
    public XTCxqueryDynVarManager() {
        // These entries exist from construction, so getType works on them without any
        // declareVariable call.
        dynVarTypes.put("fs:dot", new XTCxqueryItemType(-1));
        dynVarTypes.put("fs:pos", new XTCxqueryItemType(11));
        dynVarTypes.put("fs:last", new XTCxqueryItemType(11));
    }
    
    public void declareVariable(String qname, XTCxqueryType type) throws XQueryException {
        if (this.dynVarTypes.contains(qname))
            throw new XQueryException("Variable $" + qname + " is already declared");
        this.dynVarTypes.put(qname, type);
    }

    public void setVariablesDynamicType(String qname, XTCxqueryType type) throws XQueryException {
        if (!this.dynVarTypes.containsKey(qname))
            throw new XQueryException("Variable $" + qname + " was not declared");
        // Overwrites the type stored under an existing key, so the number of entries stays the
        // same.
        this.dynVarTypes.put(qname, type);
    }

    public XTCxqueryType getType(String qname) throws XQueryException {
        if (!this.dynVarTypes.containsKey(qname))
            throw new XQueryException("Variable $" + qname + " was not declared");
        return dynVarTypes.get(qname);
    }
    
    public boolean variableDeclared(String qname) {
        return this.dynVarTypes.containsKey(qname);
    }
}
