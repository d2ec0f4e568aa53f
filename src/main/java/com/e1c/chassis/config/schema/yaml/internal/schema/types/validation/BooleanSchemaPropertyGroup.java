/*
 * Supplies the boolean specifics to the inherited validate() flow: the type name, the allowed
 * restriction names from YamlSchemaConstants.BOOLEAN_RESTRICTIONS, and a default check.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;

import java.util.List;

public class BooleanSchemaPropertyGroup extends AbstractSchemaPropertyGroup {

    public BooleanSchemaPropertyGroup(PropertyGroup propertyGroup, YamlSchemaImpl schema) {
        super(propertyGroup, schema);
    }

    @Override
    protected String getType() {
        return "boolean";
    }

    @Override
    protected List<String> getAllowableRestrictionNames() {
        return YamlSchemaConstants.BOOLEAN_RESTRICTIONS;
    }

    @Override
    protected void validateDefault(Property property) {
        // String.valueOf must give exactly "true" or "false", so "True", "yes" or a null value
        // (which becomes "null") add an error.
        validateBoolean(property);
    }

    @Override
    protected void validateConsistency() {
    }

}
