/*
 * Checks the schema definition of a byteSize-typed attribute. Its "min" and "max" restrictions and
 * its default value must each parse with ByteSize.fromString, and the parsed sizes must satisfy
 * min ≤ max and min ≤ default ≤ max. Hooks overridden from AbstractSchemaPropertyGroup report each
 * problem through addError, attached either to the offending restriction property or to the whole
 * group. The consistency step parses the raw values again itself and skips any pair in which a
 * value does not parse, leaving that value to the per-value checks.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.List;

/**
 * Schema property group for the "byteSize" type. The wrapped PropertyGroup and schema go to the
 * base class, which supplies propertyGroup, getProperty and addError.
 */
public class ByteSizePropertyGroup extends AbstractSchemaPropertyGroup {
    public ByteSizePropertyGroup(PropertyGroup propertyGroup, YamlSchemaImpl schema) {
        super(propertyGroup, schema);
    }

    @Override
    protected String getType() {
        return "byteSize";
    }

    @Override
    protected List<String> getAllowableRestrictionNames() {
        // The accepted restriction names for this type come from YamlSchemaConstants rather than
        // being listed here.
        return YamlSchemaConstants.BYTE_SIZE_RESTRICTIONS;
    }

    @Override
    protected void validatePropertyRestrictionTypes() {
        // Base-class checks run first. The min and max parse checks then add their own errors
        // independently, so both can be reported for one group.
        super.validatePropertyRestrictionTypes();
        validateMinByteSize();
        validateMaxByteSize();
    }

    /**
     * An absent "min" is allowed and produces nothing. A present "min" whose string value is null
     * gets the empty-restriction error and returns before fromString would be given null.
     * Otherwise an IllegalArgumentException from parsing becomes the invalid-restriction error
     * carrying the raw text. The parsed size is discarded, so only parseability is checked here.
     */
    protected void validateMinByteSize() {
        Property property = getProperty("min");
        if (property == null) {
            return;
        }
        String value = property.getStringValue();
        if (value == null) {
            String message = IMessagesList.Messages.empty_minbytesize_restriction_name__0(propertyGroup.getName());
            addError(message, property);
            return;
        }
        try {
            ByteSize.fromString(value);
        } catch (IllegalArgumentException e) {
            String message = IMessagesList.Messages.invalid_minbytesize_restriction_name__0__value__1(propertyGroup.getName(), value);
            addError(message, property);
        }
    }

    /**
     * Same sequence as validateMinByteSize, but for "max" and with the maxByteSize messages.
     * Errors are attached to the "max" property itself.
     */
    protected void validateMaxByteSize() {
        Property property = getProperty("max");
        if (property == null) {
            return;
        }
        String value = property.getStringValue();
        if (value == null) {
            String message = IMessagesList.Messages.empty_maxbytesize_restriction_name__0(propertyGroup.getName());
            addError(message, property);
            return;
        }
        try {
            ByteSize.fromString(value);
        } catch (IllegalArgumentException e) {
            String message = IMessagesList.Messages.invalid_maxbytesize_restriction_name__0__value__1(propertyGroup.getName(), value);
            addError(message, property);
        }
    }

    /**
     * Unlike the restriction checks, this reads getValue and converts it with toString, so a
     * non-string YAML value such as a bare number is parsed from its text form. Both errors are
     * attached to the group rather than to the default property.
     */
    @Override
    protected void validateDefault(Property property) {
        if (property.getValue() == null) {
            String message = IMessagesList.Messages.empty_default_value_for_attribute_of_bytesize_type_name__0(propertyGroup.getName());
            addError(message, propertyGroup);
            return;
        }
        String byteSizeStr = property.getValue().toString();
        try {
            ByteSize.fromString(byteSizeStr);
        } catch (IllegalArgumentException e) {
            // The second argument is only display text describing the expected format; parsing
            // itself is done solely by ByteSize.fromString.
            String message = IMessagesList.Messages.incorrect_default_value_for_bytesize_property_name__0(
                    propertyGroup.getName(),
                    "<nonNegative integer><optional space>[B|KB|MB|GB|TB|PB|EB|ZB|YZ]",
                    byteSizeStr);
            addError(message, propertyGroup);
        }
    }

