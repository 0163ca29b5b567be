/*
 * Lets a received token be supplied as an input stream instead of a byte array. The constructor
 * requires a non-null stream, and createToken, allowed only for token type 2, reads the stream to
 * its end and passes the bytes to the inherited decodeToken, which returns a new type 3 token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken3 extends WrapToken3 {

    private InputStream stream;
    private static final String[] messages;

    // Message texts are stored encoded and decoded when the class is loaded.
    static {
        messages = new String[] {
                decode(""), decode("")
        };
    }

    /**
     * XORs each character with one of five masks, chosen by the index modulo 5, so the pattern
     * repeats every five characters; the result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 49;
                break;
            case 1:
                mask = 30;
                break;
            case 2:
                mask = 64;
                break;
            case 3:
                mask = 42;
                break;
            default:
                mask = 72;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Uses the parent constructor that takes no byte data, so the stream is the only data source;
     * a null stream is reported as a FAILURE GSSException.
     */
    protected StreamWrapToken3(int tokenType, InputStream stream, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags) throws GSSException {
        super(tokenType, prop, seqNumber, initiator, key, flags);
        if (stream != null) {
            this.stream = stream;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
        }

    }

    @Override
    Krb5Token createToken() throws GSSException {
        if (this.tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[]{new Integer(this.tokenType)});
        }

        byte[] token = null;
        try {
            // Reads up to end of stream, so any bytes after the token are passed to the parser as
            // part of it; an IOException is reported as DEFECTIVE_TOKEN.
            token = this.stream.readAllBytes();
        } catch (IOException e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "cannot read token: {0}", new String[]{e.toString()});
        }
        return this.decodeToken(token);
    }
}
