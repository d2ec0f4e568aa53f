/*
 * Validates the schema declaration of a string-typed property. The regexp restriction must be
 * present with a value and compile. minLength and maxLength must be positive integers, and
 * minLength may not exceed maxLength. A default string must fit both length bounds and match the
 * regexp in full. Checks are spread over the hooks overridden from AbstractSchemaPropertyGroup and
 * report each problem through addError on the group or on the offending property.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * String-specific validation layered on the common checks of AbstractSchemaPropertyGroup.
 */
public class StringSchemaPropertyGroup extends AbstractSchemaPropertyGroup {

    public StringSchemaPropertyGroup(PropertyGroup propertyGroup, YamlSchemaImpl schema) {
        super(propertyGroup, schema);
    }

    @Override
    protected void validatePropertyRestrictionTypes() {
        // The common restriction checks run first. The three string checks that follow are
        // independent, so each one reports its own error.
        super.validatePropertyRestrictionTypes();
        this.validateRegexp();
        this.validateMinLength();
        this.validateMaxLength();
    }

    /**
     * regexp is optional, but if the key is present its value must be non-null and compile with
     * java.util.regex. An unclosed class such as "[a-z" throws PatternSyntaxException and is
     * reported on the property.
     */
    protected void validateRegexp() {
        Property property = this.getProperty("regexp");
        if (property == null) {
            return;
        }

        if (property.getValue() == null) {
            String message = StringSchemaPropertyGroup.IMessagesList.Messages.
                    empty_regexp_for_string_property_name__0(propertyGroup.getName());
            this.addError(message, property);
            return;
        }

        String regexp = property.getValue().toString();

        try {
            Pattern.compile(regexp);
        } catch (PatternSyntaxException e) {
            String message = StringSchemaPropertyGroup.IMessagesList.Messages.
                    incorrect_regexp_for_string_property_name__0__regexp__1(
                            propertyGroup.getName(), regexp);
            this.addError(message, property);
        }
    }

    /**
     * minLength is optional. A present key with a null value gets its own empty-value message. A
     * value that does not parse, and a value of zero or below, both get the same incorrect-value
     * message; for example 0, -1 and "abc" are all rejected.
     */
    protected void validateMinLength() {
        Property property = this.getProperty("minLength");
        if (property == null) {
            return;
        }

        if (property.getValue() == null) {
            String message = StringSchemaPropertyGroup.IMessagesList.Messages.
                    empty_value_for_minlength_name__0(propertyGroup.getName());
            this.addError(message, property);
            return;
        }

        try {
            Long minLength = this.validateLong(property);

            if (minLength <= 0) {
                String message = StringSchemaPropertyGroup.IMessagesList.Messages.
                        incorrect_value_for_minlength_name__0__value__1(
                                propertyGroup.getName(), String.valueOf(property.getValue()));
                this.addError(message, property);
            }
        } catch (NumberFormatException e) {
            String message = StringSchemaPropertyGroup.IMessagesList.Messages.
                    incorrect_value_for_minlength_name__0__value__1(propertyGroup.getName(),
                            String.valueOf(property.getValue()));
            this.addError(message, property);
        }
    }

    /**
     * Same rules as validateMinLength applied to maxLength: an empty value is reported separately,
     * and the value must parse and be at least 1.
     */
    protected void validateMaxLength() {
        Property property = this.getProperty("maxLength");
        if (property == null) {
            return;
        }

        if (property.getValue() == null) {
            String message = StringSchemaPropertyGroup.IMessagesList.Messages.
                    empty_value_for_maxlength_name__0(propertyGroup.getName());
            this.addError(message, property);
            return;
        }

        try {
            Long maxLength = this.validateLong(property);

            if (maxLength <= 0) {
                String message = StringSchemaPropertyGroup.IMessagesList.Messages.
                        incorrect_value_for_maxlength_name__0__value__1(propertyGroup.getName(),
                                String.valueOf(property.getValue()));
                this.addError(message, property);
            }
        } catch (NumberFormatException e) {
            String message = StringSchemaPropertyGroup.IMessagesList.Messages.
                    incorrect_value_for_maxlength_name__0__value__1(
                            propertyGroup.getName(), String.valueOf(property.getValue()));
            this.addError(message, property);
        }
    }