    /**
     * Runs three independent pairwise checks, each only when both properties exist with non-null
     * values. Sizes are compared in bytes via toBytes, so different units compare correctly. For
     * example, min "2KB" with max "1KB" makes the min larger in bytes, compareTo returns a
     * positive value, and one error is added. Equal values pass every check.
     */
    @Override
    protected void validateConsistency() {
        Property maxByteSizeProperty = getProperty("max");
        Property minByteSizeProperty = getProperty("min");
        Property defaultByteSizeProperty = getProperty("default");
        if (
            minByteSizeProperty != null && minByteSizeProperty.getValue() != null &&
            maxByteSizeProperty != null && maxByteSizeProperty.getValue() != null
        ) {
            // A value that fails to parse aborts only this pair's comparison. The other two pairs
            // are still checked.
            try {
                ByteSize minByteSize = ByteSize.fromString(minByteSizeProperty.getValue().toString());
                ByteSize maxByteSize = ByteSize.fromString(maxByteSizeProperty.getValue().toString());
                if (minByteSize.toBytes().compareTo(maxByteSize.toBytes()) > 0) {
                    String message =
                            IMessagesList.Messages.minbytesize_higher_than_maxbytesize_minbytesize__0__maxbytesize__1(
                                    propertyGroup.getName(),
                                    minByteSize,
                                    maxByteSize);
                    addError(message, propertyGroup);
                }
            } catch (IllegalArgumentException ignored) {
                // This case should be already handled
            }
        }
        // Default above max. The message arguments are in the order name, max, default, matching
        // the placeholders of default_higher_than_max.
        if (
            defaultByteSizeProperty != null && defaultByteSizeProperty.getValue() != null &&
            maxByteSizeProperty != null && maxByteSizeProperty.getValue() != null
        ) {
            try {
                ByteSize maxByteSize = ByteSize.fromString(maxByteSizeProperty.getValue().toString());
                ByteSize defaultByteSize = ByteSize.fromString(defaultByteSizeProperty.getValue().toString());
                if (defaultByteSize.toBytes().compareTo(maxByteSize.toBytes()) > 0) {
                    String message = IMessagesList.Messages.default_higher_than_max(
                            propertyGroup.getName(),
                            maxByteSize,
                            defaultByteSize
                    );
                    addError(message, propertyGroup);
                }
            } catch (IllegalArgumentException ignored) {
                // This case should be already handled
            }
        }
        // Default below min uses compareTo < 0, so a default exactly equal to min is accepted.
        if (
            defaultByteSizeProperty != null && defaultByteSizeProperty.getValue() != null &&
            minByteSizeProperty != null && minByteSizeProperty.getValue() != null
        ) {
            try {
                ByteSize minByteSize = ByteSize.fromString(minByteSizeProperty.getValue().toString());
                ByteSize defaultByteSize = ByteSize.fromString(defaultByteSizeProperty.getValue().toString());
                if (defaultByteSize.toBytes().compareTo(minByteSize.toBytes()) < 0) {
                    String message = IMessagesList.Messages.default_lower_than_min(
                            propertyGroup.getName(),
                            minByteSize,
                            defaultByteSize
                    );
                    addError(message, propertyGroup);
                }
            } catch (IllegalArgumentException ignored) {
                // This case should be already handled
            }
        }
    }

    //region Localization
    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString(
                "Empty default value for attribute of byteSize type, name: \"{0}\""
        ) String empty_default_value_for_attribute_of_bytesize_type_name__0(String name);

        @DefaultString(
                "Incorrect default value for byteSize property, name: \"{0}\", format: \"{1}\", value: \"{2}\"."
        ) String incorrect_default_value_for_bytesize_property_name__0(String name, String format, String value);

        @DefaultString("Empty \"minByteSize\" restriction, name: \"{0}\".")
        String empty_minbytesize_restriction_name__0(String name);

        @DefaultString("Invalid \"minByteSize\" restriction, name: \"{0}\", value: \"{1}\".")
        String invalid_minbytesize_restriction_name__0__value__1(String name, String value);

        @DefaultString("Empty \"maxByteSize\" restriction, name: \"{0}\".")
        String empty_maxbytesize_restriction_name__0(String name);

        @DefaultString("Invalid \"maxByteSize\" restriction, name: \"{0}\", value: \"{1}\".")
        String invalid_maxbytesize_restriction_name__0__value__1(String name, String value);

        /**
         * The sizes are typed as Object, so the message shows the parsed ByteSize instances in
         * their own string form rather than the raw YAML text.
         */
        @DefaultString("Conflicted \"minByteSize\"/\"maxByteSize\" restrictions:" +
                " minByteSize higher than maxByteSize, name: \"{0}\", minByteSize: \"{1}\", maxByteSize: \"{2}\"."
        ) String minbytesize_higher_than_maxbytesize_minbytesize__0__maxbytesize__1(
                String propertyName,
                Object minByteSize,
                Object maxByteSize);

        /**
         * Note the argument order: max comes before default, unlike default_lower_than_min, where
         * min comes before default.
         */
        @DefaultString("Conflicted \"maxByteSize\"/\"default\" values:" +
                " default higher than maxByteSize, name: \"{0}\", maxByteSize: \"{1}\", default: \"{2}\"."
        ) String default_higher_than_max(
                String propertyName,
                Object maxByteSize,
                Object defaultByteSize);

        @DefaultString("Conflicted \"minByteSize\"/\"default\" values:" +
                " default lower than minByteSize, name: \"{0}\", minByteSize: \"{1}\", default: \"{2}\"."
        ) String default_lower_than_min(
                String propertyName,
                Object minByteSize,
                Object defaultByteSize);
    }
    //endregion
}
