package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.chassis.config.schema.IDocumentElementIdentifier;
import com.e1c.chassis.config.schema.yaml.YamlDocumentElementIdentifier;

/**
 * Класс преобразования пути к части в конфигурационном дереве, к пути в дереве описаний
 * Для этого все индексы удаляются из пути
 *
 */
public final class ConfigPathSchemaPathConverter {

    /**
     * Создает id из текущей id, удаляя все индексы из нее
     *
     * @param documentElementId - id элемента в дереве конфигурации
     * @return - id уже в дереве описаний
     */
    public static IDocumentElementIdentifier convert(IDocumentElementIdentifier documentElementId) {

        final String path = documentElementId.toString();

        // The non-greedy match removes each bracketed index on its own, so "a[1]/b[2]/c" becomes
        // "a/b/c". A greedy match would also drop "/b".
        return new YamlDocumentElementIdentifier(path.replaceAll("\\[.*?\\]",""));
    }

    private ConfigPathSchemaPathConverter() {}
}
