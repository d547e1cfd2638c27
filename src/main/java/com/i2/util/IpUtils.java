/*
 * Decides whether a string is a literal IPv4 or IPv6 address, optionally in square brackets, or a
 * host name, using Guava's InetAddresses for addresses and a regular expression for names; input
 * is trimmed first.
 */
package com.i2.util;

import com.google.common.net.InetAddresses;

import java.util.regex.Pattern;

/**
 * Syntax checks of address parameters. Nothing is resolved.
 */
public class IpUtils {

    /**
     * RFC 1123 host name: dot-separated labels of letters, digits and inner hyphens, each at
     * most 63 characters. The last label does not start with a digit, so a malformed IPv4 such
     * as "1.2.3.999" is not taken for a host name.
     */
    private static final Pattern HOST_NAME = Pattern.compile(
            "^([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)*[A-Za-z]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.?$");

    private IpUtils() {
    }

    /**
     * @return true for an IPv4 address, an IPv6 address (brackets allowed) or a host name
     */
    public static boolean isIpOrHostName(String str) {
        if (str == null) {
            return false;
        }
        String s = str.trim();
        if (s.isEmpty()) {
            return false;
        }
        // A bracketed form such as "[::1]" is accepted only when the inner text is an address
        // literal; a bracketed host name fails here and never reaches the host-name pattern.
        if (s.startsWith("[") && s.endsWith("]")) {
            return InetAddresses.isInetAddress(s.substring(1, s.length() - 1));
        }
        if (InetAddresses.isInetAddress(s)) {
            return true;
        }
        // The length check runs first, so a string longer than 253 characters is rejected without
        // running the regular expression.
        return s.length() <= 253 && HOST_NAME.matcher(s).matches();
    }
}
