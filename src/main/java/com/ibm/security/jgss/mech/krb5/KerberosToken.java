package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Base class of the RFC 4121 wrap tokens (token id 05 04).
 */

abstract class KerberosToken extends Krb5Token {
    static final byte[] TOKEN_ID = {0x05, 0x04};
    static final int HEADER_SIZE = 16;

    /** The flag of a sealed (encrypted) token. */
    static final byte[] privacyFlags = {0x02};

    protected int tokenType;
    protected byte[] tokenBytes;
    protected MessageProp msgProp;
    protected int sequenceNumber;
    protected boolean initiator;

    KerberosToken(int tokenType, byte[] tokenData, MessageProp msgProp, int seqNumber,
                  boolean initiator, EncryptionKey key) throws GSSException {
        this.tokenType = tokenType;
        this.tokenBytes = tokenData;
        this.msgProp = msgProp;
        this.sequenceNumber = seqNumber;
        this.initiator = initiator;
        this.key = key;
    }

    abstract byte[] getPayload() throws GSSException;

    /**
     * The first 8 octets of the RFC 4121 header: TOK_ID, flags, filler,
     * EC and RRC (both zero); SND_SEQ follows.
     */
    byte[] computeHeader() {
        byte[] header = new byte[8];
        System.arraycopy(TOKEN_ID, 0, header, 0, TOKEN_ID.length);
        if (!initiator)
            header[2] |= SEND_FLAG[0];
        if (msgProp != null && msgProp.getPrivacy())
            header[2] |= privacyFlags[0];
        header[3] = NEG_ONE_BYTE;
        return header;
    }

    /**
     * The RFC 3961 checksum of the key's type over len bytes of buf from off,
     * followed by the token header.
     */
    byte[] computeChecksum(byte[] tokenData, byte[] buf, int off, int len, int usage,
                           EncryptionKey key) throws GSSException {
        byte[] data = new byte[len];
        System.arraycopy(buf, off, data, 0, len);
        return new Checksum(data, tokenData, key, initiator, usage).compute();
    }

    InboundToken parseToken(byte[] token) throws GSSException {
        if (token == null || token.length < HEADER_SIZE
                || token[0] != TOKEN_ID[0] || token[1] != TOKEN_ID[1])
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                                            "not a wrap token");
        return new InboundToken(token);
    }
}
