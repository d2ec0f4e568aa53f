/*
 * Resolves XPath-like paths such as "/root/services[kind='http']/port" against a tree of Java
 * config beans, reading fields by reflection after mapping each schema property name to its Java
 * field name through the schema. resolveReference checks the root segment, splits the rest into
 * parts and hands each one to resolvePart; when the current value is a list, every element is
 * resolved and the non-null results are collected. A part can be a plain name, a 1-based index or
 * a name=value condition. Condition matches are gathered in a ResolvingList, which must hold
 * exactly one item by the end of resolution.
 */
package com.e1c.chassis.config.schema.yaml.internal.config;

import com.e1c.chassis.config.schema.ConfigValidationException;
import com.e1c.chassis.config.schema.TypedConfigException;
import com.e1c.chassis.config.schema.yaml.internal.XPathResolvingException;
import com.e1c.chassis.config.schema.yaml.internal.config.wrap.WrapperInternals;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.utils.ReflectionUtils;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeUtils;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class ReferenceProcessor {

    /**
     * Localizable messages whose DefaultString text is filled positionally, so argument {0} takes
     * the first parameter.
     */
    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Failed to resolve reference, path: {0}.")
        String failed_to_resolve_reference_path__0(String xpath);

        @DefaultString("Failed to resolve path, path: {0}, reason: {1}.")
        String failed_to_resolve_path(String xpath, String reason);

        @DefaultString("Inconsistent types in path and class: field in path is indexed whereas in class it is not a list, fieldName: \"{0}\", className: \"{1}\", path part: \"{2}\".")
        String inconsistent_types_in_path_class(String fieldName, String className, String pathPart);

        @DefaultString("Property is not found, propertyName: \"{0}\", className: \"{1}\".")
        String property_not_found(String propertyName, String className);

        @DefaultString("Part of path part is null, part: \"{0}\", path: {1}.")
        String parent_of_path_part_is_null(String part, String path);

        @DefaultString("Path is not absolute, path: {0}.")
        String path_is_not_absolute_path__0(String path);

        @DefaultString("Ambiguous reference resolution, found {0} items, path: {1}.")
        String ambiguous_reference_resolution_found__0__items_path__1(String count, String path);

        @DefaultString("Incorrect path, path root element differs from schema root element, path: {0},"
                + "schema root name: \"{1}\".")
        String schema_and_path_root_names_differ(String path, String schemaRootName);

        @DefaultString("Index is out of list bounds, index: {0}, list size: {1}, path part: \"{2}\".")
        String index_out_of_list_bounds(String index, String size, String pathPart);
    }

    /**
     * Builds a discriminator path for the reference and fails with ConfigValidationException when
     * it resolves to nothing, which for a condition part means no matching item. More than one
     * match makes resolveReference throw XPathResolvingException instead.
     */
    public static void validateReference(String discriminatorPropertyName, String discriminatorPropertyValue,
            String schemaPath, Object config, YamlSchemaImpl schema) {
        ReferenceProcessor resolver = new ReferenceProcessor(config, schema);
        String xpath = generateXPath(schemaPath, discriminatorPropertyName, discriminatorPropertyValue);
        Object resolvedReference = resolver.resolveReference(xpath);
        if (resolvedReference == null) {
            String message = IMessagesList.Messages.failed_to_resolve_reference_path__0(xpath);
            throw new ConfigValidationException(message);
        }
    }

    /**
     * Appends a quoted equality condition, e.g. ("/root/services", "kind", "http") gives
     * "/root/services[kind='http']".
     */
    public static String generateXPath(String schemaRefPath, String discriminatorPropertyName,
            String discriminatorPropertyValue) {
        return schemaRefPath + "[" + discriminatorPropertyName + "='" + discriminatorPropertyValue + "']";
    }

    /**
     * Bean that a path's root segment stands for. Every resolution starts here.
     */
    private Object rootJavaBean;
    private YamlSchemaImpl schema;

    public ReferenceProcessor(Object rootJavaBean, YamlSchemaImpl schema) {
        super();
        this.rootJavaBean = rootJavaBean;
        this.schema = schema;
    }

    /**
     * Accepts only absolute paths whose first segment is the schema root name. Both "/root" and
     * "/root/" resolve to the root bean itself.
     */
    public Object resolveReference(String xpath) throws XPathResolvingException {
        // Appending "/" before the prefix check makes "/root" pass while "/rootx/a" is rejected
        // for a schema root named "root".
        if (!xpath.startsWith("/")) {
            String message = IMessagesList.Messages.path_is_not_absolute_path__0(xpath);
            throw new XPathResolvingException(message);
        }
        if (!(xpath + "/").startsWith("/" + this.schema.getRootName() + "/")) {
            String message = IMessagesList.Messages.schema_and_path_root_names_differ(xpath, this.schema.getRootName());
            throw new XPathResolvingException(message);
        }
        // "/root/a/b[2]" splits into ["a", "b[2]"], and "/root" gives [""].
        String[] parts = splitByParts(xpath);
        if (parts.length == 1 && parts[0].equals("")) { // if root path
            return this.rootJavaBean;
        }
        // Replaced after each part; it may become a list when a part lands on a list field or a
        // condition filter.
        Object resolved = this.rootJavaBean;
        try {
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                // A list here is mapped element by element and null results are dropped. The new
                // list is a plain ArrayList, so the single-match rule below does not apply to it.
                if (TypeUtils.isList(resolved)) {
                    @SuppressWarnings("unchecked")
                    List<Object> resolvedList = (List<Object>) resolved;
                    List<Object> resolvedResultList = new ArrayList<>();
                    for (Object res : resolvedList) {
                        Object resolvedResult = resolvePart(res, part, xpath);
                        if (resolvedResult != null) {
                            resolvedResultList.add(resolvedResult);
                        }
                    }
                    resolved = resolvedResultList;
                } else {
                    resolved = resolvePart(resolved, part, xpath);
                }
            }
            // Only a ResolvingList, produced by a condition on the last part, is reduced: 0 items
            // give null, 1 item gives that item, more than 1 throws.
            if (!(TypeUtils.isList(resolved))) {
                return resolved;
            } else {
                @SuppressWarnings("unchecked")
				List<Object> list = (List<Object>) resolved;
                if (!(resolved instanceof ResolvingList<?>)) {
                    return resolved;
                }
                if (list.size() == 0) {
                    return null;
                } else if (list.size() > 1) {
                    String message =
                            IMessagesList.Messages.ambiguous_reference_resolution_found__0__items_path__1(
                                    String.valueOf(list.size()), xpath);
                    throw new XPathResolvingException(message);
                } else {
                    return list.get(0);
                }
            }
        } catch (IllegalAccessException e) {
            // Reflection access failures are wrapped in the unchecked TypedConfigException.
            throw new TypedConfigException(e);
        }
    }

    /**
     * Resolves one path part against one parent bean. The schema alias is looked up for the
     * refined wrapper class, but the field is read from the parent's actual class.
     */
    @SuppressWarnings("unchecked")
    private Object resolvePart(Object parent, String part, String xpath) throws IllegalAccessException {

        // A null parent means an earlier part led to a missing value, so the whole path fails
        // instead of yielding null.
        if (parent == null) {
            String message = IMessagesList.Messages.parent_of_path_part_is_null(part, xpath);
            String exMessage = IMessagesList.Messages.failed_to_resolve_path(xpath, message);
            throw new XPathResolvingException(exMessage);
        }
        String name = extractName(part);
        
        Class<?> configClass = WrapperInternals.getRefinedClass(parent.getClass());
        String javaName = this.schema.getJavaAliasForPropertyOfClass(name,
                configClass);
        // Field lookup and setAccessible run in privileged blocks so reflection also works when a
        // security manager is present.
        Field javaBeanField = AccessController.doPrivileged((PrivilegedAction<Field>) () ->
                ReflectionUtils.getField(javaName, parent.getClass()));
        if (javaBeanField == null) {
            String message = IMessagesList.Messages.property_not_found(name, parent.getClass().getName());
            String exMessage = IMessagesList.Messages.failed_to_resolve_path(xpath, message);
            throw new XPathResolvingException(exMessage);
        }
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            javaBeanField.setAccessible(true);
            return null;
        });
        Object propertyObj = javaBeanField.get(parent);
        // A part without a closing bracket returns the field value as is.
        if (!part.endsWith("]")) { // not indexed path part
            return propertyObj;
        }
        // "b[2]" takes the index route. "b[kind='x']" is not an integer, so it is tested as a
        // condition.
        if (isListIndexedPart(part)) {
            return resolveListIndexed(parent, propertyObj, javaBeanField.getName(), part, xpath);
        } else if (isIndexedConditionalPart(part)) {
            return resolveConditionalPart(parent, propertyObj, javaBeanField.getName(), part, xpath);
        } else {
            // Bracket text that is neither an integer nor contains "=" is ignored and the raw
            // field value is returned.
            return propertyObj;
        }
    }

    /**
     * Only checks for "=" inside a bracketed part; the text around "=" is parsed later.
     */
    private boolean isIndexedConditionalPart(String part) {
        return part.contains("[") && part.endsWith("]") && part.contains("=");
    }

    /**
     * On a list field this returns a ResolvingList of matches, on a map field null, and on a
     * single object the object itself or null.
     */
    private Object resolveConditionalPart(Object parent, Object propertyObj, String propertyName, String part,
            String xpath) throws IllegalAccessException {
        String condition = extractCondition(part);
        String name = extractConditionName(condition);
        String value = extractConditionValue(condition);
        if (TypeUtils.isList(propertyObj)) {
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) propertyObj;
            return resolveListCondition(list, name, value, xpath);
        } else if (TypeUtils.isMap(propertyObj)) {
            return null;
            // TODO: map resolve
        } else {
            return isSatisfy(propertyObj, name, value) ? propertyObj : null;
        }
    }

    /**
     * A ResolvingList is used so resolveReference can tell filter results apart from ordinary list
     * fields.
     */
    private Object resolveListCondition(List<Object> list, String name, String conditionalValue, String xpath)
            throws IllegalAccessException {
        List<Object> result = new ResolvingList<>();
        for (Object obj : list) {
            if (isSatisfy(obj, name, conditionalValue)) {
                result.add(obj);
            }
        }
        return result;
    }

    /**
     * Compares the field's toString() with the condition text, so an int port 8080 matches "8080".
     * A null object, an unknown field or a null field value never matches.
     */
    private boolean isSatisfy(Object propertyObj, String name, String value) throws IllegalAccessException {
        if (propertyObj == null) {
            return false;
        }
        String javaName = this.schema.getJavaAliasForPropertyOfClass(name,
                WrapperInternals.getRefinedClass(propertyObj.getClass()));
        Field javaBeanField = AccessController.doPrivileged((PrivilegedAction<Field>) () ->
                ReflectionUtils.getField(javaName, propertyObj.getClass()));
        if (javaBeanField == null) {
            return false;
        }
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            javaBeanField.setAccessible(true);
            return null;
        });
        Object fieldValue = javaBeanField.get(propertyObj);
        if (fieldValue == null) {
            return false;
        }
        return value.equals(fieldValue.toString());
    }

    /**
     * Takes the text between the first "[" and the last "]", e.g. "kind='http'" from
     * "services[kind='http']".
     */
    private String extractCondition(String part) {
        int startIndex = part.indexOf("[");
        int endIndex = part.lastIndexOf("]");
        return part.substring(startIndex + 1, endIndex);
    }

    /**
     * The limit of 2 splits only at the first "=", so "a=b=c" gives name "a".
     */
    private String extractConditionName(String condition) {
        return condition.split("=", 2)[0];
    }

    /**
     * Strips one pair of matching single or double quotes, so 'http' and "http" both become http.
     * A value without quotes, or with only one of them, is returned unchanged.
     */
    private String extractConditionValue(String condition) {
        String value = condition.split("=", 2)[1];
        if (value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1);
        } else if (value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        } else {
            return value;
        }
    }

    /**
     * Uses 1-based XPath indexing: "items[1]" returns list.get(0), and index 0 or anything above
     * the size throws.
     */
    @SuppressWarnings("unchecked")
    private Object resolveListIndexed(Object parent, Object propertyObj, String propertyName, String part,
            String xpath) {
        int index = extractIndex(part);
        if (!(TypeUtils.isList(propertyObj))) {
            String message = IMessagesList.Messages.inconsistent_types_in_path_class(propertyName,
                    parent.getClass().getName(), part);
            throw new XPathResolvingException(message);
        }
        List<Object> list = (List<Object>) propertyObj;
        if (index < 1 || index > list.size()) {
            String message = IMessagesList.Messages.index_out_of_list_bounds(String.valueOf(index),
                    String.valueOf(list.size()), part);
            throw new XPathResolvingException(IMessagesList.Messages.failed_to_resolve_path(xpath, message));
        }
        return list.get(index - 1);
    }

    /**
     * A bracketed part counts as indexed only when its bracket text parses as an integer.
     */
    private boolean isListIndexedPart(String part) {
        if (part.contains("[") && part.contains("]")) {
            int index = extractIndex(part);
            return index != -1;
        }
        return false;
    }

    private String extractName(String part) {
        if (!part.contains("[")) {
            return part;
        }
        int startIndex = part.indexOf("[");
        return part.substring(0, startIndex);
    }

    /**
     * Returns -1 when the bracket text is not an integer, and callers read -1 as "not an index".
     */
    private int extractIndex(String part) {
        int startIndex = part.indexOf("[");
        int endIndex = part.lastIndexOf("]");
        String indexStr = part.substring(startIndex + 1, endIndex);
        try {
            return Integer.parseInt(indexStr);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Removes the "/root" prefix and one following slash before splitting. resolveReference has
     * already checked that the prefix is present.
     */
    private String[] splitByParts(String xpath) {
        String prefix = "/" + schema.getRootName();
        xpath = xpath.substring(prefix.length());
        if (xpath.startsWith("/"))
            xpath = xpath.substring(1);
        return xpath.split("/");
    }

    /**
     * Marker type for condition results, checked with instanceof in resolveReference.
     */
    private static class ResolvingList<E> extends ArrayList<E> {

    }

}
