package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import org.apache.kerby.kerberos.kerb.type.base.KrbError;

/**
 * A KRB_ERROR message (RFC 4120 section 5.9.1), encoded and decoded by Kerby.
 */
public class KRBError {

    private final KrbError krbError;

    public KRBError(byte[] encoding) throws Asn1Exception {
        krbError = APReq.decode(encoding, new KrbError());
    }

    public byte[] asn1Encode() throws Asn1Exception {
        return APReq.encode(krbError);
    }
}
