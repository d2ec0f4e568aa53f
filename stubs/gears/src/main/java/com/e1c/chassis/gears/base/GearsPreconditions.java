// Stand-in for the maker's module com.e1c.chassis.gears: hands on to Guava.
package com.e1c.chassis.gears.base;

import com.google.common.base.Preconditions;

/**
 * Argument checks.
 */
public final class GearsPreconditions
{
    /**
     * @param <T> the reference type
     * @param reference the reference to check
     * @param message the message of the exception
     * @return the reference
     * @throws NullPointerException if the reference is {@code null}
     */
    public static <T> T checkNotNull(final T reference, final String message)
    {
        return Preconditions.checkNotNull(reference, message);
    }

    /**
     * @param expression the condition
     * @param message the message of the exception, used as it is
     * @throws IllegalArgumentException if the condition is false
     */
    public static void checkArgument(final boolean expression, final String message)
    {
        Preconditions.checkArgument(expression, message);
    }

    /**
     * @param expression the condition
     * @param template the message of the exception, each %s filled by the next argument
     * @param args the arguments of the template
     * @throws IllegalArgumentException if the condition is false
     */
    public static void checkArgument(final boolean expression, final String template, final Object... args)
    {
        Preconditions.checkArgument(expression, template, args);
    }

    private GearsPreconditions()
    {
    }
}
