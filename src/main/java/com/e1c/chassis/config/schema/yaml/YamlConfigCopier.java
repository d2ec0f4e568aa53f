/*
 * Makes a deep copy of a wrapped config bean. The bean is turned into a property group under its
 * schema, and a new wrapped bean is built from that group; this new bean holds only the properties
 * the schema describes. Fields the schema does not name are then copied over by reflection from
 * the source. The walk goes down into nested schema objects, except lists, sets, maps and embedded
 * config classes. The copy's addon gets the source's stored config text. Conversion and reflection
 * failures are reported as TypedConfigException.
 */
package com.e1c.chassis.config.schema.yaml;

import com.e1c.chassis.config.schema.IDocumentElementIdentifier;
import com.e1c.chassis.config.schema.TypedConfigException;
import com.e1c.chassis.config.schema.yaml.internal.ConfigConversionException;
import com.e1c.chassis.config.schema.yaml.internal.IConfigConverter;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.YamlConfigConverter;
import com.e1c.chassis.config.schema.yaml.internal.config.YamlWrappedJavaBeanFactory;
import com.e1c.chassis.config.schema.yaml.internal.config.wrap.IJavaBeanAddon;
import com.e1c.chassis.config.schema.yaml.internal.config.wrap.WrapperInternals;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.utils.ReflectionUtils;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeUtils;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Copies whole config (including non schema elements) based on schema.
 */
public final class YamlConfigCopier
{

    /**
     * Returns config copy based on schema.
     *
     * @param config the config, not {@code null}
     * @param <C>    the type of config
     * @return config copy
     * @throws TypedConfigException when config copying failed
     */
    public static <C> C copyConfig(final C config) throws TypedConfigException
    {
        // Only wrapper-created instances have the addon that supplies the name, schema and class
        // used below, so a plain bean is rejected with IllegalArgumentException.
        if (!WrapperInternals.isWrappedClass(config.getClass()))
        {
            throw new IllegalArgumentException();
        }

        final IConfigConverter converter = new YamlConfigConverter();
        final IJavaBeanAddon addon = WrapperInternals.getJavaBeanAddon(config);
        final String configName = addon.getConfigName();

        // The root identifier is a slash plus the config name; for example, name "server" gives
        // "/server".
        final IDocumentElementIdentifier rootId =
            new YamlDocumentElementIdentifier("/" + configName);

        // The addon's schema is cast straight to the YAML implementation, so any other ISchema
        // here fails with ClassCastException.
        final YamlSchemaImpl schema = (YamlSchemaImpl)addon.getSchema();

        try
        {
            final PropertyGroup configPropertyGroup = converter.javaBeanAsPropertyGroup(config, rootId, config, schema);

            final Class<C> clazz = (Class<C>)addon.getClazz();
            // This bean holds only what the property group carried, so at this point any field
            // unknown to the schema has its initial value.
            final C configCopyWoNonSchemaFields =
                converter.toJavaBean(configPropertyGroup, clazz, schema, new YamlWrappedJavaBeanFactory(schema));

            // This must run after toJavaBean, because it writes into the freshly built instance
            // and not into the source.
            copyNonSchemaFields(configCopyWoNonSchemaFields, config, schema);

            final IJavaBeanAddon newAddon = WrapperInternals.getJavaBeanAddon(configCopyWoNonSchemaFields);
            // Without this the copy would carry no raw document text, since toJavaBean only
            // restores property values.
            newAddon.setConfigAsString(addon.getConfigAsString());

            return configCopyWoNonSchemaFields;
        }
        catch (final IllegalAccessException e)
        {
            throw new TypedConfigException(e);
        }
        catch (final ConfigConversionException e)
        {
            throw new TypedConfigException(IMessagesList.Messages.copy_config_error(), e);
        }
    }

    private YamlConfigCopier()
    {
    }

    private static <C> void copyNonSchemaFields(
        final C targetConfig, final C srcConfig, final YamlSchemaImpl schema) throws IllegalAccessException
    {
        // Fields are looked up on the superclass of the copy's runtime class, not the runtime
        // class itself; the lookup runs inside doPrivileged so it uses this code's permissions.
        final Field[] fields = AccessController.doPrivileged((PrivilegedAction<Field[]>)() ->
            ReflectionUtils.getFields(targetConfig.getClass().getSuperclass()));
        for (final Field field : fields)
        {
            AccessController.doPrivileged((PrivilegedAction<Void>)() ->
            {
                // This is needed so private fields can be read from the source and written to the
                // copy.
                field.setAccessible(true);
                return null;
            });

            final Object targetConfigValue = field.get(targetConfig);
            final Object srcConfigValue = field.get(srcConfig);

            // A field counts as non-schema when the schema has no name for it in the source
            // object's class. Such a field has its value reference assigned to the copy as is, so
            // a mutable value is shared by source and copy.
            if (!isSchemaField(field.getName(), srcConfig, schema))
            {
                field.set(targetConfig, srcConfigValue);
            }
            else if (!TypeUtils.isList(field.getType())
                && !TypeUtils.isSet(field.getType())
                && !TypeUtils.isMap(field.getType())
                && !TypeUtils.isEmbeddedConfigClassWoListSetMap(field.getType())
                && srcConfigValue != null)
            {
                // A schema field that is a plain nested object is handled again at the next level,
                // pairing the copy's object with the source's, so that its own non-schema fields
                // are carried over too. A null source value stops the descent.
                copyNonSchemaFields(targetConfigValue, srcConfigValue, schema);
            }
        }
    }

    private static boolean isSchemaField(
        final String javaName, final Object parent, final YamlSchemaImpl schema)
    {
        // The schema is asked about the refined class of the object, not its raw runtime class.
        final Class<?> parentClass = WrapperInternals.getRefinedClass(parent.getClass());
        return schema.getSchemaNameForPropertyOfClass(javaName, parentClass) != null;
    }

    /**
     * Localizable message list.
     */
    @Localizable
    interface IMessagesList
    {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Config copy error.")
        String copy_config_error();
    }

}
