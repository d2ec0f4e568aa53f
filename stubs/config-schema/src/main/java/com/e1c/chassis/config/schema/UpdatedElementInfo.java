// Stand-in for the maker's module com.e1c.chassis.config.schema.
package com.e1c.chassis.config.schema;

/**
 * An element added to a config while its defaults were filled in.
 */
public class UpdatedElementInfo
{
    private final IDocumentElementIdentifier id;
    private final String name;

    /**
     * @param id the parent of the added element
     * @param name the name of the added element
     */
    public UpdatedElementInfo(final IDocumentElementIdentifier id, final String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * @return the parent of the added element
     */
    public IDocumentElementIdentifier getId()
    {
        return id;
    }

    /**
     * @return the name of the added element
     */
    public String getName()
    {
        return name;
    }
}
