// Stand-in for the maker's module com.e1c.chassis.config.schema.
package com.e1c.chassis.config.schema;

import java.util.List;

/**
 * A config is not valid.
 */
public class ConfigValidationException extends TypedConfigException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     */
    public ConfigValidationException(final String message)
    {
        super(message);
    }

    /**
     * @param heading the heading of the error list
     * @param errors the faults of the config
     */
    public ConfigValidationException(final String heading, final List<? extends ConfigValidationErrorInfo> errors)
    {
        super(heading, errors);
    }
}
