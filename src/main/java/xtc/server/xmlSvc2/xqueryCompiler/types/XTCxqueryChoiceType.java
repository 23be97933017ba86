package xtc.server.xmlSvc2.xqueryCompiler.types;

import java.util.ArrayList;

/**
 * This class represents choice types from the xquery-compiler type system. E.g. <code>one of 
 * (integer, string)</code>.
 * 
 *
 */
public class XTCxqueryChoiceType extends XTCxqueryAbstractType 
   implements XTCxqueryType {
    
    /**
     * Holds no choice types. The constructor flattens each nested choice one level, and a choice
     * built here is already flat, so one level is enough. Duplicates are kept. The list is null
     * for the none choice.
     */
    private ArrayList choices; // contains XTCxqueryType objects
    private boolean isNoneChoice;
    // iterator index
    private int i;
    
    /**
     * Example: (integer | (string | double)) gives the list integer, string, double. An empty
     * array gives an empty list, and every all-members predicate is then true.
     */
    public XTCxqueryChoiceType (final XTCxqueryType[] choicesArray) {
        choices = new ArrayList(choicesArray.length);
        
        // collapse every choice to the overall list of the choices
        for (int j = 0; j < choicesArray.length; j++) {
            if (choicesArray[j].isChoiceType()) {
                choices.addAll(((XTCxqueryChoiceType)choicesArray[j]).getChoices());
            } else {
                choices.add(choicesArray[j]);
            }
        }
        isNoneChoice = false;
        i = 0;
    }
    
    /**
     * The none choice. Its list is null. Only toString, isEmptySequenceType, isNoneChoiceType and
     * matches test the flag before touching the list. Callers must check isNoneChoiceType before
     * calling the member-walking methods.
     */
    public XTCxqueryChoiceType () {
        choices = null;
        isNoneChoice = true;
        i = 0;
    }
    
    public XTCxqueryType[] getTypeArray() {
        return (XTCxqueryType[])choices.toArray(new XTCxqueryType[choices.size()]);
    }

    /**
     * Returns the internal list itself, so a caller that changes it changes this choice.
     */
    public ArrayList getChoices () {
        return choices;
    }
    
    public String toString () {
        if (isNoneChoice) {
            return "choiceTypeNone";
        } else {
            String out = "choiceType(";
            
            for (int i = 0; i < choices.size(); i++) {
                out = out + ((XTCxqueryType)choices.get(i)).toString();
                if (i < (choices.size()-1)) {
                    out += " | ";
                }
            }
            
            out = out + ")";
            return out;
        }
    }
    
    public boolean isItemType () {
        for (int i = 0; i < choices.size(); i++) {
            if (!(((XTCxqueryType)choices.get(i)).isItemType())) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Checks if this type contains only itemtypes with the specified base type.
     * @param baseType
     *      base type to check
     * @return
     *      true if this contains only itemtypes with the specified base type
     */
    public boolean isItemType (final int baseType) {
        for (int i = 0; i < choices.size(); i++) {
            if (!(((XTCxqueryType)choices.get(i)).isItemType(baseType))) {
                return false;
            }
        }
        
        return true;
    }
    
    public boolean isSequenceType () {
        for (int i = 0; i < choices.size(); i++) {
            if (!(((XTCxqueryType)choices.get(i)).isSequenceType())) {
                return false;
            }
        }
        return true;
    }
    
    public boolean isChoiceType () {
        return true;
    }
    
    public boolean isEmptySequenceType () {
        if (isNoneChoice) {
            return true;
        } else {
            for (int i = 0; i < choices.size(); i++) {
                if (!(((XTCxqueryType) choices.get(i)).isEmptySequenceType())) {
                    return false;
                }
            }
            
            return true;
        }
    }
    
    public boolean isNoneChoiceType () {
        return isNoneChoice;
    }
    
    /**
     * A member that is the empty sequence does not spoil the result, so a choice of integer or the
     * empty sequence still counts as numeric. isAnyAtomic and isAnyKind follow the same rule.
     */
    public boolean isNumericType() {
        for (int i = 0; i < choices.size(); i++) {
            XTCxqueryType itemType = (XTCxqueryType)choices.get(i);
            if (!(itemType.isNumericType() || itemType.isEmptySequenceType())) {
                return false;
            }
        }
        
        return true;
    }
    
    public boolean isAnyAtomic() {
        for (int i = 0; i < choices.size(); i++) {
            XTCxqueryType itemType = (XTCxqueryType)choices.get(i);
            if (!(itemType.isAnyAtomic() || itemType.isEmptySequenceType())) {
                return false;
            }
        }
        
        return true;
    }
    
    public boolean isAnyKind() {
        for (int i = 0; i < choices.size(); i++) {
            XTCxqueryType itemType = (XTCxqueryType)choices.get(i);
            if (!(itemType.isAnyKind() || itemType.isEmptySequenceType())) {
                return false;
            }
        }
        
        return true;
    }
    
    public boolean isNodeSequence () {
        for (int i = 0; i < choices.size(); i++) {
            if (!(((XTCxqueryType)choices.get(i)).isNodeSequence())) {
                return false;
            }
        }
        
        return true;
    }
    
    public boolean isPlainSequence(final int baseType) {
        for (int i = 0; i < choices.size(); i++) {
            if (!(((XTCxqueryType)choices.get(i)).isPlainSequence(baseType))) {
                return false;
            }
        }
        
        return true;
    }
    
    public boolean isAtomicSequence () {
        for (int i = 0; i < choices.size(); i++) {
            if (!(((XTCxqueryType)choices.get(i)).isAtomicSequence())) {
                return false;
            }
        }
        
        return true;
    }
    
    public XTCxqueryChoiceType prime () {
        return this;
    }
    
    /**
     * Only choices match a choice from this side. Two choices match when each contains the other,
     * so order and repeats do not matter: (integer | string) matches (string | integer | string).
     * Two none choices match each other, and a none choice matches nothing else.
     */
    public boolean matches(final XTCxqueryType t2) {
        if (t2 == null) {
            return false;
        } else if (!(t2.isChoiceType())) {
            return false;
        }
        XTCxqueryChoiceType choiceType2 = (XTCxqueryChoiceType)t2;

        if (isNoneChoice && choiceType2.isNoneChoiceType()) {
            return true;
        } else if (isNoneChoice || choiceType2.isNoneChoiceType()) {
            return false;
        }
        
        if (!(this.contains(choiceType2) && choiceType2.contains(this))) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Checks if this type contains the base type <code>type</code>.
     * @param otherType
     *      the type to check
     * @return
     *      true if this contains <code>otherType</code>
     */
    public boolean contains (final XTCxqueryType otherType) {
        // An item must match some member. A choice must have every member contained, so a choice
        // with an empty member list is contained in any choice. Any other argument, such as a
        // sequence type, is never contained.
        if (!otherType.isChoiceType() && otherType.isItemType()) {
            // check if one element of choice array matches the itemType
            for (int i = 0; i < choices.size(); i++) {
                if (((XTCxqueryType)choices.get(i)).matches(otherType)) {
                    return true;
                }
            }
            
            return false;
        } else if (otherType.isChoiceType()) {
            // check for each element of the other choice array if this contains the type
            
            XTCxqueryType[] typeArray = ((XTCxqueryChoiceType)otherType).getTypeArray();
            for (int i = 0; i < typeArray.length; i++) {
                if (!(contains(typeArray[i]))) {
                    return false;
                }
            }
            
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Checks if every member of this type has the subtype <code>other</code>.
     * @param other
     *      choicetype to check
     * @return boolean value
     */
    public boolean hasSubType(final XTCxqueryType other) {
        // True only when every member accepts other as a subtype. True for an empty member list.
        for (int i = 0; i < choices.size(); i++) {
            if (!(((XTCxqueryType)choices.get(i)).hasSubtype(other))) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Checks if every member of this type is the subtype of <code>other</code>.
     * @param other
     *      choicetype to check
     * @return boolean value
     */
    public boolean hasSupertype(final XTCxqueryType other) {
        // The reverse check: every member must be a subtype of other. XTCxqueryItemType.hasSubtype
        // relies on it when its argument is a choice.
        for (int i = 0; i < choices.size(); i++) {
            if (!(other.hasSubtype(((XTCxqueryType)choices.get(i))))) {
                return false;
            }
        }
        
        return true;
    }
}
