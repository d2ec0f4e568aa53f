/*
 * Loads a YAML schema by passing the input stream to the YamlSchemaImpl constructor, which builds
 * the schema; the loader has no fields, so one instance can serve any number of loads.
 */
package com.e1c.chassis.config.schema.yaml;

import com.e1c.chassis.config.schema.ISchema;
import com.e1c.chassis.config.schema.ISchemaLoader;
import com.e1c.chassis.config.schema.InvalidSchemaFormatException;
import com.e1c.chassis.config.schema.SchemaValidationException;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;

import java.io.InputStream;

/**
 * Класс - загрузчик YAML-схемы из входного потока.
 */
public class YamlSchemaLoader implements ISchemaLoader {

    /**
     * Загрузчик YAML-схемы из входного потока.
     */
    public YamlSchemaLoader() {
        // Intentionally left empty.
    }

    @Override
    public ISchema loadSchema(InputStream in) throws InvalidSchemaFormatException, SchemaValidationException {
        // Both declared exceptions can only come from this constructor call, and the stream is
        // left open for the caller to close.
        return new YamlSchemaImpl(in);
    }
}
