/*
 * Rebuilds a YAML property tree after a merge so that it keeps the old document's element order
 * and its non-schema entries. The public method walks the old group's children and takes values
 * from the new group. It recurses into nested groups, lists and maps through sortList and
 * fixMapOrder, then appends names that exist only in the new group. It then drops attributes that
 * belong only to a previous subtype and sorts the result by each name's position in the old group.
 * When there is no old group, fixOrderFromSchema orders the children by the schema's attribute
 * list instead.
 */
package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.chassis.config.schema.IDocumentElementIdentifier;
import com.e1c.chassis.config.schema.TypedConfigException;
import com.e1c.chassis.config.schema.yaml.YamlDocumentElementIdentifier;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Allows to use only needed attributes in merged up type.
 * Updates physical structure of Yaml document
 *
 */
public class YamlOrderRepairer {

	/**
	 * Fix yaml document after merge to use only those properties which are presented in merged up type.
	 * Order of elements in newPropertyGroup will be same as in oldPropertyGroup.
	 * New attributes will be added in the end of collection. New attributes are attributes which are present in {@code newPropertyGroup}
	 * but absent in {@code oldPropertyGroup}.
	 * Removes type specific attributes from the result if the discriminator value has changed.
	 * @param newPropertyGroup document root after merge
	 * @param oldPropertyGroup document root before merge
	 * @param schema to determine which element is schema element and which is only attribute
	 * @return fixed document root
	 * @throws TypedConfigException if the discriminator property of a group is invalid
	 */
	public PropertyGroup addConfigurablesFromOldConfigAndFixOrder(PropertyGroup newPropertyGroup, PropertyGroup oldPropertyGroup,		
			YamlSchemaImpl schema) throws TypedConfigException {
		// A null merged root yields null, whatever the old root holds.
		if (newPropertyGroup == null) {
			return null;
		}
		PropertyGroup result = new PropertyGroup(newPropertyGroup.getName());		
		// Without an old group there is no order to copy, so the schema's attribute order is used
		// for the whole subtree.
		if (oldPropertyGroup == null) {
			return fixOrderFromSchema(newPropertyGroup, schema);
		}
		// Starts as every new child name; each name handled in the loop is removed, so only names
		// absent from the old group remain for appending.
		List<String> newNames = new ArrayList<String>(getChildrenNames(newPropertyGroup));			
		for (IConfigurable oldObj: oldPropertyGroup.getChildren()) {			
			IConfigurable newObj = newPropertyGroup.getConfigurable(oldObj.getName());
			boolean isSchemaConfigurable = isSchemaConfigurable(oldObj, schema);
			// Entries the schema does not describe are copied from the old group unchanged,
			// keeping their place.
			if (!isSchemaConfigurable) {
				result.getChildren().add(oldObj);
				continue;
			}
			if (oldObj.isProperty()) {
				// A schema property present in the old group but missing from the new one is not
				// carried over.
				if (newObj != null) {
					// Lists are matched element by element, so nested groups inside them keep
					// their old order too.
					if (TypeUtils.isList(oldObj.asProperty().getValue())) {
						Collection<Object> oldList = (Collection)oldObj.asProperty().getValue();
						Collection<Object> newList = (Collection)newObj.asProperty().getValue();
						List<Object> resultList = sortList(oldList, newList, schema);
						result.getChildren().add(new Property(oldObj.getName(), resultList));
					} else {
						// we need to get primitive types only from new config. because they can be updated.
						result.getChildren().add(newObj);
					}
				}
			} else {
				if (newObj != null) {
					if (newObj.isPropertyGroup()) {
						result.getChildren().add(addConfigurablesFromOldConfigAndFixOrder(newObj.asPropertyGroup(),
								oldObj.asPropertyGroup(), schema));
					} else {
						//fix changing types.
						Object value = newObj.asProperty().getValue();
						// The old entry was a group but the new one is a map-valued property, so
						// the old group is turned into a map and merged entry by entry.
						if (value != null && TypeUtils.isMap(value.getClass())) {
							oldObj = convertMapPropertyGroupToMapProperty(oldObj.asPropertyGroup());
							Property mapProperty = fixMapOrder(newObj.asProperty(), oldObj.asProperty(), schema);						 
							result.getChildren().add(mapProperty);
						}
					}
				}
			}

			newNames.remove(oldObj.getName());
		}

		//add new configurables
		for (String newName: newNames) {
			result.getChildren().add(newPropertyGroup.getConfigurable(newName));
		}
		// This must run before sorting, because it only removes children and relies on the merged
		// discriminator value already being in the result.
		removeTypeSpecificPropertiesIfTypeChanged(oldPropertyGroup, result, schema);
		// The sort is stable and names missing from the old group compare equal, so appended names
		// stay at the end in their appended order; for example, old [a,b,c] and result [c,a,d,b]
		// become [a,b,c,d].
		Collections.sort(result.getChildren(), new GroupComparator(oldPropertyGroup));
		return result;
	}

