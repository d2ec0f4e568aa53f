// Stand-in for the maker's module com.e1c.chassis.gears: hands on to Guava.
package com.e1c.chassis.gears.base;

import com.google.common.base.Strings;

/**
 * String helpers.
 */
public final class GearsStrings
{
    /**
     * @param string the string
     * @return the string, or an empty string for {@code null}
     */
    public static String nullToEmpty(final String string)
    {
        return Strings.nullToEmpty(string);
    }

    /**
     * @param string the string
     * @return whether the string is {@code null} or empty
     */
    public static boolean isNullOrEmpty(final String string)
    {
        return Strings.isNullOrEmpty(string);
    }

    private GearsStrings()
    {
    }
}
