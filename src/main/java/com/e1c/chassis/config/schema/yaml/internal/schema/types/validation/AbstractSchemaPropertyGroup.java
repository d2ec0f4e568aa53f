package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.yaml.internal.IConfigurable;
import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.YamlConfigItemInfo;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeUtils;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for checking one schema property group. Subclasses supply the type name, the allowed
 * restriction names, the check for the default value and the cross-field consistency check.
 */
public abstract class AbstractSchemaPropertyGroup {

    protected YamlSchemaImpl schema;
    protected PropertyGroup propertyGroup;
    protected List<YamlConfigItemInfo> errors;



    public AbstractSchemaPropertyGroup(PropertyGroup propertyGroup, YamlSchemaImpl schema) {
        // Errors build up over the object's lifetime and are never cleared, so calling validate
        // twice reports each error twice.
        this.errors = new ArrayList<>();
        this.propertyGroup = propertyGroup;
        this.schema = schema;
    }


    /**
     * Validate schema property group and return list of errors
     * @return list of errors.
     */
    public List<YamlConfigItemInfo> validate() {
        // The order is: unknown restriction names first, then the type of each restriction value,
        // then the cross-field relations. Every step runs, so one group can report several errors.
        validateAllowableRestrictions(getType(), getAllowableRestrictionNames());
        validatePropertyRestrictionTypes();
        validateConsistency();
        return errors;
    }

    /**
     * Check that only allowed restrictions are present.
     * @param type type interested.
     * @param allowableRestrictions list of allowed restrictions
     */
    protected void validateAllowableRestrictions(String type, List<String> allowableRestrictions) {
        for (IConfigurable configurable : propertyGroup.getChildren()) {
            // "type" and "base" are always allowed, whatever the subclass lists.
            if (!configurable.getName().equals("type")
                    && !configurable.getName().equals("base")
                    && !allowableRestrictions.contains(configurable.getName())) {
                String message = IMessagesList.Messages.unknown_restriction_for_property_name__0__type__1__restriction__2(propertyGroup.getName(), type, configurable.getName());
                addError(message, configurable);
            }

        }
    }


    /**
     * Only the exact lowercase "true" or "false" is accepted, so "True" and "yes" fail. A null
     * value becomes "null" and fails as well.
     */
    protected void validateBoolean(Property property) {
        String value = String.valueOf(property.getValue());
        if (!"true".equals(value) && !"false".equals(value)) {
            String message = IMessagesList.Messages.incorrect__0__value__name__1__value__2("boolean", property.getName(), value);
            addError(message, property);
        }
    }

    /**
     * add error encountered.
     * @param error error message.
     * @param configurable config item where an error is present.
     */
    protected void addError(String error, IConfigurable configurable) {
        errors.add(new YamlConfigItemInfo(error, configurable));
    }

    /**
     * validate property of restriction
     */
    protected void validatePropertyRestrictionTypes() {
        validatePropertyRestrictionTypes(propertyGroup);
    }


    /**
     * validate property of restriction
     *
     * @param propertyGroup property group
     */
    protected void validatePropertyRestrictionTypes(PropertyGroup propertyGroup) {

        // Each direct child must be a property. The one exception is "language", which is skipped
        // here and checked later as a group.
        for (IConfigurable configurable : propertyGroup.getChildren()) {
            if (needCustomValidation(configurable)) {
                continue;
            }
            if (!configurable.isProperty()) {
                String message = IMessagesList.Messages.incorrect_property_group_location_name__0__parent__1(configurable.getName(), propertyGroup.getName());
                addError(message, configurable);
                continue;
            }

            validateRestrictionPropertyType(configurable);
        }

        // Runs once, after all children have been checked.
        validateCustomConfigurables();
    }


