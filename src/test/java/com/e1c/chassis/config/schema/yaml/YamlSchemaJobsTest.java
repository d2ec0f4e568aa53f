/*
 * Tests loading schemas from resources or text and validating them. Malformed YAML fails at parse
 * time, and rule violations fail during loading or explicit validation. Base-type cycles, type
 * resolution, enum defaults and the full error list with ids and rows are each covered by a test.
 * The resource and load helpers are shared with the config validation test.
 */
package com.e1c.chassis.config.schema.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.e1c.chassis.config.schema.ISchema;
import com.e1c.chassis.config.schema.InvalidSchemaFormatException;
import com.e1c.chassis.config.schema.SchemaValidationException;
import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaConstants;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Loading and validating a schema.
 */
public class YamlSchemaJobsTest
{
    static InputStream resource(final String name)
    {
        // Resources live under /sample/ on the test classpath; getResourceAsStream returns null
        // when the name is missing.
        return YamlSchemaJobsTest.class.getResourceAsStream("/sample/" + name);
    }

    static ISchema load(final String text)
    {
        // Encodes the text as UTF-8 so that loading does not depend on the platform charset.
        return new YamlSchemaLoader().loadSchema(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void loadsSchemaAndValidatesIt() throws IOException
    {
        final ISchema schema = new YamlSchemaLoader().loadSchema(resource("schema.yaml"));

        assertEquals("server", schema.getRootName());
        // The schema's toString must equal its source text. The resource is opened a second time
        // because the first stream has already been read.
        assertEquals(new String(resource("schema.yaml").readAllBytes(), StandardCharsets.UTF_8), schema.toString());
        new YamlSchemaValidator().validate(schema);
    }

    @Test
    public void rejectsTextThatIsNoSchema()
    {
        // An unclosed flow sequence is a YAML parse error. The later cases parse but break schema
        // rules, which load already rejects.
        assertThrows(InvalidSchemaFormatException.class, () -> load("server: [\n"));
        // These cases are empty text, a schema with no server section and an attribute name that
        // contains a space.
        assertThrows(SchemaValidationException.class, () -> load(""));
        assertThrows(SchemaValidationException.class, () -> load("customTypes:\n  A:\n    attributes:\n      x: string\n"));
        assertThrows(SchemaValidationException.class, () -> load("server:\n  attributes:\n    bad name: string\n"));
        // Self-based and mutually based types are loaded under a preemptive timeout, so an endless
        // walk up the base chain fails the test after 10 seconds instead of hanging.
        final SchemaValidationException cycle = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            assertThrows(SchemaValidationException.class,
                () -> load("customTypes:\n  A:\n    base: A\nserver:\n  a: 1\n"));
            return assertThrows(SchemaValidationException.class,
                () -> load("customTypes:\n  A:\n    base: B\n  B:\n    base: A\nserver:\n  a: 1\n"));
        });
        // In the A/B cycle the message names B.
        assertEquals("Cyclic chain of base types, type: \"B\".", cycle.getMessage());
    }

    @Test
    public void resolvesTypesOfElements()
    {
        // Cast to the implementation type to reach getHierarchicalType.
        final YamlSchemaImpl schema = (YamlSchemaImpl)load(
            "customTypes:\n  Host:\n    type: string\nserver:\n  attributes:\n    host:\n      type: Host\n");

        // An attribute declared with the custom type Host resolves to "Host", not to Host's
        // underlying string type.
        assertEquals("Host", schema.getHierarchicalType(new YamlDocumentElementIdentifier("/server/attributes/host"),
            new Property("host", "a.local")));
        // The schema type name "set" maps to java.util.Set.
        assertEquals(Set.class, YamlSchemaConstants.getClassForSchemaType("set"));
    }

    @Test
    public void reportsEmptyAttributeTypeThatDiffersFromBase()
    {
        // B inherits from A, sets the discriminator value "b" and redeclares host with no type.
        final ISchema schema = load("customTypes:\n  A:\n    discriminatorProperty: kind\n    attributes:\n"
            + "      kind: string\n      host: string\n  B:\n    base: A\n    attributes:\n      kind: b\n      host:\n"
            + "server:\n  attributes:\n    a: A\n");

        final SchemaValidationException e =
            assertThrows(SchemaValidationException.class, () -> new YamlSchemaValidator().validate(schema));

        assertEquals("Different types in parent and child, name: \"B\", parent type: \"string\", child type: \"null\".",
            e.getErrors().get(0).getMessage());
        // The discriminator value is accepted, so the untyped host is the only error.
        assertEquals(1, e.getErrors().size());
    }

    @Test
    public void checksEnumDefaultAgainstTextOfValues()
    {
        // The enum values are YAML numbers, and the default is compared with them as text: 2 is
        // accepted and 3 is rejected.
        final String schema = "server:\n  attributes:\n    level:\n      type: enum\n      values: [1, 2]\n      default: ";
        new YamlSchemaValidator().validate(load(schema + "2\n"));

        final SchemaValidationException e =
            assertThrows(SchemaValidationException.class, () -> new YamlSchemaValidator().validate(load(schema + "3\n")));
        assertEquals("Default value for enum is not among possible values: name: \"level\", values: \"[1, 2]\", "
            + "value: \"3\".", e.getErrors().get(0).getMessage());
    }

    @Test
    public void listsEveryFaultOfSchemaWithItsIdAndRow()
    {
        // This resource holds several faults, and the validator reports all of them in one
        // exception.
        final ISchema schema = new YamlSchemaLoader().loadSchema(resource("schema-invalid.yaml"));

        final SchemaValidationException e =
            assertThrows(SchemaValidationException.class, () -> new YamlSchemaValidator().validate(schema));

        final List<String> faults = e.getErrors().stream().map(error -> {
            final YamlSchemaValidationErrorInfo info = (YamlSchemaValidationErrorInfo)error;
            return info.getSchemaId() + ":" + info.getSchemaRow() + " " + info.getMessage();
        }).collect(Collectors.toList());
        // The errors follow the schema top to bottom, from row 2 to row 29.
        assertEquals(List.of(
            "/customTypes/stray:2 Found property \"stray\" in customTypes.",
            "/customTypes/Endpoint/attributes/host:5 Conflicted \"minLength\"/\"default\" values: default lower than "
                + "minLength, name: \"host\", minLength: \"5\", default: \"abc\".",
            "/server/attributes/port/default:13 \"Default\" is not in range 1..65535 for port, name: \"port\", "
                + "value: \"70000\".",
            "/server/attributes/workers/min:16 Conflicted integer \"min\"/\"max\" restrictions: min higher than max, "
                + "name: \"workers\", min: \"10\", max: \"5\".",
            "/server/attributes/level:18 Default value for enum is not among possible values: name: \"level\", "
                + "values: \"[DEBUG, INFO]\", value: \"TRACE\".",
            "/server/attributes/size:22 Conflicted \"maxByteSize\"/\"default\" values: default higher than "
                + "maxByteSize, name: \"size\", maxByteSize: \"1 KB\", default: \"1 MB\".",
            "/server/attributes/timeout/default:28 Incorrect default value for duration property, name: \"timeout\", "
                + "value: \"soon\".",
            "/server/attributes/owner:29 Unknown custom type, name: \"owner\", type: \"Nobody\"."), faults);
        // Schema errors print only the schema location lines under the message.
        assertEquals("Error: Found property \"stray\" in customTypes." + System.lineSeparator()
            + "   schemaId: /customTypes/stray" + System.lineSeparator() + "   schemaRow: 2", e.getErrors().get(0).toString());
    }
}
