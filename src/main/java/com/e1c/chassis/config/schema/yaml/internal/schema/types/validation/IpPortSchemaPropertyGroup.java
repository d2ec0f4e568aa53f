/*
 * Checks the default value of an ipPort-typed schema group, which must be host:port or
 * [IPv6]:port. validateDefault first rejects a null value and any malformed IPv6 bracket form. It
 * then splits the text at its last colon and hands the host part to validateIp and the port part
 * to validatePort. Problems are recorded through addError rather than thrown, and the host and
 * port checks both run, so one value can collect several errors. The only other setting read is
 * the group's allow-wildcard flag.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.yaml.internal.IConfigurable;
import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.internal.utils.InetAddressUtils;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.List;

public class IpPortSchemaPropertyGroup extends AbstractSchemaPropertyGroup {
    public IpPortSchemaPropertyGroup(PropertyGroup propertyGroup, YamlSchemaImpl schema) {
        super(propertyGroup, schema);
    }

    /**
     * This type has no pair of restrictions to compare, so nothing is reported.
     */
    @Override
    protected void validateConsistency() {
    }

    @Override
    protected String getType() {
        return "ipPort";
    }

    @Override
    protected List<String> getAllowableRestrictionNames() {
        return YamlSchemaConstants.IP_PORT_RESTRICTIONS;
    }

    /**
     * value is the whole original text, used only in messages, and ipPort is the property each
     * error attaches to. Both checks run independently, so an invalid host that also looks like a
     * wildcard gets two errors.
     */
    protected void validateIp(String ip, String value, Property ipPort) {
        if (!InetAddressUtils.isIpAddressOrHostName(ip)) {
            String message = IMessagesList.Messages.ip_of_ipport_type_is_not_a_valid_ip__0(propertyGroup.getName(), value);
            addError(message, ipPort);
        }

        // The wildcard test applies only when allow-wildcard is present as a scalar property; if
        // it is absent or a group, wildcard hosts pass.
        IConfigurable allowWildcardConfigurable = propertyGroup.getConfigurable("allow-wildcard");
        if (allowWildcardConfigurable != null && allowWildcardConfigurable.isProperty()) {
            String allowWildcardStr = allowWildcardConfigurable.asProperty().getStringValue();
            // Boolean.parseBoolean gives true only for "true" in any letter case, so a setting
            // such as "yes" counts as false and makes wildcard hosts an error.
            boolean allowWildcard = Boolean.parseBoolean(allowWildcardStr);
            if (!allowWildcard && InetAddressUtils.isIpWithWildcard(ip)) {
                String message = IMessagesList.Messages.default_value_for_ipport_is_not_consistent_with_allowwildcard_restriction(
                        propertyGroup.getName(), value, ipPort.getPath());
                addError(message, ipPort);
            }
        }
    }

    /**
     * Accepts ports 1..65535 inclusive: "0", "-1" and "65536" get the range error, while "abc" or
     * "99999999999", which overflows int, make parseInt throw and get the not-an-integer error.
     */
    protected void validatePort(String port, String value, Property ipPort) {
        try {
            int portValue = Integer.parseInt(port);
            if (portValue <= 0 || portValue > 65535) {
                String message = IMessagesList.Messages.port_value_of_ipport_type_is_not_in_range_value__0(
                        propertyGroup.getName(), value);
                addError(message, ipPort);
            }
        } catch (NumberFormatException e) {
            String message = IMessagesList.Messages.port_of_ipport_type_is_not_an_integer_value__0(propertyGroup.getName(), value);
            addError(message, ipPort);
        }
    }

    @Override
    protected void validateDefault(Property property) {
        if (property.getValue() == null) {
            String message = IMessagesList.Messages.empty_default_ipport(propertyGroup.getName());
            addError(message, property);
            return;
        }

        String value = property.getValue().toString();
        // A leading bracket marks the IPv6 form; for "[::1]:8080" the closing bracket is at index
        // 4 and index 5 must be the colon, otherwise the value is rejected before splitting.
        if (value.startsWith("[")) {
            // IPv6 address
            int closedBracketIndex = value.indexOf("]");
            if (closedBracketIndex == -1) {
                String message = IMessagesList.Messages.no_closed_square_bracket_in_default_value_for_ip_address_name__0__value__1(
                        propertyGroup.getName(), value);
                addError(message, property);
                return;
            }

            // Covers both a value ending right after the bracket, such as "[::1]", and one with
            // other text after it, such as "[::1]x80"; the length test comes first so charAt
            // cannot read past the end.
            if (value.length() == closedBracketIndex + 1 || value.charAt(closedBracketIndex + 1) != ':') {
                String message = IMessagesList.Messages.colon_shall_be_followed_by_ipv6_address_name__0__value__1(
                        propertyGroup.getName(), value);
                addError(message, property);
                return;
            }
        } else if (InetAddressUtils.isIPv6Address(value)) {
            // IPv6 reference shall be enclosed within [] for port specification
            String message = IMessagesList.Messages.ipv6_address_shall_be_enclosed_with_square_brackets_name__0__value__1(
                    propertyGroup.getName(), value);
            addError(message, property);
            return;
        }

        // Splitting at the last colon keeps the colons inside a bracketed host: "[::1]:8080" gives
        // host "[::1]", brackets included, and port "8080"; "db:5432" gives "db" and "5432".
        int idx = value.lastIndexOf(':');
        // A value with no colon, such as "db", or ending in one, such as "db:", has no port and
        // gets the format error.
        if (idx != -1 && idx != value.length() - 1) {
            String ip = value.substring(0, idx);
            String port = value.substring(idx + 1);
            validateIp(ip, value, property);
            validatePort(port, value, property);
        } else {
            String message = IMessagesList.Messages.default_ipport_value_is_not_in_format_ipport_name__0__value__1(
                    propertyGroup.getName(), value);
            addError(message, property);
        }
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Ip of ipPort type is not a valid IP, name: \"{0}\", value: \"{1}\".")
        String ip_of_ipport_type_is_not_a_valid_ip__0(String name, String value);

        @DefaultString("Port value of ipPort type is not in range 1..65535, name: \"{0}\", value: \"{1}\".")
        String port_value_of_ipport_type_is_not_in_range_value__0(String name, String value);

        @DefaultString("Port of ipPort type is not an integer, name: \"{0}\", value: \"{1}\".")
        String port_of_ipport_type_is_not_an_integer_value__0(String name, String value);

        @DefaultString("Empty default ipPort, name: \"{0}\".")
        String empty_default_ipport(String name);

        @DefaultString("Default ipPort value is not in format ip:port, name: \"{0}\", value: \"{1}\".")
        String default_ipport_value_is_not_in_format_ipport_name__0__value__1(String name, String value);

        @DefaultString("No closed square bracket in default value for IP address: name: \"{0}\", value: \"{1}\".")
        String no_closed_square_bracket_in_default_value_for_ip_address_name__0__value__1(String name, String value);

        @DefaultString("Colon shall be followed by IPv6 address, name: \"{0}\", value: \"{1}'.")
        String colon_shall_be_followed_by_ipv6_address_name__0__value__1(String name, String value);
        
        @DefaultString("IPv6 address for default value shall be enclosed with square brackets, name: \"{0}\", value: \"{1}\".")
        String ipv6_address_shall_be_enclosed_with_square_brackets_name__0__value__1(String name, String value);

        @DefaultString("Default value for ipPort is not consistent with allow-wildcard restriction, name: \"{0}\", value: \"{1}\", id: \"{2}\".")
        String default_value_for_ipport_is_not_consistent_with_allowwildcard_restriction(String name, String value, String id);
    }
}
