/*
 * Converts configuration between four forms: maps and lists parsed from YAML, a tree of Property
 * and PropertyGroup nodes, schema-described Java beans, and plain nested maps. Reading walks the
 * PropertyGroup tree through toJavaBeanInternal. It uses YamlSchemaImpl for field names, element
 * classes and concrete subclasses, and recurses for nested beans, lists and maps. Reference fields
 * are not filled during that walk: each is registered as a ReferenceInfo and resolved by XPath
 * once the whole root bean exists. Per-field failures go into one shared error list that is thrown
 * at the end. Writing walks bean fields the other way, emitting discriminator values for
 * references and polymorphic markers for subtypes.
 */
package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.config.schema.ConfigValidationException;
import com.e1c.chassis.config.schema.IConfigJavaBeanFactory;
import com.e1c.chassis.config.schema.IDocumentElementIdentifier;
import com.e1c.chassis.config.schema.ISchema;
import com.e1c.chassis.config.schema.InvalidConfigFormatException;
import com.e1c.chassis.config.schema.JavaBeanCreationException;
import com.e1c.chassis.config.schema.TypedConfigException;
import com.e1c.chassis.config.schema.yaml.YamlDocumentElementIdentifier;
import com.e1c.chassis.config.schema.yaml.internal.config.ReferenceProcessor;
import com.e1c.chassis.config.schema.yaml.internal.config.wrap.IJavaBeanAddon;
import com.e1c.chassis.config.schema.yaml.internal.config.wrap.WrapperInternals;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.utils.ExceptionUtils;
import com.e1c.chassis.config.schema.yaml.internal.utils.InetAddressUtils;
import com.e1c.chassis.config.schema.yaml.internal.utils.ReflectionUtils;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeConversionException;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeConverter;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeUtils;
import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.chassis.gears.bytesize.ByteSizeUnit;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converter for yaml config
 *
 */
public class YamlConfigConverter implements IConfigConverter
{
    /**
     * Writes only debug messages, for configuration keys that have no matching Java field or
     * schema attribute and are therefore skipped.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(YamlConfigConverter.class);

    /**
     * Builds the PropertyGroup view of a bean. The schema must be a YamlSchemaImpl, since it is
     * cast without a check. A named group made from the parent id serves only as the parent of the
     * returned group, which is itself nameless. A null bean yields null. The config argument is
     * passed down so that reference fields can be validated against it.
     */
    @Override
    @Nullable
    public PropertyGroup javaBeanAsPropertyGroup(Object obj, IDocumentElementIdentifier parentId, Object config,
                                                 ISchema schema) throws ConfigConversionException
    {
        YamlSchemaImpl yamlSchema = (YamlSchemaImpl) schema;
        PropertyGroup group = new PropertyGroup(parentId.toString());
        return convertObjectToConfigurables(null, obj, group, config, yamlSchema);
    }

    /**
     * Turns each top-level entry of a parsed YAML map into configurables, in the map's iteration
     * order. processItem returns a single configurable, or a list when the value is a YAML
     * sequence, and lists are flattened into the result. For {a: 1, b: [x, y]} the output holds a
     * Property named a followed by two nameless items, and nothing named b. A null value becomes
     * an empty PropertyGroup carrying the key, and parents are null at this level.
     */
    @Override
    @Nonnull
    public List<IConfigurable> mapAsPropertyGroups(Map<String, Object> map) throws ConfigConversionException
    {
        List<IConfigurable> configurables = new ArrayList<>();
        for (Entry<String, Object> entry : map.entrySet())
        {
            Object object = processItem(entry.getKey(), entry.getValue(), null);
            if (TypeUtils.isList(object))
            {
                configurables.addAll((List<IConfigurable>) object);
            }
            else
            {
                configurables.add((IConfigurable) object);
            }
        }
        return configurables;
    }

    /**
     * Creates the root bean through the factory and fills it in two passes. First,
     * toJavaBeanInternal sets every field it can and collects reference placeholders. Then
     * resolveReferences links those placeholders to beans inside the finished tree. Errors from
     * both passes are thrown together as one ConfigConversionException. Failure to create the root
     * bean becomes a ConfigConversionException carrying the extracted message.
     */
    @Override
    public <C> C toJavaBean(PropertyGroup propertyGroup, Class<C> configClazz, ISchema schema,
                            IConfigJavaBeanFactory factory) throws ConfigConversionException
    {
        try
        {
            // Validates the requested class before any bean is created, so an unsupported class
            // fails without partial work.
            TypeUtils.checkClass(configClazz);
            YamlSchemaImpl yamlSchema = (YamlSchemaImpl) schema;
            // This is the schema's default Java package, or else the package of the root class.
            // Schema type names without a Java-specific class are resolved as simple class names
            // inside it.
            String packageName = getDefaultPackage(yamlSchema, configClazz);

            // Every class chosen from the schema later, such as subclasses and element types, is
            // loaded through the root class's loader.
            ClassLoader classLoader = configClazz.getClassLoader();
            // Store all occurred exceptions to then throw in one collection
            List<YamlConfigConversionErrorInfo> errors = new ArrayList<>();

            // The factory may return a wrapped subclass of the requested class. Much of the code
            // below therefore maps instance classes back through WrapperInternals before asking
            // the schema.
            C instance = factory.createJavaBean(configClazz);

            // Filled during the first pass in the order fields are visited. resolveReferences
            // consumes it in the same order, which fixes the order of elements in reference lists
            // and maps.
            List<ReferenceInfo> references = new ArrayList<>();
            toJavaBeanInternal(propertyGroup, configClazz, instance, yamlSchema, classLoader, factory, packageName,
                    references, errors);
            // Must run after the whole tree exists, because resolution evaluates XPath expressions
            // against the root instance. A reference may therefore point at a bean that appears
            // later in the configuration than the reference itself.
            resolveReferences(instance, yamlSchema, references, factory, errors);

            // Field-level failures do not stop conversion. They accumulate so that one exception
            // reports all of them, each tied to the configurable that caused it.
            if (errors.size() > 0)
            {
                throw new ConfigConversionException(errors);
            }
            return instance;
        }
        catch (JavaBeanCreationException e)
        {
            throw new ConfigConversionException(ExceptionUtils.extractMessage(e), e);
        }
    }

    /**
     * Renders the group as a one-entry map keyed by the group's name. A group whose rendering is
     * empty, for example a root named server with no children, maps to {server: null} rather than
     * to an empty map. This matches how asMapInternal writes empty nested groups.
     */
    @Override
    @Nonnull
    public Map<Object, Object> asMap(PropertyGroup propertyGroup)
    {
        Map<Object, Object> map = new LinkedHashMap<>();
        Map<Object, Object> configMapWoRoot = asMapInternal(propertyGroup);
        if (configMapWoRoot.size() == 0)
        {
            map.put(propertyGroup.getName(), null);
        }
        else
        {
            map.put(propertyGroup.getName(), asMapInternal(propertyGroup));
        }
        return map;

    }

    /**
     * Wraps a scalar leaf as a Property. The value keeps its parsed type and is not turned into
     * text here.
     */
    @Nonnull
    private Property processPrimitive(String name, Object value, IConfigurable parent)
    {
        return new Property(name, value, parent);
    }

    /**
     * Converts each element of a YAML sequence with no name, so list items are anonymous
     * configurables. A nested list comes back from processItem as a list and is spliced in. So
     * [[1, 2], 3] becomes three Properties in one flat list, and the inner grouping is lost.
     */
    @Nonnull
    private List<IConfigurable> processList(List<?> list, IConfigurable parent) throws ConfigConversionException
    {
        List<IConfigurable> configurables = new ArrayList<>();
        for (Object obj : list)
        {
            Object object = processItem(null, obj, parent);
            if (TypeUtils.isList(object))
            {
                configurables.addAll((List<IConfigurable>) object);
            }
            else
            {
                configurables.add((IConfigurable) object);
            }
        }
        return configurables;
    }

    /**
     * Builds a PropertyGroup from a parsed YAML mapping. Keys become names through String.valueOf,
     * so a numeric key 8080 becomes the name 8080 and a null key becomes the text null. The
     * group's own name stays null when the name argument is null. Values that are neither null,
     * scalar, list nor map add no child.
     */
    @Nonnull
    private PropertyGroup processMap(Object name, Map<Object, Object> map, IConfigurable parent)
        throws ConfigConversionException
    {
        PropertyGroup group = new PropertyGroup(name == null ? null : name.toString(), parent);
        List<IConfigurable> configurables = group.getChildren();
        for (Entry<Object, Object> entry : map.entrySet())
        {
            Object obj = entry.getValue();

            // Unlike processItem, a null value inside a mapping becomes a Property holding null
            // rather than an empty group, so asMapInternal writes it back as a null scalar.
            if (obj == null || TypeUtils.isPrimitiveOrWrapperOrEnumOrString(obj.getClass()))
            {
                configurables.add(processPrimitive(String.valueOf(entry.getKey()), entry.getValue(), group));
            }
            else if (TypeUtils.isList(obj))
            {
                // A list value is stored as one Property whose value is the list of converted
                // items. setCollection and setMap later read that value as a collection of
                // configurables.
                List<IConfigurable> list = processList((List<?>) obj, parent);
                Property prop = new Property(String.valueOf(entry.getKey()), list, group);
                configurables.add(prop);
                // Each item's parent is set to the wrapping Property, so a nameless item can take
                // its name from that parent, as extractPropertyName and getId do.
                for (IConfigurable item : list)
                {
                    item.setParent(prop);
                }
            }
            else if (TypeUtils.isMap(obj))
            {
                // Nested mappings recurse with this group as parent, so paths grow by one key per
                // level.
                PropertyGroup pg = processMap(entry.getKey(), (Map<Object, Object>) obj, group);
                configurables.add(pg);
            }
        }
        return group;
    }

    /**
     * Dispatches one parsed YAML value by shape, checked in this order: null gives an empty named
     * PropertyGroup, a scalar gives a Property, a mapping gives a PropertyGroup, and a sequence
     * gives a List of configurables rather than a single one. Any other value raises
     * ConfigConversionException naming the key. Callers must handle both return shapes, which is
     * why the result is typed Object.
     */
    @Nonnull
    private Object processItem(String name, Object obj, IConfigurable parent) throws ConfigConversionException
    {
        if (obj == null)
        {
            return new PropertyGroup(name, parent);
        }
        if (TypeUtils.isPrimitiveOrWrapperOrEnumOrString(obj.getClass()))
        {
            return processPrimitive(name, obj, parent);
        }
        if (TypeUtils.isMap(obj))
        {
            return processMap(name, (Map<Object, Object>) obj, parent);
        }
        if (TypeUtils.isList(obj))
        {
            return processList((List<?>) obj, parent);
        }
        throw new ConfigConversionException(IMessagesList.Messages.unknown_structure_type_found(name));
    }

