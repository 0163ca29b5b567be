package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a MIC token as WrapToken.parseToken reads them: the sign
 * algorithm, the 8-byte header, SND_SEQ and SGN_CKSUM.
 */
class ParsedToken2 {

    private final int tokenType;
    private final byte[] header;
    private final byte[] sequence;
    private final byte[] checksum;

    ParsedToken2(int tokenType, byte[] header, byte[] sequence, byte[] checksum) {
        this.tokenType = tokenType;
        this.header = header;
        this.sequence = sequence;
        this.checksum = checksum;
    }

    int getTokenType() {
        return tokenType;
    }

    /** The header, over which (with the message) SGN_CKSUM is taken. */
    byte[] getCipherText() {
        return header;
    }

    byte[] getSequence() {
        return sequence;
    }

    byte[] getChecksum() {
        return checksum;
    }
}
