package com.e1c.chassis.config.schema.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.chassis.config.schema.ISchema;
import com.e1c.chassis.config.schema.InvalidSchemaFormatException;
import com.e1c.chassis.config.schema.SchemaValidationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Loading and validating a schema.
 */
public class YamlSchemaJobsTest
{
    static InputStream resource(final String name)
    {
        return YamlSchemaJobsTest.class.getResourceAsStream("/sample/" + name);
    }

    static ISchema load(final String text)
    {
        return new YamlSchemaLoader().loadSchema(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void loadsSchemaAndValidatesIt() throws IOException
    {
        final ISchema schema = new YamlSchemaLoader().loadSchema(resource("schema.yaml"));

        assertEquals("server", schema.getRootName());
        assertEquals(new String(resource("schema.yaml").readAllBytes(), StandardCharsets.UTF_8), schema.toString());
        new YamlSchemaValidator().validate(schema);
    }

    @Test
    public void rejectsTextThatIsNoSchema()
    {
        assertThrows(InvalidSchemaFormatException.class, () -> load("server: [\n"));
        assertThrows(SchemaValidationException.class, () -> load(""));
        assertThrows(SchemaValidationException.class, () -> load("customTypes:\n  A:\n    attributes:\n      x: string\n"));
        assertThrows(SchemaValidationException.class, () -> load("server:\n  attributes:\n    bad name: string\n"));
    }

    @Test
    public void listsEveryFaultOfSchemaWithItsIdAndRow()
    {
        final ISchema schema = new YamlSchemaLoader().loadSchema(resource("schema-invalid.yaml"));

        final SchemaValidationException e =
            assertThrows(SchemaValidationException.class, () -> new YamlSchemaValidator().validate(schema));

        final List<String> faults = e.getErrors().stream().map(error -> {
            final YamlSchemaValidationErrorInfo info = (YamlSchemaValidationErrorInfo)error;
            return info.getSchemaId() + ":" + info.getSchemaRow() + " " + info.getMessage();
        }).collect(Collectors.toList());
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
        assertEquals("Error: Found property \"stray\" in customTypes." + System.lineSeparator()
            + "   schemaId: /customTypes/stray" + System.lineSeparator() + "   schemaRow: 2", e.getErrors().get(0).toString());
    }
}
