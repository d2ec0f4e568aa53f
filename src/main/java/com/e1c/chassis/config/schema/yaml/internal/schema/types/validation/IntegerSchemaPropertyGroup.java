/*
 * Checks an integer property group. The min, max and default entries must each have a value and
 * pass validateBigInteger, and its NumberFormatException becomes a localized error that quotes the
 * raw text. validateConsistency then reads the three entries as BigInteger through
 * getBigIntegerProperty and requires min not above max and default within them, with ties allowed.
 * Because BigInteger has no fixed width, bounds beyond the range of long still compare correctly.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.math.BigInteger;
import java.util.List;

public class IntegerSchemaPropertyGroup
    extends AbstractSchemaPropertyGroup
{

  public IntegerSchemaPropertyGroup(
      PropertyGroup propertyGroup,
      YamlSchemaImpl schema)
  {
    super(propertyGroup, schema);
  }

  /**
   * Inherited checks run first, then min and max; each of those two returns at once when its entry
   * is absent.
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

    // Emptiness is judged on the string form of the value: a null string gives the empty-min error
    // and skips parsing.
    String value = property.getStringValue();
    if (value == null) {
      final String message
          = IMessagesList.Messages.empty_min_restriction_name__0(propertyGroup.getName());
      addError(message, property);
      return;
    }

    // Only a NumberFormatException from validateBigInteger is turned into an error, and the
    // message quotes the text as written.
    try {
      validateBigInteger(property);
    } catch (NumberFormatException e) {
      final String message = IMessagesList.Messages.invalid_min_restriction_name__0__value__1(
          propertyGroup.getName(),
          value);
      addError(message, property);
    }
  }

  /**
   * Mirrors validateMin for the max entry, with the max-specific messages.
   */
  protected void validateMax() {
    Property property = getProperty("max");
    if (property == null) {
      return;
    }

    String value = property.getStringValue();
    if (value == null) {
      final String message
          = IMessagesList.Messages.empty_max_restriction_name__0(propertyGroup.getName());
      addError(message, property);
      return;
    }

    try {
      validateBigInteger(property);
    } catch (NumberFormatException e) {
      final String message = IMessagesList.Messages.invalid_max_restriction_name__0__value__1(
          propertyGroup.getName(),
          value);
      addError(message, property);
    }
  }

  /**
   * An entry for which getBigIntegerProperty returns null is left out of every comparison it
   * belongs to. Example: min 10 and max 5 give 10.compareTo(5) > 0 and one error on min; a default
   * of 3 with min 5 gives 3.compareTo(5) < 0 and a further error, also on min.
   */
  @Override
  protected void validateConsistency() {

    BigInteger min = getBigIntegerProperty("min");
    BigInteger max = getBigIntegerProperty("max");
    BigInteger defaultValue = getBigIntegerProperty("default");

    if (min != null && max != null) {
      if (min.compareTo(max) > 0) {
        final String message = IMessagesList.Messages.min_higher_than_max_min__0__max__1(
            propertyGroup.getName(),
            min.toString(),
            max.toString());
        addError(message, getProperty("min"));
      }
    }

    if (min != null && defaultValue != null) {
      if (defaultValue.compareTo(min) < 0) {
        final String message = IMessagesList.Messages.default_lower_than_min(
            propertyGroup.getName(),
            min.toString(),
            defaultValue.toString());
        addError(message, getProperty("min"));
      }
    }

    // A default above max is attached to the max property rather than to the default.
    if (max != null && defaultValue != null) {
      if (defaultValue.compareTo(max) > 0) {
        final String message = IMessagesList.Messages.default_higher_than_max(
            propertyGroup.getName(),
            max.toString(),
            defaultValue.toString());
        addError(message, getProperty("max"));
      }
    }
  }

  @Override
  protected String getType() {
    return "integer";
  }

  @Override
  protected List<String> getAllowableRestrictionNames() {
    return YamlSchemaConstants.INTEGER_RESTRICTIONS;
  }

  /**
   * Unlike validateMin, this tests emptiness on the raw value object rather than its string form;
   * the property itself must be non-null, since it is used at once.
   */
  @Override
  protected void validateDefault(Property property) {

    Object value = property.getValue();
    if (value == null) {
      final String message
          = IMessagesList.Messages.empty_default_value_for_integer_property_name__0(propertyGroup.getName());
      addError(message, property);
      return;
    }

    try {
      validateBigInteger(property);
    } catch (NumberFormatException e) {
      // The raw value enters the message through String.valueOf, so a value that is not a string
      // appears in its toString form.
      final String message = IMessagesList.Messages.invalid_default_integer_value_name__0__value__1(
          propertyGroup.getName(),
          String.valueOf(value));
      addError(message, property);
    }
  }

  @Localizable
  interface IMessagesList {

    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Empty integer \"min\" restriction, name: \"{0}\".")
    String empty_min_restriction_name__0(String name);

    @DefaultString("Invalid integer \"min\" restriction, name: \"{0}\", value: \"{1}\".")
    String invalid_min_restriction_name__0__value__1(String name, String value);

    @DefaultString("Invalid integer \"max\" restriction, name: \"{0}\", value: \"{1}\".")
    String invalid_max_restriction_name__0__value__1(String name, String value);

    @DefaultString("Empty integer \"max\" restriction, name: \"{0}\".")
    String empty_max_restriction_name__0(String name);

    @DefaultString("Conflicted integer \"min\"/\"max\" restrictions: min higher than max, name: \"{0}\", min: \"{1}\", max: \"{2}\".")
    String min_higher_than_max_min__0__max__1(String name, String min, String max);

    @DefaultString("Conflicted integer \"min\"/\"default\" values: default lower than min, name: \"{0}\", min: \"{1}\", default: \"{2}\".")
    String default_lower_than_min(String name, String min, String defaultValue);

    @DefaultString("Conflicted integer \"max\"/\"default\" values: default higher than max, name: \"{0}\", max: \"{1}\", default: \"{2}\".")
    String default_higher_than_max(String name, String max, String defaultValue);

    @DefaultString("No default value for integer property, name: \"{0}\".")
    String empty_default_value_for_integer_property_name__0(String name);

    @DefaultString("Invalid default integer value, name: \"{0}\", value: \"{1}\".")
    String invalid_default_integer_value_name__0__value__1(String name, String value);
  }
}
