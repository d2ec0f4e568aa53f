/*
 * Collects the properties whose schema type is byteSize by running PropertyGroupWalker over a
 * config with a processor that records matches. Plain properties are matched on their type, list
 * properties on their element type and map properties on their value type. Each match is stored as
 * the whole property. The result list follows the order in which the walker reports items and
 * belongs to a single findByteSizeProperties call.
 */
package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.chassis.config.schema.IDocumentElementIdentifier;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for finding properties that have a type byteSize
 * (taking into account collections and maps)
 *
 */
public class ByteSizeFinder {

    /**
     * Gets all properties of ByteSize type
     *
     * @param schema - yaml schema
     * @param config - config
     * @return list of {@link Property} byteSize typed
     */
    public List<Property> findByteSizeProperties(YamlSchemaImpl schema, PropertyGroup config) {
        // A fresh processor for each call keeps the results of separate calls apart.
        ByteSizePropertyProcessor processor = new ByteSizePropertyProcessor();
        PropertyGroupWalker walker = new PropertyGroupWalker();
        walker.walk(config, schema, processor);
        return processor.getByteSizeProperties();
    }

    private class ByteSizePropertyProcessor implements IConfigurableWalkProcessor{

        /**
         * Filled during the walk and returned as is by the getter.
         */
        private List<Property> byteSizeProperties = new ArrayList<>();

        public List<Property> getByteSizeProperties() {
            return byteSizeProperties;
        }

        @Override
        public boolean continueProcessing() {
            // The walk is never asked to stop early.
            return true;
        }

        @Override
        public boolean process(PropertyGroup parent, IConfigurable child, String propertyName, IDocumentElementIdentifier childId, IPropertyGroupWalkerHelper helper, YamlSchemaImpl schema) {
            try {
                final YamlSchemaElement element = (YamlSchemaElement) schema.getSchemaElement(childId);
                // A property that is not byteSize returns true to the walker, while a match or a
                // missing schema element returns false.
                if (!"byteSize".equals(element.getType())) {
                    return true;
                }
                byteSizeProperties.add(child.asProperty());
                return false;
            } catch (SchemaNotFoundElementException e) {
                return false;
            }
        }

        @Override
        public boolean processList(PropertyGroup parent, Property listProperty, IDocumentElementIdentifier listId, IPropertyGroupWalkerHelper helper, YamlSchemaImpl schema) {
            try {
                final YamlSchemaElement element = (YamlSchemaElement) schema.getSchemaElement(listId);
                // Lists are judged by their element type, so a list of byteSize values is
                // collected once as the list property rather than per element.
                if (!"byteSize".equals(element.getListElementType())) {
                    return true;
                }
                byteSizeProperties.add(listProperty);
                return false;
            } catch (SchemaNotFoundElementException e) {
                return false;
            }
        }

        @Override
        public boolean processListElement(PropertyGroup parent, Property listProperty, IConfigurable listElement, IDocumentElementIdentifier listElementId, IPropertyGroupWalkerHelper helper, YamlSchemaImpl schema) {
            // Elements are never collected here, since matching lists are taken whole in
            // processList.
            return true;
        }

        @Override
        public boolean processMap(PropertyGroup parent, Property mapProperty, IDocumentElementIdentifier mapId, IPropertyGroupWalkerHelper helper, YamlSchemaImpl schema) {
            try {
                final YamlSchemaElement element = (YamlSchemaElement) schema.getSchemaElement(mapId);
                // For a map the value type decides, and the whole map property is collected.
                if (!"byteSize".equals(element.getMapValueType())) {
                    return true;
                }
                byteSizeProperties.add(mapProperty);
                return false;
            } catch (SchemaNotFoundElementException e) {
                return false;
            }
        }
    }
}
