/*
 * Checks RFC 4121 wrap tokens built by MessageToken, WrapToken4 and StreamToken under AES keys.
 * Each token is encoded as the initiator and parsed as the acceptor, and the unsealed form must
 * match tokens from MIT's library byte for byte. A changed token, the wrong side's key usage or an
 * unknown token ID must fail. Passing 1 as the first constructor argument builds a token for
 * encode() and passing 2 builds one for createToken(); the last test shows that mixing these
 * throws.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.HexFormat;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class WrapTokenRfc4121Test {

    /**
     * Sits at offset 3 of a larger buffer in wrap, so the encoders are tested with a nonzero
     * offset.
     */
    private static final byte[] MSG = "wrap me, RFC 4121".getBytes();

    /**
     * Fills the key with i*7+1 so it is fixed but not all zeros; etype 17 is
     * aes128-cts-hmac-sha1-96 for 16 bytes and 18 is aes256-cts-hmac-sha1-96 for any other size.
     */
    private static EncryptionKey key(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++)
            b[i] = (byte) (i * 7 + 1);
        return new EncryptionKey(b, size == 16 ? 17 : 18, null);
    }

    /**
     * Every form encodes through MessageToken except "wrap4"; "stream" only changes how unwrap
     * reads the token.
     */
    private static byte[] wrap(String form, boolean privacy, int seq, boolean initiator,
                               EncryptionKey key) throws GSSException {
        byte[] buf = new byte[MSG.length + 3];
        System.arraycopy(MSG, 0, buf, 3, MSG.length);
        MessageProp mp = new MessageProp(privacy);
        return form.equals("wrap4")
            ? new WrapToken4(1, buf, 3, MSG.length, mp, seq, initiator, key, null).encode()
            : new MessageToken(1, buf, 3, MSG.length, mp, seq, initiator, key, null).encode();
    }

    /**
     * Parses with sequence 0, so any sequence number on the result comes from the token itself.
     */
    private static KerberosToken unwrap(String form, byte[] tok, boolean initiator,
                                        EncryptionKey key) throws GSSException {
        MessageProp mp = new MessageProp(false);
        Krb5Token t = form.equals("wrap4")
            ? new WrapToken4(2, tok, 0, tok.length, mp, 0, initiator, key, null).createToken()
            : form.equals("stream")  // the token arrives in two parts
            ? new StreamToken(2, null, new SequenceInputStream(new ByteArrayInputStream(tok, 0, 8),
                new ByteArrayInputStream(tok, 8, tok.length - 8)), mp, 0, initiator, key)
                .createToken()
            : new MessageToken(2, tok, 0, tok.length, mp, 0, initiator, key, null).createToken();
        // The cast assumes every parsed wrap token is a KerberosToken.
        return (KerberosToken) t;
    }

    /**
     * Each form runs with and without privacy, and between the cases both key sizes are used.
     */
    @ParameterizedTest
    @CsvSource({"message,false,16", "message,true,32", "wrap4,false,32", "wrap4,true,16",
                "stream,false,16", "stream,true,32"})
    void roundTrip(String form, boolean privacy, int keySize) throws Exception {
        EncryptionKey key = key(keySize);
        byte[] tok = wrap(form, privacy, 0x01020304, true, key);
        // Header bytes are the token ID 05 04, the flags (2 is the Sealed bit, and it is set only
        // with privacy) and the 0xFF filler.
        assertArrayEquals(new byte[] {5, 4, (byte) (privacy ? 2 : 0), (byte) 0xFF},
                          Arrays.copyOf(tok, 4));
        if (privacy) {
            // sealed with key usage 24 (initiator seal): message, then the header
            byte[] plain = EncryptionHandler.getEncHandler(key.getEType())
                .decrypt(Arrays.copyOfRange(tok, 16, tok.length), key.getBytes(), 24);
            assertArrayEquals(MSG, Arrays.copyOf(plain, MSG.length));
        } else {
            // EC is 12 for an unsealed token, the HMAC-SHA1-96 checksum length, so the token is
            // the 16-byte header, then the message, then 12 checksum bytes.
            assertEquals(12, tok[5]);
            assertEquals(16 + MSG.length + 12, tok.length);
        }
        // initiator=false unwraps as the acceptor, the peer of the sender.
        KerberosToken t = unwrap(form, tok, false, key);
        assertEquals(3, t.tokenType);
        assertArrayEquals(MSG, t.getPayload());
        assertEquals(0x01020304, t.sequenceNumber);
        assertEquals(privacy, t.msgProp.getPrivacy());
    }

    /** Made by MIT's GSS-API library as the acceptor, under an AES256 key. */
    @Test
    void matchesMitAcceptorTokens() throws Exception {
        // These tokens were sent by the acceptor, so they are unwrapped with initiator=true.
        HexFormat hex = HexFormat.of();
        EncryptionKey key = new EncryptionKey(hex.parseHex(
            "0f3f57a7cdee01244e095bbc2ec6fd8c43d6935d81fd21db62cb17822f4c5c59"), 18, null);
        byte[] msg = "from the MIT acceptor".getBytes();
        byte[] plain = hex.parseHex("050401ff000c0000000000000000138a66726f6d20746865204d4954"
            + "206163636570746f7219a0aa15164f730eade60242");
        byte[] sealed = hex.parseHex("050403ff00000000000000000000138969d1786a36296fda688527d2"
            + "1eaf01210f6d16fcb752fb354ecb723cc5e6bba3989341a81585e1ee57d332df4d09ba2a404ce76c"
            + "21b6ea971d0ba97426932a65e3");
        for (String form : new String[] {"message", "wrap4", "stream"}) {
            for (byte[] tok : new byte[][] {plain, sealed}) {
                KerberosToken t = unwrap(form, tok, true, key);
                assertArrayEquals(msg, t.getPayload());
                assertEquals(tok == sealed ? 5001 : 5002, t.sequenceNumber);
                assertEquals(tok == sealed, t.msgProp.getPrivacy());
            }
        }
        // Encoding as the acceptor (initiator false) with sequence 5002 must rebuild the MIT
        // unsealed token exactly; only the unsealed form is compared.
        assertArrayEquals(plain, new MessageToken(1, msg, 0, msg.length, new MessageProp(false),
                                                  5002, false, key, null).encode());
    }

    /**
     * Unwrap must throw a GSSException, and its major code is checked, not just the exception
     * type.
     */
    private static void assertMajor(int major, String form, byte[] tok, boolean initiator,
                                    EncryptionKey key) {
        GSSException e = assertThrows(GSSException.class,
                                      () -> unwrap(form, tok, initiator, key));
        assertEquals(major, e.getMajor());
    }

    @Test
    void changedTokenFails() throws Exception {
        EncryptionKey key = key(32);
        for (String form : new String[] {"message", "wrap4", "stream"}) {
            for (boolean privacy : new boolean[] {false, true}) {
                byte[] tok = wrap(form, privacy, 5, true, key);
                byte[] body = tok.clone();
                // Byte 17 lies just past the 16-byte header, so this changes the message or
                // ciphertext and leaves the header intact.
                body[17] ^= 1;
                assertMajor(GSSException.BAD_MIC, form, body, false, key);
                byte[] sum = tok.clone();
                // The last byte belongs to the checksum in an unsealed token and to the
                // ciphertext's integrity tag in a sealed one.
                sum[sum.length - 1] ^= 1;
                assertMajor(GSSException.BAD_MIC, form, sum, false, key);
                // the same side's usage number does not verify
                assertMajor(GSSException.BAD_MIC, form, tok, true, key);
            }
            byte[] other = wrap(form, false, 5, true, key);
            // Changes the token ID from 05 04 to 05 05, which is reported as a defective token
            // rather than a bad MIC.
            other[1] = 5;
            assertMajor(GSSException.DEFECTIVE_TOKEN, form, other, false, key);
        }
    }

    @Test
    void tokenOfWrongTypeRefuses() throws Exception {
        EncryptionKey key = key(16);
        // Built for parsing by the two wrong-direction cases below, and it must not be reached as
        // valid by them.
        byte[] tok = wrap("message", false, 1, true, key);
        MessageProp mp = new MessageProp(false);
        assertThrows(GSSException.class, () -> new MessageToken(1, MSG, 0, MSG.length, mp, 1,
                                                                true, key, null).createToken());
        assertThrows(GSSException.class, () -> new MessageToken(2, tok, 0, tok.length, mp, 0,
                                                                false, key, null).encode());
        assertThrows(GSSException.class, () -> new WrapToken4(1, MSG, 0, MSG.length, mp, 1,
                                                              true, key, null).createToken());
        assertThrows(GSSException.class, () -> new WrapToken4(2, tok, 0, tok.length, mp, 0,
                                                              false, key, null).encode());
    }
}