    /**
     * validate the 'required' and 'default' restrictions.
     *
     * @param configurable property which is interested.
     */
    protected void validateRestrictionPropertyType(IConfigurable configurable) {
        // Only "required" and "default" are checked here. The subclasses check other restriction
        // names.
        Property property = configurable.asProperty();
        String name = property.getName();
        Object value = property.getValue();

        if (name.equals("required")) {
            if (!property.isBoolean()) {
                String message = IMessagesList.Messages.restriction_has_incorrect_value_name__0__value__1(name, String.valueOf(value));
                addError(message, configurable);
            }
        } else  if (name.equals("default")) {
            // The default is checked for emptiness first, then by type. Both run, so an empty
            // default can produce two errors.
            validateDefaultNotEmpty(property);
            validateDefault(property);
        }
    }


    /**
     * validate if the property is empty.
     * @param property property.
     */
    protected void validateDefaultNotEmpty(Property property) {
        String value = property.getStringValue();
        // A value of only whitespace counts as empty. The error is attached to the parent group,
        // not to the property.
        if (value == null || value.trim().length() == 0) {
            String message = IMessagesList.Messages.default_value_is_empty__name__0(property.getParent().getName());
            addError(message, property.getParent());
        }
    }


    /**
     * Validate simple types property values.
     * @param property property which is interested.
     */
    protected abstract void validateDefault(Property property);


    /**
     * Validate schema correctness.
     */
    protected abstract void validateConsistency();

    /**
     * Type of this schema property.
     * @return type of schema property.
     */
    protected abstract String getType();

    /**
     * Restrictions allowed for this type of schema properties.
     * @return list of allowed restrictions.
     */
    protected abstract List<String> getAllowableRestrictionNames();

    /**
     * Parse property value as long.
     * @param property property to parse.
     * @return parsed value.
     */
    protected long validateLong(Property property) {
        // Throws NumberFormatException on unparsable text and NullPointerException on a null
        // value. Callers catch the former.
        return Long.parseLong(property.getValue().toString());
    }

    /**
     * Parse property value as BigInteger.
     * @param property property to parse.
     * @return parsed value.
     */
    protected BigInteger validateBigInteger(Property property) {
        // Same contract as validateLong, but without a range limit.
        return new BigInteger(property.getValue().toString());
    }

    /**
     * Parse property value as double.
     * @param property property to parse.
     * @return parsed value.
     */
    protected double validateDouble(Property property) {
        // Double.parseDouble accepts text such as "NaN", "Infinity" and surrounding spaces, which
        // new BigDecimal rejects.
        return Double.parseDouble(property.getValue().toString());
    }

    /**
     * Get long property, which a restriction is interested in.
     * @param propertyName name of restriction.
     * @return restriction.
     */
    protected Long getLongProperty(String propertyName) {
        // Returns null for a missing property, a null value or unparsable text, so "1.5" and a
        // missing property give the same result.
        Property property = getProperty(propertyName);
        if (property == null || property.getValue() == null) {
            return null;
        }

        try {
            return Long.parseLong(property.getValue().toString());
        } catch (NumberFormatException e) {
        }
        return null;
    }


    /**
     * Get BigInteger property, which a restriction is interested in.
     * @param propertyName name of restriction.
     * @return restriction.
     */
    protected BigInteger getBigIntegerProperty(String propertyName) {
        // Returns null for a missing property, a null value or unparsable text.
        Property property = getProperty(propertyName);
        if (property == null || property.getValue() == null) {
            return null;
        }

        try {
            return new BigInteger(property.getValue().toString());
        } catch (NumberFormatException e) {
        }
        return null;
    }


    /**
     * Get BigDecimal property, which a restriction is interested in.
     * @param propertyName name of restriction.
     * @return restriction.
     */
    protected BigDecimal getBigDecimalProperty(String propertyName) {
        // BigDecimal also accepts exponent notation, so "1e3" becomes 1000. Text it cannot parse
        // gives null, which makes the consistency checks skip that bound.
        Property property = getProperty(propertyName);
        if (property == null || property.getValue() == null) {
            return null;
        }

        try {
            return new BigDecimal(property.getValue().toString());
        } catch (NumberFormatException e) {
        }
        return null;
    }

