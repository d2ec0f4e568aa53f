package com.e1c.chassis.config.schema.yaml.example;

import com.e1c.chassis.config.schema.Validate;
import com.e1c.chassis.config.schema.ValidationResult;
import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.chassis.gears.time.Timescale;

import java.util.List;

/**
 * The example schema's root type.
 */
public class AppConfig
{
    private String name;
    private int port;
    private ByteSize maxBodySize;
    private Timescale timeout;
    private List<String> hosts;
    private DatabaseConfig database;

    public void setName(final String name)
    {
        this.name = name;
    }

    @Validate
    public ValidationResult checkHosts()
    {
        return new ValidationResult(hosts.isEmpty() ? List.of("No hosts.") : List.of());
    }

    @Override
    public String toString()
    {
        return "{name=" + name + ", port=" + port + ", maxBodySize=" + maxBodySize + ", timeout=" + timeout
            + ", hosts=" + hosts + ", database=" + database + "}";
    }
}
