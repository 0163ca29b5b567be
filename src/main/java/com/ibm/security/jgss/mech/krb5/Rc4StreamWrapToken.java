/*
 * Reads the received RC4-HMAC MIC token from an InputStream instead of a byte array. The stream is
 * kept at construction and read only when createToken runs. createToken accepts only mode 2 and
 * hands the extracted mechanism token to the inherited unwrapToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RFC 4757 MIC token read from a stream.
 */
class Rc4StreamWrapToken extends Rc4WrapToken {

    // The InputStream from which the token is read
    private InputStream stream;

    Rc4StreamWrapToken(int mode, InputStream stream, MessageProp msgProp, int seqNum,
                       boolean initiator, EncryptionKey key, ContextInfo contextInfo)
        throws GSSException {

        super(mode, msgProp, seqNum, initiator, key, contextInfo);
        // A null stream fails here as FAILURE, before any read is tried.
        if (stream == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "no stream");
        }
        this.stream = stream;
    }

    @Override
    Krb5Token createToken() throws GSSException {
        if (mode != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "mode " + mode);
        }
        return unwrapToken(extractMechToken(this.stream));
    }
}
