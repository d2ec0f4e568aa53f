/*
 * Validates a positiveInteger schema entry. Besides the inherited integer checks, it rejects a
 * min, max or default that is zero or negative.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.math.BigInteger;

public class PositiveIntegerSchemaPropertyGroup extends IntegerSchemaPropertyGroup {

	
	/**
	 * Localized messages for this type's sign errors; each takes the entry name and the offending
	 * value as text.
	 */
	@Localizable
	interface IMessagesList {
		
		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);
		
		@DefaultString("Min lower or equal to zero for positiveInteger, name: \"{0}\", value: \"{1}\".")
		String min_lower_equal_zero__0(String name, String value);
		
		@DefaultString("Max lower or equal to zero for positiveInteger, name: \"{0}\", value: \"{1}\".")
		String max_lower_equal_zero__0(String name, String value);

		@DefaultString("Default lower or equal to zero for positiveInteger, name: \"{0}\", value: \"{1}\".")
		String default_lower_equal_zero__0(String name, String value);
	}
	
	public PositiveIntegerSchemaPropertyGroup(PropertyGroup propertyGroup, YamlSchemaImpl schema) {
		super(propertyGroup, schema);
	}
	
	/**
	 * Each bound is checked only when present, after the inherited consistency checks. Example:
	 * min 0 fails because compareTo returns 0, while min 1 passes.
	 */
	@Override
	protected void validateConsistency() {
		super.validateConsistency();

		BigInteger min = getBigIntegerProperty("min");
		BigInteger max = getBigIntegerProperty("max");
		
		if (min != null && min.compareTo(BigInteger.ZERO) <= 0) {
			String message = IMessagesList.Messages.min_lower_equal_zero__0(this.propertyGroup.getName(), min.toString());
			addError(message, getProperty("min"));
		}
		if (max != null && max.compareTo(BigInteger.ZERO) <= 0) {
			String message = IMessagesList.Messages.max_lower_equal_zero__0(this.propertyGroup.getName(), max.toString());
			addError(message, getProperty("max"));
		}
	}
	
	@Override
	protected String getType() {
		return "positiveInteger";
	}
	
	/**
	 * An absent default, or one that validateBigInteger rejects with NumberFormatException, is
	 * skipped here. Only a parsed value <= 0 is reported, on the given property. Example: default
	 * 0 errors, default 1 passes.
	 */
	protected void validateDefaultPositive(Property property) {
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
		
		if (defaultValue != null && defaultValue.compareTo(BigInteger.ZERO) <= 0) {
			String message = IMessagesList.Messages.default_lower_equal_zero__0(this.propertyGroup.getName(), defaultValue.toString());
			addError(message, property);
		}
	}
	
	/**
	 * The inherited integer default checks run first, then the positivity check.
	 */
	@Override
	protected void validateDefault(Property property) {
		super.validateDefault(property);
		validateDefaultPositive(property);
	}
}
