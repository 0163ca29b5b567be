/*
 * Builds and reads the DES and DES3 wrap token, choosing the step by tokenType. Type 1 holds the
 * message, and encode pads it behind a confounder, checksums the header and plaintext, derives
 * SND_SEQ from that checksum and optionally encrypts the body before framing. Type 2 holds a
 * received token: createToken unframes it, and decodeToken decrypts, verifies and returns a new
 * type 3 instance whose recovered data getTrailer hands out. token, offset and length are shared
 * by all three steps as a view into the caller's array.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;

import org.apache.kerby.kerberos.kerb.crypto.enc.provider.DesProvider;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * RFC 1964 wrap token for DES and DES3 keys: header, SND_SEQ, SGN_CKSUM and
 * the confounder, data and padding, encrypted when privacy is requested.
 */
class BlockWrapToken extends BaseWrapToken {

    private static final int BLOCK_SIZE = 8;
    private Debug debug = new Debug();

    /**
     * The message (type 1), the framed received token (type 2) or the recovered data (type 3); the
     * array is kept, not copied, and only the second constructor sets it.
     */
    private byte[] token;
    private int offset;
    private int length;

    protected BlockWrapToken(int tokenType, MessageProp messageProp, int sequenceNumber, boolean initiator,
			EncryptionKey key, ContextInfo params) throws GSSException {
	super(tokenType, messageProp, sequenceNumber, initiator, key, params);
    }

    protected BlockWrapToken(int tokenType, byte[] tok, int offset, int len, MessageProp messageProp,
			int sequenceNumber, boolean initiator, EncryptionKey key, ContextInfo params)
			throws GSSException {
	super(tokenType, messageProp, sequenceNumber, initiator, key, params);
	if (tok == null) I18NException.throwGSSException(GSSException.FAILURE, 0, "no token data");
	if (tok.length - offset < len) I18NException.throwGSSException(GSSException.FAILURE, 0, "token data too short");
	this.token = tok;
	this.offset = offset;
	this.length = len;
    }

