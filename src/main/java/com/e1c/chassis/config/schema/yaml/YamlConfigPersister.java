/*
 * Reads and writes YAML configs against one YAML schema. Loading reads the stream as UTF-8 and
 * parses it while checking for multi-line values. It requires a single root property group named
 * like the schema root, fills in missing schema defaults and builds a wrapped bean whose addon
 * keeps the raw text and root name. Saving runs prepareToSave, which turns the wrapped bean into a
 * property group and passes it through replacers, removers and an order repairer that also compare
 * it with the previous config and with a bean of defaults. The result is dumped and checked for
 * multi-line values. The three-argument save also parses the previous document and carries its
 * comments into the output.
 */
package com.e1c.chassis.config.schema.yaml;

import com.e1c.chassis.config.schema.IConfigPersister;
import com.e1c.chassis.config.schema.IDocumentElementIdentifier;
import com.e1c.chassis.config.schema.ISchema;
import com.e1c.chassis.config.schema.InvalidConfigFormatException;
import com.e1c.chassis.config.schema.TypedConfigException;
import com.e1c.chassis.config.schema.UpdatedElementInfo;
import com.e1c.chassis.config.schema.yaml.internal.ByteSizeReplacer;
import com.e1c.chassis.config.schema.yaml.internal.CheckMultilineValueNotifier;
import com.e1c.chassis.config.schema.yaml.internal.ConfigConversionException;
import com.e1c.chassis.config.schema.yaml.internal.ConfigurableRemover;
import com.e1c.chassis.config.schema.yaml.internal.DefaultEqualsRemover;
import com.e1c.chassis.config.schema.yaml.internal.IConfigConverter;
import com.e1c.chassis.config.schema.yaml.internal.IConfigurable;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.YamlCommentSaver;
import com.e1c.chassis.config.schema.yaml.internal.YamlConfigConverter;
import com.e1c.chassis.config.schema.yaml.internal.YamlFactory;
import com.e1c.chassis.config.schema.yaml.internal.YamlOrderRepairer;
import com.e1c.chassis.config.schema.yaml.internal.YamlParser;
import com.e1c.chassis.config.schema.yaml.internal.config.SchemaDefaultAssigner;
import com.e1c.chassis.config.schema.yaml.internal.config.YamlWrappedJavaBeanFactory;
import com.e1c.chassis.config.schema.yaml.internal.config.wrap.IJavaBeanAddon;
import com.e1c.chassis.config.schema.yaml.internal.config.wrap.WrapperInternals;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeConversionException;
import com.e1c.chassis.config.schema.yaml.internal.utils.YamlExceptionUtils;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Persists configs according to the given schema.
 *
 * @param <C> the config type
 */
public class YamlConfigPersister<C> implements IConfigPersister<C>
{

    private static final Logger LOGGER = LoggerFactory.getLogger(YamlConfigPersister.class);

    /**
     * The schema is set once in the constructor and shared by every load and save on this
     * instance.
     */
    private YamlSchemaImpl schema;

    /**
     * Constructs an instance from the given YAML schema.
     *
     * @param schema the YAML schema, not {@code null}
     * @exception NullPointerException if argument is {@code null}
     * @exception IllegalArgumentException if schema type is not supported
     */
    public YamlConfigPersister(final ISchema schema)
    {
        GearsPreconditions.checkNotNull(schema, "Schema must be not null");
        // This runs after the null check because the type check reads schema.getClass() for its
        // message.
        checkSchemaType(schema);

        this.schema = (YamlSchemaImpl)schema;
    }

