/*
 * Holds one schema validation error: the message and element identifier, which go to the base
 * class, plus the row in the schema text. It renders them as a localized multi-line report.
 */
package com.e1c.chassis.config.schema.yaml;

import com.e1c.chassis.config.schema.SchemaValidationErrorInfo;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

/**
 * Класс с информацией об ошибке валидации схемы.
 */
public class YamlSchemaValidationErrorInfo extends SchemaValidationErrorInfo {

    /**
     * The value -1 means the row is unknown, and toString then leaves out the row line.
     */
    private int schemaRow = -1;

    /**
     * Конструктор.
     *
     * @param message   - сообщение
     * @param schemaId  - определитель элемента в документе
     * @param schemaRow - строка в схеме, которая содержит ошибку
     */
    public YamlSchemaValidationErrorInfo(String message, YamlDocumentElementIdentifier schemaId, int schemaRow) {
        super(message, schemaId);
        this.schemaRow = schemaRow;
    }

    public int getSchemaRow() {
        return schemaRow;
    }

    public YamlDocumentElementIdentifier getSchemaId() {
        return (YamlDocumentElementIdentifier) id;
    }

    /**
     * Example: message "X", an identifier and row 12 give "Error: X", then "   schemaId: …" and "
     * schemaRow: 12" on separate lines, each indented by three spaces. A null identifier or a row
     * of -1 drops its line.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(IMessagesList.Messages.error()).append(": ").append(this.getMessage());
        if (this.getId() != null) {
            builder.append(System.lineSeparator()).append("   ").append(IMessagesList.Messages.schemaId())
                    .append(": ").append(this.getId().toString());
        }
        if (schemaRow != -1) {
            builder.append(System.lineSeparator()).append("   ").append(IMessagesList.Messages.schemaRow())
                    .append(": ").append(schemaRow);
        }
        return builder.toString();
    }

    /**
     * Набор сообщений для локализации.
     */
    @Localizable
    interface IMessagesList {
        /**
         * Built once by LocalizableFactory and shared by every toString call as the source of the
         * labels.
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
    }
}
