package com.e1c.chassis.config.schema.yaml;

import com.e1c.chassis.config.schema.ISchema;
import com.e1c.chassis.config.schema.ISchemaValidator;
import com.e1c.chassis.config.schema.SchemaValidationException;
import com.e1c.chassis.config.schema.yaml.internal.IConfigurable;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.SchemaNotFoundElementException;
import com.e1c.chassis.config.schema.yaml.internal.YamlConfigItemInfo;
import com.e1c.chassis.config.schema.yaml.internal.YamlDocumentElementIdentifierResolver;
import com.e1c.chassis.config.schema.yaml.internal.YamlSchemaElement;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.schema.types.validation.CustomTypeSchemaPropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.utils.ExceptionUtils;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс - валидатор схемы, при сериализации в формате YAML.
 */
public class YamlSchemaValidator implements ISchemaValidator {

    @Override
    public void validate(ISchema schema) throws SchemaValidationException {
        // The null check must come before the type check, because the type check calls
        // schema.getClass().
        checkSchemaNotNull(schema);

        // This requires YamlSchemaImpl itself, which is stricter than the YamlSchema check in
        // YamlConfigValidator.
        checkSchemaType(schema);

        YamlSchemaImpl yamlSchema = (YamlSchemaImpl) schema;

        List<YamlConfigItemInfo> errors = new ArrayList<>();
        validateSchemaStructure(yamlSchema, errors);

        // The resolver is built from schema.toString() only when there are errors, so a valid
        // schema never needs row lookup.
        if (errors.size() > 0) {
            // В случае если есть ошибки, то формируем и генерируем исключение.
            YamlDocumentElementIdentifierResolver schemaResolver =
                    new YamlDocumentElementIdentifierResolver(schema.toString());
            List<YamlSchemaValidationErrorInfo> schemaErrors =
                    convertErrorsToConfigValidationErrors(errors, schemaResolver);
            String message = IMessagesList.Messages.schema_validation_errors();
            throw new SchemaValidationException(message, schemaErrors);
        }
    }

    /**
     * Конвертация {@link YamlConfigItemInfo}
     * -> {@link YamlSchemaValidationErrorInfo}.
     *
     * @param errors         - ошибки
     * @param schemaResolver - преобразователь элементов документа схемы
     * @return Список {@link YamlSchemaValidationErrorInfo}.
     */
    private List<YamlSchemaValidationErrorInfo> convertErrorsToConfigValidationErrors(
            List<YamlConfigItemInfo> errors,
            YamlDocumentElementIdentifierResolver schemaResolver) {
        List<YamlSchemaValidationErrorInfo> result = new ArrayList<>();
        // Only errors tied to a schema element become entries. An error without one produces no
        // entry in the exception.
        for (YamlConfigItemInfo error : errors) {
            int schemaRow = -1;
            if (error.getSchemaConfigurable() != null) {
                YamlDocumentElementIdentifier schemaId =
                        new YamlDocumentElementIdentifier(error.getSchemaConfigurable().getPath());
                // Without a resolver the entry is still added, with row -1.
                if (schemaResolver != null) {
                    schemaRow = schemaResolver.getRowByPath(schemaId);
                }
                result.add(new YamlSchemaValidationErrorInfo(error.getMessage(), schemaId, schemaRow));
            }
        }
        return result;
    }

    /**
     * Проверка схемы на null.
     *
     * @param schema схема
     */
    private void checkSchemaNotNull(ISchema schema) {
        GearsPreconditions.checkNotNull(schema, "Schema is null");
    }

    /**
     * Проверка типа ISchema на соответствие типа YamlSchemaImpl.
     *
     * @param schema - схема.
     */
    private void checkSchemaType(ISchema schema) {
        GearsPreconditions.checkArgument(schema instanceof YamlSchemaImpl,
                "ISchema instance is not of type %s, given schema type: %s",
                YamlSchemaImpl.class.getName(), schema.getClass().getName());
    }

    /**
     * Производит валидацию структуры схемы.
     *
     * @param schema - схема
     * @param errors - список ошибок
     */
    private void validateSchemaStructure(YamlSchemaImpl schema, List<YamlConfigItemInfo> errors) {
        // Custom types are validated first because their group is passed on to the config schema
        // check. The group is null when the schema has no customTypes section.
        PropertyGroup customTypes = validateCustomTypes(schema, errors);
        validateConfigSchema(schema, customTypes, errors);
    }

