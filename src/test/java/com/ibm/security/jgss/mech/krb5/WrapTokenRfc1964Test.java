/*
 * Builds RFC 1964 wrap tokens with a fixed DES3 key from 19 bytes of MSG starting at offset 2. It
 * reads them back through BaseWrapToken's array and stream readers and checks the header, the
 * mechanism token's layout, that privacy hides the data, and the sequence number and privacy flag
 * after unwrapping. It also checks the error codes for changed data, a wrong token ID, and
 * RC4-HMAC or DES keys.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Random;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** J10: RFC 1964 / RFC 4757 wrap tokens made by BaseWrapToken.fromBytes and read back by fromBytes and fromStream. */
class WrapTokenRfc1964Test {

    /**
     * Only bytes 2 to 20 are wrapped; the bytes before and after them stay outside the token.
     */
    private static final byte[] MSG = "..a message of 19 bytes..".getBytes();

    private static EncryptionKey key(int etype, int size) {
        byte[] bytes = new byte[size];
        new Random(etype).nextBytes(bytes);
        return new EncryptionKey(bytes, etype, null);
    }

    private static final EncryptionKey DES3 = key(16, 24);

    private static byte[] wrap(boolean privacy) throws GSSException {
        // Mode 1 wraps as the initiator with sequence number 77; unwrap below reads as the
        // acceptor.
        return BaseWrapToken.fromBytes(1, MSG, 2, 19, new MessageProp(0, privacy), 77, true, DES3).encode();
    }

    private static BaseWrapToken unwrap(byte[] token) throws GSSException {
        return (BaseWrapToken) BaseWrapToken.fromBytes(2, token, 0, token.length, new MessageProp(0, false), 0, false, DES3)
                .createToken();
    }

    private static GSSException failure(byte[] token) {
        return assertThrows(GSSException.class, () -> unwrap(token));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void des3TokensRoundTripThroughArrayAndStream(boolean privacy) throws Exception {
        byte[] token = wrap(privacy);
        byte[] mech = Krb5Token.extractMechToken(token, 0, token.length);
        // TOK_ID 02 01, SGN_ALG HMAC SHA1 DES3 KD 04 00, SEAL_ALG DES3 02 00 or none FF FF
        byte[] seal = privacy ? new byte[] {2, 0} : new byte[] {-1, -1};
        assertArrayEquals(new byte[] {2, 1, 4, 0, seal[0], seal[1], -1, -1}, Arrays.copyOf(mech, 8));
        // confounder, 19 bytes of data and 5 of padding after SND_SEQ and a 20-byte SGN_CKSUM
        assertEquals(8 + 8 + 20 + 8 + 24, mech.length);
        // Worked offsets: 8 header + 8 SND_SEQ + 20 SGN_CKSUM + 8 confounder = 44, so the 19 data
        // bytes sit at 44 to 62 and equal the plain message only without privacy.
        byte[] plainPart = Arrays.copyOfRange(mech, 44, 63);
        assertEquals(!privacy, Arrays.equals(Arrays.copyOfRange(MSG, 2, 21), plainPart));

        BaseWrapToken fromArray = unwrap(token);
        BaseWrapToken fromStream = (BaseWrapToken) BaseWrapToken.fromStream(2, new ByteArrayInputStream(token),
                new MessageProp(0, false), 0, false, DES3).createToken();
        for (BaseWrapToken t : new BaseWrapToken[] {fromArray, fromStream}) {
            // getTrailer gives back exactly the 19 wrapped bytes, and the privacy flag read from
            // the token matches the sender's.
            assertArrayEquals(Arrays.copyOfRange(MSG, 2, 21), t.getTrailer());
            assertEquals(77, t.getSequenceNumber());
            assertEquals(privacy, t.messageProp.getPrivacy());
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void changedDataFailsWithBadMic(boolean privacy) throws Exception {
        byte[] token = wrap(privacy);
        // Ten bytes from the end falls inside the last 24 bytes, the data and padding, so the
        // checksum no longer matches.
        token[token.length - 10] ^= 1;
        assertEquals(GSSException.BAD_MIC, failure(token).getMajor());
    }

    @Test
    void tokenOfAnotherKindIsDefective() throws Exception {
        byte[] token = wrap(true);
        // The framed token ends with the mechanism token, so the difference in lengths is where
        // its TOK_ID starts.
        int mechStart = token.length - Krb5Token.extractMechToken(token, 0, token.length).length;
        token[mechStart] = 1; // 01 01: a MIC token
        assertEquals(GSSException.DEFECTIVE_TOKEN, failure(token).getMajor());
    }

    @Test
    void rc4HmacAndDesWrapEndInFailureForTheirBlankAlgorithmNames() {
        // Wrapping with etype 23 and a 16-byte key, or with etype 3 and an 8-byte key, ends with
        // FAILURE.
        for (EncryptionKey k : new EncryptionKey[] {key(23, 16), key(3, 8)}) {
            GSSException e = assertThrows(GSSException.class,
                    () -> BaseWrapToken.fromBytes(1, MSG, 0, 5, new MessageProp(0, true), 1, true, k).encode());
            assertEquals(GSSException.FAILURE, e.getMajor());
        }
    }
}
