/*
 * Schema-side description of a property group declared with type "reference", plugged into
 * AbstractSchemaPropertyGroup through its overridable hooks. The inherited restriction-type check
 * is extended to require a "path" and a "discriminatorProperty" entry. The path must compile as an
 * XPath expression, must be absolute, and must start at the schema's root name. Consistency and
 * default-value checks are left empty, so those steps add nothing for references. All findings go
 * through addError.
 */
package com.e1c.chassis.config.schema.yaml.internal.schema.types.validation;

import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public class ReferenceSchemaPropertyGroup extends AbstractSchemaPropertyGroup {

    public ReferenceSchemaPropertyGroup(PropertyGroup propertyGroup,
                                        YamlSchemaImpl schema) {
        super(propertyGroup, schema);
    }

    /**
     * Reference groups have no consistency rules to check.
     */
    @Override
    protected void validateConsistency() {
    }

    @Override
    protected void validatePropertyRestrictionTypes() {
        // Inherited restriction-type errors are recorded before the reference-specific ones.
        super.validatePropertyRestrictionTypes();
        validateRef();
    }

    protected void validateRef() {
        // A missing path and a missing discriminatorProperty are checked independently, so both
        // can be reported for one group.
        Property pathProperty = propertyGroup.getProperty("path");

        if (pathProperty == null) {
            String message = IMessagesList.Messages.no_ref_specified_for_reference_name__0(propertyGroup.getName());
            addError(message, propertyGroup);
        }

        Property discriminatorProperty =
                propertyGroup.getProperty("discriminatorProperty");
        if (discriminatorProperty == null) {
            String message = IMessagesList.Messages
                    .no_discriminator_property_specified_for_reference_name__0(propertyGroup.getName());
            addError(message, propertyGroup);
        }

        if (pathProperty != null) {

            // A new XPath object is made on each call. Compiling serves only as a syntax check,
            // and the compiled expression is discarded.
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();

            try {
                String schemaXPath = pathProperty.getStringValue();
                xpath.compile(schemaXPath);

                // With root name "config": "/config/servers" passes. "/config" also passes,
                // because the appended slash gives "/config/". "/configs/x" fails the root check,
                // and "config/x" fails as not absolute.
                if (!schemaXPath.startsWith("/")) {
                    String message = IMessagesList.Messages.path_for_reference_is_not_absolute_path__0__name__1(
                            schemaXPath, propertyGroup.getName());
                    addError(message, propertyGroup);
                } else if (!(schemaXPath + "/").startsWith("/" + schema.getRootName() + "/")) {
                    String message = IMessagesList.Messages
                            .root_names_in_schema_and_path_are_different(schema.getRootName(), schemaXPath);
                    addError(message, propertyGroup);
                }

            } catch (XPathExpressionException e) {
                // When the path does not compile, only this error is raised; the absolute and
                // root-name checks are skipped.
                String message = IMessagesList.Messages
                        .invalid_path_specified_for_reference(pathProperty.getStringValue(),
                                propertyGroup.getName());
                addError(message, propertyGroup);
            }

        }


    }

    /**
     * Type name this group answers to, matching the "reference" case in
     * SchemaPropertyGroupExtractor.
     */
    @Override
    protected String getType() {
        return "reference";
    }

    @Override
    protected List<String> getAllowableRestrictionNames() {
        return YamlSchemaConstants.REFERENCE_RESTRICTIONS;
    }

    /**
     * No check is done, so any default value on a reference is accepted here.
     */
    @Override
    protected void validateDefault(Property defaultValue) {

    }

    @Localizable
    interface IMessagesList{
        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);


        @DefaultString("No path specified for reference, name: \"{0}\".")
        String no_ref_specified_for_reference_name__0(String name);

        @DefaultString("No discriminatorProperty specified for reference, name: \"{0}\".")
        String no_discriminator_property_specified_for_reference_name__0(String name);

        @DefaultString("Invalid path specified for reference, path: \"{0}\", name: \"{1}\".")
        String invalid_path_specified_for_reference(String path, String name);

        @DefaultString("Path for reference is not absolute, path: \"{0}\", name: \"{1}\".")
        String path_for_reference_is_not_absolute_path__0__name__1(String path, String name);


        @DefaultString("Root names in schema and path are different, schemaRootName: \"{0}\", path: \"{1}\".")
        String root_names_in_schema_and_path_are_different(String schemaRootName, String path);
    }
}
