/*
 * Converts values into Java target types and checks whether values fit named schema types. convert
 * dispatches on the target Class to one private converter per type. Most converters return the
 * value unchanged when TypeUtils already classifies it as the target kind; otherwise they parse
 * its toString() and turn the parser's exception into a TypeConversionException carrying a
 * localized text from IMessagesList. canBeConverted dispatches on a schema type name to public
 * predicates that parse without keeping the result and return false instead of throwing; two of
 * them reuse the private converters. No mutable state is shared: DEFAULT_FORMAT is immutable, and
 * date formatters are created per call.
 */
package com.e1c.chassis.config.schema.yaml.internal.utils;

import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.chassis.gears.time.Timescale;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.SignStyle;
import java.time.temporal.ChronoField;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Contains utils methods to work with types.
 */
public final class TypeConverter {

    /**
     * Accepts one- or two-digit hours and minutes with optional seconds and an optional fraction
     * after them, e.g. "9:5", "09:05:30" or "09:05:30.5". Missing seconds parse as zero.
     * SignStyle.NEVER rejects a leading sign such as "+9:00".
     */
    private static final DateTimeFormatter DEFAULT_FORMAT = new DateTimeFormatterBuilder()
        .appendValue(ChronoField.HOUR_OF_DAY, 1, 2, SignStyle.NEVER)
        .appendLiteral(':')
        .appendValue(ChronoField.MINUTE_OF_HOUR, 1, 2, SignStyle.NEVER)
        .optionalStart()
        .appendLiteral(':')
        .appendValue(ChronoField.SECOND_OF_MINUTE, 1, 2, SignStyle.NEVER)
        .optionalStart()
        .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
        .toFormatter(Locale.ENGLISH);

    private TypeConverter() {

    }

