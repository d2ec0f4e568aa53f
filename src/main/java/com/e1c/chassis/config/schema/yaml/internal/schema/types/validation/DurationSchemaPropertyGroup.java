/*
 * Checks the restrictions of a duration property group in a YAML schema. The min, max and default
 * entries are each turned to text and parsed with Timescale.fromString. A parse failure or a
 * negative value adds a localized error tied to that entry, and an entry with no value gets its
 * own empty-value error. validateConsistency then parses the same entries again through
 * getDuration and compares them in pairs: min must not exceed max, and default must lie between
 * them, with equal values allowed. Every message text comes from the IMessagesList proxy.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.gears.time.Timescale;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.List;

public class DurationSchemaPropertyGroup
    extends AbstractSchemaPropertyGroup
{

  public DurationSchemaPropertyGroup(PropertyGroup propertyGroup, YamlSchemaImpl schema) {
    super(propertyGroup, schema);
  }

  /**
   * Runs the inherited checks before the min and max checks of this type; each of those two
   * returns quietly when its entry is absent.
   */
  @Override
  protected void validatePropertyRestrictionTypes() {
    super.validatePropertyRestrictionTypes();
    validateMin();
    validateMax();
  }

  protected void validateMin() {
    Property property = getProperty("min");
    if (property == null) {
      return;
    }

    // A min key written with no value is reported as empty rather than as unparsable, and the
    // method stops there.
    if (property.getValue() == null) {
      final String message
          = IMessagesList.Messages.empty_min_value_for_duration_property_name__0(propertyGroup.getName());
      addError(message, property);
      return;
    }

    // Whatever object holds the value is parsed through its toString text.
    final String value = property.getValue().toString();
    try {

      Timescale timescale = Timescale.fromString(value);

      // A value that parses but is negative gets the same message as one that fails to parse, so
      // min must be zero or more.
      if (timescale.getValue() < 0) {
        addErrorMessageIncorrectMinValue(value, property);
      }

    } catch (IllegalArgumentException e) {
      // Timescale.fromString signals unreadable text by throwing IllegalArgumentException; it is
      // reported, not rethrown, so validation of the other entries goes on.
      addErrorMessageIncorrectMinValue(value, property);
    }
  }

  /**
   * Same steps as validateMin for the max entry: an empty value, unreadable text or a negative
   * duration each add one error on the max property.
   */
  protected void validateMax() {
    Property property = getProperty("max");
    if (property == null) {
      return;
    }

    if (property.getValue() == null) {
      final String message
          = IMessagesList.Messages.empty_max_value_for_duration_property_name__0(propertyGroup.getName());
      addError(message, property);
      return;
    }

    final String value = property.getValue().toString();
    try {

      Timescale timescale = Timescale.fromString(value);

      if (timescale.getValue() < 0) {
        addErrorMessageIncorrectMaxValue(value, property);
      }

    } catch (IllegalArgumentException e) {
      addErrorMessageIncorrectMaxValue(value, property);
    }
  }

  /**
   * Compares only entries that getDuration could parse, so a missing or unreadable min, max or
   * default drops every pair it belongs to. Comparison goes through getDuration() of each
   * Timescale, and a tie passes, so equal min and max add nothing.
   */
  @Override
  protected void validateConsistency() {

    Property min = getProperty("min");
    Property max = getProperty("max");
    Property defaultProperty = getProperty("default");

    Timescale minDuration = getDuration(min);
    Timescale maxDuration = getDuration(max);
    Timescale defaultDuration = getDuration(defaultProperty);

    // When min exceeds max, the error is attached to the min property; min and max are non-null
    // here because their durations parsed.
    if (minDuration != null && maxDuration != null) {
      if (minDuration.getDuration().compareTo(maxDuration.getDuration()) > 0) {
        final String message = IMessagesList.Messages.min_higher_than_max_min__0__max__1(
            propertyGroup.getName(),
            min.getStringValue(),
            max.getStringValue());
        addError(message, getProperty("min"));
      }
    }

    // A default below min is reported against the min property, not the default, quoting the text
    // of both entries as written.
    if (minDuration != null && defaultDuration != null) {
      if (minDuration.getDuration().compareTo(defaultDuration.getDuration()) > 0) {
        final String message = IMessagesList.Messages.default_lower_than_min(
            propertyGroup.getName(),
            min.getStringValue(),
            defaultProperty.getStringValue());
        addError(message, getProperty("min"));
      }
    }

    if (maxDuration != null && defaultDuration != null) {
      if (defaultDuration.getDuration().compareTo(maxDuration.getDuration()) > 0) {
        final String message = IMessagesList.Messages.default_higher_than_max(
            propertyGroup.getName(),
            max.getStringValue(),
            defaultProperty.getStringValue());
        addError(message, getProperty("max"));
      }
    }
  }

  /**
   * Returns null for an absent property, a null value or text that Timescale.fromString rejects,
   * swallowing the exception so callers need only a null check; negative durations are still
   * returned.
   */
  protected Timescale getDuration(Property property) {

    if ((property == null) || (property.getValue() == null)) {
      return null;
    }

    try {
      String value = property.getValue().toString();
      return Timescale.fromString(value);
    } catch (IllegalArgumentException e) {
    }

    return null;
  }

  @Override
  protected String getType() {
    return "duration";
  }

  @Override
  protected List<String> getAllowableRestrictionNames() {
    return YamlSchemaConstants.DURATION_RESTRICTIONS;
  }

  /**
   * Dereferences property at once, so the caller must pass a non-null entry; the checks then
   * mirror validateMin, and an empty, unreadable or negative value each add one error on the
   * default property.
   */
  @Override
  protected void validateDefault(Property property) {
    if (property.getValue() == null) {
      final String message
          = IMessagesList.Messages.empty_default_value_for_duration_property_name__0(propertyGroup.getName());
      addError(message, property);
      return;
    }

    final String value = property.getValue().toString();
    try {

      Timescale timescale = Timescale.fromString(value);

      if (timescale.getValue() < 0) {
        addErrorMessageIncorrectDefaultValue(value, property);
      }

    } catch (IllegalArgumentException e) {
      addErrorMessageIncorrectDefaultValue(value, property);
    }
  }

  /**
   * Builds the incorrect-min message from the group name and the raw text, shared by the
   * unreadable and negative cases; the max and default helpers below do the same for their
   * entries.
   */
  protected void addErrorMessageIncorrectMinValue(String value, Property property) {
    final String message = IMessagesList.Messages.incorrect_min_value_for_duration_property_name__0(
        propertyGroup.getName(),
        value);
    addError(message, property);
  }

  protected void addErrorMessageIncorrectMaxValue(String value, Property property) {
    final String message = IMessagesList.Messages.incorrect_max_value_for_duration_property_name__0(
        propertyGroup.getName(),
        value);
    addError(message, property);
  }

  protected void addErrorMessageIncorrectDefaultValue(String value, Property property) {
    final String message = IMessagesList.Messages.incorrect_default_value_for_duration_property_name__0(
        propertyGroup.getName(),
        value);
    addError(message, property);
  }

  @Localizable
  interface IMessagesList {

    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Empty default value for duration property, name: \"{0}\".")
    String empty_default_value_for_duration_property_name__0(String name);

    @DefaultString("Incorrect default value for duration property, name: \"{0}\", value: \"{1}\".")
    String incorrect_default_value_for_duration_property_name__0(String name, String value);

    @DefaultString("Incorrect \"min\" value for duration property, name: \"{0}\", value: \"{1}\".")
    String incorrect_min_value_for_duration_property_name__0(
        String name,
        String value);

    @DefaultString("Incorrect \"max\" value for duration property, name: \"{0}\", value: \"{1}\".")
    String incorrect_max_value_for_duration_property_name__0(
        String name,
        String value);

    @DefaultString("Conflicted duration \"min\"/\"default\" values: default lower than min, name: \"{0}\", min: \"{1}\", default: \"{2}\".")
    String default_lower_than_min(String name, String min, String defaultValue);

    @DefaultString("Conflicted duration \"max\"/\"default\" values: default higher than max, name: \"{0}\", max: \"{1}\", default: \"{2}\".")
    String default_higher_than_max(String name, String max, String defaultValue);

    @DefaultString("Empty \"min\" value for duration property, name: \"{0}\".")
    String empty_min_value_for_duration_property_name__0(String name);

    @DefaultString("Empty \"max\" value for duration property, name: \"{0}\".")
    String empty_max_value_for_duration_property_name__0(String name);

    @DefaultString("Conflicted duration \"min\"/\"max\" restrictions: min higher than max, name: \"{0}\", min: \"{1}\", max: \"{2}\".")
    String min_higher_than_max_min__0__max__1(String name, String min, String max);
  }

}
