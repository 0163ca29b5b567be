package com.ibm.security.krb5;

/**
 * An ASN.1 encoding or decoding error.
 */
public class Asn1Exception extends KrbException {

    private static final long serialVersionUID = 1L;

    public Asn1Exception(String message) {
        super(message);
    }
}
