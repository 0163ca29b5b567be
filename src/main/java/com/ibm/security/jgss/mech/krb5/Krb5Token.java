/*
 * Shared base for Kerberos 5 GSS tokens: subclasses supply encode and createToken, and this class
 * gives them common helpers. On output, wrapHeader puts mechanism bytes inside a GSS token header
 * tagged with the KRB5 mechanism OID. On input, both extractMechToken overloads parse such a
 * header, reject any other mechanism as a defective token, and return the inner bytes. The
 * remaining static methods convert ints to and from little- and big-endian byte arrays and build
 * DES or AES SecretKeys. Error text and the key factory algorithm names come from the messages
 * table, which is filled once when the class loads.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Base class for various TOKENs used in KRB5 mechanism.
 */

abstract class Krb5Token {
    static final byte[] PAD = {(byte) 0xFF, (byte) 0xFF};
    static final byte ZERO_BYTE = 0x00;
    static final byte NEG_ONE_BYTE = (byte) 0xFF;
    static final int OFFSET_0 = 0;
    static final int OFFSET_2 = 2;
    static final int OFFSET_4 = 4;
    static final int OFFSET_6 = 6;

    protected static byte[] SEND_FLAG = {0x01};
    protected static byte[] RECV_FLAG = {0x02};
    protected static byte[] SUBKEY_FLAG = {0x04};

    static final int TOK_TYPE_INIT = 1;
    static final int TOK_TYPE_ACCEPT = 2;
    static final int TOK_TYPE_MIC = 3;

    static final int DES_BLOCK_SIZE = 8;
    static final int CHECKSUM_SIZE = 8;
    static final int CONFOUNDER_SIZE = 8;
    static final int AES_BLOCK_SIZE = 16;

    protected static Debug debug = new Debug();

    protected EncryptionKey key = null;

    protected static final int MIC_KEY_USAGE = 15;
    protected static final int NONE_KEY_USAGE = 0;
    protected static final int WRAP_KEY_USAGE = 13;

    protected static final int ZERO_SEQ_START = 0x00000000;
    protected static final int INITIAL_SEQ_NUM = ZERO_SEQ_START;

    protected static final int ACCEPTOR_SEAL_USAGE = 22;
    protected static final int ACCEPTOR_SIGN_USAGE = 23;
    protected static final int INITIATOR_SEAL_USAGE = 24;
    protected static final int INITIATOR_SIGN_USAGE = 25;

    /**
     * Entries are picked by fixed index: most are error message keys, while entries 4 and 7 are
     * the algorithm names passed to SecretKeyFactory.getInstance.
     */
    private static final String[] messages;

