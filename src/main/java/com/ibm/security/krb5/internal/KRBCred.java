/*
 * Builds a KRB_CRED from tickets and an encrypted part, or decodes one, through a private Kerby
 * KrbMessage subclass. That subclass declares the four fields of the message. Encoding and
 * decoding go through APReq's shared helpers.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;

import org.apache.kerby.asn1.Asn1FieldInfo;
import org.apache.kerby.asn1.EnumType;
import org.apache.kerby.asn1.ExplicitField;
import org.apache.kerby.asn1.type.Asn1Integer;
import org.apache.kerby.kerberos.kerb.type.base.KrbMessage;
import org.apache.kerby.kerberos.kerb.type.base.KrbMessageType;
import org.apache.kerby.kerberos.kerb.type.ticket.Tickets;

/**
 * A KRB_CRED message (RFC 4120 section 5.8.1), encoded and decoded by Kerby's ASN.1 types.
 */
public class KRBCred {

    private final KrbCred krbCred = new KrbCred();

    public KRBCred(Ticket[] tickets, EncryptedData encPart) {
        Tickets kerbyTickets = new Tickets();
        // Tickets are added in array order, and their Kerby objects are shared, not copied.
        for (Ticket ticket : tickets) {
            kerbyTickets.add(ticket.ticket);
        }
        krbCred.setTickets(kerbyTickets);
        krbCred.setEncPart(APReq.toKerby(encPart));
    }

    public KRBCred(byte[] encoding) throws Asn1Exception {
        // Decoding fills the existing krbCred field in place, so the returned value needs no
        // storing.
        APReq.decode(encoding, krbCred);
    }

    public byte[] asn1Encode() throws Asn1Exception {
        return APReq.encode(krbCred);
    }

    /* KRB-CRED ::= [APPLICATION 22] SEQUENCE { pvno [0], msg-type [1], tickets [2], enc-part [3] } */
    private static class KrbCred extends KrbMessage {

        private enum Field implements EnumType {
            PVNO, MSG_TYPE, TICKETS, ENC_PART;

            public int getValue() {
                // Each field's ordinal is its context tag, so the enum order must stay PVNO,
                // MSG_TYPE, TICKETS, ENC_PART to give tags 0 to 3.
                return ordinal();
            }

            public String getName() {
                return name();
            }
        }

        private static final Asn1FieldInfo[] FIELDS = {
            new ExplicitField(Field.PVNO, Asn1Integer.class),
            new ExplicitField(Field.MSG_TYPE, Asn1Integer.class),
            new ExplicitField(Field.TICKETS, Tickets.class),
            new ExplicitField(Field.ENC_PART, org.apache.kerby.kerberos.kerb.type.base.EncryptedData.class)
        };

        KrbCred() {
            // Passes the message type and the field table to KrbMessage. The table's order must
            // follow the enum.
            super(KrbMessageType.KRB_CRED, FIELDS);
        }

        void setTickets(Tickets tickets) {
            setFieldAs(Field.TICKETS, tickets);
        }

        void setEncPart(org.apache.kerby.kerberos.kerb.type.base.EncryptedData encPart) {
            setFieldAs(Field.ENC_PART, encPart);
        }
    }
}
