package com.e1c.chassis.config.schema.yaml;

import com.e1c.annotations.Nullable;
import com.e1c.chassis.config.schema.ConfigValidationException;
import com.e1c.chassis.config.schema.IConfigValidator;
import com.e1c.chassis.config.schema.IDocumentElementIdentifier;
import com.e1c.chassis.config.schema.ISchema;
import com.e1c.chassis.config.schema.yaml.internal.ConfigAnnotationsValidator;
import com.e1c.chassis.config.schema.yaml.internal.ConfigConversionException;
import com.e1c.chassis.config.schema.yaml.internal.JavaClassesFromSchemaValidator;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.SchemaNotFoundElementException;
import com.e1c.chassis.config.schema.yaml.internal.YamlConfigConverter;
import com.e1c.chassis.config.schema.yaml.internal.YamlConfigItemInfo;
import com.e1c.chassis.config.schema.yaml.internal.YamlDocumentElementIdentifierResolver;
import com.e1c.chassis.config.schema.yaml.internal.config.wrap.IJavaBeanAddon;
import com.e1c.chassis.config.schema.yaml.internal.config.wrap.WrapperInternals;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.schema.types.validation.PropertyGroupRestrictionsValidator;
import com.e1c.chassis.config.schema.yaml.internal.utils.ExceptionUtils;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс - валидатор конфигурации, при сериализации в формате YAML.
 *
 * @param <C> - тип класса конфигурации, к которой будет применена схема валидации
 */
public class YamlConfigValidator<C> implements IConfigValidator<C> {

    /**
     * Both validation steps always run, so one exception reports schema and annotation errors
     * together instead of stopping at the first failing step.
     */
    @Override
    public void validateConfig(C config, ISchema schema) throws ConfigValidationException {
        // The schema is checked first, so a call with both arguments null reports the missing
        // schema.
        GearsPreconditions.checkNotNull(schema, "Schema");
        GearsPreconditions.checkNotNull(config, "Config");

        // This only requires a YamlSchema. The later casts to YamlSchemaImpl assume that
        // implementation.
        checkSchemaType(schema);

        // шаг 1: проверка согласованности конфигурации и схемы
        List<YamlConfigItemInfo> schemaErrorInfos = validateConfigToSchemaInternal(config, schema);

        // шаг 2: проверка конфигурации в соответствии с аннотациями валидации
        List<YamlConfigItemInfo> annotationErrorInfos = validateConfigByAnnotationsInternal(config);

        // Schema errors come before annotation errors, and the exception keeps that order.
        List<YamlConfigItemInfo> errorInfos = new ArrayList<>();
        errorInfos.addAll(schemaErrorInfos);
        errorInfos.addAll(annotationErrorInfos);

        // An empty list means the config passed both steps, and the method returns normally.
        if (errorInfos.size() > 0) {
            // В случае если есть ошибки, то формируем и генерируем исключение.
            convertToConfigValidationExceptionAndThrow(config, schema, errorInfos);
        }
    }

    /**
     * No config is involved here, so the classes are checked against the schema alone.
     */
    @Override
    public void validateJavaClassesFromSchema(ClassLoader classLoader, ISchema schema)
            throws ConfigValidationException {
        GearsPreconditions.checkNotNull(schema, "Schema");

        checkSchemaType(schema);

        YamlSchemaImpl yamlSchema = (YamlSchemaImpl) schema;

        List<YamlConfigItemInfo> errorInfos = validateJavaSchemaInternal(classLoader, yamlSchema);

        // The config argument is null here, so no config resolver is built and every config row
        // stays -1.
        if (errorInfos.size() > 0) {
            // В случае если есть ошибки, то формируем и генерируем исключение.
            convertToConfigValidationExceptionAndThrow(null, schema, errorInfos);
        }
    }

    /**
     * Производит валидацию схемы на основе переданного классПодгрузчика.
     *
     * @param classLoader - классПодгрузчик
     * @param schema      - схема
     */
    private List<YamlConfigItemInfo> validateJavaSchemaInternal(ClassLoader classLoader, YamlSchemaImpl schema) {
        JavaClassesFromSchemaValidator validator = new JavaClassesFromSchemaValidator();
        return validator.validateJavaClassesFromSchema(classLoader, schema);
    }

