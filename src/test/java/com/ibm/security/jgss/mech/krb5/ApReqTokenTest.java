/*
 * Tests that KrbApToken builds an initiator's token made of the bytes 01 00 followed by a DER
 * AP-REQ, checked by decoding it with Kerby. The checks cover the ticket's server name, the
 * authenticator decrypted with the shared session key, and the RFC 4121 GSS checksum, whose bytes
 * are rebuilt by hand. The static keys, ticket and credentials here are also used by
 * ContextTokenReadTest and ChannelBindingDigestTest.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.Ticket;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HexFormat;

import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.ap.ApReq;
import org.apache.kerby.kerberos.kerb.type.ap.Authenticator;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

class ApReqTokenTest {

    /**
     * The Kerby form of the session key is kept so authenticator() can decrypt with it;
     * SESSION_KEY carries the same bytes as etype 17 (AES128) for the code under test.
     */
    static final org.apache.kerby.kerberos.kerb.type.base.EncryptionKey SESSION = key();
    static final EncryptionKey SESSION_KEY = new EncryptionKey(SESSION.getKeyData(), 17, null);
    /**
     * A second random key, so the subkey found in the authenticator can be told apart from the
     * session key.
     */
    static final EncryptionKey SUBKEY = new EncryptionKey(key().getKeyData(), 17, null);

    /**
     * Static field initializers cannot throw checked exceptions, so any failure is rethrown
     * unchecked.
     */
    static org.apache.kerby.kerberos.kerb.type.base.EncryptionKey key() {
        try {
            return EncryptionHandler.random2Key(EncryptionType.AES128_CTS_HMAC_SHA1_96);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Ticket ticket() throws Exception {
        org.apache.kerby.kerberos.kerb.type.ticket.Ticket t = new org.apache.kerby.kerberos.kerb.type.ticket.Ticket();
        t.setTktKvno(5);
        t.setRealm("EXAMPLE.COM");
        t.setSname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName("host/srv.example.com"));
        // The encrypted part is sealed under a throwaway random key and never read back; only the
        // ticket's framing and server name are checked.
        t.setEncryptedEncPart(EncryptionHandler.encrypt("ticket part".getBytes(), key(), KeyUsage.KDC_REP_TICKET));
        return new Ticket(KrbCodec.encode(t));
    }

    static Credentials credentials() throws Exception {
        // The service-instance name type splits the server name into host and srv.example.com; the
        // encode test checks that second component.
        return new Credentials(ticket(), new PrincipalName("alice@EXAMPLE.COM"),
                new PrincipalName("host/srv.example.com@EXAMPLE.COM", PrincipalName.KRB_NT_SRV_INST), SESSION_KEY);
    }

    static KRBCred krbCred() throws Exception {
        // Key usage 14 is the one RFC 4120 gives to a KRB-CRED's encrypted part.
        return new KRBCred(new Ticket[] {ticket()}, new EncryptedData(SESSION_KEY, "cred part".getBytes(), 14));
    }

    /** Decrypts the AP-REQ's authenticator with the session key, key usage 11. */
    static Authenticator authenticator(byte[] apReq) throws Exception {
        ApReq req = KrbCodec.decode(apReq, ApReq.class);
        byte[] plain = EncryptionHandler.decrypt(req.getEncryptedAuthenticator(), SESSION, KeyUsage.AP_REQ_AUTH);
        return KrbCodec.decode(plain, Authenticator.class);
    }

    @Test
    void encodeMakesApReqWithGssChecksum() throws Exception {
        KRBCred cred = krbCred();
        // As the assertions below show, this token carries sequence number 42, context flags 0x3E,
        // cred as the delegated credentials and SUBKEY as the authenticator subkey.
        byte[] token = new KrbApToken(1, new APOptions(0x20000000), credentials(), 42, null, 0x3E, cred, SUBKEY).encode();

        // The first two bytes are the AP-REQ token ID, and the DER AP-REQ starts at offset 2.
        assertArrayEquals(new byte[] {1, 0}, Arrays.copyOf(token, 2));
        byte[] apReq = Arrays.copyOfRange(token, 2, token.length);
        assertEquals("srv.example.com", KrbCodec.decode(apReq, ApReq.class).getTicket().getSname().getNameStrings().get(1));
        Authenticator auth = authenticator(apReq);
        assertEquals("alice", auth.getCname().getName());
        assertEquals("EXAMPLE.COM", auth.getCrealm());
        assertEquals(42, auth.getSeqNumber());
        assertArrayEquals(SUBKEY.getBytes(), auth.getSubKey().getKeyData());
        // after the checksum's SEQUENCE header: [0] INTEGER 0x8003
        assertTrue(HexFormat.of().formatHex(KrbCodec.encode(auth.getCksum())).matches("30(81..|82....)a0050203008003.*"));

        // Expected checksum body: length 16 little-endian, then 16 zero binding bytes because no
        // channel binding was given, flags 0x3E as 3E 00 00 00, delegation option 1 as 01 00, the
        // KRB-CRED length low byte first, then the KRB-CRED itself. For a 300-byte KRB-CRED the
        // length bytes would be 2C 01; this two-byte form only covers lengths below 65536.
        byte[] credBytes = cred.asn1Encode();
        ByteArrayOutputStream want = new ByteArrayOutputStream();
        want.write(new byte[] {16, 0, 0, 0});
        want.write(new byte[16]);
        want.write(new byte[] {0x3E, 0, 0, 0, 1, 0, (byte) credBytes.length, (byte) (credBytes.length >> 8)});
        want.write(credBytes);
        assertArrayEquals(want.toByteArray(), auth.getCksum().getChecksum());
    }

    @Test
    void encodeFailsOnTokenOfAnotherMessageType() {
        // A token built with mode 2 from received bytes, the way ContextTokenReadTest reads
        // tokens, cannot be encoded and fails with FAILURE.
        GSSException e = assertThrows(GSSException.class, () -> new KrbApToken(2, new byte[] {1, 0}, 0, 2).encode());
        assertEquals(GSSException.FAILURE, e.getMajor());
    }
}
