package xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts;

import java.util.HashMap;

import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * 
 * Context for facilitating a recursive call of clone()
 * in chains of QgmOperators that may contain cycles
 * (such as ModificationOperators with TupleVariableRefs).
 * 
 */
public class CloningContext {
    
    /**
     * Mapping between an ID and the already clone TupleVariable
     */
    private HashMap<Integer, QgmTupleVariable> tupVars;

    /**
     * Mapping between an ID and the already clone TupleVariableRef
     */
    private HashMap<Integer, QgmTupleVariableRef> tupVarRefs;
    
    /**
     * Default constructor
     */
    public CloningContext() {
        this.tupVars = new HashMap<Integer, QgmTupleVariable>();
        this.tupVarRefs = new HashMap<Integer, QgmTupleVariableRef>();
    }

    /**
     * @param id the id of the tuple variable, an integer
     * @return true, when the context contains a tuple variable, otherwise false
     */
    public boolean containsTupleVariable(int id) {
        // Callers check here before cloning, so a variable that was already cloned on a cyclic
        // path is reused instead of being cloned again.
        return this.tupVars.containsKey(id);
    }
    
    /**
     * @param id the id of the tuple variable
     * @return the variable, or null if the id does not exist
     */
    public QgmTupleVariable getTupleVariable(int id) {
        return this.tupVars.get(id);
    }

    /**
     * Store a certain tuple variable under its id.
     * @param tupVar
     */
    public void putTupleVariable(QgmTupleVariable tupVar) {
        // Keyed by getId(), so storing a second variable with the same id replaces the first.
        this.tupVars.put(tupVar.getId(), tupVar);
    }
    
    /**
     * @param id the id of the tuple variable, an integer
     * @return true, when the context contains a tuple variable, otherwise false
     */
    public boolean containsTupleVariableRef(int id) {
        return this.tupVarRefs.containsKey(id);
    }
    
    /**
     * @param id the id of the tuple variable
     * @return the variable, or null if the id does not exist
     */
    public QgmTupleVariableRef getTupleVariableRef(int id) {
        return this.tupVarRefs.get(id);
    }

    /**
     * Store a certain tuple variable ref under its id.
     * @param tupVarRef a TupleVariableRef
     */
    public void putTupleVariableRef(QgmTupleVariableRef tupVarRef) {
        // Keyed by the id of the referenced tuple variable, not by any id of the ref itself; a
        // second ref to the same variable replaces the first, and the ref lookups above take a
        // tuple variable id.
        this.tupVarRefs.put(tupVarRef.getTupleVariable().getId(), tupVarRef);
    }

}
