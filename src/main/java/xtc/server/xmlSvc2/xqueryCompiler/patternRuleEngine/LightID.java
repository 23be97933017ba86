package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import xtc.server.xmlSvc2.XQueryException;

/**
 * 
 * LightID represents a node identifier of the type DeweyID as all others,
 * but its main purpose is not the identification of a node within a tree structure 
 * (particularly as the QgmOperators themselves know about it by means of
 * parent-, child- and sibling-references) but the unique identification within a set of nodes.
 * The divisions are kept in a short array that is doubled when a new child level
 * needs more room and halved in {@link #getParent()} when less than half of it is used,
 * to keep the memory footprint low.
 * 
 *
 */
public final class LightID implements Comparable {

	//Caution: Do not make the short array a generic array 
	// because the generic parameter induces the allocation of an object array,
	// we will be more memory efficient with short and Short type allocation
	
	//Distance between the divisions of consecutive siblings
	private final short distance = 1;
	/**
	 * Arrays start with 8 slots; getParent never shrinks an array below this size.
	 */
	final private short initialArraySize = 8;
	/**
	 * Only the first size entries are in use; slots past size are spare room for createChild.
	 */
	private short[] divisions;
	private int size;
	
	/**
	 * The constructor returns an initially labeled LightID. 
	 */
	public LightID() {
		// A new LightID is the root "1": level 0, stored in an 8-slot array.
		this.divisions = new short[initialArraySize];
		this.size = 1;
		//label the first node using the starting position 1
		divisions[0] = distance;
	}
	
	/**
	 * Takes the given array as it is, without copying it, so the caller must not write to it
	 * afterwards.
	 */
	private LightID(short[] divisions, int size) {
		this.divisions = divisions;
		this.size = size;
	}
	
	/**
	 * An inserter for new descendants.
	 * This is a simple solution because LightID is used as an internal solution of the engine
	 * 
	 * @return returns a new child LightID according to the current LightID
	 * @throws XQueryException
	 */
	public LightID createChild() throws XQueryException {
		int divisionsLength = divisions.length;
		// Grows one step early so a free slot always remains. Example: size 7 in 8 slots gives a
		// child of size 8 in a 16-slot array.
		if (size + 1 == divisions.length) {
			divisionsLength = divisionsLength * 2;
		}
		short[] newDivisions = new short[divisionsLength];
		System.arraycopy(divisions, 0, newDivisions, 0, size);
		// A first child always ends in 2. Example: the first child of "1" is "1.2" and its next
		// sibling is "1.3".
		newDivisions[size] = (short)(distance + distance);
		int newSize = size + 1;
		return new LightID(newDivisions, newSize); 
	}

	/**
	 * Calculates the lowest common ancestor of the current LightID and given LightID.
	 * 
	 * @return LightID of the lowest common ancestor of the current LightID and given LightID
	 */
	public LightID getLca(LightID given) {
		// Compares divisions 0..minLevel, which is the length of the shorter ID. Example: 1.2.3
		// and 1.2.4 give 1.2, and 1.2 and 1.2.5 give 1.2.
		int minLevel = (getLevel() < given.getLevel() ? getLevel() : given.getLevel()); 
		//by a non primitive way we get the divisions
		short[] givenDivisions = given.getDivisions();
		//get the first different division number 
		int commonPrefix ;
		for(commonPrefix = 0 ; commonPrefix <= minLevel ; commonPrefix++) {
			if(divisions[commonPrefix] != givenDivisions[commonPrefix])
				break;
		}

		// commonPrefix is the number of equal leading divisions, so the result has that many
		// divisions, plus one spare slot for createChild.
		short[] newDivisions = new short[commonPrefix + 1];
		System.arraycopy(divisions, 0, newDivisions, 0, commonPrefix);

		return new LightID(newDivisions, commonPrefix);
	}
	
    /**
     * Creates and yields a LightID as the next sibling of this LightID.
     *
     * @return The next sibling of this LightID
     */
    public LightID createNextSibling() throws XQueryException
    {
        // the next sibling is the same as the current, but in the last number
        // is incremented
        short[] newDivisions	= new short[divisions.length];
        // Copies all but the last division, then adds distance to it. Example: 1.2.3 becomes
        // 1.2.4. The array length stays the same.
        System.arraycopy(divisions, 0, newDivisions, 0, size - 1);
        
        //add the distance to continue using an equal distance
        newDivisions[size - 1] = (short) ((divisions[size - 1] + distance));
        int newSize = size;
        return new LightID(newDivisions, newSize);		
    }

    /**
     * Creates and yields a LightID as the parent of this LightID.
     * If current LightID is a top (level=0),
     * then <code>null</code> is returned.
     *
     * @return The parent of this LightID
     */
    public LightID getParent() throws XQueryException
    {
        if (size == 1)  // this LightID is a top
            return null;
		int divisionsSize = divisions.length;
		// Halves the array only above the initial size, and only when this ID's level is below
		// half the length. Example: a level 6 ID in 16 slots gives a parent of size 6 in 8 slots.
		if(divisionsSize > initialArraySize) {
			//shrink strategy
			if(getLevel() < (divisionsSize / 2)) {
				//allocating achieves a 50% array shrink 	
				divisionsSize = (divisionsSize / 2);
			}
			
		}
		
        // the parent is the same as the current, but the number is removed
        short[] newDivisions	= new short[divisionsSize];
        // Copying getLevel() divisions, which is size - 1, drops the last one.
        System.arraycopy(divisions, 0, newDivisions, 0, getLevel());
        
        int newSize = getLevel();
        return new LightID(newDivisions, newSize);
    }

