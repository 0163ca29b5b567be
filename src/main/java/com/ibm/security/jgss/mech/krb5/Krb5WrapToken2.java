/*
 * Holds one wrap-style Kerberos token in one of three roles, chosen by tokenType. Type 1 builds an
 * outgoing token from a header plus a checksum. Type 2 parses incoming bytes through decodeToken.
 * Type 3 is the result decodeToken builds, carrying the mic, sealed data and flags from the parsed
 * header and the sequence number recovered from its encrypted sequence. A type 3 token is checked
 * with update, which recomputes the checksum over the sealed data and the caller's bytes, and
 * finish then hands back the stored payload.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken2 extends Krb5Token2 {

	/**
	 * Once parseToken has run, the token data always starts at tokenOffset 0, because parseToken
	 * either keeps the caller's array when offset is 0 or copies the slice into a new array.
	 */
	private byte[] tokenBytes;

	private int tokenOffset;

	private int tokenLength;

	private byte payload[];

	protected Krb5WrapToken2(int tokenType, byte[] tokenBytes, int tokenOffset,
			int tokenLength, MessageProp inputMsgProp, int mySequenceNumber,
			boolean initiator, EncryptionKey key, byte[] flags)
			throws GSSException {
		super(tokenType, inputMsgProp, mySequenceNumber, initiator,
				key, flags);
		parseToken(tokenBytes, tokenOffset, tokenLength, flags);
	}

	protected Krb5WrapToken2(int tokenType, MessageProp inputMsgProp,
			int mySequenceNumber, boolean initiator,
			EncryptionKey key, byte[] flags) throws GSSException {
		super(tokenType, inputMsgProp, mySequenceNumber, initiator,
				key, flags);
	}

	/**
	 * Only decodeToken uses this constructor. It passes mic and sealedData to the superclass so
	 * that update has values to compare against.
	 */
	private Krb5WrapToken2(int tokenType, byte[] tokenBytes, int tokenOffset,
			int tokenLength, MessageProp inputMsgProp, int mySequenceNumber,
			boolean initiator, EncryptionKey key, byte[] mic,
			byte[] sealedData, byte[] flags) throws GSSException {
		super(tokenType, inputMsgProp, mySequenceNumber, initiator,
				key, mic, sealedData, flags);
		parseToken(tokenBytes, tokenOffset, tokenLength, flags);
	}

	private void parseToken(byte[] tokenBytes, int tokenOffset, int tokenLength,
			byte[] flags) throws GSSException {

		if (tokenBytes == null)
			I18NException
					.throwGSSException(GSSException.FAILURE, 0, Krb5WrapToken2.messages2[3]);

		/*
		 * If the token starts at offset 0 and fills the whole array, then
		 * assign the array directly. Otherwise copy the token data.
		 */
		if (tokenOffset == 0 && tokenBytes.length - tokenOffset == tokenLength) {
			this.tokenBytes = tokenBytes;
		} else {

			// The supplied array is bigger than the data, so extract
			// just the token data from the array and store as a
			// tmp array.
			// First check that the indices tokenOffset & tokenLength
			// are within the supplied array.

			if (tokenBytes.length - tokenOffset < tokenLength) {
				I18NException
						.throwGSSException(
								GSSException.FAILURE,
								0,
								Krb5WrapToken2.messages2[2],
								new Integer[] { new Integer(tokenBytes.length),
										new Integer(tokenOffset),
										new Integer(tokenLength) });
			}

			byte[] utmp = new byte[tokenLength];
			System.arraycopy(tokenBytes, tokenOffset, utmp, 0, tokenLength);

			this.tokenBytes = utmp;
			this.tokenOffset = 0;
		}

		this.tokenLength = tokenLength;

		// A null flags argument leaves the flags field as the superclass constructor set it.
		if (flags != null) {
			super.flags = flags;
		}

		// Type 3 keeps its own copy of the token data so that finish can return it after update
		// has checked the mic.
		if (this.tokenType == 3)
		{
			this.payload = new byte[this.tokenLength];
			System.arraycopy(this.tokenBytes, this.tokenOffset, this.payload, 0,
					this.tokenLength);
		}

	}

	@Override
	byte[] encode() throws GSSException {

		if (tokenType != 1)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
					Krb5WrapToken2.messages2[7],
					new Integer[] { new Integer(this.tokenType) });

		try {

			if (debug.on(6)) {
				debug.out(6, Krb5WrapToken2.messages2[9] + this.tokenLength
						+ Krb5WrapToken2.messages2[6] + this.tokenOffset
						+ Krb5WrapToken2.messages2[10]);
				debug.out(6, this.tokenBytes);
			}

			ByteArrayOutputStream tok = new ByteArrayOutputStream();
			byte[] header = buildHeader();
			tok.write(header);
			// Outgoing tokens are signed with this side's usage, and update verifies with the
			// opposite one. Both ends therefore use the same usage for a given direction.
			int keyUsage = initiator ? INITIATOR_SIGN_USAGE : ACCEPTOR_SIGN_USAGE;
			byte[] checksum = getChecksum(header, tokenBytes, key, keyUsage,
					true);
			tok.write(checksum);

			return tok.toByteArray();

		} catch (GSSException gssex) {
			throw gssex;

		} catch (Exception ex) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					Krb5WrapToken2.messages2[8],
					new String[] { ex.toString() });
		}
		// should never get this far...
		return null;
	}

	@Override
	Krb5Token createToken() throws GSSException {

		if (tokenType != 2)
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					Krb5WrapToken2.messages2[1],
					new Integer[] { new Integer(tokenType) });

		if (debug.on(10)) {
			debug.out(10, Krb5WrapToken2.messages2[0]);
			debug.out(10, tokenBytes);
		}
		
		return decodeToken(tokenBytes);
	}

	protected Krb5Token decodeToken(byte tokenBytes[]) throws GSSException {

		Krb5Token kerberosToken = null;

		try {
			DecryptedToken decryptedToken = parseHeader(tokenBytes);

			KerberosMicChecksum checksum = new KerberosMicChecksum();
			
			// The int returned here becomes the sequence number of the new type 3 token.
			int sequenceNumber = checksum.verifyRawMic(decryptedToken.getEncryptedSequence(),
					initiator, key);

			// A MessageProp built with false marks the result as not having privacy
			// (confidentiality) applied.
			MessageProp inputMsgProp = new MessageProp(false);

			// The whole input array becomes the type 3 token's data, so its payload is a copy of
			// every byte passed in, header included.
			kerberosToken = new Krb5WrapToken2(3,
					tokenBytes, 0, tokenBytes.length, inputMsgProp,
					sequenceNumber, initiator, key,
					decryptedToken.getMic(), decryptedToken.getSealedData(), decryptedToken.getFlags());

		} catch (GSSException gssex) {
			throw gssex;
		} catch (Exception ex) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					Krb5WrapToken2.messages2[4],
					new String[] { ex.toString() });
		}

		return kerberosToken;

	}

	@Override
	void update(byte[] token, int tokenOffset, int tokenLength)
			throws GSSException {

		if (this.tokenType != 3)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
					Krb5WrapToken2.messages2[11],
					new Integer[] { new Integer(tokenType) });

		// Only the given slice is checked. The token array must hold at least tokenOffset +
		// tokenLength bytes, or arraycopy throws.
		byte[] tokenBytes = new byte[tokenLength];
		System.arraycopy(token, tokenOffset, tokenBytes, 0, tokenLength);

		int keyUsage = initiator ? ACCEPTOR_SIGN_USAGE : INITIATOR_SIGN_USAGE;
		byte[] calculatedMic = getChecksum(sealedData, tokenBytes, key,
				keyUsage, true);
		
	
		if (debug.on(10)) {
			debug.out(10, Krb5WrapToken2.messages2[12]
					+ Thread.currentThread().getName() + Krb5WrapToken2.messages2[15]);
			debug.out(10, Krb5WrapToken2.messages2[14]);
			debug.out(10, calculatedMic);
			debug.out(10, Krb5WrapToken2.messages2[16]);
			debug.out(10, tokenBytes);
			debug.out(10, Krb5WrapToken2.messages2[17]);
			debug.out(10, Krb5WrapToken2.messages2[18] + keyUsage);
		}
		// MessageDigest.isEqual compares the full arrays, so any difference in length or in any
		// byte ends in BAD_MIC.
		if (!MessageDigest.isEqual(calculatedMic, mic)) {

			I18NException.throwGSSException(
					GSSException.BAD_MIC, 0,Krb5WrapToken2.messages2[13]);
		}

	}

	@Override
	byte[] finish() throws GSSException {
		// The payload is returned only for type 3. Callers should call update first, because
		// finish itself does not check the mic.
		if (this.tokenType == 3)
			return this.payload;

		I18NException.throwGSSException(GSSException.UNAVAILABLE,
				0, Krb5WrapToken2.messages2[5],
				new Integer[] { new Integer(this.tokenType) });
		return null;
	}

	/**
	 * The array is built once when the class loads. Every message index used above must stay
	 * within its 19 entries.
	 */
	private static final String[] messages2  = buildMessageSource();

	private static String[] buildMessageSource() {
		String[] result = new String[] { "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "" };
		for (int i = 0; i < result.length; i++) {
			result[i] = decodeMessage(result[i]);
		}
		return result;
	}

	// Each character is XORed with a repeating five-value key.
	private static String decodeMessage(String encoded) {
		int[] key = { 60, 15, 20, 86, 9 };
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		return new String(chars).intern();
	}

}
