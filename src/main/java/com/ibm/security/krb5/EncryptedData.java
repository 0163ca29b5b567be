/*
 * Encrypts plain bytes once, in the constructor, using Kerby's handler for the key's encryption
 * type and a key usage number. It keeps only the cipher bytes and that type number. The static
 * tests classify a type number without any encryption work.
 */
package com.ibm.security.krb5;

import org.apache.kerby.kerberos.kerb.crypto.EncTypeHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

/**
 * Data encrypted per RFC 3961 for the key's encryption type, through Kerby.
 */
public class EncryptedData {

    private final int eType;
    private final byte[] cipher;

    public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbException {
        this(key, plain, null, usage);
    }

    public EncryptedData(EncryptionKey key, byte[] plain, byte[] ivec, int usage)
            throws KrbException {
        eType = key.getEType();
        try {
            EncTypeHandler handler = EncryptionHandler.getEncHandler(eType);
            // A null ivec selects Kerby's encrypt without an initial vector, and any other ivec is
            // passed through to it.
            cipher = (ivec == null) ? handler.encrypt(plain, key.getBytes(), usage)
                                    : handler.encrypt(plain, key.getBytes(), ivec, usage);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            // Only Kerby's message survives, so the resulting exception carries return code 0.
            throw new KrbException(e.getMessage());
        }
    }

    public byte[] getBytes() {
        return cipher.clone();
    }

    public int getEType() {
        return eType;
    }

    public static boolean isDesEncType(int eType) {
        return eType == 1 || eType == 2 || eType == 3;
    }

    public static boolean isRc4HMacEncType(int eType) {
        return eType == 23 || eType == 24;
    }
}
