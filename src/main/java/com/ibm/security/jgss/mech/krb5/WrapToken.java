/*
 * Builds and reads the fixed header of Kerberos GSS wrap tokens and picks the sign and seal
 * algorithms they use. The factory methods take the QOP from the MessageProp and the key's
 * encryption type, resolve them to a ContextInfo through selectAlgorithm, and hand construction to
 * a byte-array or stream subclass based on the sign algorithm. The constructors check the mode,
 * key, MessageProp and ContextInfo before storing any state. assembleToken and writeTo emit the
 * header, and parseToken splits a received token into header, sequence bytes and checksum.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class WrapToken
  extends Krb5Token
{
  protected static final byte[] tokenIdBytes = { 1, 1 };
  /**
   * Four 0xFF bytes (-1 as a byte) that follow the sign-algorithm bytes; parseToken skips over
   * them without checking their values.
   */
  protected static final byte[] fillerBytes = { -1, -1, -1, -1 };
  protected int seqNumber;
  protected ContextInfo algorithm;
  protected MessageProp msgProp;
  protected EncryptionKey encKey;
  protected boolean initiator = true;
  
  /**
   * Set only by the eight-argument constructor and null otherwise; the getters hand them out only
   * in mode 3.
   */
  protected byte[] payload = null;
  protected byte[] trailer = null;
  /**
   * The constructor accepts only 1, 2 or 3 here; any other value raises FAILURE.
   */
  protected int mode;
  
  /**
   * Filled once when the class loads; the error paths below index into it by position.
   */
  private static final String[] messages = new String[18];
  static {
    String[] arrayOfString = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    for (int i = 0; i < arrayOfString.length; i++) {
      messages[i] = decode(arrayOfString[i]);
    }
  }
  
  /* Reverses the XOR masking applied to the message strings. */
  private static String decode(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    for (int i = 0; i < arrayOfChar.length; i++) {
      int k;
      switch (i % 5) {
      case 0: 
        k = 46;
        break;
      case 1: 
        k = 115;
        break;
      case 2: 
        k = 70;
        break;
      case 3: 
        k = 86;
        break;
      default: 
        k = 29;
        break;
      }
      arrayOfChar[i] = (char) (arrayOfChar[i] ^ k);
    }
    return new String(arrayOfChar).intern();
  }
  
  /**
   * Dispatches on the resolved sign algorithm: 2 or 5 builds a WrapToken2 and 4 builds an
   * Rc4WrapToken, while any other value raises BAD_QOP.
   */
  static WrapToken createToken(int tokenType, byte[] data, int offset, int length, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key) throws GSSException
  {
    ContextInfo contextInfo = selectAlgorithm(msgProp, key);
    switch (contextInfo.getSignAlg()) {
    case 2: 
    case 5: 
      return new WrapToken2(tokenType, data, offset, length, msgProp, seqNumber, initiator, key, contextInfo);
    
    case 4: 
      return new Rc4WrapToken(tokenType, data, offset, length, msgProp, seqNumber, initiator, key, contextInfo);
    }
    
    I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[12], new Integer[] { new Integer(contextInfo.getSignAlg()) });
    
    // Control reaches this return only if the throwing helper returns.
    return null;
  }
  


  /**
   * Mirrors createToken but passes an InputStream to the stream subclasses instead of a byte
   * range.
   */
  static WrapToken createStreamToken(int tokenType, InputStream in, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key)
    throws GSSException
  {
    ContextInfo contextInfo = selectAlgorithm(msgProp, key);
    switch (contextInfo.getSignAlg()) {
    case 2: 
    case 5: 
      return new StreamWrapToken2(tokenType, in, msgProp, seqNumber, initiator, key, contextInfo);
    
    case 4: 
      return new Rc4StreamWrapToken(tokenType, in, msgProp, seqNumber, initiator, key, contextInfo);
    }
    
    I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[0], new Integer[] { new Integer(contextInfo.getSignAlg()) });
    
    return null;
  }
  


  /**
   * A QOP of 0 picks the pair from the key's encryption type: type 16 gives sign 5 and seal 8,
   * RC4-HMAC types give 4 and 7, and every other type gives 2 and 6. A nonzero QOP is taken as an
   * explicit sign algorithm and paired the same way (5→8, 2→6, 4→7), and any other value raises
   * BAD_QOP. For example, QOP 0 with key type 16 yields ContextInfo(5, 8).
   */
  static ContextInfo selectAlgorithm(int signAlg, EncryptionKey key)
    throws GSSException
  {
    int sealAlg = 0;
    ContextInfo contextInfo;
    if (signAlg == 0) {
      // The key is only read on this default branch, so the explicit-QOP branch accepts a null
      // key.
      if (key == null) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[15]);
      }
      
      int etype = key.getEType();
      


      if (etype == 16) {
        signAlg = 5;
        sealAlg = 8;
      } else if (EncryptedData.isRc4HMacEncType(etype)) {
        signAlg = 4;
        sealAlg = 7;
      } else {
        signAlg = 2;
        sealAlg = 6;
      }
      
      contextInfo = new ContextInfo(signAlg, sealAlg);
      debug.out(6, messages[16] + contextInfo + messages[13] + etype);
    }
    else {
      if (signAlg == 5) {
        sealAlg = 8;
      } else if (signAlg == 2) {
        sealAlg = 6;
      } else if (signAlg == 4) {
        sealAlg = 7;
      } else {
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[14], new Integer[] { new Integer(signAlg) });
      }
      
      contextInfo = new ContextInfo(signAlg, sealAlg);
      debug.out(6, messages[17] + contextInfo);
    }
    return contextInfo;
  }
  
  /**
   * Rejects a null MessageProp before its QOP is read.
   */
  private static ContextInfo selectAlgorithm(MessageProp msgProp, EncryptionKey key) throws GSSException
  {
    if (msgProp == null) {
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[1]);
    }
    
    return selectAlgorithm(msgProp.getQOP(), key);
  }
  
  /**
   * Runs the checks in this order: mode, then key, MessageProp and ContextInfo; fields are
   * assigned only after all of them pass.
   */
  protected WrapToken(int mode, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, ContextInfo contextInfo)
    throws GSSException
  {
    if ((mode == 1) || (mode == 2) || (mode == 3)) {
      this.mode = mode;
    } else {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[4], new Integer[] { new Integer(mode) });
    }
    



    if (key == null) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[5]);
    }
    
    if (msgProp == null) {
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[3]);
    }
    
    if (contextInfo == null) {
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[6]);
    }
    

    this.msgProp = msgProp;
    algorithm = contextInfo;
    this.seqNumber = seqNumber;
    this.initiator = initiator;
    encKey = key;
  }
  
  /**
   * Runs the same validation, then stores the payload and trailer references as given, without
   * copying them.
   */
  protected WrapToken(int mode, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] payload, byte[] trailer, ContextInfo contextInfo)
    throws GSSException
  {
    this(mode, msgProp, seqNumber, initiator, key, contextInfo);
    this.payload = payload;
    this.trailer = trailer;
  }
  




  abstract void loadToken(byte[] data, int offset, int length)
    throws GSSException;
  




  abstract byte[] encodeToken()
    throws GSSException;
  




  /**
   * Builds the header as token ID, sign-algorithm bytes, then filler; with two sign bytes this
   * gives eight bytes, 01 01 s0 s1 FF FF FF FF.
   */
  protected byte[] assembleToken()
    throws GSSException
  {
    byte[] signBytes = algorithm.getSignBytes();
    byte[] header = new byte[tokenIdBytes.length + signBytes.length + fillerBytes.length];
    
    System.arraycopy(tokenIdBytes, 0, header, 0, tokenIdBytes.length);
    System.arraycopy(signBytes, 0, header, tokenIdBytes.length, signBytes.length);
    System.arraycopy(fillerBytes, 0, header, tokenIdBytes.length + signBytes.length, fillerBytes.length);
    
    return header;
  }
  
  /**
   * Writes only the header; a null stream is rejected before the header is assembled.
   */
  protected void writeTo(ByteArrayOutputStream out) throws GSSException
  {
    if (out == null) {
      I18NException.throwIllegalArgumentException(messages[8]);
    }
    
    byte[] header = assembleToken();
    out.write(header, 0, header.length);
  }
  






  /**
   * Reads the layout as bytes 0–1 token ID, 2–3 sign algorithm, 4–7 filler and 8–15 sequence,
   * followed by a checksum of 20 bytes for sign algorithm 5 and 8 bytes otherwise. The 16-byte
   * minimum covers only the header and sequence; for example, a sign-2 token needs 24 bytes and a
   * sign-5 token needs 36.
   */
  protected ParsedToken2 parseToken(byte[] token)
    throws Exception
  {
    if (token.length < 16) {
      I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[11]);
    }
    // Keeps a raw copy of the first eight bytes so the caller gets the header exactly as received.
    byte[] header = new byte[8];
    System.arraycopy(token, 0, header, 0, 8);
    




    int i = 0;
    



    byte[] tokenId = new byte[tokenIdBytes.length];
    System.arraycopy(token, i, tokenId, 0, tokenIdBytes.length);
    if (!Arrays.equals(tokenId, tokenIdBytes)) {
      I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[10]);
    }
    
    i += tokenIdBytes.length;
    byte[] signBytes = new byte[2];
    System.arraycopy(token, i, signBytes, 0, 2);
    i += 2;
    
    int signAlg = ContextInfo.readSignAlgorithm(signBytes);
    





    // Steps past the filler without comparing it to fillerBytes.
    i += fillerBytes.length;
    byte[] seqBytes = new byte[8];
    System.arraycopy(token, i, seqBytes, 0, 8);
    i += 8;
    

    int checksumLength = 0;
    byte[] checksum; if (signAlg == 5) {
      checksum = new byte[20];
      checksumLength = 20;
    } else {
      checksum = new byte[8];
      checksumLength = 8;
    }
    




    // Checks bounds before the copy, so a token too short for its checksum raises a GSSException
    // instead of an array index error.
    if (i + checksumLength > token.length) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[11]);
    }
    
    System.arraycopy(token, i, checksum, 0, checksumLength);
    i += checksumLength;
    return new ParsedToken2(signAlg, header, seqBytes, checksum);
  }
  


  /**
   * Available only in mode 3, where other modes raise UNAVAILABLE; it still returns null if the
   * token came from the six-argument constructor.
   */
  byte[] getPayload()
    throws GSSException
  {
    if (mode != 3) {
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[2], new Integer[] { new Integer(mode) });
    }
    


    return payload;
  }
  
  int getSeqNumber() {
    return seqNumber;
  }
  
  MessageProp getMsgProp() {
    return msgProp;
  }
  
  byte[] getTrailer()
    throws GSSException
  {
    if (mode != 3) {
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[7], new Integer[] { new Integer(mode) });
    }
    

    return trailer;
  }
  
  /**
   * Reports the sign algorithm as the checksum type, and like the other getters works only in mode
   * 3.
   */
  int getChecksumType()
    throws GSSException
  {
    if (mode != 3) {
      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[9], new Integer[] { new Integer(mode) });
    }
    

    return algorithm.getSignAlg();
  }
}
