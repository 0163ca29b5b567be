package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a wrap token (RFC 1964 / RFC 4757) read by
 * BaseWrapToken.parseHeader.
 */
class ParsedToken {

    private int sealAlg;
    private byte[] header;
    private byte[] seqNum;
    private byte[] checksum;
    private byte[] body;

    ParsedToken(int signAlg, int sealAlg, byte[] header, byte[] seqNum, byte[] checksum, byte[] body) {
	this.sealAlg = sealAlg;
	this.header = header;
	this.seqNum = seqNum;
	this.checksum = checksum;
	this.body = body;
    }

    /* The seal algorithm (SEAL_ALG). */
    int sealAlg() {
	return sealAlg;
    }

    /* The first eight bytes of the token. */
    byte[] header() {
	return header;
    }

    /* The encrypted sequence number (SND_SEQ). */
    byte[] seqNum() {
	return seqNum;
    }

    /* The checksum (SGN_CKSUM). */
    byte[] checksum() {
	return checksum;
    }

    /* The confounder, data and padding, encrypted when sealed. */
    byte[] body() {
	return body;
    }
}
