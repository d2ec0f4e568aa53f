/**
 * Declares the YAML schema module. It exports only the public package and passes the schema API
 * and SnakeYAML on to modules that depend on it. It opens this package and the internal ones to
 * the i18n module, which needs reflective access to the message interfaces.
 */
module com.e1c.chassis.config.schema.yaml
{
    requires transitive com.e1c.chassis.config.schema;
    requires com.e1c.chassis.gears;

    requires com.e1c.g5i18n;
    requires net.bytebuddy;
    requires org.slf4j;
    requires java.xml;
    requires transitive org.yaml.snakeyaml;

    exports com.e1c.chassis.config.schema.yaml;

    opens com.e1c.chassis.config.schema.yaml to com.e1c.g5i18n;
    opens com.e1c.chassis.config.schema.yaml.internal to com.e1c.g5i18n;
    opens com.e1c.chassis.config.schema.yaml.internal.config to com.e1c.g5i18n;
    opens com.e1c.chassis.config.schema.yaml.internal.schema to com.e1c.g5i18n;
    opens com.e1c.chassis.config.schema.yaml.internal.schema.types.validation to com.e1c.g5i18n;
    opens com.e1c.chassis.config.schema.yaml.internal.utils to com.e1c.g5i18n;
}
