package com.e1c.chassis.config.schema.yaml.sample;

import com.e1c.chassis.config.schema.ValidationResult;

/**
 * Overrides the validation method of its superclass.
 */
public class OverridingEndpoint extends Endpoint
{
    @Override
    public ValidationResult checkHost()
    {
        return null;
    }
}
