/*
 * Builds the static type of an XQuery sequence step by step from item, choice and sequence types.
 * The state is kept in one of two forms: a counted form, where one base type repeats
 * baseTypeCounter times with an occurrence indicator, or a list form that holds each member type
 * in order; an empty sequence has neither. The addType overloads move the state between these
 * forms. The query methods, toString, getQuantifier and prime each first check which form is in
 * use through occIndicator or baseType.
 */
package xtc.server.xmlSvc2.xqueryCompiler.types;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Representation of a sequence type of the type system of xquery-compiler.
 * 
 *
 */

public class XTCxquerySequenceType extends XTCxqueryAbstractType 
   implements XTCxqueryType {
    
    /**
     * No occurence of base type.
     */
    public static final int NO_OCC = 0;
    /**
     * Base type optional.
     */
    public static final int ZERO_OR_ONE_OCC = 1;
    /**
     * Base type at least one time.
     */
    public static final int ONE_OR_MANY_OCC = 2;
    /**
     * Every occurency of this base type.
     */
    public static final int ZERO_OR_MANY_OCC = 3;
  
    /**
     * List form: member types in the order they were added, and the same type may appear several
     * times.
     */
    private ArrayList typeSequence;
    /**
     * Counted form: baseType together with baseTypeCounter and occIndicator; -1 in either int
     * marks that the counted form is not in use.
     */
    private XTCxqueryType baseType;
    private int baseTypeCounter;
    private int occIndicator;
    
    /**
     * Creates new sequence type with specified itemType and occurence indicator.
     * @param baseType
     *      type of this sequence
     * @param occIndicator
     *      how many items of the base type does the sequence contain
     */
    public XTCxquerySequenceType (final XTCxqueryType baseType, final int occIndicator) {
        typeSequence = new ArrayList();
        // An item type starts the counted form with a count of 1 and ONE_OR_MANY_OCC; any other
        // type starts from the empty state, so the counters are set to -1 before addType reads
        // them.
        if (baseType.isItemType()) {
            this.baseType = baseType;
            this.baseTypeCounter = 1;
            this.occIndicator = ONE_OR_MANY_OCC;
        } else {
            this.baseTypeCounter = -1;
            this.occIndicator = -1;
            addType(baseType);
        }
    }
    
    /**
     * Creates new empty sequence type.
     */
    public XTCxquerySequenceType () {
        typeSequence = new ArrayList();
        baseType = null;
        this.baseTypeCounter = -1;
        this.occIndicator = -1;
    }
    
    public boolean hasTypeSequence () {
        return !(typeSequence.isEmpty());
    }
    
    public ArrayList getTypeSequence () {
        return typeSequence;
    }
    
    public boolean hasBaseTypeCounter () {
        if (baseTypeCounter != -1) {
            return true;
        } else {
            return false;
        }
    }
    
    public int getBaseTypeCounter () {
        return baseTypeCounter;
    }
    
    public boolean hasBaseType () {
        if (baseType != null) {
            return true;
        } else {
            return false;
        }
    }
    
    public XTCxqueryType getBaseType () {
        return baseType;
    }
    
    public boolean hasOccIndicator () {
        if (occIndicator != -1) {
            return true;
        } else {
            return false;
        }
    }
    
    public int getOccIndicator () {
        return occIndicator;
    }
    
    /**
     * Adds itemType to the sequence type.
     * @param type
     *      type to add
     */
    public void addType (final XTCxqueryType type) {
        // Choice is tested first, because a choice can also answer true to isItemType or
        // isSequenceType and would then be cast to the wrong class; a type that answers none of
        // the three is ignored.
        if (type.isChoiceType()) {
            addType((XTCxqueryChoiceType)type);
        } else if (type.isSequenceType()) {
            addType((XTCxquerySequenceType)type);
        } else if (type.isItemType()) {
            addType((XTCxqueryItemType)type);
        }
    }
    
    /**
     * Adds itemType to the sequence type.
     * @param type
     *      itemType to add
     */
    public void addType (final XTCxqueryItemType type) {
        // When baseType is null, matches returns false, so an empty or list-form sequence always
        // appends here: adding INTEGER twice to an empty sequence gives the list [INTEGER,
        // INTEGER], not a count of 2, and a counted INTEGER×2 plus STRING is flushed to [INTEGER,
        // INTEGER, STRING].
        if (!(type.matches(baseType))) {
            // if the types are not equal add baseType and the new type to 
            // to the typesequence
            for (int i = 0; i < baseTypeCounter; i++) {
                typeSequence.add(baseType);
            }
            
            baseType = null;
            baseTypeCounter = -1;
            occIndicator = -1;
            typeSequence.add(type);
        } else {
            // types are equal so change the occ indicator
            if (baseTypeCounter == -1) {
                baseTypeCounter = 1;
            } else {
                baseTypeCounter++;
            }
            
            // Adding a matching item guarantees at least one occurrence, so the optional
            // indicators become ONE_OR_MANY_OCC.
            if (occIndicator == ZERO_OR_MANY_OCC) {
                occIndicator = ONE_OR_MANY_OCC;
            } else if (occIndicator == ZERO_OR_ONE_OCC) {
                occIndicator = ONE_OR_MANY_OCC;
            }
        }
    }
    
    /**
     * Adds the type of the sequence <code>seqType</code> to this sequence type.
     * @param seqType
     *      sequence type to add
     */
    public void addType (final XTCxquerySequenceType seqType) {
        // Each branch depends on which form each side uses. An empty side takes over the form of
        // the other side; when the other side is empty, nothing is added.
        if (!this.hasBaseType() && seqType.hasTypeSequence()) {
            // List plus list appends the other's members as they stand; this branch is also taken
            // when this sequence is empty, so it takes on the list form.
            typeSequence.addAll(seqType.getTypeSequence());
        } else if (this.isEmptySequenceType() && seqType.hasBaseType()) {
            // An empty sequence takes over the other's whole counted state.
            baseType = seqType.getBaseType();
            baseTypeCounter = seqType.getBaseTypeCounter();
            occIndicator = seqType.getOccIndicator();
        } else if (this.hasTypeSequence() && seqType.hasBaseType()) {
            int occ = seqType.getBaseTypeCounter();
            XTCxqueryType type = seqType.getBaseType();
            
            // Each repeated item goes through the item overload, which appends it to the list
            // because baseType stays null, so a count of 3 adds three entries.
            for (int i = 0; i < occ; i++) {
                this.addType(type);
            }
        } else if (this.hasBaseType() && seqType.hasTypeSequence()) {
            // The counted members are written out as list entries before the other list is added
            // item by item.
            for (int i = 0; i < baseTypeCounter; i++) {
                typeSequence.add(baseType);
            }
            baseType = null;
            baseTypeCounter = -1;
            occIndicator = -1;
            
            ArrayList seqTypeSequence = seqType.getTypeSequence();
            Iterator it = seqTypeSequence.iterator();
            while (it.hasNext()) {
                this.addType((XTCxqueryType)it.next());
            }
        } else if (this.hasBaseType() && seqType.hasBaseType()) {
            // Each counted item of the other sequence is added in turn. For example, two integers
            // plus three integers give a count of 5; a differing base type turns this into the list form.
            XTCxqueryType otherType = seqType.getBaseType();
            int otherOcc = seqType.getBaseTypeCounter();
            for (int i = 0; i < otherOcc; i++) {
                this.addType(otherType);
            }
        }
    }
    
    public void addType (final XTCxqueryChoiceType choiceType) {
        // Alternatives are added one after another in their stored order, so (INTEGER | STRING)
        // extends the sequence by INTEGER and then by STRING.
        ArrayList choices = choiceType.getChoices();
        Iterator it = choices.iterator();
        while (it.hasNext()) {
            addType((XTCxqueryType)it.next());
        }
    }
    
    public String toString () {
        if (isEmptySequenceType ()) {
            return "sequenceType()";
        } else {
            String out = "sequenceType(";

            // occIndicator tells the forms apart: a counted INTEGER with ONE_OR_MANY_OCC prints
            // sequenceType(INTEGER)+, while the list [INTEGER, STRING] prints
            // sequenceType(INTEGER, STRING).
            if (occIndicator != -1) {
                out = out + baseType.toString();
                
                switch (occIndicator) {
                    case ZERO_OR_MANY_OCC:
                        out += ")*";
                        break;
                    case ZERO_OR_ONE_OCC:
                        out += ")?";
                        break;
                    case ONE_OR_MANY_OCC:
                        out += ")+";
                        break;
                }
                
                return out;
            } else {
                for (int i = 0; i < typeSequence.size(); i++) {
                    out = out + ((XTCxqueryType)typeSequence.get(i)).toString();
                    if (i < (typeSequence.size()-1)) {
                        out += ", ";
                    }
                }

                out = out + ")";               

                return out;
            }
        }
    }
    
    public boolean isSequenceType () {
        return true;
    }
    
    public boolean isEmptySequenceType () {
        // A sequence is empty only when no base type is set and the list has no entries.
        if ((baseType == null) && (typeSequence.size() == 0)) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean isNodeSequence () {
        // The counted form checks only the base type; the list form needs every member to be a
        // node kind, so an empty list counts as a node sequence.
        if (occIndicator != -1) {
            if (baseType.isAnyKind()) {
        	return true;
            } else {
        	return false;
        	}
        } else {
	        for (int i = 0; i < typeSequence.size(); i++) {
	            if (!(((XTCxqueryType)typeSequence.get(i)).isAnyKind())) {
	                return false;
	            }
	        }
	        
	        return true;
        }
    }
    
    public boolean isPlainSequence(final int baseType) {
      // The parameter shadows the field, so this.baseType names the counted base type; in the list
      // form each member must carry exactly the given code.
      if (occIndicator != -1) {
          if (this.baseType.isItemType(baseType)) {
            return true;
          } else {
            return false;
          }
      } else {
            for (int i = 0; i < typeSequence.size(); i++) {
                if (!(((XTCxqueryType)typeSequence.get(i)).isItemType(baseType))) {
                    return false;
                }
            }
    
            return true;
      }
    }
    
    public boolean isAtomicSequence () {
        // The same split as isNodeSequence, with isAnyAtomic applied to each member; an empty list
        // returns true.
        if (occIndicator != -1) {
            if (baseType.isAnyAtomic()) {
        	return true;
            } else {
        	return false;
            }
        } else {
            for (int i = 0; i < typeSequence.size(); i++) {
                if (!(((XTCxqueryType)typeSequence.get(i)).isAnyAtomic())) {
                    return false;
                }
            }
    
            return true;
        }
    }
    
    public boolean isNumericSequence () {
        // The same split again, with isNumericType applied to each member; an empty list returns
        // true.
        if (occIndicator != -1) {
            if (baseType.isNumericType()) {
        	return true;
            } else {
        	return false;
            }
        } else {
	        for (int i = 0; i < typeSequence.size(); i++) {
	            if (!(((XTCxqueryType)typeSequence.get(i)).isNumericType())) {
	                return false;
	            }
	        }
	        
	        return true;
        }
    }
    
    public int getQuantifier () {
        if (occIndicator != -1) {
            return occIndicator;
        } else {
            // In the list form the quantifier comes from the entry count: 0 or 1 entries give
            // ZERO_OR_ONE_OCC, and any larger list gives ONE_OR_MANY_OCC.
            if (typeSequence.size() <= 1) {
                return ZERO_OR_ONE_OCC;
            } else if (typeSequence.size() > 0) {
                return ONE_OR_MANY_OCC;
            } else {
                return ZERO_OR_MANY_OCC;
            }
        }
    }
    
    public XTCxqueryChoiceType prime () {
        // An empty sequence becomes the none-choice; a counted one becomes a one-alternative
        // choice and loses its count, so INTEGER×3 primes to choiceType(INTEGER); a list becomes a
        // choice of all its entries, with duplicates kept and nested choices flattened by the
        // choice constructor.
        if (isEmptySequenceType()) {
            return new XTCxqueryChoiceType();
        } else if (baseType != null) {
            XTCxqueryType[] typeArray = {baseType};
            return new XTCxqueryChoiceType(typeArray);
        } else {
            // convert typesequence to typearray
            XTCxqueryType[] typeArray = new XTCxqueryType[typeSequence.size()];
            for (int i = 0; i < typeSequence.size(); i++) {
                typeArray[i] = (XTCxqueryType)typeSequence.get(i);
            }
            return new XTCxqueryChoiceType(typeArray);
        }
    }
    
    public boolean matches(final XTCxqueryType t2) {
        if (t2 == null) {
            return false;
        } else if (!(t2.isSequenceType())) {
            return false;
        }
        
        // Once t2 is a sequence, the result is false only when exactly one side is empty and the
        // two sides also disagree on both isAtomicSequence and isNodeSequence; every other pair
        // matches, whatever the member types.
        if (isEmptySequenceType() != t2.isEmptySequenceType()) {
	        if (!(this.isAtomicSequence() == t2.isAtomicSequence())) {
	            if (!(this.isNodeSequence() == t2.isNodeSequence())) {
	                return false;
	            }
	        }
        }

        return true;
    }
}
