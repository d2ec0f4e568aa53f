/*
 * Wraps one entry of a YAML schema and answers type questions about it. An entry is either a
 * property whose string value names a type, or a group with keys such as "type", "elementType",
 * "keyType" and "valueType". Named custom types are resolved through the YamlSchemaImpl, and an
 * entry named "default" takes its types from its parent group.
 */
package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeUtils;

/**
 * <p>
 * 	    Represents a {@link ISchemaElement} from YAML schema. Contains {@link #schemaElementDescription} from {@link #schema}.
 * Provides methods to get {@link ISchemaElement} information.
 * </p>
 * 
 *
 */
public class YamlSchemaElement implements ISchemaElement {
	
	private final IConfigurable schemaElementDescription;

	private final YamlSchemaImpl schema;
	
	public YamlSchemaElement(IConfigurable configurable, YamlSchemaImpl schema) {
		// Both arguments are required, so the getters can dereference these fields without checks.
		if (configurable == null) {
			throw new IllegalArgumentException("configurable must not be null");
		}
		if (schema == null) {
			throw new IllegalArgumentException("schema must not be null");
		}
		this.schemaElementDescription = configurable;
		this.schema = schema;
	}
	
	/**
	 * Getter
	 * 
	 * <p>
	 *     Represents a element from YAML schema
	 * </p>
	 * 
	 * @return not <code>null</code>
	 */
	@Nonnull
	public IConfigurable getSchemaElementDescription() {
		return schemaElementDescription;
	}
	
	@Override
	public String getName() {
		return this.schemaElementDescription.getName();
	}

	@Override
	public String getType() {		
		// An entry named "default" describes a default value, so its type is the "type" of the
		// group that contains it.
		if ("default".equals(this.schemaElementDescription.getName())) {
			return this.schemaElementDescription.getParent().asPropertyGroup().getStringProperty("type");
		}
		if (this.schemaElementDescription.isProperty()) {
			String type = this.schemaElementDescription.asProperty().getStringValue();
			// Built-in type names are returned as they are; any other name is passed to the
			// schema's getOriginalType.
			if (YamlSchemaConstants.isEmbeddedType(type)) {
				return type;
			}
			return schema.getOriginalType(type);
		}
		return this.schemaElementDescription.asPropertyGroup().getStringProperty("type");
	}

	@Override
	@Nullable
	public String getListElementType() {
		return getCollectionElementType();
	}
	
	@Override
	@Nullable
	public String getSetElementType() {
		return getCollectionElementType();
	}

	@Override
	public String getMapKeyType() {
		// In the short property form, the value names a custom type whose merged definition holds
		// "keyType".
		if (TypeUtils.isProperty(schemaElementDescription.getClass())) {
			Property prop = schemaElementDescription.asProperty();
			String type = prop.getStringValue();
			PropertyGroup customType = schema.getMergedCustomType(type);
			return customType.getStringProperty("keyType");
		}

		// In the group form, "keyType" may be either a plain type name or a nested group with its
		// own "type".
		IConfigurable keyTypeConfigurable = this.schemaElementDescription.asPropertyGroup()
				.getConfigurable("keyType");
		if (keyTypeConfigurable.isProperty()) {
			return keyTypeConfigurable.asProperty().getStringValue();
		}

		return keyTypeConfigurable.asPropertyGroup().getStringProperty("type");
	}

	@Override
	public String getMapValueType() {
		// This follows the same two forms as getMapKeyType, reading "valueType" instead.
		if (TypeUtils.isProperty(schemaElementDescription.getClass())) {
			Property prop = schemaElementDescription.asProperty();
			String type = prop.getStringValue();
			PropertyGroup customType = schema.getMergedCustomType(type);
			return customType.getStringProperty("valueType");
		}

		IConfigurable valueTypeConfigurable = this.schemaElementDescription.asPropertyGroup()
				.getConfigurable("valueType");
		if (valueTypeConfigurable.isProperty()) {
			return valueTypeConfigurable.asProperty().getStringValue();
		}

		return valueTypeConfigurable.asPropertyGroup().getStringProperty("type");
	}
	
	@Nullable
	protected String getCollectionElementType() {		
		// Lists and sets share this lookup, so both report the same "elementType".
		if (this.schemaElementDescription.isProperty( )) {
			String type = this.schemaElementDescription.asProperty().getStringValue();
			if ("default".equals(this.schemaElementDescription.getName())) {
				return this.schemaElementDescription.getParent().asPropertyGroup().getStringProperty("elementType");
			}
			PropertyGroup customType = this.schema.getCustomType(type);			
			// If the named custom type is not found, the result is null rather than an exception.
			return customType == null ? null : customType.getStringProperty("elementType");
		}
		return this.schemaElementDescription.asPropertyGroup().getStringProperty("elementType");			
	}
	
}
