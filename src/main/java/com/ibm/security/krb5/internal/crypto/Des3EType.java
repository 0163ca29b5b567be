package com.ibm.security.krb5.internal.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Triple DES in CBC mode without padding, for the DES3 MIC and wrap tokens.
 */
public class Des3EType {

    /**
     * Encrypts or decrypts the data, a whole number of 8-byte blocks.
     *
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     */
    public static byte[] des3encrypt(byte[] data, byte[] iv, byte[] key, int mode)
            throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, SecretKeyFactory.getInstance("DESede")
                .generateSecret(new DESedeKeySpec(key)), new IvParameterSpec(iv, 0, 8));
        return cipher.doFinal(data);
    }
}
