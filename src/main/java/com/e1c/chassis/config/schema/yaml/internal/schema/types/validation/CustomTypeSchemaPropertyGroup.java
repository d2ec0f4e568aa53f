/*
 * Validates one custom type declaration of a YAML schema and collects each problem it finds as a
 * YamlConfigItemInfo in errors, the list validate returns. validate first checks the type's own
 * element names and attribute field names. It then resolves the chain of base types through the
 * schema, root first. A type with no resolved base is checked on its own, with nested attributes
 * handed to validators from SchemaPropertyGroupExtractor. A chain that contains an embedded type
 * has the ancestors' properties appended to a local copy, which is then validated as one group.
 * Any other chain must have a single discriminatorProperty on the root, a non-empty and unique
 * discriminator value, and attributes that agree with same-named ones in the ancestors.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.yaml.internal.IConfigurable;
import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.YamlConfigItemInfo;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Схема для кастомного типа.
 */
public class CustomTypeSchemaPropertyGroup {

	/**
	 * Shared sink for every check in this class; validate returns this same list, and the checks
	 * append to it either directly or through addError.
	 */
	protected List<YamlConfigItemInfo> errors = new ArrayList<>();
	
	/**
	 * Working copy of the declared type; the structure check reads it, and the embedded-hierarchy
	 * path appends ancestor properties to it.
	 */
	private PropertyGroup propertyGroup;
	
	/**
	 * Not read here; it is only passed on to SchemaPropertyGroupExtractor.extract for the nested
	 * validators.
	 */
	private PropertyGroup customTypes;
	
	/**
	 * Resolves type names both to raw declarations through getCustomType and to merged ones
	 * through getMergedCustomType.
	 */
	private YamlSchemaImpl schema;
	
	/**
	 * The attributes group is taken from the argument, not from the copy; when the type declares
	 * none, a newly made group named attributes is used instead of null, so the attribute loops
	 * need no null check.
	 */
	private PropertyGroup attributes;
	
	public CustomTypeSchemaPropertyGroup(
			PropertyGroup propertyGroup, 
			PropertyGroup customTypes, 
			YamlSchemaImpl schema) {
		
		// Later, children from base types are appended to this group in
		// validateEmbeddedTypeInHierarchy, so the group is taken through copy() rather than kept
		// as passed.
		this.propertyGroup = propertyGroup.copy().asPropertyGroup();
		this.customTypes = customTypes;
		this.schema = schema;
		PropertyGroup attrs = propertyGroup.getPropertyGroup("attributes");
		this.attributes = attrs == null ? new PropertyGroup("attributes", propertyGroup) : attrs;
	}

	/**
	 * The structure and field-name checks run first, on the type as declared, so children appended
	 * later on the embedded path are never checked against isCustomTypeChild.
	 */
	public List<YamlConfigItemInfo> validate() {
		
		validateCustomTypeStructure();
		validateCustomTypeFields();
		
		// Empty when the type declares type itself, has no base, or its first base does not
		// resolve; such a type is validated alone.
		List<String> bases = getBases(true);
		if(bases.size() == 0) {
			validateBaseType();
		} else {
			// Appending the type's own name gives the full chain with the root first and self
			// last; e.g. C with base B, B with base A and A with type string yields [string, A, B,
			// C].
			bases.add(propertyGroup.getName());
			
			List<PropertyGroup> mergedCustomTypes = new ArrayList<>();
			List<PropertyGroup> allCustomTypes = new ArrayList<>();
			// Names the schema does not resolve are skipped, so either list may be shorter than
			// bases, and index 0 holds the first name that resolved.
			for(String base : bases) {
				PropertyGroup mergedCustomType = schema.getMergedCustomType(base); 
				if(mergedCustomType != null) {
					mergedCustomTypes.add(mergedCustomType);
				}
				
				PropertyGroup customType = schema.getCustomType(base);
				if(customType != null) {
					allCustomTypes.add(customType);
				}
			}
			
			// If any name in the chain passes isEmbeddedType, the type is validated as one
			// extended group; otherwise the discriminator rules apply.
			String embeddedBaseType = getEmbeddedBaseType(bases);
			
			if(embeddedBaseType != null) {
				validateEmbeddedTypeInHierarchy(mergedCustomTypes);
			} else {
				// The two discriminator checks read the raw declarations from getCustomType, while
				// the attribute comparison reads the merged ones from getMergedCustomType.
				validateOneDiscriminatorProperty(allCustomTypes);
				validateNotNullUniqueDiscriminatorPropertyValue(allCustomTypes);
				validateCustomNonEmbeddedTypeInHierarchy(mergedCustomTypes);
			}
		}
		return errors;
	}
	
