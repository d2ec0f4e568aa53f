/*
 * Classifies address strings with stateless static checks: whether host-and-port parsing accepts a
 * string, whether it holds at least two colons, and whether it exactly matches one of four
 * wildcard spellings.
 */
package com.e1c.chassis.config.schema.yaml.internal.utils;

import com.e1c.chassis.gears.net.HostAndPort;

import java.util.List;

/**
 * Contains utils methods to work with {@link java.net.InetAddress}.
 */
public final class InetAddressUtils {

    public static final String ANY_LOCAL_ADDRESS = "0.0.0.0";

    private static final List<String> WILDCARD_ADDRESSES =
        List.of("*", ANY_LOCAL_ADDRESS, "::0", "::");

    private InetAddressUtils() {
    }

    public static boolean isIpAddressOrHostName(final String address) {
        try {
            HostAndPort.fromString(address);
            return true;
        } catch (final IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean isIPv6Address(final String address) {
        // The -1 limit keeps empty parts, so "::" splits into three parts and counts, while
        // "host:80" gives two and does not.
        return address.split(":", -1).length > 2;
    }

    public static boolean isIpWithWildcard(final String ip) {
        return WILDCARD_ADDRESSES.contains(ip);
    }
}
