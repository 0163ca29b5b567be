package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a MIC token as WrapToken.parseToken reads them: the sign
 * algorithm, the 8-byte header, SND_SEQ and SGN_CKSUM.
 */
class ParsedToken2 {

    private final int signAlg;
    private final byte[] header;
    private final byte[] sequence;
    private final byte[] checksum;

    ParsedToken2(int signAlg, byte[] header, byte[] sequence, byte[] checksum) {
        this.signAlg = signAlg;
        this.header = header;
        this.sequence = sequence;
        this.checksum = checksum;
    }

    int getSignAlg() {
        return signAlg;
    }

    /** The header, over which (with the message) SGN_CKSUM is taken. */
    byte[] getHeader() {
        return header;
    }

    byte[] getSequence() {
        return sequence;
    }

    byte[] getChecksum() {
        return checksum;
    }
}
