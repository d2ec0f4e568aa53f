// Stand-in for the maker's module com.e1c.chassis.config.schema.
package com.e1c.chassis.config.schema;

import java.util.List;

/**
 * A failure of a schema or config operation. One built with an error list reports each error on
 * its own line after the heading.
 */
public class TypedConfigException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final List<? extends ErrorInfo> errors;

    /**
     * @param message the message
     */
    public TypedConfigException(final String message)
    {
        this(message, List.of());
    }

    /**
     * @param cause the cause
     */
    public TypedConfigException(final Throwable cause)
    {
        super(cause);
        this.errors = List.of();
    }

    /**
     * @param message the message
     * @param cause the cause
     */
    public TypedConfigException(final String message, final Throwable cause)
    {
        super(message, cause);
        this.errors = List.of();
    }

    /**
     * @param heading the heading of the error list
     * @param errors the errors, not {@code null}
     */
    protected TypedConfigException(final String heading, final List<? extends ErrorInfo> errors)
    {
        super(heading);
        this.errors = List.copyOf(errors);
    }

    /**
     * @return the errors, empty if the exception has none
     */
    public List<? extends ErrorInfo> getErrors()
    {
        return errors;
    }

    @Override
    public String getMessage()
    {
        final StringBuilder builder = new StringBuilder(String.valueOf(super.getMessage()));
        for (final ErrorInfo error : errors)
        {
            builder.append(System.lineSeparator()).append(error);
        }
        return builder.toString();
    }
}
