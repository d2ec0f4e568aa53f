/*
 * Validates the schema declaration of a set-typed property through the validation hooks it
 * overrides from AbstractSchemaPropertyGroup. The restriction block must name an element type that
 * is either embedded or declared among the custom types. The optional minSize and maxSize must be
 * positive integers, and minSize may not exceed maxSize. A default must be a list whose elements
 * convert to the element type, and ip and ipPort elements are also checked against the
 * allow-wildcard restriction. Each problem is passed to addError against the group or the
 * offending property, so one pass can collect several errors.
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

/**
 * Set-specific validation on top of the common checks in AbstractSchemaPropertyGroup; the
 * inherited propertyGroup is the set declaration being checked.
 */
public class SetSchemaPropertyGroup extends AbstractSchemaPropertyGroup {

    /**
     * Group of custom type declarations, looked up by name in validateElementType whenever the
     * element type is not an embedded type.
     */
    private PropertyGroup customTypes;

    /**
     * customTypes is stored as given and is dereferenced without a null check in
     * validateElementType, so any schema whose element type is not embedded needs a non-null group
     * here.
     */
    public SetSchemaPropertyGroup(PropertyGroup propertyGroup, PropertyGroup customTypes,
                                  YamlSchemaImpl schema) {
        super(propertyGroup, schema);
        this.customTypes = customTypes;
    }

    @Override
    protected void validatePropertyRestrictionTypes() {
        // The common restriction checks run first, then the set-specific ones; the three checks
        // are independent, so a bad elementType does not stop minSize and maxSize from being
        // reported.
        super.validatePropertyRestrictionTypes();
        validateElementType();
        validateMinSize();
        validateMaxSize();
    }

    @Override
    protected void validateConsistency() {
        // If either bound is absent the comparison is skipped. For minSize 5 and maxSize 3 an
        // error is attached to the whole group, while equal bounds such as 4 and 4 pass.
        Long minSize = getLongProperty("minSize");
        Long maxSize = getLongProperty("maxSize");

        if (minSize != null && maxSize != null && minSize > maxSize) {
            String message = IMessagesList.Messages.
                    minsize_higher_than_maxsize_minsize__0__maxsize__1(
                            propertyGroup.getName(), minSize.toString(), maxSize.toString());
            addError(message, propertyGroup);
        }
    }

    /**
     * elementType is mandatory for a set, so its absence is reported on the group and nothing else
     * is checked.
     */
    protected void validateElementType() {
        Property elementTypeProperty = getProperty("elementType");
        if (elementTypeProperty == null) {
            String message = IMessagesList.Messages.no_elementtype_specified_for_list_name__0(
                    propertyGroup.getName());
            addError(message, propertyGroup);
            return;
        }

        String type = elementTypeProperty.getStringValue();
        // Embedded types need no lookup; any other name must match a group in customTypes, and a
        // miss is reported on the elementType property itself.
        if (YamlSchemaConstants.isEmbeddedType(type)) {
            return;
        }

        PropertyGroup customType = customTypes.getPropertyGroup(type);
        if (customType == null) {
            String message = IMessagesList.Messages.
                    unknown_type_specified_for_elementtype_of_list_name__0__value__1(
                            propertyGroup.getName(), type);
            addError(message, elementTypeProperty);
        }
    }

    /**
     * minSize is optional. When present it must parse through validateLong and be at least 1,
     * because the test is <= 0: both 0 and -2 are rejected.
     */
    protected void validateMinSize() {
        Property property = getProperty("minSize");

        if (property == null) {
            return;
        }

        try {
            Long minSize = validateLong(property);
            if (minSize <= 0L) {
                String message = IMessagesList.Messages.
                        invalid_minsize_minsize_lower_than_zero_name__0__value__1(
                                propertyGroup.getName(), minSize.toString());
                addError(message, property);
            }
        } catch (NumberFormatException e) {
            String message = IMessagesList.Messages.
                    invalid_minsize_is_not_an_integer_name__0__value__1(propertyGroup.getName(),
                            property.getValue().toString());
            addError(message, property);
        }
    }

    /**
     * Same rules as validateMinSize applied to maxSize: optional, must parse, and must be at least
     * 1.
     */
    protected void validateMaxSize() {
        Property property = getProperty("maxSize");

        if (property == null) {
            return;
        }

        try {
            Long maxSize = validateLong(property);

            if (maxSize <= 0L) {
                String message = IMessagesList.Messages.
                        invalid_maxsize_maxsize_lower_than_zero_name__0__value__1(
                                propertyGroup.getName(), maxSize.toString());
                addError(message, property);
            }
        } catch (NumberFormatException e) {
            String message = IMessagesList.Messages.
                    invalid_maxsize_is_not_an_integer_name__0__value__1(propertyGroup.getName(),
                            property.getValue().toString());
            addError(message, property);
        }
    }

    @Override
    protected String getType() {
        return "set";
    }

    @Override
    protected List<String> getAllowableRestrictionNames() {
        return YamlSchemaConstants.SET_RESTRICTIONS;
    }

