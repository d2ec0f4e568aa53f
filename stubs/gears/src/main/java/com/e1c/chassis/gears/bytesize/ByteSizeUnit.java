// Stand-in for the maker's module com.e1c.chassis.gears.
package com.e1c.chassis.gears.bytesize;

import java.math.BigInteger;

/**
 * Units of byte size, each 1024 times the one before.
 */
public enum ByteSizeUnit
{
    B, KB, MB, GB, TB, PB, EB, ZB, YB;

    private static final BigInteger BASE = BigInteger.valueOf(1024);

    /**
     * @return the number of bytes in one unit
     */
    BigInteger getFactor()
    {
        return BASE.pow(ordinal());
    }

    /**
     * Converts an amount in this unit to the target unit, dropping any remainder.
     *
     * @param amount the amount in this unit, not {@code null}
     * @param target the target unit, not {@code null}
     * @return the amount in the target unit
     */
    public BigInteger convert(final BigInteger amount, final ByteSizeUnit target)
    {
        return amount.multiply(getFactor()).divide(target.getFactor());
    }
}
