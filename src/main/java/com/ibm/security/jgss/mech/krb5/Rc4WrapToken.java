/*
 * Carries the RC4-HMAC MIC token through three modes. Mode 1 holds a message: encode writes the
 * header, the SND_SEQ from Checksummer and the SGN_CKSUM from TokenCipher, then frames them. Mode
 * 2 holds a received token: createToken unframes and parses it, accepts sign algorithm 4 only,
 * recovers the sequence number and returns a mode 3 token. In mode 3, loadToken checks the
 * received checksum against a message and encodeToken returns the stored bytes. Each method checks
 * the mode first.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The MIC token of RFC 4757 for RC4-HMAC keys: SGN_ALG 11 00, SGN_CKSUM
 * through TokenCipher, SND_SEQ through Checksummer.
 */
class Rc4WrapToken extends WrapToken {

    // The message (mode 1), the token (mode 2) or the mechanism token (mode 3)
    private byte[] data;

    Rc4WrapToken(int mode, byte[] data, int offset, int length, MessageProp msgProp,
                 int seqNum, boolean initiator, EncryptionKey key, ContextInfo contextInfo)
        throws GSSException {

        super(mode, msgProp, seqNum, initiator, key, contextInfo);
        initData(data, offset, length);
    }

    protected Rc4WrapToken(int mode, MessageProp msgProp, int seqNum, boolean initiator,
                           EncryptionKey key, ContextInfo contextInfo)
        throws GSSException {

        super(mode, msgProp, seqNum, initiator, key, contextInfo);
    }

    private Rc4WrapToken(byte[] token, int seqNum, boolean initiator, EncryptionKey key,
                         ParsedToken2 pToken)
        throws GSSException {

        // The parsed SGN_CKSUM and header are passed up to WrapToken, where loadToken reads them
        // back later. The new token's data is the whole mechanism token.
        super(3, new MessageProp(false), seqNum, initiator, key,
              pToken.getChecksum(), pToken.getHeader(), selectAlgorithm(4, key));
        initData(token, 0, token.length);
    }

    private void initData(byte[] data, int offset, int length) throws GSSException {
        // A null source or one shorter than offset plus length fails as FAILURE: an offset of 10
        // and a length of 20 need an array of at least 30 bytes. The slice is copied, so later
        // changes to the caller's array do not affect the token.
        if (data == null || data.length - offset < length) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "no data");
        }
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
    }

    @Override
    byte[] encode() throws GSSException {
        if (mode != 1) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "mode " + mode);
        }
        try {
            ByteArrayOutputStream mos = new ByteArrayOutputStream();
            byte[] header = assembleToken();
            // The checksum covers the header followed by the message, and SND_SEQ is derived from
            // it, so it must be computed before the sequence field. The message itself is not
            // written into the token.
            byte[] checksum = new TokenCipher(header, data, encKey, encKey.getEType(),
                                              true).getResult();
            mos.write(header);
            mos.write(new Checksummer(initiator, checksum, encKey).computeMic(seqNumber));
            mos.write(checksum);
            return wrapHeader(mos.toByteArray());
        } catch (GSSException e) { throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, e.toString());
        }
        return null;
    }

    @Override
    Krb5Token createToken() throws GSSException {
        if (mode != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "mode " + mode);
        }
        return unwrapToken(extractMechToken(data, 0, data.length));
    }

    protected Krb5Token unwrapToken(byte[] buffer) throws GSSException {
        try {
            ParsedToken2 pToken = parseToken(buffer);
            // Only sign algorithm 4, HMAC MD5, is accepted for an RC4-HMAC token.
            if (pToken.getSignAlg() != 4) {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                    "sign algorithm " + pToken.getSignAlg());
            }
            // The received checksum is used to recover the sender's sequence number from SND_SEQ.
            int seqNum = new Checksummer(initiator, pToken.getChecksum(), encKey)
                .verifyMic(pToken.getSequence());
            debug.out(10, "RC4-HMAC MIC token, sequence number " + seqNum);
            return new Rc4WrapToken(buffer, seqNum, initiator, encKey, pToken);
        } catch (GSSException e) { throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, e.toString());
        }
        return null;
    }

    @Override
    void loadToken(byte[] buffer, int offset, int length) throws GSSException {
        if (mode != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "mode " + mode);
        }
        // The given slice is the message whose checksum is recomputed and compared.
        byte[] message = new byte[length];
        System.arraycopy(buffer, offset, message, 0, length);
        // trailer holds the header, payload the SGN_CKSUM (see WrapToken2)
        if (!new TokenCipher(trailer, message, encKey, encKey.getEType(), true)
                .verify(payload)) {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, "bad checksum");
        }
    }

    @Override
    byte[] encodeToken() throws GSSException {
        if (mode != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "mode " + mode);
        }
        // A copy is returned, so a caller cannot alter the stored data.
        return data.clone();
    }
}