    /**
     * Yields the getLevel of this LightID. (the top node has getLevel 0,
     * its children have getLevel 1, etc.)
     *
     * @return The getLevel of this LightID
     */
    public int getLevel()
    {
        // The root has size 1 and so level 0.
        return (size - 1);
    }
    
    /**
     * Checks and yields if the LightID given is the same as this LightID<br>
     * <br>
     * in formal: v=w iff.
     * <ul>
     * <li>size(v)=size(w) and v(i)=w(i), 1<=i<=size(v)
     * </ul>
     *
     * @param lightID LightID to compare
     * @return If equal return TRUE, otherwise FALSE
     */
    public boolean equals(LightID lightID)
    {
        // different levels -> nodes are not the same
        if (lightID.getLevel() != getLevel())
            return false;

        // check each division
        short[] given = lightID.getDivisions();
        // Levels are already equal here, so all size divisions are compared.
        for(int i = 0; i<(lightID.getLevel() + 1); i++){

        if (divisions[i] != given[i]) {
        	return false;
            }
        }

        return true;
    }

    /**
     * Checks and yields if this LightID is a descendant of the LightID given<br>
     * <br>
     * in formal: v sub?_w iff.
     * <ul>
     * <li>size(v)>size(w) and v(i)=w(i), 1<=i<=size(w)
     * </ul>
     *
     * @param lightID
     * @return If this LightID is a descendant of the Light ID given, then <code>true</code> is returned, otherwise <code>false</code>
     */
    public boolean isDescendantOf(LightID lightID)
    {
        // If the given node is not at a level above that of the current
        // one, it can't be an ancestor for sure
        if (lightID.getLevel() >= getLevel())
            return false;

        // check each division
        short[] given = lightID.getDivisions();
        // Only the ancestor's divisions are compared. Example: 1.2.3 is a descendant of 1.2 but
        // not of 1.3.
        for(int i=0 ; i < (lightID.getLevel() + 1) ; i++)
            if (divisions[i] != given[i])
            	return false;

        return true;
    }

    
    /**
     * Checks and yields if this LightID is a child of the LightID given<br>
     * <br>
     * in formal: v\to_w iff.: size(v)=size(w)+1 and v(i)=w(i), 1<=i<=size(w)
     * <ul>
     * <li>v is the descendant of w (v\subRight_w) and</li>
     * <li>getLevel(v)=getLevel(w)+1
     * </ul>
     *
     * @param lightID 
     * @return If this LightID is a child of the LightID given, then <code>true</code> is returned, otherwise <code>false</code>
     */
    public boolean isChildOf(LightID lightID)
    {
        // first check if descendant
        if (!isDescendantOf(lightID))
            return false;

        // check level
        if ((getLevel()-1) != lightID.getLevel())
            return false;

        return true;
    }

    /**
     * Method to implement comparable interface for sets<br/>
     * <br/>
     * Checks and yields the relation between two LightIDs using lexical order<br>
     * <br>
     * in formal: v=w: v\doteq w iff.
     * <ul>
     * <li>for getLevel(v) and getLevel(w) until Dewey-division is not the same<br>
     *   or getLevel is reached
     * <li>use division representation for comparison<br>
     *   e.g. 1 < 1.2.3 < 1.3.1 ...
     * </ul>
     *
     * @param o The LightID used to compare
     * @return If v<w then return -1<br>
     *   if v=w then return 0<br>
     *   if v>w then return 1
     */
    public int compareTo(Object o)
    {
    	// Throws ClassCastException if o is not a LightID.
    	LightID given = (LightID) o;
        // first solve for smaller levels (find the part that is equal)
        int checkLength = (getLevel() < given.getLevel() ? getLevel() : given.getLevel()); 
        // check each number
        short[] givenArray = given.getDivisions();
        // Compares the shared prefix first, then puts the shorter ID (the ancestor) first.
        // Example: 1.2 < 1.2.3 < 1.3, so sorting gives document order.
        for(int i=0 ; i < (checkLength + 1) ; i++){
            if (divisions[i] < givenArray[i])
                return -1;
            else if (divisions[i] > givenArray[i])
                return 1;
        }

        // different levels -> return nodes are ordered
        if (getLevel() < given.getLevel())
            return -1;
        else if (getLevel() > given.getLevel())
            return 1;

        // lexical should be the same
        return 0;
    }
    
    /**
     * Returns the underlying division array itself (not a copy).
     * 
     * @return Dewey-IDs division numbers as an array of shorts 
     * 
     */
    private short[] getDivisions() {
    	//TODO should be handled within the lightid and not as external method 
    	return divisions;
    }

	/**
	 * Yields a string representation of this LightID<br>
	 * <br>
	 * The returned string will be in the format number.number...<br>
	 * (e.g., "1.2.3.10")
	 *
	 * @return String representation of this LightID
	 */
	public String toString() 
	{
		// Example: divisions {1, 2, 3} with size 3 print as "1.2.3".
		StringBuilder result = new StringBuilder(size * 2);

		// put all the numbers separated by a dot
		for(int i=0; i<size - 1; i++) {
			result.append(divisions[i] + ".");
		}
		result.append(divisions[size - 1]);
        
		return result.toString();	
	}

}
