package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.YamlConfigItemInfo;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeConverter;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeUtils;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeValueUtils;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * Helper class permitting to check value embedded type compatibility.
 */
public class TypeValidator
{
    /**
     * Max port value.
     */
    private static final BigInteger MAX_PORT = new BigInteger("65535");

    /**
     * Validation errors.
     */
    private List<YamlConfigItemInfo> errors = new ArrayList<>();

    /**
     * Check embedded value types compatibility.
     * 
     * @param typeName               Type name.
     * @param property               Property to check.
     * @param yamlConfigItemInfo Configuration item to add error message additionally.
     * 
     * @return A list of validation errors or empty list if no errors detected.
     */
    public List<YamlConfigItemInfo> checkEmbeddedTypesCompatible(String typeName,
            Property property, YamlConfigItemInfo yamlConfigItemInfo)
    {
        // A null value passes for any type name, even an unknown one. It returns a new empty list
        // rather than the shared error list, so errors from earlier calls on this validator are
        // not returned here.
        Object value = property.getValue();
		if (value == null)
		{
			return new ArrayList<>();
		}

		// Check type compatibility.
        switch (typeName)
        {
            case "string":
            {
                validateString(value, yamlConfigItemInfo);
                break;
            }
            case "boolean":
            {
                validateBoolean(value, yamlConfigItemInfo);
                break;
            }
            case "integer":
            {
                validateInteger(value, yamlConfigItemInfo);
                break;
            }
            case "positiveInteger":
            {
                validatePositiveInteger(value, yamlConfigItemInfo);
                break;
            }
            case "nonNegativeInteger":
            {
                validateNonNegativeInteger(value, yamlConfigItemInfo);
                break;
            }
            case "port":
            {
                validatePort(value, yamlConfigItemInfo);
                break;
            }
            case "double":
            {
                validateDouble(value, yamlConfigItemInfo);
                break;
            }
            case "date":
            {
                validateDate(value, yamlConfigItemInfo);
                break;
            }
            case "time":
            {
                validateTime(value, yamlConfigItemInfo);
                break;
            }
            case "dateTime":
            {
                validateDateTime(value, yamlConfigItemInfo);
                break;
            }
            case "duration":
            {
                validateDuration(value, yamlConfigItemInfo);
                break;
            }
            case "ip":
            {
                validateIp(value, yamlConfigItemInfo);
                break;
            }
            case "ipPort":
            {
                validateIpPort(value, yamlConfigItemInfo);
                break;
            }
            case "uuid":
            {
                validateUuid(value, yamlConfigItemInfo);
                break;
            }
            case "list":
            {
                validateList(value, yamlConfigItemInfo);
                break;
            }
            case "set":
            {
                validateSet(value, yamlConfigItemInfo);
                break;
            }
            case "map":
            {
                validateMap(value, yamlConfigItemInfo);
                break;
            }
            case "enum":
            {
                validateEnum(value, yamlConfigItemInfo);
                break;
            }
            case "reference":
            {
                // A reference value gets no type check and never adds an error.
                break;
            }
            case "byteSize":
            {
                validateByteSize(value, yamlConfigItemInfo);
                break;
            }
            default:
            {
                // An unrecognised type name is reported as a type mismatch, with the schema type
                // name shown as the expected type.
                addError(IMessagesList.Messages.inconsistent_types_expected__0__actual__1(typeName,
                        value.getClass().getName(), value), yamlConfigItemInfo);
            }
        }

        // This is the same list instance for every call and it is never cleared. Reusing one
        // validator for several properties therefore returns the errors of all of them together.
        return this.errors;
    }

    /**
     * Gets validation errors.
     *
     * @return Errors.
     */
    public List<YamlConfigItemInfo> getErrors()
    {
        // This returns the live field, so adding to it from outside changes what later calls
        // return.
        return this.errors;
    }

    /**
     * Validates string.
     *
     * @param value                  Value to validate.
     * @param yamlConfigItemInfo     Property to add error information if there are some errors.
     */
    protected void validateString(Object value, YamlConfigItemInfo yamlConfigItemInfo)
    {
        // No conversion fallback is tried, unlike most other validators, so only an actual string
        // passes.
        if (!TypeUtils.isString(value))
        {
            addError(value, "string", yamlConfigItemInfo);
        }
    }

