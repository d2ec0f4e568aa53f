/*
 * Tests config validation against the sample schema. A valid sample config must pass, and each
 * broken restriction or failing validation method must be reported with the schema element and
 * config element it concerns. Schema variants are built by editing the sample schema's text and
 * loading it through the YamlSchemaJobsTest helpers. The describe helper turns each error into one
 * comparable string.
 */
package com.e1c.chassis.config.schema.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.chassis.config.schema.ConfigValidationException;
import com.e1c.chassis.config.schema.ErrorInfo;
import com.e1c.chassis.config.schema.ISchema;
import com.e1c.chassis.config.schema.yaml.sample.Endpoint;
import com.e1c.chassis.config.schema.yaml.sample.ServerConfig;
import com.e1c.chassis.gears.time.Timescale;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Validating a config, and checking the Java classes a schema names.
 */
public class YamlConfigValidationJobsTest
{
    /**
     * JUnit creates a new instance for each test method, so each test loads the schema from a
     * fresh resource stream.
     */
    private final ISchema schema = new YamlSchemaLoader().loadSchema(YamlSchemaJobsTest.resource("schema.yaml"));
    private final YamlConfigValidator<ServerConfig> validator = new YamlConfigValidator<>();

    /**
     * Casts every error to YamlConfigValidationErrorInfo and joins its locations into
     * "schemaId:schemaRow configId:configRow message", for example "/server/attributes/port/min:31
     * /server/port:3 Violated ...". Errors that carry no location show as "null:-1".
     */
    static List<String> describe(final ConfigValidationException e)
    {
        return e.getErrors().stream().map(error -> {
            final YamlConfigValidationErrorInfo info = (YamlConfigValidationErrorInfo)error;
            return info.getSchemaId() + ":" + info.getSchemaRow() + " " + info.getConfigId() + ":" + info.getConfigRow()
                + " " + info.getMessage();
        }).collect(Collectors.toList());
    }

    @Test
    public void validatesConfigAndItsClasses()
    {
        // The sample config meets every restriction and validation method, so neither call below
        // may throw.
        final ServerConfig config = new YamlConfigJobsTest().loadSample();

        validator.validateConfig(config, schema);
        // Resolves the Java classes the sample schema names through the test's own class loader.
        validator.validateJavaClassesFromSchema(getClass().getClassLoader(), schema);
    }

