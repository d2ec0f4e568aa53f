package com.e1c.chassis.config.schema.yaml.example;

/**
 * The example schema's Database type.
 */
public class DatabaseConfig
{
    private String url;
    private int poolSize;

    @Override
    public String toString()
    {
        return "{url=" + url + ", poolSize=" + poolSize + "}";
    }
}