    /**
     * Converts value to proper type if possible.
     *
     * @return converted value
     */
    @SuppressWarnings("checkstyle:CyclomaticComplexity")
    public static <T> Object convert(final Object value, final Class<T> type) throws TypeConversionException {
        // Each branch assigns returnValue exactly once before the single return. The target is
        // compared with equals, so a supertype or interface such as Number matches no branch and
        // falls through to the final else.
        final Object returnValue;
        // A null value yields null for every target type, primitive ones such as int.class
        // included, before any converter runs.
        if (value == null) {
            returnValue = null;
        } else if (type.equals(String.class)) {
            // Any non-null object is accepted for String through toString(), e.g. Integer 5
            // becomes "5".
            returnValue = convertToString(value);
        } else if (type.equals(Byte.class) || type.equals(byte.class)) {
            returnValue = convertToByte(value);
        } else if (type.equals(Short.class) || type.equals(short.class)) {
            returnValue = convertToShort(value);
        } else if (type.equals(Integer.class) || type.equals(int.class)) {
            returnValue = convertToInteger(value);
        } else if (type.equals(Long.class) || type.equals(long.class)) {
            returnValue = convertToLong(value);
        } else if (type.equals(BigInteger.class)) {
            returnValue = convertToBigInteger(value);
        } else if (type.equals(Double.class) || type.equals(double.class)) {
            returnValue = convertToDouble(value);
        } else if (type.equals(Float.class) || type.equals(float.class)) {
            returnValue = convertToFloat(value);
        } else if (type.equals(BigDecimal.class)) {
            returnValue = convertToBigDecimal(value);
        } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
            returnValue = convertToBoolean(value);
        } else if (type.isEnum()) {
            // The Class is passed on because the enum constants are read from it.
            returnValue = convertToEnum(value, type);
        } else if (type.equals(Date.class)) {
            returnValue = convertToDate(value);
        } else if (type.equals(Calendar.class)) {
            returnValue = convertToCalendar(value);
        } else if (type.equals(LocalTime.class)) {
            returnValue = convertToLocalTime(value);
        } else if (type.equals(UUID.class)) {
            returnValue = convertToUuid(value);
        } else if (type.equals(Timescale.class)) {
            returnValue = convertToTimescale(value);
        } else if (type.equals(InetAddress.class)) {
            returnValue = convertToInetAddress(value);
        } else if (type.equals(InetSocketAddress.class)) {
            returnValue = convertToInetSocketAddress(value);
        } else if (type.equals(ByteSize.class)) {
            returnValue = convertToByteSize(value);
        } else {
            // Unsupported target types also yield null, so a null result alone does not tell a
            // null input from an unknown type.
            returnValue = null;
        }
        return returnValue;
    }

    private static Object convertToString(final Object value) {
        return value.toString();
    }

    private static Object convertToByte(final Object value) {
        // Values TypeUtils.isByte accepts are returned as is; anything else goes through its text,
        // so "100" gives 100, while "200" (over 127) or "1.0" raises NumberFormatException,
        // reported as a conversion error naming Byte.
        if (TypeUtils.isByte(value)) {
            return value;
        }
        try {
            return Byte.valueOf(value.toString());
        } catch (final NumberFormatException e) {
            final String message = IMessagesList.Messages.conversion_error_to_type_value__0__type__1(
                value.toString(), "Byte"
            );
            // The NumberFormatException is not attached as the cause; only the localized message
            // is carried.
            throw new TypeConversionException(message);
        }
    }

    private static Object convertToShort(final Object value) {
        // Same pattern as convertToByte with the Short range -32768..32767, e.g. "40000" fails.
        if (TypeUtils.isShort(value)) {
            return value;
        }
        try {
            return Short.valueOf(value.toString());
        } catch (final NumberFormatException e) {
            final String message = IMessagesList.Messages.conversion_error_to_type_value__0__type__1(
                value.toString(), "Short"
            );
            throw new TypeConversionException(message);
        }
    }

    private static Object convertToInteger(final Object value) {

        // Values TypeUtils.isByteShortIntegerLongBigInteger accepts are returned without being
        // narrowed to Integer; only other values are parsed, and "2147483648" fails because it
        // exceeds Integer.MAX_VALUE.
        if (TypeUtils.isByteShortIntegerLongBigInteger(value)) {
            return value;
        }
        try {
            return Integer.valueOf(value.toString());
        } catch (final NumberFormatException e) {
            final String message = IMessagesList.Messages.conversion_error_to_type_value__0__type__1(
                value.toString(), "Integer"
            );
            throw new TypeConversionException(message);
        }
    }

    private static Object convertToLong(final Object value) {
        // Long.valueOf takes an optional sign and decimal digits only: "-5" works, while "5L" or
        // "5.0" fail.
        if (TypeUtils.isLong(value)) {
            return value;
        }
        try {
            return Long.valueOf(value.toString());
        } catch (final NumberFormatException e) {
            final String message = IMessagesList.Messages.conversion_error_to_type_value__0__type__1(
                value.toString(), "Long"
            );
            throw new TypeConversionException(message);
        }
    }

    private static Object convertToBigInteger(final Object value) {
        // BigInteger parsing has no size limit, so "123456789012345678901234567890" converts,
        // while any decimal point or exponent fails.
        if (TypeUtils.isBigInteger(value)) {
            return value;
        }
        try {
            return new BigInteger(value.toString());
        } catch (final NumberFormatException e) {
            final String message = IMessagesList.Messages.conversion_error_to_type_value__0__type__1(
                value.toString(), "BigInteger"
            );
            throw new TypeConversionException(message);
        }
    }

    private static Object convertToFloat(final Object value) {
        // Float.valueOf accepts decimal and exponent text plus "NaN", "Infinity" and a trailing f
        // or d suffix, e.g. "1e3" gives 1000.0; text beyond the float range such as "1e50" becomes
        // Infinity rather than failing.
        if (TypeUtils.isFloat(value)) {
            return value;
        }
        try {
            return Float.valueOf(value.toString());
        } catch (final NumberFormatException e) {
            final String message = IMessagesList.Messages.conversion_error_to_type_value__0__type__1(
                value.toString(), "Float"
            );
            throw new TypeConversionException(message);
        }
    }

    private static Object convertToDouble(final Object value) {
        // Double.valueOf accepts the same forms as in convertToFloat at double precision, so "NaN"
        // converts and "1e400" gives Infinity.
        if (TypeUtils.isDouble(value)) {
            return value;
        }
        try {
            return Double.valueOf(value.toString());
        } catch (final NumberFormatException e) {
            final String message = IMessagesList.Messages.conversion_error_to_type_value__0__type__1(
                value.toString(), "Double"
            );
            throw new TypeConversionException(message);
        }
    }

    private static Object convertToBigDecimal(final Object value) {
        // new BigDecimal accepts an optional sign, digits, a point and an exponent, e.g. "1.5e2"
        // gives 1.5E+2 with scale -1, but rejects "NaN" and "Infinity".
        if (TypeUtils.isBigDecimal(value)) {
            return value;
        }
        try {
            return new BigDecimal(value.toString());
        } catch (final NumberFormatException e) {
            final String message = IMessagesList.Messages.conversion_error_to_type_value__0__type__1(
                value.toString(), "BigDecimal"
            );
            throw new TypeConversionException(message);
        }
    }

    private static Object convertToBoolean(final Object value) {
        if (TypeUtils.isBoolean(value)) {
            return value;
        }
        // Only the exact lowercase words pass. Boolean.parseBoolean alone would turn other text
        // such as "yes" into false and would read "TRUE" as true; here both are rejected.
        final boolean isBooleanText = value.toString().equals("true") || value.toString().equals("false");
        if (!isBooleanText) {
            final String message = IMessagesList.Messages.conversion_error_to_type_value__0__type__1(
                value.toString(), "Boolean"
            );
            throw new TypeConversionException(message);
        }
        return Boolean.parseBoolean(value.toString());
    }

    private static Object convertToEnum(final Object value, final Class<?> type) {
        // Both sides are upper-cased, so "red", "Red" and "RED" all match a constant whose
        // toString() is "RED". The first match in declaration order wins, and because toString()
        // is compared rather than name(), a constant that overrides toString() is matched by that
        // text.
        final Object[] enums = type.getEnumConstants();
        for (final Object enumValue : enums) {
            if (enumValue.toString().toUpperCase().equals(value.toString().toUpperCase())) {
                return enumValue;
            }
        }
        final String message = IMessagesList.Messages.conversion_error_to_type_value__0__type__1(
            value.toString(), "Enum"
        );
        // The message names only "Enum", not the enum class, and an enum type with no constants
        // always ends here.
        throw new TypeConversionException(message);
    }

    private static Object convertToDate(final Object value) {
        if (TypeUtils.isDate(value)) {
            return value;
        }

        // A new SimpleDateFormat is created per call because the class is not thread-safe. Parsing
        // is strict, so a month or day out of range fails, and DateFormat.parse ignores text after
        // a valid yyyy-MM-dd prefix. The result is midnight in the default time zone.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        // date is assigned only inside the try, and the catch always throws, so the returned value
        // is never this initial null.
        Date date = null;
        try {
            date = format.parse(value.toString());
        } catch (final ParseException e) {
            final String message = IMessagesList.Messages.conversion_error_to_type_value__0__type__1(
                value.toString(), "Date"
            );
            throw new TypeConversionException(message);
        }
        return date;
    }

    private static Object convertToCalendar(final Object value) {
        if (TypeUtils.isCalendar(value)) {
            return value;
        }
        // Parses exactly as convertToDate does, strict yyyy-MM-dd with a fresh formatter per call,
        // so a month of 13 fails.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        Date date = null;
        try {
            date = format.parse(value.toString());
        } catch (final ParseException e) {
            final String message = IMessagesList.Messages.conversion_error_to_type_value__0__type__1(
                value.toString(), "Calendar"
            );
            throw new TypeConversionException(message);
        }

        // Calendar.getInstance gives a calendar in the default time zone and locale; setTime makes
        // it hold the parsed midnight instant.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static Object convertToUuid(final Object value) {
        // UUID.fromString expects the dash-separated hexadecimal form; text without dashes throws
        // IllegalArgumentException, reported as a UUID conversion error.
        if (TypeUtils.isUuid(value)) {
            return value;
        }
        try {
            return UUID.fromString(value.toString());
        } catch (final IllegalArgumentException e) {
            final String message =
                IMessagesList.Messages.conversion_error_to_type_value__0__type__1(value.toString(), "UUID");
            throw new TypeConversionException(message);
        }
    }

    private static Object convertToLocalTime(final Object value) {
        // DEFAULT_FORMAT is a DateTimeFormatter, immutable and shareable across threads, unlike
        // the per-call SimpleDateFormat used for dates. Text such as "25:00" or "9" fails with
        // DateTimeParseException.
        if (TypeUtils.isLocalTime(value)) {
            return value;
        }

        try {
            return LocalTime.parse(value.toString(), DEFAULT_FORMAT);
        } catch (final DateTimeParseException e) {
            final String message =
                IMessagesList.Messages.conversion_error_to_type_value__0__type__1(value.toString(), "LocalTime");
            throw new TypeConversionException(message);
        }
    }


    private static Object convertToTimescale(final Object value) {
        // Only IllegalArgumentException from Timescale.fromString is translated; any other
        // exception it throws reaches the caller unchanged. canBeConvertedToTimescale depends on
        // this translation to answer false.
        if (TypeUtils.isTimescale(value)) {
            return value;
        }

        try {
            return Timescale.fromString(value.toString());
        } catch (final IllegalArgumentException e) {
            final String message =
                IMessagesList.Messages.conversion_error_to_type_value__0__type__1(value.toString(), "Timescale");
            throw new TypeConversionException(message);
        }
    }

    private static Object convertToByteSize(final Object value) {
        // As with Timescale, only IllegalArgumentException from ByteSize.fromString becomes a
        // TypeConversionException, which canBeConvertedToByteSize catches.
        if (TypeUtils.isByteSize(value)) {
            return value;
        }

        try {
            return ByteSize.fromString(value.toString());
        } catch (final IllegalArgumentException e) {
            final String message =
                IMessagesList.Messages.conversion_error_to_type_value__0__type__1(value.toString(), "ByteSize");
            throw new TypeConversionException(message);
        }
    }

    private static Object convertToInetAddress(final Object value) {
        // InetAddress.getByName returns a literal IP address without a lookup but resolves a host
        // name through the system resolver, so this call can block on DNS and fail with
        // UnknownHostException for an unknown name.
        if (TypeUtils.isIp(value)) {
            return value;
        }

        try {
            return InetAddress.getByName(value.toString());
        } catch (final UnknownHostException e) {
            final String message =
                IMessagesList.Messages.conversion_error_to_type_value__0__type__1(value.toString(), "InetAddress");
            throw new TypeConversionException(message);
        }
    }

    private static Object convertToInetSocketAddress(final Object value) {
        // Text input is checked in three stages: bracket shape, then port text and range, then
        // construction. Each failure throws a TypeConversionException with its own localized
        // reason.
        if (TypeUtils.isIpPort(value)) {
            return value;
        }
        final String val = value.toString();
        // A bracketed IPv6 host must close with ']' followed directly by ':'. "[::1]:8080" passes,
        // "[::1" fails for the missing bracket, and "[::1]" or "[::1]8080" fail with the colon
        // message.
        if (val.startsWith("[")) {
            final int closedBracketIndex = val.indexOf("]");
            if (closedBracketIndex == -1) {
                final String message =
                    IMessagesList.Messages.no_closed_square_bracket_in_ipv6_address(val, "ipPort");
                throw new TypeConversionException(message);
            }
            if (val.length() == closedBracketIndex + 1) {
                final String message =
                    IMessagesList.Messages.colon_shall_be_followed_by_ipv6_address(val, "ipPort");
                throw new TypeConversionException(message);
            } else if (val.charAt(closedBracketIndex + 1) != ':') {
                final String message =
                    IMessagesList.Messages.colon_shall_be_followed_by_ipv6_address(val, "ipPort");
                throw new TypeConversionException(message);
            }
        } else {
            // split without a limit drops trailing empty parts, so unbracketed text with three or
            // more parts is taken as bare IPv6. "::1:8080" gives four parts and is rejected, while
            // "host:8080" gives two.
            final boolean isIpv6NotEnclosedWithSquareBrackets = val.split(":").length > 2;
            if (isIpv6NotEnclosedWithSquareBrackets) {
                final String message =
                    IMessagesList.Messages.ipv6_address_shall_be_enclosed_with_square_brackets(val, "ipPort");
                throw new TypeConversionException(message);
            }
        }

        // The port follows the last colon, so for "[::1]:8080" the host part is "[::1]" with its
        // brackets kept. No colon, or a colon as the last character as in "host:", skips to the
        // generic error at the end.
        final int idx = val.lastIndexOf(':');
        String message =
            IMessagesList.Messages.conversion_error_to_type_value__0__type__1(val, "ipPort");
        if (idx != -1 && idx != val.length() - 1) {
            final String ip = val.substring(0, idx);
            final String port = val.substring(idx + 1);
            final int portInt;
            try {
                // Integer.parseInt accepts a leading '+' or '-', so "+80" is port 80, while "-1"
                // or "0" parse and then fail the 1..65535 range check.
                portInt = Integer.parseInt(port);
                if (portInt <= 0 || portInt > 0xFFFF) {
                    message = IMessagesList.Messages.port_is_not_in_range_1_65535(val, "ipPort");
                    // This exception is not a NumberFormatException, so it escapes the catch below
                    // with the range message intact.
                    throw new TypeConversionException(message);
                }
            } catch (final NumberFormatException e) {
                throw new TypeConversionException(message);
            }

            final boolean isAnyLocalAddress = InetAddressUtils.isIpWithWildcard(ip);
            try {
                // Other hosts become unresolved addresses, so no DNS lookup happens here. The
                // message of createUnresolved's IllegalArgumentException is passed on as is.
                return isAnyLocalAddress
                    ? new InetSocketAddress(portInt)
                    : InetSocketAddress.createUnresolved(ip, portInt);
            } catch (final IllegalArgumentException e) {
                throw new TypeConversionException(e.getMessage());
            }
        }
        throw new TypeConversionException(message);
    }

    /** Determines if value can be converted to specific type. */
    public static boolean canBeConverted(final Object value, final String type) {
        // A null value fits every schema type, and the default branch accepts unknown type names,
        // so only the listed names can yield false.
        if (value == null) {
            return true;
        }
        return switch (type) {
            case "string" -> canBeConvertedToString(value);
            case "integer" -> canBeConvertedToInteger(value);
            case "positiveInteger" -> canBeConvertedToPositiveInteger(value);
            case "nonNegativeInteger" -> canBeConvertedToNonNegativeInteger(value);
            case "double" -> canBeConvertedToDouble(value);
            case "boolean" -> canBeConvertedToBoolean(value);
            case "list" -> canBeConvertedToList(value);
            case "set" -> canBeConvertedToSet(value);
            case "map" -> canBeConvertedToMap(value);
            case "enum" -> canBeConvertedToEnum(value);
            case "date" -> canBeConvertedToDate(value);
            case "dateTime" -> canBeConvertedToDateTime(value);
            case "time" -> canBeConvertedToLocalTime(value);
            case "reference" -> canBeConvertedToReference(value);
            case "ip" -> canBeConvertedToIp(value);
            case "port" -> canBeConvertedToPort(value);
            case "ipPort" -> canBeConvertedToIpPort(value);
            case "uuid" -> canBeConvertedToUuid(value);
            case "duration" -> canBeConvertedToTimescale(value);
            case "byteSize" -> canBeConvertedToByteSize(value);
            default -> true;
        };
    }

    /** Determines if value can be converted to string. */
    public static boolean canBeConvertedToString(final Object obj) {
        // Depends only on the runtime class of the value, not on its content.
        return TypeUtils.isPrimitiveOrWrapperOrEnumOrString(obj.getClass());
    }

    /** Determines if value can be converted to integer. */
    public static boolean canBeConvertedToInteger(final Object obj) {
        try {
            // BigInteger has no range limit, so no int or long bound applies:
            // "99999999999999999999" is accepted, while "1.0" and "1e3" are not.
            new BigInteger(obj.toString());
            return true;
        } catch (final NumberFormatException e) {
            return false;
        }
    }

    /** Determines if value can be converted to positive integer. */
    public static boolean canBeConvertedToPositiveInteger(final Object obj) {
        try {
            final BigInteger value = new BigInteger(obj.toString());
            // Zero is excluded here, so "0" is false and "1" is true;
            // canBeConvertedToNonNegativeInteger below admits "0".
            return value.compareTo(BigInteger.ZERO) > 0;
        } catch (final NumberFormatException e) {
            return false;
        }
    }

    /** Determines if value can be converted to int with value >= 0. */
    public static boolean canBeConvertedToNonNegativeInteger(final Object obj) {
        try {
            final BigInteger value = new BigInteger(obj.toString());
            return value.compareTo(BigInteger.ZERO) >= 0;
        } catch (final NumberFormatException e) {
            return false;
        }
    }

    /** Determines if value can be converted to double. */
    public static boolean canBeConvertedToDouble(final Object obj) {
        try {
            // Checked with BigDecimal, so decimal and exponent text such as "1.5e3" passes, but
            // "NaN" and "Infinity" do not.
            new BigDecimal(obj.toString());
            return true;
        } catch (final NumberFormatException e) {
            return false;
        }
    }

    /** Determines if value can be converted to boolean. */
    public static boolean canBeConvertedToBoolean(final Object obj) {
        final String value = obj.toString();
        // Exact lowercase match, the same rule convertToBoolean applies.
        return value.equals("true") || value.equals("false");
    }

    /** Determines if value can be converted to list. */
    public static boolean canBeConvertedToList(final Object obj) {
        // This check and the set, map and enum checks below delegate entirely to TypeUtils and
        // never parse text.
        return TypeUtils.isList(obj);
    }

    /** Determines if value can be converted to set. */
    public static boolean canBeConvertedToSet(final Object obj) {
        return TypeUtils.isSet(obj);
    }

    /** Determines if value can be converted to map. */
    public static boolean canBeConvertedToMap(final Object obj) {
        return TypeUtils.isMap(obj);
    }

    /** Determines if value can be converted to enum. */
    public static boolean canBeConvertedToEnum(final Object obj) {
        return TypeUtils.isEnum(obj);
    }

    /** Determines if value can be converted to date. */
    public static boolean canBeConvertedToDate(final Object obj) {
        // Date and Calendar objects pass directly. Other values must match yyyy-MM-dd under the
        // same strict parsing as convertToDate, with a fresh formatter per call.
        if (TypeUtils.isDateOrCalendar(obj)) {
            return true;
        }
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            format.parse(obj.toString());
            return true;
        } catch (final ParseException e) {
            return false;
        }
    }

    /** Determines if value can be converted to dateTime. */
    public static boolean canBeConvertedToDateTime(final Object obj) {
        // No time-of-day part is checked; dateTime accepts exactly what date accepts.
        return canBeConvertedToDate(obj);
    }

    /** Determines if value can be converted to local time. */
    public static boolean canBeConvertedToLocalTime(final Object obj) {
        if (TypeUtils.isLocalTime(obj)) {
            return true;
        }
        try {
            // Uses LocalTime's default ISO parser, not DEFAULT_FORMAT, so hours and minutes need
            // two digits: "09:05" passes and "9:05" does not.
            LocalTime.parse(obj.toString());
            return true;
        } catch (final DateTimeParseException e) {
            return false;
        }
    }

    /** Determines if value can be converted to reference. */
    public static boolean canBeConvertedToReference(final Object obj) {
        // Always true: reference values are not checked here.
        return true;
    }

    /** Determines if value can be converted to an IP address or host name. */
    public static boolean canBeConvertedToIp(final Object obj) {
        // Values that are not strings and that TypeUtils.isIp does not accept are rejected.
        // Strings are only test-parsed by isIpAddressOrHostName and not converted to an
        // InetAddress.
        if (TypeUtils.isIp(obj)) {
            return true;
        }
        if (!TypeUtils.isString(obj)) {
            return false;
        }
        return InetAddressUtils.isIpAddressOrHostName(obj.toString());
    }

    public static boolean canBeConvertedToPort(final Object obj) {
        try {
            final BigInteger value = new BigInteger(obj.toString());
            // Port range 1..65535: "0" and "65536" are false. Parsing through BigInteger means a
            // huge number cannot overflow before the range test.
            return value.compareTo(BigInteger.ZERO) > 0 && value.compareTo(new BigInteger("65535")) <= 0;
        } catch (final NumberFormatException e) {
            return false;
        }
    }

    public static boolean canBeConvertedToTimescale(final Object obj) {
        if (TypeUtils.isTimescale(obj)) {
            return true;
        }
        try {
            // Reuses the converter and maps its TypeConversionException to false.
            convertToTimescale(obj);
            return true;
        } catch (final TypeConversionException e) {
            return false;
        }
    }

    public static boolean canBeConvertedToByteSize(final Object obj) {
        if (TypeUtils.isByteSize(obj)) {
            return true;
        }
        try {
            convertToByteSize(obj);
            return true;
        } catch (final TypeConversionException e) {
            return false;
        }
    }

    public static boolean canBeConvertedToUuid(final Object obj) {
        if (TypeUtils.isUuid(obj)) {
            return true;
        }
        try {
            // Same UUID.fromString parse as convertToUuid, with its IllegalArgumentException
            // mapped to false.
            UUID.fromString(obj.toString());
            return true;
        } catch (final IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean canBeConvertedToIpPort(final Object obj) {
        if (TypeUtils.isIpPort(obj)) {
            return true;
        }

        final String value = obj.toString();
        final int idx = value.lastIndexOf(":");
        // A trailing colon as in "host:" leaves nothing after it, and canBeConvertedToPort rejects
        // that. None of the bracket rules of convertToInetSocketAddress are applied in this check.
        if (idx == -1 || idx == value.length()) {
            return false;
        }

        final String ip = value.substring(0, idx);
        final String port = value.substring(idx + 1);
        // The text before the last colon goes to isIpAddressOrHostName and the rest to
        // canBeConvertedToPort, e.g. "localhost:8080" checks "localhost" and then "8080".
        if (!InetAddressUtils.isIpAddressOrHostName(ip)) {
            return false;
        }

        if (!canBeConvertedToPort(port)) {
            return false;
        }
        return true;
    }

    @Localizable
    interface IMessagesList {

        /**
         * Created once when the interface is initialized and shared by every conversion. Each
         * default text has {0} for the offending value and {1} for the type label passed in.
         */
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Conversion error to type, value: \"{0}\", type: \"{1}\".")
        String conversion_error_to_type_value__0__type__1(String value, String type);

        @DefaultString("Conversion error to type, reason: no closed square bracket "
            + "in IPv6 address, value: \"{0}\", type: \"{1}\".")
        String no_closed_square_bracket_in_ipv6_address(String address, String type);

        @DefaultString("Conversion error to type, reason: colon shall be followed "
            + "by IPv6 address, value: \"{0}\", type: \"{1}\".")
        String colon_shall_be_followed_by_ipv6_address(String address, String type);

        @DefaultString("Conversion error to type, reason: IPv6 address shall be enclosed "
            + "with square brackets, value: \"{0}\", type: \"{1}\".")
        String ipv6_address_shall_be_enclosed_with_square_brackets(String address, String type);

        @DefaultString("Conversion error to type, reason: port is not in range 1..65535, "
            + "value: \"{0}\", type: \"{1}\".")
        String port_is_not_in_range_1_65535(String address, String type);
    }

}
