package com.e1c.chassis.config.schema.yaml.internal;

/**
 * One problem found while a schema or a config is validated or converted: its message, the schema
 * element and the config element it concerns, and the name and restriction value it was found
 * with. Any part may be null.
 */
public class YamlConfigItemInfo {

    private String message;
    private final IConfigurable schemaConfigurable;
    private final IConfigurable configConfigurable;
    private final String name;
    private final Object value;

    public YamlConfigItemInfo(String message) {
        this(message, null);
    }

    public YamlConfigItemInfo(String message, IConfigurable schemaConfigurable) {
        this(message, schemaConfigurable, null);
    }

    public YamlConfigItemInfo(String message, IConfigurable schemaConfigurable, IConfigurable configConfigurable) {
        this(message, schemaConfigurable, configConfigurable, null, null);
    }

    public YamlConfigItemInfo(String message, IConfigurable schemaConfigurable, IConfigurable configConfigurable,
            String name, Object value) {
        this.message = message;
        this.schemaConfigurable = schemaConfigurable;
        this.configConfigurable = configConfigurable;
        this.name = name;
        this.value = value;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The message is replaced in place, so an info already in an error list changes there too.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public IConfigurable getSchemaConfigurable() {
        return schemaConfigurable;
    }

    public IConfigurable getConfigConfigurable() {
        return configConfigurable;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