	/**
	 * Each direct child whose name YamlSchemaConstants.isCustomTypeChild rejects gives one error.
	 */
	private void validateCustomTypeStructure() {
		for(IConfigurable configurable : propertyGroup.getChildren()) {
			if(!YamlSchemaConstants.isCustomTypeChild(configurable.getName())) {
				
				String message = 
						IMessagesList.Messages.unknownElementInCustomType(
								configurable.getName(), propertyGroup.getName());
				YamlConfigItemInfo info = new YamlConfigItemInfo(message, configurable);
				addError(message, info);
			}
		}
	}
	
	/**
	 * Only attributes written as groups are checked; a shorthand attribute such as name: string is
	 * a plain property and has no fields to check.
	 */
	private void validateCustomTypeFields() {
		for(IConfigurable schemaCustomTypeConfigurable : attributes.getChildren()) {
			if (schemaCustomTypeConfigurable.isProperty()) {
				continue;
			}
			
			for(IConfigurable attrConfigurable : schemaCustomTypeConfigurable.asPropertyGroup().getChildren()) {
				if(!YamlSchemaConstants.isCustomTypeField(attrConfigurable.getName())) {
					
					String message = 
							IMessagesList.Messages.unknown_field_in_custom_type_name__0__customtype__1(
									attrConfigurable.getName(), propertyGroup.getName());
					YamlConfigItemInfo info = new YamlConfigItemInfo(message, attrConfigurable);
					addError(message, info);
				}
			}
		}
	}
	
	/**
	 * Runs only when the first entry, the root of the raw chain, names a discriminatorProperty.
	 * The current type must then give that attribute a non-null, non-empty value, and that value
	 * must differ from the ones the other entries give it.
	 */
	private void validateNotNullUniqueDiscriminatorPropertyValue(List<PropertyGroup> bases) {
		if (bases.size() == 0 || 
				bases.get(0).getStringProperty("discriminatorProperty") == null) {
			return;
		}
		
		String discriminatorPropertyName = bases.get(0).getStringProperty("discriminatorProperty");
		Property currentDiscriminatorProperty = attributes.getProperty(discriminatorPropertyName);
		
		// A missing, null or empty value each give the same error, reported on the type, and the
		// check stops there because there is nothing to compare.
		if (currentDiscriminatorProperty == null || 
				currentDiscriminatorProperty.getValue() == null || 
				currentDiscriminatorProperty.getValue().toString().equals("")) {
			String message = IMessagesList.Messages.empty_value_for_discriminator_property_type__0(propertyGroup.getName());
			addError(message, new YamlConfigItemInfo(message, propertyGroup));
			
			return;
		}
		
		List<String> discriminatorValues = new ArrayList<>();
		// Stops before the last entry, which validate places last as the type's own declaration
		// when the schema resolves it.
		for(int i = 0; i < bases.size() - 1; i++) {
			PropertyGroup customType = bases.get(i);
			PropertyGroup customAttributes = customType.getPropertyGroup("attributes");
			if (customAttributes != null) {
				String discriminatorValue = customAttributes.getStringProperty(discriminatorPropertyName);
				if (discriminatorValue != null) {
					discriminatorValues.add(discriminatorValue);
				}
			}
		}
		
		String currentDiscriminatorPropertyValue = currentDiscriminatorProperty.getStringValue();
		// Example: with discriminatorProperty kind and values a in A, b in B and a in C, the check
		// for C finds a in the list and reports a duplicate.
		if (discriminatorValues.contains(currentDiscriminatorPropertyValue)) {
			String message = 
					IMessagesList.Messages.duplicated_discriminator_property_values_type__0__value__1(
							propertyGroup.getName(), currentDiscriminatorPropertyValue);
			errors.add(new YamlConfigItemInfo(message, currentDiscriminatorProperty));
		}
	}
	
