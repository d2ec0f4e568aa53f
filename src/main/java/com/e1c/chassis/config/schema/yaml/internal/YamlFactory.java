package com.e1c.chassis.config.schema.yaml.internal;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Creates the SnakeYAML instances that load and dump schemas and configs, all set up alike: block
 * style, the platform line break, and no value folded over several lines, since a saved config is
 * read back and multi-line values are rejected.
 */
public final class YamlFactory {

    private YamlFactory() {
    }

    /**
     * A new instance on every call, since SnakeYAML instances are not thread-safe.
     */
    public static Yaml createYaml() {
        return createYaml(new Constructor(new LoaderOptions()));
    }

    /**
     * @param constructor the constructor that builds the loaded objects
     */
    public static Yaml createYaml(Constructor constructor) {
        final DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setSplitLines(false);
        dumperOptions.setLineBreak(DumperOptions.LineBreak.getPlatformLineBreak());
        return new Yaml(constructor, new Representer(dumperOptions), dumperOptions, new LoaderOptions());
    }

    /**
     * @return the line break that dumped documents use
     */
    public static String getPlatformLineBreak() {
        return DumperOptions.LineBreak.getPlatformLineBreak().getString();
    }
}
