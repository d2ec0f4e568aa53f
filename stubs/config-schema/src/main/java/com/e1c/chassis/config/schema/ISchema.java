// Stand-in for the maker's module com.e1c.chassis.config.schema.
package com.e1c.chassis.config.schema;

/**
 * A config schema. Its {@code toString()} is the schema text.
 */
public interface ISchema
{
    /**
     * @return the name of the config's root element
     */
    String getRootName();
}
