/*
 * Supplies wrap token bytes from an InputStream rather than a byte array. The constructor keeps
 * the stream, and createToken, accepted only for token type 2, reads the stream to its end and
 * hands the bytes to the inherited decodeToken, which parses and checks them.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5StreamWrapToken extends Krb5WrapToken2 {

	private InputStream stream;

	protected Krb5StreamWrapToken(int tokenType, InputStream inToken,
			MessageProp inputMsgProp, int mySequenceNumber,
			boolean initiator, EncryptionKey key, byte[] flags)
			throws GSSException {
		super(tokenType, inputMsgProp, mySequenceNumber, initiator,
				key, flags);

		// A null stream is rejected up front; otherwise the failure would only surface later, when
		// createToken calls readAllBytes on it.
		if (inToken != null)
			stream = inToken;
		else {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					Krb5StreamWrapToken.messages[0]);
		}
	}

	@Override
	Krb5Token createToken() throws GSSException {
		if (tokenType != 2)
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					Krb5StreamWrapToken.messages[1],
					new Integer[] { new Integer(tokenType) });

		byte[] tokenBytes = null;
		try {
			// readAllBytes blocks until the stream reaches its end, so the sender must end or
			// close the input. A read failure is reported as DEFECTIVE_TOKEN rather than FAILURE.
			tokenBytes = stream.readAllBytes();
		} catch (IOException e) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
					"cannot read token: {0}", new String[] { e.toString() });
		}

		return decodeToken(tokenBytes);
	}

	private static final String[] messages = buildMessageSource();

	private static String[] buildMessageSource() {
		String[] result = new String[] { "", "" };
		for (int i = 0; i < result.length; i++) {
			result[i] = decodeMessage(result[i]);
		}
		return result;
	}

	// Each character is XORed with a repeating five-value key.
	private static String decodeMessage(String encoded) {
		int[] key = { 84, 1, 6, 107, 84 };
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		return new String(chars).intern();
	}

}
