package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.WrapCrypto;

import javax.crypto.Mac;

/**
 * The key derivation of RFC 4757: the HMAC-MD5 of the seed under the
 * HMAC-MD5 of the key and the usage as four little-endian bytes.
 */
class KeyedCipher {

    private final EncryptionKey key;
    private final byte[] seed;
    private final int usage;

    KeyedCipher(EncryptionKey key, byte[] seed, int usage) {
        this.key = key;
        this.seed = seed;
        this.usage = usage;
    }

    byte[] derive() throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        byte[] usageKey = WrapCrypto.hmac(mac, key.getBytes(), WrapCrypto.usageBytes(usage));
        return WrapCrypto.hmac(mac, usageKey, seed);
    }
}
