/*
 * Root bean of the sample schema, with one field per schema attribute, including nested Endpoint
 * values, lists, maps, a set, byte sizes and durations. Most fields only have getters and are
 * filled when a config is loaded or a bean is created. Setters exist for the values the tests
 * change. The @Validate method checkAdminPort adds a rule that plain restrictions cannot express,
 * because it compares two fields.
 */
package com.e1c.chassis.config.schema.yaml.sample;

import com.e1c.chassis.config.schema.Validate;
import com.e1c.chassis.config.schema.ValidationResult;
import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.chassis.gears.time.Timescale;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The test schema's root type.
 */
public class ServerConfig
{
    private String name;
    private int port;
    /**
     * A byte count: the tests set 200L * 1024 * 1024 here and expect "size: 209715200" in the
     * error.
     */
    private long maxBodySize;
    /**
     * Holds a duration such as "10m", checked against the schema's maximum of 5m.
     */
    private Timescale readTimeout;
    private LogLevel logLevel;
    private Endpoint admin;
    private List<String> origins;
    private Map<String, Endpoint> endpoints;
    private List<ByteSize> sizes;
    private Map<String, ByteSize> limits;
    /**
     * Reported by list position starting at 1, so get(0) shows up as nodes[1].
     */
    private List<Endpoint> nodes;
    private Endpoint primary;
    private Map<String, Endpoint> routes;
    private Date since;
    private Set<Endpoint> backups;

    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(final int port)
    {
        this.port = port;
    }

    public long getMaxBodySize()
    {
        return maxBodySize;
    }

    public void setMaxBodySize(final long maxBodySize)
    {
        this.maxBodySize = maxBodySize;
    }

    public Timescale getReadTimeout()
    {
        return readTimeout;
    }

    public void setReadTimeout(final Timescale readTimeout)
    {
        this.readTimeout = readTimeout;
    }

    public LogLevel getLogLevel()
    {
        return logLevel;
    }

    public Endpoint getAdmin()
    {
        return admin;
    }

    public List<String> getOrigins()
    {
        return origins;
    }

    public Map<String, Endpoint> getEndpoints()
    {
        return endpoints;
    }

    public List<ByteSize> getSizes()
    {
        return sizes;
    }

    public Map<String, ByteSize> getLimits()
    {
        return limits;
    }

    public List<Endpoint> getNodes()
    {
        return nodes;
    }

    public Endpoint getPrimary()
    {
        return primary;
    }

    public Map<String, Endpoint> getRoutes()
    {
        return routes;
    }

    public Date getSince()
    {
        return since;
    }

    public Set<Endpoint> getBackups()
    {
        return backups;
    }

    /**
     * Reports an error only when an admin endpoint exists and its port equals the server port, for
     * example 80 and 80. A null admin or differing ports give an empty list.
     */
    @Validate
    public ValidationResult checkAdminPort()
    {
        return new ValidationResult(admin != null && admin.getPort() == port
            ? List.of("Admin port equals server port.") : List.of());
    }
}