    @Override
    public void save(final C config, final OutputStream out) throws TypedConfigException
    {
        GearsPreconditions.checkNotNull(config, "Config must be not null");
        GearsPreconditions.checkNotNull(out, "OutputStream must be not null");

        // Passing null means there is no previous config to compare or merge with.
        final PropertyGroup root = prepareToSave(config, null);

        final IConfigConverter converter = new YamlConfigConverter();
        final Map<Object, Object> map = converter.asMap(root);
        try
        {
            final String document = dumpMap(map);
            // The dumped text is parsed again for the multi-line check before anything is written,
            // so a rejected document never reaches the stream.
            checkNoMultilineValues(document);
            // The stream is flushed but not closed; the caller keeps ownership of it.
            out.write(document.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        catch (IOException | YAMLException e)
        {
            // This covers write failures and YAML errors raised either by the dump or by the
            // re-parse check.
            throw new TypedConfigException(IMessagesList.Messages.failed_to_save_config(), e);
        }
    }

    @Override
    public void save(final InputStream previous, final C config, final OutputStream out) throws TypedConfigException
    {
        GearsPreconditions.checkNotNull(previous, "Previous");
        GearsPreconditions.checkNotNull(config, "Config");
        GearsPreconditions.checkNotNull(out, "Out");

        PropertyGroup oldConfig = null;
        String oldFile = null;

        final IConfigConverter converter = new YamlConfigConverter();

        // load old config
        try
        {
            final ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            // The whole previous stream is buffered, because the text is needed twice: once to
            // parse and once for comment merging.
            previous.transferTo(outStream);

            final byte[] oldFileContent = outStream.toByteArray();
            final String oldFileContentAsString = outStream.toString(StandardCharsets.UTF_8);
            // A blank previous file is not an error; oldConfig and oldFile stay null and the save
            // behaves like the two-argument one.
            if (!oldFileContentAsString.isBlank())
            {
                @SuppressWarnings("unchecked")
                final Map<String, Object> oldMap = (Map<String, Object>)YamlFactory.createYaml().loadAs(
                        new String(oldFileContent, StandardCharsets.UTF_8),
                        Map.class
                    );
                // Only the first top-level element is used. If there is none or it is not a property
                // group, the save continues as if there were no previous file.
                final List<IConfigurable> configurables =
                    oldMap == null ? List.of() : converter.mapAsPropertyGroups(oldMap);
                final IConfigurable first = configurables.isEmpty() ? null : configurables.get(0);
                if (first != null && first.isPropertyGroup())
                {
                    // oldConfig and oldFile are set together, so comments are merged only when the
                    // old document yielded a usable root group.
                    oldConfig = first.asPropertyGroup();
                    oldFile = new String(oldFileContent, StandardCharsets.UTF_8);
                }
            }
        }
        catch (final IOException | ConfigConversionException | YAMLException e)
        {
            // An unreadable or malformed previous file is not fatal: it is logged and the save
            // continues without old values or comments.
            LOGGER.warn("Old file config {} was removed from old location or is broken.", oldFile, e);
        }

        // convert, filter and pass to old file merge
        final PropertyGroup root = prepareToSave(config, oldConfig);

        final Map<Object, Object> map = converter.asMap(root);
        // The document stays mutable because comment merging may replace it.
        String document = dumpMap(map);
        // As in the save without a previous file, nothing is written if a value spans lines.
        checkNoMultilineValues(document);
        if (oldFile != null)
        {
            // The merger gets the old text and the platform line break and rewrites the new
            // document with comments taken from the old one.
            final YamlCommentSaver yamlCommentSaver = new YamlCommentSaver(oldFile, YamlFactory.getPlatformLineBreak());
            document = yamlCommentSaver.applyComments(document);
        }

        try
        {
            final ByteArrayInputStream inStream = new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8));
            // The final bytes are UTF-8, the same encoding used to read the previous file.
            inStream.transferTo(out);
        }
        catch (final IOException e)
        {
            throw new TypedConfigException(IMessagesList.Messages.failed_to_save_config(), e);
        }
    }

    @Override
    public C loadAndUpdate(final InputStream in, final Class<C> clazz)
        throws TypedConfigException, InvalidConfigFormatException
    {
        GearsPreconditions.checkNotNull(in, "InputStream");
        GearsPreconditions.checkNotNull(clazz, "Class");

        try
        {
            // The whole input is read as UTF-8. A read failure is turned into TypedConfigException
            // inside getConfig, outside this method's catch blocks.
            final String configStr = getConfig(in);
            // A single parse both builds the map and checks for multi-line values.
            final Map<String, Object> map = loadConfigAndValidateForMultilineValues(configStr);

            // A null map is reported as a config with no root element.
            if (map == null)
            {
                final String message = IMessagesList.Messages.configuration_has_no_root_element();
                throw new TypedConfigException(message);
            }

            // The document must have exactly one top-level entry, and it must be a property group;
            // anything else throws TypedConfigException.
            final PropertyGroup root = convertToPropertyGroup(map);

            // For example, schema root "server" with document root "client" is rejected before any
            // defaults are applied.
            if (!schema.getRootName().equals(root.getName()))
            {
                final String message =
                    IMessagesList.Messages.root_names_config_schema_different(schema.getRootName(), root.getName());
                throw new TypedConfigException(message);
            }

            final List<UpdatedElementInfo> updatedElementInfos = new ArrayList<>();
            // Missing schema defaults are written into root in place. Each addition is recorded in
            // updatedElementInfos for the debug output below.
            SchemaDefaultAssigner.setSchemaDefaults(
                schema.getConfigSchema(), root, schema, updatedElementInfos);

            // This guard skips the loop entirely when debug logging is off.
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Update configuration procedure added elements, number: \"{}\".",
                    updatedElementInfos.size());
                for (final UpdatedElementInfo updateInfo : updatedElementInfos)
                {
                    LOGGER.debug("Added element, name: \"{}\", id: \"{}\".",
                        updateInfo.getName(), updateInfo.getId());
                }
            }

