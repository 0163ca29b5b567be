/*
 * Checks the RFC 2743 framing of Krb5Token. wrapHeader puts an inner token behind the 0x60 tag, a
 * length and the mechanism OID. extractMechToken takes the inner token back out of an array or a
 * stream and refuses another mechanism's OID or bytes that do not form a whole framed token.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.jgss.TokenHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

/** J1: RFC 2743 framing of tokens for the Kerberos mechanism. */
class FramingTest {

    private static byte[] frame(byte[] inner) throws GSSException {
        // An anonymous subclass with empty encode and createToken exists only to reach the
        // instance method wrapHeader.
        return new Krb5Token() {
            byte[] encode() {
                return null;
            }

            Krb5Token createToken() {
                return null;
            }
        }.wrapHeader(inner);
    }

    @Test
    void framedTokensGiveBackTheirInnerTokens() throws Exception {
        byte[] small = {1, 0, 5, 6};
        // 300 bytes push the frame's length above 127, which forces a multi-byte length.
        byte[] large = new byte[300];
        large[299] = 9;
        byte[] framed = frame(small);
        // 0x60 is the outer application tag; for this 4-byte token the length fits in one byte, so
        // the OID's 0x06 tag sits at index 2.
        assertEquals(0x60, framed[0]);
        assertEquals(0x06, framed[2]);
        assertArrayEquals(small, Krb5Token.extractMechToken(framed, 0, framed.length));

        ByteArrayOutputStream two = new ByteArrayOutputStream();
        two.write(frame(large));
        two.write(framed);
        ByteArrayInputStream in = new ByteArrayInputStream(two.toByteArray());
        // Each call reads one token in stream order, so the large one comes first and the small
        // one stays in the stream for the next call.
        assertArrayEquals(large, Krb5Token.extractMechToken(in));
        assertArrayEquals(small, Krb5Token.extractMechToken(in));
    }

    @Test
    void anotherMechanismIsADefectiveToken() throws Exception {
        // The same framing around a different mechanism OID is refused with DEFECTIVE_TOKEN by
        // both readers.
        byte[] other = new TokenHeader(new Oid("1.3.6.1.5.5.2"), new byte[] {1, 2}).asn1Encode();
        GSSException e = assertThrows(GSSException.class,
                () -> Krb5Token.extractMechToken(other, 0, other.length));
        assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        e = assertThrows(GSSException.class,
                () -> Krb5Token.extractMechToken(new ByteArrayInputStream(other)));
        assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
    }

    @Test
    void bytesThatAreNoFramedTokenFailWithGSSException() throws Exception {
        byte[] framed = frame(new byte[] {1, 0});
        // cut claims 11 content bytes after 60 0B but holds only two; 30 00 lacks the 0x60 tag,
        // and the stream case is one byte short.
        byte[] cut = {0x60, 0x0B, 0x06, 0x09};
        assertThrows(GSSException.class, () -> Krb5Token.extractMechToken(new byte[] {0x30, 0}, 0, 2));
        assertThrows(GSSException.class, () -> Krb5Token.extractMechToken(cut, 0, cut.length));
        assertThrows(GSSException.class,
                () -> Krb5Token.extractMechToken(new ByteArrayInputStream(framed, 0, framed.length - 1)));
    }
}
