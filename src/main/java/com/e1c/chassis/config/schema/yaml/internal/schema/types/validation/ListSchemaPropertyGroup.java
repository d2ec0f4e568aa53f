/*
 * Validates list-typed schema groups: the elementType, minSize and maxSize restrictions, how they
 * agree, and the default value. validatePropertyRestrictionTypes extends the base checks with the
 * three restriction checks, and validateConsistency compares the two sizes. validateDefault checks
 * that the default is a list whose elements each convert to elementType, and for ip and ipPort
 * element types it also applies allow-wildcard to every element. Errors are recorded through
 * addError rather than thrown.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.utils.InetAddressUtils;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeConverter;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeUtils;
import com.e1c.chassis.gears.net.HostAndPort;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.List;

public class ListSchemaPropertyGroup extends AbstractSchemaPropertyGroup {
    /**
     * Custom type definitions looked up by type name; it must be non-null whenever elementType
     * names a type that is not embedded.
     */
    private PropertyGroup customTypes;

    public ListSchemaPropertyGroup(PropertyGroup propertyGroup, PropertyGroup customTypes, YamlSchemaImpl schema) {
        super(propertyGroup, schema);
        this.customTypes = customTypes;
    }

    @Override
    protected void validatePropertyRestrictionTypes() {
        // The base checks run first, then the list-specific ones; each records its own errors and
        // none stops the others.
        super.validatePropertyRestrictionTypes();
        validateElementType();
        validateMinSize();
        validateMaxSize();
    }

    @Override
    protected void validateConsistency() {
        // Equal sizes pass and a missing size skips the check; for example minSize 5 with maxSize
        // 3 is reported on the whole group.
        Long minSize = getLongProperty("minSize");
        Long maxSize = getLongProperty("maxSize");
        if (minSize != null && maxSize != null && minSize > maxSize) {
            String message = IMessagesList.Messages.minsize_higher_than_maxsize_minsize__0__maxsize__1(
                    propertyGroup.getName(),
                    minSize.toString(), maxSize.toString());
            addError(message, propertyGroup);
        }
    }

    /**
     * A missing elementType is reported on the group itself, since there is no property to attach
     * it to. An embedded type name is accepted without lookup, and any other name must match a
     * group in customTypes.
     */
    protected void validateElementType() {
        Property elementTypeProperty = getProperty("elementType");
        if (elementTypeProperty == null) {
            String message = IMessagesList.Messages.no_elementtype_specified_for_list_name__0(propertyGroup.getName());
            addError(message, propertyGroup);
            return;
        }

        String type = elementTypeProperty.getStringValue();
        if (YamlSchemaConstants.isEmbeddedType(type)) {
            return;
        }

        PropertyGroup customType = customTypes.getPropertyGroup(type);
        if (customType == null) {
            String message = IMessagesList.Messages.unknown_type_specified_for_elementtype_of_list_name__0__value__1(
                    propertyGroup.getName(),
                    type);
            addError(message, elementTypeProperty);
        }
    }

    /**
     * Zero and negative values are both rejected, so the smallest accepted minSize is 1; a value
     * validateLong cannot parse throws NumberFormatException and is reported with its raw text.
     */
    protected void validateMinSize() {
        Property property = getProperty("minSize");
        if (property == null) {
            return;
        }

        try {
            Long minSize = validateLong(property);
            if (minSize <= 0L) {
                String message = IMessagesList.Messages.invalid_minsize_minsize_lower_than_zero_name__0__value__1(
                        propertyGroup.getName(), minSize.toString());
                addError(message, property);
            }
        } catch (NumberFormatException e) {
            String message = IMessagesList.Messages.invalid_minsize_is_not_an_integer_name__0__value__1(
                    propertyGroup.getName(), property.getValue().toString());
            addError(message, property);
        }
    }

    /**
     * Same rules as validateMinSize: an absent maxSize is fine, while values of 0 or below and
     * non-integers are reported.
     */
    protected void validateMaxSize() {
        Property property = getProperty("maxSize");
        if (property == null) {
            return;
        }

        try {
            Long maxSize = validateLong(property);
            if (maxSize <= 0L) {
                String message = IMessagesList.Messages.invalid_maxsize_maxsize_lower_than_zero_name__0__value__1(
                        propertyGroup.getName(), maxSize.toString());
                addError(message, property);
            }
        } catch (NumberFormatException e) {
            String message = IMessagesList.Messages.invalid_maxsize_is_not_an_integer_name__0__value__1(
                    propertyGroup.getName(), property.getValue().toString());
            addError(message, property);
        }
    }

    @Override
    protected String getType() {
        return "list";
    }

    @Override
    protected List<String> getAllowableRestrictionNames() {
        return YamlSchemaConstants.LIST_RESTRICTIONS;
    }

    @Override
    protected void validateDefault(Property property) {
        // A default that is not a list is reported and the element checks are skipped.
        Object obj = property.getValue();
        if (!TypeUtils.isList(obj)) {
            String message = IMessagesList.Messages.default_value_for_list_is_not_list_name__0__value__1(
                    propertyGroup.getName());
            addError(message, property);
            return;
        }

        List<?> list = (List<?>) obj;

        // check that elements in list can be converted to specified elementType (if any)
        String elementType = getStringProperty("elementType");
        if (elementType == null) {
            // elementType restriction is not specified and already has been checked for this
            return;
        }

        String allowWildcardStr = getStringProperty("allow-wildcard");
        // Without an allow-wildcard setting wildcards are permitted; when it is set, only "true"
        // in any letter case permits them, so "yes" forbids them.
        boolean allowWildcard = allowWildcardStr == null ? true : Boolean.parseBoolean(allowWildcardStr);
        for (Object o : list) {
            // Elements may arrive wrapped in Property objects, so the raw value is unwrapped
            // before the conversion and wildcard tests.
            if (o instanceof Property) {
                o = ((Property) o).getValue();
            }

            // Each failing element adds its own error and the loop continues, so every bad element
            // is reported, and the wildcard test below still runs for it.
            if (!TypeConverter.canBeConverted(o, elementType)) {
                String message = IMessagesList.Messages.default_element_in_list_can_not_be_converted_to_type_name__0__type__1__element__2(
                        propertyGroup.getName(),
                        elementType,
                        o.toString());
                addError(message, property);
            }

            // For ip elements the whole text is tested for a wildcard; for ipPort elements
            // HostAndPort first splits off the port so that only the host part is tested.
            if ("ip".equals(elementType) && !allowWildcard && InetAddressUtils.isIpWithWildcard(o.toString())) {
                String message = IMessagesList.Messages.violated_allow_wildcard_restriction(o, property.getPath());
                addError(message, property);
            } else if ("ipPort".equals(elementType) && !allowWildcard) {
                HostAndPort hostAndPort = HostAndPort.fromString(o.toString());
                if (InetAddressUtils.isIpWithWildcard(hostAndPort.getHost())) {
                    String message = IMessagesList.Messages.violated_allow_wildcard_restriction(o, property.getPath());
                    addError(message, property);
                }
            }
        }
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Conflicted integer \"minSize\"/\"maxSize\" restrictions: minSize higher than maxSize, name: \"{0}\", minSize: \"{1}\", maxSize: \"{2}\".")
        String minsize_higher_than_maxsize_minsize__0__maxsize__1(String name, String minSize, String maxSize);

        @DefaultString("No elementType specified for list, name: \"{0}\".")
        String no_elementtype_specified_for_list_name__0(String name);

        @DefaultString("Unknown type specified for \"elementType\" of list, name: \"{0}\", value: \"{1}\".")
        String unknown_type_specified_for_elementtype_of_list_name__0__value__1(String name, String value);

        @DefaultString("Invalid minSize, minSize lower than zero, name: \"{0}\", value: \"{1}\".")
        String invalid_minsize_minsize_lower_than_zero_name__0__value__1(String name, String value);

        @DefaultString("Invalid minSize, minSize is not an integer, name: \"{0}\", value: \"{1}\".")
        String invalid_minsize_is_not_an_integer_name__0__value__1(String name, String value);

        @DefaultString("Invalid maxSize, maxSize lower than zero, name: \"{0}\", value: \"{1}\".")
        String invalid_maxsize_maxsize_lower_than_zero_name__0__value__1(String name, String value);

        @DefaultString("Invalid maxSize, minSize is not an integer, name: \"{0}\", value: \"{1}\".")
        String invalid_maxsize_is_not_an_integer_name__0__value__1(String name, String value);

        @DefaultString("Default value for list is not list, name: \"{0}\".")
        String default_value_for_list_is_not_list_name__0__value__1(String name);

        @DefaultString("Default element in list can not be converted to type, name: \"{0}\", type: \"{1}\", element: \"{2}\".")
        String default_element_in_list_can_not_be_converted_to_type_name__0__type__1__element__2(String name, String type, String element);

        @DefaultString("Violated \"allow-wildcard\" restriction, value: \"{0}\", id: \"{1}\".")
        String violated_allow_wildcard_restriction(Object value, String id);
    }
}
