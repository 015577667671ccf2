/*
 * Canonical text of IPv4 and IPv6 literals, so that the same device is written the same way in
 * requests, exclusions, discovered ranges and task details. Nothing here looks a name up in DNS.
 */
package com.cytatix.model.utils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Turns address literals into one canonical form: dotted decimal for IPv4, compressed lower-case
 * hexadecimal for IPv6.
 */
public final class IpAddressUtils {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern IPV6 = Pattern.compile("[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*");

    private IpAddressUtils() {
    }

    /**
     * @return the canonical text of an IPv4 or IPv6 literal, or null for anything else
     */
    public static String canonicalize(final String address) {
        if (address == null) {
            return null;
        }
        String text = address.trim();
        if (text.startsWith("[") && text.endsWith("]")) {
            text = text.substring(1, text.length() - 1);
        }
        if (!IPV4.matcher(text).matches() && !IPV6.matcher(text).matches()) {
            return null;
        }
        try {
            return toText(InetAddress.getByName(text));
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * @return the canonical text of a literal, otherwise the trimmed input
     */
    public static String normalize(final String address) {
        String canonical = canonicalize(address);
        return canonical != null || address == null ? canonical : address.trim();
    }

    static String toText(final InetAddress address) {
        if (!(address instanceof Inet6Address)) {
            return address.getHostAddress();
        }
        byte[] bytes = address.getAddress();
        int[] groups = new int[8];
        int bestStart = -1;
        int bestLength = 1;
        for (int i = 0, runStart = -1; i < 8; i++) {
            groups[i] = ((bytes[2 * i] & 0xff) << 8) | (bytes[2 * i + 1] & 0xff);
            runStart = groups[i] == 0 ? (runStart < 0 ? i : runStart) : -1;
            if (runStart >= 0 && i - runStart + 1 > bestLength) {
                bestStart = runStart;
                bestLength = i - runStart + 1;
            }
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == bestStart) {
                text.append("::");
                i += bestLength - 1;
                continue;
            }
            if (text.length() > 0 && text.charAt(text.length() - 1) != ':') {
                text.append(':');
            }
            text.append(Integer.toHexString(groups[i]));
        }
        return text.toString();
    }
}
