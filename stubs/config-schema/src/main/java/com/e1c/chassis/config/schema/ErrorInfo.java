// Stand-in for the maker's module com.e1c.chassis.config.schema.
package com.e1c.chassis.config.schema;

/**
 * An error found in a document.
 */
public class ErrorInfo
{
    /**
     * The element the error concerns, {@code null} if unknown.
     */
    protected IDocumentElementIdentifier id;

    private final String message;

    /**
     * @param message the error text
     */
    public ErrorInfo(final String message)
    {
        this.message = message;
    }

    /**
     * @return the error text
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * @return the element the error concerns, {@code null} if unknown
     */
    public IDocumentElementIdentifier getId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return id == null ? message : message + " (" + id + ")";
    }
}
