/*
 * Unwraps a wrap token that arrives on an input stream. The constructor keeps a non-null stream.
 * createToken accepts only token type 2: it passes the stream to extractMechToken and hands the
 * result to the inherited parseToken, which checks the checksum and returns a type 3 token holding
 * the recovered data.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Wrap token whose data is read from an input stream when it is unwrapped.
 */
class StreamWrapToken extends Krb5WrapToken {

	/**
	 * Exception texts, filled once by the static block through decode: index 0 is used for a wrong
	 * token type and index 1 for a null stream.
	 */
	private static final String[] messages;
	static {
		String[] encoded = { "", "" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		messages = decoded;
	}

	// Reverses the XOR masking of the message strings
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int mask;
			// The XOR key repeats every five characters, so each character's key depends only on
			// its position.
			switch (i % 5) {
			case 0:
				mask = 94;
				break;
			case 1:
				mask = 122;
				break;
			case 2:
				mask = 82;
				break;
			case 3:
				mask = 61;
				break;
			default:
				mask = 105;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}
	
  private InputStream inputStream;

protected StreamWrapToken(int tokenType, InputStream inputStream, MessageProp mp, int sequenceNum, 
	boolean initiator, EncryptionKey key, ContextInfo info)  
	throws GSSException {
		 super(tokenType, mp, sequenceNum, initiator, key, info);
		   // A null stream fails at construction, so createToken can rely on a non-null stream.
		   if (inputStream != null) {
		      this.inputStream=inputStream;
		   } else {
		      I18NException.throwGSSException(GSSException.FAILURE, 0,
			messages[1]);
		   }
  }

  /**
   * Reads the token from the input stream and recovers its data.
   */
	@Override
	Krb5Token createToken() throws GSSException {

	if (tokenType != 2) {
		I18NException.throwGSSException(GSSException.FAILURE, 0,
				messages[0], new Integer[] { new Integer(tokenType) });
	}

	// The data comes back in a new token rather than in this one, so callers read it through that
	// token's getTrailer.
	return parseToken(extractMechToken(inputStream));
}

}