    /**
     * Produces the framed wrap token for the data of this token.
     */
    @Override
    byte[] encode() throws GSSException {
	// encode works only on a type 1 token, since only that type holds plaintext to wrap.
	if (tokenType != 1) I18NException.throwGSSException(GSSException.FAILURE, 0, "not a token to wrap: " + tokenType);
	try {
	    debug.out(6, "wrap data");
	    debug.out(6, token);
	    byte[] header = buildHeader();

	    // confounder, data and padding of 1 to 8 bytes, each the pad length
	    int pad = BLOCK_SIZE - (length % BLOCK_SIZE);
	    // Padding is always added: a length of 13 gives pad 3 and a 24-byte plain, while a length
	    // of 16 gives pad 8, a full extra block. Because padding is always there, decodeToken can
	    // rely on the last byte.
	    byte[] plain = new byte[BLOCK_SIZE + length + pad];
	    System.arraycopy(Confounder.generate(BLOCK_SIZE), 0, plain, 0, BLOCK_SIZE);
	    System.arraycopy(token, offset, plain, BLOCK_SIZE, length);
	    for (int i = BLOCK_SIZE + length; i < plain.length; i++) plain[i] = (byte) pad;

	    // The checksum covers the header and the plaintext before encryption, and it is then the
	    // input for SND_SEQ, so it has to be computed first.
	    byte[] checksum = new TokenCipher(header, plain, key, key.getEType(), true).getResult();
	    byte[] seqNum = new KerberosMicChecksum().computeMic(sequenceNumber, initiator, checksum, key);

	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	    os.write(header);
	    os.write(seqNum);
	    os.write(checksum);
	    // The output order is header, SND_SEQ, SGN_CKSUM, then the body, which is encrypted only
	    // when privacy was asked for.
	    os.write(messageProp.getPrivacy() ? crypt(plain, Cipher.ENCRYPT_MODE) : plain);
	    return wrapHeader(os.toByteArray());
	} catch (GSSException e) {
	    throw e;
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, "wrap failed: " + e);
	}
	return null;
    }

    /**
     * Checks the token held by this instance and recovers its data.
     */
    @Override
    Krb5Token createToken() throws GSSException {
	if (tokenType != 2) I18NException.throwGSSException(GSSException.FAILURE, 0, "not a token to unwrap: " + tokenType);
	return decodeToken(extractMechToken(token, offset, length));
    }

    protected Krb5Token decodeToken(byte[] mechToken) throws GSSException {
	try {
	    ParsedToken parsed = parseHeader(mechToken);
	    int sealAlg = parsed.sealAlg();
	    byte[] plain = null;
	    // Seal algorithms 6 and 8 have an encrypted body, while 9 means the body is plaintext. Any
	    // other value is rejected as BAD_QOP.
	    if (sealAlg == 6 || sealAlg == 8) plain = crypt(parsed.body(), Cipher.DECRYPT_MODE);
	    else if (sealAlg == 9) plain = parsed.body();
	    else I18NException.throwGSSException(GSSException.BAD_QOP, 0, "seal algorithm " + sealAlg);

	    // The sequence number is recovered using the received checksum. The checksum is then
	    // recomputed over the header and the decrypted plaintext and compared with the received
	    // one.
	    int seqNum = new KerberosMicChecksum().verifyMic(parsed.seqNum(), initiator, parsed.checksum(), key);
	    if (!new TokenCipher(parsed.header(), plain, key, key.getEType(), true).verify(parsed.checksum()))
		I18NException.throwGSSException(GSSException.BAD_MIC, 0, "bad checksum");

	    // drop the confounder and the padding
	    int pad = plain[plain.length - 1];
	    // The last byte gives the pad length: a 24-byte plain ending in 3 leaves 24 - 8 - 3 = 13
	    // data bytes after the confounder.
	    byte[] data = new byte[plain.length - BLOCK_SIZE - pad];
	    System.arraycopy(plain, BLOCK_SIZE, data, 0, data.length);
	    debug.out(10, "unwrapped data");
	    debug.out(10, data);

	    MessageProp prop = new MessageProp(false);
	    // Privacy is reported for every seal algorithm except 9.
	    prop.setPrivacy(sealAlg != 9);
	    return new BlockWrapToken(3, data, 0, data.length, prop, seqNum, initiator, key,
				      selectParamsForQop(sealAlg, key));
	} catch (GSSException e) {
	    throw e;
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, "unwrap failed: " + e);
	}
	return null;
    }

    @Override
    byte[] getTrailer() throws GSSException {
	if (tokenType != 3) I18NException.throwGSSException(GSSException.FAILURE, 0, "no unwrapped data: " + tokenType);
	// A copy is returned, so a caller cannot change the token's own array.
	byte[] data = new byte[length];
	System.arraycopy(token, offset, data, 0, length);
	return data;
    }

    // CBC with a zero IV: DES3 with the key, DES with the key XOR F0 (RFC 1964)
    private byte[] crypt(byte[] data, int mode) throws Exception {
	// Etype 16 goes to DES3 with the key as it is. Any other key is used as DES with each byte
	// masked. The DES calls write into the array they are given, so they work on a clone of data.
	if (key.getEType() == 16) return Des3EType.des3encrypt(data, new byte[BLOCK_SIZE], key.getBytes(), mode);
	byte[] masked = key.getBytes();
	for (int i = 0; i < masked.length; i++) masked[i] ^= (byte) 0xf0;
	byte[] out = data.clone();
	if (mode == Cipher.ENCRYPT_MODE) new DesProvider().encrypt(masked, new byte[BLOCK_SIZE], out);
	else new DesProvider().decrypt(masked, new byte[BLOCK_SIZE], out);
	return out;
    }
}
