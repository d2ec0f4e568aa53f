package com.e1c.chassis.config.schema.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.chassis.config.schema.ISchema;
import com.e1c.chassis.config.schema.InvalidConfigFormatException;
import com.e1c.chassis.config.schema.JavaBeanCreationException;
import com.e1c.chassis.config.schema.TypedConfigException;
import com.e1c.chassis.config.schema.yaml.internal.IConfigurable;
import com.e1c.chassis.config.schema.yaml.internal.Property;
import com.e1c.chassis.config.schema.yaml.internal.PropertyGroup;
import com.e1c.chassis.config.schema.yaml.internal.XPathResolver;
import com.e1c.chassis.config.schema.yaml.internal.YamlConfigConverter;
import com.e1c.chassis.config.schema.yaml.internal.YamlOrderRepairer;
import com.e1c.chassis.config.schema.yaml.internal.config.SchemaDefaultAssigner;
import com.e1c.chassis.config.schema.yaml.internal.schema.YamlSchemaImpl;
import com.e1c.chassis.config.schema.yaml.sample.Endpoint;
import com.e1c.chassis.config.schema.yaml.sample.LogLevel;
import com.e1c.chassis.config.schema.yaml.sample.ServerConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Creating, loading, saving and copying configs.
 */
public class YamlConfigJobsTest
{
    private static final String NL = System.lineSeparator();

    private final ISchema schema = new YamlSchemaLoader().loadSchema(YamlSchemaJobsTest.resource("schema.yaml"));
    private final YamlConfigPersister<ServerConfig> persister = new YamlConfigPersister<>(schema);

    static String lines(final String... lines)
    {
        return String.join(NL, lines) + NL;
    }

