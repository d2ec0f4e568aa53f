/*
 * Creates config beans filled with schema defaults. It looks up the schema custom type for the
 * requested class and refuses types that declare a discriminatorProperty. It then lets
 * SchemaDefaultAssigner fill an empty property group with defaults, logs the added elements and
 * converts the group into a wrapped bean. The schema is fixed at construction and must be the YAML
 * implementation. Failures other than SecurityException come out as JavaBeanCreationException.
 * Subclasses may override logUpdatedElements; YamlConfigPersister does so to silence it.
 */
package com.e1c.chassis.config.schema.yaml;

import com.e1c.chassis.config.schema.IConfigJavaBeanFactory;
import com.e1c.chassis.config.schema.ISchema;
import com.e1c.chassis.config.schema.JavaBeanCreationException;
import com.e1c.chassis.config.schema.UpdatedElementInfo;
import com.e1c.chassis.config.schema.yaml.internal.ConfigConversionException;
import com.e1c.chassis.config.schema.yaml.internal.IConfigConverter;
import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.YamlConfigConverter;
import com.e1c.chassis.config.schema.yaml.internal.config.SchemaDefaultAssigner;
import com.e1c.chassis.config.schema.yaml.internal.config.YamlWrappedJavaBeanFactory;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeUtils;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaBean factory. Creates instances of config JavaBeans according to YAML schema.
 */
public class YamlConfigJavaBeanFactory implements IConfigJavaBeanFactory
{

    private static final Logger LOGGER = LoggerFactory.getLogger(YamlConfigJavaBeanFactory.class);

    private IConfigConverter configConverter;
    private YamlSchemaImpl schema;

    /**
     * Constructs an instance of YamlConfigJavaBeanFactory.
     *
     * @param schema YAML schema
     */
    public YamlConfigJavaBeanFactory(final ISchema schema)
    {
        // The null check comes first; without it a null schema would fail the type check below
        // with a misleading message.
        GearsPreconditions.checkArgument(schema != null, "Schema is null");
        GearsPreconditions.checkArgument(schema instanceof YamlSchemaImpl, "Schema is not of YamlSchemaImpl type");
        this.schema = (YamlSchemaImpl)schema;

        // One converter is kept per factory and reused by every createJavaBean call.
        configConverter = new YamlConfigConverter();
    }

    /**
     * Creates instance of type given class with default values.
     */
    @Override
    public <T> T createJavaBean(final Class<T> clazz)
    {
        TypeUtils.checkClass(clazz);

        try
        {
            final PropertyGroup customType = schema.getCustomTypeForClass(clazz);

            // A null custom type means the class is not described by the schema, so no defaults
            // can be found for it.
            if (customType == null)
            {
                final String message =
                    IMessagesList.Messages.not_found_custom_type_in_schema_for_class__class__0(clazz.getName());
                throw new JavaBeanCreationException(message);
            }

            // A custom type with a discriminatorProperty is treated as abstract and cannot be
            // built directly.
            checkNotAbstractTypeWithDiscriminatorProperty(clazz, customType);

            // The group starts empty, with the custom type's name and parent. setSchemaDefaults
            // then fills it from the custom type and appends one UpdatedElementInfo per element it
            // adds.
            final PropertyGroup defaultPropertyGroup =
                new PropertyGroup(customType.getName(), customType.getParent());

            final List<UpdatedElementInfo> infos = new ArrayList<>();
            SchemaDefaultAssigner.setSchemaDefaults(customType, defaultPropertyGroup, schema, infos);

            logUpdatedElements(infos);

            // A fresh wrapped-bean factory is passed so that nested objects are created as wrapped
            // instances under the same schema.
            return configConverter.toJavaBean(
                defaultPropertyGroup, clazz, schema, new YamlWrappedJavaBeanFactory(schema));
        }
        catch (final ConfigConversionException e)
        {
            throw new JavaBeanCreationException(
                IMessagesList.Messages.failed_to_create_instance_of_class__0(clazz.getName()), e);
        }
        catch (final SecurityException e)
        {
            // SecurityException is rethrown unchanged so that the generic handler below does not
            // wrap it.
            throw e;
        }
        catch (final Exception e)
        {
            // Any other failure from the lookup, the default filling or the conversion is wrapped
            // with the class name and the original cause.
            throw new JavaBeanCreationException(
                IMessagesList.Messages.failed_to_create_instance_of_class__0(clazz.getName()), e);
        }
    }

    /**
     * This is a protected hook that writes one debug line per added element. Overriding it changes
     * only logging, not the bean that is returned.
     */
    protected void logUpdatedElements(final List<UpdatedElementInfo> infos)
    {
        for (final UpdatedElementInfo updateInfo : infos)
        {
            LOGGER.debug("Added element, name: \"{}\", id: \"{}\".", updateInfo.getName(), updateInfo.getId());
        }
    }

    private void checkNotAbstractTypeWithDiscriminatorProperty(
        final Class<?> clazz, final PropertyGroup customType)
    {
        // The property is looked up by this exact name in the custom type; its value is not read,
        // only whether it exists.
        final Property discriminatorProperty =
            customType.getProperty("discriminatorProperty");
        if (discriminatorProperty != null)
        {
            final String message =
                IMessagesList.Messages.cannot_create_instance_of_class_for_abstract_type_class__0__type__1(
                    clazz.getName(), customType.getName());
            throw new JavaBeanCreationException(message);
        }
    }

    /**
     * Localized messages.
     */
    @Localizable
    interface IMessagesList
    {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Not found custom type in schema for class, class: \"{0}\".")
        String not_found_custom_type_in_schema_for_class__class__0(String className);

        @DefaultString("Can not create instance of class for abstract type, class: \"{0}\", type: \"{1}\".")
        String cannot_create_instance_of_class_for_abstract_type_class__0__type__1(String className, String typeName);

        @DefaultString("Failed to create instance of class {0}.")
        String failed_to_create_instance_of_class__0(String className);
    }

}