    /**
     * Validates integer.
     *
     * @param value                  Value to validate.
     * @param yamlConfigItemInfo     Property to add error information if there are some errors.
     */
    protected void validateInteger(Object value, YamlConfigItemInfo yamlConfigItemInfo)
    {
        // This accepts Byte, Short, Integer, Long or BigInteger, or any value TypeConverter can
        // read as an integer, such as numeric text. No range is enforced.
        if (!TypeUtils.isByteShortIntegerLongBigInteger(value) && !TypeConverter.canBeConvertedToInteger(value))
        {
            addError(value, "integer", yamlConfigItemInfo);
        }
    }

    /**
     * Validates boolean.
     *
     * @param value                  Value to validate.
     * @param yamlConfigItemInfo     Property to add error information if there are some errors.
     */
    protected void validateBoolean(Object value, YamlConfigItemInfo yamlConfigItemInfo)
    {
        // A value that is not a Boolean is still accepted if TypeConverter can read it as a
        // boolean.
        if (!TypeUtils.isBoolean(value) && !TypeConverter.canBeConvertedToBoolean(value))
        {
            addError(value, "boolean", yamlConfigItemInfo);
        }
    }

    /**
     * Validates non-negative integer.
     *
     * @param value                  Value to validate.
     * @param yamlConfigItemInfo     Property to add error information if there are some errors.
     */
    protected void validateNonNegativeInteger(Object value, YamlConfigItemInfo yamlConfigItemInfo)
    {
        if (!TypeUtils.isByteShortIntegerLongBigInteger(value) && !TypeConverter.canBeConvertedToInteger(value))
        {
            addError(value, "nonNegativeInteger", yamlConfigItemInfo);
        }
		else
		{
			// The type check alone does not limit the sign. Here 0 is accepted and -1 is rejected
			// with the value-specific message.
			BigInteger valueInteger = TypeValueUtils.getBigInteger(value, false);

			if (valueInteger == null)
			{
				addError(value, "nonNegativeInteger", yamlConfigItemInfo);
			}
			else if (valueInteger.compareTo(BigInteger.ZERO) < 0)
			{
				addError(IMessagesList.Messages.value__0__is_not_consistent_with_type__1(
						valueInteger.toString(), "nonNegativeInteger"), yamlConfigItemInfo);
			}
		}
	}

    /**
     * Validates positive integer.
     *
     * @param value                  Value to validate.
     * @param yamlConfigItemInfo     Property to add error information if there are some errors.
     */
    protected void validatePositiveInteger(Object value, YamlConfigItemInfo yamlConfigItemInfo)
    {
        if (!TypeUtils.isByteShortIntegerLongBigInteger(value) && !TypeConverter.canBeConvertedToInteger(value))
        {
            addError(value, "positiveInteger", yamlConfigItemInfo);
        }
		else
		{
			// Zero is rejected here (0 <= 0), so the smallest accepted value is 1.
			BigInteger valueInteger = TypeValueUtils.getBigInteger(value, false);

			if (valueInteger == null)
			{
				addError(value, "positiveInteger", yamlConfigItemInfo);
			}
			else if (valueInteger.compareTo(BigInteger.ZERO) <= 0)
			{
				addError(IMessagesList.Messages.value__0__is_not_consistent_with_type__1(
						valueInteger.toString(), "positiveInteger"), yamlConfigItemInfo);
			}
		}
	}

    /**
     * Validates double.
     *
     * @param value                  Value to validate.
     * @param yamlConfigItemInfo     Property to add error information if there are some errors.
     */
    protected void validateDouble(Object value, YamlConfigItemInfo yamlConfigItemInfo)
    {
        if (!TypeUtils.isFloatDoubleBigDecimal(value) && !TypeConverter.canBeConvertedToDouble(value))
        {
            addError(value, "double", yamlConfigItemInfo);
        }
    }

    /**
     * Validates port.
     *
     * @param value                  Value to validate.
     * @param yamlConfigItemInfo     Property to add error information if there are some errors.
     */
    protected void validatePort(Object value, YamlConfigItemInfo yamlConfigItemInfo)
    {
        // This accepts a value either as an integral number or as text that TypeConverter can read
        // as a port. Both paths then go through the same BigInteger range check below.
        if (!TypeUtils.isByteShortIntegerLongBigInteger(value) && !TypeConverter.canBeConvertedToPort(value))
        {
            addError(value, "port", yamlConfigItemInfo);
        }
		else
		{
			// A value that passed the type check can still fail the conversion here. A null result
			// is reported as a type mismatch rather than a range error.
			BigInteger valueInteger = TypeValueUtils.getBigInteger(value, false);

			if (valueInteger == null)
			{
				addError(value, "port", yamlConfigItemInfo);
			}
			else
			{
				// Zero is rejected as a port, the same as in validatePositiveInteger.
				if (valueInteger.compareTo(BigInteger.ZERO) <= 0)
				{
					addError(IMessagesList.Messages.value__0__is_not_consistent_with_type__1(
							valueInteger.toString(), "port"), yamlConfigItemInfo);
				}
				
				// The upper bound is inclusive: 65535 is accepted, while 65536 gives 65536 - 65535
				// = 1 > 0 and is rejected. With the check above, the accepted range is 1..65535.
				// The two conditions cannot both hold, so at most one error is added per value.
				if (valueInteger.subtract(MAX_PORT).compareTo(BigInteger.ZERO) > 0)
				{
					addError(IMessagesList.Messages.value__0__is_not_consistent_with_type__1(
							valueInteger.toString(), "port"), yamlConfigItemInfo);
				}
			}
		}
	}

