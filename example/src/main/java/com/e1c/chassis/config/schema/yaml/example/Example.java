package com.e1c.chassis.config.schema.yaml.example;

import com.e1c.chassis.config.schema.ISchema;
import com.e1c.chassis.config.schema.yaml.YamlConfigCopier;
import com.e1c.chassis.config.schema.yaml.YamlConfigJavaBeanFactory;
import com.e1c.chassis.config.schema.yaml.YamlConfigPersister;
import com.e1c.chassis.config.schema.yaml.YamlConfigValidator;
import com.e1c.chassis.config.schema.yaml.YamlSchemaLoader;
import com.e1c.chassis.config.schema.yaml.YamlSchemaValidator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads the schema and the config beside it, validates, copies and saves the config, and prints
 * what each step gives.
 */
public final class Example
{
    public static void main(final String[] args)
    {
        final ISchema schema = new YamlSchemaLoader().loadSchema(resource("schema.yaml"));
        System.out.println("Schema loaded, root: " + schema.getRootName());
        new YamlSchemaValidator().validate(schema);
        System.out.println("Schema is valid.");

        final YamlConfigPersister<AppConfig> persister = new YamlConfigPersister<>(schema);
        final AppConfig config = persister.loadAndUpdate(resource("config.yaml"), AppConfig.class);
        System.out.println("Config loaded, defaults filled: " + config);
        final YamlConfigValidator<AppConfig> validator = new YamlConfigValidator<>();
        validator.validateConfig(config, schema);
        validator.validateJavaClassesFromSchema(Example.class.getClassLoader(), schema);
        System.out.println("Config and its classes are valid.");

        System.out.println("Bean with defaults: " + new YamlConfigJavaBeanFactory(schema).createJavaBean(AppConfig.class));
        final AppConfig copy = YamlConfigCopier.copyConfig(config);
        copy.setName("copy");
        System.out.println("Copy, renamed: " + copy);
        System.out.println("Original: " + config);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        persister.save(copy, out);
        System.out.println("Copy saved:" + System.lineSeparator() + out.toString(StandardCharsets.UTF_8));
        out = new ByteArrayOutputStream();
        persister.save(resource("config.yaml"), copy, out);
        System.out.println("Copy saved over the previous file:" + System.lineSeparator()
            + out.toString(StandardCharsets.UTF_8));
    }

    private static InputStream resource(final String name)
    {
        return Example.class.getResourceAsStream("/" + name);
    }

    private Example()
    {
    }
}
