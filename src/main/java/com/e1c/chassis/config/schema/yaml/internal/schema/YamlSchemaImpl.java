/*
 * Loads a YAML configuration schema from a stream and answers questions about it: which schema
 * element a document path names, which custom type and Java class or factory backs an element,
 * which attributes are required, which defaults apply, and how a discriminator property picks a
 * derived type. The constructor reads the text, converts the map into property groups, checks that
 * the root holds one config group plus optional custom-types and settings groups, and assigns them
 * to fields. It then builds mergedCustomTypes, a copy of each custom type with the attributes and
 * top-level keys of its base chain folded in, and checks attribute names. Path lookups walk
 * segment by segment through getConfigurable, moving into a referenced type's merged group when a
 * segment names a typed attribute. Some queries read the raw customTypes and others the merged
 * copies, so the choice of field matters when changing a method.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.config.schema.IDocumentElementIdentifier;
import com.e1c.chassis.config.schema.InvalidConfigFormatException;
import com.e1c.chassis.config.schema.InvalidSchemaFormatException;
import com.e1c.chassis.config.schema.SchemaValidationException;
import com.e1c.chassis.config.schema.TypedConfigException;
import com.e1c.chassis.config.schema.yaml.YamlDocumentElementIdentifier;
import com.e1c.chassis.config.schema.yaml.YamlSchema;
import com.e1c.chassis.config.schema.yaml.internal.ConfigConversionException;
import com.e1c.chassis.config.schema.yaml.internal.IConfigConverter;
import com.e1c.chassis.config.schema.yaml.internal.IConfigurable;
import com.e1c.chassis.config.schema.yaml.internal.ISchemaElement;
import com.e1c.chassis.config.schema.yaml.internal.InvalidDiscriminatorPropertyException;
import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.SchemaNotFoundElementException;
import com.e1c.chassis.config.schema.yaml.internal.YamlConfigConverter;
import com.e1c.chassis.config.schema.yaml.internal.YamlFactory;
import com.e1c.chassis.config.schema.yaml.internal.YamlSchemaElement;
import com.e1c.chassis.config.schema.yaml.internal.utils.ExceptionUtils;
import com.e1c.chassis.config.schema.yaml.internal.utils.NamingUtils;
import com.e1c.chassis.config.schema.yaml.internal.utils.YamlExceptionUtils;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

@SuppressWarnings("checkstyle:MultipleStringLiterals")
public class YamlSchemaImpl extends YamlSchema {
    /**
     * Selects what getJavaClass returns: ALL the resolved Java type name, FACTORY only an explicit
     * factory, CLASS only an explicit class of a type that declares no factory.
     */
    private enum JavaType {
        ALL, FACTORY, CLASS;
    }

    public static final String CUSTOM_TYPES_PATH = "/customTypes";

    /**
     * Attribute names may hold only word characters (letters, digits, underscore) and hyphens:
     * "max-size" passes, while "max.size" or an empty name fails.
     */
    private final Pattern namePattern = Pattern.compile("[\\w\\-]+");
    /**
     * Root entries of the parsed schema as the converter returned them; validateRootStructure and
     * parseRootStructure both read this list.
     */
    private final List<IConfigurable> configurables;
    /**
     * Raw schema text stored by loadSchema and returned by toString.
     */
    private String schema;

    /**
     * Custom types as written, with no base merging; replaced by the parsed group when the schema
     * has one, otherwise it stays an empty group.
     */
    private PropertyGroup customTypes = new PropertyGroup("custom-types");
    /**
     * Schema-wide settings; stays an empty group when the schema has no settings entry, so
     * getDefaultJavaPackage then finds no java group and yields null.
     */
    private PropertyGroup settings = new PropertyGroup("settings");
    /**
     * The single root group that describes the config itself; its name is what getRootName reports
     * and what path lookups match as the root.
     */
    private PropertyGroup configSchema;
    /**
     * One copy per group-form custom type with inherited attributes and keys merged in; rebuilt by
     * mergeCustomDerivedTypes and returned for a custom-types path segment.
     */
    private PropertyGroup mergedCustomTypes = new PropertyGroup("custom-types");

    public YamlSchemaImpl(InputStream in) throws InvalidSchemaFormatException, SchemaValidationException {
        // SnakeYAML gives null for an empty document and an empty map for an empty mapping; both
        // are reported as an empty schema.
        Map<String, Object> yamlSchemaMap = loadSchema(in);
        if (yamlSchemaMap == null || yamlSchemaMap.size() == 0) {
            throw new SchemaValidationException(IMessagesList.Messages.empty_schema());
        }

        IConfigConverter converter = new YamlConfigConverter();

        try {
            // Each root key becomes one configurable; a conversion failure is rethrown as a schema
            // validation error that keeps the original cause.
            configurables = converter.mapAsPropertyGroups(yamlSchemaMap);
        } catch (ConfigConversionException e) {
            throw new SchemaValidationException(e.getMessage(), e);
        }

        // The order matters. parseRootStructure assumes every root entry is a group and exactly
        // one is the config root. mergeCustomDerivedTypes reads the customTypes that parsing
        // assigns. A base type that cannot be found, or a chain of bases that comes back on itself,
        // makes merging throw SchemaValidationException before names are checked.
        validateRootStructure();
        parseRootStructure();
        mergeCustomDerivedTypes();
        validateNames();
    }

    /**
     * Lenient lookup: a path segment that matches no name directly may still match through its
     * Java-name, schema-name or alias variants.
     */
    public ISchemaElement getSchemaElement(IDocumentElementIdentifier id) throws SchemaNotFoundElementException {
        IConfigurable schemaElement = getSchemaConfigurable(id, false);
        return new YamlSchemaElement(schemaElement, this);
    }

    /**
     * Same walk as getSchemaElement, but every segment must match a name exactly.
     */
    public ISchemaElement getSchemaElementStrict(IDocumentElementIdentifier id) throws SchemaNotFoundElementException {
        IConfigurable schemaElement = getSchemaConfigurable(id, true);
        return new YamlSchemaElement(schemaElement, this);
    }

    @Override
    public String getRootName() {
        return configSchema.getName();
    }

    /**
     * Resolves a type name to its merged group so inherited attributes are visible; the root name
     * maps to the root group itself, which has no merged copy.
     */
    public PropertyGroup getMergedCustomType(String type) {
        if (getRootName().equals(type)) {
            return configSchema;
        }
        return mergedCustomTypes.getPropertyGroup(type);
    }

    /**
     * Follows a custom type down its chain of bases and returns the type the chain ends in;
     * embedded types and names that are not custom-type groups come back unchanged.
     */
    public String getOriginalType(String type) {
        if (YamlSchemaConstants.isEmbeddedType(type)) {
            return type;
        }
        PropertyGroup group = getSchemaCustomType(type);
        if (group == null) {
            return type;
        }
        return getOriginalType(group);
    }

    public @Nullable String getHierarchyClassForMapValue(IDocumentElementIdentifier id, IConfigurable child)
            throws SchemaNotFoundElementException, InvalidDiscriminatorPropertyException {
        // A valueType name is appended to the name of the property: propertyName/valueType
        String idStr = id.toString() + "/valueType";
        return getHierarchyClass(new YamlDocumentElementIdentifier(idStr), child);
    }

    /**
     * An explicit "polymorphic" key on the config element names the type directly and takes
     * precedence over the discriminator lookup. The result is that type's Java name, or null when
     * no type applies. A type the schema does not declare throws
     * InvalidDiscriminatorPropertyException.
     */
    public @Nullable String getHierarchyClass(IDocumentElementIdentifier id, IConfigurable child)
            throws InvalidDiscriminatorPropertyException, SchemaNotFoundElementException {
        String hierarchyType;
        if (child.isPropertyGroup() && child.asPropertyGroup().getProperty("polymorphic") != null) {
            hierarchyType = child.asPropertyGroup().getStringProperty("polymorphic");
        } else {
            hierarchyType = getHierarchicalType(id, child);
        }
        if (hierarchyType != null) {
            // getCustomType searches the unmerged custom types and also accepts the root name; the
            // Java name then comes from that group's language settings, falling back to the
            // default package plus the type name.
            PropertyGroup hierarchyCustomType = getCustomType(hierarchyType);
            if (hierarchyCustomType == null) {
                throw new InvalidDiscriminatorPropertyException(IMessagesList.Messages
                        .not_found_type__0__specified_as_a_type_for_attribute__1(hierarchyType, id.toString()));
            }
            return getLanguageJavaSpecificType(hierarchyCustomType);
        }
        return null;
    }

    /**
     * Unlike getMergedCustomType this returns the type as written; a custom-types entry that is a
     * plain property is not a type and gives null.
     */
    public @Nullable PropertyGroup getCustomType(String name) {
        if (getRootName().equals(name)) {
            return configSchema;
        }
        IConfigurable customType = customTypes.getConfigurable(name);
        if (customType != null && !customType.isProperty()) {
            return customType.asPropertyGroup();
        }
        return null;
    }

    /**
     * Decides whether the attribute at id is the discriminator of the custom type that holds it,
     * comparing its name with the first discriminatorProperty found along that type's chain of
     * bases.
     */
    public boolean isDiscriminatorProperty(IDocumentElementIdentifier id) {
        YamlSchemaElement element = (YamlSchemaElement) getSchemaElement(id);
        IConfigurable schemaConfigurable = element.getSchemaElementDescription();
        // An attribute description sits in the attributes group of its type, so the grandparent is
        // the type; an element without a grandparent cannot be a discriminator.
        if (schemaConfigurable.getParent() == null
                || schemaConfigurable.getParent().getParent() == null) {
            return false;
        }
        PropertyGroup customType = schemaConfigurable.getParent().getParent().asPropertyGroup();
        // getBases lists the chain from the most distant name to this type; any name that
        // getCustomType cannot resolve, such as a root's declared type, makes the answer false.
        List<String> bases = getBases(customType);
        List<PropertyGroup> basesPropertyGroups = new ArrayList<>();
        for (String base : bases) {
            PropertyGroup curCustomType = getCustomType(base);
            if (curCustomType == null) {
                return false;
            }
            basesPropertyGroups.add(curCustomType);
        }
        String propertyName = schemaConfigurable.getName();
        // The first group in chain order that declares discriminatorProperty supplies the name, so
        // the most distant declaration wins.
        String discriminatorPropertyName = getDiscriminatorPropertyName(basesPropertyGroups);
        return propertyName.equals(discriminatorPropertyName);
    }

    /**
     * Uses the same grandparent step as isDiscriminatorProperty, without its guards, and returns
     * the group names of the type's chain from the most distant base to the type that owns the
     * attribute.
     */
    public @Nonnull List<String> getDiscriminatorPropertyValues(IDocumentElementIdentifier id) {
        YamlSchemaElement element = (YamlSchemaElement) getSchemaElement(id);
        IConfigurable schemaConfigurable = element.getSchemaElementDescription();
        PropertyGroup customType = schemaConfigurable.getParent().getParent().asPropertyGroup();
        List<String> bases = getBases(customType);
        List<String> discriminatorPropertyValues = new ArrayList<>();
        for (String base : bases) {
            PropertyGroup curCustomType = getCustomType(base);
            discriminatorPropertyValues.add(curCustomType.getName());
        }
        return discriminatorPropertyValues;
    }

    /**
     * Finds the Java factory for the type behind an element: a group with no type uses its own
     * language block, a group with an embedded type has none, and a named custom type or a
     * shorthand property's value is resolved through the merged types. A path not in the schema
     * gives null instead of an exception.
     */
    public @Nullable String getLanguageSpecificFactory(IDocumentElementIdentifier id) {
        try {
            YamlSchemaElement element = (YamlSchemaElement) getSchemaElement(id);
            IConfigurable schemaDescription = element.getSchemaElementDescription();
            if (schemaDescription.isPropertyGroup()) {
                String type = schemaDescription.asPropertyGroup().getStringProperty("type");
                if (type == null) {
                    return getLanguageJavaSpecificFactory(schemaDescription.asPropertyGroup());
                }

                if (YamlSchemaConstants.isEmbeddedType(type)) {
                    return null;
                }
                PropertyGroup customTypePropertyGroup = getMergedCustomType(type);
                return customTypePropertyGroup == null ? null : getLanguageJavaSpecificFactory(customTypePropertyGroup);
            } else {
                String customType = schemaDescription.asProperty().getStringValue();
                PropertyGroup customTypePropertyGroup = getMergedCustomType(customType);
                if (customTypePropertyGroup == null) {
                    return null;
                }
                return getLanguageJavaSpecificFactory(customTypePropertyGroup);
            }
        } catch (SchemaNotFoundElementException e) {
            return null;
        }
    }

    /**
     * Resolves the reference description, retrying without the last path segment, and returns its
     * path key; a description written as a plain property cannot carry one and is rejected.
     */
    public String getReferencePath(IDocumentElementIdentifier id) {
        IConfigurable schemaElementDescription = getReferenceInternal(id);
        if (!schemaElementDescription.isPropertyGroup()) {
            String msg = IMessagesList.Messages
                    .cannotReferenceProperty(schemaElementDescription.getPath());
            throw new InvalidConfigFormatException(msg);
        }
        return schemaElementDescription.asPropertyGroup().getStringProperty("path");
    }

    /**
     * Same resolution as getReferencePath, returning the discriminatorProperty key of the
     * reference description instead.
     */
    public String getReferenceDiscriminatorProperty(IDocumentElementIdentifier id) {
        IConfigurable schemaElementDescription = getReferenceInternal(id);
        if (!schemaElementDescription.isPropertyGroup()) {
            String msg = IMessagesList.Messages
                    .cannotReferenceProperty(schemaElementDescription.getPath());
            throw new InvalidConfigFormatException(msg);
        }
        return schemaElementDescription.asPropertyGroup().getStringProperty("discriminatorProperty");
    }

    @Override
    public String toString() {
        return schema;
    }

    /**
     * Matches a Java class against the unmerged custom types first, then against the root's Java
     * type.
     */
    public @Nullable PropertyGroup getCustomTypeForClass(Class<?> clazz) {
        return getCustomTypeForClassInternal(clazz, customTypes);
    }

    /**
     * Same matching over the merged types, so a match carries its inherited attributes.
     */
    public @Nullable PropertyGroup getMergedCustomTypeForClass(Class<?> clazz) {
        return getCustomTypeForClassInternal(clazz, mergedCustomTypes);
    }

    /**
     * Looks up one attribute of a type by exact name; null when the type has no attributes group
     * or no such attribute.
     */
    public @Nullable IConfigurable getCustomTypeAttribute(PropertyGroup customType, String attributeName) {
        PropertyGroup attributes = customType.getPropertyGroup("attributes");
        if (attributes == null) {
            return null;
        }
        return attributes.getConfigurable(attributeName);
    }

    /**
     * A shorthand attribute written as a plain property gives null here, although
     * getDefault(IConfigurable) would resolve the default of its type.
     */
    public @Nullable IConfigurable getDefault(PropertyGroup customType, String attributeName) {
        IConfigurable attr = getCustomTypeAttribute(customType, attributeName);
        if (attr == null || attr.isProperty()) {
            return null;
        }
        return getDefault(attr.asPropertyGroup());
    }

    /**
     * Resolves a default from an attribute description: shorthand "name: T" uses the default of
     * custom type T; a group uses its own default key, else the default of its type key. Embedded
     * types give null. The value returned is always produced by copy() of the schema node.
     */
    public IConfigurable getDefault(IConfigurable configurable) {
        if (configurable.isProperty()) {
            String type = configurable.asProperty().getStringValue();
            if (type == null || YamlSchemaConstants.isEmbeddedType(type)) {
                return null;
            }
            return getDefaultCopyForCustomType(type);
        }
        // Attribute schema
        IConfigurable defaultConfigurable = configurable.asPropertyGroup().getConfigurable("default");
        if (defaultConfigurable == null) {
            String type = configurable.asPropertyGroup().getStringProperty("type");
            if (type != null) {
                return getDefaultCopyForCustomType(type);
            }
            return null;
        }

        return defaultConfigurable.copy();
    }

    /**
     * Only the group form can be required: it needs a type key and a required value equal to the
     * string "true", so a group without type, or with required "yes" or "TRUE", is optional.
     */
    public boolean isRequired(IConfigurable configurable) {
        if (configurable.isProperty()) {
            return false;
        }
        PropertyGroup group = configurable.asPropertyGroup();
        Property typeProperty = group.getProperty("type");
        if (typeProperty != null) {
            String required = group.getStringProperty("required");
            return required != null && required.equals("true");
        }
        return false;
    }

    public PropertyGroup getConfigSchema() {
        return configSchema;
    }

    /**
     * Picks the Java name for a type group. With default package p.q and group Server: no
     * language/java block gives p.q.Server; class ServerConfig gives p.q.ServerConfig; class
     * a.b.Impl contains a dot and is taken as is. The class key wins over the factory key. Without
     * a default package an undotted name is returned bare and the group-name fallback is null.
     */
    public String getLanguageJavaSpecificType(PropertyGroup group) {
        String defaultJavaPackage = getDefaultJavaPackage();

        String fullName = null;
        if (defaultJavaPackage != null) {
            fullName = defaultJavaPackage + "." + group.getName();
        }

        PropertyGroup language = group.getPropertyGroup("language");
        if (language == null) {
            return fullName;
        }
        PropertyGroup javaGroup = language.getPropertyGroup("java");
        if (javaGroup == null) {
            return fullName;
        }
        String factoryClass = javaGroup.getStringProperty("factory");
        String classClass = javaGroup.getStringProperty("class");
        String javaClass = classClass != null ? classClass : factoryClass;
        if (javaClass == null) {
            return fullName;
        }
        if (javaClass.contains(".")) {
            return javaClass;
        }
        if (defaultJavaPackage == null) {
            return javaClass;
        }
        return defaultJavaPackage + "." + javaClass;
    }

    /**
     * Finds the concrete type an element should take. List, set and map elements use their element
     * or value type, and embedded types give null. A type whose original root declares no
     * discriminator is returned unchanged; otherwise the config element's value of the
     * discriminator attribute selects a derived type from getHierarchicalMapForType.
     */
    public @Nullable String getHierarchicalType(IDocumentElementIdentifier id, IConfigurable configurable)
            throws SchemaNotFoundElementException, InvalidDiscriminatorPropertyException {
        YamlSchemaElement element = (YamlSchemaElement) getSchemaElement(id);
        String type = element.getType();
        if ("list".equals(type)) {
            type = element.getListElementType();
        } else if ("set".equals(type)) {
            type = element.getSetElementType();
        } else if ("map".equals(type)) {
            type = element.getMapValueType();
        }

        if (type == null) {
            return null;
        }

        if (YamlSchemaConstants.isEmbeddedTypeWoListSetMap(type)) {
            return null;
        }

        String originalType = getOriginalType(type);
        PropertyGroup originalCustomType = getCustomType(originalType);
        // A type whose root declares an embedded type has no root custom type, and so no
        // discriminator.
        String discriminatorPropertyName = originalCustomType == null ? null
                : originalCustomType.getStringProperty("discriminatorProperty");

        if (discriminatorPropertyName == null) {
            return type;
        }

        Map<String, PropertyGroup> typePropertyGroupMap = getHierarchicalMapForType(type);

        // Only a group config element can carry the discriminator value, so a plain property is
        // rejected.
        if (configurable.isProperty()) {
            String message = IMessagesList.Messages.cannotReferenceDiscriminatorProperty(discriminatorPropertyName);
            throw new InvalidDiscriminatorPropertyException(message);
        }
        String discriminatorValue = configurable.asPropertyGroup().getStringProperty(discriminatorPropertyName);
        // A value that no derived type declares misses the map and throws, naming both the
        // discriminator and the value.
        PropertyGroup actualType = typePropertyGroupMap.get(discriminatorValue);
        if (actualType == null) {
            String message = IMessagesList.Messages
                    .not_found_type_with_discriminator_property_value(discriminatorPropertyName, discriminatorValue);
            throw new InvalidDiscriminatorPropertyException(message);
        }
        return actualType.getName();
    }

    /**
     * Returns a new list of the merged type's attributes, inherited ones included; an unknown type
     * or a type without attributes gives an empty list.
     */
    public @Nonnull Collection<IConfigurable> getMergedCustomTypeAttributes(String customTypeName) {
        List<IConfigurable> result = new ArrayList<>();
        PropertyGroup customType = getMergedCustomType(customTypeName);
        if (customType == null) {
            return result;
        }
        PropertyGroup attributes = customType.getPropertyGroup("attributes");
        if (attributes == null) {
            return result;
        }
        result.addAll(attributes.getChildren());
        return result;
    }

    /**
     * Collects schema ids of the required attributes of the type named by the element's
     * polymorphic key; shorthand property attributes are never required and are skipped.
     */
    public Collection<IDocumentElementIdentifier> getRequiredChildElementIds(IConfigurable configEl)
            throws InvalidDiscriminatorPropertyException {
        List<IDocumentElementIdentifier> result = new ArrayList<>();
        PropertyGroup customType = getCustomTypeByConfigElement(configEl);
        if (customType != null) {
            PropertyGroup attributes = customType.getPropertyGroup("attributes");
            if (attributes == null) {
                return result;
            }

            for (IConfigurable child : attributes.getChildren()) {
                if (child.isProperty()) {
                    continue;
                }
                if (isRequired(child)) {
                    result.add(new YamlDocumentElementIdentifier(child.getPath()));
                }
            }
        }
        return result;
    }

    /**
     * Reads settings/java and returns the first key from DEFAULT_PACKAGE_NAMES that is set, so the
     * order of that list decides which key wins when several are present.
     */
    public @Nullable String getDefaultJavaPackage() {
        if (settings == null) {
            return null;
        }
        PropertyGroup javaGroup = settings.getPropertyGroup("java");
        if (javaGroup == null) {
            return null;
        }
        String defaultPackage = null;
        for (String defaultPackageName : YamlSchemaConstants.DEFAULT_PACKAGE_NAMES) {
            defaultPackage = javaGroup.getStringProperty(defaultPackageName);
            if (defaultPackage != null) {
                return defaultPackage;
            }
        }
        return defaultPackage;
    }

    public PropertyGroup getCustomTypes() {
        return customTypes;
    }

    /**
     * Gives the type an attribute points at: the value of a shorthand property, else the group's
     * type key, else its base key, else null.
     */
    public String getBaseTypeForAttribute(IConfigurable configurable) {
        if (configurable.isProperty()) {
            return configurable.asProperty().getStringValue();
        }
        PropertyGroup propertyGroup = configurable.asPropertyGroup();
        String type = propertyGroup.getStringProperty("type");
        if (type != null) {
            return type;
        } else {
            String base = propertyGroup.getStringProperty("base");
            if (base != null) {
                return base;
            }
        }
        return null;
    }

    /**
     * True when some custom type names this type directly as its base; deeper ancestors are not
     * checked.
     */
    public boolean isTypeInHierarchy(String type) {
        for (IConfigurable customTypeConfigurable : customTypes.getChildren()) {
            if (customTypeConfigurable.isProperty()) {
                continue;
            }

            String base = customTypeConfigurable.asPropertyGroup().getStringProperty("base");
            if (base != null && base.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for an element of type reference, for a type in COLLECTION_TYPES whose list element
     * type is reference, or for a map whose value type is reference. An id that cannot be
     * resolved, even without its last segment, gives false.
     */
    public boolean isReference(IDocumentElementIdentifier schemaId) {
        try {
            YamlSchemaElement element;
            try {
                element = (YamlSchemaElement) getSchemaElement(schemaId);
            } catch (SchemaNotFoundElementException e) {
                YamlDocumentElementIdentifier yamlSchemaId = new YamlDocumentElementIdentifier(schemaId.toString());
                // Retry without the last path segment, on a copy that leaves the caller's id whole
                yamlSchemaId.getPath().remove(yamlSchemaId.getPath().size() - 1);
                element = (YamlSchemaElement) getSchemaElement(yamlSchemaId);
            }
            boolean isReference = "reference".equals(element.getType());
            if (isReference) {
                return true;
            }
            if (YamlSchemaConstants.COLLECTION_TYPES.contains(element.getType())
                    && "reference".equals(element.getListElementType())) {
                return true;
            }
            if ("map".equals(element.getType())
                    && "reference".equals(element.getMapValueType())) {
                return true;
            }
        } catch (SchemaNotFoundElementException e) {
            return false;
        }
        return false;
    }

    /**
     * Finds the class's custom type, then reads discriminatorProperty from its merged form so a
     * key merged in from a base counts; the attribute is returned only when getProperty finds it
     * under that name.
     */
    public Property getDiscriminatorProperty(Class<?> clazz) {
        PropertyGroup customType = getCustomTypeForClass(clazz);
        if (customType == null) {
            return null;
        }
        PropertyGroup mergedCustomType = getMergedCustomType(customType.getName());
        if (mergedCustomType != null) {
            String discriminatorPropertyName = mergedCustomType.getStringProperty("discriminatorProperty");
            if (discriminatorPropertyName != null) {
                PropertyGroup attributes = mergedCustomType.getPropertyGroup("attributes");
                if (attributes != null) {
                    Property discriminatorProperty = attributes.getProperty(discriminatorPropertyName);
                    if (discriminatorProperty != null) {
                        return discriminatorProperty;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A class with no matching type keeps the Java name; otherwise the name is matched against the
     * type's attribute names, their Java forms and aliases, giving null when none match.
     */
    public @Nullable String getSchemaNameForPropertyOfClass(String javaName, Class<?> clazz) {
        PropertyGroup customType = getMergedCustomTypeForClass(clazz);
        if (customType == null) {
            return javaName;
        }
        return getSchemaNameByJavaName(javaName, customType);
    }

    /**
     * The default answer is the NamingUtils Java form of the schema name; a java alias under the
     * attribute's language block overrides it, which only a group-form attribute can carry.
     */
    public String getJavaAliasForPropertyOfClass(String schemaName, Class<?> clazz) {
        String possibleJavaName = NamingUtils.getJavaNameBySchemaName(schemaName);
        PropertyGroup customType = getMergedCustomTypeForClass(clazz);
        if (customType == null) {
            return possibleJavaName;
        }
        PropertyGroup attributes = customType.getPropertyGroup("attributes");
        if (attributes == null) {
            return possibleJavaName;
        }
        IConfigurable propertyDescription = attributes.getConfigurable(schemaName);
        if (propertyDescription == null || propertyDescription.isProperty()) {
            return possibleJavaName;
        }
        String aliasName = getJavaAlias(propertyDescription.asPropertyGroup());
        return aliasName == null ? possibleJavaName : aliasName;
    }

    /**
     * Tries the name as given, its Java and schema spellings and the attribute name it resolves to
     * through the group; the candidates sit in a HashSet, so they are tried in hash order, not the
     * order added.
     */
    public @Nullable IConfigurable getConfigurableByNameVariant(String pathItem, PropertyGroup group) {
        Set<String> names = new HashSet<>();
        names.add(pathItem);
        names.add(NamingUtils.getJavaNameBySchemaName(pathItem));
        names.add(NamingUtils.getSchemaNameByJavaName(pathItem));
        if (group != null) {
            String resolvedAlias = getSchemaNameByJavaName(pathItem, group);
            if (resolvedAlias != null) {
                names.add(resolvedAlias);
            }
        }

        for (String name : names) {
            IConfigurable child = getConfigurable(name, group);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * Builds the schema path of the attribute under the class's type and checks for a list of
     * references; an unknown class or attribute gives false.
     */
    public boolean isListOfReferences(String propertyName, Class<?> clazz) {
        PropertyGroup customType = getCustomTypeForClass(clazz);
        if (customType == null) {
            return false;
        }
        IDocumentElementIdentifier id = new YamlDocumentElementIdentifier(customType.getPath() + "/attributes/"
                + propertyName);

        try {
            YamlSchemaElement element = (YamlSchemaElement) getSchemaElement(id);
            return "reference".equals(element.getListElementType());
        } catch (SchemaNotFoundElementException e) {
            return false;
        }
    }

    /**
     * Same as isListOfReferences, checking the map value type instead of the list element type.
     */
    public boolean isMapOfReferences(String propertyName, Class<?> clazz) {
        PropertyGroup customType = getCustomTypeForClass(clazz);
        if (customType == null) {
            return false;
        }
        String path = customType.getPath() + "/attributes/"
                + propertyName;
        IDocumentElementIdentifier id = new YamlDocumentElementIdentifier(path);
        try {
            YamlSchemaElement element = (YamlSchemaElement) getSchemaElement(id);
            return "reference".equals(element.getMapValueType());
        } catch (SchemaNotFoundElementException e) {
            return false;
        }
    }

    /**
     * True when the object's class matches a custom type whose schema element declares a Java
     * factory; null gives false.
     */
    public boolean isJavaFactoryCreated(Object obj) {
        if (obj == null) {
            return false;
        }
        Class<?> clazz = obj.getClass();
        PropertyGroup customType = getCustomTypeForClass(clazz);
        if (customType == null) {
            return false;
        }

        return getLanguageSpecificFactory(new YamlDocumentElementIdentifier(customType.getPath())) != null;
    }

    /**
     * Resolves the attribute under the class's type and returns its discriminatorProperty key; a
     * shorthand attribute has none and is rejected with an InvalidDiscriminatorPropertyException.
     */
    public String getReferenceDiscriminatorProperty(String propertyName, Class<?> clazz) {
        PropertyGroup customType = getCustomTypeForClass(clazz);
        String path = customType.getPath() + "/attributes/"
                + propertyName;
        IDocumentElementIdentifier id = new YamlDocumentElementIdentifier(path);
        YamlSchemaElement element = (YamlSchemaElement) getSchemaElement(id);

        IConfigurable schemaElementDescription = element.getSchemaElementDescription();
        if (schemaElementDescription.isProperty()) {
            String message = IMessagesList.Messages.cannotReferenceDiscriminatorProperty(path);
            throw new InvalidDiscriminatorPropertyException(message);
        }
        return schemaElementDescription.asPropertyGroup().getStringProperty("discriminatorProperty");
    }

    /**
     * Factory names declared by the root, each custom type and each group-form attribute of a
     * custom type.
     */
    public List<String> getUsedFactoryJavaClasses() {
        return getUsedJavaClassesInternal(JavaType.FACTORY, false);
    }

    /**
     * Explicit class names of types without a factory; the group-name fallback is off here, so
     * types with no class key add nothing.
     */
    public List<String> getUsedJavaClasses() {
        return getUsedJavaClassesInternal(JavaType.CLASS, false);
    }

    /**
     * Resolved Java type names, including the default-package fallback built from group names.
     */
    public List<String> getUsedAllJavaClasses() {
        return getUsedJavaClassesInternal(JavaType.ALL, false);
    }

    /**
     * Unlike getLanguageJavaSpecificType there is no fallback: only an explicit
     * language/java/factory yields a name, qualified with the default package when it has no dot.
     */
    public String getLanguageJavaSpecificFactory(PropertyGroup group) {
        String defaultJavaPackage = getDefaultJavaPackage();

        PropertyGroup language = group.getPropertyGroup("language");
        if (language == null) {
            return null;
        }
        PropertyGroup javaGroup = language.getPropertyGroup("java");
        if (javaGroup == null) {
            return null;
        }
        String javaClass = javaGroup.getStringProperty("factory");
        if (javaClass == null) {
            return null;
        }
        if (javaClass.contains(".")) {
            return javaClass;
        }
        if (defaultJavaPackage == null) {
            return javaClass;
        }
        return defaultJavaPackage + "." + javaClass;
    }

    /**
     * Reads discriminatorProperty from the merged type, so a value copied in from a base during
     * merging is found as well.
     */
    public String getDiscriminatorPropertyName(String type) {
        PropertyGroup customType = getMergedCustomType(type);
        if (customType == null) {
            return null;
        }

        Property discProperty = customType.getProperty("discriminatorProperty");
        if (discProperty == null) {
            return null;
        }
        return discProperty.getStringValue();
    }

    /**
     * Maps each discriminator value to the derived type that declares it. Example: if Shape
     * declares discriminatorProperty kind and Circle, with base Shape, has attribute kind: circle,
     * the map holds circle to Circle. Chains of a single name and chains that do not contain the
     * given type are skipped.
     */
    public Map<String, PropertyGroup> getHierarchicalMapForType(String type) {
        Map<String, PropertyGroup> resultMap = new HashMap<>();

        for (IConfigurable typeConfigurable : customTypes.getChildren()) {
            if (typeConfigurable.isProperty()) {
                continue;
            }

            PropertyGroup customType = typeConfigurable.asPropertyGroup();
            List<String> bases = getBases(customType);
            if (bases.size() == 1) {
                continue;
            }

            if (!bases.contains(type)) {
                continue;
            }
            // The discriminator name comes from the first entry of the chain, the most distant
            // name.
            PropertyGroup rootBase = getCustomType(bases.get(0));
            String discriminatorPropertyName = rootBase
                    .getStringProperty("discriminatorProperty");

            if (discriminatorPropertyName != null) {
                PropertyGroup attributes = customType.getPropertyGroup("attributes");
                if (attributes != null) {
                    // The value is read from the derived type's own unmerged attributes as a plain
                    // property.
                    String discriminatorValue = attributes.getStringProperty(discriminatorPropertyName);
                    resultMap.put(discriminatorValue, customType);
                }
            }
        }
        return resultMap;
    }

    /**
     * Walks base links through the merged types and returns the chain from the most distant name
     * to this type. Example: C with base B with base A gives [A, B, C]; if A also declares type t
     * the list is [t, A, B, C]. The walk stops at the first name that is not a merged type.
     */
    public List<String> getBases(PropertyGroup customType) {
        String base = customType.getName();
        List<String> bases = new ArrayList<>();
        PropertyGroup basePropertyGroup = null;
        while (base != null) {
            basePropertyGroup = getMergedCustomType(base);
            if (basePropertyGroup == null) {
                break;
            }
            bases.add(basePropertyGroup.getName());
            base = basePropertyGroup.getStringProperty("base");
        }
        if (basePropertyGroup != null) {
            String rootType = basePropertyGroup.getStringProperty("type");
            if (rootType != null) {
                bases.add(rootType);
            }
        }
        Collections.reverse(bases);
        return bases;
    }

    /**
     * Custom types are tried in declaration order and the first match wins; the root group is
     * tried last by comparing its Java type with the class's full name.
     */
    private @Nullable PropertyGroup getCustomTypeForClassInternal(Class<?> clazz, PropertyGroup customTypes) {
        String className = clazz.getSimpleName();
        String fullyQualifiedClassName = clazz.getName();
        for (IConfigurable customType : customTypes.getChildren()) {
            PropertyGroup matchedCustomType = getCustomTypeByClassName(customType, className, fullyQualifiedClassName);
            if (matchedCustomType != null) {
                return matchedCustomType;
            }
        }
        String type = getLanguageJavaSpecificType(configSchema);
        return type != null && type.equals(fullyQualifiedClassName) ? configSchema : null;
    }

    /**
     * When the id itself is not in the schema the last segment is dropped from a copy and the
     * parent is looked up; if that also fails the exception propagates.
     */
    private @Nonnull IConfigurable getReferenceInternal(IDocumentElementIdentifier id) {
        YamlSchemaElement element;
        try {
            element = (YamlSchemaElement) getSchemaElement(id);
        } catch (SchemaNotFoundElementException e) {

            String idStr = id.toString();
            YamlDocumentElementIdentifier newId = new YamlDocumentElementIdentifier(idStr);
            newId.getPath().remove(newId.getPath().size() - 1);
            element = (YamlSchemaElement) getSchemaElement(newId);
        }
        return element.getSchemaElementDescription();
    }

    /**
     * A type matches by simple class name equal to its group name, returned as is, or by full name
     * equal to its factory or class name, returned as a copy. The class check uses the group-name
     * fallback, so with default package p.q a group Server matches p.q.Server.
     */
    private @Nullable PropertyGroup getCustomTypeByClassName(IConfigurable customType, String className,
            String fullyQualifiedClassName) {
        if (customType.isProperty()) {
            return null;
        }

        if (customType.getName().equals(className)) {
            return customType.asPropertyGroup();
        }
        PropertyGroup cType = customType.asPropertyGroup();
        String type = getLanguageJavaSpecificFactory(cType);
        if (fullyQualifiedClassName.equals(type)) {
            return cType.copy();
        }
        type = getLanguageJavaSpecificClass(cType, true);
        if (fullyQualifiedClassName.equals(type)) {
            return cType.copy();
        }
        return null;
    }

    /**
     * Collects names in this order: the root, each group-form custom type, then each group-form
     * attribute of each custom type, skipping null results; names are not de-duplicated.
     */
    private List<String> getUsedJavaClassesInternal(JavaType javaType, boolean useGroupName) {
        List<String> classes = new ArrayList<>();

        // Configs
        List<PropertyGroup> typeGroups = new ArrayList<PropertyGroup>();
        typeGroups.add(configSchema);
        for (IConfigurable customTypeConfigurable : customTypes.getChildren()) {
            if (customTypeConfigurable.isProperty()) {
                continue;
            }

            typeGroups.add(customTypeConfigurable.asPropertyGroup());
        }

        for (PropertyGroup customType : typeGroups) {
            String javaClass = getJavaClass(javaType, customType, useGroupName);
            if (javaClass != null) {
                classes.add(javaClass);
            }
        }

        // Inlined types
        for (IConfigurable customTypeConfigurable : getCustomTypes().getChildren()) {
            if (customTypeConfigurable.isProperty()) {
                continue;
            }

            PropertyGroup attributes = customTypeConfigurable.asPropertyGroup().getPropertyGroup("attributes");
            if (attributes == null) {
                continue;
            }

            for (IConfigurable attribute : attributes.getChildren()) {
                if (attribute.isProperty()) {
                    continue;
                }
                String javaClass = getJavaClass(javaType, attribute.asPropertyGroup(), useGroupName);
                if (javaClass != null) {
                    classes.add(javaClass);
                }
            }

        }

        return classes;
    }

    /**
     * Example: a type with factory F and class K gives F for FACTORY, null for CLASS, and K for
     * ALL, since the class key wins in getLanguageJavaSpecificType.
     */
    private @Nullable String getJavaClass(JavaType javaType, PropertyGroup customType, boolean useGroupName) {
        if (javaType.equals(JavaType.ALL)) {
            return getLanguageJavaSpecificType(customType);
        }
        String factory = getLanguageJavaSpecificFactory(customType);
        if (factory != null && JavaType.CLASS.equals(javaType)) {
            return null;
        } else if (javaType.equals(JavaType.FACTORY)) {
            return getLanguageJavaSpecificFactory(customType);
        } else if (javaType.equals(JavaType.CLASS)) {
            return getLanguageJavaSpecificClass(customType, useGroupName);
        } else {
            return null;
        }
    }

    /**
     * Reads language/java/alias from an attribute description; any missing level gives null.
     */
    private @Nullable String getJavaAlias(PropertyGroup propertyDescription) {
        PropertyGroup language = propertyDescription.getPropertyGroup("language");
        if (language == null) {
            return null;
        }
        PropertyGroup java = language.getPropertyGroup("java");
        if (java == null) {
            return null;
        }
        Property alias = java.getProperty("alias");
        return alias == null ? null : alias.getStringValue();
    }

    /**
     * Gives null when the element is a plain property or has no group among itself and its
     * ancestors; otherwise the type comes from the element's own polymorphic key.
     */
    private @Nullable PropertyGroup getCustomTypeByConfigElement(IConfigurable configElement)
            throws InvalidDiscriminatorPropertyException {
        IConfigurable parent = configElement;
        while (parent != null && !parent.isPropertyGroup()) {
            parent = parent.getParent();
        }

        if (parent == null) {
            return null;
        }

        if (configElement.isProperty()) {
            return null;
        }

        String customType = configElement.asPropertyGroup().getStringProperty("polymorphic");
        return getCustomType(customType);
    }

    /**
     * Takes the default key of the custom type as written, not merged, and returns its copy; the
     * root name resolves to the root group.
     */
    private @Nullable IConfigurable getDefaultCopyForCustomType(String type) {
        PropertyGroup customType = getCustomType(type);
        if (customType == null) {
            return null;
        }
        IConfigurable def = customType.getConfigurable("default");
        if (def == null) {
            return null;
        }

        return def.copy();
    }

    /**
     * Same rules as getLanguageJavaSpecificType but reads only the class key, and the group-name
     * fallback applies only when useGroupName is true.
     */
    private String getLanguageJavaSpecificClass(PropertyGroup group, boolean useGroupName) {
        String defaultJavaPackage = getDefaultJavaPackage();

        String fullName = null;
        if (defaultJavaPackage != null && useGroupName) {
            fullName = defaultJavaPackage + "." + group.getName();
        }

        PropertyGroup language = group.getPropertyGroup("language");
        if (language == null) {
            return fullName;
        }
        PropertyGroup javaGroup = language.getPropertyGroup("java");
        if (javaGroup == null) {
            return fullName;
        }
        String javaClass = javaGroup.getStringProperty("class");
        if (javaClass == null) {
            return fullName;
        }
        if (javaClass.contains(".")) {
            return javaClass;
        }
        if (defaultJavaPackage == null) {
            return javaClass;
        }
        return defaultJavaPackage + "." + javaClass;
    }

    /**
     * Linear search of the unmerged custom types by name; the root group is not among them.
     */
    private @Nullable PropertyGroup getSchemaCustomType(String type) {
        if (customTypes == null) {
            return null;
        }
        for (IConfigurable customType : customTypes.getChildren()) {
            if (customType.isPropertyGroup() && customType.getName().equals(type)) {
                return customType.asPropertyGroup();
            }
        }

        return null;
    }

    /**
     * Resolves the base key of a type to its custom-type group, or null when there is no base or
     * it names no custom-type group.
     */
    private @Nullable PropertyGroup getBaseCustomType(PropertyGroup customType) {
        String base = customType.getStringProperty("base");
        if (base == null) {
            return null;
        }

        return getSchemaCustomType(base);
    }

    /**
     * Lists the bases of a type, nearest first, without the type itself. Example: C with base B
     * with base A gives [B, A]; a type that is not a custom type gives an empty list.
     */
    private List<PropertyGroup> getCustomTypeHierarchy(String type) {
        List<PropertyGroup> result = new ArrayList<>();
        PropertyGroup customType = getSchemaCustomType(type);
        if (customType == null) {
            return result;
        }

        PropertyGroup base = getBaseCustomType(customType);

        while (base != null) {
            // A chain that comes back to a type already met never ends.
            if (base == customType || result.contains(base)) {
                throw new SchemaValidationException(IMessagesList.Messages.cyclic_base_type__0(type));
            }
            result.add(base);
            base = getBaseCustomType(base);
        }

        return result;
    }

    /**
     * Reads the whole stream into memory, decodes it as UTF-8 and keeps the text for toString
     * before parsing it as a map.
     */
    private Map<String, Object> loadSchema(InputStream in) throws InvalidSchemaFormatException {
        try {
            Yaml yaml = YamlFactory.createYaml();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);

            schema = out.toString(StandardCharsets.UTF_8);
            return yaml.loadAs(schema, Map.class);
        } catch (YAMLException e) {
            // YAML syntax errors are reported as a schema format error with a message taken from
            // YamlExceptionUtils.
            throw new InvalidSchemaFormatException(YamlExceptionUtils.getMessage(e));
        } catch (IOException e) {
            // A read failure is rethrown as TypedConfigException carrying the extracted message.
            throw new TypedConfigException(ExceptionUtils.extractMessage(e));
        }
    }

    /**
     * Replaces mergedCustomTypes with a fresh group of the same name and adds one merged copy of
     * each group-form custom type in declaration order; property entries are left out.
     */
    private void mergeCustomDerivedTypes() {
        if (customTypes == null) {
            return;
        }

        mergedCustomTypes = new PropertyGroup(customTypes.getName());

        for (int i = 0; i < customTypes.getChildren().size(); i++) {
            IConfigurable customType = customTypes.getChildren().get(i);

            if (!customType.isProperty()) {
                PropertyGroup typeGroup = customType.asPropertyGroup().copy();
                PropertyGroup mergedTypeGroup = mergeCustomType(typeGroup);
                mergedCustomTypes.getChildren().add(mergedTypeGroup);
            }
        }
    }

    /**
     * A type without a base is only copied; otherwise its copy is the target into which the base
     * chain is merged.
     */
    private PropertyGroup mergeCustomType(PropertyGroup customType) {
        String base = customType.getStringProperty("base");
        PropertyGroup typeGroup = customType.copy();
        return base == null ? typeGroup : mergeCustomTypeWithBases(typeGroup, base);
    }

    /**
     * Turns a shorthand attribute "name: T" into a group name holding type T, then merges custom
     * type T into it.
     */
    private PropertyGroup mergeCustomPropertyType(Property property, String type) {
        PropertyGroup result = convertPropertyToTypedPropertyGroup(property);
        return mergeCustomTypeWithBases(result, type);
    }

    /**
     * Folds the attributes and top-level keys of type and its bases into result. A type that is
     * not a custom-type group throws SchemaValidationException naming result's path, and
     * getCustomTypeHierarchy throws on a cyclic chain.
     */
    private PropertyGroup mergeCustomTypeWithBases(PropertyGroup result, String type) {
        PropertyGroup customTypeAttributes = result.getPropertyGroup("attributes");
        // An attributes group is created when missing so inherited attributes have a place to go.
        if (customTypeAttributes == null) {
            customTypeAttributes = new PropertyGroup("attributes");
            result.getChildren().add(customTypeAttributes);
        }

        PropertyGroup customType = getSchemaCustomType(type);
        if (customType == null) {
            String message = IMessagesList.Messages
                    .not_found_type__0__specified_as_a_type_for_attribute__1(type, result.getPath());
            throw new SchemaValidationException(message);
        }

        // Merging all base properties
        List<PropertyGroup> bases = getCustomTypeHierarchy(type);

        // Trace for D whose chain is C, B, A, merged with type C: the hierarchy of C is [B, A],
        // appending C gives [B, A, C] and reversing gives [C, A, B]. For a type with one base, [A]
        // becomes [A, B] and then [B, A].
        bases.add(customType);
        Collections.reverse(bases); // Now most distant base is first in list
        // The discriminator name is the first declaration met in that list order.
        String discriminatorPropertyAttributeName = getDiscriminatorPropertyName(bases);

        for (PropertyGroup base : bases) {
            if (base == null) {
                continue;
            }
            PropertyGroup attributes = base.getPropertyGroup("attributes");
            // A base with no attributes group is skipped entirely, so its top-level keys are not
            // merged either.
            if (attributes == null) {
                continue;
            }
            mergeAttributes(attributes, customTypeAttributes, discriminatorPropertyAttributeName);
            mergeSystemProperties(base, result);
        }

        return result;
    }

    /**
     * Returns the discriminatorProperty of the first group in list order that declares one, or
     * null.
     */
    private @Nullable String getDiscriminatorPropertyName(List<PropertyGroup> bases) {
        for (PropertyGroup base : bases) {
            Property discriminatorProperty = base
                    .getProperty("discriminatorProperty");
            if (discriminatorProperty != null) {
                return discriminatorProperty.getStringValue();
            }
        }
        return null;
    }

    /**
     * Adds each top-level key of base that target lacks, such as discriminatorProperty or
     * language; keys target already has keep target's value. The base's own child object is added,
     * not a copy.
     */
    private void mergeSystemProperties(PropertyGroup base, PropertyGroup target) {
        // Merge base
        for (IConfigurable baseChild : base.getChildren()) {
            IConfigurable targetChild = target.getConfigurable(baseChild.getName());
            if (targetChild == null) {
                target.getChildren().add(baseChild);
            }
        }
    }

    /**
     * Merges one base's attributes into target, keeping base attributes ahead of the target's own.
     * Base children are walked in reverse and each inserted at index 0, so base attributes a, b
     * and target attribute x end as a, b, x.
     */
    private void mergeAttributes(PropertyGroup baseAttributes, PropertyGroup targetAttributes,
            String discriminatorPropertyName) {
        List<IConfigurable> reversedChildren = new ArrayList<>(baseAttributes.getChildren());
        Collections.reverse(reversedChildren);

        for (IConfigurable baseConfigurable : reversedChildren) {
            IConfigurable childTargetConfigurable = targetAttributes
                    .getConfigurable(baseConfigurable.getName());

            // The same object is then in the list twice; the clean-up after the loop removes the
            // later occurrence.
            if (discriminatorPropertyName != null && childTargetConfigurable != null
                    && discriminatorPropertyName.equals(childTargetConfigurable.getName())) {
                // Discriminator property, should be in the top of schema child tree
                targetAttributes.getChildren().add(0, childTargetConfigurable);
                continue;
            }

            if (childTargetConfigurable == null) {
                childTargetConfigurable = baseConfigurable.copy();
                targetAttributes.getChildren().add(0, childTargetConfigurable);
                continue;
            }

            PropertyGroup child = childTargetConfigurable.isPropertyGroup()
                    ? childTargetConfigurable.asPropertyGroup()
                    : convertPropertyToTypedPropertyGroup(childTargetConfigurable.asProperty());
            if (child != null) {
                // A shorthand base attribute adds nothing to an attribute the target already
                // declares; a group-form one hands its keys to merge.
                if (baseConfigurable.isProperty()) {
                    continue;
                }
                merge(child, baseConfigurable.asPropertyGroup());
                continue;
            }

            // Do not merge embedded types
            String configType = getConfigurableType(baseConfigurable);
            if (configType != null) {
                if (YamlSchemaConstants.isEmbeddedType(configType)) {
                    targetAttributes.getChildren().add(0, baseConfigurable);
                } else {
                    String configurableType = getConfigurableType(baseConfigurable);
                    Property prop = new Property(baseConfigurable.getName(), configurableType);
                    PropertyGroup gr = mergeCustomPropertyType(prop, configurableType);
                    targetAttributes.getChildren().add(gr);
                }
            } else {
                targetAttributes.getChildren().add(0, baseConfigurable);
            }
        }
        // Clean-up: when the discriminator appears more than once, every occurrence after the
        // first is removed, highest index first so earlier indexes stay valid. Example:
        // occurrences at 0 and 3 leave only the one at index 0.
        if (discriminatorPropertyName != null) {
            List<IConfigurable> attributes = targetAttributes.getChildren();
            List<Integer> discriminatorPropertyIndexes = new ArrayList<>();
            for (int i = 0; i < targetAttributes.getChildren().size(); i++) {
                IConfigurable configurable = attributes.get(i);
                if (discriminatorPropertyName.equals(configurable.getName())) {
                    discriminatorPropertyIndexes.add(i);
                }
            }
            if (discriminatorPropertyIndexes.size() == 0) {
                return;
            }
            Integer discriminatorPropertyValueIndex = discriminatorPropertyIndexes
                    .get(discriminatorPropertyIndexes.size() - 1);
            IConfigurable discriminatorProperty = attributes.get(discriminatorPropertyValueIndex);
            attributes.set(discriminatorPropertyValueIndex, discriminatorProperty);
            for (int i = discriminatorPropertyIndexes.size() - 1; i >= 1; i--) {
                attributes.remove(discriminatorPropertyIndexes.get(i).intValue());
            }
        }
    }

    /**
     * Appends each child of src to dest except base, default and type when dest already has them,
     * so dest's own values for those keys win; other src keys are appended even when dest has the
     * same name.
     */
    private void merge(PropertyGroup dest, PropertyGroup src) {
        for (IConfigurable configurable : src.getChildren()) {

            if (dest.hasProperty("base") && configurable.getName().equals("base")) {
                continue;
            }

            if (dest.hasProperty("default") && configurable.getName().equals("default")) {
                continue;
            }

            if (dest.hasProperty("type") && configurable.getName().equals("type")) {
                continue;
            }

            dest.getChildren().add(configurable);

        }
    }

    /**
     * Assigns root entries by name: any name in CUSTOM_TYPES_NAMES fills customTypes, settings
     * fills settings, and the remaining group becomes the root config schema. If a name repeats,
     * the last entry wins.
     */
    private void parseRootStructure() {
        for (IConfigurable configurable : configurables) {
            if (YamlSchemaConstants.CUSTOM_TYPES_NAMES.contains(configurable.getName())) {
                customTypes = configurable.asPropertyGroup();
            } else if ("settings".equals(configurable.getName())) {
                settings = configurable.asPropertyGroup();
            } else {
                configSchema = configurable.asPropertyGroup();
            }
        }
    }

    /**
     * Requires a root of groups only, with exactly one group that is neither custom types nor
     * settings; a plain property at the root throws TypedConfigException, and zero or several
     * config groups throw SchemaValidationException.
     */
    private void validateRootStructure() throws SchemaValidationException {
        if (configurables.size() == 0) {
            throw new SchemaValidationException(IMessagesList.Messages.empty_schema());
        }

        int propertyGroupCount = 0;

        for (IConfigurable configurable : configurables) {
            if (configurable.isProperty()) {
                throw new TypedConfigException(
                        IMessagesList.Messages.root_schema_element_is_property_propertyname__0(configurable.getName()));
            } else {
                if (!YamlSchemaConstants.CUSTOM_TYPES_NAMES.contains(configurable.getName())
                        && !"settings".equals(configurable.getName())) {
                    propertyGroupCount++;
                }
            }
        }

        if (propertyGroupCount > 1) {
            throw new SchemaValidationException(IMessagesList.Messages.found_more_than_two_root_property_groups());
        }

        if (propertyGroupCount == 0) {
            throw new SchemaValidationException(IMessagesList.Messages.not_found_root_schema_element());
        }
    }

    /**
     * Resolves one path segment. The root name and the custom-types names are recognised under any
     * parent, the latter giving the merged types. Otherwise the segment is looked up in the
     * parent's attributes group when it has one, else among its direct keys, and finally among the
     * attributes of the custom type named by its type key.
     */
    private @Nullable IConfigurable getConfigurable(String pathItem, PropertyGroup parentPropertyGroup) {

        if (pathItem.equals(configSchema.getName())) {
            // Root
            return configSchema;
        } else if (customTypes != null && YamlSchemaConstants.CUSTOM_TYPES_NAMES.contains(pathItem)) {
            return mergedCustomTypes;
        }

        if (parentPropertyGroup == null) {
            return null;
        }

        PropertyGroup attributes = parentPropertyGroup.getPropertyGroup("attributes");
        // An attributes segment selects the attributes group itself, so paths may spell it out.
        if ("attributes".equals(pathItem) && attributes != null) {
            return attributes;
        }
        IConfigurable cfg;
        if (attributes != null) {
            cfg = attributes.getConfigurable(pathItem);
        } else {
            cfg = parentPropertyGroup.getConfigurable(pathItem);
        }
        if (cfg != null) {
            return cfg;
        }

        // Not found directly, look up in the attributes of the declared type
        String type = parentPropertyGroup.getStringProperty("type");

        if (type != null) {
            // This fallback uses getCustomType, the unmerged form, so attributes the declared type
            // only inherits are not found here.
            PropertyGroup customType = getCustomType(type);
            if (customType != null) {
                attributes = customType.getPropertyGroup("attributes");
                if (attributes == null) {
                    return null;
                }
                if ("attributes".equals(pathItem)) {
                    return attributes;
                }
                return attributes.getConfigurable(pathItem);
            }
        }
        return null;
    }

    /**
     * Builds the message first and passes the instanceof test to GearsPreconditions.checkArgument,
     * guarding the cast in getSchemaConfigurable.
     */
    private void checkIDocumentElementIdentifierType(IDocumentElementIdentifier identifier) {
        String message = IMessagesList.Messages
                .inconsistent_types_expected__0__actual__1(YamlDocumentElementIdentifier.class.getName(),
                        identifier.getClass().getName());
        GearsPreconditions
                .checkArgument(identifier instanceof YamlDocumentElementIdentifier, message);
    }

    /**
     * Walks the identifier's path segments from index 1, keeping parentPropertyGroup as the group
     * against which the next segment is resolved. A group element becomes the next parent; a
     * shorthand property in mid-path names a type whose merged group becomes the parent. Null and
     * empty segments are skipped; a path with no usable segment, or a segment that cannot be
     * resolved, throws SchemaNotFoundElementException.
     */
    private @Nonnull IConfigurable getSchemaConfigurable(IDocumentElementIdentifier identifier, boolean strict)
            throws SchemaNotFoundElementException {
        checkIDocumentElementIdentifierType(identifier);
        YamlDocumentElementIdentifier id = (YamlDocumentElementIdentifier) identifier;

        List<String> path = id.getPath();
        PropertyGroup parentPropertyGroup = null;

        IConfigurable schemaElementConfigurable = null;
        for (int i = 1; i < path.size(); i++) {
            String pathItem = path.get(i);
            if (pathItem == null || pathItem.equals("")) {
                continue;
            }

            // Check if parent is LIST & array element
            if (parentPropertyGroup != null && !"default".equals(pathItem)
                    && "list".equals(parentPropertyGroup.getStringProperty("type"))) {
                // An embedded element type keeps the list group as parent; a custom element type
                // switches to its merged group.
                String elementType = parentPropertyGroup.getStringProperty("elementType");
                if (!YamlSchemaConstants.isEmbeddedType(elementType)) {
                    parentPropertyGroup = getMergedCustomType(elementType);
                }
            }

            schemaElementConfigurable = getConfigurable(pathItem, parentPropertyGroup);
            if (schemaElementConfigurable == null) {
                // Not found by simple name, try name variants
                if (!strict) {
                    schemaElementConfigurable = getConfigurableByNameVariant(pathItem, parentPropertyGroup);
                }
                if (schemaElementConfigurable == null) {
                    throw new SchemaNotFoundElementException(
                            IMessagesList.Messages.not_found_schema_element_id__0(identifier.toString()));
                }
            } else {
                // Only a shorthand property that is not the last segment is followed into its
                // type; an unknown type name leaves a null parent, after which only the root or
                // custom-types names still resolve.
                if (i < path.size() - 1 && schemaElementConfigurable.isProperty()) {
                    String type = schemaElementConfigurable.asProperty().getStringValue();
                    parentPropertyGroup = getMergedCustomType(type);
                } else if (schemaElementConfigurable.isPropertyGroup()) {
                    parentPropertyGroup = schemaElementConfigurable.asPropertyGroup();
                }
            }
        }

        if (schemaElementConfigurable == null) {
            String pathToString = String.join("/", path);
            throw new SchemaNotFoundElementException(IMessagesList.Messages.not_found_schema_element_id__0(pathToString));
        }

        return schemaElementConfigurable;
    }

    /**
     * Matches a Java-side name against each attribute in order: the schema name itself, its
     * NamingUtils Java form, then a group's java alias. A type with no attributes group returns
     * the name unchanged; no match returns null.
     */
    private @Nullable String getSchemaNameByJavaName(String javaName, PropertyGroup customType) {
        PropertyGroup attributes = customType.getPropertyGroup("attributes");
        if (attributes == null) {
            return javaName;
        }
        List<IConfigurable> propertyDescriptions = attributes.getChildren();
        for (IConfigurable propertyDescription : propertyDescriptions) {
            if (propertyDescription.getName().equals(javaName)) {
                return propertyDescription.getName();
            }

            String schemaJavaName = NamingUtils.getJavaNameBySchemaName(propertyDescription.getName());
            if (schemaJavaName.equals(javaName)) {
                return propertyDescription.getName();
            }

            if (propertyDescription.isPropertyGroup()) {
                String alias = getJavaAlias(propertyDescription.asPropertyGroup());
                if (alias != null && alias.equals(javaName)) {
                    return propertyDescription.getName();
                }
            }
        }
        return null;
    }

    /**
     * Example: shorthand attribute size: Limits becomes group size holding type: Limits.
     */
    private @Nonnull PropertyGroup convertPropertyToTypedPropertyGroup(Property property) {
        PropertyGroup group = new PropertyGroup(property.getName());

        String type = property.getStringValue();

        Property typeProperty = new Property("type", type);
        group.getChildren().add(typeProperty);
        return group;
    }

    /**
     * A property yields its value only when it is itself named type; a group yields its type key,
     * or null.
     */
    private @Nullable String getConfigurableType(IConfigurable configurable) {
        if (configurable.isProperty()) {
            if (!configurable.getName().equals("type")) {
                return null;
            }
            Property property = configurable.asProperty();
            return property.getStringValue();
        } else {
            PropertyGroup group = configurable.asPropertyGroup();
            return group.getStringProperty("type");
        }
    }

    /**
     * Checks the direct attribute names of every unmerged custom type and of the root; the first
     * bad name throws SchemaValidationException.
     */
    private void validateNames() {
        customTypes.getChildren().forEach(this::validateAttributeNames);
        validateAttributeNames(configSchema);
    }

    /**
     * Skips shorthand types and types whose attributes entry is missing or a plain property.
     */
    private void validateAttributeNames(IConfigurable type) {
        if (type.isProperty()) {
            return;
        }

        IConfigurable attrConfigurable = type.asPropertyGroup()
                .getConfigurable("attributes");

        if (attrConfigurable == null) {
            return;
        }

        if (attrConfigurable.isProperty()) {
            return;
        }

        attrConfigurable
                .asPropertyGroup()
                .getChildren()
                .forEach(attr -> validateName(attr.getName()));
    }

    private void validateName(String name) {

        if (!namePattern.matcher(name).matches()) {
            throw new SchemaValidationException(IMessagesList.Messages.nameContainsForbiddenSymbols(name));
        }
    }

    /**
     * Moves from the group to the end of its custom-type chain. If that last type still has a base
     * key, one naming no custom-type group, that name is returned; else its type key; else its own
     * name. Example: C with base B with base A, where A declares type t, gives t. A group that is
     * not a custom type returns its type key or its name.
     */
    private String getOriginalType(PropertyGroup group) {
        String type = group.getName();
        PropertyGroup rootCustomType = getSchemaCustomType(type);
        if (rootCustomType == null) {
            String simpleType = getConfigurableType(group);
            if (simpleType != null) {
                return simpleType;
            }
            return type;
        }
        PropertyGroup baseCustomType = rootCustomType;
        // Each pass moves one step to the base; the loop ends when the current type has no
        // resolvable base, leaving rootCustomType at the end of the chain.
        while (baseCustomType != null) {
            baseCustomType = getBaseCustomType(rootCustomType);
            if (baseCustomType != null) {
                rootCustomType = baseCustomType;
            }
        }

        String baseType = rootCustomType.getStringProperty("base");
        String rootType = rootCustomType.getStringProperty("type");

        if (baseType != null) {
            return baseType;
        }
        if (rootType != null) {
            return rootType;
        }

        return rootCustomType.getName();
    }

    /**
     * Message texts for the exceptions above, each with a default English string whose {0} and {1}
     * placeholders match the method arguments; Messages is the shared instance created by
     * LocalizableFactory.
     */
    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Schema is empty.")
        String empty_schema();

        @DefaultString("Root schema element is property, propertyName: \"{0}\".")
        String root_schema_element_is_property_propertyname__0(String propertyName);

        @DefaultString("Found more than 2 root property groups.")
        String found_more_than_two_root_property_groups();

        @DefaultString("Not found root schema element.")
        String not_found_root_schema_element();

        @DefaultString("Inconsistent types: expected: \"{0}\", actual: \"{1}\".")
        String inconsistent_types_expected__0__actual__1(String arg0, String arg1);

        @DefaultString("Not found element in schema, id: \"{0}\".")
        String not_found_schema_element_id__0(String arg0);

        @DefaultString("Not found type for discriminatorProperty with value, discriminatorProperty: \"{0}\", value: "
                + "\"{1}\".")
        String not_found_type_with_discriminator_property_value(String arg0, String arg1);

        @DefaultString("Not found type \"{0}\" specified as a type for attribute {1}.")
        String not_found_type__0__specified_as_a_type_for_attribute__1(String arg0, String arg1);

        @DefaultString("Cyclic chain of base types, type: \"{0}\".")
        String cyclic_base_type__0(String arg0);

        @DefaultString("Name contains forbidden symbols, \"{0}\".")
        String nameContainsForbiddenSymbols(String arg0);

        @DefaultString("Cannot reference property. Reference path: \"{0}\".")
        String cannotReferenceProperty(String arg0);

        @DefaultString("Cannot find discriminator property \"{0}\".")
        String cannotReferenceDiscriminatorProperty(String arg0);
    }
}
