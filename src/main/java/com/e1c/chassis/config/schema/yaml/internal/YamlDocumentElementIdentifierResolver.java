package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.chassis.config.schema.yaml.YamlDocumentElementIdentifier;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the row of an element in a YAML document from its path, such as "/server/items[2]/name",
 * where "[n]" is the 1-based position of an item in a sequence.
 */
public class YamlDocumentElementIdentifierResolver {

    private static final Pattern SEGMENT = Pattern.compile("(.*)\\[(.*)\\]");

    private final IndexedProperty root;

    /**
     * @param document the YAML text; multi-line values are allowed here
     */
    public YamlDocumentElementIdentifierResolver(String document) {
        this.root = YamlParser.parse(document, null).getRootIndexedProperty();
    }

    /**
     * Rows are 1-based, like the rows of YAML format errors.
     *
     * @return the row of the element's key, or of the sequence item
     * @throws IllegalArgumentException if the path is empty or does not start with "/", so no
     *             element can be looked up by it
     * @throws NoSuchElementException if the document has no such element; a caller may then try
     *             the parent path
     */
    public int getRowByPath(YamlDocumentElementIdentifier id) {
        List<String> path = id.getPath();
        if (path.size() < 2 || !path.get(0).isEmpty()) {
            throw new IllegalArgumentException("Not an absolute path: \"" + id + "\".");
        }
        IndexedProperty current = root;
        for (String segment : path.subList(1, path.size())) {
            if (segment.isEmpty()) {
                continue;
            }
            Matcher matcher = SEGMENT.matcher(segment);
            boolean indexed = matcher.matches();
            current = getChild(current, indexed ? matcher.group(1) : segment, id);
            if (indexed) {
                int index = Integer.parseInt(matcher.group(2));
                if (index < 1 || index > current.getChildren().size()) {
                    throw new NoSuchElementException("Not found element \"" + id + "\".");
                }
                current = current.getChildren().get(index - 1);
            }
        }
        return current.getRow() + 1;
    }

    private IndexedProperty getChild(IndexedProperty parent, String name, YamlDocumentElementIdentifier id) {
        for (IndexedProperty child : parent.getChildren()) {
            if (name.equals(child.getName())) {
                return child;
            }
        }
        throw new NoSuchElementException("Not found element \"" + id + "\".");
    }
}
