// Stand-in for the maker's module com.e1c.chassis.config.schema.
package com.e1c.chassis.config.schema;

/**
 * Identifies an element of a document. Its {@code toString()} is the element's path.
 */
public interface IDocumentElementIdentifier
{
}
