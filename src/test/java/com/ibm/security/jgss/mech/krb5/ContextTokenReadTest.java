/*
 * Tests reading received context tokens. read() places a two-byte token ID and a message at offset
 * 3 of a larger buffer and lets KrbApToken in mode 2 parse them. The tests then check which of the
 * AP-REQ, AP-REP and KRB-ERROR getters answer, how parseFields reads the GSS checksum fields, and
 * which malformed inputs fail with which major code.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.KRBCred;

import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.ap.ApRep;
import org.apache.kerby.kerberos.kerb.type.base.EncryptedData;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.KrbError;
import org.apache.kerby.kerberos.kerb.type.base.PrincipalName;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ContextTokenReadTest {

    static KrbApToken read(byte[] id, byte[] msg) throws GSSException {
        // Three leading zero bytes make the parser honour the offset instead of starting at index
        // 0.
        byte[] buf = new byte[3 + id.length + msg.length];
        System.arraycopy(id, 0, buf, 3, id.length);
        System.arraycopy(msg, 0, buf, 3 + id.length, msg.length);
        return (KrbApToken) new KrbApToken(2, buf, 3, id.length + msg.length).createToken();
    }

    static void fails(int major, Executable call) {
        assertEquals(major, assertThrows(GSSException.class, call).getMajor());
    }

    @Test
    void readsApReqAndChecksumFields() throws Exception {
        KRBCred cred = ApReqTokenTest.krbCred();
        byte[] sent = new KrbApToken(1, new APOptions(0), ApReqTokenTest.credentials(), 7, null, 0x22, cred, null).encode();
        // sent already begins with its token ID 01 00, so no separate ID is added.
        KrbApToken token = read(new byte[0], sent);

        byte[] apReq = token.getApReq().asn1Encode();
        // The parsed AP-REQ re-encodes to exactly the bytes that follow the two-byte ID.
        assertArrayEquals(Arrays.copyOfRange(sent, 2, sent.length), apReq);
        token.parseFields(ApReqTokenTest.authenticator(apReq).getCksum().getChecksum());
        assertEquals(0x22, token.getContextFlags());
        // The 16 bytes after the length field are zero because the token was built without a
        // channel binding.
        assertArrayEquals(new byte[16], token.getConfounder());
        assertArrayEquals(cred.asn1Encode(), token.getKrbCred().asn1Encode());
        // An AP-REQ token holds no AP-REP or KRB-ERROR, so asking for either throws UNAVAILABLE.
        fails(GSSException.UNAVAILABLE, token::getApRep);
        fails(GSSException.UNAVAILABLE, token::getKrbError);
    }

    @Test
    void readsApRepAndKrbError() throws Exception {
        ApRep rep = new ApRep();
        EncryptedData enc = new EncryptedData();
        enc.setEType(EncryptionType.AES128_CTS_HMAC_SHA1_96);
        enc.setCipher(new byte[32]);
        rep.setEncryptedEncPart(enc);
        byte[] repBytes = KrbCodec.encode(rep);
        // ID 02 00 marks an AP-REP, which re-encodes to the same bytes; on such a token getApReq
        // is unavailable.
        KrbApToken repToken = read(new byte[] {2, 0}, repBytes);
        assertArrayEquals(repBytes, repToken.getApRep().asn1Encode());
        fails(GSSException.UNAVAILABLE, repToken::getApReq);

        KrbError err = new KrbError();
        err.setStime(new KerberosTime(1700000000000L));
        err.setSusec(0);
        err.setErrorCode(KrbErrorCode.KRB_AP_ERR_SKEW);
        err.setRealm("EXAMPLE.COM");
        err.setSname(new PrincipalName("host/srv.example.com"));
        byte[] errBytes = KrbCodec.encode(err);
        assertArrayEquals(errBytes, read(new byte[] {3, 0}, errBytes).getKrbError().asn1Encode());
    }

    @Test
    void unknownTokenIdIsDefective() {
        // 04 00 is none of the three IDs, so parsing stops with DEFECTIVE_TOKEN.
        fails(GSSException.DEFECTIVE_TOKEN, () -> read(new byte[] {4, 0}, new byte[] {0x30, 0}));
    }

    @Test
    void parseFieldsRejectsBadChecksums() throws Exception {
        KrbApToken token = read(new byte[0], new KrbApToken(1, new APOptions(0), ApReqTokenTest.credentials(), 1, null, 2, null, null).encode());
        // 24 bytes: length 16 at offset 0, 16 zero binding bytes, flags 2 at offset 20 and no
        // delegation fields, so getKrbCred gives null.
        byte[] fields = new byte[24];
        fields[0] = 16;
        fields[20] = 2;
        token.parseFields(fields);
        assertEquals(2, token.getContextFlags());
        assertNull(token.getKrbCred());

        // Twenty bytes end before the flags, and a length field of 15 instead of 16 is also
        // refused.
        fails(GSSException.DEFECTIVE_TOKEN, () -> token.parseFields(new byte[20]));
        fields[0] = 15;
        fails(GSSException.DEFECTIVE_TOKEN, () -> token.parseFields(fields));
        // The copy starts from fields, whose first byte is 15 by now, so it is set back to 16; the
        // delegation-option bytes at offsets 24 and 25 stay zero.
        byte[] deleg = Arrays.copyOf(fields, 30);
        deleg[0] = 16;
        deleg[26] = 3; // says 3 bytes of KRB-CRED, 2 follow
        fails(GSSException.DEFECTIVE_TOKEN, () -> token.parseFields(deleg));
    }
}
