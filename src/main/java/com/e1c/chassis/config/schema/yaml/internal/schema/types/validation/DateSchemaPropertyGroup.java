/*
 * Validates schema properties of type date. It gives AbstractSchemaPropertyGroup the type name and
 * the date restriction names, adds no consistency rule, and accepts a default value only if it is
 * a strict yyyy-MM-dd date.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class DateSchemaPropertyGroup extends AbstractSchemaPropertyGroup {

	public DateSchemaPropertyGroup(PropertyGroup propertyGroup, YamlSchemaImpl schema) {
		super(propertyGroup, schema);
	}

	/**
	 * Dates have no rule linking one restriction to another, so nothing is checked here.
	 */
	@Override
	protected void validateConsistency() {	
	}

	@Override
	protected String getType() {
		return "date";
	}

	@Override
	protected List<String> getAllowableRestrictionNames() {
		return YamlSchemaConstants.DATE_RESTRICTIONS;
	}

	@Override
	protected void validateDefault(Property property) {
		// A new SimpleDateFormat is built on each call, so the formatter, which is not
		// thread-safe, is never shared.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Non-lenient parsing makes 2023-02-30 fail instead of rolling over to March 2.
		format.setLenient(false);
		
		// A null value gets its own message and returns early, before toString would be called on
		// it.
		if(property.getValue() == null) {
			String message = 
					IMessagesList.Messages.empty_default_value_for_date_property_name__0(propertyGroup.getName());
			addError(message, property);
			return;
		}
		
		String value = property.getValue().toString();
		// The whole string must be four digits, two digits and two digits joined by hyphens; e.g.
		// 2024-1-5 fails here.
		if(!value.matches("\\d{4}\\-\\d{2}\\-\\d{2}")) {
			String message = 
					IMessagesList.Messages.incorrect_default_value_for_date_property_name__0(
							propertyGroup.getName(), "yyyy-MM-dd", value);
			addError(message, property);
			return;
		}
		
		// The regex checks shape only. Strict parsing is the second gate: a month or day out of range
		// fails it and reports the same message.
		try {
			format.parse(value);
		} catch (ParseException e) {
			String message = 
					IMessagesList.Messages.incorrect_default_value_for_date_property_name__0(
							propertyGroup.getName(), "yyyy-MM-dd", value);
			addError(message, property);
		}
	}
	
	@Localizable
	interface IMessagesList {
		
		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);
		
		@DefaultString("Empty default value for date property, name: \"{0}\".")
		String empty_default_value_for_date_property_name__0(String name);
		
		@DefaultString("Incorrect default value for date property, name: \"{0}\", format: \"{1}\", value: \"{2}\".")
		String incorrect_default_value_for_date_property_name__0(String name,
				String format, String value);	
	}
}