    @Override
    protected void validateDefault(Property property) {
        // The default must be a list; otherwise the error is reported and the elements are not
        // examined.
        Object obj = property.getValue();
        if (!TypeUtils.isList(obj)) {
            String message = IMessagesList.Messages.
                    default_value_for_list_is_not_list_name__0__value__1(propertyGroup.getName());
            addError(message, property);
            return;
        }

        List<?> list = (List<?>)obj;

        // With no elementType there is nothing to convert against, and validateElementType has
        // already reported the missing type.
        String elementType = getStringProperty("elementType");
        if (elementType == null) {
            return;
        }

        // Boolean.parseBoolean returns true only for "true" in any letter case, so a present value
        // such as "yes" or "1" turns wildcards off.
        String allowWildcardStr = getStringProperty("allow-wildcard");
        // by default wildcards is allowed
        boolean allowWildcard = allowWildcardStr == null || Boolean.parseBoolean(allowWildcardStr);

        // Each element is checked on its own and every error is attached to the default property,
        // so a list with two bad elements yields two errors.
        for (Object o : list) {
            Object element;
            // List entries may arrive wrapped in Property objects; the raw value is unwrapped so
            // the conversion and wildcard checks see the same value.
            if (o instanceof Property) {
                element = ((Property)o).getValue();
            } else {
                element = o;
            }

            // A failed conversion does not skip the wildcard check below for the same element.
            if (!TypeConverter.canBeConverted(element, elementType)) {
                String message = IMessagesList.Messages.
                        default_element_in_list_can_not_be_converted_to_type_name__0__type__1__element__2(
                                propertyGroup.getName(), elementType, element.toString());
                addError(message, property);
            }

            // For ip the whole element string is tested for a wildcard. For ipPort the element is
            // first split into host and port and only the host is tested. Both tests run only when
            // wildcards are disallowed.
            if ("ip".equals(elementType) &&
                !allowWildcard && InetAddressUtils.isIpWithWildcard(element.toString())) {
                String message = IMessagesList.Messages.
                        violated_allow_wildcard_restriction(element, property.getPath());
                addError(message, property);
            } else if ("ipPort".equals(elementType) &&
                       !allowWildcard) {
                HostAndPort hostAndPort = HostAndPort.fromString(element.toString());
                if (InetAddressUtils.isIpWithWildcard(hostAndPort.getHost())) {
                    String message = IMessagesList.Messages.
                            violated_allow_wildcard_restriction(element, property.getPath());
                    addError(message, property);
                }
            }
        }
    }

    /**
     * Localized messages for this validator, created through LocalizableFactory. Each
     * DefaultString holds the fallback text, whose numbered placeholders line up with the method
     * parameters.
     */
    @Localizable
    interface IMessagesList {
        IMessagesList Messages =
                LocalizableFactory.create(IMessagesList.class);

        // Common validation
        @DefaultString("Conflicted integer \"minSize\"/\"maxSize\" restrictions: "
                + "minSize higher than maxSize, name: \"{0}\", minSize: \"{1}\", maxSize: \"{2}\".")
        String minsize_higher_than_maxsize_minsize__0__maxsize__1(String name, String minSize,
                                                                  String maxSize);

        @DefaultString("No elementType specified for set, name: \"{0}\".")
        String no_elementtype_specified_for_list_name__0(String name);
        @DefaultString("Unknown type specified for \"elementType\" of set, "
                + "name: \"{0}\", value: \"{1}\".")
        String unknown_type_specified_for_elementtype_of_list_name__0__value__1(String name,
                                                                                String value);

        @DefaultString("Invalid minSize, minSize lower than zero, name: \"{0}\", value: \"{1}\".")
        String invalid_minsize_minsize_lower_than_zero_name__0__value__1(String name,
                                                                         String value);
        @DefaultString("Invalid minSize, minSize is not an integer, name: \"{0}\", value: \"{1}\".")
        String invalid_minsize_is_not_an_integer_name__0__value__1(String name, String value);

        @DefaultString("Invalid maxSize, maxSize lower than zero, name: \"{0}\", value: \"{1}\".")
        String invalid_maxsize_maxsize_lower_than_zero_name__0__value__1(String name,
                                                                         String value);
        @DefaultString("Invalid maxSize, minSize is not an integer, name: \"{0}\", value: \"{1}\".")
        String invalid_maxsize_is_not_an_integer_name__0__value__1(String name, String value);

        // Default validation
        @DefaultString("Default value for set is not set, name: \"{0}\".")
        String default_value_for_list_is_not_list_name__0__value__1(String name);
        @DefaultString("Default element in set can not be converted to type, "
                + "name: \"{0}\", type: \"{1}\", element: \"{2}\".")
        String default_element_in_list_can_not_be_converted_to_type_name__0__type__1__element__2(
                String name, String type, String element);

        @DefaultString("Violated \"allow-wildcard\" restriction, value: \"{0}\", id: \"{1}\".")
        String violated_allow_wildcard_restriction(Object value, String id);
    }
}