    /**
     * Validates date.
     *
     * @param value                  Value to validate.
     * @param yamlConfigItemInfo     Property to add error information if there are some errors.
     */
    protected void validateDate(Object value, YamlConfigItemInfo yamlConfigItemInfo)
    {
        if (!TypeUtils.isDateOrCalendar(value) && !TypeConverter.canBeConvertedToDate(value))
        {
            addError(value, "date", yamlConfigItemInfo);
        }
    }

    /**
     * Validates time.
     *
     * @param value                  Value to validate.
     * @param yamlConfigItemInfo     Property to add error information if there are some errors.
     */
    protected void validateTime(Object value, YamlConfigItemInfo yamlConfigItemInfo)
    {
        if (!TypeUtils.isLocalTime(value) && !TypeConverter.canBeConvertedToLocalTime(value))
        {
            addError(value, "time", yamlConfigItemInfo);
        }
    }

    /**
     * Validates date time.
     *
     * @param value                  Value to validate.
     * @param yamlConfigItemInfo     Property to add error information if there are some errors.
     */
    protected void validateDateTime(Object value, YamlConfigItemInfo yamlConfigItemInfo)
    {
        if (!TypeUtils.isDateTime(value) && !TypeConverter.canBeConvertedToDateTime(value))
        {
            addError(value, "dateTime", yamlConfigItemInfo);
        }
    }

    /**
     * Validates duration.
     *
     * @param value                  Value to validate.
     * @param yamlConfigItemInfo     Property to add error information if there are some errors.
     */
    protected void validateDuration(Object value, YamlConfigItemInfo yamlConfigItemInfo)
    {
        if (!TypeUtils.isTimescale(value) && !TypeConverter.canBeConvertedToTimescale(value))
        {
            addError(value, "duration", yamlConfigItemInfo);
        }
    }

    /**
     * Validates byte size.
     *
     * @param value                  Value to validate.
     * @param yamlConfigItemInfo     Property to add error information if there are some errors.
     */
    protected void validateByteSize(Object value, YamlConfigItemInfo yamlConfigItemInfo)
    {
        // A plain integer is accepted as a byte size, as well as a native byte-size value or text
        // convertible to one.
        if (!TypeUtils.isByteSize(value)
                && !TypeConverter.canBeConvertedToByteSize(value)
                && !TypeConverter.canBeConvertedToInteger(value))
        {
            addError(value, "byteSize", yamlConfigItemInfo);
        }
    }

    /**
     * Validates IP.
     *
     * @param value                  Value to validate.
     * @param yamlConfigItemInfo     Property to add error information if there are some errors.
     */
    protected void validateIp(Object value, YamlConfigItemInfo yamlConfigItemInfo)
    {
        if (!TypeUtils.isIp(value) && !TypeConverter.canBeConvertedToIp(value))
        {
            addError(value, "ip", yamlConfigItemInfo);
        }
    }

    /**
     * Validates IP port pair.
     *
     * @param value                  Value to validate.
     * @param yamlConfigItemInfo     Property to add error information if there are some errors.
     */
    protected void validateIpPort(Object value, YamlConfigItemInfo yamlConfigItemInfo)
    {
        if (!TypeUtils.isIpPort(value) && !TypeConverter.canBeConvertedToIpPort(value))
        {
            addError(value, "ipPort", yamlConfigItemInfo);
        }
    }
	
    /**
     * Validates UUID.
     *
     * @param value                  Value to validate.
     * @param yamlConfigItemInfo     Property to add error information if there are some errors.
     */
    protected void validateUuid(Object value, YamlConfigItemInfo yamlConfigItemInfo)
    {
        if (!TypeUtils.isUuid(value) && !TypeConverter.canBeConvertedToUuid(value))
        {
            addError(value, "uuid", yamlConfigItemInfo);
        }
    }	
	
