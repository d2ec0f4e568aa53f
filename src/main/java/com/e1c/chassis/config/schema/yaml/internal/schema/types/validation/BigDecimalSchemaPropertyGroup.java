/*
 * Validates the schema definition of a double-typed property. The inherited validate() runs three
 * stages in order: allowed restriction names, restriction value types, then validateConsistency.
 * This subclass extends the second stage so that the min and max restrictions are each checked to
 * parse as a double after the base class has handled required, default and language. The third
 * stage parses min, max and default again as BigDecimal and reports any ordering conflicts. All
 * findings accumulate in the inherited errors list instead of stopping at the first one.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.math.BigDecimal;
import java.util.List;

public class BigDecimalSchemaPropertyGroup extends AbstractSchemaPropertyGroup {

    public BigDecimalSchemaPropertyGroup(PropertyGroup propertyGroup, YamlSchemaImpl schema) {
        super(propertyGroup, schema);
    }

    /**
     * The order decides the order of entries in the errors list: the base checks on children,
     * required, default and language come first, then min, then max.
     */
    @Override
    protected void validatePropertyRestrictionTypes() {
        super.validatePropertyRestrictionTypes();
        validateMin();
        validateMax();
    }

    /**
     * min is optional, so an absent property returns without an error.
     */
    protected void validateMin() {
        Property property = getProperty("min");
        if (property == null) {
            return;
        }

        String value = property.getStringValue();
        if (value == null) {
            String message = IMessagesList.Messages.empty_min_restriction_name__0(property.getName());
            addError(message, property);
        }

        // Only whether the value parses is checked here, and the parsed number is discarded. For
        // example "1e3" adds nothing, while "ten" adds the invalid-min message.
        try {
            validateDouble(property);
        } catch (NumberFormatException e) {
            String message = IMessagesList.Messages.invalid_min_restriction_name__0__value__1(property.getName(), String.valueOf(property.getValue()));
            addError(message, property);
        }
    }


    /**
     * Mirrors validateMin for the max restriction, using its own empty and invalid messages.
     */
    protected void validateMax() {
        Property property = getProperty("max");
        if (property == null) {
            return;
        }

        String value = property.getStringValue();
        if (value == null) {
            String message = IMessagesList.Messages.empty_max_restriction_name__0(property.getName());
            addError(message, property);
        }

        try {
            validateDouble(property);
        } catch (NumberFormatException e) {
            String message = IMessagesList.Messages.invalid_max_restriction_name__0__value__1(property.getName(), String.valueOf(property.getValue()));
            addError(message, property);
        }
    }


    /**
     * Each getter returns null when its property is absent or does not parse as BigDecimal, so a
     * bad value skips every comparison that needs it. The parse errors for such values come from
     * validateMin, validateMax and validateDefault.
     */
    @Override
    protected void validateConsistency() {
        BigDecimal min = getBigDecimalProperty("min");
        BigDecimal max = getBigDecimalProperty("max");
        BigDecimal defaultValue = getBigDecimalProperty("default");

        // compareTo ignores scale, so min 1.0 and max 1.00 count as equal and are accepted. Min 10
        // with max 5 reports the error on the min property.
        if (min != null && max != null && min.compareTo(max) > 0) {
            String message = IMessagesList.Messages.min_higher_than_max_min__0__max__1(propertyGroup.getName(), min.toString(), max.toString());
            addError(message, getProperty("min"));
        }

        // With min 1 and default 0.5, compareTo returns -1 and the error is attached to the
        // default property. A default equal to min passes.
        if (min != null && defaultValue != null && defaultValue.compareTo(min) < 0) {
            String message = IMessagesList.Messages.default_lower_than_min(propertyGroup.getName(), min.toString(), defaultValue.toString());
            addError(message, getProperty("default"));
        }

        // The upper bound works the same way: max 5 with default 7 is reported on the default
        // property.
        if (max != null && defaultValue != null && defaultValue.compareTo(max) > 0) {
            String message = IMessagesList.Messages.default_higher_than_max(propertyGroup.getName(), max.toString(), defaultValue.toString());
            addError(message, getProperty("default"));
        }
    }

    @Override
    protected String getType() {
        return "double";
    }

    @Override
    protected List<String> getAllowableRestrictionNames() {
        return YamlSchemaConstants.INTEGER_RESTRICTIONS;
    }

    /**
     * The base class calls this for a "default" child right after validateDefaultNotEmpty, so an
     * empty default may already have produced one error.
     */
    @Override
    protected void validateDefault(Property property) {
        Object val = property.getValue();

        // A null value is reported against the whole property group rather than the default
        // property. The early return means no parse is attempted.
        if (val == null) {
            String message = IMessagesList.Messages.no_default_value_for_double_property_name__0(propertyGroup.getName());
            addError(message, propertyGroup);
            return;
        }

        String value = property.getValue().toString();
        // The parsed BigDecimal is discarded and only NumberFormatException matters. So "1,5" or
        // "NaN" are reported, while "-0.25" and "2E-3" pass.
        try {
            new BigDecimal(value);
        } catch (NumberFormatException e) {
            String message = IMessagesList.Messages.invalid_default_double_value_name__0__value__1(propertyGroup.getName(), value);
            addError(message, property);
        }
    }


    /**
     * This nested interface hides the base class's IMessagesList of the same name. Unqualified
     * IMessagesList.Messages in this class therefore resolves to these templates.
     */
    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        // Empty min restriction
        @DefaultString("Empty double \"min\" restriction, name: \"{0}\".")
        String empty_min_restriction_name__0(String restrictionName);

        // Invalid min restriction
        @DefaultString("Invalid double \"min\" restriction, name: \"{0}\", value: \"{1}\".")
        String invalid_min_restriction_name__0__value__1(String restrictionName,
                                                         String value);

        // Invalid max restriction
        @DefaultString("Invalid double \"max\" restriction, name: \"{0}\", value: \"{1}\".")
        String invalid_max_restriction_name__0__value__1(String restrictionName,
                                                         String value);

        // Empty max restriction
        @DefaultString("Empty double \"max\" restriction, name: \"{0}\".")
        String empty_max_restriction_name__0(String restrictionName);

        // Min higher than max
        @DefaultString("Conflicted double \"min\"/\"max\" restrictions: min higher than max, name: \"{0}\", min: \"{1}\", max: \"{2}\".")
        String min_higher_than_max_min__0__max__1(String propertyName,
                                                  String min,
                                                  String max);

        // Default lower than min
        @DefaultString("Conflicted double \"min\"/\"default\" values: default lower than min, name: \"{0}\", min: \"{1}\", default: \"{2}\".")
        String default_lower_than_min(String propertyName,
                                      String min,
                                      String defaultValue);

        // Default higher than max
        @DefaultString("Conflicted double \"max\"/\"default\" values: default higher than max, name: \"{0}\", max: \"{1}\", default: \"{2}\".")
        String default_higher_than_max(String propertyName,
                                       String max,
                                       String defaultValue);

        // Missing default double value
        @DefaultString("No default value specified for double property, name: \"{0}\".")
        String no_default_value_for_double_property_name__0(String propertyName);

        // Invalid default double value
        @DefaultString("Invalid default double value, name: \"{0}\", value: \"{1}\".")
        String invalid_default_double_value_name__0__value__1(String propertyName,
                                                              String value);
    }


}
