// Stand-in for the maker's module com.e1c.chassis.config.schema.
package com.e1c.chassis.config.schema;

import java.util.List;

/**
 * A schema is not valid.
 */
public class SchemaValidationException extends TypedConfigException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     */
    public SchemaValidationException(final String message)
    {
        super(message);
    }

    /**
     * @param message the message
     * @param cause the cause
     */
    public SchemaValidationException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

    /**
     * @param heading the heading of the error list
     * @param errors the faults of the schema
     */
    public SchemaValidationException(final String heading, final List<? extends SchemaValidationErrorInfo> errors)
    {
        super(heading, errors);
    }
}
