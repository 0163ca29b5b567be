/*
 * Holds key bytes with a type and an optional version number, copying the bytes on the way in and
 * on the way out.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos key: its bytes, its encryption type and its version number.
 */
public class EncryptionKey {

    private final byte[] keyValue;
    private final int keyType;
    /**
     * May be null, as CCacheInputStream passes for keys read from a cache.
     */
    private final Integer kvno;

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        this.keyValue = keyValue.clone();
        this.keyType = keyType;
        this.kvno = kvno;
    }

    public byte[] getBytes() {
        return keyValue.clone();
    }

    public int getEType() {
        return keyType;
    }

    public int getKeyType() {
        return keyType;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }
}
