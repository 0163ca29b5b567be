package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.KrbException;

/**
 * A Kerberos ticket, decoded from its DER encoding by Kerby.
 */
public class Ticket {

    final org.apache.kerby.kerberos.kerb.type.ticket.Ticket ticket;

    public Ticket(byte[] encoding) throws Asn1Exception {
        try {
            ticket = KrbCodec.decode(encoding, org.apache.kerby.kerberos.kerb.type.ticket.Ticket.class);
        } catch (KrbException e) {
            throw new Asn1Exception(e.getMessage());
        }
    }
}
