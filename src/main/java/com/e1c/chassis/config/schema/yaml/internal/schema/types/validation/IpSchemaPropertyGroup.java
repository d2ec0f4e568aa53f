/*
 * Checks the default value of an ip-typed schema group. validateDefault rejects a null value, then
 * runs validateIp, which tests that the text is an IP address or host name and that it respects
 * the group's allow-wildcard setting. It then repeats the address-or-host-name test with its own
 * message. Errors are recorded through addError, so an invalid value receives both the id-bearing
 * message from validateIp and the incorrect-default message.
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

public class IpSchemaPropertyGroup extends AbstractSchemaPropertyGroup {
    public IpSchemaPropertyGroup(PropertyGroup propertyGroup, YamlSchemaImpl schema) {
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
        return "ip";
    }

    @Override
    protected List<String> getAllowableRestrictionNames() {
        return YamlSchemaConstants.IP_RESTRICTIONS;
    }

    @Override
    protected void validateDefault(Property property) {
        if (property.getValue() == null) {
            // Nothing is left to check for a null default, so the remaining tests are skipped.
            String message = IMessagesList.Messages.empty_default_ip_name__0__value__1(propertyGroup.getName());
            addError(message, property);
            return;
        }
        String value = property.getValue().toString();
        validateIp(value, property);
        if (!InetAddressUtils.isIpAddressOrHostName(value)) {
            String message = IMessagesList.Messages.incorrect_default_ip_name__0__value__1(propertyGroup.getName(), value);
            addError(message, property);
        }
    }

    /**
     * ipProperty supplies the path placed in each message as the id. The wildcard test runs only
     * when allow-wildcard is a scalar property. Boolean.parseBoolean makes anything other than
     * "true" in any letter case forbid wildcards, while an absent setting allows them.
     */
    protected void validateIp(String ip, Property ipProperty) {
        if (!InetAddressUtils.isIpAddressOrHostName(ip)) {
            String message = IMessagesList.Messages.default_value_for_ip_is_not_valid_name__0__value__1(
                    propertyGroup.getName(),
                    ip,
                    ipProperty.getPath());
            addError(message, ipProperty);
        }

        IConfigurable allowWildcardConfigurable = propertyGroup.getConfigurable("allow-wildcard");
        if (allowWildcardConfigurable != null && allowWildcardConfigurable.isProperty()) {
            String allowWildcardStr = allowWildcardConfigurable.asProperty().getStringValue();
            boolean allowWildcard = Boolean.parseBoolean(allowWildcardStr);
            if (!allowWildcard && InetAddressUtils.isIpWithWildcard(ip)) {
                String message = IMessagesList.Messages.default_value_for_ip_is_not_consistent_with_allowwildcard_restriction(
                        propertyGroup.getName(),
                        ip,
                        ipProperty.getPath());
                addError(message, ipProperty);
            }
        }
    }

    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

        @DefaultString("Empty default ip, name: \"{0}\".")
        String empty_default_ip_name__0__value__1(String name);

        @DefaultString("Incorrect default ip: name: \"{0}\", value: \"{1}\".")
        String incorrect_default_ip_name__0__value__1(String name, String value);

        @DefaultString("Default value for attribute of ip type is not a valid, name: \"{0}\", value: \"{1}\", id: \"{2}\".")
        String default_value_for_ip_is_not_valid_name__0__value__1(String name, String value, String id);
        
        @DefaultString("Default value for attribute of ip type is not consistent with allow-wildcard restriction, name: \"{0}\", value: \"{1}\", id: \"{2}\".")
        String default_value_for_ip_is_not_consistent_with_allowwildcard_restriction(String name, String value, String id);
    }
}