    @Override
    protected void validateConsistency() {
        // Three independent cross-checks, each reported on the whole group. With minLength 3 and
        // maxLength 2 the bounds conflict. With minLength 3 a default "ab" of length 2 is too
        // short. With maxLength 5 a default "abcdef" of length 6 is too long.
        Long minLength = getLongProperty("minLength");
        Long maxLength = getLongProperty("maxLength");
        if (minLength != null && maxLength != null && minLength > maxLength) {
            String message = StringSchemaPropertyGroup.IMessagesList.Messages.
                    minlength_higher_than_maxlength_minlength_name__0__minlength__1__maxlength__2(
                            propertyGroup.getName(), minLength.toString(), maxLength.toString());
            addError(message, propertyGroup);
        }
        // The length checks against the default are skipped when there is no default or when the
        // matching bound is absent.
        String defaultValue = getStringProperty("default");
        if (defaultValue != null && minLength != null && defaultValue.length() < minLength) {
            String message = StringSchemaPropertyGroup.IMessagesList.Messages.
                    default_lower_than_minlength_minlength__0__default__1(
                            propertyGroup.getName(), minLength.toString(), defaultValue);
            addError(message, propertyGroup);
        }
        if (defaultValue != null && maxLength != null && defaultValue.length() > maxLength) {
            String message = StringSchemaPropertyGroup.IMessagesList.Messages.
                    default_higher_than_maxlength__maxlength__0(
                            propertyGroup.getName(), maxLength.toString(), defaultValue);
            addError(message, propertyGroup);
        }
    }

    @Override
    protected String getType() {
        return "string";
    }

    @Override
    protected List<String> getAllowableRestrictionNames() {
        return YamlSchemaConstants.STRING_RESTRICTIONS;
    }

    /**
     * String.matches requires the whole default to match, not just a prefix: regexp "[a-z]+"
     * rejects default "abc1" even though "abc" matches. The error is attached to the regexp
     * property, and the check is skipped when either value is missing.
     */
    protected void validateDefaultRegexp() {
        String regexp = getStringProperty("regexp");
        String defaultValue = getStringProperty("default");

        if (defaultValue != null && regexp != null) {
            try {
                if (!defaultValue.matches(regexp)) {
                    String message = StringSchemaPropertyGroup.IMessagesList.Messages.
                            default_value_not_match_to_regexp_name__0__default__1__regexp__2(
                                    propertyGroup.getName(), defaultValue, regexp);
                    addError(message, getProperty("regexp"));
                }
            } catch (PatternSyntaxException ignored) {
                // do nothing; incorrect regexp validated before
            }
        }
    }

    /**
     * The property argument is not used; the default is read back by name inside
     * validateDefaultRegexp.
     */
    @Override
    protected void validateDefault(Property property) {
        validateDefaultRegexp();
    }

    /**
     * Localized messages for string validation, created through LocalizableFactory, with
     * DefaultString fallback texts whose numbered placeholders line up with the method parameters.
     */
    @Localizable
    interface IMessagesList {
        StringSchemaPropertyGroup.IMessagesList Messages =
                LocalizableFactory.create(StringSchemaPropertyGroup.IMessagesList.class);

        // Common validation
        @DefaultString("Empty regexp for string property, name: \"{0}\".")
        String empty_regexp_for_string_property_name__0(String name);
        @DefaultString("Incorrect regexp for string property, name: \"{0}\", regexp: \"{1}\".")
        String incorrect_regexp_for_string_property_name__0__regexp__1(String name, String regexp);

        @DefaultString("Empty value for \"minLength\", name: \"{0}\".")
        String empty_value_for_minlength_name__0(String name);
        @DefaultString("Incorrect value for \"minLength\", name: \"{0}\", value: \"{1}\".")
        String incorrect_value_for_minlength_name__0__value__1(String name, String value);

        @DefaultString("Empty value for \"maxLength\", name: \"{0}\".")
        String empty_value_for_maxlength_name__0(String name);
        @DefaultString("Incorrect value for \"maxLength\", name: \"{0}\", value: \"{1}\".")
        String incorrect_value_for_maxlength_name__0__value__1(String name, String value);

        @DefaultString("Conflicted \"minLength\"/\"maxLength\" restrictions: "
                + "minLength higher than maxLength, name: \"{0}\", "
                + "minLength: \"{1}\", maxLength: \"{2}\".")
        String minlength_higher_than_maxlength_minlength_name__0__minlength__1__maxlength__2(
                String name, String minLength, String maxLength);
        @DefaultString("Conflicted \"minLength\"/\"default\" values: "
                + "default lower than minLength, name: \"{0}\", "
                + "minLength: \"{1}\", default: \"{2}\".")
        String default_lower_than_minlength_minlength__0__default__1(
                String name, String minLength, String defaultValue);
        @DefaultString("Conflicted \"maxLength\"/\"default\" values: "
                + "default higher than maxLength, name: \"{0}\", "
                + "maxLength: \"{1}\", default: \"{2}\".")
        String default_higher_than_maxlength__maxlength__0(
                String name, String maxLength, String defaultValue);

        // Default validation
        @DefaultString("Default value not match to regexp, "
                + "name: \"{0}\", default: \"{1}\", regexp: \"{2}\".")
        String default_value_not_match_to_regexp_name__0__default__1__regexp__2(
                String name, String defaultValue, String regexp);
    }
}