    /**
     * Get property, which a restriction is interested in.
     * @param propertyName name of restriction.
     * @return restriction.
     */
    protected Property getProperty(String propertyName) {
        // Returns the first property child with this name. A nested group with the same name is
        // ignored.
        for (IConfigurable configurable : propertyGroup.getChildren()) {
            if (configurable.isProperty() && configurable.getName().equals(propertyName)) {
                return (Property)configurable;
            }
        }
        return null;
    }



    /**
     * Get string property, which a restriction is interested in.
     * @param propertyName name of restriction.
     * @return restriction.
     */
    protected String getStringProperty(String propertyName) {
        Property property = getProperty(propertyName);
        if (property == null || property.getValue() == null) {
            return null;
        }

        // Values that are not strings go through toString, so an integer 5 becomes "5".
        return (TypeUtils.isString(property.getValue())) ? (String) property.getValue() : property.getValue().toString();
    }

    /**
     * Check is default restrictions has dependency with 'language' field.
     * @param configurable config item to check.
     * @return true if default restrictions validation depend on language.
     */
    protected boolean needCustomValidation(IConfigurable configurable) {
        // Only "language" is handled outside the per-property loop.
        if (configurable.getName().equals("language")) {
            return true;
        }
        return false;
    }

    /**
     * Validate custom configurable elements. For example, 'language'.
     */
    protected void validateCustomConfigurables() {
        // Language-specific options.
        IConfigurable configurable = propertyGroup.getConfigurable("language");
        // Without a "language" entry, the "java" check is skipped too.
        if (configurable == null) {
            return;
        }

        // "language" must be a property group, not a scalar. A scalar holds no "java" entry, so the
        // "java" check then has nothing to look at.
        if (configurable.isProperty()) {
            String message = IMessagesList.Messages.language_specific_options_shall_be_property_group_name__0(propertyGroup.getName());
            addError(message, configurable);
        }

        // java language.
        configurable = configurable.isPropertyGroup() ? configurable.asPropertyGroup().getConfigurable("java") : null;
        if (configurable == null) {
            return;
        }

        if (configurable.isProperty()) {
            String message = IMessagesList.Messages.java_language_specific_options_shall_be_property_group_name__0(propertyGroup.getName());
            addError(message, configurable);
        }
    }

    @Localizable
    interface IMessagesList {
        /**
         * Each method's arguments fill the {0}, {1}, ... placeholders in its default string, in
         * order.
         */
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        // Unknown restriction(s) for property
        @DefaultString("Unknown restriction for property: name: \"{0}\", type: \"{1}\", restriction: \"{2}\".")
        String unknown_restriction_for_property_name__0__type__1__restriction__2(String propertyName,
                                                                                 String type,
                                                                                 String restrictionName);

        // Incorrect default value
        @DefaultString("Default validation error: incorrect \"{0}\" value, name: \"{1}\", value: \"{2}\".")
        String incorrect__0__value__name__1__value__2(String type,
                                                      String propertyName,
                                                      String value);

        // Restriction value is incorrect.
        @DefaultString("Restriction has incorrect value, name: \"{0}\", value: \"{1}\".")
        String restriction_has_incorrect_value_name__0__value__1(String restrictionName,
                                                                                 String value);

        // Property group element location is incorrect.
        @DefaultString("Incorrect property group location, name: \"{0}\", parent: \"{1}\".")
        String incorrect_property_group_location_name__0__parent__1(String restrictionName,
                                                                                 String parentName);
        // Language-specific options are not a property group.
        @DefaultString("Language-specific options shall be property group, name: \"{0}\".")
        String language_specific_options_shall_be_property_group_name__0(String name);

        // Java language-specific options are not a property group.
        @DefaultString("Java language-specific options shall be property group, name: \"{0}\".")
        String java_language_specific_options_shall_be_property_group_name__0(String name);

        // Default value is empty.
        @DefaultString("Default value is empty, name: \"{0}\".")
        String default_value_is_empty__name__0(String name);
    }
}
