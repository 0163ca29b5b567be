/*
 * Computes the keyed checksum of a wrap token. The data and the header are joined into one input.
 * Kerby's handler is then looked up from the checksum type of the key's encryption type and
 * applied with the given key usage. A Kerby failure is raised as a FAILURE GSSException carrying
 * its text.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.crypto.CheckSumTypeHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

import org.ietf.jgss.GSSException;

/**
 * The RFC 3961 keyed checksum of the key's type (HMAC-SHA1-96-AES for
 * etypes 17 and 18) over the data followed by the header, through Kerby.
 * The direction is carried by the key usage.
 */
class Checksum {

    private final byte[] data;
    private final byte[] header;
    private final EncryptionKey key;
    private final int usage;

    Checksum(byte[] data, byte[] header, EncryptionKey key, boolean initiator, int usage) {
        this.data = data;
        this.header = header;
        this.key = key;
        this.usage = usage;
    }

    byte[] compute() throws GSSException {
        // The data comes first and the header after it: 10 data bytes and a 16-byte header make a
        // 26-byte input, with the header at offset 10.
        byte[] input = new byte[data.length + header.length];
        System.arraycopy(data, 0, input, 0, data.length);
        System.arraycopy(header, 0, input, data.length, header.length);
        try {
            CheckSumTypeHandler handler = CheckSumHandler.getCheckSumHandler(
                EncryptionHandler.getEncHandler(key.getEType()).checksumType());
            return handler.checksumWithKey(input, key.getBytes(), usage);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                "checksum failed: {0}", new String[] { e.toString() });
            // Never reached, because throwGSSException always throws.
            return null;
        }
    }
}
