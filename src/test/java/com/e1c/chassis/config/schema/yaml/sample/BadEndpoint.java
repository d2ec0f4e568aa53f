package com.e1c.chassis.config.schema.yaml.sample;

import com.e1c.chassis.config.schema.Validate;
import com.e1c.chassis.config.schema.ValidationResult;

/**
 * A class that breaks the rules of a config class in every way a schema check finds.
 */
public final class BadEndpoint
{
    private int host;
    private Level level;

    public BadEndpoint(final int host)
    {
        this.host = host;
    }

    @Validate
    ValidationResult hidden()
    {
        return null;
    }

    @Validate
    public static ValidationResult shared()
    {
        return null;
    }

    @Validate
    public ValidationResult withArgument(final int value)
    {
        return null;
    }

    @Validate
    public String text()
    {
        return String.valueOf(host) + level;
    }

    /**
     * Lacks the schema's ERROR.
     */
    public enum Level
    {
        DEBUG, INFO
    }
}
