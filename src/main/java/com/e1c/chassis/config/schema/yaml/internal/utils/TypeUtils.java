/*
 * Classifies configuration values and Java types for a YAML config schema by checking which type
 * family they belong to. One group of methods tests a runtime value with instanceof; a second
 * group tests a Class, mostly with isAssignableFrom, so subclasses and implementations also match.
 * The broad checks build on the narrow ones: leaf scalar classes are primitives, wrappers, enums,
 * strings or the listed custom value classes. checkClass applies a chain of preconditions to a
 * class meant to be created as a bean, with localized messages for most failures.
 */
package com.e1c.chassis.config.schema.yaml.internal.utils;

import com.e1c.chassis.config.schema.yaml.internal.IConfigurable;
import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.chassis.gears.time.Timescale;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class TypeUtils
{
	/**
	 * Covers the integer family only; a null value fails every instanceof test here, so it and the
	 * other value checks return false rather than throwing.
	 */
	public static boolean isByteShortIntegerLongBigInteger(Object value)
	{
		return value instanceof Byte || value instanceof Short || value instanceof Integer
			|| value instanceof Long || value instanceof BigInteger;
	}

	/**
	 * Covers the floating-point family, with BigDecimal counted beside Float and Double.
	 */
	public static boolean isFloatDoubleBigDecimal(Object value)
	{
		return value instanceof Float || value instanceof Double || value instanceof BigDecimal;
	}

	public static boolean isBoolean(Object value)
	{
		return value instanceof Boolean;
	}

	public static boolean isByte(Object value)
	{
		return value instanceof Byte;
	}

	public static boolean isShort(Object value)
	{
		return value instanceof Short;
	}

	public static boolean isLong(Object value)
	{
		return value instanceof Long;
	}

	public static boolean isBigInteger(Object value)
	{
		return value instanceof BigInteger;
	}

	public static boolean isFloat(Object value)
	{
		return value instanceof Float;
	}

	public static boolean isDouble(Object value)
	{
		return value instanceof Double;
	}

	public static boolean isBigDecimal(Object value)
	{
		return value instanceof BigDecimal;
	}

	public static boolean isString(Object value)
	{
		return value instanceof String;
	}

	public static boolean isDate(Object value)
	{
		return value instanceof Date;
	}

	public static boolean isCalendar(Object value)
	{
		return value instanceof Calendar;
	}

	public static boolean isDateOrCalendar(Object value)
	{
		return value instanceof Date || value instanceof Calendar;
	}

	/**
	 * Treats date-time the same as isDateOrCalendar, so a java.util.Date or a Calendar both
	 * qualify.
	 */
	public static boolean isDateTime(Object value)
	{
		return isDateOrCalendar(value);
	}

	public static boolean isLocalTime(Object value)
	{
		return value instanceof LocalTime;
	}

	public static boolean isTimescale(Object value)
	{
		return value instanceof Timescale;
	}

	public static boolean isByteSize(Object value)
	{
		return value instanceof ByteSize;
	}

	public static boolean isIp(Object value)
	{
		return value instanceof InetAddress;
	}

	public static boolean isIpPort(Object value)
	{
		return value instanceof InetSocketAddress;
	}

	public static boolean isUuid(Object value)
	{
		return value instanceof UUID;
	}

	public static boolean isList(Object value)
	{
		return value instanceof List;
	}

	public static boolean isSet(Object value)
	{
		return value instanceof Set;
	}

	public static boolean isMap(Object value)
	{
		return value instanceof Map;
	}

	public static boolean isEnum(Object value)
	{
		return value instanceof Enum;
	}

	/**
	 * Matches exact classes only, not supertypes: an Integer value against a collection holding
	 * Number.class gives false. Calling getClass() on a null value throws NullPointerException,
	 * and an empty collection always gives false.
	 */
	public static boolean isOneOfTypes(Object value, Collection<Class<?>> classes)
	{
		Class<?> valueType = value.getClass();
		for (Class<?> clazz : classes)
		{
			if (valueType.equals(clazz))
				return true;
		}
		return false;
	}

	//
	//Class Section
	//

	public static boolean isPrimitiveOrWrapper(Class<?> clazz)
	{
		// Because isPrimitiveWrapper accepts any Number subclass, this also counts BigInteger and
		// BigDecimal, not only the eight primitive wrappers.
		return clazz.isPrimitive() || isPrimitiveWrapper(clazz);
	}

	public static boolean isString(Class<?> clazz)
	{
		// Tests identity with String.class.
		return String.class == clazz;
	}

	public static boolean isList(Class<?> clazz)
	{
		// isAssignableFrom matches both the List interface and its implementations such as
		// ArrayList; the Set, Collection and Map checks below work the same way.
		return List.class.isAssignableFrom(clazz);
	}

	public static boolean isSet(Class<?> clazz)
	{
		return Set.class.isAssignableFrom(clazz);
	}

	public static boolean isCollection(Class<?> clazz)
	{
		return Collection.class.isAssignableFrom(clazz);
	}

	public static boolean isMap(Class<?> clazz)
	{
		return Map.class.isAssignableFrom(clazz);
	}

	public static boolean isArray(Class<?> clazz)
	{
		return clazz.isArray();
	}

	public static boolean isPrimitiveWrapper(Class<?> clazz)
	{
		// Any Number subclass passes, so BigDecimal, BigInteger and the atomic number classes are
		// treated as wrappers; Void.class does not pass.
		return Character.class == clazz || Boolean.class == clazz || Number.class.isAssignableFrom(clazz);
	}

	public static boolean isPrimitiveOrWrapperOrEnumOrString(Class<?> clazz)
	{
		return isPrimitiveOrWrapper(clazz) || clazz.isEnum() || isString(clazz);
	}

	public static boolean isConfigCustomClass(Class<?> clazz)
	{
		// Assignability also admits subclasses, for example Inet4Address for InetAddress or
		// java.sql.Timestamp for Date.
		return InetAddress.class.isAssignableFrom(clazz)
			|| InetSocketAddress.class.isAssignableFrom(clazz)
			|| Timescale.class.isAssignableFrom(clazz)
			|| LocalTime.class.isAssignableFrom(clazz)
			|| Date.class.isAssignableFrom(clazz)
			|| Calendar.class.isAssignableFrom(clazz)
			|| ByteSize.class.isAssignableFrom(clazz)
			|| UUID.class.isAssignableFrom(clazz);
	}

	public static boolean isEmbeddedConfigClassWoListSetMap(Class<?> clazz)
	{
		// Accepts single-valued leaf types; List, Set and Map classes fall outside both checks and
		// are handled elsewhere.
		return isPrimitiveOrWrapperOrEnumOrString(clazz) || isConfigCustomClass(clazz);
	}


	public static boolean isIConfigurable(Class<?> clazz)
	{
		return IConfigurable.class.isAssignableFrom(clazz);
	}

	public static boolean isProperty(Class<?> clazz)
	{
		return Property.class.isAssignableFrom(clazz);
	}

	public static boolean isPropertyGroup(Class<?> clazz)
	{
		return PropertyGroup.class.isAssignableFrom(clazz);
	}

	/**
	 * Validates a bean class before it is instantiated; checks run in this order, so the first one
	 * that fails decides which message is reported.
	 */
	public static void checkClass(Class<?> clazz)
	{
		// Must come first, since the later checks call methods on clazz.
		GearsPreconditions.checkArgument(clazz != null, "Class is null");

		// Collections, maps and arrays are rejected with plain, non-localized messages.
		GearsPreconditions.checkArgument(!TypeUtils.isCollection(clazz), "Java bean can't be collection");
		GearsPreconditions.checkArgument(!TypeUtils.isMap(clazz), "Java bean can't be map");
		GearsPreconditions.checkArgument(!TypeUtils.isArray(clazz), "Java bean can't be array");
		GearsPreconditions.checkArgument(
			!clazz.isInterface(),
			IMessagesList.Messages.cannot_create_interface_instance_classname__0(clazz.getName()));
		GearsPreconditions.checkArgument(
			!clazz.isLocalClass(),
			IMessagesList.Messages.cannot_create_local_class_instance_classname__0(clazz.getName()));
		GearsPreconditions.checkArgument(
			!Modifier.isAbstract(clazz.getModifiers()),
			IMessagesList.Messages.cannot_create_abstract_class_instance_classname__0(clazz.getName()));
		GearsPreconditions.checkArgument(
			Modifier.isPublic(clazz.getModifiers()),
			IMessagesList.Messages.class_is_not_public_classname__0(clazz.getName()));
		GearsPreconditions.checkArgument(
			!Modifier.isFinal(clazz.getModifiers()),
			IMessagesList.Messages.class_is_final__0(clazz.getName()));
		// For a member class, getModifiers includes STATIC when it is declared static, so static
		// nested classes are rejected here.
		GearsPreconditions.checkArgument(
			!Modifier.isStatic(clazz.getModifiers()),
			IMessagesList.Messages.class_is_static__0(clazz.getName()));
	}

	//
	//Service section
	//
	private TypeUtils()
	{
		//NOP
	}

	/**
	 * Holds the localized texts used by checkClass; {0} in each default string is replaced by the
	 * class name passed in.
	 */
	@Localizable
	interface IMessagesList
	{
		/**
		 * Shared instance produced by LocalizableFactory from the annotated interface.
		 */
		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Can not create interface instance, name: \"{0}\".")
		String cannot_create_interface_instance_classname__0(String className);

		@DefaultString("Can not create local class instance, className: \"{0}\".")
		String cannot_create_local_class_instance_classname__0(String className);

		@DefaultString("Can not create abstract class instance, className: \"{0}\".")
		String cannot_create_abstract_class_instance_classname__0(String className);

		@DefaultString("Class is not public, className: \"{0}\".")
		String class_is_not_public_classname__0(String className);

		@DefaultString("Class is final, className: \"{0}\".")
		String class_is_final__0(String className);

		@DefaultString("Class is static, className: \"{0}\".")
		String class_is_static__0(String className);
	}
}
