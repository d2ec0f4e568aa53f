package com.e1c.chassis.config.schema.yaml.internal.utils;

import com.e1c.chassis.gears.base.GearsStrings;

/**
 * Utilities for working with exceptions.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * Extracts message from any of Exceptions.
     *
     * @param e the exception, cannot be null
     * @return the first non-empty message in the cause chain, or the innermost message if there is none
     */
    public static String extractMessage(final Throwable e) {
        // Walks the cause chain until it finds a non-empty message. If every message is empty, it
        // returns the innermost one, which may be null or empty.
        String msg = e.getMessage();
        Throwable throwable = e;
        while (GearsStrings.isNullOrEmpty(msg) && throwable.getCause() != null) {
            throwable = throwable.getCause();
            msg = throwable.getMessage();
        }
        return msg;
    }
}
