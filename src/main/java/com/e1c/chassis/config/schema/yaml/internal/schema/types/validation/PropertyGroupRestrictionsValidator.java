/*
 * Walks a schema property group alongside the matching configuration bean group and appends every
 * restriction violation it finds to one caller-supplied error list. The validate method chooses a
 * path. If the schema group has no "attributes" child, it checks only the group's own embedded
 * "required" flag and then follows the bean's "polymorphic" type. Otherwise it dispatches each
 * attribute to validateProperty or validatePropertyGroup. Scalar values are handed to
 * TypeValidator and PropertyRestrictionsValidator. Nested groups get a fresh
 * PropertyGroupRestrictionsValidator that shares the same schema, config, class loader and error
 * list, so all findings from the recursion end up in one list.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.yaml.YamlDocumentElementIdentifier;
import com.e1c.chassis.config.schema.yaml.internal.IConfigurable;
import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.YamlConfigItemInfo;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeValueUtils;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.List;

public class PropertyGroupRestrictionsValidator {

    private YamlSchemaImpl schema;
    /**
     * Shared accumulator owned by the caller; validate appends to it and returns this same list,
     * and every nested validator created below receives it too.
     */
    private List<YamlConfigItemInfo> errors;
    private ClassLoader classLoader;
    private Object config;

    public PropertyGroupRestrictionsValidator(YamlSchemaImpl schema,
                                              Object config,
                                              ClassLoader classLoader,
                                              List<YamlConfigItemInfo> errors) {
        this.schema = schema;
        this.errors = errors;
        this.classLoader = classLoader;
        this.config = config;
    }

    /**
     * Returns the list given to the constructor, so repeated calls keep adding to earlier results.
     * A null bean means the configuration has no value for this group.
     */
    public List<YamlConfigItemInfo> validate(PropertyGroup schemaGroup, PropertyGroup bean) {
        // A schema group with "attributes" describes a structured type whose children are checked
        // one by one; without it the group itself carries restrictions.
        PropertyGroup attributes = schemaGroup.getPropertyGroup("attributes");

        if (attributes == null) {
            // Runs even when bean is null, since a missing value is exactly what the "required"
            // check reports.
            validateEmbeddedRestrictions(schemaGroup, bean);

            if (bean != null) {
                String polymorphic = bean.getStringProperty("polymorphic");
                if (polymorphic != null) {

                    // A bean that names a "polymorphic" type is validated again against that
                    // merged custom type, so its attributes are checked against the same bean.
                    PropertyGroup mergedCustomType = schema.getMergedCustomType(polymorphic);
                    validate(mergedCustomType,bean);
                }
            }
        } else {

            for (IConfigurable schemaChild : attributes.getChildren()) {
                validateConfigurable(schemaChild, bean);
            }
        }

        return errors;
    }

    /**
     * Only a child named "required" is looked at. Its text goes through Boolean.parseBoolean, so
     * only "true" (any case) counts. A violation is reported only when the bean is absent.
     */
    protected void validateEmbeddedRestrictions(PropertyGroup schemaGroup, PropertyGroup bean) {
        for (IConfigurable schemaChild : schemaGroup.getChildren()) {
            if ("required".equals(schemaChild.getName())) {
                boolean required = Boolean.parseBoolean(schemaChild.asProperty().getStringValue());
                if (required && bean == null) {
                    String message = IMessagesList.Messages
                            .violated_required_restriction_required__0__name__1__value__2(
                                    true, schemaChild.getName(), null);
                    errors.add(new YamlConfigItemInfo(message, schemaChild));
                }
            }
        }
    }

    /**
     * Leaf schema entries go to the property check; nested groups go to the group check.
     */
    protected void validateConfigurable(IConfigurable schemaChild, PropertyGroup bean) {
        if (schemaChild.isProperty()) {
            validateProperty(schema, schemaChild.asProperty(), bean);
        } else {
            validatePropertyGroup(schema, schemaChild.asPropertyGroup(), bean);
        }
    }

    /**
     * The schema parameter hides the field of the same name. The schema property's string value is
     * treated as its type name.
     */
    protected void validateProperty(YamlSchemaImpl schema, Property schemaProperty, PropertyGroup bean) {
        // An attribute named "base" is never checked against the bean.
        if (schemaProperty.getName().equals("base")) {
            return;
        }

        String type = schemaProperty.asProperty().getStringValue();

        boolean isDiscriminatorProperty = schema
                .isDiscriminatorProperty(new YamlDocumentElementIdentifier(schemaProperty.getPath()));

        if (isDiscriminatorProperty) {
            List<String> discriminatorPropertyValues = schema
                    .getDiscriminatorPropertyValues(new YamlDocumentElementIdentifier(schemaProperty.getPath()));

            // A discriminator property whose declared value is one of the schema's discriminator
            // values is reported as incorrect, and nothing else is checked for it.
            if (discriminatorPropertyValues.contains(type)) {
                String message = IMessagesList.Messages
                        .incorrect_value_for_discriminator_property_name__0__value__1(schemaProperty.getName(), type);
                errors.add(new YamlConfigItemInfo(message, schemaProperty, bean));
                return;
            }

            // The restriction validator is created before the presence check but is used only when
            // the bean actually holds the property.
            PropertyRestrictionsValidator propertyRestrictionsValidator =
                    new PropertyRestrictionsValidator(schema, schemaProperty, config, classLoader, errors);

            // A discriminator must have a value, so a missing bean, or a bean without the
            // property, is reported rather than skipped.
            IConfigurable beanProperty = bean == null ? null
                    : schema.getConfigurableByNameVariant(schemaProperty.getName(), bean.asPropertyGroup());
            // Unlike ordinary properties, an absent discriminator is an error by itself; reporting
            // it stops further checks for this property.
            if (beanProperty == null) {
                String message = IMessagesList.Messages
                        .discriminator_property_can_not_be_null_id__0(schemaProperty.getPath());
                errors.add(new YamlConfigItemInfo(message, schemaProperty, bean));
                return;
            }

            propertyRestrictionsValidator.validate(beanProperty.asProperty());
            return;
        }

        // Looked up through name variants of the schema name; it stays null when there is no bean
        // or the bean lacks the property.
        IConfigurable beanPropertyConfigurable = null;

        if (bean != null) {
            beanPropertyConfigurable = schema.getConfigurableByNameVariant(schemaProperty.getName(), bean.asPropertyGroup());
        }

        // For a built-in type only value compatibility is checked. An absent value of a built-in
        // type produces no error on this path.
        if (YamlSchemaConstants.isEmbeddedType(type)) {
            if (beanPropertyConfigurable != null) {
                YamlConfigItemInfo info = new YamlConfigItemInfo(null, schemaProperty, bean);
                TypeValidator validator = new TypeValidator();
                errors.addAll(validator.checkEmbeddedTypesCompatible(type, beanPropertyConfigurable.asProperty(), info));
            }
        } else {
            type = schemaProperty.asProperty().getStringValue();

            // Merged custom type for the declared name; it is reused for the nested-group case and
            // the absent-value case below.
            PropertyGroup customType = schema.getMergedCustomType(type);
            PropertyGroupRestrictionsValidator validator =
                    new PropertyGroupRestrictionsValidator(schema,config,classLoader, errors);

            if (beanPropertyConfigurable != null) {
                IConfigurable allRestrictions;

                if (!YamlSchemaConstants.isEmbeddedType(type)) {
                    allRestrictions = schema.getMergedCustomType(type);
                    // A null merge result means the declared type is neither built in nor known to
                    // the schema; this is reported and validation of the property ends.
                    if (allRestrictions == null) {
                        YamlConfigItemInfo info = new YamlConfigItemInfo(
                                IMessagesList.Messages.unknownTypeFound(type), schemaProperty, bean);
                        errors.add(info);
                        return;
                    }
                } else {
                    allRestrictions = schemaProperty;
                }

                // A scalar value of a custom type is resolved to its original type. If that type
                // is built in, compatibility is checked first. Then the merged custom type's
                // restrictions are applied to the value.
                if (beanPropertyConfigurable.isProperty()){

                    String originalType = schema.getOriginalType(type);

                    if (YamlSchemaConstants.isEmbeddedType(originalType)){
                        YamlConfigItemInfo info = new YamlConfigItemInfo(null, schemaProperty, bean);
                        TypeValidator typeValidator = new TypeValidator();
                        errors.addAll(typeValidator
                                .checkEmbeddedTypesCompatible(originalType,
                                        beanPropertyConfigurable.asProperty(),
                                        info));
                    }

                    PropertyRestrictionsValidator propertyValidator =
                            new PropertyRestrictionsValidator(schema,
                                    allRestrictions, config,
                                    classLoader, errors);

                    propertyValidator.validate(beanPropertyConfigurable.asProperty());



                }else{
                    // A structured value is checked against the custom type by a nested validator
                    // writing into the same error list.
                    validator.validate(customType, beanPropertyConfigurable.asPropertyGroup());
                }

            } else {
                // With no bean value, a custom type that resolves to a built-in type still runs
                // its restrictions, passing null as the value so the restriction validator judges
                // the absence.
                type = schema.getOriginalType(type);
                if (YamlSchemaConstants.isEmbeddedType(type)) {
                    PropertyRestrictionsValidator propertyRestrictionsValidator =
                            new PropertyRestrictionsValidator(schema, customType, config,classLoader, errors);
                    propertyRestrictionsValidator.validate(null);
                }
            }
        }

    }

    /**
     * Handles nested schema groups: checks type compatibility of a present value, reports a
     * missing required or non-empty group, or descends into the value.
     */
    protected void validatePropertyGroup(YamlSchemaImpl schema, PropertyGroup schemaPropertyGroup, PropertyGroup bean) {
        String name = schemaPropertyGroup.getName();

        IConfigurable beanPropertyConfigurable = null;
        if (bean != null) {
            beanPropertyConfigurable = schema.getConfigurableByNameVariant(schemaPropertyGroup.getName(), bean.asPropertyGroup());
        }

        String type = schemaPropertyGroup.getStringProperty("type");
        if (type != null) {
            // The declared type is resolved through the schema, so a custom type name is compared
            // below by its original type.
            type = schema.getOriginalType(type);
        }

        // Reference-typed groups are left out of the embedded compatibility check; other built-in
        // types must match the value's form.
        if (beanPropertyConfigurable != null && YamlSchemaConstants.isEmbeddedType(type)
                && !"reference".equals(type)) {

            YamlConfigItemInfo info = new YamlConfigItemInfo(null, schemaPropertyGroup, bean);
            TypeValidator validator = new TypeValidator();
            errors.addAll(validator.checkEmbeddedTypesCompatible(type, beanPropertyConfigurable.asProperty(), info));

        }

        // The two checks are independent, so a missing group that is both required and has minSize
        // above zero yields two errors.
        if (beanPropertyConfigurable == null) {
            if (isRequired(schemaPropertyGroup)) {
                // The parent path identifies where the value was expected; it is null when either
                // the bean or its parent is missing.
                String parentId = bean != null && bean.getParent() != null ? bean.getParent().getPath() : null;
                String message = IMessagesList.Messages.no_required_property_in_configuration_name__0__config_parent_id__1(name, parentId);
                YamlConfigItemInfo info = new YamlConfigItemInfo(message, schemaPropertyGroup, bean);
                errors.add(info);
            }

            if (isMinSizeHigherThanZero(schemaPropertyGroup)) {
                String parentId = bean != null && bean.getParent() != null ? bean.getParent().getPath() : null;
                // The raw minSize text goes into the message. For example, minSize "2" with no
                // value reads "minSize: 2, ... size: 0", since this branch runs only when nothing
                // is present.
                String minSize = schemaPropertyGroup.getStringProperty("minSize");
                String message = IMessagesList.Messages.violated_minsize_restriction_minsize__0__name__1__value__2(
                        minSize, name, parentId);
                YamlConfigItemInfo info = new YamlConfigItemInfo(message, schemaPropertyGroup, bean);
                errors.add(info);
            }

        } else if (beanPropertyConfigurable.isProperty()) {
            // A scalar value under a schema group is checked with the group itself as the set of
            // restrictions.
            PropertyRestrictionsValidator validator = new PropertyRestrictionsValidator(schema, schemaPropertyGroup, config, classLoader, errors);
            validator.validate(beanPropertyConfigurable.asProperty());
        } else {
            PropertyGroupRestrictionsValidator validator = new PropertyGroupRestrictionsValidator(schema,config,classLoader, errors);
            // The schema group itself, not a custom type, is passed on, so validate picks between
            // its "attributes" and its embedded restrictions.
            validator.validate(schemaPropertyGroup.asPropertyGroup(), beanPropertyConfigurable.asPropertyGroup());
        }
    }

    /**
     * A group without a "required" entry counts as optional; TypeValueUtils.getBoolean falls back
     * to false as well.
     */
    protected boolean isRequired(PropertyGroup group) {
        Property required = group.getProperty("required");
        if (required == null)
            return false;

        return TypeValueUtils.getBoolean(required.getValue(), false);
    }

    /**
     * For example, "3" gives true, while "0", "-1", and non-numeric text such as "abc" give false,
     * because parse errors are treated as no restriction.
     */
    protected boolean isMinSizeHigherThanZero(PropertyGroup group) {
        String minSize = group.getStringProperty("minSize");
        if (minSize == null)
            return false;

        try {
            int value = Integer.parseInt(minSize);
            return value > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * LocalizableFactory supplies the implementation; each DefaultString template fills {0}, {1},
     * {2} from the method arguments in order.
     */
    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("No required property in configuration, name: \"{0}\", config_parent_id: \"{1}\".")
        String no_required_property_in_configuration_name__0__config_parent_id__1(String name, String parentId);

        @DefaultString("Incorrect value for discriminatorProperty, name: {0}, value: {1}.")
        String incorrect_value_for_discriminator_property_name__0__value__1(String name, String value);

        @DefaultString("DiscriminatorProperty value can not be null, id: {0}.")
        String discriminator_property_can_not_be_null_id__0(String id);

        @DefaultString("Violated \"required\" restriction: required: \"{0}\", name: \"{1}\", value: \"{2}\".")
        String violated_required_restriction_required__0__name__1__value__2(boolean required, String name, Object value);

        @DefaultString("Violated \"minSize\" restriction, minSize: {0}, name: {1}, size: 0, id: {2}.")
        String violated_minsize_restriction_minsize__0__name__1__value__2(String minSize, String name, String id);

        @DefaultString("Schema validation error: unknown type found: \"{0}\".")
        String unknownTypeFound(String type);

    }

}
