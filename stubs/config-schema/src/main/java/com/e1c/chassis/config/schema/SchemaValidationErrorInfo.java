// Stand-in for the maker's module com.e1c.chassis.config.schema.
package com.e1c.chassis.config.schema;

/**
 * An error found in a schema.
 */
public class SchemaValidationErrorInfo extends ErrorInfo
{
    /**
     * @param message the error text
     * @param id the schema element
     */
    public SchemaValidationErrorInfo(final String message, final IDocumentElementIdentifier id)
    {
        super(message);
        this.id = id;
    }
}
