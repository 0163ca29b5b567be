/*
 * Tests ChannelBindingDigest: the byte layout it serializes from a ChannelBinding, its equality
 * over both addresses and the application data, and that checking or sending real bindings ends in
 * GSSException.FAILURE.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.APOptions;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

class ChannelBindingDigestTest {

    static InetAddress ip(String literal) throws Exception {
        return InetAddress.getByName(literal);
    }

    @Test
    void serializeLaysOutAddressesLittleEndian() throws Exception {
        ChannelBindingDigest cb = new ChannelBindingDigest(new ChannelBinding(ip("10.0.0.1"), ip("::1"), "app".getBytes()));
        ByteArrayOutputStream want = new ByteArrayOutputStream();
        want.write(new byte[] {2, 0, 0, 0, 4, 0, 0, 0, 10, 0, 0, 1, 24, 0, 0, 0, 16, 0, 0, 0});
        want.write(ip("::1").getAddress());
        want.write(new byte[] {3, 0, 0, 0, 'a', 'p', 'p'});
        assertArrayEquals(want.toByteArray(), cb.serialize());

        // With no addresses, each side is written as type 0 and length 0, which makes 16 zero
        // bytes; data length 1 and the byte 9 follow, 21 bytes in all.
        byte[] onlyData = new ChannelBindingDigest(new ChannelBinding(new byte[] {9})).serialize();
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 9}, onlyData);
    }

    @Test
    void equalsComparesParts() throws Exception {
        // Equal parts give equal digests, while changing only the acceptor address or only the
        // application data breaks equality.
        ChannelBindingDigest a = new ChannelBindingDigest(new ChannelBinding(ip("10.0.0.1"), ip("::1"), new byte[] {1}));
        assertEquals(a, new ChannelBindingDigest(new ChannelBinding(ip("10.0.0.1"), ip("::1"), new byte[] {1})));
        assertNotEquals(a, new ChannelBindingDigest(new ChannelBinding(ip("10.0.0.1"), ip("::2"), new byte[] {1})));
        assertNotEquals(a, new ChannelBindingDigest(new ChannelBinding(ip("10.0.0.1"), ip("::1"), new byte[] {2})));
    }

    /** The digest's algorithm name is a blank hidden string: any path that digests bindings fails. */
    @Test
    void digestWithBlankAlgorithmFails() throws Exception {
        ChannelBindingDigest cb = new ChannelBindingDigest(new ChannelBinding(ip("10.0.0.1"), null, null));
        // With no binding given, a 16-byte zero field is accepted.
        assertTrue(ChannelBindingDigest.checkBindings(null, new byte[16]));
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class,
                () -> ChannelBindingDigest.checkBindings(cb, new byte[16])).getMajor());
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class, () -> new KrbApToken(1, new APOptions(0),
                ApReqTokenTest.credentials(), 1, cb, 0, null, null).encode()).getMajor());
    }
}
