package com.e1c.chassis.config.schema.yaml.internal.config.wrap;

import com.e1c.chassis.config.schema.yaml.YamlSchema;

/**
 * interface that should be applied to java beans for storing additional information such as
 *
 * Schema, class, etc.
 *
 */
public interface IJavaBeanAddon {

    /**
     * Each accessor pair reads or writes one generated "__e1c_" field on the bean. Getters return
     * null until the matching setter runs.
     */
    YamlSchema getSchema();

    void setSchema(YamlSchema schema);

    Class<?> getClazz();

    void setClazz(Class<?> clazz);

    String getConfigName();

    void setConfigName(String configName);

    String getConfigAsString();

    void setConfigAsString(String configAsString);

}
