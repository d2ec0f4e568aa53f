package com.e1c.chassis.config.schema.yaml;

import com.e1c.chassis.config.schema.ISchema;

/**
 * Базовый класс схемы для YAML.
 */
public abstract class YamlSchema implements ISchema {
}
