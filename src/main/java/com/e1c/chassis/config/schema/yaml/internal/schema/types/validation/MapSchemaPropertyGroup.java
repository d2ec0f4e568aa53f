/*
 * Validates a schema entry of type map. It requires a keyType and a valueType, and reads each
 * either as a plain string or as the "type" field of a nested group. A type is accepted when it is
 * an embedded type or the name of a child in the custom types group. It also checks that minSize
 * does not exceed maxSize, and that each scalar entry of a default group converts to the key and
 * value types. Each problem is reported through addError against the node that caused it.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.yaml.internal.IConfigurable;
import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeConverter;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.List;

public class MapSchemaPropertyGroup extends AbstractSchemaPropertyGroup {
	/**
	 * Named custom type definitions. A key or value type that is not embedded must appear here as
	 * a child group, or it is reported as unknown.
	 */
	private PropertyGroup customTypes;
	
	/**
	 * Localized error texts. In each default text, the placeholders {0}, {1} and {2} take the
	 * method's arguments in parameter order.
	 */
	@Localizable
	interface IMessagesList {
		
		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);
		
		@DefaultString("Conflicted integer \"minSize\"/\"maxSize\" restrictions: minSize higher than maxSize, name: \"{0}\", minSize: \"{1}\", maxSize: \"{2}\".")
		String minsize_higher_than_maxsize_minsize__0__maxsize__1(String name, String minSize, String maxSize);
		
		@DefaultString("No \"keyType\" specified for map, name: \"{0}\".")
		String no_key_specified_for_map_name__0(String name);
		
		@DefaultString("No \"valueType\" specified for map, name: \"{0}\".")
		String no_value_specified_for_map_name__0(String name);

		@DefaultString("Size of default lower than minSize, name: \"{0}\", minSize: \"{1}\", size: \"{2}\".")
		String size_of_default_lower_than_minsize_name__0__minsize__1__size__2(String name, String minSize, String size);
		
		@DefaultString("Size of default higher than maxSize, name: \"{0}\", maxSize: \"{1}\", size: \"{2}\".")
		String size_of_default_higher_than_maxsize_name__0__maxsize__1__size__2(String name, String maxSize, String size);

		@DefaultString("Not specify type for map key, name: \"{0}\".")
		String not_specify_type_for_map_key_name__0(String name);
		
		@DefaultString("Not specify type for map value, name: \"{0}\".")
		String not_specify_type_for_map_value_name__0(String name);
		
		@DefaultString("Unknown value type for map, name: \"{0}\", type: \"{1}\".")
		String unknown_value_type_for_map_name__0__type__1(String name, String type);
		
		@DefaultString("Unknown key type for map, name: \"{0}\", type: \"{1}\".")
		String unknown_key_type_for_map_name__0__type__1(String name, String type);
		
		@DefaultString("Incorrect key in map default, name: \"{0}\", type: \"{1}\", value: \"{2}\".")
		String incorrect_key_in_map_default_name__0__type__1__value__2(String name, String type, String value);
		
		@DefaultString("Incorrect value in map default, name: \"{0}\", type: \"{1}\", value: \"{2}\".")
		String incorrect_value_in_map_default_name__0__type__1__value__2(String name, String type, String value);
	}
	
	/**
	 * Keeps the custom type definitions for the lookups in validateKeyType and validateValueType;
	 * the group and the schema go to the base class.
	 */
	public MapSchemaPropertyGroup(PropertyGroup propertyGroup, PropertyGroup customTypes, YamlSchemaImpl schema) {
		super(propertyGroup, schema);
		
		this.customTypes = customTypes;
	}
	
	@Override
	protected void validatePropertyRestrictionTypes() {
		super.validatePropertyRestrictionTypes();
		
		validateKeyType();
		validateValueType();
	}
	
	/**
	 * Resolves the declared key type and checks that it is known. Example: a keyType group {type:
	 * Foo} yields "Foo"; if Foo is not embedded and custom types has no child Foo, the unknown-key
	 * error is attached to the keyType node.
	 */
	protected void validateKeyType() {
		IConfigurable keyConfigurable = this.propertyGroup.getConfigurable("keyType");
		// Without keyType there is nothing to resolve, so the error goes on the map group itself
		// and the lookup is skipped.
		if (keyConfigurable == null) {
			String message = IMessagesList.Messages.not_specify_type_for_map_key_name__0(this.propertyGroup.getName());
			addError(message, this.propertyGroup);
			return;
		}
		String type;
		// keyType may be a scalar naming the type directly, or a group whose "type" property names
		// it.
		if (keyConfigurable.isProperty()) {
			type = keyConfigurable.asProperty().getStringValue();
		} else {
			PropertyGroup keyTypePropertyGroup = keyConfigurable.asPropertyGroup();
			type = keyTypePropertyGroup.getStringProperty("type");
		}
		
		// Embedded types need no definition, so the custom type lookup is skipped.
		if (YamlSchemaConstants.isEmbeddedType(type)) {
			return;
		}
		
		PropertyGroup customType = this.customTypes.getPropertyGroup(type);
		if (customType == null) {
			String message = IMessagesList.Messages.unknown_key_type_for_map_name__0__type__1(this.propertyGroup.getName(), type);
			addError(message, keyConfigurable);
		}
	}
	
	/**
	 * Applies the same resolution as validateKeyType to valueType, reporting with the value
	 * messages.
	 */
	protected void validateValueType() {
		IConfigurable valueConfigurable = this.propertyGroup.getConfigurable("valueType");
		if (valueConfigurable == null) {
			String message = IMessagesList.Messages.not_specify_type_for_map_value_name__0(this.propertyGroup.getName());
			addError(message, this.propertyGroup);
			return;
		}
		
		String type;
		if (valueConfigurable.isProperty()) {
			type = valueConfigurable.asProperty().getStringValue();
		} else {
			PropertyGroup valueTypePropertyGroup = valueConfigurable.asPropertyGroup();
			type = valueTypePropertyGroup.getStringProperty("type");
		}
		
		if (YamlSchemaConstants.isEmbeddedType(type)) {
			return;
		}
		
		PropertyGroup customType = this.customTypes.getPropertyGroup(type);
		if (customType == null) {
			String message = IMessagesList.Messages.unknown_value_type_for_map_name__0__type__1(this.propertyGroup.getName(), type);
			addError(message, valueConfigurable);
		}
	}

	/**
	 * Compares the size bounds only when both are present. Example: minSize 5 and maxSize 3 give 5
	 * > 3 and one error on the group; minSize 3 and maxSize 3 pass.
	 */
	@Override
	protected void validateConsistency() {
		Long minSize = getLongProperty("minSize");
		Long maxSize = getLongProperty("maxSize");
		
		if (minSize != null && maxSize != null && minSize > maxSize) {
			String message = IMessagesList.Messages.minsize_higher_than_maxsize_minsize__0__maxsize__1(this.propertyGroup.getName(), minSize.toString(), maxSize.toString());
			addError(message, this.propertyGroup);
		}
	}
	
	/**
	 * Ignores both parameters and only reports a missing keyType or valueType on the map group.
	 * The two checks are independent, so a map lacking both gets two errors.
	 */
	@Override
	protected void validateAllowableRestrictions(String type, List<String> allowableRestrictions) {
		IConfigurable key = this.propertyGroup.getConfigurable("keyType");
		if (key == null) {
			String message = IMessagesList.Messages.no_key_specified_for_map_name__0(this.propertyGroup.getName());
			addError(message, this.propertyGroup);
		}
		
		IConfigurable value = this.propertyGroup.getConfigurable("valueType");
		if (value == null) {
			String message = IMessagesList.Messages.no_value_specified_for_map_name__0(this.propertyGroup.getName());
			addError(message, this.propertyGroup);
		}
	}
	
	@Override
	protected String getType() {
		return "map";
	}
	
	@Override
	protected List<String> getAllowableRestrictionNames() {
		return YamlSchemaConstants.MAP_RESTRICTIONS;
	}
	
	/**
	 * Left empty because a map default is a group of entries, and those entries are checked in
	 * validateCustomConfigurables.
	 */
	@Override
	protected void validateDefault(Property property) {
	}
	
	/**
	 * Adds default, keyType and valueType to whatever the base class already selects for custom
	 * handling.
	 */
	@Override
	protected boolean needCustomValidation(IConfigurable configurable) {
		return super.needCustomValidation(configurable)
				|| configurable.getName().equals("default")
				|| configurable.getName().equals("keyType")
				|| configurable.getName().equals("valueType");
	}
	
	/**
	 * The name of each scalar default entry must convert to keyType and its value to valueType.
	 * Each failure is reported separately on that entry, so one entry can yield two errors.
	 */
	@Override
	protected void validateCustomConfigurables() {
		PropertyGroup defaultGroup = propertyGroup.getPropertyGroup("default");
		// With no default group, or with keyType or valueType not readable as a string property,
		// there is nothing to convert against, so no entry is checked.
		if (defaultGroup == null) {
			return;
		}
		
		String keyType = propertyGroup.getStringProperty("keyType");
		if (keyType == null) {
			return;
		}
		String valueType = propertyGroup.getStringProperty("valueType");
		if (valueType == null) {
			return;
		}
		
		for (IConfigurable configurable : defaultGroup.getChildren()) {
			// Nested groups inside the default are skipped, since only scalar entries have a value
			// to convert.
			if (!configurable.isProperty()) continue;
			Property property = configurable.asProperty();
			if (!TypeConverter.canBeConverted(property.getName(), keyType)) {
				String message = IMessagesList.Messages.incorrect_key_in_map_default_name__0__type__1__value__2(propertyGroup.getName(), keyType, property.getName());
				addError(message, configurable);
			}
			if (!TypeConverter.canBeConverted(property.getValue(), valueType)) {
				String message = IMessagesList.Messages.incorrect_value_in_map_default_name__0__type__1__value__2(propertyGroup.getName(), valueType, property.getStringValue());
				addError(message, configurable);
			}
		}
	}
}