    /**
     * Second pass of toJavaBean. For each registered reference it builds an XPath that selects,
     * under the schema's reference path, the object whose discriminator property equals the
     * reference's string value, and resolves it against the root bean. It then resolves the XPath
     * of the bean or container holding the reference and stores the target there. A target that
     * cannot be found is recorded as an error and the loop continues. An XPath failure or a
     * reflection access failure ends the whole conversion with an exception.
     */
    private <C> void resolveReferences(C instance, YamlSchemaImpl schema, List<ReferenceInfo> referencesInfo,
                                       IConfigJavaBeanFactory factory,
                                       List<YamlConfigConversionErrorInfo> errors) throws ConfigConversionException
    {
        ReferenceProcessor referenceProcessor = new ReferenceProcessor(instance, schema);

        for (ReferenceInfo referenceInfo : referencesInfo)
        {
            // Null entries stand for null items of a reference list registered by
            // setCollectionOfReferences. Skipping them means the resolved collection gets no
            // element for them.
            if (referenceInfo == null)
            {
                continue;
            }
            try
            {
                Property reference = referenceInfo.getReference();
                // The discriminator property names the attribute of the target bean whose value
                // the reference text must match. Map-value references obtain it through the
                // isMapValue branch of getDiscriminatorProperty.
                String discriminatorProperty = getDiscriminatorProperty(referenceInfo.getId(),
                        referenceInfo.isMapValue(), schema);
                String schemaPath = getReferencePath(referenceInfo, schema);
                String xpath = ReferenceProcessor.generateXPath(schemaPath, discriminatorProperty,
                        reference.getStringValue());

                // Null here means no bean under the reference path has a matching discriminator
                // value, for example a reference naming a server that no server entry declares.
                Object resolvedReference = referenceProcessor.resolveReference(xpath);
                if (resolvedReference == null)
                {
                    String message = IMessagesList.Messages.failed_to_resolve_reference_path__1(xpath);
                    errors.add(new YamlConfigConversionErrorInfo(message, reference));
                    continue;
                }

                // Locates the holder of the reference from the reference property's own config
                // path. For a path /root/servers[2]/db, removing the root gives /servers[2]/db and
                // its parent is /servers[2]. Prefixing the schema root name then gives
                // /<root>/servers[2] for resolution. For a list item whose path ends in an index,
                // the parent is the list itself.
                String referencePropertyXPathWithoutRoot = removeRootPart(reference.getPath());
                String parentXPath = getParentXPath(referencePropertyXPathWithoutRoot);
                parentXPath = "/" + schema.getRootName() + parentXPath;
                Object parent = referenceProcessor.resolveReference(parentXPath);
                // A nameless list item takes the name of the Property wrapping it, which is the
                // field name.
                String propertyName = extractPropertyName(reference);

                // The parent was set to an empty list, set or map when the reference was registered.
                // Resolved targets are appended or put by key here, in registration order.
                if (TypeUtils.isList(parent) || TypeUtils.isSet(parent))
                {
                    Collection<Object> list = (Collection<Object>) parent;
                    list.add(resolvedReference);
                }
                else if (TypeUtils.isMap(parent))
                {
                    Map<Object, Object> map = (Map<Object, Object>) parent;
                    String key = reference.getName();
                    map.put(key, resolvedReference);
                }
                else
                {
                    // The Java alias is looked up for the refined class rather than the runtime
                    // class of a wrapped bean. When no field is found, the resolved target is
                    // dropped without an error.
                    Class<?> configClass = WrapperInternals.getRefinedClass(parent.getClass());
                    propertyName = schema.getJavaAliasForPropertyOfClass(propertyName, configClass);
                    String javaPropertyName = propertyName;
                    Field field = AccessController.doPrivileged((PrivilegedAction<Field>) () ->
                            ReflectionUtils.getField(javaPropertyName, parent.getClass()));
                    if (field != null)
                    {
                        // Set accessibility flag to true to ensure reflection instantiation succeeds
                        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                            field.setAccessible(true);
                            return null;
                        });
                        field.set(parent, resolvedReference);
                    }
                }
            }
            catch (IllegalAccessException e)
            {
                throw new TypedConfigException(e);
            }
            catch (XPathResolvingException e)
            {
                throw new ConfigConversionException(ExceptionUtils.extractMessage(e), e);
            }
        }
    }

    /**
     * Returns the reference's own name, or for a nameless list item the name of its parent, which
     * is the list field. The parent must be non-null whenever the name is null.
     */
    private String extractPropertyName(Property property)
    {
        if (property.getName() != null)
        {
            return property.getName();
        }
        return property.getParent().getName();
    }

    /**
     * Cuts the last step from an XPath: an indexed step is cut at its opening bracket, anything
     * else at its last slash. For example, /servers[2] gives /servers and /servers/db gives
     * /servers. The path must contain the chosen character, since an index of -1 would make
     * substring throw.
     */
    private String getParentXPath(String xpath)
    {
        int index = xpath.endsWith("]") ? xpath.lastIndexOf("[") : xpath.lastIndexOf("/");
        return xpath.substring(0, index);
    }

    /**
     * Drops the first path segment, which is the root element's name. For example,
     * /config/servers/db and config/servers/db both give /servers/db. The path needs a second
     * segment, because without another slash indexOf returns -1 and substring throws.
     */
    @Nonnull
    private String removeRootPart(String path)
    {
        if (path.startsWith("/"))
        {
            path = path.substring(1);
        }
        return path.substring(path.indexOf("/"));
    }

    /**
     * Converts the raw config value to the field's declared type through TypeConverter and assigns
     * it reflectively. SecurityException is rethrown, so a denied permission is not reported as a
     * configuration mistake. Any other failure, including a value TypeConverter cannot convert, is
     * added to the error list against the property and leaves the field at its previous value.
     */
    private void setPrimitiveOrWrapperOrEnumOrString(Property configProperty, Field javaBeanField, Object instance,
            List<YamlConfigConversionErrorInfo> errors)
    {
        try
        {
            Object value = TypeConverter.convert(configProperty.asProperty().getValue(),
                    javaBeanField.getType());
            // Set accessibility flag to true to ensure reflection instantiation succeeds
            AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                javaBeanField.setAccessible(true);
                return null;
            });
            javaBeanField.set(instance, value);
        }
        catch (SecurityException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            errors.add(new YamlConfigConversionErrorInfo(
                    ExceptionUtils.extractMessage(e), configProperty));
        }
    }

    /**
     * Fills a List or Set field. The caller passes a new empty ArrayList or LinkedHashSet matching
     * the field type, and this method fills and assigns it. When the schema marks the element type
     * as reference, filling is deferred to resolveReferences. Otherwise the element class is
     * resolved from the schema and every value is converted into the collection before the field
     * is assigned, so a failure part-way leaves the field unchanged.
     */
    private void setCollection(Collection<Object> collection, Property configConfigurable,
            Field javaBeanField, Object instance, YamlSchemaImpl schema, ClassLoader classLoader,
            IConfigJavaBeanFactory factory, String defaultPackage,
            Collection<ReferenceInfo> references, List<YamlConfigConversionErrorInfo> errors)
    {
        // The property's value is the collection of configurables built by processMap, or the item
        // collection built by convertObjectToConfigurables. It may be null for an empty YAML
        // value.
        Collection<Object> valueList = (Collection<Object>) configConfigurable.getValue();
        try
        {
            String listType = getSchemaCollectionType(configConfigurable.getName(), instance, schema);
            if ("reference".equals(listType))
            {
                setCollectionOfReferences(collection, instance, javaBeanField, configConfigurable,
                        valueList, references, schema);
                return;
            }

            Class<?> listElementType = getCollectionType(configConfigurable, schema, instance, defaultPackage,
                    classLoader);
            Collection<?> list = convertCollection(
                    collection, valueList, listElementType, schema, classLoader, factory, defaultPackage, references,
                    errors);

            // Set accessibility flag to true to ensure reflection instantiation succeeds
            AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                javaBeanField.setAccessible(true);
                return null;
            });
            javaBeanField.set(instance, list);
        }
        catch (SchemaNotFoundElementException e)
        {
            // Do nothing
        }
        catch (SecurityException e)
        {
            throw e;
        }
        catch (ClassNotFoundException e)
        {
            String message = IMessagesList.Messages.class_not_found(e.getMessage());
            errors.add(new YamlConfigConversionErrorInfo(message, configConfigurable));
        }
        catch (Exception e)
        {
            errors.add(new YamlConfigConversionErrorInfo(ExceptionUtils.extractMessage(e),
                    configConfigurable));
        }
    }

    /**
     * Registers one ReferenceInfo per item, with null for a null item, and assigns the still-empty
     * collection to the field. resolveReferences later appends resolved targets to that same
     * object in registration order. A nameless Property item contributes itself. A group item
     * contributes its first child, which must be the Property carrying the discriminator value. A
     * null value list leaves the field untouched.
     */
    private void setCollectionOfReferences(Collection<Object> list, Object instance, Field javaBeanField,
                                           IConfigurable configConfigurable, Collection<Object> valueList,
                                           Collection<ReferenceInfo> references, YamlSchemaImpl schema)
        throws ClassNotFoundException, IllegalAccessException
    {
        if (valueList != null)
        {
            for (Object value : valueList)
            {
                if (value == null)
                {
                    // A null item is registered as a null entry, which resolution skips.
                    references.add(null);
                }
                else if (TypeUtils.isProperty(value.getClass()))
                {
                    references.add(new ReferenceInfo(getId(((Property) value), instance, schema),
                            ((Property) value)));
                }
                else if (TypeUtils.isPropertyGroup(value.getClass()))
                {
                    // A group with no children makes get(0) throw, and setCollection's generic
                    // catch then records that as an error on the list property.
                    Property property = ((PropertyGroup) value).getChildren().get(0).asProperty();
                    references.add(new ReferenceInfo(getId(property, instance, schema), property));
                }
                else if (TypeUtils.isPropertyGroup(value.getClass()))
                {
                    PropertyGroup configProperty = (PropertyGroup) value;
                    Property property = configProperty.getChildren().get(0).asProperty();
                    references.add(new ReferenceInfo(getId(property, instance, schema), property));
                }
            }
            // Set accessibility flag to true to ensure reflection instantiation succeeds
            AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                javaBeanField.setAccessible(true);
                return null;
            });
            javaBeanField.set(instance, list);
        }
    }

    /**
     * Looks up the schema element <type path>/<collection name> for the bean's mapped class. It
     * returns that element's list element type after getOriginalType, which callers compare with
     * reference. A class with no custom type raises ConfigConversionException from getCustomType.
     */
    private String getSchemaCollectionType(String schemaCollectionName, Object config, YamlSchemaImpl schema)
    {
        Class<?> clazz = WrapperInternals.getRefinedClass(config.getClass());
        PropertyGroup customType = getCustomType(schema, clazz);
        String idStr = customType.getPath() + "/" + schemaCollectionName;
        IDocumentElementIdentifier id = new YamlDocumentElementIdentifier(idStr);
        ISchemaElement element = schema.getSchemaElement(id);
        String type = element.getListElementType();
        return schema.getOriginalType(type);
    }

    /**
     * Returns the name of the target attribute that a reference value is matched against. For a
     * map-value reference the identifier ends with the map key, as getMapValueId builds it. A new
     * identifier is built from that path for the lookup, and the key segment is removed from the
     * original identifier's path list.
     */
    private String getDiscriminatorProperty(IDocumentElementIdentifier id, boolean isMapValue, YamlSchemaImpl schema)
    {
        if (isMapValue)
        {
            YamlDocumentElementIdentifier propId = (YamlDocumentElementIdentifier) id;
            YamlDocumentElementIdentifier localId = new YamlDocumentElementIdentifier(propId.getPath());
            propId.getPath().remove(propId.getPath().size() - 1);
            return schema.getReferenceDiscriminatorProperty(localId);
        }
        else
        {
            return schema.getReferenceDiscriminatorProperty(id);
        }
    }

    /**
     * The schema path under which reference targets are searched. A null result is passed on to
     * ReferenceProcessor.generateXPath unchanged.
     */
    @Nullable
    private String getReferencePath(ReferenceInfo referenceInfo, YamlSchemaImpl schema)
    {
        IDocumentElementIdentifier id = referenceInfo.getId();
        return schema.getReferencePath(id);
    }

    /**
     * Works like getSchemaCollectionType, but returns the original map value type of the attribute
     * <type path>/<name>, which setMap compares with reference.
     */
    @Nullable
    private String getSchemaMapValueType(IConfigurable configurable, Object config, YamlSchemaImpl schema)
            throws ClassNotFoundException
    {
        Class<?> clazz = WrapperInternals.getRefinedClass(config.getClass());
        PropertyGroup customType = getCustomType(schema, clazz);
        IDocumentElementIdentifier id = new YamlDocumentElementIdentifier(customType.getPath() + "/" +
                configurable.getName());
        ISchemaElement element = schema.getSchemaElement(id);
        String type = element.getMapValueType();
        return schema.getOriginalType(type);
    }

    /**
     * Returns the element class of a collection attribute. Built-in schema types map to fixed
     * classes through YamlSchemaConstants, and any other type name is treated as a custom type and
     * loaded by getClassForType. A SchemaNotFoundElementException from the element lookup reaches
     * setCollection, which then skips the field.
     */
    @Nullable
    private Class<?> getCollectionType(Property configConfigurable, YamlSchemaImpl schema, Object config,
                                String defaultPackage, ClassLoader classLoader)
        throws ClassNotFoundException, SchemaNotFoundElementException
    {
        Class<?> clazz = WrapperInternals.getRefinedClass(config.getClass());
        PropertyGroup customType = getCustomType(schema, clazz);
        IDocumentElementIdentifier id = new YamlDocumentElementIdentifier(customType.getPath() + "/" +
                configConfigurable.getName());
        ISchemaElement element = schema.getSchemaElement(id);
        String type = element.getListElementType();
        if (YamlSchemaConstants.isEmbeddedType(type))
        {
            return YamlSchemaConstants.getClassForSchemaType(type);
        }
        else
        {
            return getClassForType(type, schema, defaultPackage, classLoader);
        }
    }

    /**
     * Performs the same lookup as getCollectionType, for the key type of a map attribute.
     */
    @Nullable
    private Class<?> getMapKeyType(IConfigurable configConfigurable, YamlSchemaImpl schema, Object config,
                                String defaultPackage, ClassLoader classLoader)
        throws ClassNotFoundException, SchemaNotFoundElementException
    {
        Class<?> clazz = WrapperInternals.getRefinedClass(config.getClass());
        PropertyGroup customType = getCustomType(schema, clazz);
        IDocumentElementIdentifier id = new YamlDocumentElementIdentifier(customType.getPath() +
                "/" + configConfigurable.getName());
        ISchemaElement element = schema.getSchemaElement(id);
        String type = element.getMapKeyType();
        if (YamlSchemaConstants.isEmbeddedType(type))
        {
            return YamlSchemaConstants.getClassForSchemaType(type);
        }
        else
        {
            return getClassForType(type, schema, defaultPackage, classLoader);
        }
    }

    /**
     * Resolves a schema custom type name to a class: the Java class named for that type in the
     * schema if present, otherwise the type name inside the default package. For example, type
     * Server with default package a.b and no Java class loads a.b.Server. A failed load throws
     * ClassNotFoundException, which callers turn into a class_not_found error.
     */
    @Nonnull
    private Class<?> getClassForType(String type, YamlSchemaImpl schema, String defaultPackage, ClassLoader classLoader)
            throws ClassNotFoundException
    {
        PropertyGroup customType = schema.getCustomType(type);
        String javaClass = schema.getLanguageJavaSpecificType(customType);
        if (javaClass == null)
        {
            javaClass = defaultPackage + "." + type;
        }
        return classLoader.loadClass(javaClass);
    }

    /**
     * Performs the same lookup as getCollectionType, for the value type of a map attribute.
     * convertMap uses it for values that have no discriminator-selected subclass.
     */
    @Nullable
    private Class<?> getMapValueType(IConfigurable configConfigurable, YamlSchemaImpl schema, Object config,
                                     String defaultPackage, ClassLoader classLoader)
        throws ClassNotFoundException, SchemaNotFoundElementException
    {
        Class<?> clazz = WrapperInternals.getRefinedClass(config.getClass());
        PropertyGroup customType = getCustomType(schema, clazz);
        String idStr = customType.getPath() + "/" + configConfigurable.getName();
        IDocumentElementIdentifier id = new YamlDocumentElementIdentifier(idStr);
        ISchemaElement element = schema.getSchemaElement(id);
        String type = element.getMapValueType();
        if (YamlSchemaConstants.isEmbeddedType(type))
        {
            return YamlSchemaConstants.getClassForSchemaType(type);
        }
        else
        {
            return getClassForType(type, schema, defaultPackage, classLoader);
        }
    }

    /**
     * Fills a Map field, deferring reference maps to resolveReferences. Otherwise the key and
     * value classes come from the schema, and the input is normalized to one PropertyGroup holding
     * a child group per entry. Normalizing is needed because the input may be a PropertyGroup
     * parsed from YAML or a Property holding a Map built from a bean. convertMap then builds a
     * LinkedHashMap in entry order, and the field is assigned only after all entries are
     * converted.
     */
    private void setMap(IConfigurable configConfigurable, Field javaBeanField, Object instance,
            YamlSchemaImpl schema, ClassLoader classLoader, IConfigJavaBeanFactory factory,
            String defaultPackage,
            Collection<ReferenceInfo> references, List<YamlConfigConversionErrorInfo> errors)
    {
        try
        {
            String mapValueType = getSchemaMapValueType(configConfigurable, instance, schema);
            if ("reference".equals(mapValueType))
            {
                setMapOfReferences(instance, javaBeanField, configConfigurable, references, schema);
                return;
            }

            Class<?> keyType = getMapKeyType(configConfigurable, schema, instance, defaultPackage, classLoader);
            Class<?> valueType = getMapValueType(configConfigurable, schema, instance, defaultPackage, classLoader);
            PropertyGroup mapPropertyGroup;

            if (configConfigurable.isPropertyGroup())
            {
                mapPropertyGroup = configConfigurable.asPropertyGroup();
            }
            else
            {
                Property mapProperty = configConfigurable.asProperty();
                Map<Object, Object> childMap = (Map<Object, Object>) mapProperty.getValue();
                // A Property with a null value is treated as an empty map, so the field becomes an
                // empty map rather than staying null.
                childMap = childMap == null ? Map.of() : childMap;
                mapPropertyGroup = new PropertyGroup(configConfigurable.getName(), configConfigurable.getParent());
                for (Map.Entry<Object, Object> entry : childMap.entrySet())
                {
                    // Each entry becomes a group named by the key's text, or with a null name for
                    // a null key. Its children are the entry's content.
                    String name = entry.getKey() == null ? null : entry.getKey().toString();
                    PropertyGroup currentPropertyGroup = new PropertyGroup(name, mapPropertyGroup);
                    Object entryValue = entry.getValue();
                    if (entryValue == null)
                    {
                        // A null value becomes a single null child, so the entry group still has
                        // exactly one child.
                        currentPropertyGroup.getChildren().add(null);
                    }
                    else if (TypeUtils.isProperty(entryValue.getClass()))
                    {
                        currentPropertyGroup.getChildren().add((Property) entry.getValue());
                    }
                    else if (TypeUtils.isPropertyGroup(entryValue.getClass()))
                    {
                        // A group value contributes its children directly, giving the single-child
                        // shape that convertMap reads for scalar values.
                        currentPropertyGroup.getChildren().addAll(((PropertyGroup) entryValue).getChildren());
                    }
                    else if (TypeUtils.isProperty(entryValue.getClass()))
                    {
                        currentPropertyGroup.getChildren().add((Property) entry.getValue());
                    }
                    else if (TypeUtils.isPropertyGroup(entryValue.getClass()))
                    {
                        currentPropertyGroup.getChildren().addAll(((PropertyGroup) entryValue).getChildren());
                    }
                    else
                    {
                        // A raw value, such as a string taken from a bean, is wrapped in a
                        // nameless Property so the group holds a configurable.
                        currentPropertyGroup.getChildren().add(new Property(null, entry.getValue()));
                    }
                    mapPropertyGroup.getChildren().add(currentPropertyGroup);
                }
            }
            Map<Object, Object> map = convertMap(
                    mapPropertyGroup, new Class[]{keyType, valueType}, schema, classLoader, factory, defaultPackage,
                    references, errors);
            // Set accessibility flag to true to ensure reflection instantiation succeeds
            AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                javaBeanField.setAccessible(true);
                return null;
            });
            javaBeanField.set(instance, map);
        }
        catch (SchemaNotFoundElementException e)
        {
            // Do nothing
        }
        catch (ClassNotFoundException e)
        {
            String message = IMessagesList.Messages.class_not_found(e.getMessage());
            errors.add(new YamlConfigConversionErrorInfo(message, configConfigurable));
        }
        catch (SecurityException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            errors.add(new YamlConfigConversionErrorInfo(ExceptionUtils.extractMessage(e),
                    configConfigurable));
        }
    }

    /**
     * Handles a map whose values are references. Each entry is registered with isMapValue set, and
     * the field receives a new empty LinkedHashMap. resolveReferences fills that map with put
     * under each reference's name, in registration order. A configurable that is neither a group
     * nor a Property holding a map leaves the field untouched.
     */
    private void setMapOfReferences(Object instance, Field javaBeanField, IConfigurable configConfigurable,
                                    Collection<ReferenceInfo> references, YamlSchemaImpl schema)
        throws ClassNotFoundException, IllegalAccessException
    {
        if (configConfigurable != null && configConfigurable.isProperty()
                && TypeUtils.isMap(configConfigurable.asProperty().getValue()))
        {
            // A map taken from a bean is a Property holding each key's discriminator value as a
            // Property. It is brought to the shape of a map read from YAML: a group of named
            // properties.
            PropertyGroup pg = new PropertyGroup(configConfigurable.getName(), configConfigurable.getParent());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) configConfigurable.asProperty().getValue()).entrySet())
            {
                // The entry value must be a Property, as convertObjectToConfigurables creates for
                // reference map entries. Its value is the discriminator value of the referenced
                // bean.
                pg.getChildren().add(new Property(String.valueOf(entry.getKey()),
                        ((Property) entry.getValue()).getValue(), pg));
            }
            configConfigurable = pg;
        }
        if (configConfigurable != null &&
                configConfigurable.isPropertyGroup())
        {
            PropertyGroup pg = configConfigurable.asPropertyGroup();
            for (IConfigurable keyChildValue : pg.getChildren())
            {
                if (keyChildValue.isProperty())
                {
                    // A Property child carries the key as its name and the discriminator value as
                    // its value. getMapValueId builds <type path>/<map name>/<key> from them.
                    references.add(new ReferenceInfo(
                            getMapValueId(keyChildValue.asProperty(), instance, schema), keyChildValue.asProperty(),
                            true));
                }
                else
                {
                    // A group child, such as a YAML entry whose value was a mapping, contributes
                    // its first child, which must be a Property.
                    PropertyGroup configProperty = keyChildValue.asPropertyGroup();
                    Property property = ((Property) configProperty.getChildren().get(0)).asProperty();
                    references.add(new ReferenceInfo(getMapValueId(property, instance, schema), property, true));
                }
            }
            Map<String, IConfigurable> map = new LinkedHashMap<>();
            // Set accessibility flag to true to ensure reflection instantiation succeeds
            AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                javaBeanField.setAccessible(true);
                return null;
            });
            javaBeanField.set(instance, map);
        }
    }

    /**
     * Handles fields that are not scalars, collections, maps or references. A ByteSize field first
     * has its text replaced by the byte count, and embedded config classes are then converted
     * directly. Other types are looked up at the schema id <type path>/attributes/<name>. A
     * declared language factory there means the value is built with fromString; no factory means a
     * nested bean is created. A SchemaNotFoundElementException skips the field, and every other
     * failure is recorded as an error.
     */
    private void setJavaBeanOrConfigTypedInstance(IConfigurable configConfigurable, Class<?> type,
            Field javaBeanField, Object instance, YamlSchemaImpl schema, ClassLoader classLoader,
            IConfigJavaBeanFactory factory, String defaultPackage,
            Collection<ReferenceInfo> references, List<YamlConfigConversionErrorInfo> errors)
    {
        try
        {
            if (TypeUtils.isByteSize(type))
            {
                // The text is parsed with ByteSize.fromString and replaced by its size in bytes as
                // a BigInteger, so later steps read a number rather than the original text with
                // its unit.
                ByteSize byteSize = ByteSize.fromString(configConfigurable.asProperty().getStringValue());
                BigInteger intValue = byteSize.to(ByteSizeUnit.B);
                configConfigurable.asProperty().setValue(intValue);
            }
            if (TypeUtils.isEmbeddedConfigClassWoListSetMap(type))
            {
                setEmbeddedConfigClassJavaBeanField(instance, javaBeanField, configConfigurable.asProperty().getValue());
            }
            else
            {
                // The factory declaration is looked up under the attributes section of the owning
                // bean's custom type, not under the field's own type.
                PropertyGroup customType = schema.getCustomTypeForClass(
                        WrapperInternals.getRefinedClass(instance.getClass()));
                IDocumentElementIdentifier id = new YamlDocumentElementIdentifier(customType.getPath() +
                        "/attributes/" + configConfigurable.getName());

                String factoryType = schema.getLanguageSpecificFactory(id);
                if (factoryType != null)
                {
                    setCustomTypeField(instance, javaBeanField, configConfigurable.asProperty(), classLoader,
                            factoryType, errors);
                }
                else
                {
                    setJavaBean(instance, javaBeanField, configConfigurable, id, type, defaultPackage, classLoader,
                            schema, factory, references, errors);
                }
            }
        }
        catch (SchemaNotFoundElementException e)
        {
            // Do nothing
        }
        catch (ClassNotFoundException e)
        {
            String message = IMessagesList.Messages.class_not_found(e.getMessage());
            errors.add(new YamlConfigConversionErrorInfo(message, configConfigurable));
        }
        catch (Exception e)
        {
            errors.add(new YamlConfigConversionErrorInfo(ExceptionUtils.extractMessage(e),
                    configConfigurable));
        }
    }

    /**
     * Builds an object by calling a public static fromString method found on clazz through
     * ReflectionUtils; type only names the class in messages. It returns null after recording an
     * error when no such method exists or when the method throws. Callers decide what null means:
     * convertMap skips the entry, while convertCollection adds a null element. An
     * IllegalAccessException is not recorded but rethrown as TypedConfigException.
     */
    @Nullable
    private Object invokeFromString(Property configConfigurable, String value,
            Class<?> type, Class<?> clazz, List<YamlConfigConversionErrorInfo> errors)
    {
        Method fromStringMethod = AccessController.doPrivileged((PrivilegedAction<Method>) () ->
                ReflectionUtils.getPublicStaticFromStringMethod(clazz));
        if (fromStringMethod == null)
        {
            String message = IMessagesList.Messages.cannot_construct_class_using_property(
                    type.getName(), configConfigurable.getPath(), value);
            errors.add(new YamlConfigConversionErrorInfo(message, configConfigurable));
            return null;
        }

        try
        {
            return fromStringMethod.invoke(null, value);
        }
        catch (InvocationTargetException e)
        {
            // The cause's message may be null, in which case an empty string goes into the message
            // instead of the word null.
            String causeMessage = e.getCause().getMessage();
            causeMessage = causeMessage == null ? "" : causeMessage;
            String message = IMessagesList.Messages.
                    failed_to_create_instance_of_class_for_custom_type_class__0__value__1__id__2(causeMessage,
                    type.getName(), value, configConfigurable.getPath());
            errors.add(new YamlConfigConversionErrorInfo(message, configConfigurable));
        }
        catch (IllegalAccessException e)
        {
            throw new TypedConfigException(e);
        }
        return null;
    }

    /**
     * Creates a nested bean for a field. The schema may pick a concrete subclass from the
     * configured discriminator, loaded by name through the root class loader; otherwise the
     * field's declared class is used. The new bean is filled recursively only when the
     * configurable is a group, so a Property, such as a null YAML value, yields a bean in its
     * initial state. An invalid discriminator is recorded as an error and the field is left
     * unchanged.
     */
    private void setJavaBean(Object instance, Field javaBeanField, IConfigurable configConfigurable,
            IDocumentElementIdentifier id, Class<?> baseJavaBeanClass, String defaultPackage,
            ClassLoader classLoader, YamlSchemaImpl schema, IConfigJavaBeanFactory factory,
            Collection<ReferenceInfo> references, List<YamlConfigConversionErrorInfo> errors)
        throws IllegalAccessException, ClassNotFoundException
    {
        String hierarchyJavaClass;
        try
        {
            hierarchyJavaClass = schema.getHierarchyClass(id, configConfigurable);
        }
        catch (InvalidDiscriminatorPropertyException e)
        {
            errors.add(new YamlConfigConversionErrorInfo(e.getMessage(), configConfigurable));
            return;
        }
        if (hierarchyJavaClass != null)
        {
            // A ClassNotFoundException from this load propagates to
            // setJavaBeanOrConfigTypedInstance, which records it as class_not_found.
            baseJavaBeanClass = classLoader.loadClass(hierarchyJavaClass);
        }
        Object newInstance = factory.createJavaBean(baseJavaBeanClass);

        if (configConfigurable.isPropertyGroup())
        {
            toJavaBeanInternal(configConfigurable.asPropertyGroup(), baseJavaBeanClass,
                    newInstance, schema, classLoader, factory, defaultPackage, references, errors);
        }
        // Set accessibility flag to true to ensure reflection instantiation succeeds
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            javaBeanField.setAccessible(true);
            return null;
        });
        javaBeanField.set(instance, newInstance);
    }

    /**
     * Sets a field whose schema attribute declares a language-specific factory class. That class
     * is loaded by name and must expose a public static fromString method; otherwise
     * TypeConversionException is thrown and setJavaBeanOrConfigTypedInstance records it. The
     * property's string value is passed to fromString and the result is assigned. An exception
     * from fromString is recorded with its cause message, and that assignment is skipped.
     */
    private void setCustomTypeField(Object instance, Field javaBeanField, Property configProperty, ClassLoader classLoader,
                                    String factoryType, List<YamlConfigConversionErrorInfo> errors)
        throws ClassNotFoundException, IllegalAccessException
    {
        boolean isStringJavaBeanClass = javaBeanField.getType().equals(String.class);
        Class<?> clazz = classLoader.loadClass(factoryType);

        Method fromStringMethod = AccessController.doPrivileged((PrivilegedAction<Method>) () ->
                ReflectionUtils.getPublicStaticFromStringMethod(clazz));
        if (fromStringMethod == null)
        {
            throw new TypeConversionException(
                    IMessagesList.Messages.class__0__is_custom_and_has_no_public_static_fromString_method(clazz.getName()));
        }
        else
        {
            if (isStringJavaBeanClass)
            {
                // Set accessibility flag to true to ensure reflection instantiation succeeds
                AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                    javaBeanField.setAccessible(true);
                    return null;
                });
                javaBeanField.set(instance, configProperty.getStringValue());
            }
            try
            {
                Object newInstance = fromStringMethod.invoke(null, configProperty.getStringValue());
                // Set accessibility flag to true to ensure reflection instantiation succeeds
                AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                    javaBeanField.setAccessible(true);
                    return null;
                });
                javaBeanField.set(instance, newInstance);
            }
            catch (InvocationTargetException e)
            {
                String causeMessage = e.getCause().getMessage();
                causeMessage = causeMessage == null ? "" : causeMessage;
                String message = IMessagesList.Messages.
                        failed_to_create_instance_of_class_for_custom_type_class__0__value__1__id__2(causeMessage,
                        clazz.getName(), configProperty.getStringValue(), configProperty.getPath());
                errors.add(new YamlConfigConversionErrorInfo(message, configProperty));
            }
        }
    }

    /**
     * Converts the value with TypeConverter to the field's declared type and assigns it.
     * Conversion failures propagate to setJavaBeanOrConfigTypedInstance, which records them.
     */
    private void setEmbeddedConfigClassJavaBeanField(Object instance, Field javaBeanField, Object value)
            throws IllegalAccessException
    {
        Object newInstance = TypeConverter.convert(value, javaBeanField.getType());
        // Set accessibility flag to true to ensure reflection instantiation succeeds
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            javaBeanField.setAccessible(true);
            return null;
        });
        javaBeanField.set(instance, newInstance);
    }

    /**
     * Fills one bean from one PropertyGroup, and is re-entered for every nested bean, list item
     * and map value. Each child is matched to a Java field through the schema alias for the class.
     * Children without a field, a schema type or a schema attribute are skipped with a debug
     * message. Matched children are dispatched by field type: scalars, lists, sets, maps,
     * references, and then anything else as nested or factory-built values. Collection fields left
     * null that the schema describes get empty containers at the end.
     */
    private <C> void toJavaBeanInternal(PropertyGroup propertyGroup, Class<C> configClazz, Object instance,
                                        YamlSchemaImpl schema, ClassLoader classLoader,
                                        IConfigJavaBeanFactory factory, String defaultPackage,
                                        Collection<ReferenceInfo> references, List<YamlConfigConversionErrorInfo> errors)
    {
        try
        {
            TypeUtils.checkClass(configClazz);
        }
        catch (IllegalArgumentException e)
        {
            // An unsupported class is not collected as a field error; it aborts the whole
            // conversion, since no field of this bean can be filled.
            throw new ConfigConversionException(ExceptionUtils.extractMessage(e));
        }
        for (IConfigurable child : propertyGroup.getChildren())
        {
            String name = child.getName();
            String javaName = schema.getJavaAliasForPropertyOfClass(name, configClazz);
            Field javaBeanField = AccessController.doPrivileged((PrivilegedAction<Field>) () ->
                    ReflectionUtils.getField(javaName, configClazz));
            if (javaBeanField == null)
            {
                // The polymorphic child is a marker holding the schema type name, which
                // convertObjectToConfigurables adds to subtype groups. initNullListSetMapFields
                // reads it rather than assigning it here, so a missing field for it is not logged.
                if (!name.equals("polymorphic"))
                {
                    LOGGER.debug("Not found field \"{}\" in class {}, parent: {}",
                            javaName, configClazz.getName(), propertyGroup.getPath());
                }
                continue;
            }

            // Looked up per child, but the result is the same for every child of this class, so a
            // class with no mapped type skips all of its children.
            PropertyGroup customType = schema.getMergedCustomTypeForClass(configClazz);
            if (customType == null)
            {
                LOGGER.debug("Skip field \"{}\" since it mapping for class {} to schema type does not exist in " +
                        "schema, parent: {}", javaName, configClazz.getName(), propertyGroup.getPath());
                continue;
            }
            // The attribute lookup uses the config name, not the Java alias.
            IConfigurable configurable = schema.getCustomTypeAttribute(customType, name);
            if (configurable == null)
            {
                LOGGER.debug("Field \"{}\" does not exist in schema but exists in configuration and Java class," +
                                " parent: {}", name, propertyGroup.getPath());
                continue;
            }
            Class<?> type = javaBeanField.getType();
            if (TypeUtils.isPrimitiveOrWrapperOrEnumOrString(type))
            {
                // A scalar field whose schema attribute type is byteSize receives a byte count
                // instead of the text. The text is parsed as given first. If that throws, it is
                // retried with the byte unit appended, so 1024 is tried again as 1024 B. If both
                // fail, the error recorded carries the first parse's message and the field keeps
                // its value.
                if (isByteSizeType(schema, configClazz, child))
                {
                    String byteSizeValue = child.asProperty().getStringValue();
                    ByteSize byteSize;
                    try
                    {
                        byteSize = ByteSize.fromString(byteSizeValue);
                    }
                    catch (IllegalArgumentException e)
                    {
                        try
                        {
                            byteSize = ByteSize.fromString(byteSizeValue + " " + ByteSizeUnit.B);
                        }
                        catch (IllegalArgumentException e1)
                        {
                            errors.add(new YamlConfigConversionErrorInfo(e.getMessage(), child));
                            continue;
                        }
                    }
                    // The replaced value is then converted to the field's type by
                    // setPrimitiveOrWrapperOrEnumOrString.
                    child.asProperty().setValue(byteSize.toBytes());
                }
                setPrimitiveOrWrapperOrEnumOrString(child.asProperty(), javaBeanField, instance, errors);
            }
            else if (TypeUtils.isList(type))
            {
                // A fresh container is made per field, and setCollection fills and assigns it. Any
                // collection the bean constructor created is therefore replaced when filling
                // succeeds.
                setCollection(new ArrayList<>(), child.asProperty(), javaBeanField, instance, schema, classLoader,
                        factory, defaultPackage, references, errors);
            }
            else if (TypeUtils.isSet(type))
            {
                // Set fields get a LinkedHashSet, which keeps configuration order.
                setCollection(new LinkedHashSet<>(), child.asProperty(), javaBeanField, instance, schema, classLoader,
                        factory, defaultPackage, references, errors);
            }
            else if (TypeUtils.isMap(type))
            {
                // Map fields are passed with the configurable itself, which setMap accepts either
                // as a group or as a Property holding a map.
                setMap(child, javaBeanField, instance, schema, classLoader, factory, defaultPackage,
                        references, errors);
            }
            else if (isReference(child, instance, schema))
            {
                // A single reference is only registered here; resolveReferences assigns the field
                // after the whole bean tree is built. Reference collections and maps do not reach
                // this branch, because list, set and map field types are matched earlier in the
                // chain.
                references.add(new ReferenceInfo(getId(child, instance, schema), child.asProperty()));
            }
            else
            {
                // Covers all remaining field types, including nested beans and factory-built
                // values.
                setJavaBeanOrConfigTypedInstance(child, type, javaBeanField, instance, schema, classLoader,
                        factory, defaultPackage, references, errors);
            }
        }

        // Init List, Set and Map fields that are not defined in config
        initNullListSetMapFields(schema, instance, propertyGroup, errors);
    }

    /**
     * Returns true when the schema element for this configurable under the bean's type has the
     * original type reference. A bean class without a custom type, or an attribute missing from
     * the schema, gives false.
     */
    private boolean isReference(IConfigurable configurable, Object instance, YamlSchemaImpl schema)
    {
        try
        {
            IDocumentElementIdentifier id = getId(configurable, instance, schema);
            if (id == null)
            {
                return false;
            }
            ISchemaElement element = schema.getSchemaElement(id);
            String type = element.getType();
            type = schema.getOriginalType(type);
            return "reference".equals(type);
        }
        catch (SchemaNotFoundElementException e)
        {
            // Do nothing
        }
        return false;
    }

    /**
     * Builds the schema identifier <type path>/<name> for an attribute of the bean, looking up a
     * wrapped bean by its direct superclass. A nameless configurable, such as a list item, takes
     * the name of its parent. Returns null when the class has no custom type.
     */
    @Nullable
    private IDocumentElementIdentifier getId(IConfigurable configurable, Object instance, YamlSchemaImpl schema)
    {
        Class<?> clazz = WrapperInternals.isWrappedClass(instance.getClass()) ?
                instance.getClass().getSuperclass() : instance.getClass();
        PropertyGroup customType = schema.getCustomTypeForClass(clazz);
        if (customType == null)
        {
            return null;
        }
        String name = configurable.getName() == null ? configurable.getParent().getName() : configurable.getName();
        return new YamlDocumentElementIdentifier(customType.getPath() + "/" + name);
    }

    /**
     * Builds the schema identifier of a map-value reference as <type path>/<map name>/<key>. The
     * configurable is the entry, named by its key, and its parent is the map property. For
     * example, key main in map dbs gives <type path>/dbs/main.
     */
    @Nullable
    private IDocumentElementIdentifier getMapValueId(IConfigurable configurable, Object instance, YamlSchemaImpl schema)
    {
        Class<?> clazz = WrapperInternals.isWrappedClass(instance.getClass()) ?
                instance.getClass().getSuperclass() : instance.getClass();
        PropertyGroup customType = schema.getCustomTypeForClass(clazz);
        if (customType == null)
        {
            return null;
        }
        String idStr = customType.getPath() + "/" + configurable.getParent().getName() + "/" + configurable.getName();
        return new YamlDocumentElementIdentifier(idStr);
    }

    /**
     * Gives collection fields that are still null an empty container after a bean is filled. Every
     * field from ReflectionUtils.getFields is examined, including fields absent from the
     * configuration. A list needs a list element type in the schema, a set needs a set element
     * type, and a map needs both key and value types; existing values are kept. A field missing
     * from the schema is skipped, and other failures are recorded against the group.
     */
    private void initNullListSetMapFields(YamlSchemaImpl schema, Object instance,
                                          PropertyGroup configPropertyGroup,
                                          List<YamlConfigConversionErrorInfo> errors)
    {
        if (instance == null)
        {
            return;
        }
        Field[] fields = AccessController.doPrivileged((PrivilegedAction<Field[]>) () ->
                ReflectionUtils.getFields(instance.getClass()));
        for (Field field : fields)
        {
            try
            {
                String propertyName = field.getName();
                // Set accessibility flag to true to ensure reflection instantiation succeeds
                AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                    field.setAccessible(true);
                    return null;
                });
                Class<?> returnType = field.getType();
                if (returnType == null)
                {
                    continue;
                }
                propertyName = schema.getSchemaNameForPropertyOfClass(propertyName,
                        WrapperInternals.getRefinedClass(instance.getClass()));
                if (TypeUtils.isList(returnType) || TypeUtils.isSet(returnType) || TypeUtils.isMap(returnType))
                {
                    YamlSchemaElement element;
                    // When the group carries a polymorphic marker, the schema type is taken by
                    // that name rather than from the bean's class. The identifier then points into
                    // the attributes section of that type.
                    if (configPropertyGroup.isPropertyGroup() &&
                            configPropertyGroup.getProperty("polymorphic") != null)
                    {
                        String type = configPropertyGroup.getStringProperty("polymorphic");
                        PropertyGroup customType = schema.getMergedCustomType(type);
                        String idStr = customType.getPath() + "/attributes/" + propertyName;
                        YamlDocumentElementIdentifier id = new YamlDocumentElementIdentifier(idStr);
                        element = (YamlSchemaElement) schema.getSchemaElement(id);
                    }
                    else
                    {
                        PropertyGroup customType = schema.getCustomTypeForClass(
                                WrapperInternals.getRefinedClass(instance.getClass()));
                        // A bean class the schema does not map is left as it is.
                        if (customType == null)
                        {
                            continue;
                        }
                        String idStr = customType.getPath() + "/attributes/" + propertyName;
                        YamlDocumentElementIdentifier id = new YamlDocumentElementIdentifier(idStr);
                        element = (YamlSchemaElement) schema.getSchemaElement(id);
                    }
                    if (TypeUtils.isList(returnType) && element.getListElementType() != null)
                    {
                        List<?> list = (List<?>) field.get(instance);
                        if (list == null)
                        {
                            field.set(instance, new ArrayList<>());
                        }
                    }
                    else if (TypeUtils.isSet(returnType) && element.getSetElementType() != null)
                    {
                        Set<?> set = (Set<?>) field.get(instance);
                        if (set == null)
                        {
                            field.set(instance, new LinkedHashSet<>());
                        }
                    }
                    else if (TypeUtils.isMap(returnType) && element.getMapKeyType() != null &&
                            element.getMapValueType() != null)
                    {
                        Map<?, ?> map = (Map<?, ?>) field.get(instance);
                        if (map == null)
                        {
                            field.set(instance, new LinkedHashMap<>());
                        }
                    }
                }
            }
            catch (SchemaNotFoundElementException e)
            {
                // do nothing
            }
            catch (SecurityException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                errors.add(new YamlConfigConversionErrorInfo(ExceptionUtils.extractMessage(e),
                        configPropertyGroup));
            }
        }
    }

    /**
     * Converts entry groups into a LinkedHashMap, using types[0] as the key class and types[1] as
     * the value class. Entries whose values are an embedded config class are converted directly,
     * either from a plain Property or from a group with a single Property child, the shape setMap
     * produces. Other entries become beans, whose concrete class the schema discriminator may
     * choose and which are filled recursively, or factory-built values made with fromString.
     * Insertion order follows the children's order.
     */
    @Nonnull
    private Map<Object, Object> convertMap(PropertyGroup map, Class<?>[] types, YamlSchemaImpl schema,
                                           ClassLoader classLoader, IConfigJavaBeanFactory factory,
                                           String defaultPackage,
                                           Collection<ReferenceInfo> references,
                                           List<YamlConfigConversionErrorInfo> errors)
        throws TypeConversionException, ClassNotFoundException
    {
        Map<Object, Object> result = new LinkedHashMap<>();
        for (IConfigurable child : map.getChildren())
        {
            // For a plain Property entry the key is converted from its name. When the key class
            // maps to a custom type with a Java factory, the key is built by fromString from that
            // name instead.
            if (TypeUtils.isEmbeddedConfigClassWoListSetMap(types[1]) && child.isProperty())
            {
                Object value = TypeConverter.convert(child.asProperty().getValue(), types[1]);

                PropertyGroup keyCustomType = schema.getCustomTypeForClass(types[0]);
                Object key;
                if (keyCustomType == null)
                {
                    key = TypeConverter.convert(child.asProperty().getName(), types[0]);
                }
                else if (schema.getLanguageJavaSpecificFactory(keyCustomType) != null)
                {
                    key = invokeFromString(child.asProperty(), child.asProperty().getName(), types[0], types[0],
                            errors);
                }
                else
                {
                    key = TypeConverter.convert(child.getName(), types[0]);
                }
                result.put(key, value);
            }
            else if (TypeUtils.isEmbeddedConfigClassWoListSetMap(types[1]) && child.asPropertyGroup().getChildren().size() == 1 &&
                    child.asPropertyGroup().getChildren().get(0).isProperty())
            {
                Object key = TypeConverter.convert(child.getName(), types[0]);
                Object val = child.asPropertyGroup().getChildren().get(0).asProperty().getValue();
                Object value = TypeConverter.convert(val, types[1]);
                result.put(key, value);
            }
            else
            {
                // For bean entries the key is converted from the child's name to the key class.
                Object key = child.getName();
                key = TypeConverter.convert(key, types[0]);

                // The child's config path is converted to a schema path and its last segment, the
                // entry key, is removed. The identifier then names the map attribute itself when
                // the schema chooses the entry's class.
                IDocumentElementIdentifier id = new YamlDocumentElementIdentifier(child.getPath());
                id = ConfigPathSchemaPathConverter.convert(id);
                String idStr = id.toString();
                YamlDocumentElementIdentifier newId = new YamlDocumentElementIdentifier(idStr);
                newId.getPath().remove(newId.getPath().size() - 1);
                String type;
                try
                {
                    type = schema.getHierarchyClassForMapValue(newId, child);
                }
                catch (InvalidDiscriminatorPropertyException e)
                {
                    // An invalid discriminator ends the whole map conversion, and setMap records
                    // the exception as one error on the map property.
                    throw new TypeConversionException(e.getMessage());
                }
                Class<?> clazzType;
                Object newInstance;
                if (type != null)
                {
                    clazzType = classLoader.loadClass(type);
                    PropertyGroup customType = getCustomType(schema, clazzType);
                    IDocumentElementIdentifier typeId = new YamlDocumentElementIdentifier(customType.getPath());
                    // A concrete type with a language-specific factory is built from the entry's
                    // string value. A null result means the error is already recorded, so the
                    // entry is left out of the map.
                    if (schema.getLanguageSpecificFactory(typeId) != null)
                    {
                        newInstance = invokeFromString(child.asProperty(), child.asProperty().getStringValue(),
                                types[1], clazzType, errors);
                        if (newInstance == null)
                        {
                            continue;
                        }
                        result.put(key, newInstance);
                        continue;
                    }
                    else
                    {
                        newInstance = factory.createJavaBean(clazzType);
                    }
                }
                else
                {
                    clazzType = types[1];
                    // With no discriminator-selected class and an embedded value class, the raw
                    // value of the group's first child is stored without conversion.
                    if (TypeUtils.isEmbeddedConfigClassWoListSetMap(types[1]))
                    {
                        result.put(key,
                                child.asPropertyGroup().getChildren().get(0).asProperty().getValue());
                        continue;
                    }
                    else
                    {
                        newInstance = factory.createJavaBean(types[1]);
                    }
                }
                // A bean value must be a group of attributes. A bare Property here, such as a key
                // given a scalar where a bean is expected, raises InvalidConfigFormatException,
                // which setMap records as an error. The check comes after bean creation, so
                // creation failures are reported first.
                if (child.isProperty())
                {
                    String msg = IMessagesList.Messages.map_entry_is_not_fully_defined(
                            child.getPath());
                    throw new InvalidConfigFormatException(msg);
                }
                toJavaBeanInternal(child.asPropertyGroup(), clazzType, newInstance, schema, classLoader, factory,
                        defaultPackage, references, errors);
                result.put(key, newInstance);
            }
        }
        return result;
    }

    /**
     * Converts configured items into the given empty collection, which is also returned; a null
     * value list returns it empty. Null items stay null, and raw values built from beans are
     * converted with TypeConverter. Property items are converted as scalars or built with
     * fromString. An empty group also becomes null. Any other group becomes a bean, whose class a
     * discriminator may choose, filled recursively.
     */
    private <C> Collection<C> convertCollection(
            Collection<Object> list, Collection<Object> valueList, Class<C> listElementType, YamlSchemaImpl schema,
            ClassLoader classLoader, IConfigJavaBeanFactory factory, String defaultPackage,
            Collection<ReferenceInfo> references, List<YamlConfigConversionErrorInfo> errors)
            throws TypeConversionException, ClassNotFoundException
    {
        if (valueList == null)
        {
            return (Collection<C>) list;
        }
        for (Object value : valueList)
        {
            if (value == null)
            {
                list.add(null);
            }
            else if (!TypeUtils.isIConfigurable(value.getClass()))
            {
                list.add(TypeConverter.convert(value, listElementType));
            }
            else if (TypeUtils.isProperty(value.getClass()))
            {
                // Scalars and config custom classes are converted from the property's value. Any
                // other element class is expected to have a fromString factory, and a failed call
                // adds a null element after recording the error.
                if (TypeUtils.isPrimitiveOrWrapperOrEnumOrString(listElementType) ||
                    TypeUtils.isConfigCustomClass(listElementType))
                {
                    Object simpleValue = TypeConverter.convert(((Property) value).getValue(), listElementType);
                    list.add(simpleValue);
                }
                else
                {
                    Object factoryValue = invokeFromString((Property) value,
                            ((Property) value).getStringValue(), listElementType, listElementType, errors);
                    list.add(factoryValue);
                }
            }
            else if (TypeUtils.isPropertyGroup(value.getClass()) && ((PropertyGroup) value).getChildren().size() == 0)
            {
                list.add(null);
            }
            else
            {
                IConfigurable valueConfigurable = (IConfigurable) value;
                IDocumentElementIdentifier id;
                // An item named default takes its schema identifier from its grandparent's path
                // instead of its own. Either path is converted from config form to schema form.
                if ("default".equals(valueConfigurable.getName()))
                {
                    id = new YamlDocumentElementIdentifier(valueConfigurable.getParent().getParent().getPath());
                    id = ConfigPathSchemaPathConverter.convert(id);
                }
                else
                {
                    id = new YamlDocumentElementIdentifier(valueConfigurable.getPath());
                    id = ConfigPathSchemaPathConverter.convert(id);
                }
                String type;
                try
                {
                    type = schema.getHierarchyClass(id, valueConfigurable);
                }
                catch (InvalidDiscriminatorPropertyException e)
                {
                    throw new TypeConversionException(ExceptionUtils.extractMessage(e));
                }
                Class<C> clazzType;
                C newInstance;
                if (type != null)
                {
                    clazzType = (Class<C>) classLoader.loadClass(type);
                    newInstance = factory.createJavaBean(clazzType);
                }
                else
                {
                    // Without a discriminator-selected class, the element type from the schema is
                    // instantiated.
                    clazzType = listElementType;
                    newInstance = factory.createJavaBean(listElementType);
                }
                toJavaBeanInternal(valueConfigurable.asPropertyGroup(), clazzType, newInstance,
                        schema, classLoader, factory, defaultPackage,
                        references, errors);
                list.add(newInstance);
            }
        }
        return (Collection<C>) list;
    }

    /**
     * Renders a group's children into a fresh LinkedHashMap without wrapping them under the
     * group's own name.
     */
    @Nonnull
    private Map<Object, Object> asMapInternal(PropertyGroup propertyGroup)
    {
        Map<Object, Object> configMap = new LinkedHashMap<>();
        asMapInternal(propertyGroup, configMap);
        return configMap;
    }


    /**
     * Renders a group into plain maps, lists and strings. Scalars become their toString text, so
     * 8080 is written as 8080 in text and null stays null. Map-valued properties render keys and
     * values through getValue. List and set values both become ArrayLists whose items are rendered
     * as text, nested maps or null. Child groups recurse, an empty group becomes null, and groups
     * whose names WrapperInternals marks as generated are left out.
     */
    @SuppressWarnings("unchecked")
    private void asMapInternal(PropertyGroup propertyGroup, Map<Object, Object> map)
    {
        for (IConfigurable configurable : propertyGroup.getChildren())
        {
            if (configurable.isProperty())
            {
                Property property = configurable.asProperty();
                if (!TypeUtils.isList(property.getValue()) && !TypeUtils.isSet(property.getValue()))
                {
                    if (TypeUtils.isMap(property.getValue()))
                    {
                        // Such map properties are built by convertObjectToConfigurables. Their
                        // entries may be raw values, nested groups or Properties holding
                        // discriminator values.
                        Map<Object, Object> currentMap = (Map<Object, Object>) property.getValue();
                        Map<Object, Object> resultMap = new LinkedHashMap<>();
                        map.put(configurable.getName(), resultMap);
                        for (Entry<Object, Object> entry : currentMap.entrySet())
                        {
                            Object key = entry.getKey();
                            Object value = entry.getValue();

                            Object convertedKey = getValue(key);
                            Object convertedValue = getValue(value);

                            resultMap.put(convertedKey, convertedValue);
                        }
                    }
                    else
                    {
                        Object val = null;
                        if (configurable.asProperty().getValue() != null)
                        {
                            val = configurable.asProperty().getValue().toString();
                        }
                        map.put(configurable.getName(), val);
                    }
                }
                else
                {
                    Collection<IConfigurable> list = (Collection<IConfigurable>) property.getValue();
                    List<Object> resultList = new ArrayList<>();
                    map.put(configurable.getName(), resultList);
                    for (Object item : list)
                    {
                        if (item == null)
                        {
                            resultList.add(null);
                        }
                        else
                        if (!TypeUtils.isIConfigurable(item.getClass()))
                        {
                            resultList.add(item.toString());
                        }
                        else if (TypeUtils.isPropertyGroup(item.getClass()))
                        {
                            // List item groups are nameless, so asMap keys their rendering under
                            // null and get(null) takes it back out. An empty item group gives
                            // null.
                            resultList.add(asMap((PropertyGroup) item).get(null));
                        }
                        else if (TypeUtils.isProperty(item.getClass()))
                        {
                            // A Property item, such as a reference's discriminator value or a
                            // factory-built object, is written as its string value.
                            resultList.add(((Property) item).getStringValue());
                        }
                    }
                }
            }
            else
            {
                if (WrapperInternals.isGeneratedProperty(configurable.getName()))
                {
                    continue;
                }
                PropertyGroup group = configurable.asPropertyGroup();
                if (group.getChildren().size() == 0)
                {
                    map.put(configurable.getName(), null);
                }
                else
                {
                    map.put(configurable.getName(), asMapInternal(configurable.asPropertyGroup()));
                }
            }
        }

    }

    /**
     * Renders one map key or value. A Property gives its string value, or null when its value is
     * null. A group gives a nested map. Any other object gives its toString text.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    private Object getValue(Object value)
    {
        if (value == null)
        {
            return null;
        }
        if (TypeUtils.isProperty(value.getClass()))
        {
            Property prop = (Property) value;
            if (prop.getValue() == null)
            {
                return null;
            }
            return prop.getStringValue();
        }
        if (TypeUtils.isPropertyGroup(value.getClass()))
        {
            Map<Object, Object> objMap = new LinkedHashMap<>();
            PropertyGroup group = (PropertyGroup) value;
            asMapInternal(group, objMap);
            return objMap;
        }
        return value.toString();
    }

    /**
     * Builds the PropertyGroup for one bean, the reverse of toJavaBeanInternal. Each field is read
     * reflectively and named through the schema, and fields without a schema name are skipped.
     * Scalars and custom or factory-built values become Properties; lists, sets and maps become
     * Properties holding converted containers. References become the target's discriminator value
     * after validation against config. Nested beans become groups marked with their polymorphic
     * type name, and wrapped beans also carry their own marker and discriminator.
     */
    @Nullable
    private PropertyGroup convertObjectToConfigurables(String name, Object obj, IConfigurable parent, Object config,
                                                       YamlSchemaImpl schema)
    {
        if (obj == null)
        {
            return null;
        }
        PropertyGroup group = new PropertyGroup(name, parent);

        Class<?> objClass = WrapperInternals.getRefinedClass(obj.getClass());
        Field[] fields = AccessController.doPrivileged((PrivilegedAction<Field[]>) () ->
                ReflectionUtils.getFields(objClass));
        for (Field field : fields)
        {
            Object result;
            try
            {
                // Set accessibility flag to true to ensure reflection instantiation succeeds
                AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                    field.setAccessible(true);
                    return null;
                });
                result = field.get(obj);
            }
            catch (IllegalAccessException e)
            {
                throw new TypedConfigException(e);
            }
            String propertyName = field.getName();

            propertyName = schema.getSchemaNameForPropertyOfClass(propertyName, objClass);
            // A null schema name means the field has no schema attribute, so it is left out of the
            // output.
            if (propertyName != null)
            {
                // A null field can still produce a node so that its key appears in the output. For
                // embedded, list, set and map types that node is a Property holding null.
                if (result == null)
                {
                    // We need to add yaml empty collection value
                    Class<?> type = field.getType();
                    if (TypeUtils.isEmbeddedConfigClassWoListSetMap(type) || TypeUtils.isList(type) ||
                            TypeUtils.isMap(type) || TypeUtils.isSet(type))
                    {
                        Property property = new Property(propertyName, null, group);
                        group.getChildren().add(property);
                    }
                    else
                    {
                        PropertyGroup mergedCustomType = schema.getMergedCustomTypeForClass(
                                WrapperInternals.getRefinedClass(type.getClass()));
                        if (mergedCustomType != null)
                        {
                            boolean factoryCreated = schema.getLanguageJavaSpecificFactory(mergedCustomType) != null;
                            if (factoryCreated)
                            {
                                Property property = new Property(propertyName, null,
                                        group);
                                group.getChildren().add(property);
                            }
                            else
                            {
                                PropertyGroup gr = new PropertyGroup(propertyName,
                                        group);
                                group.getChildren().add(gr);
                            }
                        }

                    }
                }
                else if (TypeUtils.isPrimitiveOrWrapperOrEnumOrString(result.getClass()))
                {
                    Property property = new Property(propertyName, result, group);
                    group.getChildren().add(property);
                }
                else if (TypeUtils.isConfigCustomClass(result.getClass()))
                {
                    // Custom config values are written as strings through
                    // getConfigCustomTypeString, which formats addresses, dates and calendars
                    // specially.
                    String value = getConfigCustomTypeString(result, schema, objClass, propertyName);
                    Property property = new Property(propertyName, value, group);
                    group.getChildren().add(property);
                }
                else if (schema.isJavaFactoryCreated(result))
                {
                    String value = result.toString();
                    group.getChildren().add(new Property(propertyName, value, group));
                }
                else if (TypeUtils.isList(result.getClass()) || TypeUtils.isSet(result.getClass()))
                {
                    Collection<Object> list = (Collection<Object>) result;
                    // Empty collections are left out entirely, so their key does not appear in the
                    // output.
                    if (list.size() == 0)
                    {
                        continue;
                    }

                    Collection<Object> resultList = TypeUtils.isList(result.getClass()) ?
                            new ArrayList<>() : new LinkedHashSet<>();
                    Property property = new Property(propertyName, resultList, group);

                    // In a reference list, every bean item is written as a nameless Property
                    // holding the target's discriminator value, the shape
                    // setCollectionOfReferences registers on reading.
                    boolean isListOfReferences = schema.isListOfReferences(propertyName, objClass);
                    for (Object o : list)
                    {
                        if (o == null)
                        {
                            resultList.add(null);
                        }
                        else if (TypeUtils.isPrimitiveOrWrapperOrEnumOrString(o.getClass()))
                        {
                            // A scalar item is checked against the schema element type of the
                            // collection. For example, a String item in a list whose schema
                            // element type is a custom type raises ConfigConversionException
                            // naming both types.
                            String collectionName = schema.getSchemaNameForPropertyOfClass(field.getName(), o.getClass());
                            String originalType = getSchemaCollectionType(collectionName, obj, schema);
                            if (originalType != null && !YamlSchemaConstants.isEmbeddedSimpleType(originalType))
                            {
                                String message = IMessagesList.Messages.
                                        inconsistent_types_detected_java_type__0__schema_type__1(o.getClass().getName(),
                                                originalType);
                                throw new ConfigConversionException(message);
                            }
                            resultList.add(o);
                        }
                        else if (TypeUtils.isConfigCustomClass(o.getClass()))
                        {
                            String value = getConfigCustomTypeString(o, schema, objClass, propertyName);
                            resultList.add(value);
                        }
                        else
                        {
                            if (isListOfReferences)
                            {
                                try
                                {
                                    String discriminatorProperty = schema.getReferenceDiscriminatorProperty(
                                            propertyName, objClass);
                                    String javaDiscriminatorProperty = schema.getJavaAliasForPropertyOfClass(
                                            discriminatorProperty, WrapperInternals.getRefinedClass(o.getClass()));
                                    Field discriminatorPropertyField = AccessController.
                                            doPrivileged((PrivilegedAction<Field>) () -> {
                                                Field discriminatorField = ReflectionUtils.
                                                        getField(javaDiscriminatorProperty, o.getClass());
                                                // Set accessibility flag to true to ensure reflection
                                                // instantiation succeeds
                                                discriminatorField.setAccessible(true);
                                                return discriminatorField;
                                            });
                                    Object value = discriminatorPropertyField.get(o);
                                    resultList.add(new Property(null, value, property));
                                }
                                catch (IllegalAccessException e)
                                {
                                    throw new TypedConfigException(e);
                                }
                            }
                            else
                            {
                                PropertyGroup customType = schema.getCustomTypeForClass(
                                    WrapperInternals.getRefinedClass(o.getClass()));
                                boolean factoryCreated = false;
                                if (customType != null)
                                {
                                    factoryCreated = schema.getLanguageJavaSpecificFactory(customType) != null;
                                }
                                // Items of types the schema builds with a factory are kept as raw
                                // objects in nameless Properties, which asMapInternal writes
                                // through their string value. Other beans become nameless groups
                                // under the list property.
                                if (!factoryCreated)
                                {
                                    PropertyGroup childGroup = convertObjectToConfigurables(null, o,
                                        property, config, schema);
                                    resultList.add(childGroup);
                                }
                                else
                                {
                                    Property prop = new Property(null, o, property);
                                    resultList.add(prop);
                                }
                            }
                        }
                    }
                    group.getChildren().add(property);
                }
                else if (TypeUtils.isMap(result.getClass()))
                {
                    if (!TypeUtils.isMap(result))
                    {
                        continue;
                    }
                    Map<String, Object> map = (Map<String, Object>) result;
                    if (map.size() == 0)
                    {
                        continue;
                    }

                    // Map entries follow the same rules as collection items. In a reference map,
                    // each bean value is replaced by a nameless Property holding its discriminator
                    // value, which setMapOfReferences unpacks on reading.
                    boolean isMapOfReferences = schema.isMapOfReferences(propertyName, objClass);
                    Map<Object, Object> resultMap = new LinkedHashMap<>();
                    Property property = new Property(propertyName, resultMap, group);
                    for (Entry<String, Object> entry : map.entrySet())
                    {
                        if (entry.getValue() == null)
                        {
                            resultMap.put(entry.getKey(), null);
                        }
                        else if (TypeUtils.isPrimitiveOrWrapperOrEnumOrString(entry.getValue().getClass()))
                        {
                            resultMap.put(entry.getKey(), entry.getValue());
                        }
                        else if (TypeUtils.isConfigCustomClass(entry.getValue().getClass()))
                        {
                            String value = getConfigCustomTypeString(entry.getValue(), schema, objClass, propertyName);
                            resultMap.put(entry.getKey(), value);
                        }
                        else if (schema.isJavaFactoryCreated(entry.getValue()))
                        {
                            String value = entry.getValue().toString();
                            resultMap.put(entry.getKey(), value);
                        }
                        else if (!isMapOfReferences)
                        {
                            PropertyGroup childGroup = convertObjectToConfigurables(
                                    null, entry.getValue(), property, config, schema);
                            resultMap.put(entry.getKey(), childGroup);
                        }
                        else
                        {
                            try
                            {
                                Object value = entry.getValue();
                                String discriminatorProperty = schema.getReferenceDiscriminatorProperty(
                                        propertyName, objClass);
                                String javaDiscriminatorProperty = schema.getJavaAliasForPropertyOfClass(
                                        discriminatorProperty, WrapperInternals.getRefinedClass(value.getClass()));
                                Field discriminatorPropertyField = AccessController.
                                        doPrivileged((PrivilegedAction<Field>) () -> {
                                            Field discriminatorField = ReflectionUtils.
                                                    getField(javaDiscriminatorProperty, value.getClass());
                                            // Set accessibility flag to true to ensure reflection
                                            // instantiation succeeds
                                            discriminatorField.setAccessible(true);
                                            return discriminatorField;
                                        });
                                Object discriminatorValue = discriminatorPropertyField.get(value);
                                resultMap.put(entry.getKey(), new Property(null, discriminatorValue, property));
                            }
                            catch (IllegalAccessException e)
                            {
                                throw new TypedConfigException(e);
                            }
                            catch (SchemaNotFoundElementException e)
                            {
                                // Entry is skipped
                            }
                        }
                    }
                    group.getChildren().add(property);
                }
                else if (isReference(obj, propertyName, schema))
                {
                    String discriminatorPropertyName = getDiscriminatorPropertyName(obj, propertyName, schema);
                    if (discriminatorPropertyName == null)
                    {
                        String message = IMessagesList.Messages.
                            discriminator_property_name_is_null(propertyName, field.getName());
                        throw new ConfigConversionException(message);
                    }
                    String discriminatorPropertyValue = getDiscriminatorPropertyValue(obj, propertyName,
                            result, schema);
                    if (discriminatorPropertyValue == null)
                    {
                        String message = IMessagesList.Messages.
                            discriminator_property_value_is_null(propertyName, field.getName());
                        throw new ConfigConversionException(message);
                    }

                    String schemaPath = getDiscriminatorPropertyPath(obj, propertyName, schema);
                    if (schemaPath == null)
                    {
                        String message = IMessagesList.Messages.path_property_of_reference_is_null_property__0(
                                propertyName);
                        throw new ConfigConversionException(message);
                    }

                    Property referenceProperty = new Property(propertyName,
                        discriminatorPropertyValue, group);

                    String javaPropertyName = schema.getJavaAliasForPropertyOfClass(propertyName, objClass);
                    Field refField = AccessController.doPrivileged((PrivilegedAction<Field>) () -> {
                        Field referenceField = ReflectionUtils.
                                getField(javaPropertyName, obj.getClass());
                        // Set accessibility flag to true to ensure reflection instantiation succeeds
                        referenceField.setAccessible(true);
                        return referenceField;
                    });
                    try
                    {
                        refField.get(obj);
                        ReferenceProcessor.validateReference(discriminatorPropertyName,
                            discriminatorPropertyValue, schemaPath, config, schema);
                    }
                    catch (IllegalAccessException e)
                    {
                        throw new TypedConfigException(e);
                    }
                    catch (ConfigValidationException e)
                    {
                        throw new ConfigConversionException(e.getMessage(), e);
                    }
                    group.getChildren().add(referenceProperty);
                }
                else
                {
                    // For other beans, a type with a language factory declared for this attribute
                    // is written as toString. Otherwise the bean becomes a nested group named by
                    // the field, with a polymorphic marker holding its custom type name, which
                    // initNullListSetMapFields reads back. Values whose class the schema does not
                    // map are left out.
                    Class<?> fieldClass = WrapperInternals.getRefinedClass(result.getClass());
                    PropertyGroup customType = schema.getCustomTypeForClass(fieldClass);
                    if (customType != null)
                    {
                        IDocumentElementIdentifier schemaId = new YamlDocumentElementIdentifier(customType.getPath() +
                                "/" + propertyName);
                        if (schema.getLanguageSpecificFactory(schemaId) != null)
                        {
                            Property property = new Property(propertyName,
                                result.toString(), group);
                            group.getChildren().add(property);
                        }
                        else
                        {
                            PropertyGroup child = convertObjectToConfigurables(propertyName, result,
                                    group, config, schema);
                            child.getChildren().add(new Property("polymorphic", customType.getName()));
                            child.setParent(group);
                            group.getChildren().add(child);
                        }
                    }
                }
            }
        }

        // A wrapped bean is described by the custom type of its direct superclass. It gets a
        // polymorphic marker with that type's name, plus a copy of the schema's discriminator
        // property re-parented to this group.
        if (WrapperInternals.isWrappedClass(obj.getClass()))
        {
            IJavaBeanAddon addon = WrapperInternals.getJavaBeanAddon(obj);
            Class<?> clazz = addon.getClazz();
            PropertyGroup customType = schema.getCustomTypeForClass(obj.getClass().getSuperclass());
            if (customType == null)
            {
                String message = IMessagesList.Messages.custom_type_for_class_is_absent_in_schema(clazz.getName());
                throw new ConfigConversionException(message);
            }
            group.getChildren().add(new Property("polymorphic", customType.getName()));
            Property discriminatorProperty = schema.getDiscriminatorProperty(obj.getClass().getSuperclass());
            if (discriminatorProperty != null)
            {
                discriminatorProperty = discriminatorProperty.copy();
                discriminatorProperty.setParent(group);
                group.getChildren().add(discriminatorProperty);
            }
        }
        return group;
    }

    /**
     * Formats values of custom config types. Timescales and anything unrecognized use toString. IP
     * addresses and socket addresses go through the converters below. Date and Calendar values are
     * formatted according to the schema type of the attribute. Null gives null.
     */
    @Nullable
    private String getConfigCustomTypeString(Object obj, YamlSchemaImpl schema, Class<?> objClass, String propertyName)
    {
        String value;
        if (obj == null)
        {
            value = null;
        }
        else if (TypeUtils.isTimescale(obj))
        {
            value = obj.toString();
        }
        else if (TypeUtils.isIp(obj))
        {
            value = convertInetAddressToString((InetAddress) obj);
        }
        else if (TypeUtils.isIpPort(obj))
        {
            value = convertInetSocketAddressToString((InetSocketAddress) obj);
        }
        else if (TypeUtils.isDate(obj))
        {
            value = getDateAsString((Date) obj, schema, objClass, propertyName);
        }
        else if (TypeUtils.isCalendar(obj))
        {
            value = getCalendarAsString((Calendar) obj, schema, objClass, propertyName);
        }
        else
        {
            value = obj.toString();
        }
        return value;
    }

    /**
     * The isUnresolved check comes first because an unresolved InetSocketAddress has no
     * InetAddress, and getAddress would return null. A wildcard address is written in the IPv4
     * wildcard form with the port, whatever its IP family. Any other address keeps its host
     * string.
     */
    private String convertInetSocketAddressToString(InetSocketAddress address)
    {
        if (!address.isUnresolved() && address.getAddress().isAnyLocalAddress())
        {
            return "0.0.0.0:" + address.getPort();
        }
        else
        {
            return getInetSocketAddressAsString(address);
        }
    }

    /**
     * Returns the path property from the schema description of the reference attribute. Like
     * isReference, it looks up the custom type of the bean's direct superclass, so it applies to
     * beans whose superclass is the mapped class, as with wrapped beans.
     */
    @Nullable
    private String getDiscriminatorPropertyPath(Object parent, String fieldName, YamlSchemaImpl schema)
    {
        PropertyGroup customType = getCustomType(schema, parent.getClass().getSuperclass());
        YamlDocumentElementIdentifier id = new YamlDocumentElementIdentifier(customType.getPath() +
                                                "/" + fieldName);
        YamlSchemaElement element = (YamlSchemaElement) schema.getSchemaElement(id);
        return element.getSchemaElementDescription().asPropertyGroup().getStringProperty("path");
    }

    /**
     * Returns the name of the target attribute that identifies a reference, or null when the
     * schema has no such attribute.
     */
    @Nullable
    private String getDiscriminatorPropertyName(Object parent, String fieldName, YamlSchemaImpl schema)
    {
        try
        {
            PropertyGroup customType = getCustomType(schema, parent.getClass().getSuperclass());
            String idStr = customType.getPath() + "/" + fieldName;
            YamlDocumentElementIdentifier id = new YamlDocumentElementIdentifier(idStr);
            return schema.getReferenceDiscriminatorProperty(id);
        }
        catch (SchemaNotFoundElementException e)
        {
            return null;
        }
    }

    /**
     * Reads the discriminator attribute of the referenced bean by reflection and returns its text.
     * For example, if servers are referenced by name, a target whose name field is main gives
     * main. Returns null when the value or the schema element is missing.
     */
    @Nullable
    private String getDiscriminatorPropertyValue(Object parent, String fieldName,
        Object fieldValue, YamlSchemaImpl schema)
    {
        try
        {
            PropertyGroup customType = schema.getCustomTypeForClass(parent.getClass().getSuperclass());
            String idStr = customType.getPath() + "/" + fieldName;
            YamlDocumentElementIdentifier id = new YamlDocumentElementIdentifier(idStr);
            String discriminatorProperty = schema.getReferenceDiscriminatorProperty(id);
            String javaDiscriminatorProperty = schema.getJavaAliasForPropertyOfClass(discriminatorProperty,
                WrapperInternals.getRefinedClass(fieldValue.getClass()));
            Field valueField = AccessController.doPrivileged((PrivilegedAction<Field>) () -> {
                Field field = ReflectionUtils.getField(javaDiscriminatorProperty, fieldValue.getClass());
                // Set accessibility flag to true to ensure reflection instantiation succeeds
                field.setAccessible(true);
                return field;
            });
            Object discriminatorPropertyValue = valueField.get(fieldValue);
            return discriminatorPropertyValue == null ? null : discriminatorPropertyValue.toString();
        }
        catch (SchemaNotFoundElementException e)
        {
            return null;
        }
        catch (IllegalAccessException e)
        {
            throw new TypedConfigException(e);
        }
    }

    /**
     * Returns true only when the attribute is declared with schema type reference under the bean's
     * superclass; a missing custom type or element gives false. Unlike the configurable-based
     * overload, it compares the type without getOriginalType.
     */
    private boolean isReference(Object parent, String propertyName, YamlSchemaImpl schema)
    {
        try
        {
            YamlSchemaElement element = getYamlSchemaElement(parent, propertyName, schema);
            if (element == null)
            {
                return false;
            }
            return "reference".equals(element.getType());
        }
        catch (SchemaNotFoundElementException e)
        {
            // Do nothing
        }
        return false;
    }

    /**
     * Returns null when the superclass has no custom type, and throws
     * SchemaNotFoundElementException when the attribute is missing.
     */
    @Nullable
    private YamlSchemaElement getYamlSchemaElement(Object parent, String propertyName, YamlSchemaImpl schema)
    {
        PropertyGroup customType = schema.getCustomTypeForClass(parent.getClass().getSuperclass());
        if (customType == null)
        {
            return null;
        }
        String idStr = customType.getPath() + "/" + propertyName;
        YamlDocumentElementIdentifier id = new YamlDocumentElementIdentifier(idStr);
        return (YamlSchemaElement) schema.getSchemaElement(id);
    }

    /**
     * Prefers the schema's default Java package, and otherwise uses the package of the root class.
     */
    @Nonnull
    private String getDefaultPackage(YamlSchemaImpl schema, Class<?> clazz)
    {
        String defaultPackage = schema.getDefaultJavaPackage();
        if (defaultPackage != null)
        {
            return defaultPackage;
        }
        return clazz.getPackage().getName();
    }

    /**
     * Returns true when the attribute for this child in the class's custom type has schema type
     * byteSize. An unmapped class or a missing attribute gives false.
     */
    private boolean isByteSizeType(YamlSchemaImpl schema, Class<?> configClazz, IConfigurable child)
    {
        PropertyGroup customType = schema.getCustomTypeForClass(configClazz);
        if (customType == null)
        {
            return false;
        }
        try
        {
            YamlSchemaElement element = (YamlSchemaElement) schema.
                    getSchemaElement(new YamlDocumentElementIdentifier(customType.getPath() +
                            "/" + child.getName()));
            String schemaType = element.getType();
            return "byteSize".equals(schemaType);
        }
        catch (SchemaNotFoundElementException e)
        {
            return false;
        }
    }

    /**
     * A wildcard address is written in the IPv4 wildcard form, even for an IPv6 wildcard. Other
     * addresses are written by getHostAddress as numeric text.
     */
    private String convertInetAddressToString(InetAddress address)
    {
        if (address.isAnyLocalAddress())
        {
            return "0.0.0.0";
        }
        else
        {
            return getInetAddressAsString(address);
        }
    }

    private String getInetAddressAsString(InetAddress address)
    {
        return address.getHostAddress();
    }

    /**
     * Uses the host string without a name lookup. A bare IPv6 literal is bracketed so the port
     * separator is unambiguous: an IPv6 host with port 8080 becomes [host]:8080, while a hostname
     * with port 8080 becomes hostname:8080.
     */
    @Nonnull
    private String getInetSocketAddressAsString(InetSocketAddress address)
    {
        String hostString = address.getHostString();
        if (InetAddressUtils.isIPv6Address(hostString) && !hostString.startsWith("["))
        {
            hostString = "[" + hostString + "]";
        }
        return hostString + ":" + address.getPort();
    }

    /**
     * Formats by the schema type of the attribute <type path>/attributes/<name>: date as
     * yyyy-MM-dd, and dateTime as ISO form with milliseconds and zone offset. Both use the JVM
     * default time zone. A new SimpleDateFormat is created per call, since instances are not
     * thread-safe. Other types raise ConfigConversionException, and a missing attribute gives
     * null.
     */
    @Nullable
    private String getDateAsString(Date date, YamlSchemaImpl schema, Class<?> clazz, String propertyName)
    {
        PropertyGroup customType = getCustomType(schema, clazz);
        try
        {
            String path = customType.getPath() + "/attributes/" + propertyName;
            IDocumentElementIdentifier id = new YamlDocumentElementIdentifier(path);
            YamlSchemaElement element = (YamlSchemaElement) schema.getSchemaElement(id);
            String type = element.getType();
            if ("date".equals(type))
            {
                return new SimpleDateFormat("yyyy-MM-dd").format(date);
            }
            else if ("dateTime".equals(type))
            {
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(date);
            }
            else
            {
                String message = IMessagesList.Messages.
                        inconsistent_types_detected_java_type__0__schema_type__1(clazz.getName(), type);
                throw new ConfigConversionException(message);
            }
        }
        catch (SchemaNotFoundElementException e)
        {
            return null;
        }
    }

    /**
     * Formats the calendar's instant as a Date; the calendar's own time zone is not used, since
     * getTime drops it.
     */
    @Nullable
    private String getCalendarAsString(Calendar calendar, YamlSchemaImpl schema, Class<?> clazz, String propertyName)
    {
        return getDateAsString(calendar.getTime(), schema, clazz, propertyName);
    }

    /**
     * Works like schema.getCustomTypeForClass, but raises ConfigConversionException naming the
     * class instead of returning null.
     */
    @Nonnull
    private static PropertyGroup getCustomType(YamlSchemaImpl schema, Class<?> clazz)
    {
        PropertyGroup customType = schema.getCustomTypeForClass(clazz);
        if (customType == null)
        {
            String message = IMessagesList.Messages.custom_type_for_class_is_absent_in_schema(clazz.getName());
            throw new ConfigConversionException(message);
        }
        return customType;
    }

    /**
     * Holds one pending reference: the schema identifier of the reference attribute and the
     * Property whose value is the discriminator text of the target. isMapValue marks references
     * from map entries, whose identifier ends with the entry key.
     */
    private static class ReferenceInfo
    {
        private final IDocumentElementIdentifier id;
        private final Property reference;
        private final boolean isMapValue;

        ReferenceInfo(IDocumentElementIdentifier id, Property reference)
        {
            this.id = id;
            this.reference = reference;
            this.isMapValue = false;
        }

        ReferenceInfo(IDocumentElementIdentifier id, Property reference, boolean isMapValue)
        {
            this.id = id;
            this.reference = reference;
            this.isMapValue = isMapValue;
        }

        public IDocumentElementIdentifier getId()
        {
            return id;
        }

        public Property getReference()
        {
            return reference;
        }

        public boolean isMapValue()
        {
            return isMapValue;
        }
    }

    /**
     * Holds localized message texts created through LocalizableFactory. The DefaultString texts
     * use numbered placeholders filled from the method arguments in order.
     */
    @Localizable
    interface IMessagesList
    {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Unknown structure type found, name: \"{0}\".")
        String unknown_structure_type_found(String name);

        @DefaultString("Cannot construct class \"{0}\" from config property \"{1}\": \"{2}\".")
        String cannot_construct_class_using_property(String className, String propertyPath, String value);

        @DefaultString("Class \"{0}\" is custom and has no public static fromString method.")
        String class__0__is_custom_and_has_no_public_static_fromString_method(String className);

        @DefaultString("Custom type for class \"{0}\" is absent in the schema.")
        String custom_type_for_class_is_absent_in_schema(String className);

        @DefaultString("Class \"{0}\" not found.")
        String class_not_found(String className);

        /**
         * The arguments, in order, are the cause message, the class name, the value and the config
         * path.
         */
        @DefaultString("Failed to create instance of class for custom type, cause: \"{0}\", " +
                "class: \"{1}\", value: \"{2}\", id: \"{3}\".")
        String failed_to_create_instance_of_class_for_custom_type_class__0__value__1__id__2(
                String cause, String className, String value, String id);

        @DefaultString("DiscriminatorProperty value is null, property: \"{0}\", reference: \"{1}\".")
        String discriminator_property_value_is_null(String property, String reference);

        @DefaultString("DiscriminatorProperty name is null, property: \"{0}\", reference: \"{1}\".")
        String discriminator_property_name_is_null(String property, String reference);

        @DefaultString("Path property of reference is null, property: \"{0}\".")
        String path_property_of_reference_is_null_property__0(String property);

        @DefaultString("Failed to resolve reference, path: {0}.")
        String failed_to_resolve_reference_path__1(String path);

        @DefaultString("Inconsistent types detected, java type: {0}, schema type: {1}.")
        String inconsistent_types_detected_java_type__0__schema_type__1(String javaType, String schemaType);

        @DefaultString("Map element type is not fully defined. The element path is \"{0}\".")
        String map_entry_is_not_fully_defined(String path);
    }
}
