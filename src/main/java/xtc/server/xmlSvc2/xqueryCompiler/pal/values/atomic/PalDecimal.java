/*
 * Holds a decimal as a Java Double and supplies arithmetic and comparison for it. Arithmetic reads
 * the other operand as a double. Every result is a PalDecimal except idiv, which yields a
 * PalInteger, so mixing with integers or doubles gives a decimal. Comparisons first try the other
 * operand's decValue. When that throws PalException, as for a PalString that does not parse, they
 * fall back to comparing the two string forms lexically.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic;

import xtc.server.util.XTCcalc;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;

/**
 * A numeric value in the PAL library
 * 
 */

public class PalDecimal extends PalNumeric implements PalItem
{
    private Double value;

    public PalDecimal( Double value )
    {
        this.value = value;
    }

    public PalDecimal( double value )
    {
        this.value = new Double( value );
    }

    /**
     * Parsing follows Double's string rules, so "1e3" gives 1000.0. Any parse failure, including
     * null text, is rethrown as a PalException that is passed the input.
     */
    public PalDecimal( String value ) throws PalException
    {
        try
        {
            this.value = new Double( value );
        }
        catch( Exception ex )
        {
            throw new PalException( "Could not decimal value from '%s'", value );
        }
    }

    // necessary to make this PalItem work at all

    public String toString()
    {
        return value.toString();
    }

    // functions specific to class

    public PalNumeric plus(PalNumeric other) throws PalException
    {
        // Example: PalDecimal 1.5 plus PalInteger 2 reads 2 as 2.0 and returns PalDecimal 3.5.
        return new PalDecimal(this.decValue() + other.doubleValue());
    }
    public PalNumeric minus(PalNumeric other) throws PalException
    {
        return new PalDecimal(this.decValue() - other.doubleValue());
    }
    public PalNumeric times(PalNumeric other) throws PalException
    {
        return new PalDecimal(this.decValue() * other.doubleValue());
    }
    public PalNumeric div(PalNumeric other) throws PalException
    {
        double otherValue = other.doubleValue();
        
        // The check also catches -0.0, since -0.0 == 0 is true in Java.
        if (otherValue == 0)
            throw new PalException("PalDouble [div] DynamicError: Division by zero");

        return new PalDecimal(this.doubleValue() / otherValue);
    }
    public PalNumeric idiv(PalNumeric other) throws PalException
    {
        double otherValue = other.doubleValue();

        if (otherValue == 0)
            throw new PalException("PalDouble [idiv] DynamicError: Division by zero");

        // The int cast truncates toward zero: 7.5 idiv 2 gives 3.75 and then PalInteger 3.
        // Quotients beyond the int range clamp to Integer.MAX_VALUE or Integer.MIN_VALUE.
        return new PalInteger((int)(this.doubleValue() / otherValue));
    }
    public PalNumeric mod(PalNumeric other) throws PalException
    {
        // A zero divisor is not rejected here, and Java's double % then returns NaN. The result's
        // sign follows this value, so -7.5 mod 2 gives -1.5.
        return new PalDecimal(this.decValue() % other.doubleValue());
    }

    /*
     * Atomic
     */
    public boolean eq(PalAtomic other) throws PalException
    {
        try
        {
            double cmpValue = other.decValue();

            if (this.decValue() == cmpValue)
                return true;

            return false;
        }
        catch (PalException ex)
        {
            // Fallback for when the other value has no numeric reading. Both string forms come
            // from Double.toString, so 10 is compared as "10.0".
            if (this.stringValue().compareTo(other.stringValue()) == 0)
                return true;

            return false;
        }
    }

    public boolean ne(PalAtomic other) throws PalException
    {
        return ! eq(other);
    }

    public boolean lt(PalAtomic other) throws PalException
    {
        try
        {
            double cmpValue = other.decValue();

            // Any comparison involving NaN is false, so NaN is neither less, equal nor greater,
            // and ne reports true.
            if (this.decValue() < cmpValue)
                return true;

            return false;
        }
        catch (PalException ex)
        {
            if (this.stringValue().compareTo(other.stringValue()) < 0)
                return true;

            return false;
        }
    }
    public boolean le(PalAtomic other) throws PalException
    {
        try
        {
            double cmpValue = other.decValue();

            if (this.decValue() <= cmpValue)
                return true;

            return false;
        }
        catch (PalException ex)
        {
            if (this.stringValue().compareTo(other.stringValue()) <= 0)
                return true;

            return false;
        }
    }
    public boolean gt(PalAtomic other) throws PalException
    {
        try
        {
            double cmpValue = other.decValue();

            if (this.decValue() > cmpValue)
                return true;

            return false;
        }
        catch (PalException ex)
        {
            if (this.stringValue().compareTo(other.stringValue()) > 0)
                return true;

            return false;
        }
    }
    public boolean ge(PalAtomic other) throws PalException
    {
        try
        {
            double cmpValue = other.decValue();

            if (this.decValue() >= cmpValue)
                return true;

            return false;
        }
        catch (PalException ex)
        {
            if (this.stringValue().compareTo(other.stringValue()) >= 0)
                return true;

            return false;
        }
    }

    public int intValue() throws PalException
    {
        // Double.intValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
        return value.intValue();
    }

    public double doubleValue() throws PalException
    {
        return value;
    }

    public double decValue() throws PalException
    {
        return value;
    }

    public boolean booleanValue() throws PalException
    {
        // Any non-zero value, NaN included, is true, while 0.0 and -0.0 are false.
        if (this.decValue() != 0.0)
            return true;

        return false;
    }

    public String stringValue()
    {
        return value.toString();
    }

    public byte[] byteValue()
    {
        // The byte form is produced by XTCcalc from the primitive double.
        return XTCcalc.getBytes( value.doubleValue() );
    }
}
