package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RC4-HMAC primitives of RFC 4757.
 */
public class WrapCrypto {

    /** RFC 4757's "signaturekey" with its terminating zero byte. */
    public static final byte[] signatureKey =
            "signaturekey\0".getBytes(StandardCharsets.US_ASCII);

    /** The key usage as four little-endian bytes. */
    public static byte[] usageBytes(int usage) {
        return new byte[] {(byte) usage, (byte) (usage >>> 8),
                           (byte) (usage >>> 16), (byte) (usage >>> 24)};
    }

    /** RC4 over len bytes of the data from off; encryption and decryption are one. */
    public static byte[] cipher(byte[] key, byte[] data, int off, int len, boolean encrypt)
            throws Exception {
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                 new SecretKeySpec(key, "ARCFOUR"));
        return rc4.doFinal(data, off, len);
    }

    /** The MAC of the data under the key. */
    public static byte[] hmac(Mac mac, byte[] key, byte[] data) throws Exception {
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(data);
    }
}