    /**
     * Проверка конфигурации в соответствии с аннотациями валидации.
     *
     * @param config - конфигурация
     * @return список информации об ошибках
     */
    private List<YamlConfigItemInfo> validateConfigByAnnotationsInternal(C config) {
        ConfigAnnotationsValidator<C> validator = new ConfigAnnotationsValidator<>();
        return validator.validateConfig(config);
    }

    /**
     * Производит валидацию конфигурации на основе переданной схемы.
     *
     * @param config - конфигурация
     * @param schema - схема
     * @return список информации об ошибках
     */
    private List<YamlConfigItemInfo> validateConfigToSchemaInternal(C config, ISchema schema) {
        YamlSchemaImpl yamlSchema = (YamlSchemaImpl) schema;
        List<YamlConfigItemInfo> errorInfos = new ArrayList<>();
        try {
            validateSchemaValue(yamlSchema, config, errorInfos);
        } catch (SchemaNotFoundElementException e) {
            // A missing schema element gives one error tied to the root of the config schema and
            // stops the schema comparison. The annotation step still runs.
            errorInfos.add(new YamlConfigItemInfo(ExceptionUtils.extractMessage(e), yamlSchema.getConfigSchema()));
        }
        return errorInfos;
    }

    /**
     * Конвертирует результаты валидации в исключение, а так же генерирует исключение.
     *
     * @param config     - конфигурация
     * @param schema     - схема
     * @param errorInfos - список информации об ошибках
     */
    private void convertToConfigValidationExceptionAndThrow(Object config, ISchema schema,
                                                            List<YamlConfigItemInfo> errorInfos) {
        // The schema resolver is built from schema.toString(). Schema row numbers therefore come
        // from that text.
        YamlDocumentElementIdentifierResolver schemaResolver = null;
        if (schema != null) {
            schemaResolver = new YamlDocumentElementIdentifierResolver(schema.toString());
        }
        YamlDocumentElementIdentifierResolver configResolver = null;
        String configAsString = null;
        // Config rows can only be found when the config is a wrapped class that carries its source
        // text. Otherwise configResolver stays null and config rows stay -1.
        if (config != null && WrapperInternals.isWrappedClass(config.getClass())) {
            IJavaBeanAddon addon = WrapperInternals.getJavaBeanAddon(config);
            configAsString = addon.getConfigAsString();
        }
        if (configAsString != null) {
            configResolver = new YamlDocumentElementIdentifierResolver(configAsString);
        }
        List<YamlConfigValidationErrorInfo> errors =
                convertErrorsToConfigValidationErrors(errorInfos, schemaResolver, configResolver);
        String message = IMessagesList.Messages.config_validation_errors();
        throw new ConfigValidationException(message, errors);
    }

    /**
     * Производит валидацию конфигурации на основе схемы, дополняя список ошибок в конфигурации.
     *
     * @param schema - схема
     * @param config - конфигурация
     * @param errors - ошибки
     * @throws SchemaNotFoundElementException если элемент не найден.
     */
    private void validateSchemaValue(YamlSchemaImpl schema, Object config, List<YamlConfigItemInfo> errors)
            throws SchemaNotFoundElementException {
        // The root identifier is "/" plus the root name. For example, root name "server" gives
        // "/server".
        IDocumentElementIdentifier schemaId = new YamlDocumentElementIdentifier("/" + schema.getRootName());
        PropertyGroup configConfigurable;
        try {
            configConfigurable = convertValueToIConfigurable(config, schema, schemaId);
        } catch (ConfigConversionException e) {
            // If conversion fails, the error is recorded against the config schema root and the
            // restriction checks are skipped, because there is no property group to check.
            errors.add(new YamlConfigItemInfo(ExceptionUtils.extractMessage(e), schema.getConfigSchema()));
            return;
        }
        PropertyGroup configPropertyGroup = configConfigurable.asPropertyGroup();
        // The class loader of the config's own class is passed to the restriction validator.
        ClassLoader classLoader = config.getClass().getClassLoader();
        PropertyGroupRestrictionsValidator validator =
                new PropertyGroupRestrictionsValidator(schema, config, classLoader, errors);
        validator.validate(schema.getConfigSchema(), configPropertyGroup);
    }

