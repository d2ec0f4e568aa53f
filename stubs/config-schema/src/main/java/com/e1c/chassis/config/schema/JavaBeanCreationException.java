// Stand-in for the maker's module com.e1c.chassis.config.schema.
package com.e1c.chassis.config.schema;

/**
 * A config bean cannot be created.
 */
public class JavaBeanCreationException extends TypedConfigException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     */
    public JavaBeanCreationException(final String message)
    {
        super(message);
    }

    /**
     * @param message the message
     * @param cause the cause
     */
    public JavaBeanCreationException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
