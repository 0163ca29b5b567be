/*
 * Pairs an address's raw bytes with the Kerberos address type number that Kerby gives for IPv4 or
 * IPv6.
 */
package com.ibm.security.krb5.internal;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.type.base.HostAddrType;

/**
 * A host address with its Kerberos address type (RFC 4120 section 7.5.3).
 */
public class HostAddress {

    public int addrType;
    public byte[] address;

    public HostAddress(InetAddress inetAddress) {
        // Only Inet6Address maps to the IPv6 type, and any other InetAddress maps to the IPv4
        // type.
        addrType = (inetAddress instanceof Inet6Address) ? HostAddrType.ADDRTYPE_INET6.getValue()
                                                         : HostAddrType.ADDRTYPE_INET.getValue();
        address = inetAddress.getAddress();
    }

    public boolean equals(Object other) {
        // Equal only when both the type and every address byte match. hashCode uses the same two
        // fields.
        return other instanceof HostAddress && addrType == ((HostAddress) other).addrType
                && Arrays.equals(address, ((HostAddress) other).address);
    }

    public int hashCode() {
        return 31 * addrType + Arrays.hashCode(address);
    }
}
