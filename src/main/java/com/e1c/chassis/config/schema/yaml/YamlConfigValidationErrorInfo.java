package com.e1c.chassis.config.schema.yaml;

import com.e1c.chassis.config.schema.ConfigValidationErrorInfo;
import com.e1c.chassis.config.schema.IDocumentElementIdentifier;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

/**
 * Класс - ошибка конфигурации, для формата сериализации YAML.
 */
public class YamlConfigValidationErrorInfo extends ConfigValidationErrorInfo {

    /**
     * -1 means the row is unknown. toString prints a row line only when the row is not -1.
     */
    private int schemaRow = -1;
    private IDocumentElementIdentifier configId;
    private int configRow = -1;

    /**
     * Конструктор. Применяется для ошибок конфигурации, при которых не
     * удаётся определить элемент конфигурации и/или элемент схемы, которые вызвали ошибку.
     *
     * @param message - сообщение об ошибке
     */
    public YamlConfigValidationErrorInfo(String message) {
        // The schema id and configId stay null and both rows stay -1, so toString prints only the
        // "Error: message" line.
        super(message);
    }

    /**
     * Конструктор.
     *
     * @param message   - сообщение об ошибке
     * @param schemaId  - идентификатор элемента схемы, который содержит ошибку
     * @param schemaRow - строка в схеме, которая содержит ошибку
     * @param configId  - идентификатор элемента конфигурации, который вызвал ошибку
     * @param configRow - строка в конфигурации, которая вызвала ошибку
     */
    public YamlConfigValidationErrorInfo(String message, IDocumentElementIdentifier schemaId, int schemaRow,
                                         YamlDocumentElementIdentifier configId, int configRow) {
        super(message);
        // The schema id is kept in the inherited id field rather than in a field of its own.
        // getSchemaId and toString read it back from there.
        super.id = schemaId;
        this.schemaRow = schemaRow;
        this.configId = configId;
        this.configRow = configRow;
    }

    /**
     * @return идентификатор элемента конфигурации, который вызвал ошибку
     */
    public IDocumentElementIdentifier getConfigId() {
        return configId;
    }

    /**
     * @return строка в конфигурации, которая вызвала ошибку
     */
    public int getConfigRow() {
        return configRow;
    }

    /**
     * @return идентификатор элемента схемы, который содержит ошибку
     */
    public IDocumentElementIdentifier getSchemaId() {
        return super.id;
    }

    /**
     * @return строка в схеме, которая содержит ошибку
     */
    public int getSchemaRow() {
        return schemaRow;
    }

    /**
     * Output is one error line, then one indented line for each part that is set. Example with
     * only schemaRow = 12 set: "Error: msg" and then "   schemaRow: 12" on the next line.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(IMessagesList.Messages.error()).append(": ").append(this.getMessage());
        // Each optional part is checked separately, so any mix of known and unknown parts gives a
        // valid text.
        if (this.id != null) {
            builder.append(System.lineSeparator()).append("   ").append(IMessagesList.Messages.schemaId())
                    .append(": ").append(this.id.toString());
        }
        if (schemaRow != -1) {
            builder.append(System.lineSeparator()).append("   ").append(IMessagesList.Messages.schemaRow())
                    .append(": ").append(schemaRow);
        }
        if (configId != null) {
            builder.append(System.lineSeparator()).append("   ").append(IMessagesList.Messages.configId())
                    .append(": ").append(configId);
        }
        if (configRow != -1) {
            builder.append(System.lineSeparator()).append("   ").append(IMessagesList.Messages.configRow())
                    .append(": ").append(configRow);
        }
        return builder.toString();
    }

    /**
     * Набор сообщений для локализации.
     */
    @Localizable
    interface IMessagesList {
        /**
         * The localized proxy is created once for the interface, and every toString call shares
         * it.
         */
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        /**
         * @return "Error"
         */
        @DefaultString("Error")
        String error();

        /**
         * @return "schemaId"
         */
        @DefaultString("schemaId")
        String schemaId();

        /**
         * @return "schemaRow"
         */
        @DefaultString("schemaRow")
        String schemaRow();

        /**
         * @return "configId"
         */
        @DefaultString("configId")
        String configId();

        /**
         * @return "configRow"
         */
        @DefaultString("configRow")
        String configRow();
    }
}
