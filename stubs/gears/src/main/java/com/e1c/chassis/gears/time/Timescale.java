// Stand-in for the maker's module com.e1c.chassis.gears.
package com.e1c.chassis.gears.time;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A duration written as a signed amount and a unit: {@code ms}, {@code s}, {@code m}, {@code h}
 * or {@code d}, such as {@code 500ms} or {@code 30s}. Two values are equal when their durations
 * are.
 */
public final class Timescale implements Comparable<Timescale>
{
    private static final Pattern FORMAT = Pattern.compile("([-+]?\\d+)\\s*([a-z]+)");

    private static final Map<String, ChronoUnit> UNITS = Map.of("ms", ChronoUnit.MILLIS, "s", ChronoUnit.SECONDS,
        "m", ChronoUnit.MINUTES, "h", ChronoUnit.HOURS, "d", ChronoUnit.DAYS);

    private final long value;
    private final String unit;
    private final Duration duration;

    /**
     * Parses the text "&lt;signed integer&gt;&lt;optional space&gt;&lt;unit&gt;".
     *
     * @param text the text, not {@code null}
     * @return the timescale
     * @throws IllegalArgumentException if the text is not a duration
     */
    public static Timescale fromString(final String text)
    {
        final Matcher matcher = FORMAT.matcher(text.trim());
        if (!matcher.matches() || !UNITS.containsKey(matcher.group(2)))
        {
            throw new IllegalArgumentException(
                "Incorrect duration \"" + text + "\", expected <integer><optional space>[ms|s|m|h|d].");
        }
        try
        {
            final long value = Long.parseLong(matcher.group(1));
            final String unit = matcher.group(2);
            return new Timescale(value, unit, UNITS.get(unit).getDuration().multipliedBy(value));
        }
        catch (final ArithmeticException e)
        {
            throw new IllegalArgumentException("Duration \"" + text + "\" is out of range.", e);
        }
    }

    private Timescale(final long value, final String unit, final Duration duration)
    {
        this.value = value;
        this.unit = unit;
        this.duration = duration;
    }

    /**
     * @return the amount, in the unit it was written in
     */
    public long getValue()
    {
        return value;
    }

    /**
     * @return the duration
     */
    public Duration getDuration()
    {
        return duration;
    }

    @Override
    public int compareTo(final Timescale other)
    {
        if (other == null)
        {
            throw new IllegalArgumentException("Timescale to compare with is null.");
        }
        return duration.compareTo(other.duration);
    }

    @Override
    public boolean equals(final Object obj)
    {
        return obj instanceof Timescale && duration.equals(((Timescale)obj).duration);
    }

    @Override
    public int hashCode()
    {
        return duration.hashCode();
    }

    @Override
    public String toString()
    {
        return value + unit;
    }
}
