package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import org.apache.kerby.kerberos.kerb.type.ap.ApRep;

/**
 * A KRB_AP_REP message (RFC 4120 section 5.5.2), encoded and decoded by Kerby.
 */
public class APRep {

    private final ApRep apRep;

    public APRep(byte[] encoding) throws Asn1Exception {
        apRep = APReq.decode(encoding, new ApRep());
    }

    public byte[] asn1Encode() throws Asn1Exception {
        return APReq.encode(apRep);
    }
}