    static {
        // The message strings are stored XOR-masked and unmasked once at class load.
        String[] masked = {"", "", "", "", "", "", "", "", "", "", "", ""};
        int[] mask = {120, 53, 76, 52, 34};
        String[] unmasked = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                // k % 5 cycles through the five mask values, so character k of each string is
                // XORed with mask[k % 5].
                chars[k] = (char) (chars[k] ^ mask[k % 5]);
            }
            unmasked[n] = new String(chars).intern();
        }
        messages = unmasked;
    }

    abstract byte[] encode() throws GSSException;

    abstract Krb5Token createToken() throws GSSException;

    /**
     * Wraps the token in a GSS token header for the KRB5 mechanism.
     */
    byte[] wrapHeader(byte[] tok) throws GSSException {
        TokenHeader header = new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, tok);
        return header.asn1Encode();
    }

    /**
     * Parses the bytes and extracts the mechanism token data.
     */
    static byte[] extractMechToken(byte[] buf, int offset, int len) throws GSSException {
        try {
            byte[] tok = new byte[len];
            // Copying the slice makes TokenHeader see exactly len bytes starting at offset. A bad
            // offset or len throws here and is reported as FAILURE below.
            System.arraycopy(buf, offset, tok, 0, len);

            TokenHeader header = new TokenHeader(tok, true);
            Oid mech = header.getMechanism();

            // A well-formed header for another mechanism is a DEFECTIVE_TOKEN, not a general
            // failure.
            if (!mech.equals(GSSManagerImpl.MECH_TYPE_KRB5))
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                                0, messages[0], new String[] { mech.toString(),
                                                        GSSManagerImpl.MECH_TYPE_KRB5.toString() });

            return header.getMechToken();

        } catch (GSSException gssEx) {
            // GSSExceptions, including the mechanism mismatch above, are rethrown unchanged so the
            // next catch does not rewrap them as FAILURE.
            throw gssEx;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1],
                                            new String[] { e.toString() });

            return null; // To make compiler happy!
        }
    }

    /**
     * Parses the stream and extracts the mechanism token data.
     */
    static byte[] extractMechToken(InputStream in) throws GSSException {
        try {
            // Header and token are read directly from the stream; error handling matches the array
            // overload.
            TokenHeader header = new TokenHeader(in, true);
            Oid mech = header.getMechanism();
            if (!mech.equals(GSSManagerImpl.MECH_TYPE_KRB5))
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                                0, messages[8], new String[] { mech.toString(),
                                                        GSSManagerImpl.MECH_TYPE_KRB5.toString() });

            return header.getMechToken();
        } catch (GSSException gssEx) {
            throw gssEx;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[9],
                                            new String[] { e.toString() });

            return null; // To make compiler happy!
        }
    }

    static byte[] intToBytesLE(int i, int size) {
        // A size outside 0..4 becomes 4. A size of 0 yields null rather than an empty array.
        if (size > 4 || size < 0) {
            size = 4;
        }
        if (size == 0) {
            return null;
        }
        byte[] b = new byte[size];
        int idx = 0;

        while (idx < size) {
            // Bytes are written least significant first. For example, 0x12345678 with size 2 gives
            // {0x78, 0x56}. The unsigned shift keeps negative inputs from smearing the sign bit.
            b[idx++] = (byte) (i & 0xFF);
            i >>>= 8;
        }

        return b;
    }

    /*
     * Converts an int to an array of 4 bytes (LSB).
     *
     * @param i an int to be converted.
     * @return the byte array converted from the input int.
     */
    static byte[] intToBytesLE(int i) {
        return intToBytesLE(i, 4);
    }

    /**
     * Writes exactly four little-endian bytes at b[off..off+3]. The caller must ensure off + 4 <=
     * b.length.
     */
    static void writeIntLE(int x, byte[] b, int off) {
        int idx = 0;

        while (idx < 4) {
            b[idx + off] = (byte) (x & 0xFF);
            x >>>= 8;
            idx++;
        }
    }

    static int bytesToIntLE(byte[] x) {
        int rt = 0;
        // Accumulates from x[3] down to x[0], so x[0] ends up least significant. For example,
        // {0x78, 0x56, 0x34, 0x12} gives 0x12345678. x must hold at least four bytes.
        for (int i = 4; --i >= 0; rt = (rt << 8) | (x[i] & 0xFF));
        return rt;
    }

    static int bytesToIntLE(byte[] x, int len) {
        // len is clamped to 4 and a negative len yields 0. With len 0 the loop never runs and 0 is
        // returned. Only the first len bytes are read, little-endian.
        if (len > 4)
            len = 4;
        else if (len < 0)
            return 0;

        int rt = 0;
        for (int i = len; --i >= 0; rt = (rt << 8) | (x[i] & 0xFF));
        return rt;
    }

    static SecretKey makeDesKey(byte[] keyBytes) throws GSSException {
        SecretKey jk = null;
        try {
            // DESKeySpec needs at least 8 key bytes. That failure, or an unavailable algorithm, is
            // turned into a FAILURE GSSException.
            jk = SecretKeyFactory.getInstance(messages[4])
                    .generateSecret(new DESKeySpec(keyBytes));
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[5],
                                            new String[] { e.toString() });
        }

        return jk;
    }

    static SecretKey makeAesKey(byte[] keyBytes) throws GSSException {
        SecretKey jk = null;
        try {
            // Any exception from the factory or from AESKeySpec is reported as a FAILURE
            // GSSException, in the same way as makeDesKey.
            jk = SecretKeyFactory.getInstance(messages[7])
                    .generateSecret(new AESKeySpec(keyBytes));
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[6],
                                            new String[] { e.toString() });
        }

        return jk;
    }

    static void writeIntBE(int value, byte[] dest) {
        if (dest == null) {
            I18NException.throwIllegalArgumentException(messages[3]);
        }
        // Only dest[0..3] are written; any later bytes are left untouched.
        if (dest.length < 4) {
            I18NException.throwIllegalArgumentException(messages[2], new Integer[] { new Integer(4) });
        }

        // Big-endian, most significant byte first. For example, 0x01020304 gives {1, 2, 3, 4}.
        dest[0] = (byte) ((value >>> 24) & 0xFF);
        dest[1] = (byte) ((value >>> 16) & 0xFF);
        dest[2] = (byte) ((value >>> 8) & 0xFF);
        dest[3] = (byte) (((value >>> 0) & 0xFF));
    }

    static int readIntBE(byte[] data) {
        if (data == null) {
            I18NException.throwIllegalArgumentException(messages[11]);
        }
        if (data.length < 4) {
            I18NException.throwIllegalArgumentException(messages[10], new Integer[] { new Integer(4) });
        }

        // This is the inverse of writeIntBE, reading the first four bytes only, so {1, 2, 3, 4}
        // gives 0x01020304. The & 0xFF masks stop sign extension of negative bytes.
        return (((data[0]) & 0xFF) << 24) |
               (((data[1]) & 0xFF) << 16) |
               (((data[2]) & 0xFF) << 8) |
               (((data[3]) & 0xFF) << 0);
    }
}
