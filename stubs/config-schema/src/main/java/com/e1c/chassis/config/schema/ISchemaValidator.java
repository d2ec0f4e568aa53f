// Stand-in for the maker's module com.e1c.chassis.config.schema.
package com.e1c.chassis.config.schema;

/**
 * Validates schemas.
 */
public interface ISchemaValidator
{
    /**
     * @param schema the schema
     * @throws SchemaValidationException listing the faults of the schema
     */
    void validate(ISchema schema) throws SchemaValidationException;
}
