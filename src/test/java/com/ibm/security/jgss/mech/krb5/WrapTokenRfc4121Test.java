package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class WrapTokenRfc4121Test {

    private static final byte[] MSG = "wrap me, RFC 4121".getBytes();

    private static EncryptionKey key(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++)
            b[i] = (byte) (i * 7 + 1);
        return new EncryptionKey(b, size == 16 ? 17 : 18, null);
    }

    private static byte[] wrap(String form, boolean privacy, int seq, boolean initiator,
                               EncryptionKey key) throws GSSException {
        byte[] buf = new byte[MSG.length + 3];
        System.arraycopy(MSG, 0, buf, 3, MSG.length);
        MessageProp mp = new MessageProp(privacy);
        return form.equals("wrap4")
            ? new WrapToken4(1, buf, 3, MSG.length, mp, seq, initiator, key, null).encode()
            : new MessageToken(1, buf, 3, MSG.length, mp, seq, initiator, key, null).encode();
    }

    private static KerberosToken unwrap(String form, byte[] tok, boolean initiator,
                                        EncryptionKey key) throws GSSException {
        MessageProp mp = new MessageProp(false);
        Krb5Token t = form.equals("wrap4")
            ? new WrapToken4(2, tok, 0, tok.length, mp, 0, initiator, key, null).createToken()
            : form.equals("stream")
            ? new StreamToken(2, null, new ByteArrayInputStream(tok), mp, 0, initiator, key)
                .createToken()
            : new MessageToken(2, tok, 0, tok.length, mp, 0, initiator, key, null).createToken();
        return (KerberosToken) t;
    }

    @ParameterizedTest
    @CsvSource({"message,false,16", "message,true,32", "wrap4,false,32", "wrap4,true,16",
                "stream,false,16", "stream,true,32"})
    void roundTrip(String form, boolean privacy, int keySize) throws Exception {
        EncryptionKey key = key(keySize);
        byte[] tok = wrap(form, privacy, 0x01020304, true, key);
        assertArrayEquals(new byte[] {5, 4, (byte) (privacy ? 2 : 0), (byte) 0xFF},
                          Arrays.copyOf(tok, 4));
        if (privacy) {
            // sealed with key usage 24 (initiator seal): message, then the header
            byte[] plain = EncryptionHandler.getEncHandler(key.getEType())
                .decrypt(Arrays.copyOfRange(tok, 16, tok.length), key.getBytes(), 24);
            assertArrayEquals(MSG, Arrays.copyOf(plain, MSG.length));
        } else {
            assertEquals(12, tok[5]);
            assertEquals(16 + MSG.length + 12, tok.length);
        }
        KerberosToken t = unwrap(form, tok, false, key);
        assertEquals(3, t.tokenType);
        assertArrayEquals(MSG, t.getPayload());
        assertEquals(0x01020304, t.sequenceNumber);
        assertEquals(privacy, t.msgProp.getPrivacy());
    }

    @Test
    void acceptorTokenCarriesItsFlag() throws Exception {
        EncryptionKey key = key(16);
        byte[] tok = wrap("message", false, 7, false, key);
        assertEquals(1, tok[2]);
        assertEquals(7, unwrap("wrap4", tok, true, key).sequenceNumber);
    }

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
                body[17] ^= 1;
                assertMajor(GSSException.BAD_MIC, form, body, false, key);
                byte[] sum = tok.clone();
                sum[sum.length - 1] ^= 1;
                assertMajor(GSSException.BAD_MIC, form, sum, false, key);
                // the same side's usage number does not verify
                assertMajor(GSSException.BAD_MIC, form, tok, true, key);
            }
            byte[] other = wrap(form, false, 5, true, key);
            other[1] = 5;
            assertMajor(GSSException.DEFECTIVE_TOKEN, form, other, false, key);
        }
    }

    @Test
    void tokenOfWrongTypeRefuses() throws Exception {
        EncryptionKey key = key(16);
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
