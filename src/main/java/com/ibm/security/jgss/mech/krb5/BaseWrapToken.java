package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/** This is the base class for the KRB5 *_Wrap tokens */
abstract class BaseWrapToken extends Krb5Token {

    protected static final byte[] TOKEN_ID      = { 0x02, 0x01 };
    protected static final byte[] FILLER        = { (byte)0xff, (byte)0xff };
    protected static final byte[] EMPTY_SEAL    = { (byte)0xff, (byte)0xff };
    protected int sequenceNumber = 0;
    protected ContextInfo params = null;
    protected MessageProp messageProp = null;
    protected boolean initiator = true;
    protected byte[] data		= null;
    protected int tokenType;
    private static Debug debug;
    private static final String[] messages;

    static {
	messages = new String[] {
	    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
	    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
	    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
	    decode(""), decode(""), decode(""), decode("")
	};
	debug = new Debug();
    }

    /** Decodes a message string stored in obfuscated form. */
    private static String decode(String s) {
	char[] chars = s.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    switch (i % 5) {
		case 0: mask = 110; break;
		case 1: mask = 123; break;
		case 2: mask = 71; break;
		case 3: mask = 12; break;
		default: mask = 9; break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	return new String(chars).intern();
    }

    protected BaseWrapToken(int tokenType, MessageProp messageProp, int sequenceNumber, boolean initiator,
			EncryptionKey key, ContextInfo params) throws GSSException {
		if((tokenType != 1) &&
			(tokenType != 2) &&
			(tokenType != 3))
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[6], new Integer[] {new Integer (tokenType)});
		else this.tokenType = tokenType;
		if (messageProp == null)
			I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[3]);
		if(params == null)
			I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[5]);
		if (key == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[4]);
	
	
		this.messageProp = messageProp;
		this.params = params;
		this.sequenceNumber = sequenceNumber;
		this.initiator = initiator;
		this.key = key;
    }

    /* Only sub-classes can instantiate. */
    protected BaseWrapToken() {
    }

    /**
     * Factory method to create WrapToken from token bytes.
     */

	static BaseWrapToken fromBytes(int tokenType, byte[] tokenBytes, int tokenOffset, int tokenLen, MessageProp msgProp, int sequenceNumber, boolean initiator, EncryptionKey key) throws GSSException {
	ContextInfo params = BaseWrapToken.selectParams(msgProp, key);
	switch(params.getAlgorithm()) {
	    case 6 :
	    case 8 :
	    case 9 : return new BlockWrapToken(tokenType, tokenBytes, tokenOffset, tokenLen, msgProp, sequenceNumber, initiator, key, params);
	    case 7 : return new Krb5WrapToken(tokenType, tokenBytes, tokenOffset, tokenLen, msgProp, sequenceNumber, initiator, key, params);
	    default : I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[0], new Integer[] {new Integer(params.getAlgorithm())});
		      return null; /* This will never be reached */
	}
	}

    /**
     * Factory method to create a StreamWrapToken from token stream.
     *
     * @param tokenType int which indicates what sort of KRB5 token type
     * this is (wrap, init, accept, etc).
     * @param is InputStream contining token bytes.
     * @param msgProp MessageProp which controls QOP, privacy, etc.
     * @param key EncryptionKey value.
     * @exception GSSException Due to invalid input.
     */

	static BaseWrapToken fromStream(int tokenType, InputStream is, MessageProp msgProp, int sequenceNumber, boolean initiator, EncryptionKey key) throws GSSException {
	ContextInfo params = BaseWrapToken.selectParams(msgProp, key);
	switch(params.getAlgorithm()) {
	    case 6 :
	    case 8 :
	    case 9 : return new BlockStreamWrapToken(tokenType, is,msgProp, sequenceNumber, initiator, key, params);
	    case 7 : return new StreamWrapToken(tokenType, is,msgProp, sequenceNumber, initiator, key, params);
	    default : I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[1], new Integer[] {new Integer(params.getAlgorithm())});
		      return null; /* This will never be reached */
	}
	}

    static ContextInfo selectParamsForQop(int qop, EncryptionKey key) throws GSSException {
	ContextInfo params = null;
	if (qop == 0) {
	    // Default QOP: derive the parameters from the key's encryption type
	    if (key == null) I18NException.throwGSSException(GSSException.FAILURE, 0, messages[11]);
	    int etype = key.getEType();
	    if (etype == 16) params = new ContextInfo(5, 8);
	    else if (EncryptedData.isRc4HMacEncType(etype)) params = new ContextInfo(4, 7);
	    else params = new ContextInfo(2, 6);
	    debug.out(6, messages[10]+params+messages[8]+etype);
	    return params;
	}
	int alg = 0;
	switch(qop) {
	    case 8 : alg = 5;
		     break;
	    case 6 : alg = 2;
		     break;
	    case 7 : alg = 4;
		     break;
	    case 9 : int etype = key.getEType();
		     if (etype == 16) alg = 5;
		     else if (EncryptedData.isRc4HMacEncType(etype)) alg = 4;
		     else alg = 2;
		     break;
	    default : I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[7], new Integer[] {new Integer(qop)});
	}
	params = new ContextInfo(alg, qop);
	debug.out(6, messages[9]+params);
	return params;
    }

    /**
     * Sets up the parameters for this WrapToken.
     * @param msgProp MessageProp which controls QOP, privacy, etc.
     * @param key EncrytpionKey of type etype.
     * @return ContextInfo containing the correct values for the specified parameters.
     * @exception GSSException The parameters are bad.
     */
    private static ContextInfo selectParams(MessageProp msgProp, EncryptionKey key) throws GSSException {
	if (msgProp == null) I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[12]);
	return BaseWrapToken.selectParamsForQop(msgProp.getQOP(), key);
    }

    /**
     * Generates the wrap token header bytes.
     *
     * @return byte[] containing the wrap token header.
     * @exception GSSException Header length is wrong.
     */
    protected byte[] buildHeader() throws GSSException {
	byte[] tokenBytes = new byte[TOKEN_ID.length + 2 + 2 + FILLER.length];
	if (tokenBytes.length != 8) I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2], new Integer[] {new Integer(tokenBytes.length), new Integer(8)});
    // Write token header
	int pos = 0;
	System.arraycopy(TOKEN_ID, 0, tokenBytes, pos, TOKEN_ID.length);
	pos += TOKEN_ID.length;

	// Write SIG_ALG
	byte[] sigBytes = params.getSignBytes();
	System.arraycopy(sigBytes, 0, tokenBytes, pos, sigBytes.length);
	pos += sigBytes.length;

	// Write SEAL_ALG
	byte[] sealBytes = null;
	if (messageProp.getPrivacy())
	    sealBytes = params.getSealBytes();
	else
	    sealBytes = EMPTY_SEAL;
	System.arraycopy(sealBytes, 0, tokenBytes, pos, sealBytes.length);
	pos += sealBytes.length;

	// Write FILLER
	System.arraycopy(FILLER, 0, tokenBytes, pos, FILLER.length);
	return tokenBytes;
    }

    /**
     * Writes header information to an OutputStream.
     *
     * @param os OutputStream to write the information to.
     * @exception GSSException A problem occured in generating the header information.
     */
    protected void writeHeader(ByteArrayOutputStream os) throws GSSException {
	if (os == null) I18NException.throwIllegalArgumentException(messages[13]);
	byte[] tokenBytes = buildHeader();
	os.write(tokenBytes, 0, tokenBytes.length);
    }

    /**
     * Parses the header information from a token, if it is correctly formatted.
     *
     * @param token byte[] containing the token.
     * @return ParsedToken containing the token contents.
     * @exception GSSException Token is invalid.
     */
    protected ParsedToken parseHeader(byte[] token) throws Exception {

	if (token == null) I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[21]);

	byte[] tokenBytes = new byte[8];
	System.arraycopy(token, 0, tokenBytes, 0, 8);
	int pos = 0;

	// TOKEN_ID
	byte[] buf = new byte[TOKEN_ID.length];
	System.arraycopy(token, pos, buf, 0, TOKEN_ID.length);
	debug.out(10, messages[19]);
	debug.out(10, buf);
	if (!Arrays.equals(buf, TOKEN_ID)) I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[16], new String[] {Byte.toString(buf[0]) + Byte.toString(buf[1])});
		
	pos += TOKEN_ID.length;

	// SIG_ALG
	byte[] sigBytes = new byte[2];
	System.arraycopy(token, pos, sigBytes, 0, 2);
	int signAlg = ContextInfo.readSignAlgorithm(sigBytes);
	debug.out(10, messages[18]+signAlg);
	pos += 2;

	// SEAL_ALG
	byte[] sealBytes = new byte[2];
	System.arraycopy(token, pos, sealBytes, 0, 2);
	int sealType = ContextInfo.readSealAlgorithm(sealBytes);
	debug.out(10, messages[17]+sealType);
	pos += 2;
	
	// FILLER
	pos += FILLER.length;

	// Sequence Number (encrypted)
	byte[] seqNum = new byte[8];
	System.arraycopy(token, pos, seqNum, 0, 8);
	debug.out(10, messages[15]);
	debug.out(10, seqNum);
	pos += 8;

	// Encrypted confounder; its length depends on the seal algorithm
	int confounderSize = 0;
	if (sealType == 8) confounderSize = 20;
	else
	  try {
	    if (sealType != 9) confounderSize = 8;
	    else if (params.getAlgorithm() != 8) confounderSize = 8;
	    else confounderSize = 20;
	  } catch (Exception e) {
	    throw e;
	  }
	byte[] encryptedConfounder = new byte[confounderSize];
	System.arraycopy(token, pos, encryptedConfounder, 0, confounderSize);
	debug.out(10, messages[20]);
	debug.out(10, encryptedConfounder);
	pos += confounderSize;

	// Trailer
	byte[] trailer = new byte[token.length - pos];
	System.arraycopy(token, pos, trailer, 0, trailer.length);
	debug.out(10, messages[14]);
	debug.out(10, trailer);

	return new ParsedToken(signAlg, sealType, tokenBytes, seqNum, encryptedConfounder, trailer);
    }

    /* Return the sequence number. */
    int getSequenceNumber() {
	return sequenceNumber;
    }

    abstract byte[] getTrailer() throws GSSException;

}
