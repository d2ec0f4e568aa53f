package com.e1c.chassis.config.schema.yaml;

import com.e1c.chassis.config.schema.IDocumentElementIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Идентификатор элемента YAML-документа: путь из сегментов, разделённых "/",
 * например "/server/items[1]/name".
 */
public class YamlDocumentElementIdentifier implements IDocumentElementIdentifier {

    /**
     * Сегменты пути. Для пути с ведущим "/" первый сегмент пустой: "/server/port" даёт
     * ["", "server", "port"].
     */
    private final List<String> path;

    /**
     * Конструктор.
     *
     * @param path - путь, сегменты которого разделены "/"
     */
    public YamlDocumentElementIdentifier(String path) {
        this.path = new ArrayList<>(Arrays.asList(path.split("/")));
    }

    /**
     * Конструктор.
     *
     * @param path - сегменты пути, список копируется
     */
    public YamlDocumentElementIdentifier(List<String> path) {
        this.path = new ArrayList<>(path);
    }

    /**
     * Callers shorten the path in place through this list, and toString follows the change.
     *
     * @return изменяемый список сегментов пути
     */
    public List<String> getPath() {
        return path;
    }

    @Override
    public String toString() {
        return String.join("/", path);
    }
}
