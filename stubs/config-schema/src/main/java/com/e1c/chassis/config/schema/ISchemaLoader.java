// Stand-in for the maker's module com.e1c.chassis.config.schema.
package com.e1c.chassis.config.schema;

import java.io.InputStream;

/**
 * Loads schemas.
 */
public interface ISchemaLoader
{
    /**
     * @param in the schema text
     * @return the schema
     * @throws InvalidSchemaFormatException if the text cannot be parsed
     * @throws SchemaValidationException if the schema structure is rejected
     */
    ISchema loadSchema(InputStream in) throws InvalidSchemaFormatException, SchemaValidationException;
}
