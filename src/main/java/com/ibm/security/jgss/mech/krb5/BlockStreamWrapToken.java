/*
 * Handles wrap tokens read from an input stream for the algorithm values 6, 8 and 9, which
 * BaseWrapToken.fromStream maps to this class. The constructor keeps the stream, and createToken
 * later passes it to extractMechToken and that result to decodeToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class BlockStreamWrapToken extends BlockWrapToken 
{
    private InputStream stream;
    private static final String[] messages;

    static {
	messages = new String[] { decode(""), decode("") };
    }

    /** Decodes a message string stored in obfuscated form. */
    private static String decode(String s) {
	char[] chars = s.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    switch (i % 5) {
		case 0: mask = 41; break;
		case 1: mask = 28; break;
		case 2: mask = 115; break;
		case 3: mask = 106; break;
		default: mask = 1; break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	return new String(chars).intern();
    }

    /**
     * The superclass constructor rejects a token type other than 1, 2 or 3, and a null message
     * property, params or key, before the stream is checked.
     */
    protected BlockStreamWrapToken(int tokenType, InputStream stream, MessageProp messageProp, int sequenceNumber, boolean initiator, EncryptionKey key, ContextInfo params)  throws GSSException {
	super(tokenType,messageProp, sequenceNumber, initiator, key, params);
	if (stream != null) this.stream = stream;
	else I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
    }

    @Override
    Krb5Token createToken() throws GSSException {
	// Only token type 2 is built from the stream; types 1 and 3 pass the constructor but fail
	// here.
	if (tokenType != 2) I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new Integer[] {new Integer(tokenType)});

	return decodeToken(extractMechToken(stream)); 
    }
}
