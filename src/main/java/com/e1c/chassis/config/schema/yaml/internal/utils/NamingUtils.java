package com.e1c.chassis.config.schema.yaml.internal.utils;

/**
 * Converts between schema names, written in kebab case such as "max-size", and Java names, written
 * in camel case such as "maxSize". A name already in the target style is returned unchanged.
 */
public final class NamingUtils {

    private NamingUtils() {
    }

    /**
     * @return the name with each "-" dropped and the letter after it upper-cased
     */
    public static String getJavaNameBySchemaName(final String schemaName) {
        final StringBuilder result = new StringBuilder();
        boolean upper = false;
        for (final char c : schemaName.toCharArray()) {
            if (c == '-') {
                upper = true;
            } else {
                result.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return result.toString();
    }

    /**
     * @return the name with each upper-case letter after the first character written as "-" and
     *         the letter in lower case
     */
    public static String getSchemaNameByJavaName(final String javaName) {
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < javaName.length(); i++) {
            final char c = javaName.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                result.append('-').append(Character.toLowerCase(c));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
