package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** J11: RFC 4121 MIC tokens (Krb5Token2) for AES128 and AES256 keys. */
class MicTokenRfc4121Test {

    private static final byte[] MSG = "a message to sign".getBytes(StandardCharsets.US_ASCII);

    private static EncryptionKey key(int eType) {
        byte[] b = new byte[eType == 17 ? 16 : 32];
        new Random(eType).nextBytes(b);
        return new EncryptionKey(b, eType, null);
    }

    private static byte[] sign(EncryptionKey key, int seq, boolean initiator) throws GSSException {
        return Krb5Token2.create(1, MSG, 0, MSG.length, new MessageProp(0, false), seq,
            initiator, key, null).encode();
    }

    private static Krb5Token2 read(EncryptionKey key, byte[] token, boolean initiator)
            throws GSSException {
        return (Krb5Token2) Krb5Token2.create(2, token, 0, token.length,
            new MessageProp(0, false), 0, initiator, key, null).createToken();
    }

    private static void assertMajor(int major, org.junit.jupiter.api.function.Executable e) {
        assertEquals(major, assertThrows(GSSException.class, e).getMajor());
    }

    @ParameterizedTest
    @ValueSource(ints = { 17, 18 })
    void roundTripsThroughArrayAndStream(int eType) throws Exception {
        EncryptionKey key = key(eType);
        byte[] token = sign(key, 1, true);
        assertEquals(16 + 12, token.length);
        assertArrayEquals(new byte[] { 4, 4 }, new byte[] { token[0], token[1] });

        Krb5Token2 got = read(key, token, false);
        assertEquals(1, got.getSeqNumber());
        got.update(MSG, 0, MSG.length);
        byte[] other = "another message".getBytes(StandardCharsets.US_ASCII);
        assertMajor(GSSException.BAD_MIC, () -> got.update(other, 0, other.length));

        Krb5Token2 fromStream = (Krb5Token2) Krb5Token2.create(2,
            new ByteArrayInputStream(token), new MessageProp(0, false), 0, false, key, null)
            .createToken();
        assertEquals(1, fromStream.getSeqNumber());
        fromStream.update(MSG, 0, MSG.length);
    }

    @ParameterizedTest
    @ValueSource(ints = { 17, 18 })
    void keyUsageFollowsDirection(int eType) throws Exception {
        EncryptionKey key = key(eType);
        // the acceptor's token (usage 23) verifies at the initiator
        Krb5Token2 got = read(key, sign(key, 0x01020304, false), true);
        assertEquals(0x01020304, got.getSeqNumber());
        got.update(MSG, 0, MSG.length);
        // the initiator's token checked as if the acceptor had sent it
        Krb5Token2 wrongSide = read(key, sign(key, 1, true), true);
        assertMajor(GSSException.BAD_MIC, () -> wrongSide.update(MSG, 0, MSG.length));
    }

    @Test
    void changedTokenIsRejected() throws Exception {
        EncryptionKey key = key(18);
        byte[] token = sign(key, 1, true);
        byte[] flags = token.clone();
        flags[2] ^= 1;
        Krb5Token2 got = read(key, flags, false);
        assertMajor(GSSException.BAD_MIC, () -> got.update(MSG, 0, MSG.length));

        byte[] otherKind = token.clone();
        otherKind[1] = 5;
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> read(key, otherKind, false));
    }

    @Test
    void otherEncryptionTypeIsRefused() {
        EncryptionKey des3 = new EncryptionKey(new byte[24], 16, null);
        assertMajor(GSSException.BAD_QOP, () -> sign(des3, 1, true));
        assertMajor(GSSException.BAD_QOP, () -> Krb5Token2.create(2,
            new ByteArrayInputStream(new byte[28]), new MessageProp(0, false), 0, false, des3, null));
    }
}