	/**
	 * Walks the base links upward through schema.getCustomType. When merged is false, an
	 * unresolved base is reported against the previously resolved declaration (null on the first
	 * step) and ends the walk; when merged is true, it just ends the walk. The topmost resolved
	 * declaration's own type, if set, is added as the outermost name.
	 */
	private List<String> getBases(boolean merged) {
		List<String> bases = new ArrayList<>();
		
		// A type that declares type directly has no hierarchy, even if it also names a base.
		String type = propertyGroup.getStringProperty("type");
		if(type != null) {
			return bases;
		}
		
		String base = propertyGroup.getStringProperty("base");
		if(base == null) {
			return bases;
		}
		PropertyGroup basePropertyGroup = null;
		while (base != null) {			
			PropertyGroup prevPropertyGroup = basePropertyGroup;
			basePropertyGroup = schema.getCustomType(base);
			if(basePropertyGroup == null && !merged) {
				String message = IMessagesList.Messages.not_found_type_declaration__type__0(base);
				YamlConfigItemInfo info = new YamlConfigItemInfo(message, prevPropertyGroup, null, "base", base);
				errors.add(info);
				break;
			}
			if (basePropertyGroup !=null) {
				bases.add(basePropertyGroup.getName());
			}
			base = basePropertyGroup == null ? null : basePropertyGroup.getStringProperty("base");
		}
		
		if(basePropertyGroup != null) {
			String rootType = basePropertyGroup.getStringProperty("type");
			if(rootType != null) {
				bases.add(rootType);
			}
		}
		
		// Names were gathered from child to root; reversing puts the root first, which
		// getEmbeddedBaseType and the index-0 discriminator checks rely on.
		Collections.reverse(bases);
		return bases;
	}
	
	/**
	 * Runs for a type outside any hierarchy. With its own type, the whole declaration goes to the
	 * extractor's validator. Otherwise, the merged type's discriminatorProperty, if set, must name
	 * an attribute, nested attribute groups get their own validators, and each shorthand attribute
	 * value must be an embedded type or a known merged custom type.
	 */
	private void validateBaseType() {		
		String type = propertyGroup.getStringProperty("type");
		
		if(type != null) {
			AbstractSchemaPropertyGroup child = SchemaPropertyGroupExtractor.extract(propertyGroup, customTypes, schema);
			if(child != null) {
				errors.addAll(child.validate());
			}
			return;
		}
		
		PropertyGroup mergedCustomType = schema.getMergedCustomType(propertyGroup.getName());
		
		if(mergedCustomType != null) {
			Property discriminatorProperty = 
					mergedCustomType.getProperty("discriminatorProperty");
			
			if(discriminatorProperty != null) {
				validateDiscriminatorPropertyExist(discriminatorProperty);
			}
		}
		
		for(IConfigurable configurable : attributes.getChildren()) {
			if(configurable.isPropertyGroup()) {
				AbstractSchemaPropertyGroup child = 
						SchemaPropertyGroupExtractor.extract(configurable.asPropertyGroup(), customTypes, schema);
				if(child != null) {
					errors.addAll(child.validate());
				}
			} else {
				Property property = configurable.asProperty();
				// A discriminatorProperty entry inside attributes is checked as a reference to
				// another attribute, not as a type name.
				if(property.getName().equals("discriminatorProperty")) {
					validateDiscriminatorPropertyExist(property);
					continue;
				}
				// A shorthand attribute's value is read as a type name; when there is no value,
				// there is nothing to resolve.
				Object objValue = property.getValue();
				if(objValue == null) {
					continue;
				}
				type = objValue.toString();
				if(YamlSchemaConstants.isEmbeddedType(type)) {
					continue;
				}
				PropertyGroup customType = schema.getMergedCustomType(type);
				if(customType == null) {
					String message = IMessagesList.Messages.unknown_custom_type__name__0__type__1(configurable.getName(), type);
					YamlConfigItemInfo info = new YamlConfigItemInfo(message, property);
					errors.add(info);
				}
			}
		}
	}
	
	/**
	 * The lookup uses getConfigurable, so an attribute in either group or shorthand form satisfies
	 * it.
	 */
	private void validateDiscriminatorPropertyExist(Property property) {
		String discriminatorPropertyName = property.getStringValue();
		IConfigurable discriminatorProperty = attributes.getConfigurable(discriminatorPropertyName);
		if(discriminatorProperty == null) {
			String message = 
					IMessagesList.Messages.not_found_property_specified_as_value_for_discriminatorProperty__name__0__type__1(
							propertyGroup.getName(), discriminatorPropertyName);
			YamlConfigItemInfo info = new YamlConfigItemInfo(message, propertyGroup);
			errors.add(info);
		}
	}
	