    /**
     * Преобразует произвольное значение конфигурации
     * в сущность {@link com.e1c.chassis.config.schema.yaml.internal.IConfigurable },
     * которая доступна для дальнейшей обработки внутренним механизмом.
     */
    @Nullable
    private PropertyGroup convertValueToIConfigurable(Object config,
                                                      ISchema schema, IDocumentElementIdentifier id)
            throws ConfigConversionException {
        // The config object is passed both as the value to convert and as the root context for the
        // conversion.
        return new YamlConfigConverter().javaBeanAsPropertyGroup(config, id, config, schema);
    }

    /**
     * Конвертация {@link YamlConfigItemInfo}
     * -> {@link YamlConfigValidationErrorInfo}.
     *
     * @param errors         - ошибки
     * @param schemaResolver - преобразователь элементов документа схемы
     * @return Список {@link YamlConfigValidationErrorInfo}.
     */
    private List<YamlConfigValidationErrorInfo> convertErrorsToConfigValidationErrors(
            List<YamlConfigItemInfo> errors,
            YamlDocumentElementIdentifierResolver schemaResolver,
            YamlDocumentElementIdentifierResolver configResolver) {
        List<YamlConfigValidationErrorInfo> result = new ArrayList<>();
        for (YamlConfigItemInfo error : errors) {
            // Parts that cannot be found keep null ids and -1 rows, and toString on the result
            // leaves those lines out.
            YamlDocumentElementIdentifier schemaId = null;
            int schemaRow = -1;
            YamlDocumentElementIdentifier configId = null;
            int configRow = -1;
            if (error.getSchemaConfigurable() != null) {
                schemaId = new YamlDocumentElementIdentifier(error.getSchemaConfigurable().getPath());
                // The schema id is still set without a resolver. Only its row stays -1.
                if (schemaResolver != null) {
                    schemaRow = schemaResolver.getRowByPath(schemaId);
                }
            }
            if (error.getConfigConfigurable() != null) {
                configId = new YamlDocumentElementIdentifier(error.getConfigConfigurable().getPath());
                YamlDocumentElementIdentifier currentConfigId = configId;
                if (configResolver != null) {
                    while (currentConfigId.getPath().size() > 0) {
                        try {
                            configRow = configResolver.getRowByPath(currentConfigId);
                            break;
                        } catch (IllegalArgumentException e) {
                            break;
                        } catch (Exception e) {
                            List<String> path = new ArrayList<>(currentConfigId.getPath());
                            path.remove(path.size() - 1);
                            currentConfigId = new YamlDocumentElementIdentifier(path);
                        }
                    }
                }
            }
            // An error tied to neither a schema nor a config element uses the message-only
            // constructor.
            if (error.getSchemaConfigurable() == null && error.getConfigConfigurable() == null) {
                result.add(new YamlConfigValidationErrorInfo(error.getMessage()));
            } else {
                result.add(new YamlConfigValidationErrorInfo(error.getMessage(), schemaId, schemaRow,
                        configId, configRow));
            }
        }
        return result;
    }

    /**
     * Проверка типа ISchema на соответствие типа YamlSchema.
     *
     * @param schema - схема.
     */
    private void checkSchemaType(ISchema schema) {
        // The message names both the expected and the actual class, so a wrong schema
        // implementation can be identified from the failure alone.
        GearsPreconditions.checkArgument(schema instanceof YamlSchema,
                "ISchema instance is not of type %s, given schema type: %s",
                YamlSchema.class.getName(), schema.getClass().getName());
    }

    /**
     * Набор сообщений для локализации.
     */
    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        /**
         * @return "Config validation errors:"
         */
        @DefaultString("Config validation errors:")
        String config_validation_errors();

        /**
         * @param cause cause
         * @param clazz class
         * @param value value
         * @param id    id
         * @return "Failed to create instance of class for custom type, cause: "{0}", class: "{1}", value: "{2}", id: "{3}"."
         */
        @DefaultString("Failed to create instance of class for custom type, " +
                "cause: \"{0}\", class: \"{1}\", value: \"{2}\", id: \"{3}\".")
        String failed_to_create_instance_of_class_for_custom_type_class__0__value__1__id__2(
                String cause, String clazz, String value, String id);
    }
}
