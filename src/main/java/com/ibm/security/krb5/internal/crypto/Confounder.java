/*
 * Returns size fresh random bytes from one SecureRandom shared by every call, for use as
 * confounders.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random confounder bytes.
 */
public class Confounder {

    private static final SecureRandom random = new SecureRandom();

    public static byte[] generate(int size) {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }
}
