/*
 * Checks an enum property group: its values entry must exist, must hold a list, and may contain
 * only Property items that each carry a non-null value. validateDefault turns every listed value
 * and the default into strings and reports the default when no string matches it exactly. Errors
 * go through addError, with texts from the IMessagesList proxy.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeUtils;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.ArrayList;
import java.util.List;

public class EnumSchemaPropertyGroup
    extends AbstractSchemaPropertyGroup
{


  public EnumSchemaPropertyGroup(
      PropertyGroup propertyGroup,
      YamlSchemaImpl schema)
  {
    super(propertyGroup, schema);
  }



  @Override
  protected void validateConsistency() {
    final Property valuesProperty = getProperty("values");

    // With no values entry there is no property to point at, so the error is attached to the whole
    // group and the check ends.
    if (valuesProperty == null) {
      final String message
          = IMessagesList.Messages.no_values_for_enum_name__0(
              propertyGroup.getName());
      addError(message, propertyGroup);
      return;
    }

    // A values entry that is not a list stops the check here, so no per-item errors follow.
    if (!TypeUtils.isList(valuesProperty.getValue())) {
      final String message
          = IMessagesList.Messages.enum_values_is_not_a_list_name__0(propertyGroup.getName());
      addError(message, valuesProperty);
      return;
    }

    List<?> values = (List<?>) valuesProperty.getValue();

    // The loop keeps going after a bad item, so one pass reports every non-Property item and every
    // empty value; a list holding one plain object and one empty entry yields two errors.
    for (Object enumValue : values) {

      if (!(enumValue instanceof Property)) {
        final String message
            = IMessagesList.Messages.not_a_property_in_enum_values_name__0__value__1(
                propertyGroup.getName(),
                String.valueOf(enumValue));
        addError(message, propertyGroup);
        continue;
      }

      Property property = (Property) enumValue;
      Object value = property.getValue();

      if (value == null) {
        final String message = IMessagesList.Messages.found_empty_enum_value__name__0(propertyGroup.getName());
        addError(message, property);
      }
    }
  }

  @Override
  protected String getType() {
    return "enum";
  }

  @Override
  protected List<String> getAllowableRestrictionNames() {
    return YamlSchemaConstants.ENUM_RESTRICTIONS;
  }

  @Override
  protected void validateDefault(Property property) {
    // The default is taken in its string form, so a default of 5 matches an entry of 5.
    String value = property.getStringValue();

    // Missing or non-list values are reported by validateConsistency; here they only skip the
    // membership test.
    Property valuesProperty = getProperty("values");
    if (valuesProperty == null) {
      return;
    }

    if (!TypeUtils.isList(valuesProperty.getValue())) {
      return;
    }

    List<String> values = new ArrayList<>();
    List<?> valuesProperties = (List<?>) valuesProperty.getValue();
    // Non-Property items are skipped here as well, so they neither match the default nor appear in
    // the listed values.
    for (Object obj : valuesProperties) {
      if (!(obj instanceof Property)) {
        continue;
      }
      Property prop = (Property) obj;
      values.add(prop.getValue().toString());
    }

    // Matching is exact string equality, case included, so a default of "Red" fails against an
    // entry "red"; the error lists all values through List.toString.
    if (!values.contains(value)) {
      final String message
          = IMessagesList.Messages.default_value_not_among_possible_values_name__0__values__1__value__2(
              propertyGroup.getName(),
              values.toString(),
              value);
      addError(message, propertyGroup);
    }
  }

  @Localizable
  interface IMessagesList {

    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("No values for enum, name: \"{0}\".")
    String no_values_for_enum_name__0(String name);

    @DefaultString("Enum values is not a list, name: \"{0}\".")
    String enum_values_is_not_a_list_name__0(String name);

    @DefaultString("Not a property in enum values: name: \"{0}\", value: \"{1}\".")
    String not_a_property_in_enum_values_name__0__value__1(
        String name,
        String value);

    @DefaultString("Found empty enum value, name: \"{0}\".")
    String found_empty_enum_value__name__0(String name);

    @DefaultString("Default value for enum is not among possible values: name: \"{0}\", values: \"{1}\", value: \"{2}\".")
    String default_value_not_among_possible_values_name__0__values__1__value__2(
        String name,
        String values,
        String value);
  }

}