    ServerConfig load(final String text)
    {
        return persister.loadAndUpdate(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), ServerConfig.class);
    }

    ServerConfig loadSample()
    {
        return persister.loadAndUpdate(YamlSchemaJobsTest.resource("config.yaml"), ServerConfig.class);
    }

    String save(final ServerConfig config)
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        persister.save(config, out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void createsBeanHoldingSchemaDefaults()
    {
        final YamlConfigJavaBeanFactory factory = new YamlConfigJavaBeanFactory(schema);

        final ServerConfig config = factory.createJavaBean(ServerConfig.class);
        assertEquals("demo", config.getName());
        assertEquals(8080, config.getPort());
        assertEquals(1048576, config.getMaxBodySize());
        assertEquals("30s", config.getReadTimeout().toString());
        assertEquals(LogLevel.INFO, config.getLogLevel());
        assertEquals(List.of("localhost"), config.getOrigins());
        assertNull(config.getAdmin());
        final Endpoint endpoint = factory.createJavaBean(Endpoint.class);
        assertEquals("localhost:8080", endpoint.getHost() + ":" + endpoint.getPort());

        assertThrows(JavaBeanCreationException.class, () -> factory.createJavaBean(YamlConfigJobsTest.class));
    }

    @Test
    public void loadsConfigFillingDefaults()
    {
        final ServerConfig config = loadSample();

        assertEquals("demo", config.getName());
        assertEquals(9090, config.getPort());
        assertEquals(10 * 1024 * 1024, config.getMaxBodySize());
        assertEquals("30s", config.getReadTimeout().toString());
        assertEquals("admin.local:8080", config.getAdmin().getHost() + ":" + config.getAdmin().getPort());
        assertEquals(List.of("a.local", "b.local"), config.getOrigins());
        assertEquals(8443, config.getEndpoints().get("main").getPort());
        assertEquals("[2 KB]{upload=5 MB}", config.getSizes().toString() + config.getLimits());
        assertEquals(8080, config.getNodes().get(0).getPort());
        assertSame(config.getNodes().get(0), config.getPrimary());
        assertSame(config.getNodes().get(1), config.getRoutes().get("r1"));

        final ServerConfig other = load(lines("server:", "  origins:", "  - [a.local, b.local]", "  nodes:", "  - name: n1",
            "  backups:", "  - n1"));
        assertEquals(List.of("a.local", "b.local"), other.getOrigins());
        assertEquals(Set.of(other.getNodes().get(0)), other.getBackups());
    }

    @Test
    public void resolvesNoElementBelowScalarValue()
    {
        final PropertyGroup root = new YamlConfigConverter().mapAsPropertyGroups(Map.of("server", Map.of("port", 1)))
            .get(0).asPropertyGroup();

        assertEquals(1, ((Property)new XPathResolver().resolve("/server/port", root)).getValue());
        assertNull(new XPathResolver().resolve("/server/port/x", root));
    }

    @Test
    public void resolvesReferenceByAliasedDiscriminator()
    {
        final ISchema aliased = YamlSchemaJobsTest.load(lines("customTypes:", "  Endpoint:",
            "    language: {java: {class: com.e1c.chassis.config.schema.yaml.sample.Endpoint}}",
            "    attributes: {id: {type: string, language: {java: {alias: name}}}}", "server:",
            "  language: {java: {class: com.e1c.chassis.config.schema.yaml.sample.ServerConfig}}", "  attributes:",
            "    nodes: {type: list, elementType: Endpoint}",
            "    primary: {type: reference, path: /server/nodes, discriminatorProperty: id}",
            "    routes: {type: map, keyType: string, valueType: reference, path: /server/nodes, discriminatorProperty: id}",
            "    backups: {type: set, elementType: reference, path: /server/nodes, discriminatorProperty: id}"));
        final String text = lines("server:", "  nodes:", "  - id: n1", "  primary: n1", "  routes:", "    r1: n1",
            "  backups:", "  - n1");
        final YamlConfigPersister<ServerConfig> aliasedPersister = new YamlConfigPersister<>(aliased);

        final ServerConfig config = aliasedPersister
            .loadAndUpdate(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), ServerConfig.class);

        assertSame(config.getNodes().get(0), config.getPrimary());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        aliasedPersister.save(config, out);
        assertEquals(text, out.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void fillsDefaultsInPlaceOfConfiguredValues()
    {
        final YamlSchemaImpl sized = (YamlSchemaImpl)YamlSchemaJobsTest.load(lines("customTypes:",
            "  Size: {language: {java: {factory: com.e1c.chassis.gears.bytesize.ByteSize}}}",
            "  Endpoint: {attributes: {host: {type: string, default: localhost}}}", "server:", "  attributes:",
            "    admin: Endpoint", "    sizes: {type: list, elementType: Size, default: [1 KB]}"));
        final PropertyGroup root = new PropertyGroup("server");
        root.getChildren().add(new Property("admin", null));

        SchemaDefaultAssigner.setSchemaDefaults(sized.getConfigSchema(), root, sized, new ArrayList<>());

        assertEquals(List.of("admin", "sizes"),
            root.getChildren().stream().map(IConfigurable::getName).collect(Collectors.toList()));
        assertEquals("localhost", root.getPropertyGroup("admin").getStringProperty("host"));
    }

    @Test
    public void rejectsConfigThatCannotBeLoaded()
    {
        assertThrows(InvalidConfigFormatException.class, () -> load("server: [\n"));
        assertThrows(InvalidConfigFormatException.class, () -> load("server:\n  name: \"a\n    b\"\n"));
        final TypedConfigException e = assertThrows(TypedConfigException.class, () -> load("other:\n  port: 1\n"));
        assertEquals(TypedConfigException.class, e.getClass());
        assertThrows(TypedConfigException.class, () -> load("server:\n  since: \"2024-02-30\"\n"));
    }

    @Test
    public void savesOnlyWhatDiffersFromDefaults()
    {
        final ServerConfig config = loadSample();

        final String text = save(config);

        assertEquals(lines("server:", "  port: '9090'", "  maxBodySize: 10485760 B", "  admin:", "    host: admin.local",
            "    port: '8080'", "  origins:", "  - a.local", "  - b.local", "  endpoints:", "    main:",
            "      host: main.local", "      port: '8443'", "  sizes:", "  - 2 KB", "  limits:", "    upload: 5 MB",
            "  nodes:", "  - name: n1", "    host: h1", "    port: '8080'", "  - name: n2", "    host: h2",
            "    port: '8080'", "  primary: n1", "  routes:", "    r1: n2", "  since: '2025-06-01'"), text);
        assertEquals(text, save(load(text)));
        assertEquals(lines("server: null"), save(new YamlConfigJavaBeanFactory(schema).createJavaBean(ServerConfig.class)));
    }

    @Test
    public void savesLongValueOnOneLine()
    {
        final ServerConfig config = new YamlConfigJavaBeanFactory(schema).createJavaBean(ServerConfig.class);
        config.setName("word ".repeat(40));

        assertEquals(config.getName(), load(save(config)).getName());
    }

    @Test
    public void savesOverPreviousFileKeepingItsCommentsOrderUnitsAndUnknownElements()
    {
        final ServerConfig config = loadSample();
        config.setMaxBodySize(20 * 1024 * 1024);
        final Endpoint added = new YamlConfigJavaBeanFactory(schema).createJavaBean(Endpoint.class);
        added.setHost("new.local");
        config.getEndpoints().put("added", added);
        final String previous = lines("# header", "server:", "  # sizes", "  sizes:", "  - 1 KB", "  limits:",
            "    upload: 1 MB # in MB", "  maxBodySize: 1 MB", "  endpoints:", "    main:", "      port: 1", "      x: y",
            "  extra: kept", "# end");

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        persister.save(new ByteArrayInputStream(previous.getBytes(StandardCharsets.UTF_8)), config, out);

        assertEquals(lines("# header", "server:", "  # sizes", "  sizes:", "  - 2 KB", "  limits:",
            "    upload: 5 MB # in MB", "  maxBodySize: 20 MB", "  endpoints:", "    main:", "      port: '8443'",
            "      x: y", "      host: main.local", "    added:", "      host: new.local", "      port: '8080'",
            "  extra: kept", "  port: '9090'", "  admin:", "    host: admin.local", "    port: '8080'", "  origins:",
            "  - a.local", "  - b.local", "  nodes:", "  - name: n1", "    host: h1", "    port: '8080'", "  - name: n2",
            "    host: h2", "    port: '8080'", "  primary: n1", "  routes:", "    r1: n2", "  since: '2025-06-01'",
            "# end"),
            out.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void savesOverPreviousFileWithoutElements()
    {
        final ServerConfig config = loadSample();

        for (final String previous : List.of("# only a comment\n", "{}\n"))
        {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            persister.save(new ByteArrayInputStream(previous.getBytes(StandardCharsets.UTF_8)), config, out);
            assertEquals(save(config), out.toString(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void rejectsMultiLineValueWhenSavingOverPreviousFile()
    {
        final ServerConfig config = loadSample();
        config.setName("a\nb");

        assertThrows(InvalidConfigFormatException.class, () -> save(config));
        assertThrows(InvalidConfigFormatException.class, () -> persister.save(
            new ByteArrayInputStream("server:\n  port: 1\n".getBytes(StandardCharsets.UTF_8)), config,
            new ByteArrayOutputStream()));
    }

    @Test
    public void savesListOfFactoryMadeValuesThatDiffersFromItsDefault()
    {
        final YamlConfigPersister<ServerConfig> sizes = new YamlConfigPersister<>(YamlSchemaJobsTest.load(lines(
            "customTypes:", "  Size:", "    language:", "      java:",
            "        factory: com.e1c.chassis.gears.bytesize.ByteSize", "server:", "  language:", "    java:",
            "      class: com.e1c.chassis.config.schema.yaml.sample.ServerConfig", "  attributes:", "    sizes:",
            "      type: list", "      elementType: Size", "      default: [1 KB]")));
        final ServerConfig config = sizes.loadAndUpdate(
            new ByteArrayInputStream("server:\n  sizes: [2 KB]\n".getBytes(StandardCharsets.UTF_8)), ServerConfig.class);

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        sizes.save(config, out);
        assertEquals(lines("server:", "  sizes:", "  - 2 KB"), out.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void ordersManyElementsBySchemaWithUnknownOnesLast()
    {
        // From 32 elements on, the sort merges runs and checks the comparator's contract.
        final PropertyGroup server = new PropertyGroup("server");
        for (final String name : List.of("since", "routes", "primary", "nodes", "limits", "sizes", "endpoints", "origins",
            "admin", "logLevel", "read-timeout", "maxBodySize", "port", "name"))
        {
            server.getChildren().add(new Property(name, "1", server));
            server.getChildren().add(new Property(name + "-a", "1", server));
            server.getChildren().add(new Property(name + "-b", "1", server));
        }

        final List<String> names = new YamlOrderRepairer()
            .addConfigurablesFromOldConfigAndFixOrder(server, null, (YamlSchemaImpl)schema)
            .getChildren().stream().map(IConfigurable::getName).collect(Collectors.toList());
        assertEquals(List.of("name", "port", "maxBodySize"), names.subList(0, 3));
        assertEquals(List.of("since-a", "since-b", "routes-a"), names.subList(14, 17));
    }

    @Test
    public void copiesConfigIndependently()
    {
        final ServerConfig config = loadSample();
        config.getBackups().add(config.getNodes().get(0));

        final ServerConfig copy = YamlConfigCopier.copyConfig(config);

        assertEquals(save(config), save(copy));
        assertNotSame(config.getAdmin(), copy.getAdmin());
        assertSame(copy.getNodes().get(1), copy.getRoutes().get("r1"));
        assertEquals(Set.of(copy.getNodes().get(0)), copy.getBackups());
        copy.getAdmin().setHost("changed.local");
        copy.setPort(7070);
        assertEquals("admin.local", config.getAdmin().getHost());
        assertEquals(9090, config.getPort());
    }
}
