/*
 * Checks that IpRangeUtils.expandCidr lists every address of an IPv4 or IPv6 block, and rejects
 * malformed text or blocks over the given limit.
 */
package com.cytatix.model.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

import org.junit.jupiter.api.Test;

class IpRangeUtilsTest {

    @Test
    void ipv4BlockExpandsInOrderFromItsNetworkAddress() {
        assertThat(IpRangeUtils.expandCidr("192.0.2.6/30", 4))
                .containsExactly("192.0.2.4", "192.0.2.5", "192.0.2.6", "192.0.2.7");
    }

    @Test
    void ipv6BlockExpandsToCanonicalAddresses() {
        assertThat(IpRangeUtils.expandCidr("::1/128", 1)).containsExactly("::1");
        // Upper-case input comes back in lower case with the zero run shortened to "::".
        assertThat(IpRangeUtils.expandCidr("2001:DB8:0:0::FE/127", 2)).containsExactly("2001:db8::fe", "2001:db8::ff");
    }

    @Test
    void badTextAndBlocksOverTheLimitAreRejected() {
        for (String cidr : new String[] {"192.0.2.0", "192.0.2.0/33", "host/24", "192.0.2.0/x", null}) {
            assertThatIllegalArgumentException().isThrownBy(() -> IpRangeUtils.expandCidr(cidr, 4096));
        }
        // A /29 holds 8 addresses, one more than the limit of 7.
        assertThatIllegalArgumentException().isThrownBy(() -> IpRangeUtils.expandCidr("192.0.2.0/29", 7))
                .withMessageContaining("more than the limit of 7");
    }
}
