/*
 * Wraps one Java boolean as a PAL atomic, with logical operators and the six comparisons ordered
 * false before true. Each comparison reads the other operand through its booleanValue. A PalString
 * or numeric operand is therefore judged by its truth value, not by its text or number.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic;

import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;

/**
 * A "boolean" value in the PAL library
 * 
 */

public class PalBoolean extends PalAtomic implements PalItem
{
    private boolean value;

    public PalBoolean( boolean value )
    {
        this.value = value;
    }

    // necessary to make this PalItem work at all

    public String toString()
	{
		if (value)
			return "true";

		return "false";
	}

    // functions specific to class

	public boolean and(PalBoolean other) throws PalException
	{
		// and and or return a plain Java boolean, not a new PalBoolean. Short-circuiting skips the
		// other operand's booleanValue when this alone settles the result.
		if (value && other.booleanValue())
			return true;

		return false;
	}

	public boolean or(PalBoolean other) throws PalException
	{
		if (value || other.booleanValue())
			return true;

		return false;
	}

	public boolean not()
	{
		return ! value;
	}

    /*
     * Atomic
     */

	public boolean eq(PalAtomic other) throws PalException
	{
		// Example: true eq PalString "abc" holds, because PalString.booleanValue treats unparsable
		// non-empty text as true. PalString "0" counts as false.
		if (value == other.booleanValue())
			return true;
		
		return false;
	}
	
	public boolean ne(PalAtomic other) throws PalException
	{
		return (value ^ other.booleanValue());
	}

	public boolean lt(PalAtomic other) throws PalException
	{
		if ((! value) && other.booleanValue())
			return true;
		
		return false;
	}
	/**
	 * le fails only for true against false, the one pair in which this value is greater.
	 */
	public boolean le(PalAtomic other) throws PalException
	{
		if (value && ! other.booleanValue())
			return false;

		return true;
	}
	
	public boolean gt(PalAtomic other) throws PalException
	{
		if (value && (! other.booleanValue()))
			return true;
		
		return false;
	}
	public boolean ge(PalAtomic other) throws PalException
	{
		if ((! value) && other.booleanValue())
			return false;

		return true;
	}

	public int intValue() throws PalException
	{
		if (value)
			return 1;

		return 0;
	}

	public double doubleValue() throws PalException
	{
		if (value)
			return 1.0;

		return 0.0;
	}

    public double decValue() throws PalException
    {
        if (value)
            return 1.0;

        return 0.0;
    }

    public boolean booleanValue() throws PalException
    {
        return value;
    }

    public String stringValue()
    {
        if (value)
            return "true";

        return "false";
    }

    /**
     * Returns null, so no byte form is produced for booleans.
     */
    public byte[] byteValue() {return null;}
}