	/**
	 * A root without discriminatorProperty is one error; separately, exactly one entry must
	 * declare it. A without it and B with it gives only the root error; A and B both with it gives
	 * the multiple error; none at all gives both the root and the none errors; an empty list gives
	 * only the none error.
	 */
	private void validateOneDiscriminatorProperty(List <PropertyGroup> bases) {
		if((bases.size() > 0) && (bases.get(0).getStringProperty("discriminatorProperty")) == null) {
			String message = IMessagesList.Messages.no_discriminatorProperty_for_root_type_type__0(bases.get(0).getName());
			YamlConfigItemInfo info = new YamlConfigItemInfo(message, propertyGroup);
			errors.add(info);
		}
		List<Property> discriminatorProperties = new ArrayList<>();
		for(PropertyGroup base : bases) {
			Property discriminatorProperty = base.getProperty("discriminatorProperty");
			if(discriminatorProperty != null) {
				discriminatorProperties.add(discriminatorProperty);
			}
		}
		if(discriminatorProperties.size() == 0) {
			String message = 
					IMessagesList.Messages.hierarchical_custom_type_has_no_discriminatorProperty_name__0(propertyGroup.getName());
			YamlConfigItemInfo info = new YamlConfigItemInfo(message, propertyGroup);
			errors.add(info);
		} else if(discriminatorProperties.size() > 1) {
			String message = 
					IMessagesList.Messages.hierarchical_custom_type_has_multiple_discriminatorProperty_in_hierarchy_name__0(propertyGroup.getName());
			YamlConfigItemInfo info = new YamlConfigItemInfo(message, propertyGroup);
			errors.add(info);
		}
	}
	
	/**
	 * For each own attribute other than the discriminator, looks for a same-named attribute in
	 * every chain entry. For each entry that has one, it validates a copy of the own attribute
	 * extended with that entry's restrictions.
	 */
	private void validateCustomNonEmbeddedTypeInHierarchy(List <PropertyGroup> bases) {
				
		// Stays null when no merged type resolved; name.equals(null) is then false, so no
		// attribute is skipped.
		String discriminatorProperty = null;
		if(bases.size() > 0) {
			discriminatorProperty = bases.get(0).getStringProperty("discriminatorProperty"); 
		}
				
		for(IConfigurable configurable : attributes.getChildren()) {
			String name = configurable.getName();
			if(name.equals(discriminatorProperty)) {
				continue;
			}
			for(PropertyGroup base : bases) {
				PropertyGroup baseAttributes = base.getPropertyGroup("attributes");
				if(baseAttributes == null) {
					continue;
				}
				IConfigurable parentConfigurable = baseAttributes.getConfigurable(name);
				if(parentConfigurable != null) {
					
					// The copy means the parent's restrictions are appended to a throwaway group
					// rather than to the schema's own attribute.
					PropertyGroup childPropertyGroup = convertToPropertyGroupIfNecessary(configurable).copy().asPropertyGroup();
					PropertyGroup parentPropertyGroup = convertToPropertyGroupIfNecessary(parentConfigurable);
					
					mergePropertyRestrictions(childPropertyGroup, parentPropertyGroup);
					
					AbstractSchemaPropertyGroup child = 
							SchemaPropertyGroupExtractor.extract(childPropertyGroup, customTypes, schema);
					
					if(child != null) {
						errors.addAll(child.validate());
					}
				}
			}
		}
	}
	
	/*
	 * Возвращает первый встроенный тип среди базовых либо null
	 */
	private String getEmbeddedBaseType(List<String> bases) {
		for(String embeddedType : bases) {
			if(YamlSchemaConstants.isEmbeddedType(embeddedType)) {		
				return embeddedType;
			}
		}
		return null;
	}
	
	/*
	 * Пребывая в каком-нибудь иерархическом типе, 
	 * мы расширяем поля данного типа в зависимости от базового
	 */
	private void validateEmbeddedTypeInHierarchy(List<PropertyGroup> bases) {
		
		// Ancestors are walked root first, and only their plain properties are taken, except base
		// and type; groups such as attributes are not carried over. The properties are appended
		// after the copy's own children.
		for(PropertyGroup base : bases) {
			for(IConfigurable baseConfigurable : base.getChildren()) {
				if(baseConfigurable == null) {
					continue;
				}
				String name = baseConfigurable.getName();
				if("base".equals(name) || "type".equals(name)) {
					continue;
				}	
				if (baseConfigurable.isProperty()) {
					propertyGroup.getChildren().add(baseConfigurable);
				}
			}
		}
		
		// The extended copy is then validated as a whole by the validator the extractor picks for
		// it.
		AbstractSchemaPropertyGroup child = 
				SchemaPropertyGroupExtractor.extract(propertyGroup, customTypes, schema);
		errors.addAll(child.validate());
	}
	
