/*
 * Validates a port schema entry. On top of the non-negative integer checks, it requires min, max
 * and default to lie in 1..65535.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.math.BigInteger;

public class PortSchemaPropertyGroup extends NonNegativeIntegerSchemaPropertyGroup {
	
	@Localizable
	interface IMessagesList {

		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);
		
		@DefaultString("\"Min\" is not in range 1..65535 for port, name: \"{0}\", value: \"{1}\".")
		String min_is_not_in_range_name__0__value__1(String name, String value);
		
		@DefaultString("\"Max\" is not in range 1..65535 for port, name: \"{0}\", value: \"{1}\".")
		String max_is_not_in_range_name__0__value__1(String name, String value);
		
		@DefaultString("\"Default\" is not in range 1..65535 for port, name: \"{0}\", value: \"{1}\".")
		String default_is_not_in_range_name__0__value__1(String name, String value);
	}
	
	
	/**
	 * Inclusive upper bound of the port range; the lower bound 1 is enforced by the <= 0 tests.
	 */
	private static final BigInteger MAX_PORT = new BigInteger("65535"); 
	
	public PortSchemaPropertyGroup(PropertyGroup propertyGroup, YamlSchemaImpl schema) {
		super(propertyGroup, schema);
	}
	
	@Override
	protected void validateConsistency() {
		// The parent's sign checks run first, so a negative bound is reported twice: once as below
		// zero and once as out of range. A bound of 0 passes the parent and fails only here.
		super.validateConsistency();
		
		BigInteger min = getBigIntegerProperty("min");
		BigInteger max = getBigIntegerProperty("max");
		
		// A value is out of range when it is <= 0 or when value - 65535 > 0. Example: 65536 -
		// 65535 = 1 > 0 gives an error, while 65535 gives 0 and passes.
		if (min != null && (min.compareTo(BigInteger.ZERO) <= 0 || min.subtract(MAX_PORT).compareTo(BigInteger.ZERO) > 0)) {
			String message = IMessagesList.Messages.min_is_not_in_range_name__0__value__1(this.propertyGroup.getName(), min.toString());
			addError(message, this.propertyGroup.getProperty("min"));
		}
		if (max != null && (max.compareTo(BigInteger.ZERO) <= 0 || max.subtract(MAX_PORT).compareTo(BigInteger.ZERO) > 0)) {
			String message = IMessagesList.Messages.max_is_not_in_range_name__0__value__1(this.propertyGroup.getName(), max.toString());
			addError(message, this.propertyGroup.getProperty("max"));
		}
	}
	
	@Override
	protected String getType() {
		return "port";
	}
	
	/**
	 * Reads default from the group by name rather than from the property passed to
	 * validateDefault, and attaches any error to that named property.
	 */
	protected void validateDefaultInRange() {
		BigInteger defaultValue = getBigIntegerProperty("default");
		if (defaultValue != null && (defaultValue.compareTo(BigInteger.ZERO) <= 0 || defaultValue.subtract(MAX_PORT).compareTo(BigInteger.ZERO) > 0)) {
			String message = IMessagesList.Messages.default_is_not_in_range_name__0__value__1(this.propertyGroup.getName(), defaultValue.toString());
			addError(message, getProperty("default"));
		}
	}
	
	@Override
	protected void validateDefault(Property property) {
		// Runs the integer and non-negative default checks first, then the range check, so a
		// negative default gets both the sign error and the range error.
		super.validateDefault(property);
		validateDefaultInRange();
	}
}
