/*
 * Builds an AP-REQ authenticator as a Kerby object in the constructor and encodes it through
 * APReq's helper. The checksum, subkey, sequence number and authorization data are optional. Each
 * of them is left out of the encoding when passed as null.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.type.ad.AuthorizationData;
import org.apache.kerby.kerberos.kerb.type.base.CheckSum;
import org.apache.kerby.kerberos.kerb.type.base.NameType;

/**
 * The authenticator of an AP-REQ (RFC 4120 section 5.5.1), encoded by Kerby.
 */
public class Authenticator {

    private final org.apache.kerby.kerberos.kerb.type.ap.Authenticator authenticator =
            new org.apache.kerby.kerberos.kerb.type.ap.Authenticator();

    public Authenticator(PrincipalName cname, Checksum checksum, int cusec, KerberosTime ctime,
                         EncryptionKey subkey, Integer seqNumber, AuthorizationData authorizationData) {
        // Converts the name to Kerby's type from its components and name type. The realm is set
        // separately as crealm.
        org.apache.kerby.kerberos.kerb.type.base.PrincipalName name =
                new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(
                        Arrays.asList(cname.getNameStrings()), NameType.fromValue(cname.getNameType()));
        authenticator.setAuthenticatorVno(5);
        // Uses null when the principal has no realm.
        authenticator.setCrealm(cname.getRealmString());
        authenticator.setCname(name);
        if (checksum != null) {
            authenticator.setCksum(new TypedCheckSum(checksum.getType(), checksum.getBytes()));
        }
        authenticator.setCusec(cusec);
        // Only the milliseconds of ctime go here, and the microseconds come from cusec.
        authenticator.setCtime(new org.apache.kerby.kerberos.kerb.type.KerberosTime(ctime.getTime()));
        if (subkey != null) {
            authenticator.setSubKey(new org.apache.kerby.kerberos.kerb.type.base.EncryptionKey(
                    subkey.getEType(), subkey.getBytes()));
        }
        if (seqNumber != null) {
            authenticator.setSeqNumber(seqNumber);
        }
        if (authorizationData != null) {
            authenticator.setAuthorizationData(authorizationData);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception {
        return APReq.encode(authenticator);
    }

    /* Kerby's CheckSumType has no entry for types such as the GSS checksum 0x8003: set the number itself */
    private static class TypedCheckSum extends CheckSum {

        TypedCheckSum(int type, byte[] value) {
            // Writing the raw integer means any type number can be encoded, whether or not Kerby
            // names it.
            setFieldAsInt(CheckSumField.CKSUM_TYPE, type);
            setChecksum(value);
        }
    }
}
