// Stand-in for the maker's module com.e1c.chassis.config.schema.
package com.e1c.chassis.config.schema;

/**
 * An error found in a config.
 */
public class ConfigValidationErrorInfo extends ErrorInfo
{
    /**
     * @param message the error text
     */
    public ConfigValidationErrorInfo(final String message)
    {
        super(message);
    }
}
