package com.e1c.chassis.config.schema.yaml.internal.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.function.Function;

/**
 * Reads schema and config values, given as values of their own type or as text, as values of
 * the type asked for. A {@code null} value gives {@code null}; a value that cannot be read gives
 * {@code null} too, or a {@link TypeConversionException} when {@code throwOnError} is set.
 */
public final class TypeValueUtils {

    private TypeValueUtils() {
    }

    /**
     * Only the text "true" or "false" is read as a boolean.
     */
    public static Boolean getBoolean(final Object value, final boolean throwOnError) {
        return convert(value, throwOnError, Boolean.class, text -> {
            if (!text.equals("true") && !text.equals("false")) {
                throw new IllegalArgumentException(text);
            }
            return Boolean.valueOf(text);
        });
    }

    public static Long getLong(final Object value, final boolean throwOnError) {
        return convert(value, throwOnError, Long.class, Long::valueOf);
    }

    public static Integer getInteger(final Object value, final boolean throwOnError) {
        return convert(value, throwOnError, Integer.class, Integer::valueOf);
    }

    public static BigDecimal getBigDecimal(final Object value, final boolean throwOnError) {
        return convert(value, throwOnError, BigDecimal.class, BigDecimal::new);
    }

    public static BigInteger getBigInteger(final Object value, final boolean throwOnError) {
        return convert(value, throwOnError, BigInteger.class, BigInteger::new);
    }

    public static String getString(final Object value) {
        return value == null ? null : value.toString();
    }

    private static <T> T convert(final Object value, final boolean throwOnError, final Class<T> type,
            final Function<String, T> parser) {
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        try {
            return parser.apply(value.toString());
        } catch (final IllegalArgumentException e) {
            if (throwOnError) {
                throw new TypeConversionException(TypeConverter.IMessagesList.Messages.conversion_error_to_type_value__0__type__1(
                        value.toString(), type.getSimpleName()));
            }
            return null;
        }
    }
}
