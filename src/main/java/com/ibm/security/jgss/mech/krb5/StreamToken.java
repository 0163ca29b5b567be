/*
 * Reads a wrapped-message token from an input stream and passes its bytes to the inherited
 * decryptToken. The constructor hands the key, message properties, sequence number and session key
 * to MessageToken and keeps the stream. createToken later checks the token type, drains the stream
 * and decrypts.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamToken extends MessageToken {

	private java.io.InputStream input;

	/* To initialize MessageToken for a given input stream */
	protected StreamToken(int msg, byte[] key, java.io.InputStream inStream, MessageProp msgProp, int seqNum, boolean initiator, EncryptionKey sessionKey)
			throws GSSException {
		super(msg, key, msgProp, seqNum, initiator, sessionKey);
		// A null stream is rejected at construction, because createToken reads from it without
		// checking.
		if (inStream != null) {
			input = inStream;
		} else {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2]);
		}
	}

	/* Returns the read Kerberos token */
	@Override
	Krb5Token createToken() throws GSSException {

		// Only token type 2 is accepted; any other value raises FAILURE carrying that type.
		if (tokenType != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new Integer[] { new Integer(tokenType) });
		}
		byte[] tmp = null;
		try {
			// Everything left in the stream is taken as the token body, so bytes the caller has
			// already read are not part of it.
			tmp = input.readAllBytes();
			/* Read the remaining ... ie, the token itself */
		} catch (IOException e) {
			// A read error is reported as a GSS FAILURE, and the IOException itself is not
			// attached.
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
		}
		return decryptToken(tmp);
	}

	/* Reverses the XOR masking applied to the message strings */
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 38;
					break;
				case 1:
					key = 73;
					break;
				case 2:
					key = 40;
					break;
				case 3:
					key = 6;
					break;
				default:
					key = 89;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		messages = new String[] { decode(""), decode(""), decode("") };
	}

	private static final String[] messages;

}
