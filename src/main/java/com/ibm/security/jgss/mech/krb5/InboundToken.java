package com.ibm.security.jgss.mech.krb5;

/**
 * A received RFC 4121 wrap token taken apart.
 */

class InboundToken {
    private final byte[] tokenData;
    private final byte[] header;
    private final byte[] sequenceBytes;
    private final byte[] body;
    private final int checksumLength;

    /** The token must hold at least the 16-octet header. */
    InboundToken(byte[] token) {
        int size = KerberosToken.HEADER_SIZE;
        tokenData = new byte[size - 2];
        System.arraycopy(token, 2, tokenData, 0, tokenData.length);
        checksumLength = ((token[4] & 0xFF) << 8) | (token[5] & 0xFF);
        // the header as the sender checksummed it, before EC was written
        header = new byte[size];
        System.arraycopy(token, 0, header, 0, size);
        header[4] = 0;
        header[5] = 0;
        sequenceBytes = new byte[8];
        System.arraycopy(token, 8, sequenceBytes, 0, 8);
        body = new byte[token.length - size];
        System.arraycopy(token, size, body, 0, body.length);
    }

    /** The header from the flags octet on. */
    byte[] getTokenData() {
        return tokenData;
    }

    byte[] getHeader() {
        return header;
    }

    byte[] getSequenceBytes() {
        return sequenceBytes;
    }

    /** What follows the header: cipher text, or the message and its checksum. */
    byte[] getBody() {
        return body;
    }

    int getChecksumLength() {
        return checksumLength;
    }

    boolean isPrivacy() {
        return (tokenData[0] & KerberosToken.privacyFlags[0]) != 0;
    }
}
