/*
 * Builds or decodes an AP-REQ around Kerby's ApReq. Its three static helpers are shared across the
 * package: encode and decode convert Kerby's errors to Asn1Exception, and toKerby converts this
 * package's EncryptedData.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;

import org.apache.kerby.asn1.type.Asn1Type;
import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.type.ap.ApReq;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;

/**
 * A KRB_AP_REQ message (RFC 4120 section 5.5.1), encoded and decoded by Kerby.
 */
public class APReq {

    private final ApReq apReq;

    public APReq(APOptions options, Ticket ticket, EncryptedData encPart) {
        apReq = new ApReq();
        apReq.setApOptions(options);
        // Reads the ticket's package-private Kerby object directly and does not copy it.
        apReq.setTicket(ticket.ticket);
        apReq.setEncryptedAuthenticator(toKerby(encPart));
    }

    public APReq(byte[] encoding) throws Asn1Exception {
        apReq = decode(encoding, new ApReq());
    }

    public byte[] asn1Encode() throws Asn1Exception {
        return encode(apReq);
    }

    /* Kerby's DER encoding of a message of this package, its errors as Asn1Exception */
    static byte[] encode(Asn1Type value) throws Asn1Exception {
        try {
            // Kerby's KrbException becomes an Asn1Exception carrying only its message.
            return KrbCodec.encode(value);
        } catch (KrbException e) {
            throw new Asn1Exception(e.getMessage());
        }
    }

    static <T extends Asn1Type> T decode(byte[] encoding, T value) throws Asn1Exception {
        try {
            // The given instance is filled in place and then returned, so callers pass a fresh
            // Kerby object of the expected type.
            KrbCodec.decode(encoding, value);
        } catch (KrbException e) {
            throw new Asn1Exception(e.getMessage());
        }
        return value;
    }

    static org.apache.kerby.kerberos.kerb.type.base.EncryptedData toKerby(EncryptedData data) {
        org.apache.kerby.kerberos.kerb.type.base.EncryptedData kerbyData =
                new org.apache.kerby.kerberos.kerb.type.base.EncryptedData();
        // Copies both the type number and the cipher bytes into a new Kerby object.
        kerbyData.setEType(EncryptionType.fromValue(data.getEType()));
        kerbyData.setCipher(data.getBytes());
        return kerbyData;
    }
}