    /**
     * Проверка секции определения схемы конфигурации
     *
     * @param schema      - схема
     * @param customTypes - детям настраиваемых типов
     * @param errors      - список ошибок
     */
    private void validateConfigSchema(YamlSchemaImpl schema, PropertyGroup customTypes,
                                      List<YamlConfigItemInfo> errors) {
        YamlSchemaElement rootElement;
        try {
            // The root element is looked up at "/" plus the root name, matching the path
            // YamlConfigValidator uses.
            rootElement = ((YamlSchemaElement) schema.getSchemaElement(
                    new YamlDocumentElementIdentifier("/" + schema.getRootName())));
            PropertyGroup configSchema = rootElement.getSchemaElementDescription().asPropertyGroup();
            CustomTypeSchemaPropertyGroup customTypeSchemaPropertyGroup =
                    new CustomTypeSchemaPropertyGroup(configSchema, customTypes, schema);
            errors.addAll(customTypeSchemaPropertyGroup.validate());
        } catch (SchemaNotFoundElementException e) {
            // A missing root element is not collected with the other errors. It ends validation at
            // once with a SchemaValidationException.
            throw new SchemaValidationException(ExceptionUtils.extractMessage(e), e);
        }
    }

    /**
     * Производит валидацию секции настраиваемых типов
     *
     * @param schema - схема
     * @param errors - список ошибок
     * @return Детей настраиваемых типов
     */
    private PropertyGroup validateCustomTypes(YamlSchemaImpl schema, List<YamlConfigItemInfo> errors) {
        // customTypes является  опциональным элементом и если не найден то обрабатываем пустую секцию
        PropertyGroup customTypes = null;
        try {
            YamlSchemaElement customElement =
                    ((YamlSchemaElement) schema.getSchemaElement(new YamlDocumentElementIdentifier("/customTypes")));
            customTypes = customElement.getSchemaElementDescription().asPropertyGroup();
            validateCustomTypes(customTypes, schema, errors);
        } catch (SchemaNotFoundElementException ignored) {
            //this exception is thrown when there is no 'customTypes' in schema
        }
        return customTypes;
    }

    /**
     * Производит валидацию секции настраиваемых типов
     *
     * @param customTypes - Детей настраиваемых типов
     * @param schema      - схема
     * @param errors      - список ошибок
     */
    private void validateCustomTypes(PropertyGroup customTypes, YamlSchemaImpl schema,
                                     List<YamlConfigItemInfo> errors) {
        // A null group means the schema has no customTypes section, and there is nothing to check.
        if (customTypes == null) {
            return;
        }
        // Every direct child of customTypes must be a group. A plain property at this level is
        // reported by name and not validated further. The merged types leave properties out, so
        // the children are taken as written and each group is validated in its merged form.
        for (IConfigurable customType : schema.getCustomTypes().getChildren()) {
            if (customType.isProperty()) {
                addError(IMessagesList.Messages.found_property_in_custom_types(customType.getName()),
                        customType, errors);
            } else {
                CustomTypeSchemaPropertyGroup customTypeSchemaPropertyGroup = new CustomTypeSchemaPropertyGroup(
                        schema.getMergedCustomType(customType.getName()), customTypes, schema);
                errors.addAll(customTypeSchemaPropertyGroup.validate());
            }
        }
    }

    /**
     * Добавляет новую ошибку в список ошибок.
     *
     * @param value    - значение
     * @param type     - тип
     * @param info     - информация об элементе
     * @param errors   - список ошибок
     */
    private void addError(Object value, String type, YamlConfigItemInfo info,
                          List<YamlConfigItemInfo> errors) {
        String actualType = (value == null) ? IMessagesList.Messages.unknown_type() :
                value.getClass().getName();
        addError(IMessagesList.Messages.inconsistent_types_expected__0__actual__1(type, actualType),
                info.getSchemaConfigurable(), errors);
    }

    /**
     * Добавляет новую ошибку в список ошибок.
     *
     * @param error                 - текст ошибки
     * @param schemaConfigurable    - элемент схемы
     * @param errors                - список ошибок
     */
    private void addError(String error, IConfigurable schemaConfigurable, List<YamlConfigItemInfo> errors) {
        // Only the schema element is stored here. Its row is found later, when errors are
        // converted for the exception.
        errors.add(new YamlConfigItemInfo(error, schemaConfigurable));
    }

    /**
     * Набор сообщений для локализации.
     */
    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        /**
         * @param expected expected
         * @param actual   actual
         * @return "Inconsistent types: expected: "{0}", actual: "{1}"."
         */
        @DefaultString("Inconsistent types: expected: \"{0}\", actual: \"{1}\".")
        String inconsistent_types_expected__0__actual__1(String expected, String actual);

        /**
         * @param name name
         * @return "Found property "{0}" in customTypes."
         */
        @DefaultString("Found property \"{0}\" in customTypes.")
        String found_property_in_custom_types(String name);

        /**
         * @return "Unknown type"
         */
        @DefaultString("Unknown type")
        String unknown_type();

        /**
         * @return "Schema validation errors:"
         */
        @DefaultString("Schema validation errors:")
        String schema_validation_errors();
    }
}
