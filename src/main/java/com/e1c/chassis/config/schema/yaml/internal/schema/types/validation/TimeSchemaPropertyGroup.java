/*
 * Validates the schema declaration of a time-typed property. The only real rule concerns the
 * default, which must be a non-null value of the form hours:minutes:seconds with each part an
 * integer in range. validateDefault rejects a null value and otherwise hands the value's string
 * form to validateTime, which reports problems through addError on the default property. There are
 * no cross-restriction rules.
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

/**
 * Time-specific validation on top of AbstractSchemaPropertyGroup; only the default value receives
 * extra checks.
 */
public class TimeSchemaPropertyGroup extends AbstractSchemaPropertyGroup {

    public TimeSchemaPropertyGroup(PropertyGroup propertyGroup, YamlSchemaImpl schema) {
        super(propertyGroup, schema);
    }

    /**
     * Time restrictions have no rules that depend on each other, so there is nothing to
     * cross-check here.
     */
    @Override
    protected void validateConsistency() {
    }

    @Override
    protected String getType() {
        return "time";
    }

    @Override
    protected List<String> getAllowableRestrictionNames() {
        return YamlSchemaConstants.TIME_RESTRICTIONS;
    }

    /**
     * Splitting on ':' must give exactly three parts, so "12:30" fails the format check and
     * parsing stops. String.split drops trailing empty parts, so "12:30:" also yields two parts
     * and fails. "12::00" yields three parts, but the empty minutes part makes Integer.parseInt
     * throw.
     */
    protected void validateTime(String time, Property property) {
        String[] timeArray = time.split(":");
        if (timeArray.length != 3) {
            String message = IMessagesList.Messages.
                    invalid_default_time_value_name__0__value__1(propertyGroup.getName(), time);
            addError(message, property);
            return;
        }

        // Hours, minutes and seconds are parsed and range-checked independently, so "25:61:00"
        // produces both an hours-range error and a minutes-range error.
        try {
            // Integer.parseInt accepts a leading sign, so "-1" parses and is then rejected by the
            // 0..23 range test instead of the number test.
            int hours = Integer.parseInt(timeArray[0]);
            if (hours < 0 || hours > 23) {
                String message = IMessagesList.Messages.
                        invalid_default_value_for_time_hours_range__name__0__value__1(
                                propertyGroup.getName(), time);
                addError(message, property);
            }
        } catch (NumberFormatException e) {
            String message = IMessagesList.Messages.
                    invalid_default_value_for_time_hours_number__name__0__value__1(
                            propertyGroup.getName(), time);
            addError(message, property);
        }

        try {
            // Minutes must lie in 0..59; a value such as "60" is reported as out of range.
            int minutes = Integer.parseInt(timeArray[1]);
            if (minutes < 0 || minutes > 59) {
                String message = IMessagesList.Messages.
                        invalid_default_value_for_time_minutes_range__name__0__value__1(
                                propertyGroup.getName(), time);
                addError(message, property);
            }
        } catch (NumberFormatException e) {
            String message = IMessagesList.Messages.
                    invalid_default_value_for_time_minutes_number__name__0__value__1(
                            propertyGroup.getName(), time);
            addError(message, property);
        }

        try {
            // Seconds use the same 0..59 range, so leap seconds such as "23:59:60" are rejected.
            int seconds = Integer.parseInt(timeArray[2]);
            if (seconds < 0 || seconds > 59) {
                String message = IMessagesList.Messages.
                        invalid_default_value_for_time_seconds_range__name__0__value__1(
                                propertyGroup.getName(), time);
                addError(message, property);
            }
        } catch (NumberFormatException e) {
            String message = IMessagesList.Messages.
                    invalid_default_value_for_time_seconds_number__name__0__value__1(
                            propertyGroup.getName(), time);
            addError(message, property);
        }
    }

    @Override
    protected void validateDefault(Property property) {
        // A default key with a null value is reported and not parsed further.
        if (property.getValue() == null) {
            String message = IMessagesList.Messages.
                    no_default_value_for_time_property_name__0(propertyGroup.getName());
            addError(message, property);
            return;
        }

        validateTime(property.getValue().toString(), property);
    }

    /**
     * Localized messages for time validation, created through LocalizableFactory, each with a
     * DefaultString fallback text whose numbered placeholders line up with the method parameters.
     */
    @Localizable
    interface IMessagesList {
        TimeSchemaPropertyGroup.IMessagesList Messages =
                LocalizableFactory.create(TimeSchemaPropertyGroup.IMessagesList.class);

        @DefaultString("No default value specified for time property, "
                + "name: \"{0}\".")
        String no_default_value_for_time_property_name__0(String name);

        @DefaultString("Invalid default value for time property, "
                + "name: \"{0}\", value: \"{1}\".")
        String invalid_default_time_value_name__0__value__1(String name, String value);

        @DefaultString("Invalid default value for time property: hours not a number, "
                + "name: \"{0}\", value: \"{1}\".")
        String invalid_default_value_for_time_hours_number__name__0__value__1(
                String name, String value);

        @DefaultString("Invalid default value for time property: minutes is not a number, "
                + "name: \"{0}\", value: \"{1}\".")
        String invalid_default_value_for_time_minutes_number__name__0__value__1(
                String name, String value);

        @DefaultString("Invalid default value for time property: seconds is not a number, "
                + "name: \"{0}\", value: \"{1}\".")
        String invalid_default_value_for_time_seconds_number__name__0__value__1(
                String name, String value);

        @DefaultString("Invalid default value for time property: hours not in range 0..23, "
                + "name: \"{0}\", value: \"{1}\".")
        String invalid_default_value_for_time_hours_range__name__0__value__1(
                String name, String value);

        @DefaultString("Invalid default value for time property: minutes not in range 0..59, "
                + "name: \"{0}\", value: \"{1}\".")
        String invalid_default_value_for_time_minutes_range__name__0__value__1(
                String name, String value);

        @DefaultString("Invalid default value for time property: seconds not in range 0..59, "
                + "name: \"{0}\", value: \"{1}\".")
        String invalid_default_value_for_time_seconds_range__name__0__value__1(
                String name, String value);
    }
}
