// Stand-in for the maker's module com.e1c.chassis.config.schema.
package com.e1c.chassis.config.schema;

import java.util.List;

/**
 * The errors a config's validation method found.
 */
public class ValidationResult
{
    private final List<String> validationErrors;

    /**
     * @param validationErrors the error texts, not {@code null}; empty when there is none
     */
    public ValidationResult(final List<String> validationErrors)
    {
        this.validationErrors = List.copyOf(validationErrors);
    }

    /**
     * @return the error texts
     */
    public List<String> getValidationErrors()
    {
        return validationErrors;
    }
}
