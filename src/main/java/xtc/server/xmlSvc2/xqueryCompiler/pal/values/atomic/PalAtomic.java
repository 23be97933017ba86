/*
 * Base for the atomic PAL values (boolean, string and numerics). It defines a three-way comparison
 * and single-item tuple equality using only the six relational methods each subclass supplies.
 * compareTo asks eq first and only then lt, so a subclass must keep those two consistent with each
 * other. Conversions to int, double, decimal, bytes and string are left to subclasses.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic;

import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalAbstractItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;

public abstract class PalAtomic extends PalAbstractItem implements PalItem
{
    // necessary to make this PalItem work at all

	public abstract String toString();

    // required for compareTo function

    public int compareTo(PalItem item) throws PalException
    {
        if (! (item instanceof PalAtomic))
            throw new PalException("PalInteger [compareTo] Cannot compare item of type " + item.getClass().getSimpleName() + " with a numeric");

        // Example: PalInteger 3 against PalDouble 3.0 widens to 3.0 == 3.0 and returns 0. When
        // neither eq nor lt holds, 1 is returned without gt ever being called.
        if (this.eq((PalAtomic)item))
            return 0;

        return this.lt((PalAtomic)item) ? -1 : 1;
    }

    // required for equality on PalTuples

	public boolean equals(PalTuple other) throws PalException
	{
		// This takes a PalTuple, so it overloads Object.equals rather than overriding it. A
		// one-item tuple counts as equal when compareTo gives 0, and any other size is unequal. A
		// non-atomic single item makes compareTo throw, and that exception propagates.
		if (other.tupleSize() == 1)
		{
			PalItem otherItem = other.getTupleItemAtPos(0);
			if (this.compareTo(otherItem) == 0)
				return true;
			else
				return false;
		}

		return false;
	}

    /*
     * Atomic
     */

    public abstract int intValue() throws PalException;
    public abstract double decValue() throws PalException;
    public abstract double doubleValue() throws PalException;

    public abstract byte[] byteValue();
    public abstract String stringValue();

    // required for comparisons of numerics

    public abstract boolean eq(PalAtomic other) throws PalException;
    public abstract boolean ne(PalAtomic other) throws PalException;
    public abstract boolean lt(PalAtomic other) throws PalException;
    public abstract boolean le(PalAtomic other) throws PalException;
    public abstract boolean gt(PalAtomic other) throws PalException;
    public abstract boolean ge(PalAtomic other) throws PalException;

}
