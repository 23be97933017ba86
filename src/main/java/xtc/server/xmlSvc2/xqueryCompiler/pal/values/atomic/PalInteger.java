/*
 * Holds a 32-bit integer and supplies PAL arithmetic whose result class follows the other
 * operand's runtime class. Integer with integer stays a PalInteger, while a PalDouble or
 * PalDecimal operand promotes the result to that class. div always returns a PalDouble and idiv
 * always a PalInteger. Comparisons widen this value to double and compare it with the other
 * operand's doubleValue. When the other operand cannot be read as a number, they fall back to
 * lexical string comparison.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic;

import xtc.server.util.XTCcalc;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;

/**
 * A numeric value in the PAL library
 * 
 */

public class PalInteger extends PalNumeric implements PalItem
{
    private Integer value;

    public PalInteger( Integer value )
    {
        this.value = value;
    }

    public PalInteger( int value )
    {
        this.value = new Integer( value );
    }

    /**
     * Integer's string constructor accepts only an optional sign and decimal digits. "12" parses,
     * but "12.0" or "1e2" ends in a PalException.
     */
    public PalInteger( String value ) throws PalException
    {
        try
        {
            this.value = new Integer( value );
        }
        catch( Exception ex )
        {
            throw new PalException( "Could not integer value from '%s'", value );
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
        // Integer plus integer uses int arithmetic and wraps on overflow, so 2147483647 plus 1
        // gives -2147483648. Any PalNumeric of another class is rejected with PalException.
        if (other instanceof PalInteger)
            return new PalInteger(value + other.intValue());
        else if (other instanceof PalDouble)
            return new PalDouble(value + other.doubleValue());
        else if (other instanceof PalDecimal)
            return new PalDecimal(value + other.decValue());
        else
            throw new PalException("PalInteger [plus] DynamicError: Could not cast following type to a numeric: " + other.getClass().getSimpleName());
    }
    public PalNumeric minus(PalNumeric other) throws PalException
    {
        if (other instanceof PalInteger)
            return new PalInteger(value - other.intValue());
        else if (other instanceof PalDouble)
            return new PalDouble(value - other.doubleValue());
        else if (other instanceof PalDecimal)
            return new PalDecimal(value - other.decValue());
        else
            throw new PalException("PalInteger [minus] DynamicError: Could not cast following type to a numeric: " + other.getClass().getSimpleName());
    }
    public PalNumeric times(PalNumeric other) throws PalException
    {
        // Int multiplication also wraps, so 65536 times 65536 gives 0.
        if (other instanceof PalInteger)
            return new PalInteger(value * other.intValue());
        else if (other instanceof PalDouble)
            return new PalDouble(value * other.doubleValue());
        else if (other instanceof PalDecimal)
            return new PalDecimal(value * other.decValue());
        else
            throw new PalException("PalInteger [times] DynamicError: Could not cast following type to a numeric: " + other.getClass().getSimpleName());
    }
    public PalNumeric div(PalNumeric other) throws PalException
    {
        // This local shadows the field, hence this.value below. The field is unboxed and divided
        // in double arithmetic, so 7 div 2 gives PalDouble 3.5.
        double value = other.doubleValue();
        if (value == 0)
            throw new PalException("PalInteger [div] DynamicError: Division by zero");
        return new PalDouble(this.value / value);
    }
    public PalNumeric idiv(PalNumeric other) throws PalException
    {
        // The divisor is truncated to int first. 7 idiv 2.5 uses 2 and gives 3, while 7 idiv 0.5
        // sees 0 and throws division by zero.
        int value = other.intValue();
        if (value == 0)
            throw new PalException("PalInteger [idiv] DynamicError: Division by zero");
        // Int division truncates toward zero, so -7 idiv 2 gives -3.
        return new PalInteger(this.value / value);
    }
    public PalNumeric mod(PalNumeric other) throws PalException
    {
        // Each branch checks its own divisor for zero before taking the remainder. The result's
        // sign follows this value, so -7 mod 3 gives -1 and 7 mod -3 gives 1.
        if (other instanceof PalInteger)
        {
            int value = other.intValue();

            if (value == 0)
                throw new PalException("PalInteger [mod] DynamicError: Division by zero");

            return new PalInteger(this.value % value);
        }
        else if (other instanceof PalDouble)
        {
            double value = other.doubleValue();

            if (value == 0)
                throw new PalException("PalInteger [mod] DynamicError: Division by zero");

            return new PalDouble(this.value % value);
        }
        else if (other instanceof PalDecimal)
        {
            double value = other.decValue();

            if (value == 0)
                throw new PalException("PalInteger [mod] DynamicError: Division by zero");

            return new PalDecimal(this.value % value);
        }
        else
        {
            throw new PalException("PalInteger [div] DynamicError: Could not cast following type to a numeric: " + other.getClass().getSimpleName());
        }
    }

    /*
     * Atomic
     */
    public boolean eq(PalAtomic other) throws PalException
    {
        try
        {
            double cmpValue = other.doubleValue();

            // this.value is unboxed and widened to double, so 3 eq PalDouble 3.0 and 3 eq
            // PalString "3" both hold.
            if (this.value == cmpValue)
                return true;

            return false;
        }
        catch (PalException ex)
        {
            // Reached only when the other operand has no numeric reading, such as PalString "x".
            // The two texts are then compared lexically.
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
            double cmpValue = other.doubleValue();

            if (this.value < cmpValue)
                return true;

            return false;
        }
        catch (PalException ex)
        {
            // Example: 10 lt PalString "abc" compares "10" with "abc" by character codes and is
            // true.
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

            if (this.value <= cmpValue)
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

            if (this.value > cmpValue)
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

            if (this.value >= cmpValue)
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

    public double decValue() throws PalException
    {
        return value.doubleValue();
    }

    public int intValue() throws PalException
    {
        return value;
    }

    public double doubleValue() throws PalException
    {
        return value.doubleValue();
    }

    public boolean booleanValue() throws PalException
    {
        // Zero is false and any other value is true.
        if (value != 0)
            return true;

        return false;
    }

    public String stringValue()
    {
        return value.toString();
    }

    public byte[] byteValue()
    {
        // The byte form comes from XTCcalc applied to the primitive int.
        return XTCcalc.getBytes( value.intValue() );
    }
}
