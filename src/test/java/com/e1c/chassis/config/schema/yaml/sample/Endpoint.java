/*
 * Bean for the schema's Endpoint type, holding a name, host and port. Its @Validate method
 * checkHost runs after the restriction checks and adds its own rule about spaces.
 */
package com.e1c.chassis.config.schema.yaml.sample;

import com.e1c.chassis.config.schema.Validate;
import com.e1c.chassis.config.schema.ValidationResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The test schema's Endpoint type.
 */
public class Endpoint
{
    private String name;
    private String host;
    private int port;

    public String getName()
    {
        return name;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(final String host)
    {
        this.host = host;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(final int port)
    {
        this.port = port;
    }

    /**
     * Returns an empty list when the host is fine. A null host is skipped here, so only the
     * required restriction reports it. "h 2" gives "Host contains a space: h 2".
     */
    @Validate
    public ValidationResult checkHost()
    {
        final List<String> errors = new ArrayList<>();
        if (host != null && host.contains(" "))
        {
            errors.add("Host contains a space: " + host);
        }
        return new ValidationResult(errors);
    }
}
