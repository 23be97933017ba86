/*
 * Abstract base for integer, double and decimal PAL values. It adds six arithmetic operations to
 * the atomic contract and requires each numeric to report a truth value. Arithmetic accepts only
 * PalNumeric operands, so a PalString must be converted before it can be added or divided. Each
 * subclass picks its own result class and zero-divisor checks.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic;

import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;

public abstract class PalNumeric extends PalAtomic implements PalItem
{
    // necessary to make this PalItem work at all

    public abstract String toString();

    // required by class

    public abstract PalNumeric plus(PalNumeric other) throws PalException;
    public abstract PalNumeric minus(PalNumeric other) throws PalException;
    public abstract PalNumeric times(PalNumeric other) throws PalException;
    public abstract PalNumeric div(PalNumeric other) throws PalException;
    public abstract PalNumeric idiv(PalNumeric other) throws PalException;
    public abstract PalNumeric mod(PalNumeric other) throws PalException;

    /*
     * Atomic
     */
    public abstract int intValue() throws PalException;
    public abstract double decValue() throws PalException;
    public abstract double doubleValue() throws PalException;
    /**
     * Declared abstract so each numeric subclass must supply its own truth value.
     */
    public abstract boolean booleanValue() throws PalException;
    public abstract String stringValue();

    public abstract boolean eq(PalAtomic other) throws PalException;
    public abstract boolean ne(PalAtomic other) throws PalException;
    public abstract boolean lt(PalAtomic other) throws PalException;
    public abstract boolean le(PalAtomic other) throws PalException;
    public abstract boolean gt(PalAtomic other) throws PalException;
    public abstract boolean ge(PalAtomic other) throws PalException;

}