	/**
	 * Turns a shorthand age: integer into a group age with one child type: integer under the same
	 * parent, so both forms can be merged and validated alike; a group is returned as is, not
	 * copied.
	 */
	private PropertyGroup convertToPropertyGroupIfNecessary(IConfigurable configurable) {
		if(configurable.isPropertyGroup()) {
			return configurable.asPropertyGroup();
		}
		
		PropertyGroup newPropertyGroup = new PropertyGroup(configurable.getName(), configurable.getParent());
		Property type = new Property("type", configurable.asProperty().getValue(), newPropertyGroup);
		newPropertyGroup.getChildren().add(type);
		
		return newPropertyGroup;
	}
	
	/*
	 * Переносит в дочернее свойство ограничения родительского, кроме base и type
	 */
	private void mergePropertyRestrictions(PropertyGroup childPropertyGroup, PropertyGroup parentPropertyGroup) {
		
		// A type mismatch is reported first, but the parent's restrictions are appended either
		// way.
		validateTypeEquality(childPropertyGroup, parentPropertyGroup);
		
		for(IConfigurable configurable : parentPropertyGroup.getChildren()) {
			if(configurable.getName().equals("base") ||
					configurable.getName().equals("type")) {
				continue;
			}
			// The parent's own entries are added to the child, not copies of them.
			childPropertyGroup.getChildren().add(configurable);
		}
	}
	
	/**
	 * A type missing on either side is not an error; only two declared types that differ are
	 * reported, an empty type among them. The raw values are compared with Objects.equals.
	 */
	private void validateTypeEquality(PropertyGroup childPropertyGroup, PropertyGroup parentPropertyGroup) {
		Property childType = childPropertyGroup.getProperty("type");
		if(childType == null) {
			return;
		}
		Property parentType = parentPropertyGroup.getProperty("type");
		if(parentType == null) {
			return;
		}
		if(!Objects.equals(childType.getValue(), parentType.getValue())) {
			String message = 
					IMessagesList.Messages.different_types_in_parent_and_child_name__0__parent_type__1__child_type__2(
							propertyGroup.getName(), String.valueOf(parentType.getValue()),
							String.valueOf(childType.getValue()));
			YamlConfigItemInfo info = new YamlConfigItemInfo(message, childPropertyGroup);
			errors.add(info);
		}
	}
	
	/**
	 * Builds a new record from the given info's schema and config configurables, name and value,
	 * with error as its message.
	 */
	private void addError(String error, YamlConfigItemInfo info) {
		errors.add(
				new YamlConfigItemInfo(
						error, 
						info.getSchemaConfigurable(),
						info.getConfigConfigurable(),
						info.getName(),
						info.getValue()));
	}
	
	@Localizable
	interface IMessagesList {
		
		IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);
		
		@DefaultString("Different types in parent and child, name: \"{0}\", parent type: \"{1}\", child type: \"{2}\".")
		String different_types_in_parent_and_child_name__0__parent_type__1__child_type__2(String name,
				String parentType, String childType);
		
		@DefaultString("Not found type declaration, type: \"{0}\".")
		String not_found_type_declaration__type__0(String type);
		
		@DefaultString("Unknown custom type, name: \"{0}\", type: \"{1}\".")
		String unknown_custom_type__name__0__type__1(String name, String type);
		
		@DefaultString("Not found property specified as value for discriminatorProperty, name: \"{0}\", type: \"{1}\".")
		String not_found_property_specified_as_value_for_discriminatorProperty__name__0__type__1(String name, String type);
		
		@DefaultString("Hierarchical custom type has no discriminatorProperty, name: \"{0}\".")
		String hierarchical_custom_type_has_no_discriminatorProperty_name__0(String name);
		
		@DefaultString("Hierarchical custom type has multiple discriminatorProperty in hierarchy, name: \"{0}\".")
		String hierarchical_custom_type_has_multiple_discriminatorProperty_in_hierarchy_name__0(String name);
		
		@DefaultString("No discriminatorProperty for root type, type: \"{0}\".")
		String no_discriminatorProperty_for_root_type_type__0(String type);
		
		@DefaultString("Duplicated discriminatorProperty values, type: \"{0}\", value: \"{1}\".")
		String duplicated_discriminator_property_values_type__0__value__1(String type, String value);

		@DefaultString("Absent or empty value for discriminatorProperty, type: \"{0}\".")
		String empty_value_for_discriminator_property_type__0(String type);
		
		@DefaultString("Unknown field in custom type, name: \"{0}\", customType: \"{1}\".")
		String unknown_field_in_custom_type_name__0__customtype__1(String name, String customType);

		@DefaultString("Unknown element in custom type, name: \"{0}\", customType: \"{1}\".")
		String unknownElementInCustomType(String name, String customType);		
	}
}
