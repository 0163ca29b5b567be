/*
 * Holds a context's sign and seal algorithm numbers and converts them to and from their two-byte
 * header fields. The get methods write the fields of an outgoing token and the static read methods
 * map received fields back to the same numbers, so each pair must stay the inverse of the other.
 * For example, sign algorithm 4 writes 11 00, and 11 00 reads back as 4. An unknown number when
 * writing is BAD_QOP, while unknown bytes when reading are DEFECTIVE_TOKEN.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;

import org.ietf.jgss.GSSException;

/**
 * The sign and seal algorithms of an RFC 1964 / RFC 4757 token and
 * their two-byte wire forms.
 */
class ContextInfo {

    private final int signAlg;
    private final int sealAlg;

    ContextInfo(int signAlg, int sealAlg) {
        this.signAlg = signAlg;
        this.sealAlg = sealAlg;
    }

    int getSignAlg() {
        return signAlg;
    }

    /**
     * Returns the seal algorithm, not the sign algorithm.
     */
    int getAlgorithm() {
        return sealAlg;
    }

    /** SGN_ALG: 2 DES MAC MD5, 4 HMAC MD5, 5 HMAC SHA1 DES3 KD. */
    byte[] getSignBytes() throws GSSException {
        switch (signAlg) {
            case 2:
                return new byte[] {0x00, 0x00};
            case 4:
                return new byte[] {0x11, 0x00};
            case 5:
                return new byte[] {0x04, 0x00};
        }
        // Reached only when no case matched.
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, "sign algorithm " + signAlg);
        return null;
    }

    /** SEAL_ALG: 6 DES, 7 RC4, 8 DES3, 9 none. */
    byte[] getSealBytes() throws GSSException {
        switch (sealAlg) {
            case 6:
                return new byte[] {0x00, 0x00};
            case 7:
                return new byte[] {0x10, 0x00};
            case 8:
                return new byte[] {0x02, 0x00};
            case 9:
                return new byte[] {(byte) 0xff, (byte) 0xff};
        }
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, "seal algorithm " + sealAlg);
        return null;
    }

    /** Reads SGN_ALG back into its sign algorithm. */
    static int readSignAlgorithm(byte[] bytes) throws GSSException {
        // Every SGN_ALG value has a zero second byte, so that byte is checked before the first.
        // The array must hold at least two bytes.
        if (bytes[1] == 0x00) {
            switch (bytes[0]) {
                case 0x00:
                    return 2;
                case 0x11:
                    return 4;
                case 0x04:
                    return 5;
            }
        }
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "unknown SGN_ALG");
        return -1;
    }

    /** Reads SEAL_ALG back into its seal algorithm. */
    static int readSealAlgorithm(byte[] bytes) throws GSSException {
        // FF FF is tested first because 9 is the only seal algorithm whose second byte is not
        // zero.
        if (bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xff) {
            return 9;
        }
        if (bytes[1] == 0x00) {
            switch (bytes[0]) {
                case 0x00:
                    return 6;
                case 0x10:
                    return 7;
                case 0x02:
                    return 8;
            }
        }
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "unknown SEAL_ALG");
        return -1;
    }

    @Override
    public String toString() {
        return "sign " + signAlg + ", seal " + sealAlg;
    }
}
