// Stand-in for the maker's module com.e1c.chassis.config.schema.
package com.e1c.chassis.config.schema;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads and saves configs.
 *
 * @param <C> the config type
 */
public interface IConfigPersister<C>
{
    /**
     * @param config the config
     * @param out the stream to write to
     * @throws TypedConfigException if the config cannot be saved
     */
    void save(C config, OutputStream out) throws TypedConfigException;

    /**
     * @param previous the previous config file, whose comments and unknown elements are kept
     * @param config the config
     * @param out the stream to write to
     * @throws TypedConfigException if the config cannot be saved
     */
    void save(InputStream previous, C config, OutputStream out) throws TypedConfigException;

    /**
     * @param in the config file
     * @param clazz the config class
     * @return the config, defaults filled in
     * @throws TypedConfigException if the config cannot be loaded
     * @throws InvalidConfigFormatException if the text cannot be parsed
     */
    C loadAndUpdate(InputStream in, Class<C> clazz) throws TypedConfigException, InvalidConfigFormatException;
}
