// Stand-in for the maker's module com.e1c.chassis.gears: hands on to Guava.
package com.e1c.chassis.gears.net;

/**
 * A host with an optional port, such as {@code localhost:8080}, {@code [::1]:8080} or {@code ::1}.
 */
public final class HostAndPort
{
    private final com.google.common.net.HostAndPort value;

    /**
     * Parses the text.
     *
     * @param text the text, not {@code null}
     * @return the host and port
     * @throws IllegalArgumentException if the text is malformed
     */
    public static HostAndPort fromString(final String text)
    {
        return new HostAndPort(com.google.common.net.HostAndPort.fromString(text));
    }

    private HostAndPort(final com.google.common.net.HostAndPort value)
    {
        this.value = value;
    }

    /**
     * @return the host, without brackets
     */
    public String getHost()
    {
        return value.getHost();
    }

    @Override
    public String toString()
    {
        return value.toString();
    }
}
