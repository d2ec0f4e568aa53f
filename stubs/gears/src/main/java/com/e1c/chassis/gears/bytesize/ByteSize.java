// Stand-in for the maker's module com.e1c.chassis.gears.
package com.e1c.chassis.gears.bytesize;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A byte size written as a non-negative integer and a unit, such as {@code 10 MB} or {@code 512B}.
 */
public final class ByteSize
{
    private static final Pattern FORMAT = Pattern.compile("(\\d+)\\s*([A-Z]+)");

    private final BigInteger amount;
    private final ByteSizeUnit unit;

    /**
     * Parses the text "&lt;non-negative integer&gt;&lt;optional space&gt;&lt;unit&gt;".
     *
     * @param text the text, not {@code null}
     * @return the byte size
     * @throws IllegalArgumentException if the text is not a byte size
     */
    public static ByteSize fromString(final String text)
    {
        final Matcher matcher = FORMAT.matcher(text.trim());
        if (!matcher.matches())
        {
            throw new IllegalArgumentException("Incorrect byte size \"" + text
                + "\", expected <nonNegative integer><optional space>[B|KB|MB|GB|TB|PB|EB|ZB|YB].");
        }
        final ByteSizeUnit unit;
        try
        {
            unit = ByteSizeUnit.valueOf(matcher.group(2));
        }
        catch (final IllegalArgumentException e)
        {
            throw new IllegalArgumentException("Unknown byte size unit in \"" + text + "\".", e);
        }
        return new ByteSize(new BigInteger(matcher.group(1)), unit);
    }

    private ByteSize(final BigInteger amount, final ByteSizeUnit unit)
    {
        this.amount = amount;
        this.unit = unit;
    }

    /**
     * @return the number of bytes
     */
    public BigInteger toBytes()
    {
        return to(ByteSizeUnit.B);
    }

    /**
     * @param target the unit
     * @return the size in the given unit, any remainder dropped
     */
    public BigInteger to(final ByteSizeUnit target)
    {
        return unit.convert(amount, target);
    }

    /**
     * @return the unit the size was written in
     */
    public ByteSizeUnit getByteSizeUnit()
    {
        return unit;
    }

    @Override
    public String toString()
    {
        return amount + " " + unit;
    }
}