            final IConfigConverter converter = new YamlConfigConverter();
            final C config = converter.toJavaBean(root, clazz, schema, new YamlWrappedJavaBeanFactory(schema));
            final IJavaBeanAddon addon = WrapperInternals.getJavaBeanAddon(config);
            // The stored text and root name travel with the bean. prepareToSave later compares
            // this name with the schema root, and YamlConfigCopier reuses both values.
            addon.setConfigAsString(configStr);
            addon.setConfigName(root.getName());

            return config;
        }
        catch (final YAMLException e)
        {
            // YAML syntax errors become InvalidConfigFormatException, with a reason taken from the
            // parser exception, and not the generic load failure.
            final String message = IMessagesList.Messages.config_has_error_in_format_reason__0(YamlExceptionUtils.getMessage(e));
            throw new InvalidConfigFormatException(message, e);
        }
        catch (final ConfigConversionException | TypeConversionException e)
        {
            throw new TypedConfigException(IMessagesList.Messages.failed_to_load_config(), e);
        }
    }

    private PropertyGroup prepareToSave(final C config, final PropertyGroup oldConfig) throws TypedConfigException
    {
        // Only wrapped beans carry the addon that holds the name and class, so the schema cannot
        // be applied to a plain bean.
        if (!WrapperInternals.isWrappedClass(config.getClass()))
        {
            // there is no way to apply schema during saving without schema jacket
            throw new TypedConfigException(
                IMessagesList.Messages.failed_to_save_configuration_interceptor());
        }
        final IJavaBeanAddon addon = WrapperInternals.getJavaBeanAddon(config);

        final String schemaRootName = schema.getRootName();
        final String configRootName = addon.getConfigName();
        // The addon's name must equal the schema root, so a bean loaded under a different root
        // name cannot be saved with this schema.
        if (!schemaRootName.equals(configRootName))
        {
            final String message = IMessagesList.Messages.root_names_config_schema_different(
                schemaRootName, configRootName);
            throw new TypedConfigException(message);
        }

        PropertyGroup configPropertyGroup;
        try
        {
            final IConfigConverter converter = new YamlConfigConverter();

            final IDocumentElementIdentifier configRootId =
                new YamlDocumentElementIdentifier("/" + schemaRootName);
            // The same root identifier is used here as for the defaults group below, so both
            // groups are built from the same root path.
            configPropertyGroup = converter.javaBeanAsPropertyGroup(config, configRootId, config, schema);
        }
        catch (final ConfigConversionException e)
        {
            throw new TypedConfigException(IMessagesList.Messages.failed_to_save_config(), e);
        }

        // Add a root property group
        PropertyGroup root = createPropertyGroup(addon.getConfigName(), configPropertyGroup);

        // Replace byte size property values
        new ByteSizeReplacer().replaceByteSizePropertyValues(schema, root, oldConfig);

        // Create config with default values
        final YamlConfigJavaBeanFactory factory = new YamlConfigJavaBeanFactory(schema) {
            // This override disables the default-assignment logging only for this internal
            // defaults bean; a save should not log elements it merely uses for comparison.
            @Override
            protected void logUpdatedElements(final List<UpdatedElementInfo> infos) {
                // suppress logging
            }
        };
        // The defaults bean is built from the addon's class and the schema defaults. Its property
        // group is the reference against which unchanged values are compared.
        final C defaultConfig = (C)factory.createJavaBean(addon.getClazz());

        final IDocumentElementIdentifier rootId =
            new YamlDocumentElementIdentifier("/" + schemaRootName);
        final PropertyGroup defaultPropertyGroup =
            new YamlConfigConverter().javaBeanAsPropertyGroup(defaultConfig, rootId, defaultConfig, schema);

        // Remove default values
        new DefaultEqualsRemover().removeUnchangedConfigurables(root, oldConfig, defaultPropertyGroup, schema);

        // Remove nulls
        if (oldConfig != null)
        {
            new ConfigurableRemover().removeObsolete(oldConfig.copy(), schema);
        }
        // Obsolete entries are removed from the new tree before it is merged with the old config
        // and reordered.
        new ConfigurableRemover().removeObsolete(root, schema);

        // Add configurables from old config and fix order
        root = new YamlOrderRepairer().addConfigurablesFromOldConfigAndFixOrder(root, oldConfig, schema);

        // Find polymorphic properties and remove
        new ConfigurableRemover().removePolymorphicProperty(root, schema);

        // The returned group is the new root created by the order repairer, not the group built
        // from the bean.
        return root;
    }

    private void checkSchemaType(final ISchema schema)
    {
        // The message names both the expected and the actual schema class.
        GearsPreconditions.checkArgument(schema instanceof YamlSchemaImpl,
            "ISchema instance is not of type %s, given schema type: %s",
            YamlSchemaImpl.class.getName(), schema.getClass().getName());
    }

    private PropertyGroup convertToPropertyGroup(final Map<String, Object> map)
        throws ConfigConversionException
    {
        final IConfigConverter converter = new YamlConfigConverter();
        @SuppressWarnings("unchecked")
        final List<IConfigurable> configurables = converter.mapAsPropertyGroups(map);
        // A document with two top-level keys, or one whose single top-level entry is not a group,
        // fails this test.
        if (configurables.size() == 1 && configurables.get(0).isPropertyGroup())
        {
            return configurables.get(0).asPropertyGroup();
        }
        else
        {
            final String message = IMessagesList.Messages.incorrect_config_no_root_property_group();
            // This throws TypedConfigException even though the method only declares
            // ConfigConversionException.
            throw new TypedConfigException(message);
        }
    }

    private String getConfig(final InputStream in)
    {
        // try-with-resources closes only the in-memory buffer; the caller's input stream stays
        // open.
        try (final var out = new ByteArrayOutputStream())
        {
            in.transferTo(out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        catch (final IOException e)
        {
            throw new TypedConfigException(IMessagesList.Messages.failed_to_load_config(), e);
        }
    }

    private PropertyGroup createPropertyGroup(
        final String configName, final PropertyGroup wrappedConfigPropertyGroup)
    {
        final PropertyGroup root = new PropertyGroup(configName);
        // move children from wrapped config property group to root property group
        for (final IConfigurable child : wrappedConfigPropertyGroup.getChildren())
        {
            // Each child is reparented to the new root so that parent links match its new place;
            // the wrapped group is not used after this.
            child.setParent(root);
            root.getChildren().add(child);
        }
        return root;
    }

    private String dumpMap(final Map<Object, Object> map)
    {
        // A new YAML instance is created for every dump.
        return YamlFactory.createYaml().dump(map);
    }

    private Map<String, Object> loadConfigAndValidateForMultilineValues(final String configStr)
    {
        final YamlParser parser = YamlParser.parse(configStr, new CheckMultilineValueNotifier());
        return parser.getMap();
    }

    private void checkNoMultilineValues(final String config)
    {
        // The parse result is discarded; the call is made only for the checks its notifier
        // performs.
        YamlParser.parse(config, new CheckMultilineValueNotifier());
    }

    /**
     * Localized messages.
     */
    @Localizable
    interface IMessagesList
    {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Failed to load config.")
        String failed_to_load_config();

        @DefaultString("Failed to save config.")
        String failed_to_save_config();

        @DefaultString("Invalid configuration format, reason: {0}.")
        String config_has_error_in_format_reason__0(String reason);

        @DefaultString("Incorrect config: no root property group.")
        String incorrect_config_no_root_property_group();

        @DefaultString("Failed to save configuration since config instance was created not using API.")
        String failed_to_save_configuration_interceptor();

        @DefaultString("Root names of configuration and schema are different, schemaName: \"{0}\", configName: {1}.")
        String root_names_config_schema_different(String schemaName, String configName);

        @DefaultString("Configuration has no root element.")
        String configuration_has_no_root_element();

    }

}
