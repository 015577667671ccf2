/*
 * Expands the CIDR block of a range request into the addresses that discovery probes.
 */
package com.cytatix.model.utils;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists every address of an IPv4 or IPv6 CIDR block, bounded by a maximum count.
 */
public final class IpRangeUtils {

    private IpRangeUtils() {
    }

    /**
     * @param cidr address and prefix length, such as "192.0.2.0/30" or "2001:db8::/126"
     * @param max  the largest number of addresses accepted
     * @return every address of the block, in order, in {@link IpAddressUtils#canonicalize} form
     * @throws IllegalArgumentException for bad text or a block of more than {@code max} addresses
     */
    public static List<String> expandCidr(final String cidr, final int max) {
        String[] parts = cidr == null ? new String[0] : cidr.trim().split("/", -1);
        String address = parts.length == 2 ? IpAddressUtils.canonicalize(parts[0]) : null;
        if (address == null || !parts[1].matches("\\d{1,3}")) {
            throw new IllegalArgumentException("Invalid IP range: " + cidr);
        }
        byte[] bytes;
        try {
            bytes = InetAddress.getByName(address).getAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Invalid IP range: " + cidr, e);
        }
        int bits = bytes.length * 8;
        int prefix = Integer.parseInt(parts[1]);
        if (prefix > bits) {
            throw new IllegalArgumentException("Invalid prefix length in IP range: " + cidr);
        }
        BigInteger count = BigInteger.ONE.shiftLeft(bits - prefix);
        if (count.compareTo(BigInteger.valueOf(max)) > 0) {
            throw new IllegalArgumentException("IP range " + cidr + " holds " + count
                    + " addresses, more than the limit of " + max);
        }
        BigInteger first = new BigInteger(1, bytes).shiftRight(bits - prefix).shiftLeft(bits - prefix);
        List<String> addresses = new ArrayList<>(count.intValue());
        for (int i = 0; i < count.intValue(); i++) {
            byte[] value = first.add(BigInteger.valueOf(i)).toByteArray();
            byte[] fixed = new byte[bytes.length];
            int length = Math.min(value.length, fixed.length);
            System.arraycopy(value, value.length - length, fixed, fixed.length - length, length);
            try {
                addresses.add(IpAddressUtils.toText(InetAddress.getByAddress(fixed)));
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException("Invalid IP range: " + cidr, e);
            }
        }
        return addresses;
    }
}
