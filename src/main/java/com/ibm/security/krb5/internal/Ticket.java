package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

/**
 * A Kerberos ticket, decoded from its DER encoding by Kerby.
 */
public class Ticket {

    final org.apache.kerby.kerberos.kerb.type.ticket.Ticket ticket;

    public Ticket(byte[] encoding) throws Asn1Exception {
        ticket = APReq.decode(encoding, new org.apache.kerby.kerberos.kerb.type.ticket.Ticket());
    }
}
