package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.List;
import java.util.UUID;

/**
 * Schema definition property group for uuid property type.
 */
public class UuidSchemaPropertyGroup extends AbstractSchemaPropertyGroup
{
	/**
	 * Creates new uuid schema property group.
	 *
	 * @param propertyGroup PropertyGroup from YAML.
	 * @param schema        Parent schema.
	 */
	public UuidSchemaPropertyGroup(PropertyGroup propertyGroup, YamlSchemaImpl schema)
	{
		super(propertyGroup, schema);
	}

	/**
	 * No consistency checks are performed for uuid type.
	 */
	@Override
	protected void validateConsistency()
	{
	}

	/**
	 * @return Container type name.
	 */
	@Override
	protected String getType()
	{
		return "uuid";
	}

	/**
	 * @return A list of all available restriction names.
	 */
	@Override
	protected List<String> getAllowableRestrictionNames()
	{
		// Uuid properties accept the same restriction names as string properties.
		return YamlSchemaConstants.STRING_RESTRICTIONS;
	}

	/**
	 * Check if default value (if present) is acceptable.
	 *
	 * @param property Property to get information for error message creation if error occurs.
	 */
	@Override
	protected void validateDefault(Property property)
	{
		// A uuid property without a default is an error here, not an optional case.
		if (property.getValue() == null)
		{
			String msg = IMessagesList.Messages.no_default_value_for_uuid_property_name__0(propertyGroup.getName());
			addError(msg, property);
			return;
		}
		
		// Check default value.
		String defaultValue = property.getValue().toString();
		try
		{
			// Only the parse outcome matters; the parsed UUID is discarded. A parse failure throws
			// IllegalArgumentException, which is reported below.
			UUID.fromString(defaultValue);
		}
		catch (IllegalArgumentException e)
		{
			String msg = IMessagesList.Messages.invalid_default_uuid_value_name__0__value__1(
					propertyGroup.getName(), defaultValue);
			addError(msg, property);
		}
	}

	/**
	 * Resources messages interface.
	 */
	@Localizable
	interface IMessagesList
	{
		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);
		
		@DefaultString("No default value specified for uuid property, name: \"{0}\".")
		String no_default_value_for_uuid_property_name__0(String name);
		
		@DefaultString("Invalid default value for uuid property, name: \"{0}\", value: \"{1}\".")
		String invalid_default_uuid_value_name__0__value__1(String name, String value);
	}
}
