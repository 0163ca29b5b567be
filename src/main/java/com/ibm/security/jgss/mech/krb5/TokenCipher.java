/*
 * Computes SGN_CKSUM lazily: getResult runs compute on first use and keeps the result, and verify
 * compares it with the received bytes. The input is the header followed by the data when
 * withHeader is set, and the data alone otherwise. The etype picks the algorithm: 16 takes the
 * keyed DES3 checksum, RC4-HMAC types take a truncated HMAC MD5 checksum, and every other type
 * takes MD5 followed by a DES CBC-MAC.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.security.MessageDigest;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.crypto.enc.provider.DesProvider;
import org.apache.kerby.kerberos.kerb.type.base.CheckSumType;
import org.ietf.jgss.GSSException;

/**
 * The SGN_CKSUM of an RFC 1964 / RFC 4757 token over its header and data:
 * HMAC SHA1 DES3 KD for DES3 keys, the first eight bytes of HMAC MD5 (usage 15)
 * for RC4-HMAC keys, DES MAC MD5 otherwise.
 */
class TokenCipher {

    private static final int SIGN_USAGE = 23;

    private final byte[] header;
    private final byte[] data;
    private final EncryptionKey key;
    private final int etype;
    private final boolean withHeader;
    /**
     * result stays null until compute succeeds, and calling compute again overwrites it.
     */
    private byte[] result;

    TokenCipher(byte[] header, byte[] data, EncryptionKey key, int etype, boolean withHeader) {
        this.header = header;
        this.data = data;
        this.key = key;
        this.etype = etype;
        this.withHeader = withHeader;
    }

    TokenCipher compute() throws GSSException {
        byte[] input = data;
        if (withHeader) {
            // An 8-byte header and 24 bytes of data make a 32-byte input with the header first.
            input = new byte[header.length + data.length];
            System.arraycopy(header, 0, input, 0, header.length);
            System.arraycopy(data, 0, input, header.length, data.length);
        }
        try {
            if (etype == 16) {
                result = CheckSumHandler.getCheckSumHandler(CheckSumType.HMAC_SHA1_DES3_KD)
                        .checksumWithKey(input, key.getBytes(), SIGN_USAGE);
            } else if (EncryptedData.isRc4HMacEncType(etype)) {
                byte[] sum = CheckSumHandler.getCheckSumHandler(CheckSumType.HMAC_MD5_ARCFOUR)
                        .checksumWithKey(input, key.getBytes(), Krb5Token.MIC_KEY_USAGE);
                // Only the first eight bytes of the HMAC MD5 checksum are kept.
                result = new byte[8];
                System.arraycopy(sum, 0, result, 0, 8);
            } else {
                byte[] md5 = MessageDigest.getInstance("MD5").digest(input);
                // The MD5 digest of the input is passed through a DES CBC-MAC under the key with a
                // zero IV.
                result = new DesProvider().cbcMac(key.getBytes(), new byte[8], md5);
            }
        } catch (Exception e) {
            // Any failure becomes FAILURE, and result stays null.
            I18NException.throwGSSException(GSSException.FAILURE, 0, "checksum: " + e);
        }
        return this;
    }

    byte[] getResult() throws GSSException {
        if (result == null) {
            compute();
        }
        return result;
    }

    boolean verify(byte[] expected) throws GSSException {
        // MessageDigest.isEqual compares the arrays in time that does not depend on where they
        // differ, and it returns false when their lengths differ.
        return MessageDigest.isEqual(getResult(), expected);
    }
}
