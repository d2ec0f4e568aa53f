/*
 * Validates a nonNegativeInteger schema entry. On top of the integer checks inherited from
 * IntegerSchemaPropertyGroup, it requires that min, max and default are not below zero; zero
 * itself is accepted.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.math.BigInteger;

public class NonNegativeIntegerSchemaPropertyGroup extends IntegerSchemaPropertyGroup {
	
	@Localizable
	interface IMessagesList {

		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);
		
		@DefaultString("Min lower than zero for nonNegativeInteger, name: \"{0}\", value: \"{1}\".")
		String min_lower_zero__0(String name, String value);

		@DefaultString("Max lower than zero for nonNegativeInteger, name: \"{0}\", value: \"{1}\".")
		String max_lower_zero__0(String name, String value);

		@DefaultString("Default lower than zero for nonNegativeInteger, name: \"{0}\", value: \"{1}\".")
		String default_lower_zero__0(String name, String value);
	}

	public NonNegativeIntegerSchemaPropertyGroup(PropertyGroup propertyGroup, YamlSchemaImpl schema) {
		super(propertyGroup, schema);
	}

	/**
	 * The inherited checks run first, then each bound is tested on its own. Example: min -1 gives
	 * an error on the min property, while min 0 passes.
	 */
	@Override
	protected void validateConsistency() {
		super.validateConsistency();
		
		BigInteger min = getBigIntegerProperty("min");
		BigInteger max = getBigIntegerProperty("max");
		
		if (min != null && min.compareTo(BigInteger.ZERO) < 0) {
			String message = IMessagesList.Messages.min_lower_zero__0(this.propertyGroup.getName(), min.toString());
			addError(message, this.propertyGroup.getProperty("min"));
		}
		if (max != null && max.compareTo(BigInteger.ZERO) < 0) {
			String message = IMessagesList.Messages.max_lower_zero__0(this.propertyGroup.getName(), max.toString());
			addError(message, this.propertyGroup.getProperty("max"));
		}
	}
	
	/**
	 * Reads the default through validateBigInteger. An absent value, or one that throws
	 * NumberFormatException, is left alone here, so only a parsed negative number is reported, on
	 * the given property.
	 */
	protected void validateDefaultNonNegative(Property property) {
		Object value = property.getValue();
		if (value == null) {
			return;
		}
		
		BigInteger defaultValue;
		
		try {
			defaultValue = validateBigInteger(property);
		} catch (NumberFormatException e) {
			return;
		}
		
		if (defaultValue != null && defaultValue.compareTo(BigInteger.ZERO) < 0) {
			String message = IMessagesList.Messages.default_lower_zero__0(this.propertyGroup.getName(), defaultValue.toString());
			addError(message, property);
		}
	}
	
	@Override
	protected String getType() {
		return "nonNegativeInteger";
	}
	
	/**
	 * The integer checks run before the sign check, and subclasses that call super inherit both.
	 */
	@Override
	protected void validateDefault(Property property) {
		super.validateDefault(property);
		validateDefaultNonNegative(property);
	}
}
