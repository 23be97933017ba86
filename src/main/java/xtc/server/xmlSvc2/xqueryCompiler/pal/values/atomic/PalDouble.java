/*
 * Holds a double-precision value and supplies arithmetic and comparisons that always read the
 * other operand through doubleValue. plus, minus, times, div and mod return a PalDouble whatever
 * the other numeric class, while idiv truncates into a PalInteger. A PalString that does not parse
 * cannot be read as a double. For such an operand, each comparison falls back to the lexical order
 * of the two string forms, so the outcome depends on which path is taken.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic;

import xtc.server.util.XTCcalc;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;

/**
 * A numeric value in the PAL library
 *
 */

public class PalDouble extends PalNumeric implements PalItem
{
    private Double value;

    public PalDouble( Double value )
    {
        this.value = value;
    }

    public PalDouble( double value )
    {
        this.value = new Double( value );
    }

    /**
     * Text is parsed by Double's rules, so "NaN", "Infinity" and "1e-3" are accepted. A failed
     * parse becomes a PalException that is passed the text.
     */
    public PalDouble( String value ) throws PalException
    {
        try
        {
            this.value = new Double( value );
        }
        catch( Exception ex )
        {
            throw new PalException( "Could not double value from '%s'", value );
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
        // Example: PalDouble 0.5 plus PalInteger 3 gives PalDouble 3.5. A PalDecimal operand is
        // also read as a double, and the result stays a PalDouble.
        return new PalDouble(this.doubleValue() + other.doubleValue());
    }
    public PalNumeric minus(PalNumeric other) throws PalException
    {
        return new PalDouble(this.doubleValue() - other.doubleValue());
    }
    public PalNumeric times(PalNumeric other) throws PalException
    {
        return new PalDouble(this.doubleValue() * other.doubleValue());
    }
    public PalNumeric div(PalNumeric other) throws PalException
    {
        double otherValue = other.doubleValue();

        // -0.0 is rejected too, as -0.0 == 0 in Java. A nonzero divisor small enough can still
        // make the quotient overflow to infinity.
        if (otherValue == 0)
            throw new PalException("PalDouble [div] DynamicError: Division by zero");

        return new PalDouble(this.doubleValue() / otherValue);
    }
    public PalNumeric idiv(PalNumeric other) throws PalException
    {
        double otherValue = other.doubleValue();

        if (otherValue == 0)
            throw new PalException("PalDouble [idiv] DynamicError: Division by zero");

        // Example: -7.0 idiv 2 is -3.5, and the int cast truncates it toward zero to PalInteger
        // -3.
        return new PalInteger((int)(this.doubleValue() / otherValue));
    }
    public PalNumeric mod(PalNumeric other) throws PalException
    {
        // Unlike div, a zero divisor is not rejected here, and Java's double % then yields NaN.
        return new PalDouble(this.doubleValue() % other.doubleValue());
    }

    /*
     * Atomic
     */
    public boolean eq(PalAtomic other) throws PalException
    {
        try
        {
            double cmpValue = other.doubleValue();

            if (this.doubleValue() == cmpValue)
                return true;

            return false;
        }
        catch (PalException ex)
        {
            return this.stringValue().equals(other.stringValue());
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
            double cmpValue = other.doubleValue();

            if (this.doubleValue() < cmpValue)
                return true;

            return false;
        }
        catch (PalException ex)
        {
            // Lexical fallback example: PalDouble 10.0 against PalString "abc" compares "10.0"
            // with "abc". Digits sort before letters, so lt is true.
            if (this.stringValue().compareTo(other.stringValue()) < 0)
                return true;

            return false;
        }
    }
    public boolean le(PalAtomic other) throws PalException
    {
        try
        {
            double cmpValue = other.doubleValue();

            if (this.doubleValue() <= cmpValue)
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
            double cmpValue = other.doubleValue();

            if (this.doubleValue() > cmpValue)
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
            double cmpValue = other.doubleValue();

            if (this.doubleValue() >= cmpValue)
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
        // Double.intValue truncates and clamps, so 1e12 gives Integer.MAX_VALUE and NaN gives 0.
        return value.intValue();
    }

    public double decValue() throws PalException
    {
        return value;
    }

    public double doubleValue() throws PalException
    {
        return value;
    }

    public boolean booleanValue() throws PalException
    {
        // NaN counts as true here, since NaN != 0.0 holds.
        if (this.doubleValue() != 0.0)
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
