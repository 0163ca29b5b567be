package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** J9: MIC tokens of RFC 1964 (DES3) and RFC 4757 (RC4-HMAC), array and stream forms. */
class MicTokenTest {

    private static final byte[] MSG = "a message to sign".getBytes(StandardCharsets.US_ASCII);

    private static EncryptionKey key(int etype) {
        byte[] bytes = new byte[etype == 16 ? 24 : 16];
        new Random(etype).nextBytes(bytes);
        return new EncryptionKey(bytes, etype, null);
    }

    /** The sender's framed token, made by the initiator with sequence number 42. */
    private static byte[] mic(EncryptionKey key) throws GSSException {
        return WrapToken.createToken(1, MSG, 0, MSG.length, new MessageProp(false), 42, true, key)
            .encode();
    }

    /** The acceptor's checked token, read from the array or the stream. */
    private static WrapToken accept(byte[] token, EncryptionKey key, boolean stream)
            throws GSSException {
        WrapToken peer = stream
            ? WrapToken.createStreamToken(2, new ByteArrayInputStream(token),
                                          new MessageProp(false), 0, false, key)
            : WrapToken.createToken(2, token, 0, token.length, new MessageProp(false), 0, false, key);
        return (WrapToken) peer.createToken();
    }

    /** Offset in the framed token of the mechanism token (header, SND_SEQ, SGN_CKSUM). */
    private static int start(byte[] token, int etype) {
        return token.length - (16 + (etype == 16 ? 20 : 8));
    }

    @ParameterizedTest
    @ValueSource(ints = {16, 23})
    void roundTripArrayAndStream(int etype) throws Exception {
        EncryptionKey key = key(etype);
        byte[] token = mic(key);
        int s = start(token, etype);
        assertEquals(etype == 16 ? 0x04 : 0x11, token[s + 2]);
        byte[] other = "another message".getBytes(StandardCharsets.US_ASCII);
        for (boolean stream : new boolean[] {false, true}) {
            WrapToken got = accept(token, key, stream);
            assertEquals(42, got.getSeqNumber());
            got.loadToken(MSG, 0, MSG.length);
            GSSException e = assertThrows(GSSException.class,
                () -> got.loadToken(other, 0, other.length));
            assertEquals(GSSException.BAD_MIC, e.getMajor());
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {16, 23})
    void changedTokenIsBadMic(int etype) throws Exception {
        EncryptionKey key = key(etype);
        // A changed header filler passes the SND_SEQ check but not SGN_CKSUM.
        byte[] token = mic(key);
        token[start(token, etype) + 5] ^= 1;
        WrapToken got = accept(token, key, false);
        GSSException e = assertThrows(GSSException.class, () -> got.loadToken(MSG, 0, MSG.length));
        assertEquals(GSSException.BAD_MIC, e.getMajor());
        // A changed SND_SEQ direction byte fails when the token is read.
        byte[] seq = mic(key);
        seq[start(seq, etype) + 13] ^= 1;
        e = assertThrows(GSSException.class, () -> accept(seq, key, true));
        assertEquals(GSSException.BAD_MIC, e.getMajor());
        // The sender's own direction is refused too: a reflected token.
        byte[] own = mic(key);
        e = assertThrows(GSSException.class, () -> WrapToken.createToken(2, own, 0, own.length,
            new MessageProp(false), 0, true, key).createToken());
        assertEquals(GSSException.BAD_MIC, e.getMajor());
    }

    @ParameterizedTest
    @ValueSource(ints = {16, 23})
    void tokenOfAnotherKindIsDefective(int etype) throws Exception {
        EncryptionKey key = key(etype);
        byte[] token = mic(key);
        token[start(token, etype)] = 2;   // token id 02 01: a wrap token
        for (boolean stream : new boolean[] {false, true}) {
            GSSException e = assertThrows(GSSException.class, () -> accept(token, key, stream));
            assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
    }
}
