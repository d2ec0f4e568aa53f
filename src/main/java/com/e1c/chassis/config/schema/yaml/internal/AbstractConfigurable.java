/*
 * Builds a slash-delimited path for a configuration item by climbing its chain of parents. getPath
 * collects names from the item upward and asks the private getPath for each ancestor's segment,
 * where a list or set property contributes its name plus the item's position. It then reverses the
 * list and hands it to convertListToString, which drops null names and ensures a leading slash.
 */
package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public abstract class AbstractConfigurable implements IConfigurable {

    private static final String PATH_DELIMITER = "/";


    @Nonnull
    @Override
    public String getPath() {
        // Segments are gathered leaf first and reversed at the end; for example, "size" inside
        // group "limits" under a nameless root collects ["size", "limits"] and yields
        // "/limits/size".
        final List<String> path = new ArrayList<>();

        if (getName() != null) {
            path.add(getName());
        }

        // A root item yields "/name", or just "/" when it has no name.
        if (getParent() == null) {
            return convertListToString(path,PATH_DELIMITER);
        }

        IConfigurable configurable = this;
        while (configurable != null) {

            final IConfigurable parent = configurable.getParent();
            // A list or set element gets an entry of the collection's name with the element's 1-based
            // index. The collection itself then becomes the current item without adding its own name.
            if (parent != null && parent.isProperty() && (TypeUtils.isList(parent.asProperty().getValue())
                    || TypeUtils.isSet(parent.asProperty().getValue()))) {
                final String curPath = getPath(configurable, configurable.getParent());
                if (curPath != null) {
                    path.add(curPath);
                }
                configurable = parent;
                continue;
            }
            configurable = parent;

            if (configurable != null) {
                // Both arguments here are the same ancestor, so a group or plain property adds its
                // own name, and a nameless ancestor adds nothing.
                final String curPath = getPath(configurable, parent);
                if (curPath != null) {
                    path.add(curPath);
                }
            }
        }

        Collections.reverse(path);

        return convertListToString(path, PATH_DELIMITER);
    }

    @Nullable
    private String getPath(IConfigurable configurable, IConfigurable parent) {
        if (parent == null || parent.isPropertyGroup()) {
            return configurable.getName() == null ? null : configurable.getName();
        }

        if (TypeUtils.isList(parent.asProperty().getValue()) || TypeUtils.isSet(parent.asProperty().getValue())) {
            Property listProperty = parent.asProperty();
            // A set is indexed in its iteration order.
            final List<?> list = new ArrayList<>((Collection<?>) listProperty.getValue());
            // Positions come from indexOf, so elements are matched by equals; for example, the
            // second element of "ports" gives "ports[2]".
            final int index = list.indexOf(configurable) + 1;

            return parent.getName() + "[" + index + "]";
        }

        return parent.getName();
    }

    @Nonnull
    private String convertListToString(final List<String> list, String delimiter) {
        String result = list.stream().filter(Objects::nonNull).collect(Collectors.joining(PATH_DELIMITER));

        if (!result.startsWith(delimiter)) {
            result = delimiter + result;
        }

        return result;
    }

}
