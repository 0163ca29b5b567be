/*
 * Tests RFC 4121 MIC tokens from Krb5Token2. sign() makes one in mode 1 over MSG, read() parses
 * one in mode 2, and update() checks a message against it, throwing BAD_MIC on a mismatch. The
 * tests cover both AES key sizes, the array and stream readers, fixed tokens from another
 * implementation, a changed header, a wrong token ID and a key of another encryption type.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Random;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** J11: RFC 4121 MIC tokens (Krb5Token2) for AES128 and AES256 keys. */
class MicTokenRfc4121Test {

    private static final byte[] MSG = "a message to sign".getBytes(StandardCharsets.US_ASCII);

    private static EncryptionKey key(int eType) {
        // etype 17 gets a 16-byte key and 18 a 32-byte one; seeding Random with the etype makes
        // each key the same on every run.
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
        // Signed by the initiator with sequence number 1, then read below as the acceptor.
        byte[] token = sign(key, 1, true);
        // 16 header bytes plus the 12-byte truncated HMAC-SHA1 checksum that RFC 3962 uses for
        // both AES types; 04 04 is RFC 4121's MIC token ID.
        assertEquals(16 + 12, token.length);
        assertArrayEquals(new byte[] { 4, 4 }, new byte[] { token[0], token[1] });

        Krb5Token2 got = read(key, token, false);
        assertEquals(1, got.getSeqNumber());
        got.update(MSG, 0, MSG.length);
        byte[] other = "another message".getBytes(StandardCharsets.US_ASCII);
        // A message other than the one signed fails the check with BAD_MIC.
        assertMajor(GSSException.BAD_MIC, () -> got.update(other, 0, other.length));

        Krb5Token2 fromStream = (Krb5Token2) Krb5Token2.create(2,
            new ByteArrayInputStream(token), new MessageProp(0, false), 0, false, key, null)
            .createToken();
        assertEquals(1, fromStream.getSeqNumber());
        fromStream.update(MSG, 0, MSG.length);
    }

    /** Made by MIT's GSS-API library as the acceptor: sequence number 5000. */
    @ParameterizedTest
    @CsvSource({
        "f383d2caf2819d76679b2c56d3ed8f1d, 040401ffffffffff0000000000001388bd6093f232568af2d74e824b",
        "0f3f57a7cdee01244e095bbc2ec6fd8c43d6935d81fd21db62cb17822f4c5c59, "
            + "040401ffffffffff0000000000001388742fb468b5c0e3dbfbd21cad" })
    void matchesMitAcceptorTokens(String keyHex, String micHex) throws Exception {
        byte[] raw = HexFormat.of().parseHex(keyHex);
        // The key length picks the etype: 16 bytes give 17, 32 bytes give 18.
        EncryptionKey key = new EncryptionKey(raw, raw.length == 16 ? 17 : 18, null);
        byte[] mic = HexFormat.of().parseHex(micHex);
        byte[] msg = "from the MIT acceptor".getBytes(StandardCharsets.US_ASCII);

        // These tokens came from the acceptor, so they are read as the initiator, and the array
        // and stream readers must agree.
        Krb5Token2 got = read(key, mic, true);
        Krb5Token2 fromStream = (Krb5Token2) Krb5Token2.create(2, new ByteArrayInputStream(mic),
            new MessageProp(false), 0, true, key, null).createToken();
        for (Krb5Token2 t : new Krb5Token2[] { got, fromStream }) {
            assertEquals(5000, t.getSeqNumber());
            t.update(msg, 0, msg.length);
            assertMajor(GSSException.BAD_MIC, () -> t.update(MSG, 0, MSG.length));
        }
        // the acceptor's token checked as if the initiator had sent it
        Krb5Token2 wrongSide = read(key, mic, false);
        assertMajor(GSSException.BAD_MIC, () -> wrongSide.update(msg, 0, msg.length));

        // Signing the same message as the acceptor, with sequence number 5000 and the same key,
        // reproduces the fixed token byte for byte.
        assertArrayEquals(mic, Krb5Token2.create(1, msg, 0, msg.length, new MessageProp(false),
            5000, false, key, new byte[] { 1 }).encode());
    }

    @Test
    void changedTokenIsRejected() throws Exception {
        EncryptionKey key = key(18);
        byte[] token = sign(key, 1, true);
        byte[] flags = token.clone();
        // A flipped bit in the flags byte still parses, but the checksum covers the header, so
        // verification fails with BAD_MIC.
        flags[2] ^= 1;
        Krb5Token2 got = read(key, flags, false);
        assertMajor(GSSException.BAD_MIC, () -> got.update(MSG, 0, MSG.length));

        byte[] otherKind = token.clone();
        // 04 05 is not the MIC token ID, so reading stops with DEFECTIVE_TOKEN before any check.
        otherKind[1] = 5;
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> read(key, otherKind, false));
    }

    @Test
    void otherEncryptionTypeIsRefused() {
        // etype 16 with a 24-byte key is refused with BAD_QOP, both when signing and when creating
        // a stream reader, which fails before createToken is reached.
        EncryptionKey des3 = new EncryptionKey(new byte[24], 16, null);
        assertMajor(GSSException.BAD_QOP, () -> sign(des3, 1, true));
        assertMajor(GSSException.BAD_QOP, () -> Krb5Token2.create(2,
            new ByteArrayInputStream(new byte[28]), new MessageProp(0, false), 0, false, des3, null));
    }
}
