package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;

import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

import org.ietf.jgss.GSSException;

/**
 * RFC 3961 decryption of a sealed token through Kerby; the AES type
 * follows from the key's length.
 */
public class TokenDecryptor {

    private byte[] plain;

    public void decrypt(byte[] cipher, byte[] keyBytes, byte[] ivec, int usage)
            throws GSSException {
        int eType = keyBytes.length == 32 ? 18 : 17;
        try {
            plain = (ivec == null)
                    ? EncryptionHandler.getEncHandler(eType).decrypt(cipher, keyBytes, usage)
                    : EncryptionHandler.getEncHandler(eType).decrypt(cipher, keyBytes, ivec, usage);
        } catch (KrbException e) {
            I18NException.throwGSSException(
                    e.getKrbErrorCode() == KrbErrorCode.KRB_AP_ERR_BAD_INTEGRITY
                            ? GSSException.BAD_MIC : GSSException.FAILURE,
                    0, "decryption failed: {0}", new String[] { e.toString() });
        }
    }

    /** The plain text, copied into out when out is given and large enough. */
    public byte[] decryptedData(byte[] out) {
        if (out == null || out.length < plain.length)
            return plain.clone();
        System.arraycopy(plain, 0, out, 0, plain.length);
        return out;
    }
}
