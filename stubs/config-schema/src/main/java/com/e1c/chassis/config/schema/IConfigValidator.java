// Stand-in for the maker's module com.e1c.chassis.config.schema.
package com.e1c.chassis.config.schema;

/**
 * Validates configs against a schema.
 *
 * @param <C> the config type
 */
public interface IConfigValidator<C>
{
    /**
     * @param config the config
     * @param schema the schema
     * @throws ConfigValidationException listing the faults of the config
     */
    void validateConfig(C config, ISchema schema) throws ConfigValidationException;

    /**
     * @param classLoader the loader of the classes the schema names
     * @param schema the schema
     * @throws ConfigValidationException listing the classes that do not match the schema
     */
    void validateJavaClassesFromSchema(ClassLoader classLoader, ISchema schema) throws ConfigValidationException;
}