    /**
     * Validates List.
     *
     * @param value                  Value to validate.
     * @param yamlConfigItemInfo     Property to add error information if there are some errors.
     */
    protected void validateList(Object value, YamlConfigItemInfo yamlConfigItemInfo)
    {
        // Collection checks use the schema-type message with the Java interface name, not the
        // schema type name used by the other validators.
        if (!TypeUtils.isList(value))
        {
            addError(IMessagesList.Messages.inconsistent_types_schema_type__0__arg_type__1(
                    List.class.getName(), value.getClass().getName(), value), yamlConfigItemInfo);
        }
    }

    /**
     * Validates Set.
     *
     * @param value                  Value to validate.
     * @param yamlConfigItemInfo     Property to add error information if there are some errors.
     */
    protected void validateSet(Object value, YamlConfigItemInfo yamlConfigItemInfo)
    {
        if (!TypeUtils.isSet(value))
        {
            addError(IMessagesList.Messages.inconsistent_types_schema_type__0__arg_type__1(
                    Set.class.getName(), value.getClass().getName(), value), yamlConfigItemInfo);
        }
    }
	
    /**
     * Validates Map.
     *
     * @param value                  Value to validate.
     * @param yamlConfigItemInfo     Property to add error information if there are some errors.
     */
    protected void validateMap(Object value, YamlConfigItemInfo yamlConfigItemInfo)
    {
        if (!TypeUtils.isMap(value))
        {
            addError(IMessagesList.Messages.inconsistent_types_schema_type__0__arg_type__1(
                    Map.class.getName(), value.getClass().getName(), value), yamlConfigItemInfo);
        }
    }
	
    /**
     * Validates Enum.
     *
     * @param value                  Value to validate.
     * @param yamlConfigItemInfo     Property to add error information if there are some errors.
     */
    protected void validateEnum(Object value, YamlConfigItemInfo yamlConfigItemInfo)
    {
        if (!TypeUtils.isEnum(value))
        {
            addError(IMessagesList.Messages.inconsistent_types_schema_type__0__arg_type__1(
                    Enum.class.getName(), value.getClass().getName(), value), yamlConfigItemInfo);
        }
    }

    /**
     * Adds error with no additional error info.
     * 
     * @param error                  Error description.
     * @param yamlConfigItemInfo Property to add error information if there are some errors.
     */
    protected void addError(String error, YamlConfigItemInfo yamlConfigItemInfo)
    {
        // The item is stored by reference and its message is overwritten. A second error on the
        // same item therefore changes the message of the entry already in the list.
        yamlConfigItemInfo.setMessage(error);
        this.errors.add(yamlConfigItemInfo);
    }

	/**
	 * Adds type inconsistency error.
	 * 
	 * @param value                  Property value to copy message to error information.
	 * @param typeName               Name of type to be compatible with value type.
	 * @param yamlConfigItemInfo Property to add error information if there are some errors.
	 */
	protected void addError(Object value, String typeName, YamlConfigItemInfo yamlConfigItemInfo)
	{
		// checkEmbeddedTypesCompatible never gets here with null because it returns early. This
		// branch only matters for other callers of this protected method.
		String valueClass = value == null ? IMessagesList.Messages.unknown_type()
				: value.getClass().getName();
		
		// The raw value is passed as the third argument, so its toString text appears in the
		// message.
		String msg = IMessagesList.Messages.inconsistent_types_expected__0__actual__1(typeName,
				valueClass, value);
		yamlConfigItemInfo.setMessage(msg);
		this.errors.add(yamlConfigItemInfo);
	}

	/**
	 * Packaged messages list.
	 */
	@Localizable
	interface IMessagesList
	{
		/** Instance. */
		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);
		
		@DefaultString("Inconsistent types: schema type: \"{0}\", arg type: \"{1}\", value: \"{2}\".")
		String inconsistent_types_schema_type__0__arg_type__1(String schemaType, String argType, Object value);
		
		@DefaultString("Inconsistent types: expected: \"{0}\", actual: \"{1}\", value: \"{2}\".")
		String inconsistent_types_expected__0__actual__1(String expected, String actual, Object value);
		
		@DefaultString("Unknown type")
		String unknown_type();
		
		@DefaultString("Value \"{0}\" is not consistent with type: \"{1}\".")
		String value__0__is_not_consistent_with_type__1(String value, String type);
	}
}
