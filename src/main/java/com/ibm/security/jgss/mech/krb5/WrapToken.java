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

abstract class WrapToken
  extends Krb5Token
{
  protected static final byte[] tokenIdBytes = { 1, 1 };
  protected static final byte[] fillerBytes = { -1, -1, -1, -1 };
  protected int seqNumber;
  protected ContextInfo algorithm;
  protected MessageProp msgProp;
  protected EncryptionKey encKey;
  protected boolean initiator = true;
  
  protected byte[] payload = null;
  protected byte[] trailer = null;
  protected int mode;
  private static Debug debug2 = new Debug();
  
  private static final String[] messages4 = new String[18];
  static {
    String[] arrayOfString = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    for (int i = 0; i < arrayOfString.length; i++) {
      messages4[i] = decode(arrayOfString[i]);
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
  
  static WrapToken createToken(int paramInt1, byte[] paramArrayOfByte, int paramInt2, int paramInt3, MessageProp paramMessageProp, int paramInt4, boolean paramBoolean, EncryptionKey paramEncryptionKey) throws GSSException
  {
    ContextInfo localContextInfo = selectAlgorithm(paramMessageProp, paramEncryptionKey);
    switch (localContextInfo.getSignAlg()) {
    case 2: 
    case 5: 
      return new WrapToken2(paramInt1, paramArrayOfByte, paramInt2, paramInt3, paramMessageProp, paramInt4, paramBoolean, paramEncryptionKey, localContextInfo);
    
    case 4: 
      return new Rc4WrapToken(paramInt1, paramArrayOfByte, paramInt2, paramInt3, paramMessageProp, paramInt4, paramBoolean, paramEncryptionKey, localContextInfo);
    }
    
    I18NException.throwGSSException(14, 0, messages4[12], new Integer[] { new Integer(localContextInfo.getSignAlg()) });
    
    return null;
  }
  


  static WrapToken createStreamToken(int paramInt1, InputStream paramInputStream, MessageProp paramMessageProp, int paramInt2, boolean paramBoolean, EncryptionKey paramEncryptionKey)
    throws GSSException
  {
    ContextInfo localContextInfo = selectAlgorithm(paramMessageProp, paramEncryptionKey);
    switch (localContextInfo.getSignAlg()) {
    case 2: 
    case 5: 
      return new StreamWrapToken2(paramInt1, paramInputStream, paramMessageProp, paramInt2, paramBoolean, paramEncryptionKey, localContextInfo);
    
    case 4: 
      return new Rc4StreamWrapToken(paramInt1, paramInputStream, paramMessageProp, paramInt2, paramBoolean, paramEncryptionKey, localContextInfo);
    }
    
    I18NException.throwGSSException(14, 0, messages4[0], new Integer[] { new Integer(localContextInfo.getSignAlg()) });
    
    return null;
  }
  


  static ContextInfo selectAlgorithm(int paramInt, EncryptionKey paramEncryptionKey)
    throws GSSException
  {
    int j = 0;
    ContextInfo localContextInfo;
    if (paramInt == 0) {
      if (paramEncryptionKey == null) {
        I18NException.throwGSSException(11, 0, messages4[15]);
      }
      
      int k = paramEncryptionKey.getEType();
      


      if (k == 16) {
        paramInt = 5;
        j = 8;
      } else if (EncryptedData.isRc4HMacEncType(k)) {
        paramInt = 4;
        j = 7;
      } else {
        paramInt = 2;
        j = 6;
      }
      
      localContextInfo = new ContextInfo(paramInt, j);
      debug2.out(6, messages4[16] + localContextInfo + messages4[13] + k);
    }
    else {
      if (paramInt == 5) {
        j = 8;
      } else if (paramInt == 2) {
        j = 6;
      } else if (paramInt == 4) {
        j = 7;
      } else {
        I18NException.throwGSSException(14, 0, messages4[14], new Integer[] { new Integer(paramInt) });
      }
      
      localContextInfo = new ContextInfo(paramInt, j);
      debug2.out(6, messages4[17] + localContextInfo);
    }
    return localContextInfo;
  }
  
  private static ContextInfo selectAlgorithm(MessageProp paramMessageProp, EncryptionKey paramEncryptionKey) throws GSSException
  {
    if (paramMessageProp == null) {
      I18NException.throwGSSException(14, 0, messages4[1]);
    }
    
    return selectAlgorithm(paramMessageProp.getQOP(), paramEncryptionKey);
  }
  
  protected WrapToken(int paramInt1, MessageProp paramMessageProp, int paramInt2, boolean paramBoolean, EncryptionKey paramEncryptionKey, ContextInfo paramContextInfo)
    throws GSSException
  {
    if ((paramInt1 == 1) || (paramInt1 == 2) || (paramInt1 == 3)) {
      mode = paramInt1;
    } else {
      I18NException.throwGSSException(11, 0, messages4[4], new Integer[] { new Integer(paramInt1) });
    }
    



    if (paramEncryptionKey == null) {
      I18NException.throwGSSException(11, 0, messages4[5]);
    }
    
    if (paramMessageProp == null) {
      I18NException.throwGSSException(14, 0, messages4[3]);
    }
    
    if (paramContextInfo == null) {
      I18NException.throwGSSException(14, 0, messages4[6]);
    }
    

    msgProp = paramMessageProp;
    algorithm = paramContextInfo;
    seqNumber = paramInt2;
    initiator = paramBoolean;
    encKey = paramEncryptionKey;
  }
  
  protected WrapToken(int paramInt1, MessageProp paramMessageProp, int paramInt2, boolean paramBoolean, EncryptionKey paramEncryptionKey, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, ContextInfo paramContextInfo)
    throws GSSException
  {
    this(paramInt1, paramMessageProp, paramInt2, paramBoolean, paramEncryptionKey, paramContextInfo);
    payload = paramArrayOfByte1;
    trailer = paramArrayOfByte2;
  }
  




  abstract void loadToken(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws GSSException;
  




  abstract byte[] encodeToken()
    throws GSSException;
  




  protected byte[] assembleToken()
    throws GSSException
  {
    byte[] arrayOfByte1 = algorithm.getSignBytes();
    byte[] arrayOfByte2 = new byte[tokenIdBytes.length + arrayOfByte1.length + fillerBytes.length];
    
    System.arraycopy(tokenIdBytes, 0, arrayOfByte2, 0, tokenIdBytes.length);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte2, tokenIdBytes.length, arrayOfByte1.length);
    System.arraycopy(fillerBytes, 0, arrayOfByte2, tokenIdBytes.length + arrayOfByte1.length, fillerBytes.length);
    
    return arrayOfByte2;
  }
  
  protected void writeTo(ByteArrayOutputStream paramByteArrayOutputStream) throws GSSException
  {
    if (paramByteArrayOutputStream == null) {
      I18NException.throwIllegalArgumentException(messages4[8]);
    }
    
    byte[] arrayOfByte = assembleToken();
    paramByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
  }
  






  protected ParsedToken2 parseToken(byte[] paramArrayOfByte)
    throws Exception
  {
    if (paramArrayOfByte.length < 16) {
      I18NException.throwGSSException(10, 0, messages4[11]);
    }
    byte[] arrayOfByte = new byte[8];
    System.arraycopy(paramArrayOfByte, 0, arrayOfByte, 0, 8);
    




    int i = 0;
    



    byte[] arrayOfByte1 = new byte[tokenIdBytes.length];
    System.arraycopy(paramArrayOfByte, i, arrayOfByte1, 0, tokenIdBytes.length);
    if (!Arrays.equals(arrayOfByte1, tokenIdBytes)) {
      I18NException.throwGSSException(10, 0, messages4[10]);
    }
    
    i += tokenIdBytes.length;
    byte[] arrayOfByte2 = new byte[2];
    System.arraycopy(paramArrayOfByte, i, arrayOfByte2, 0, 2);
    i += 2;
    
    int k = ContextInfo.readTokenType(arrayOfByte2);
    





    i += fillerBytes.length;
    byte[] arrayOfByte3 = new byte[8];
    System.arraycopy(paramArrayOfByte, i, arrayOfByte3, 0, 8);
    i += 8;
    

    int m = 0;
    byte[] arrayOfByte4; if (k == 5) {
      arrayOfByte4 = new byte[20];
      m = 20;
    } else {
      arrayOfByte4 = new byte[8];
      m = 8;
    }
    




    if (i + m > paramArrayOfByte.length) {
      I18NException.throwGSSException(11, 0, messages4[11]);
    }
    
    System.arraycopy(paramArrayOfByte, i, arrayOfByte4, 0, m);
    i += m;
    return new ParsedToken2(k, arrayOfByte, arrayOfByte3, arrayOfByte4);
  }
  


  byte[] getPayload()
    throws GSSException
  {
    if (mode != 3) {
      I18NException.throwGSSException(16, 0, messages4[2], new Integer[] { new Integer(mode) });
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
      I18NException.throwGSSException(16, 0, messages4[7], new Integer[] { new Integer(mode) });
    }
    

    return trailer;
  }
  
  int getChecksumType()
    throws GSSException
  {
    if (mode != 3) {
      I18NException.throwGSSException(16, 0, messages4[9], new Integer[] { new Integer(mode) });
    }
    

    return algorithm.getSignAlg();
  }
}
