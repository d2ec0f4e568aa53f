/*
 * Maps a schema property group to the AbstractSchemaPropertyGroup subclass that validates it,
 * keyed by its declared type. The type comes from "type", else from an embedded "base", else it is
 * "string". That name is then passed through schema.getOriginalType before the switch. Only the
 * list, set and map groups also receive the customTypes group. A name that matches no case and is
 * not a custom type in the schema raises SchemaValidationException. A name that is a custom type
 * yields null rather than an object.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.SchemaValidationException;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

/**
 * Create an object of a specific schema property group, which contains validation methods.
 *
 */
public final class SchemaPropertyGroupExtractor {

    /**
     * Extract schema property group.
     *
     * @param propertyGroup - property group that we need to hold.
     * @param customTypes   - custom types description.
     * @param schema
     * @return a specific object, which contains validation methods.
     */
    public static AbstractSchemaPropertyGroup extract(PropertyGroup propertyGroup, PropertyGroup customTypes,
                                                      YamlSchemaImpl schema)
            throws SchemaValidationException {
        // Stays null only when the default branch finds the name among the schema's custom types.
        AbstractSchemaPropertyGroup group = null;

        String type = getType(propertyGroup);
        // The switch sees the name returned by getOriginalType, not the one written in the schema.
        type = schema.getOriginalType(type);

        switch (type) {
            case "string":
                group = new StringSchemaPropertyGroup(propertyGroup, schema);
                break;
            case "integer":
                group = new IntegerSchemaPropertyGroup(propertyGroup, schema);
                break;
            case "positiveInteger":
                group = new PositiveIntegerSchemaPropertyGroup(propertyGroup, schema);
                break;
            case "nonNegativeInteger":
                group = new NonNegativeIntegerSchemaPropertyGroup(propertyGroup, schema);
                break;
            // The "double" type is handled by the BigDecimal-based group.
            case "double":
                group = new BigDecimalSchemaPropertyGroup(propertyGroup, schema);
                break;
            case "boolean":
                group = new BooleanSchemaPropertyGroup(propertyGroup, schema);
                break;
            // Collection types are the only ones built with the customTypes group.
            case "list":
                group = new ListSchemaPropertyGroup(propertyGroup, customTypes, schema);
                break;
            case "set":
                group = new SetSchemaPropertyGroup(propertyGroup, customTypes, schema);
                break;
            case "map":
                group = new MapSchemaPropertyGroup(propertyGroup, customTypes, schema);
                break;
            case "enum":
                group = new EnumSchemaPropertyGroup(propertyGroup, schema);
                break;
            case "date":
                group = new DateSchemaPropertyGroup(propertyGroup, schema);
                break;
            case "dateTime":
                group = new DateTimeSchemaPropertyGroup(propertyGroup, schema);
                break;
            case "time":
                group = new TimeSchemaPropertyGroup(propertyGroup, schema);
                break;
            case "reference":
                group = new ReferenceSchemaPropertyGroup(propertyGroup, schema);
                break;
            case "ip":
                group = new IpSchemaPropertyGroup(propertyGroup, schema);
                break;
            case "port":
                group = new PortSchemaPropertyGroup(propertyGroup, schema);
                break;
            case "ipPort":
                group = new IpPortSchemaPropertyGroup(propertyGroup, schema);
                break;
            case "uuid":
                group = new UuidSchemaPropertyGroup(propertyGroup, schema);
                break;
            case "duration":
                group = new DurationSchemaPropertyGroup(propertyGroup, schema);
                break;
            case "byteSize":
                group = new ByteSizePropertyGroup(propertyGroup, schema);
                break;
            // An unmatched name is accepted only if the schema knows it as a custom type; in that
            // case group is left null and returned.
            default:
                PropertyGroup customTypePropertyGroup = schema.getCustomType(type);
                if (customTypePropertyGroup == null) {
                    throw new SchemaValidationException(IMessagesList.Messages.unknown_type_found(type));
                }
        }
        return group;
    }

    /**
     * Static-only helper; no instances are made.
     */
    private SchemaPropertyGroupExtractor() {
    }

    /**
     * Never returns null. For example, a group with only base "integer" gives "integer" (when
     * isEmbeddedType accepts it). A base that isEmbeddedType rejects is ignored and gives
     * "string". A group with neither entry also gives "string".
     */
    private static String getType(PropertyGroup propertyGroup) {
        String type = propertyGroup.getStringProperty("type");

        if (type != null) {
            return type;
        }

        String base = propertyGroup.getStringProperty("base");

        if (base != null && YamlSchemaConstants.isEmbeddedType(base)) {
            return base;
        }

        return "string";
    }

    /**
     * Message used only for the exception thrown from the default branch of extract.
     */
    @Localizable
    interface IMessagesList {
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);
        @DefaultString("Schema validation error: unknown type found: \"{0}\".")
        String unknown_type_found(String type);
    }
}
