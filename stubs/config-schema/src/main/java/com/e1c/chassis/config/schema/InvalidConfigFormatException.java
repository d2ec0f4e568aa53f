// Stand-in for the maker's module com.e1c.chassis.config.schema.
package com.e1c.chassis.config.schema;

/**
 * A config text cannot be parsed.
 */
public class InvalidConfigFormatException extends TypedConfigException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     */
    public InvalidConfigFormatException(final String message)
    {
        super(message);
    }

    /**
     * @param message the message
     * @param cause the cause
     */
    public InvalidConfigFormatException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
