/*
 * Validates schema properties of type dateTime. It gives AbstractSchemaPropertyGroup the type name
 * and the dateTime restriction names, adds no consistency rule, and accepts a default value only
 * when the whole string parses strictly as yyyy-MM-dd'T'HH:mm:ss.SSSXXX.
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
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.List;

public class DateTimeSchemaPropertyGroup extends AbstractSchemaPropertyGroup {

	public DateTimeSchemaPropertyGroup(PropertyGroup propertyGroup, YamlSchemaImpl schema) {
		super(propertyGroup, schema);		
	}

	@Override
	protected void validateConsistency() {
	}

	@Override
	protected String getType() {
		return "dateTime";
	}

	@Override
	protected List<String> getAllowableRestrictionNames() {
		return YamlSchemaConstants.DATE_TIME_RESTRICTIONS;
	}

	@Override
	protected void validateDefault(Property property) {		
		// Milliseconds and an offset are both required: 2024-05-01T10:15:30.000+03:00 passes,
		// while 2024-05-01T10:15:30+03:00 fails at the missing dot.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		// Non-lenient parsing makes an hour of 25 fail instead of rolling over into the next day.
		format.setLenient(false);
		
		// A null value gets its own message and returns early, before toString would be called on
		// it.
		if(property.getValue() == null) {
			String message = 
					IMessagesList.Messages.empty_default_value_for_dateTime_property_name__0(propertyGroup.getName());
			addError(message, property);
			return;
		}
		
		String value = property.getValue().toString();

		// Unlike date, there is no regex step, so this format alone decides which values pass. Fields
		// out of range fail, and so does text left over after the parsed part.
		try {
			// The ParsePosition overload returns null instead of throwing; both that and a partial
			// parse are turned into a ParseException, so the single catch reports every failure.
			ParsePosition position = new ParsePosition(0);
			if (format.parse(value, position) == null || position.getIndex() != value.length()) {
				throw new ParseException(value, position.getErrorIndex());
			}
		} catch (ParseException e) {
			String message = 
					IMessagesList.Messages.incorrect_default_value_for_dateTime_property_name__0(
							propertyGroup.getName(), "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", value);
			addError(message, property);
		}
	}
	
	@Localizable
	interface IMessagesList {
		
		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);
		
		@DefaultString("Empty default value for dateTime property, name: \"{0}\".")
		String empty_default_value_for_dateTime_property_name__0(String name);
		
		@DefaultString("Incorrect default value for dateTime property, name: \"{0}\", format: \"{1}\", value: \"{2}\".")
		String incorrect_default_value_for_dateTime_property_name__0(String name,
				String format, String value);	
	}
}
