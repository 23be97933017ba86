/*
 * Wraps a Java string as a PAL atomic whose comparisons are lexical only against another
 * PalString. Against any other atomic they hand off to that operand with the operator mirrored, so
 * the numeric or boolean class decides how to read the text. Conversions parse the text on each
 * call and turn parse failures into PalException, which is what lets numeric comparisons fall back
 * to string order.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic;

import xtc.server.util.XTCcalc;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;

/**
 * A string value in the PAL library
 * 
 */

public class PalString extends PalAtomic implements PalItem
{
    private String value;

    public PalString( String value )
    {
        this.value = value;
    }

    // necessary to make this PalItem work at all

    public String toString()
    {
        return value;
    }

    /*
     * Atomic
     */
    public boolean eq(PalAtomic other) throws PalException
    {
        // Example: PalString "5" eq PalInteger 5 becomes PalInteger 5 eq "5", which parses the
        // text and returns true.
        if (! (other instanceof PalString))
            return other.eq(this);

        return value.equals(other.stringValue());
    }
    public boolean ne(PalAtomic other) throws PalException
    {
        return ! eq(other);
    }

    public boolean lt(PalAtomic other) throws PalException
    {
        // lt is mirrored as gt on the other operand, le as ge, and so on. For example, "5" lt
        // PalInteger 7 asks 7 gt "5", which is true.
        if (! (other instanceof PalString))
            return other.gt(this);
        else
        {
            // String.compareTo orders by UTF-16 code units, so "10" sorts before "9".
            if (value.compareTo(other.stringValue()) < 0)
                return true;

            return false;
        }
    }
    public boolean le(PalAtomic other) throws PalException
    {
        if (! (other instanceof PalString))
            return other.ge(this);
        else
        {
            if (value.compareTo(other.stringValue()) <= 0)
                return true;

            return false;
        }
    }
    public boolean gt(PalAtomic other) throws PalException
    {
        if (! (other instanceof PalString))
            return other.lt(this);
        else
        {
            if (value.compareTo(other.stringValue()) > 0)
                return true;

            return false;
        }
    }
    public boolean ge(PalAtomic other) throws PalException
    {
        if (! (other instanceof PalString))
            return other.le(this);
        else
        {
            if (value.compareTo(other.stringValue()) >= 0)
                return true;

            return false;
        }
    }

    public int intValue() throws PalException
    {
        try
        {
            // parseInt accepts only an optional sign and decimal digits. "12" works, but "12.0" or
            // " 12" throws and is converted to PalException.
            return Integer.parseInt(value);
        }
        catch (Exception ex)
        {
            throw new PalException("Could not parse integer value from '%s'", value);
        }
    }

    public double doubleValue() throws PalException
    {
        try
        {
            return Double.parseDouble(value);
        }
        catch (Exception ex)
        {
            throw new PalException("Could not parse double value from '%s'", value);
        }
    }

    public double decValue() throws PalException
    {
        try
        {
            return Double.parseDouble(value);
        }
        catch (Exception ex)
        {
            throw new PalException("Could not parse decimal value from '%s'", value);
        }
    }

    public boolean booleanValue() throws PalException
    {
        // Empty text is false, and text that parses as an int is true unless it is zero. Any other
        // text, such as "false" or "0.0", is true.
        if (value.equals(""))
            return false;

        try
        {
            if (Integer.parseInt(value) != 0)
                return true;
            else
                return false;
        }
        catch (Exception ex)
        {
            return true;
        }
    }

    public String stringValue()
    {
        return value;
    }

    public byte[] byteValue()
    {
        return XTCcalc.getBytes(value);
    }
}
