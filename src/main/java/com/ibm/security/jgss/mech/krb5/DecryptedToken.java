package com.ibm.security.jgss.mech.krb5;

/**
 * A received RFC 4121 MIC token taken apart by Krb5Token2.parseHeader.
 */
class DecryptedToken {

    private final byte[] header;
    private final byte[] sequence;
    private final byte[] checksum;
    private final byte[] flags;

    DecryptedToken(int eType, byte[] header, byte[] sequence, byte[] checksum, byte[] flags) {
        this.header = header;
        this.sequence = sequence;
        this.checksum = checksum;
        this.flags = flags;
    }

    /** The sequence number bytes as they stand in the header. */
    byte[] getEncryptedSequence() {
        return sequence;
    }

    /** The header the checksum covers. */
    byte[] getSealedData() {
        return header;
    }

    byte[] getMic() {
        return checksum;
    }

    byte[] getFlags() {
        return flags;
    }
}
