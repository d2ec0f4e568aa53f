package com.e1c.chassis.config.schema.yaml.internal.utils;

/**
 * Thrown when a value cannot be converted to the requested type.
 */
public class TypeConversionException extends RuntimeException {

    /**
     * Unchecked, so callers of convert need not declare it. It carries only a message, with no
     * cause.
     */
    public TypeConversionException(final String message) {
        super(message);
    }
}