    static String sampleSchema() throws IOException
    {
        return new String(YamlSchemaJobsTest.resource("schema.yaml").readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void takesZeroMinSizeAsNoLimit() throws IOException
    {
        // String.replace edits every occurrence, so each byteSize attribute gets a "minSize: 0"
        // line at the attribute's indentation.
        final ISchema zero = YamlSchemaJobsTest.load(
            sampleSchema().replace("valueType: byteSize\n", "valueType: byteSize\n      minSize: 0\n"));
        // The config is read with the edited schema, so its defaults are filled in under that
        // schema before it is validated.
        final ServerConfig config = new YamlConfigPersister<ServerConfig>(zero)
            .loadAndUpdate(YamlSchemaJobsTest.resource("config.yaml"), ServerConfig.class);

        validator.validateConfig(config, zero);
    }

    @Test
    public void reportsBeanWithoutDiscriminatorProperty() throws IOException
    {
        // Makes "kind" the discriminator of Endpoint and adds it as a string attribute, so each
        // Endpoint value now needs a kind.
        final ISchema kind = YamlSchemaJobsTest.load(sampleSchema()
            .replace("  Endpoint:\n", "  Endpoint:\n    discriminatorProperty: kind\n")
            .replace("    attributes:\n      name:\n", "    attributes:\n      kind: string\n      name:\n"));
        // The bean is built in code rather than read from text, so the error below has config row
        // -1.
        final ServerConfig config = new YamlConfigJavaBeanFactory(kind).createJavaBean(ServerConfig.class);
        final Endpoint node = new Endpoint();
        node.setHost("h1");
        node.setPort(8080);
        config.getNodes().add(node);

        final ConfigValidationException e =
            assertThrows(ConfigValidationException.class, () -> validator.validateConfig(config, kind));

        // The error points at the schema row of the kind attribute and at the node that was added
        // without a kind.
        assertEquals(List.of("/customTypes/Endpoint/attributes/kind:9 /server/nodes[1]:-1 DiscriminatorProperty value "
            + "can not be null, id: /customTypes/Endpoint/attributes/kind."), describe(e));
    }

    @Test
    public void reportsRestrictionsThenValidationMethods()
    {
        // Each change below breaks exactly the rules named in the expected list.
        final ServerConfig config = new YamlConfigJobsTest().loadSample();
        config.setName("Bad name too long");
        config.setPort(80);
        config.getAdmin().setPort(80);
        // 200 * 1024 * 1024 = 209715200 bytes, which is above the schema's 100 MB maximum.
        config.setMaxBodySize(200L * 1024 * 1024);
        config.setReadTimeout(Timescale.fromString("10m"));
        // Two more origins give a size of 4 against maxSize 3.
        config.getOrigins().addAll(List.of("c.local", "d.local"));
        // An empty host breaks both "required" and "minLength: 1".
        config.getEndpoints().get("main").setHost("");
        // A null host breaks only "required"; no minLength error is expected for it. List index 0
        // is reported as nodes[1].
        config.getNodes().get(0).setHost(null);
        // "h 2" passes every restriction; only Endpoint.checkHost rejects it.
        config.getNodes().get(1).setHost("h 2");

        final ConfigValidationException e =
            assertThrows(ConfigValidationException.class, () -> validator.validateConfig(config, schema));

        // Restriction errors come first, in schema order, followed by the messages of the
        // validation methods. Those messages carry no locations.
        assertEquals(List.of(
            "/server/attributes/name/regexp:26 /server/name:2 Violated \"regexp\" restriction: regexp: [a-z]+, name: name, "
                + "value: \"Bad name too long\".",
            "/server/attributes/name/maxLength:27 /server/name:2 Violated \"maxLength\": maxLength: 12, name: name, "
                + "value: \"Bad name too long\".",
            "/server/attributes/port/min:31 /server/port:3 Violated \"min\" restriction: min: 1024, name: port, value: 80.",
            "/server/attributes/maxBodySize/max:35 /server/maxBodySize:4 Violated \"max\" restriction for byteSize type: "
                + "size: 209715200, name: maxBodySize, max: 100 MB.",
            "/server/attributes/read-timeout/max:39 /server/read-timeout:2 Violated \"max\" restriction for duration "
                + "type: value: 10m, name: read-timeout, max: 5m.",
            "/server/attributes/origins/maxSize:49 /server/origins:8 Violated \"maxSize\" restriction: maxSize: 3, "
                + "name: origins, size: 4.",
            "/customTypes/Endpoint/attributes/host/required:13 /server/endpoints/host:11 Violated \"required\" "
                + "restriction: required: true, name: host, value: \"\".",
            "/customTypes/Endpoint/attributes/host/minLength:14 /server/endpoints/host:11 Violated \"minLength\" "
                + "restriction: minLength: 1, name: host, value: \"\".",
            "/customTypes/Endpoint/attributes/host/required:13 /server/nodes[1]/host:21 Violated \"required\" "
                + "restriction: required: true, name: host, value: \"null\".",
            "null:-1 null:-1 Admin port equals server port.",
            "null:-1 null:-1 Host contains a space: h 2"), describe(e));
        // The third error, the port minimum, is printed with "Error: " before the message and each
        // location on its own indented line, using the platform line separator.
        assertEquals("Error: Violated \"min\" restriction: min: 1024, name: port, value: 80." + System.lineSeparator()
            + "   schemaId: /server/attributes/port/min" + System.lineSeparator() + "   schemaRow: 31"
            + System.lineSeparator() + "   configId: /server/port" + System.lineSeparator() + "   configRow: 3",
            e.getErrors().get(2).toString());
    }

    @Test
    public void reportsClassesThatDoNotMatchSchema()
    {
        // This schema names a missing class, BadEndpoint and OverridingEndpoint.
        final ISchema classes = new YamlSchemaLoader().loadSchema(YamlSchemaJobsTest.resource("schema-classes.yaml"));

        final ConfigValidationException e = assertThrows(ConfigValidationException.class,
            () -> validator.validateJavaClassesFromSchema(getClass().getClassLoader(), classes));

        final String bad = "com.e1c.chassis.config.schema.yaml.sample.BadEndpoint";
        // The four BadEndpoint methods each break one of these conditions: hidden is not public,
        // shared is static, withArgument takes an argument and text returns a String.
        final String method = "Validation method is not public or static or has argument or has non-ValidationResult "
            + "return value, method: ";
        // Methods of one class come in no fixed order, so the messages are compared as a set.
        assertEquals(Set.of(
            "Not found class declared in schema, name: com.e1c.chassis.config.schema.yaml.sample.NoSuchClass.",
            "Found final class, name: " + bad + ".",
            "Class has no public no-arg constructor, name: " + bad + ".",
            method + "hidden, class: " + bad + ".",
            method + "shared, class: " + bad + ".",
            method + "text, class: " + bad + ".",
            method + "withArgument, class: " + bad + ".",
            "Not compatible types, schema custom type: \"Bad\", schema attribute type: \"string\", Java field type: "
                + "\"int\", Java class: \"" + bad + "\".",
            "Not found field \"port\" in class \"" + bad + "\" corresponding to attribute \"port\" in custom type \"Bad\".",
            "Schema has enum values that are absent in Java enum, schema id: /customTypes/Bad/attributes/level, "
                + "schema values: ERROR, Java enum: " + bad + "$Level.",
            "Validation method is overridden, method: checkHost, class: "
                + "com.e1c.chassis.config.schema.yaml.sample.OverridingEndpoint."),
            e.getErrors().stream().map(ErrorInfo::getMessage).collect(Collectors.toSet()));
        // A set hides repeated messages, so the count confirms there are exactly 11 errors with no
        // duplicates.
        assertEquals(11, e.getErrors().size());
    }
}
