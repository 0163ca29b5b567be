/*
 * Stand-in for the maker's runtime class com.ibm.crypto.provider.AESKeySpec,
 * which no package registry serves: a KeySpec holding an AES key's bytes.
 */
package com.ibm.crypto.provider;

import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec {

    private final byte[] key;

    public AESKeySpec(byte[] key) {
        this.key = key.clone();
    }
}
