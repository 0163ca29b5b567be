package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.WrapCrypto;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Wrap token that protects a message with an HMAC checksum, an encrypted
 * sequence number and, when privacy is requested, encryption of the data.
 */
@SuppressWarnings({ "restriction", "deprecation" })
class Krb5WrapToken extends BaseWrapToken {
	private static final byte tokenFlag = 0x01;
	private static final int wrapType = 1; 
	private static final int checksumLength = 8;
	private static final byte xorMask = (byte) 0xf0;
	private static final byte HEADER[];

	private static final String[] messages;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		messages = decoded;
		HEADER = WrapCrypto.usageBytes(WRAP_KEY_USAGE);
	}

	// Reverses the XOR masking of the message strings
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 118;
				break;
			case 1:
				mask = 63;
				break;
			case 2:
				mask = 106;
				break;
			case 3:
				mask = 19;
				break;
			default:
				mask = 91;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		}
		return new String(chars).intern();
	}

	private Debug debug = new Debug();

	private byte[] token;
	private int offset;
	private int length;
	private byte[] payload;

	/**
	 * Create an empty WRAP Token
	 * 
	 * @param tokenType
	 *            1 =token created with wrap()
	 *            <p>
	 *            2 =token to be read with unwrap()
	 * @param mp
	 *            an instance of MessageProp
	 * @param seqNum
	 *            for sequencing this message in this session
	 * @param init
	 *            true if the call is initiated by the initiator, false if by
	 *            the acceptor.
	 * @param key
	 *            EncryptionKey
	 * @param info
	 *            ContextInfo
	 */

	protected Krb5WrapToken(int tokenType, MessageProp mp, int seqNum,
			boolean init, EncryptionKey key, ContextInfo info)
			throws GSSException {

		// must call super().
		super(tokenType, mp, seqNum, init, key, info);
	}

	/**
	 * Create a WRAP Token over the given data
	 * 
	 * @param tokenType
	 *            1 =token created with wrap()
	 *            <p>
	 *            2 =token to be read with unwrap()
	 *            <p>
	 *            3 =token holding the data recovered by unwrap()
	 * @param tok
	 *            the token data
	 * @param offset1
	 *            where the data starts in tok
	 * @param len
	 *            length of the data
	 * @param mp
	 *            an instance of MessageProp
	 * @param seqNum
	 *            for sequencing this message in this session
	 * @param init
	 *            true if the call is initiated by the initiator, false if by
	 *            the acceptor.
	 * @param key
	 *            EncryptionKey
	 * @param info
	 *            ContextInfo
	 * @exception GSSException
	 *                if the data is missing or shorter than len.
	 */
	protected Krb5WrapToken(int tokenType, byte[] tok, int offset1, int len,
			MessageProp mp, int seqNum, boolean init, EncryptionKey key,
			ContextInfo info) throws GSSException {

		// must call super().
		super(tokenType, mp, seqNum, init, key, info);

		if (tok == null) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[2]);
		}
		token = tok;
		offset = offset1;
		length = len;
		// Copy only when the data does not span the whole array
		if (offset1 != 0 || tok.length - offset1 != len) {
			if (tok.length - offset1 < len) {
				I18NException.throwGSSException(GSSException.FAILURE, 0,
						messages[1],
						new Integer[] { new Integer(tok.length),
								new Integer(offset1), new Integer(len) });
			}
			byte[] tempToken = new byte[len];
			System.arraycopy(tok, offset1, tempToken, 0, len);
			token = tempToken;
			offset = 0;
		}

		if (tokenType == 3) {
			payload = new byte[length];
			System.arraycopy(token, offset, payload, 0, length);
		}
	}

	/**
	 * @exception GSSException
	 *                if this token does not hold unwrapped data.
	 */
	@Override
	byte[] getTrailer() throws GSSException {
		if (tokenType == 3) {
			return payload;
		}
		I18NException.throwGSSException(GSSException.FAILURE, 0,
				messages[9],
				new Integer[] { new Integer(tokenType) });
		return null;
	}

	/**
	 * Produces the wrapped token for the data of this token.
	 * 
	 * @exception GSSException
	 *                if signing and sealing process fails.
	 */
	@Override
	byte[] encode() throws GSSException {

		int tmp;

		if (tokenType != wrapType) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[6],
					new Integer[] { new Integer(tokenType) });
			return null;
		}

		try {
			if (debug.on(6)) {
				debug.out(6, messages[8] + length
						+ messages[7] + offset + messages[3]);
				debug.out(6, token);
			}
			ByteArrayOutputStream bAOS = new ByteArrayOutputStream();

			byte[] header = buildHeader();

			// usage header + token header + confounder + data + flag byte
			byte[] realData = new byte[HEADER.length + header.length
					+ checksumLength + token.length + tokenFlag];
			tmp = 0;

			System.arraycopy(HEADER, 0, realData, tmp, HEADER.length);
			tmp += HEADER.length;
			System.arraycopy(header, 0, realData, tmp, header.length);
			tmp += header.length;
			System.arraycopy(Confounder.generate(checksumLength), 0, realData, tmp,
					checksumLength);
			tmp += checksumLength;
			System.arraycopy(token, offset, realData, tmp, length);
			tmp += length;
			realData[tmp] = tokenFlag;

			byte[] checksum = computeChecksum(key, realData);
			Checksummer checksummer = new Checksummer(initiator, checksum, key);
			byte[] seqNum = checksummer.computeMic(sequenceNumber);
			byte[] encrypted;

			if (!GSSUtil.is2478Behavior()) {
				byte[] seqNumData = new byte[4];
				Krb5Token.writeIntBE(sequenceNumber, seqNumData);
				encrypted = encryptPayload(key, seqNumData, realData, messageProp
						.getPrivacy());
			} else {
				encrypted = encryptPayload(key, seqNum, realData, messageProp
						.getPrivacy());
			}

			int expected = checksumLength + token.length + 1;
			if (encrypted.length != expected) {
				I18NException.throwGSSException(GSSException.FAILURE, 0,
						messages[4], new Integer[] {
								new Integer(encrypted.length),
								new Integer(expected) });
			}

			bAOS.write(header);
			bAOS.write(seqNum);
			bAOS.write(checksum);
			bAOS.write(encrypted);
			return wrapHeader(bAOS.toByteArray());
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[5], new String[] { e.toString() });
		}
		return null;
	}

	/**
	 * Recovers the data of the token held by this instance.
	 */
	@Override
	Krb5Token createToken() throws GSSException {

		if (tokenType != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[16],
					new Integer[] { new Integer(tokenType) });
		}

		if (debug.on(10)) {
			debug.out(10, messages[19] + length + messages[17]
					+ offset + messages[18]);
			debug.out(10, token);
		}
		return parseToken(extractMechToken(token, offset, length));
	}

	protected Krb5Token parseToken(byte[] mechToken) throws GSSException {

		int seqNumber;
		byte[] prependForKey;
		int tmp;
		boolean privacy = true;
		byte[] realData = null;

		try {
			ParsedToken parsedMechToken = parseHeader(mechToken);
			Checksummer checksummer = new Checksummer(initiator, parsedMechToken
					.checksum(), key);
			seqNumber = checksummer.verifyMic(parsedMechToken.seqNum());
			int sealAlg = parsedMechToken.sealAlg();

			if (sealAlg == 7) {
				privacy = true;
				if (!GSSUtil.is2478Behavior()) {
					prependForKey = new byte[4];
					Krb5Token.writeIntBE(seqNumber, prependForKey);
					realData = decryptPayload(key, prependForKey, parsedMechToken
							.body());
				} else {
					realData = decryptPayload(key, parsedMechToken.seqNum(),
							parsedMechToken.body());
				}
			} else if (sealAlg == 9) {
				realData = parsedMechToken.body();
				privacy = false;
			} else {
				I18NException.throwGSSException(GSSException.BAD_QOP, 0,
						messages[15], new Integer[] { new Integer(
								sealAlg) });
			}

			// Skip the 8 byte confounder and drop the trailing flag byte
			tmp = 8;

			byte[] returnData = new byte[realData.length - tmp - tokenFlag];

			System.arraycopy(realData, tmp, returnData, 0, returnData.length);

			byte[] tmpHeader = parsedMechToken.header();

			prependForKey = new byte[HEADER.length + tmpHeader.length
					+ realData.length];
			tmp = 0;

			System.arraycopy(HEADER, 0, prependForKey, tmp, HEADER.length);
			tmp += HEADER.length;
			System.arraycopy(tmpHeader, 0, prependForKey, tmp, tmpHeader.length);
			tmp += tmpHeader.length;
			System.arraycopy(realData, 0, prependForKey, tmp, realData.length);

			byte[] checksum = computeChecksum(key, prependForKey);

			if (!MessageDigest.isEqual(checksum, parsedMechToken.checksum())) {
				I18NException.throwGSSException(GSSException.BAD_MIC, 0,
						messages[13]);
			}

			// Put the "real" data type in the message property
			MessageProp msgLProp = new MessageProp(false);
			msgLProp.setPrivacy(privacy);
			return new Krb5WrapToken(3, returnData, 0, returnData.length, msgLProp, seqNumber,
					initiator, key, selectParamsForQop(sealAlg, key));
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[14], new String[] { e.toString() });
		}

		return null;
	}

	// Drops the leading header bytes and encrypts the rest when privacy is requested
	private byte[] encryptPayload(EncryptionKey key, byte[] seqNumData,
			byte[] plain, boolean encrypt) throws Exception {

		int ecnOffset = 8 + 4;
		byte[] realData = new byte[plain.length - ecnOffset];
		System.arraycopy(plain, ecnOffset, realData, 0, realData.length);
		if (!encrypt) {
			return realData;
		}
		return WrapCrypto.cipher(deriveKey(key, seqNumData), realData, 0,
				realData.length, true);
	}

	private byte[] decryptPayload(EncryptionKey key, byte[] seqNumData,
			byte[] encrypted) throws Exception {
		byte[] realData = WrapCrypto.cipher(deriveKey(key, seqNumData),
				encrypted, 0, encrypted.length, false);
		// at least the confounder and the flag byte
		int minLength = 9;
		if (realData.length < minLength) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[0], new Integer[] { new Integer(realData.length),
							new Integer(minLength) });
		}
		return realData;
	}

	// Derives the encryption key from the session key masked with 0xf0
	private byte[] deriveKey(EncryptionKey key, byte[] seqNumData)
			throws Exception {
		byte[] bytes = key.getBytes();
		byte[] masked = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			masked[i] = (byte) ((bytes[i] ^ xorMask) & 0xff);
		}
		EncryptionKey maskedKey = new EncryptionKey(masked, key.getKeyType(),
				key.getKeyVersionNumber());
		return new KeyedCipher(maskedKey, seqNumData, 0).derive();
	}

	// Keyed checksum over the data, cut to checksumLength bytes
	private byte[] computeChecksum(EncryptionKey key, byte[] data)
			throws Exception {
		byte[] digest = MessageDigest.getInstance(messages[11]).digest(data);
		Mac mac = Mac.getInstance(messages[12]);
		byte[] checksum = WrapCrypto.hmac(mac,
				WrapCrypto.hmac(mac, key.getBytes(), WrapCrypto.signatureKey),
				digest);
		if (checksum.length > checksumLength) {
			byte[] shortened = new byte[checksumLength];
			System.arraycopy(checksum, 0, shortened, 0, checksumLength);
			checksum = shortened;
		} else if (checksum.length != checksumLength) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[10], new Integer[] {
							new Integer(checksum.length),
							new Integer(checksumLength) });
		}
		return checksum;
	}
}
