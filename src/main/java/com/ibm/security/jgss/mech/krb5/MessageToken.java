/*
 * Builds and reads Kerberos GSS message tokens in three roles chosen by tokenType: type 1 wraps
 * the caller's message for sending, type 2 parses and checks a received token, and type 3 holds
 * the message recovered from one. encode builds a 16-byte block of header plus raw MIC. It then
 * either encrypts the message followed by that block, or writes the message in clear with a keyed
 * checksum trailer. decryptToken reverses this: it checks the 12-byte trailer, or decrypts and
 * drops the 16-byte tail, then verifies the sequence bytes and returns a new type 3 token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.TokenDecryptor;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class MessageToken extends KerberosToken
{
    private Debug debug = new Debug();
        
    /**
     * Message bytes; after the full constructor they start at offset 0 and span exactly length
     * bytes, either as the caller's own array or as a copy of the requested slice.
     */
    private byte buffer[];
    private int offset;
    private int length;
    /**
     * Separate copy of the message kept only for type 3 tokens and handed out by getPayload.
     */
    private byte payload[];

    /**
     * Whether the message is encrypted rather than only checksummed; set at construction and
     * replaced by decryptToken with the value from the parsed token.
     */
    private boolean privacy = false;

    /**
     * Message texts looked up by index for the GSSException details and debug lines below; filled
     * once when the class loads.
     */
    private static final String messages[];
    static
    {
        final String[] _msgs = new String[36];

        // decode the message texts: each char is XORed with a 5 value key
        for (int k = 0; k < _msgs.length; k++)
        {
            char[] _chars = "".toCharArray();
            for (int _j = 0; _j < _chars.length; _j++)
                _chars[_j] ^=
                        _j % 5 == 0 ? 4 :
                        _j % 5 == 1 ? 31 :
                        _j % 5 == 2 ? 20 :
                        _j % 5 == 3 ? 106 :
                        55;
            _msgs[k] = new String(_chars).intern();
        }

        messages = _msgs;
    }
    
    /** MessageToken constructor
     * 
     * @param msgTokenData The octets of the MIC or WRAP token
     * @param msgBuf The caller's message data
     * @param msgOffset The offset into the caller's message data
     * @param msgLength The length of data in the caller's message
     * @param inMsgProp This method sets the Message Property variable if a 
     * token is supplied
     * @throws GSSException may be throw for bad arguments
     */
    MessageToken(int tokenType, byte[] msgBuf, int msgOffset, int msgLength,
		 MessageProp inMsgProp, int seqNumber, boolean initiator,
		 EncryptionKey key, byte[] msgTokenData)
	throws GSSException
    {
	super (tokenType, msgTokenData, inMsgProp, seqNumber, initiator, key);
	// The null check has to come first because the slice checks below read msgBuf.length.
	if (msgBuf == null)
	    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[31]);
	this.buffer = msgBuf;
	this.offset = msgOffset;
	this.length = msgLength;
	//	Array or constructed buffer?
	if (msgOffset != 0 ||
		msgBuf.length - msgOffset != msgLength)
	{
	    // Example: a 10-byte array with offset 2 leaves 8 bytes, so a length of 5 is copied but a
	    // length of 9 fails here.
	    int len = msgBuf.length - msgOffset;
	    if (len < msgLength)
		I18NException.throwGSSException(GSSException.FAILURE, 0,
						messages[32],
						new Integer[] {
						    new Integer(msgBuf.length),
						    new Integer(msgOffset),
						    new Integer(msgLength)
						});
	    // Copying the slice lets the rest of the class treat buffer as the whole message at offset
	    // 0.
	    byte b[] = new byte[msgLength];
	    System.arraycopy(msgBuf, msgOffset, b, 0, msgLength);
	    this.buffer = b;
	    this.offset = 0;
	}
	// For token type 3 keep a copy of the payload
	if (tokenType == 3)
	{
	    // The payload is copied from buffer, so later changes to the caller's array do not reach
	    // what getPayload returns.
	    this.payload = new byte[this.length];
	    System.arraycopy(this.buffer, this.offset, this.payload, 0,
			     this.length);
	}

	// Ignore MsgProp argument and check flags in msgTokenData if present
	if (msgTokenData != null)
	{
	    this.tokenBytes = msgTokenData;
	    // Supplied token bytes override the caller: the privacy bits of byte 0 decide the setting,
	    // and the caller's MessageProp is updated to match.
	    if ((tokenBytes[0] & privacyFlags[0]) ==
		    privacyFlags[0])
		inMsgProp.setPrivacy(true);
	    else
		inMsgProp.setPrivacy(false);
	}
	this.privacy = inMsgProp.getPrivacy();
    }

    /**
     * Builds a token without a message buffer, so buffer, offset, length and payload stay unset;
     * privacy follows the same token-byte rule as the full constructor.
     */
    protected MessageToken(int tokenType, byte[] msgTokenData,
	MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key)
	throws GSSException
    {
	super (tokenType, msgTokenData, msgProp, seqNumber, initiator, key);
	// Ignore MsgProp argument and check flags in msgTokenData
	if (msgTokenData != null)
	{
	    this.tokenBytes = msgTokenData;
	    if ((tokenBytes[0] & privacyFlags[0]) ==
		    privacyFlags[0])
		msgProp.setPrivacy(true);
	    else
		msgProp.setPrivacy(false);
	}
	this.privacy = msgProp.getPrivacy();
    }

    //-------------------------------------------------------
    // getPayload
    //
    // return the payload
    //-------------------------------------------------------
    @Override
    byte[] getPayload()
	throws GSSException
    {
	if (tokenType == 3)
	    return this.payload;
	I18NException.throwGSSException(GSSException.FAILURE, 0,
					messages[35],
					new Integer [] {
				            new Integer(tokenType)});
	return null;
    }

    //-------------------------------------------------------
    // encode
    //
    // return buffer to the caller
    //-------------------------------------------------------
    @Override
    byte [] encode()
        throws GSSException
    {
	// Only outbound tokens of type 1 may be encoded; any other type fails with that type number in
	// the message.
	if (tokenType != 1)
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
					    messages[19],
					    new Integer [] {
						new Integer(tokenType)
					    });
        byte[] token = null;
        try
        {
          if (debug.on(6))
	  {
            debug.out(6, messages[24] + this.length + messages[29] +
			      this.offset + messages[27]);
	    debug.out(6, this.buffer);
	  }

  	  // write encrypted token to the stream
	  ByteArrayOutputStream bs = new ByteArrayOutputStream();
	  // calculate header
	  byte [] header = computeHeader();
	  // calculate checksum
	  byte checksum[] =
	    (new KerberosMicChecksum()).computeRawMic (this.sequenceNumber, this.initiator, key);
	  debug.out(10, messages[17]);
	  debug.out(10, checksum);

	  // The fixed 16-byte block holds the header followed by the raw MIC; decryptToken strips a
	  // tail of this same size after decryption.
	  byte tokenData[] = new byte[16];
	  System.arraycopy(header, 0, tokenData, 0, header.length);
	  int tdindex = header.length;
	  System.arraycopy(checksum, 0, tokenData, tdindex, checksum.length);
	  byte[] enc = null;
	  byte[] trailer = null;
	  byte[] plain = null;
	  int keyUsage = 0;
	  // The sender uses its own side's seal usage and decryptToken picks the opposite one, so both
	  // peers use the same key usage for one message.
	  if (this.initiator)
	    keyUsage = INITIATOR_SEAL_USAGE;
	  else
	    keyUsage = ACCEPTOR_SEAL_USAGE;

	  if (privacy)
	  {
	    if (debug.on(6))
		debug.out(6, messages[28]);
            // The plaintext is the message followed by the 16-byte block; for example, a 20-byte
            // message encrypts 36 bytes.
            plain = new byte[this.length+tokenData.length];
            System.arraycopy(this.buffer, this.offset,
			    plain, 0, this.length);
            System.arraycopy(tokenData, 0, plain, this.length,
			    tokenData.length);
	    enc = (new EncryptedData(
			key,
                        plain,
                        null,
                        keyUsage)).getBytes();
	  }
	  else
	  {
	    if (debug.on(6))
		debug.out(6, messages[22]);
	    trailer = computeChecksum(tokenData, this.buffer,
				this.offset, this.length, keyUsage, key);
	    // Store size of checksum in bytes 4-5 of token header
            tokenData[4] = (byte)(trailer.length >>> 8);
            tokenData[5] = (byte)(trailer.length);
	  }

	  bs.write(tokenData);
	  // Integrity-only tokens carry the clear message followed by the trailer. Privacy tokens
	  // carry only the ciphertext after the block.
	  if (enc == null)
	  {
 	      bs.write(this.buffer);
 	      bs.write(trailer);
	  }
          else
	      bs.write(enc);

	  if (debug.on(6))
	  {
	    debug.out(6, messages[25]);
 	    debug.out(6, tokenData);
	    debug.out(6, messages[23]);
  	    debug.out(6, trailer);
	    debug.out(6, messages[20]);
	    debug.out(6, enc==null ? this.buffer : enc);
	    debug.out(6, messages[21]);
	    debug.out(6, messages[18] + keyUsage);
	  }
          token = bs.toByteArray();
	}
	catch (GSSException ge)
	{
	    // Rethrown unchanged so the generic handler does not wrap it again; the KrbException
	    // branch keeps its Kerberos return code.
	    throw ge;
	}
	catch (KrbException ke)
	{
	    I18NException.throwGSSException(GSSException.FAILURE,
		ke.returnCode(), messages[26],
		new String[] {
		    ke.toString()
		});
	}
        catch (Exception e)
        {
	    I18NException.throwGSSException(GSSException.FAILURE,
		0, messages[30],
		new String[] {
		    e.toString()
		});
        }
        return token;
    }

    //-------------------------------------------------------
    // createToken
    //
    // process the token found in this.buffer
    //
    //-------------------------------------------------------
    @Override
    Krb5Token createToken()
        throws GSSException
    {
	// Only received tokens of type 2 are processed here.
	if (tokenType != 2)
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
					    messages[34],
					    new Integer [] {
						new Integer(tokenType)
					    });
        if (debug.on(10))
	{
          debug.out(10, messages[33]);
          debug.out(10, this.buffer);
	}
	return decryptToken(this.buffer);

    }

    //-------------------------------------------------------
    // decryptToken
    //
    // process the token found in tb
    //
    //-------------------------------------------------------
    protected Krb5Token decryptToken(byte[] tb)
        throws GSSException
    {
        Krb5Token token = null;
        try
        {
          InboundToken inTok = parseToken(tb);

          if (debug.on(10))
	    debug.out(10, messages[4]);

	  byte[] messageData = inTok.getTokenData();
	  byte[] body = inTok.getBody();
	  int keyUsage = 0;
	  // Reversed from encode: received data was sealed by the peer, so the peer's usage applies.
	  if (this.initiator)
	    keyUsage = ACCEPTOR_SEAL_USAGE;
	  else
	    keyUsage = INITIATOR_SEAL_USAGE;
	  byte msgBuf[] = null;
	  // The parsed token decides privacy, which replaces the value set at construction.
	  privacy = inTok.isPrivacy();
	  // Validate integrity or encryption
	  if (!privacy)
	  {
	    if (debug.on(10))
		debug.out(10, messages[15]);
	    // The body ends with a 12-byte checksum, so a 32-byte body yields 20 message bytes. A body
	    // shorter than 12 bytes gives a negative size, and the allocation throws into the generic
	    // handler, which reports FAILURE.
	    int trailerbytes = 12;
            int msgsize = body.length - trailerbytes;
            msgBuf = new byte[msgsize];
            // grab user portion
            System.arraycopy( body, 0, msgBuf, 0, msgsize );
            // grab hash from token
            byte[] receivedChecksum = new byte[trailerbytes];
            System.arraycopy( body, msgsize, receivedChecksum, 0, trailerbytes );
            // validate hash of user data and token with shared secret
	    byte[] chksum =
		computeChecksum(inTok.getHeader(),
					msgBuf, 0, msgBuf.length,
					    keyUsage, key);
	    if (debug.on(10))
	    {
              debug.out(10, messages[8] +
				Thread.currentThread().getName() + messages[10]);
              debug.out(10, messages[6]);
              debug.out(10, inTok.getHeader());
              debug.out(10, messages[3]);
              debug.out(10, msgBuf);
              debug.out(10, messages[0]);
              debug.out(10, chksum);
	      debug.out(10, messages[11] + this.offset +
			messages[9] + this.length);
	      debug.out(10, messages[12]);
	      debug.out(10, messages[13] + keyUsage);
	    }
	    // The checksum length recorded in the token must match the computed length before any
	    // bytes are compared.
	    if (inTok.getChecksumLength() != chksum.length)
		I18NException.throwGSSException(GSSException.BAD_MIC, 0,
						messages[7]);
	    // MessageDigest.isEqual compares the full arrays in time that does not depend on where
	    // they first differ.
	    if (!MessageDigest.isEqual(chksum, receivedChecksum))
	    {
		if (debug.on(10))
		{
		  debug.out(10, messages[2]);
		  debug.out(10, receivedChecksum);
		  debug.out(10, chksum);
		}
		I18NException.throwGSSException(GSSException.BAD_MIC, 0,
						messages[16]);
	    }
	  }
	  else // Privacy == true
	  {
	    if (debug.on(10))
		debug.out(10, messages[14]);
            TokenDecryptor decryptor = new TokenDecryptor();
            decryptor.decrypt(body, key.getBytes(), null, keyUsage);
            byte[] decrypted = decryptor.decryptedData( null );
            // Decrypted data is the message plus the 16-byte block added by encode, so the tail is
            // dropped; for example, 36 decrypted bytes give a 20-byte message.
            msgBuf = new byte[decrypted.length-16];
            System.arraycopy( decrypted, 0, msgBuf, 0, msgBuf.length );
	  }


          if (debug.on())
	    debug.out(10, messages[5]);

          // The sequence check runs only after the body has passed its integrity or decryption
          // step, and its result becomes the new token's sequence number.
          int seqNumber =
		(new KerberosMicChecksum()).verifyRawMic(
					    inTok.getSequenceBytes(), this.initiator, key);

	  MessageProp mProp = new MessageProp(privacy);
	  // The result is a type 3 token. Passing the raw token data makes its constructor reread the
	  // privacy flag and keep a payload copy of msgBuf.
	  token = new MessageToken(3, msgBuf, 0,
				    msgBuf.length, mProp, seqNumber,
					this.initiator, key, messageData);
        }
	catch (GSSException ge)
	{
	    throw ge;
	}
        catch (Exception e)
        {
	    // Any other failure, including parse or decryption errors, is reported as FAILURE with the
	    // exception text attached.
	    I18NException.throwGSSException(GSSException.FAILURE,
					    0,
					    messages[1],
					    new String[] {e.toString()});
        }
        return token;
    }
}