	/**
	 * Changing of type must lead to removing of type(subtype) specific fields.
	 * */
	private void removeTypeSpecificPropertiesIfTypeChanged(PropertyGroup oldPropertyGroup, PropertyGroup newPropertyGroup,
			YamlSchemaImpl schema) {
		// The merged group's "polymorphic" value names the type whose discriminator property is
		// checked.
		String newPolymorphic = newPropertyGroup.getStringProperty("polymorphic");
		String discriminatorPropertyName = schema.getDiscriminatorPropertyName(newPolymorphic);
		if (discriminatorPropertyName != null) {
			String oldDiscrValue = oldPropertyGroup.getStringProperty(discriminatorPropertyName);
			String newDiscrValue = newPropertyGroup.getStringProperty(discriminatorPropertyName);
			// Removal happens only when both groups carry a discriminator value and the values
			// differ.
			if (oldDiscrValue != null && newDiscrValue != null && !oldDiscrValue.equals(newDiscrValue)) {
				//type changed
				PropertyGroup newCustomType = schema.getMergedCustomType(newPolymorphic);
				// The first base type's hierarchical map links each discriminator value to its
				// custom type, which gives the old subtype.
				List<String> bases = schema.getBases(newCustomType);
				Map<String, PropertyGroup> discriminatorValueCustomTypeMap = schema
						.getHierarchicalMapForType(bases.get(0));
				PropertyGroup oldCustomType = discriminatorValueCustomTypeMap.get(oldDiscrValue);
				Collection<IConfigurable> newAttrs = schema.getMergedCustomTypeAttributes(newPolymorphic);
				Collection<IConfigurable> oldAttrs = schema.getMergedCustomTypeAttributes(oldCustomType.getName());
				Set<String> newAttrNames = newAttrs.stream().map(IConfigurable::getName).collect(Collectors.toSet());
				Set<String> oldAttrNames = oldAttrs.stream().map(IConfigurable::getName).collect(Collectors.toSet());
				// These are the names the old subtype defines and the new one does not; for
				// example, old {id,url,timeout} and new {id,path} leave {url,timeout}, and only
				// those present in the group are removed.
				Set<String> differences = new LinkedHashSet<>(oldAttrNames);
				differences.removeAll(newAttrNames);
				for (String diff : differences) {
					IConfigurable cfg = newPropertyGroup.getConfigurable(diff);
					if (cfg != null) {
						newPropertyGroup.getChildren().remove(cfg);
					}
				}
			}
		}
	}

