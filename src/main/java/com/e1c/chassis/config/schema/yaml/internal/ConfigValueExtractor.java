package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.chassis.config.schema.IDocumentElementIdentifier;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;

/**
 * Класс позволяет по строковому представлению пути к настройке достать ее значение
 *
 */
public class ConfigValueExtractor {

    /**
     * Конфигурация
     */
    private PropertyGroup config;

    /**
     * Спецификация конфигурации
     */
    private YamlSchemaImpl schema;

    /**
     * Конструктор, принимает спецификацию, по которой будет производиться разбор конфигурации, и конфигурацию
     *
     * @param schema - спецификация конфигурации
     * @param config - конфигурация
     */
    public ConfigValueExtractor(YamlSchemaImpl schema, PropertyGroup config) {
        this.config = config;
        this.schema = schema;
    }

    /**
     * Функция по пути к настройке находит ее значение
     *
     * @param path - строковый путь к настройке
     * @return - значение путьк настройке, если оно не было найдено, то null
     */
    public Object getValue(String path) {

        // A fresh processor is used for every lookup, and the walk ends once the path is matched
        // exactly.
        ValueProcessor processor = new ValueProcessor(path);
        PropertyGroupWalker walker = new PropertyGroupWalker();
        walker.walk(config, schema, processor);

        // Returns the matching IConfigurable itself, such as a Property, not its raw value.
        // Returns null when no element has this path.
        return processor.getResult();
    }


    private class ValueProcessor implements IConfigurableWalkProcessor {

        /**
         * id конфиг-итема, которое мы ищем в конфигурации
         */
        private String id;

        /**
         * результат работы, конфигурационный итем, либо то, что в нем лежит
         */
        private Object result;

        /**
         * Switches to false at the first exact match so the walker can stop.
         */
        private boolean continueProcessing = true;

        ValueProcessor(String id) {
            this.id = id;
        }

        public Object getResult() {
            return result;
        }

        @Override
        public boolean continueProcessing() {
            return continueProcessing;
        }

        @Override
        public boolean process(PropertyGroup parent, IConfigurable child, String propertyName, IDocumentElementIdentifier childId, IPropertyGroupWalkerHelper helper, YamlSchemaImpl schema) {
            return check(child);
        }

        @Override
        public boolean processList(PropertyGroup parent, Property listProperty, IDocumentElementIdentifier listId, IPropertyGroupWalkerHelper helper, YamlSchemaImpl schema) {
            return check(listProperty);
        }

        @Override
        public boolean processListElement(PropertyGroup parent, Property listProperty, IConfigurable listElement, IDocumentElementIdentifier listElementId, IPropertyGroupWalkerHelper helper, YamlSchemaImpl schema) {
            return check(listElement);
        }

        @Override
        public boolean processMap(PropertyGroup parent, Property mapProperty, IDocumentElementIdentifier mapId, IPropertyGroupWalkerHelper helper, YamlSchemaImpl schema) {
            return check(mapProperty);
        }

        protected boolean check(IConfigurable child) {
            if (id.equals(child.getPath())) {
                // An exact path match ends the whole walk and keeps the element.
                continueProcessing = false;
                result = child;
                return false;
            }

            // Descends only into elements whose path is a string prefix of the target. "/server"
            // is followed for "/server/port", but so is "/serv", because the check is plain text
            // rather than path segments.
            return id.startsWith(child.getPath());
        }
    }
}
