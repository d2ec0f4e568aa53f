// Stand-in for the maker's module com.e1c.chassis.config.schema.
package com.e1c.chassis.config.schema;

/**
 * A schema text cannot be parsed.
 */
public class InvalidSchemaFormatException extends TypedConfigException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     */
    public InvalidSchemaFormatException(final String message)
    {
        super(message);
    }
}