	/**
	 * Keys follow the new map's order; a value is merged recursively only when both the new and
	 * old values under the same key are property groups.
	 */
	private Property fixMapOrder(Property newMapProperty, Property oldMapProperty, YamlSchemaImpl schema) {// NOPMD
		Map<Object, Object> resultMap = new LinkedHashMap<Object, Object>();
		Property result = new Property(newMapProperty.getName(), resultMap, newMapProperty.getParent());
		Map<Object, Object> oldMap = (Map)oldMapProperty.getValue();
		Map<Object, Object> newMap = (Map)newMapProperty.getValue();
		for (Map.Entry<Object, Object> entry : newMap.entrySet()) {				
			if (entry.getValue() != null && TypeUtils.isPropertyGroup(entry.getValue().getClass())) {
				Object oldObj = oldMap.get(entry.getKey());				
				if (oldObj != null && TypeUtils.isPropertyGroup(oldObj.getClass())) {						
					PropertyGroup oldPropertyGroup = (PropertyGroup) oldObj;
					// The new group is copied before the merge is applied to it.
					PropertyGroup newPropertyGroup = ((PropertyGroup)entry.getValue()).copy();					
					resultMap.put(entry.getKey(),
							addConfigurablesFromOldConfigAndFixOrder(newPropertyGroup, oldPropertyGroup, schema));
				} else {
					resultMap.put(entry.getKey(), entry.getValue());
				}
			} else {							
				resultMap.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

	/**
	 * Scalar children become plain map values, while nested groups stay as group objects so that
	 * fixMapOrder can recurse into them.
	 */
	private Property convertMapPropertyGroupToMapProperty(PropertyGroup mapPropertyGroup) {
		LinkedHashMap<Object, Object> map = new LinkedHashMap<Object, Object>();
		for (IConfigurable mapKeyValue : mapPropertyGroup.getChildren()) {			
			if (mapKeyValue == null) {				
				continue;				
			}
			if (TypeUtils.isProperty(mapKeyValue.getClass())){				
				map.put(mapKeyValue.getName(), mapKeyValue.asProperty().getValue());
			} else if (TypeUtils.isPropertyGroup(mapKeyValue.getClass())){				
				map.put(mapKeyValue.getName(), mapKeyValue);				
			} else {
				map.put(mapKeyValue.getName(), mapKeyValue.asProperty().getValue());
			}			
		}
		return new Property(mapPropertyGroup.getName(), map, mapPropertyGroup.getParent());
	}

	/**
	 * Pairs the old and new elements by index, so the result length always equals the new list's
	 * length; for example, old [g1,g2,g3] with new [h1,h2] gives [merge(h1,g1), merge(h2,g2)].
	 */
	private List<Object> sortList(Collection<Object> oldCollection, 
				Collection<Object> newCollection, YamlSchemaImpl schema) {//NOPMD
		int index = 0;
		List<Object> oldList = new ArrayList<Object>(oldCollection);
		List<Object> newList = new ArrayList<Object>(newCollection);
		List<Object> resultList = new ArrayList<Object>();
		for (Object oldElement: oldList) {
			// Once the new list is exhausted, the remaining old elements are dropped.
			if (newList.size() <= index) {
				break;
			}
			if (oldElement == null) {
				resultList.add(null);
			} else if (TypeUtils.isProperty(oldElement.getClass())) {
				resultList.add(newList.get(index));
			} else if (TypeUtils.isPropertyGroup(oldElement.getClass())) {
				resultList.add(addConfigurablesFromOldConfigAndFixOrder((PropertyGroup)newList.get(index),
						(PropertyGroup)oldElement, schema));
			} else {
				// Any other non-null old element is kept from the old list rather than taken from
				// the new one.
				resultList.add(oldElement);
			}
			index++;
		}
		// Extra new elements have no old counterpart, so any groups among them are ordered by the
		// schema.
		for (int i = index; i < newList.size(); i++) {
			Object newItem = newList.get(i);
			if (newItem instanceof PropertyGroup) {
				resultList.add(fixOrderFromSchema((PropertyGroup) newItem, schema));
			} else {
				resultList.add(newItem);
			}
		}
		return resultList;
	}

	/**
	 * First copies every child, rebuilding lists and sets with ordered nested groups, then sorts
	 * the copy by the order of the "attributes" group of its schema type.
	 */
	private PropertyGroup fixOrderFromSchema(PropertyGroup newPropertyGroup, YamlSchemaImpl schema)
			throws TypedConfigException {
		PropertyGroup result = new PropertyGroup(newPropertyGroup.getName());
		for (IConfigurable obj : newPropertyGroup.getChildren()) {
			if (obj.isProperty() && (TypeUtils.isList(obj.asProperty().getValue())
					|| (TypeUtils.isSet(obj.asProperty().getValue())))) {

				Collection<Object> list = (Collection<Object>) obj.asProperty().getValue();
				List<Object> resultList = new ArrayList<Object>();
				for (Object element : list) {

					if (element == null) {
						resultList.add(null);
						continue;
					}
					if (!TypeUtils.isIConfigurable(element.getClass())) {
						resultList.add(element);
						continue;
					}
					if (TypeUtils.isProperty(element.getClass())) {
						resultList.add(((Property) element).copy());
					} else {
						resultList.add(fixOrderFromSchema((PropertyGroup) element, schema));
					}
				}
				result.getChildren().add(new Property(obj.getName(), resultList));
			} else {
				result.getChildren().add(obj.copy());
			}
		}

		IDocumentElementIdentifier id = new YamlDocumentElementIdentifier(newPropertyGroup.getPath());
		// Document paths are converted to schema paths before the lookup.
		id = ConfigPathSchemaPathConverter.convert(id);

		YamlSchemaElement element = (YamlSchemaElement) schema.getSchemaElement(id);
		IConfigurable schemaConfigurable = element.getSchemaElementDescription();

		String type;
		try {
			// A discriminator in the group can select a subtype, whose merged custom type then
			// supplies the attribute order.
			type = schema.getHierarchicalType(id, newPropertyGroup);
		} catch (InvalidDiscriminatorPropertyException e) {
			// The discriminator failure is rethrown as the checked exception this method declares,
			// keeping only its message.
			throw new TypedConfigException(e.getMessage());
		}

		if (type != null) {
			schemaConfigurable = schema.getMergedCustomType(type);
		}
		PropertyGroup attributes = schemaConfigurable.asPropertyGroup().getPropertyGroup("attributes");
		// If the type has no "attributes" group, the children stay in the new group's order.
		if (attributes != null) {
			Collections.sort(result.getChildren(), new SchemaGroupComparator(attributes));
		}
		return result;
	}

	private boolean isSchemaConfigurable(IConfigurable configElement, YamlSchemaImpl schema) {
		IDocumentElementIdentifier id = new YamlDocumentElementIdentifier(configElement.getPath());
		id = ConfigPathSchemaPathConverter.convert(id);
		try {
			// The lookup is used only for its exception: a missing schema element means the entry
			// is not governed by the schema.
			schema.getSchemaElement(id);
			return true;
		} catch (SchemaNotFoundElementException e) {
			return false;
		}
	}

	private List<String> getChildrenNames(PropertyGroup group) {
		List<String> result = new ArrayList<String>();
		for (IConfigurable configurable : group.getChildren()) {
			result.add(configurable.getName());
		}
		return result;
	}

	/**
	 * Orders by position in the old group, and names missing from it compare as greater and equal
	 * to each other. Indices are small and non-negative, so the subtraction cannot overflow.
	 */
	private final class GroupComparator implements Comparator<IConfigurable> {
		private PropertyGroup oldPropertyGroup;

		private GroupComparator(PropertyGroup oldPropertyGroup) {
			this.oldPropertyGroup = oldPropertyGroup;
		}

		@Override
		public int compare(IConfigurable o1, IConfigurable o2) {
			List<String> list = new ArrayList<String>(getChildrenNames(oldPropertyGroup));
			int index1 = list.indexOf(o1.getName());
			int index2 = list.indexOf(o2.getName());
			if (index1 == -1) {
				return index2 == -1 ? 0 : 1;
			}
			if (index2 == -1) {
				return -1;
			}
			
			return index1 - index2;
		}
	}

	/**
	 * Uses the same ordering rule as GroupComparator, except that positions come from the schema's
	 * "attributes" group.
	 */
	private final class SchemaGroupComparator implements Comparator<IConfigurable> {
		private PropertyGroup propertyGroup;

		private SchemaGroupComparator(PropertyGroup propertyGroup) {
			this.propertyGroup = propertyGroup;
		}

		@Override
		public int compare(IConfigurable o1, IConfigurable o2) {
			List<String> list = new ArrayList<String>(getChildrenNames(propertyGroup));
			int index1 = list.indexOf(o1.getName());
			int index2 = list.indexOf(o2.getName());
			if (index1 == -1) {
				return index2 == -1 ? 0 : 1;
			}
			if (index2 == -1) {
				return -1;
			}

			return index1 - index2;
		}
	}

}
