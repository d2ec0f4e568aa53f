/*
 * Exposes a schema element's name and type, plus element types for lists and sets and key and
 * value types for maps.
 */
package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.annotations.Nullable;

public interface ISchemaElement
{
	String getName();

	String getType();

	@Nullable
	String getListElementType();
	
	@Nullable
	String getSetElementType();
	
	String getMapKeyType();
	
	String getMapValueType();
}
