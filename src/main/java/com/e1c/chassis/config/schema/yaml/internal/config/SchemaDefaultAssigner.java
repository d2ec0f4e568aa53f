/*
 * Copies schema default values into a configuration tree of PropertyGroup and Property nodes,
 * following the "attributes" of a custom type. Each attribute that has a default is added when the
 * config lacks it, and nested values are handled by recursion into map values, list elements and
 * custom-typed groups. Discriminated subtypes are chosen from the config's discriminator value.
 * Each default added where no entry existed is recorded in updatedElementInfos under its schema
 * path. Added nodes and regrouped children get their parent links set again in one pass at the
 * end.
 */
package com.e1c.chassis.config.schema.yaml.internal.config;

import com.e1c.chassis.config.schema.UpdatedElementInfo;
import com.e1c.chassis.config.schema.yaml.YamlDocumentElementIdentifier;
import com.e1c.chassis.config.schema.yaml.internal.IConfigurable;
import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.YamlSchemaElement;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeUtils;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeValueUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class SchemaDefaultAssigner {

    /**
     * Entry point; the parent pass must come after the fill because defaults are detached from the
     * schema and new groups are built with a null parent.
     */
    public static void setSchemaDefaults(PropertyGroup customType, PropertyGroup targetPropertyGroup,
            YamlSchemaImpl schema, List<UpdatedElementInfo> updatedElementInfos) {
        setSchemaDefaultsInternal(customType, targetPropertyGroup, schema, updatedElementInfos);
        fixParentsIfNecessary(targetPropertyGroup);
    }

    private static void setSchemaDefaultsInternal(PropertyGroup customType, PropertyGroup targetPropertyGroup,
            YamlSchemaImpl schema, List<UpdatedElementInfo> updatedElementInfos) {
        // A custom type without an "attributes" group contributes no defaults.
        PropertyGroup attributes = customType.getPropertyGroup("attributes");
        if (attributes == null) {
            return;
        }
        for (IConfigurable schemaAttrConfigurable : attributes.getChildren()) {
            processDefault(targetPropertyGroup, schema, updatedElementInfos, schemaAttrConfigurable);
        }
    }

    private SchemaDefaultAssigner() {
        // private constructor for util class
    }

    /**
     * Applies one schema attribute to targetPropertyGroup. With a default, it adds the default
     * when the config lacks the attribute and then descends into custom-typed content; without
     * one, it only descends into config values that already exist.
     */
    private static void processDefault(PropertyGroup targetPropertyGroup, YamlSchemaImpl schema,
            List<UpdatedElementInfo> updatedElementInfos, IConfigurable schemaAttrConfigurable) {
        IConfigurable defaultConfigurable = schema.getDefault(schemaAttrConfigurable);
        IConfigurable currentConfigurable = null;
        String logPath = null;
        // The schema path is read before markConfigurableAsDefault clears the parent, since
        // getPath depends on it.
        if (defaultConfigurable != null) {
            logPath = defaultConfigurable.getParent().getPath();
        }
        if (defaultConfigurable != null) {
            markConfigurableAsDefault(defaultConfigurable);
            // Null here means the config does not set this attribute, which decides both whether
            // the default is inserted and whether it is recorded.
            currentConfigurable = targetPropertyGroup.getConfigurable(schemaAttrConfigurable.getName());
            // Renamed so the inserted node carries the attribute's name rather than the name it
            // had in the schema.
            defaultConfigurable.setName(schemaAttrConfigurable.getName());
            String type = getType(schema, schemaAttrConfigurable.asPropertyGroup());

            // part of corner case code
            type = getTypeFromConfigConfigurable(schema, type, defaultConfigurable);

            // The type is first narrowed by the discriminator found in the default, so a subtype's
            // merged custom type is used.
            PropertyGroup customType = schema.getMergedCustomType(type);
            // A missing map gets a new group holding the default's child nodes, which are the same
            // objects as in the schema, not copies.
            if ("map".equals(type)) {
                if (currentConfigurable == null) {
                    PropertyGroup group = new PropertyGroup(schemaAttrConfigurable.getName(), null);
                    group.getChildren().addAll(defaultConfigurable.asPropertyGroup().getChildren());
                    targetPropertyGroup.getChildren().add(group);
                }
                // The element type of map values comes from the schema element at the attribute's
                // path. Only custom value types are descended into.
                YamlDocumentElementIdentifier id = new YamlDocumentElementIdentifier(schemaAttrConfigurable.getPath());
                YamlSchemaElement element = (YamlSchemaElement) schema.getSchemaElement(id);
                String mapValueType = element.getMapValueType();
                if (!YamlSchemaConstants.isEmbeddedType(mapValueType)) {
                    customType = schema.getMergedCustomType(mapValueType);
                    PropertyGroup mapPropertyGroup = targetPropertyGroup.getPropertyGroup(schemaAttrConfigurable.getName());
                    // No group under this name means there are no entries to fill. The return also
                    // skips the record at the end of this method.
                    if (mapPropertyGroup == null) {
                        return;
                    }
                    for (IConfigurable mapKey : mapPropertyGroup.getChildren()) {
                        if (mapKey.isPropertyGroup()) {
                            setSchemaDefaultsInternal(customType, mapKey.asPropertyGroup(), schema, updatedElementInfos);
                        }
                    }
                }
            } else if (YamlSchemaConstants.COLLECTION_TYPES.contains(type)) {
                // A missing collection takes the default node itself.
                if (currentConfigurable == null) {
                    targetPropertyGroup.getChildren().add(defaultConfigurable);
                }
                YamlDocumentElementIdentifier id = new YamlDocumentElementIdentifier(schemaAttrConfigurable.getPath());
                YamlSchemaElement element = (YamlSchemaElement) schema.getSchemaElement(id);
                String listElementType = element.getListElementType();
                if (!YamlSchemaConstants.isEmbeddedType(listElementType)) {
                    customType = schema.getMergedCustomType(listElementType);
                    // The list elements are read from the Property value and are handled only when
                    // the element type is custom.
                    Property listProperty = (Property) targetPropertyGroup.getConfigurable(schemaAttrConfigurable
                            .getName());
                    @SuppressWarnings("unchecked")
					List<IConfigurable> list = (List<IConfigurable>) listProperty.getValue();
                    if (list == null) {
                        return;
                    }

                    PropertyGroup listCustomType = schema.getCustomType(listElementType);
                    // Element types built by a Java-specific factory are not expanded into groups.
                    boolean useJavaFactory = schema.getLanguageJavaSpecificFactory(listCustomType) != null;
                    if (!useJavaFactory) {
                        for (IConfigurable listElement : list) {
                            if (listElement.isPropertyGroup()) {
                                setSchemaDefaultsInternal(customType, listElement.asPropertyGroup(), schema,
                                        updatedElementInfos);
                            }
                        }
                    } else {
                        // Each element is rewrapped as an unnamed Property holding its raw value,
                        // and the named list property is replaced with one built from them.
                        List<IConfigurable> value = list.stream().map(property -> {
                            return new Property(null, property.asProperty().getValue(), null);
                        }).collect(Collectors.toList());
                        targetPropertyGroup.getChildren().remove(listProperty);
                        targetPropertyGroup.getChildren().add(new Property(listProperty.getName(), value, null));
                    }
                }
            } else if (customType != null && schema.getLanguageJavaSpecificFactory(customType) != null) {
                // For custom types with a Java factory, the default's raw value is added as a
                // single Property.
                if (currentConfigurable == null) {
                    Property defaultProperty = new Property(schemaAttrConfigurable.getName(),
                            defaultConfigurable.asProperty().getValue(), null);
                    targetPropertyGroup.getChildren().add(defaultProperty);
                }
            } else if (YamlSchemaConstants.isEmbeddedSimpleType(type)) {
                // Simple and other embedded types add the default value only when the config lacks
                // it.
                if (currentConfigurable == null) {
                    Property defaultProperty = new Property(schemaAttrConfigurable.getName(), defaultConfigurable
                            .asProperty().getValue());
                    targetPropertyGroup.getChildren().add(defaultProperty);
                }
            } else if (YamlSchemaConstants.isEmbeddedType(type)) {
                if (currentConfigurable == null) {
                    Property defaultProperty = new Property(schemaAttrConfigurable.getName(), defaultConfigurable
                            .asProperty().getValue());
                    targetPropertyGroup.getChildren().add(defaultProperty);
                }
            } else { // custom java type
                // Any other custom type is merged field by field so that config values win.
                setSchemaDefaultsInternalForJavaBean(schemaAttrConfigurable.getName(), defaultConfigurable,
                        currentConfigurable, targetPropertyGroup, type, schema, customType, updatedElementInfos);
            }
        } else {
            // With no default, only existing config values of custom types can receive nested
            // defaults.
            String type = getType(schema, schemaAttrConfigurable);
            if (type == null || YamlSchemaConstants.isEmbeddedType(type)) {
                return;
            }

            currentConfigurable = targetPropertyGroup.getConfigurable(schemaAttrConfigurable.getName());

            // A hierarchical type needs a config group to read its discriminator from, so a
            // missing or scalar value is left untouched.
            if (isTypeInHierarchy(type, schema) && (currentConfigurable == null || !currentConfigurable.isPropertyGroup())) {
                return;
            }

            if (currentConfigurable != null) {
                type = getTypeFromConfigConfigurable(schema, type, currentConfigurable);
            }

            PropertyGroup customType = schema.getMergedCustomType(type);
            if (customType != null) {

                // Only attributes already present in the config are descended into.
                IConfigurable configurable = targetPropertyGroup.getConfigurable(schemaAttrConfigurable.getName());
                if (configurable == null) {
                    return;
                }
                PropertyGroup group;
                // A scalar config value is swapped for a new empty group, so the scalar's value is
                // not carried into the result.
                if (configurable.isProperty()) {
                    group = new PropertyGroup(schemaAttrConfigurable.getName(), null);
                } else {
                    group = configurable.asPropertyGroup();
                }
                setSchemaDefaultsInternal(customType, group, schema, updatedElementInfos);
                // Children produced by the recursion are merged into the target child by name, and
                // existing entries are kept.
                if (group.getChildren().size() > 0) {
                    IConfigurable targetChild = targetPropertyGroup.getConfigurable(group.getName());
                    if (targetPropertyGroup.getConfigurable(group.getName()) == null) {
                        targetPropertyGroup.getChildren().add(group);
                    } else {
                        // A scalar already in the target is replaced by an empty group with the
                        // same name and parent, so it can take the children.
                        if (targetChild.isProperty()) {
                            targetPropertyGroup.getChildren().remove(targetChild);
                            targetChild = new PropertyGroup(targetChild.getName(), targetChild.getParent());
                            targetPropertyGroup.getChildren().add(targetChild);
                        }
                        PropertyGroup targetChildGroup = targetChild.asPropertyGroup();
                        for (IConfigurable child : group.getChildren()) {
                            if (targetChildGroup.getConfigurable(child.getName()) == null) {
                                targetChildGroup.getChildren().add(child);
                            }
                        }

                    }
                }
            }
        }
        // Only defaults inserted where the config had nothing are reported, identified by the
        // default's original schema path.
        if ((defaultConfigurable != null) && (currentConfigurable == null)) {
            YamlDocumentElementIdentifier id = new YamlDocumentElementIdentifier(logPath);
            UpdatedElementInfo info = new UpdatedElementInfo(id, defaultConfigurable.getName());
            updatedElementInfos.add(info);
        }
    }

    /**
     * Reads the "required" flag, with a missing or unparsable value counting as false.
     */
    private static boolean isRequired(PropertyGroup schemaPropertyGroup) {
        String requiredStr = schemaPropertyGroup.getStringProperty("required");
        Boolean required = TypeValueUtils.getBoolean(requiredStr, false);
        if (required == null) {
            required = false;
        }
        return required;
    }

    private static boolean isTypeInHierarchy(String type, YamlSchemaImpl schema) {
        return schema.isTypeInHierarchy(type);
    }

    /**
     * Builds a replacement group from the config's entry, or from the default's children when
     * there is no entry. It then adds the default children that are missing by name, e.g. default
     * {host: a, port: 1} with config {port: 2} gives {port: 2, host: a}.
     */
    private static void setSchemaDefaultsInternalForJavaBean(String name, IConfigurable defaultConfigurable,
            IConfigurable currentConfigurable, PropertyGroup targetPropertyGroup, String type,
            YamlSchemaImpl schema, PropertyGroup customType, List<UpdatedElementInfo> updatedElementInfos) {
        PropertyGroup group = new PropertyGroup(name, null);
        // A scalar default is turned into an empty group, so only nested defaults from the custom
        // type can apply to it.
        if (defaultConfigurable.isProperty()) {
            group = new PropertyGroup(defaultConfigurable.getName(), null);
            defaultConfigurable = group;
        }
        if (currentConfigurable == null) {
            group.getChildren().addAll(defaultConfigurable.asPropertyGroup().getChildren());
        } else {
            if (currentConfigurable.isProperty()) {
                // A scalar config value is kept as the single child of the new group.
                group.getChildren().add(currentConfigurable);
            } else {
                group.getChildren().addAll(currentConfigurable.asPropertyGroup().getChildren());
            }
        }
        // The config entry is swapped for the new group at the end of the children list.
        targetPropertyGroup.getChildren().remove(currentConfigurable);
        targetPropertyGroup.getChildren().add(group);

        if (!YamlSchemaConstants.isEmbeddedType(type)) {
            PropertyGroup defaultPropertyGroup = defaultConfigurable.asPropertyGroup();
            for (IConfigurable defConfigurable : defaultPropertyGroup.getChildren()) {
                IConfigurable cur = group.getConfigurable(defConfigurable.getName());
                if (cur == null) {
                    group.getChildren().add(defConfigurable);
                }
            }

            // The recursion fills defaults for deeper levels of the merged group.
            setSchemaDefaultsInternal(customType, group, schema, updatedElementInfos);
        }
    }

    /**
     * Narrows a type to its discriminated subtype, e.g. a base type with discriminator "kind" and
     * config kind: s3 gives the type mapped to "s3". Scalars, non-custom types, types without a
     * discriminator and unknown values keep the given type.
     */
    private static String getTypeFromConfigConfigurable(YamlSchemaImpl schema, String type,
            IConfigurable configConfigurable) {
        if (configConfigurable.isProperty()) {
            return type;
        }

        PropertyGroup customType = schema.getCustomType(type);
        if (customType == null) {
            return type;
        }

        String discName = schema.getDiscriminatorPropertyName(type);
        if (discName == null) {
            return type;
        }

        PropertyGroup configPropertyGroup = configConfigurable.asPropertyGroup();

        String discValue = configPropertyGroup.getStringProperty(discName);

        Map<String, PropertyGroup> discCustomTypeMap = schema.getHierarchicalMapForType(type);

        PropertyGroup hierarchyType = discCustomTypeMap.get(discValue);
        if (hierarchyType == null) {
            return type;
        }

        return hierarchyType.getName();
    }

    private static String getType(YamlSchemaImpl schema, IConfigurable configurable) {
        return schema.getBaseTypeForAttribute(configurable);
    }

    /**
     * Sets each node's parent to its containing group down the whole tree. Items of a list-valued
     * Property get that Property as parent.
     */
    private static void fixParentsIfNecessary(IConfigurable configurable) {
        if (configurable.isPropertyGroup()) {
            for (IConfigurable cfg : configurable.asPropertyGroup().getChildren()) {
                cfg.setParent(configurable);
                fixParentsIfNecessary(cfg);
            }
        } else {
            Object value = configurable.asProperty().getValue();
            if (value == null) {
                return;
            }
            if (!TypeUtils.isList(value)) {
                return;
            }
            @SuppressWarnings("unchecked")
			List<IConfigurable> list = (List<IConfigurable>) value;
            for (IConfigurable item : list) {
                item.setParent(configurable);
                fixParentsIfNecessary(item);
            }
        }
    }

    /**
     * Detaches the default and its direct children or list items from the schema tree by clearing
     * their parents. Deeper nodes are relinked to the detached children.
     */
    private static void markConfigurableAsDefault(IConfigurable configurable) {
        configurable.setParent(null);
        if (configurable.isPropertyGroup()) {
            for (IConfigurable cfg : configurable.asPropertyGroup().getChildren()) {
                cfg.setParent(null);
                fixParentsIfNecessary(cfg);
            }
        } else {
            Object value = configurable.asProperty().getValue();
            if (value == null) {
                return;
            }
            if (!TypeUtils.isList(value)) {
                return;
            }
            @SuppressWarnings("unchecked")
			List<IConfigurable> list = (List<IConfigurable>) value;
            for (IConfigurable item : list) {
                item.setParent(null);
                fixParentsIfNecessary(item);
            }
        }
    }
}
