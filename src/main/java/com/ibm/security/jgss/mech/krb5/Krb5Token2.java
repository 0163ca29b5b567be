/*
 * Builds and parses the fixed 16-byte header of wrap-style tokens, and picks the concrete token
 * class from the key's encryption type. Both create factories accept only eType 17 or 18: one
 * builds from a byte range, the other from a stream, and any other type is reported as BAD_QOP.
 * Subclasses then feed data through update and finish. The constructors check the token type, key
 * and MessageProp and store them in shared fields, which buildHeader, parseHeader and the checksum
 * helpers read later.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class Krb5Token2 extends Krb5Token
{
  /**
   * Holds one zero byte unless a caller supplies flags. Its length decides where the filler starts
   * in buildHeader, and parseHeader replaces it with a new one-byte array.
   */
  protected byte[] flags;
  /**
   * Two-byte identifier written at header offset 0; parseHeader rejects a token whose first two
   * bytes differ.
   */
  protected static final byte[] tokenId;
  protected static final byte[] filler;
  protected int seqNumber;
  protected MessageProp msgProp;
  protected boolean initiator;
  protected byte[] mic;
  protected byte[] sealedData;

  /**
   * Only 1, 2 or 3 pass the constructor check, and getMic and getSealedData return data only for
   * type 3.
   */
  protected int tokenType;

  private static final String[] messages;

  /**
   * Calls getEType before any null check, so key must not be null here even though the constructor
   * tests it later.
   */
  static Krb5Token2 create(int tokenType, byte[] data, int offset, int length, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags)
    throws GSSException
  {
    int i = key.getEType();
    switch (i) {
    case 17:
      return new Krb5WrapToken2(tokenType, data, offset, length, msgProp, seqNumber, initiator, key, flags);
    case 18:
      return new WrapToken3(tokenType, data, offset, length, msgProp, seqNumber, initiator, key, flags);
    }

    I18NException.throwGSSException(
      GSSException.BAD_QOP, 
      0, 
      messages[2], 
      new Integer[] { 
      new Integer(
      i) });

    return null;
  }

  /**
   * Stream counterpart of the factory above, using the same eType dispatch.
   */
  static Krb5Token2 create(int tokenType, InputStream in, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags)
    throws GSSException
  {
    int i = key.getEType();
    switch (i) {
    case 17:
      return new Krb5StreamWrapToken(tokenType, in, msgProp, seqNumber, initiator, key, flags);
    case 18:
      return new StreamWrapToken3(tokenType, in, msgProp, seqNumber, initiator, key, flags);
    }

    I18NException.throwGSSException(
      GSSException.BAD_QOP, 
      0, 
      messages[0], 
      new Integer[] { 
      new Integer(
      i) });

    return null;
  }

  protected Krb5Token2(int tokenType, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags)
    throws GSSException
  {
    // Default used when the flags argument is null.
    this.flags = new byte[] { 0 };

    this.initiator = true;
    this.mic = null;
    this.sealedData = null;

    // Any other type is reported as FAILURE with the rejected value included in the message.
    if ((tokenType == 1) || (tokenType == 2) || (tokenType == 3))
    {
      this.tokenType = tokenType;
    } else {
      I18NException.throwGSSException(
        GSSException.FAILURE, 
        0, 
        messages[14], 
        new Integer[] { 
        new Integer(
        tokenType) });
    }

    if (key == null) {
      I18NException.throwGSSException(
        GSSException.FAILURE, 
        0, 
        messages[15]);
    }

    if (msgProp == null) {
      I18NException.throwGSSException(
        GSSException.BAD_QOP, 
        0, 
        messages[16]);
    }

    this.msgProp = msgProp;
    this.seqNumber = seqNumber;
    this.initiator = initiator;
    this.key = key;
    // A null argument keeps the one-byte zero default set above.
    if (flags != null) {
      this.flags = flags;
    }
  }

  protected Krb5Token2(int tokenType, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] mic, byte[] sealedData, byte[] flags)
    throws GSSException
  {
    // Chaining first means every argument check runs before mic and sealedData are stored.
    this(tokenType, msgProp, seqNumber, initiator, key, flags);

    this.mic = mic;
    this.sealedData = sealedData;
  }

  protected byte[] buildHeader()
    throws GSSException
  {
    int i = 0;
    // With the default one-byte flags, bytes 0-1 hold the id, byte 2 the flag and bytes 3-7 the
    // filler, so the sequence bytes start at offset 8.
    byte[] header = new byte[16];

    System.arraycopy(tokenId, 0, header, i, tokenId.length);
    i += tokenId.length;
    System.arraycopy(this.flags, 0, header, i, this.flags.length);
    i += this.flags.length;
    System.arraycopy(filler, 0, header, i, filler.length);
    i += filler.length;
    // The sequence bytes come from seqNumber, the initiator side and the key, so building a header
    // needs all three to be set.
    byte[] seqBytes = new KerberosMicChecksum().computeRawMic(this.seqNumber, this.initiator, this.key);
    System.arraycopy(seqBytes, 0, header, i, seqBytes.length);
    i += seqBytes.length;

    return header;
  }

  protected void writeHeader(ByteArrayOutputStream out)
    throws GSSException
  {
    if (out == null) {
      I18NException.throwIllegalArgumentException(messages[3]);
    }

    // The header is rebuilt on every call, so its sequence bytes reflect the current seqNumber.
    byte[] header = buildHeader();
    out.write(header, 0, header.length);
  }

  protected DecryptedToken parseHeader(byte[] token)
    throws Exception
  {
    int i = 0;

    byte[] header = new byte[16];

    // Copies the first 16 bytes before any length check.
    System.arraycopy(token, 0, header, 0, 16);

    byte[] id = new byte[tokenId.length];

    System.arraycopy(token, i, id, 0, tokenId.length);

    if (!Arrays.equals(id, tokenId)) {
      I18NException.throwGSSException(
        GSSException.DEFECTIVE_TOKEN, 
        0, 
        messages[5]);
    }

    i += tokenId.length;

    // Reads exactly one flag byte and overwrites any flags set at construction.
    this.flags = new byte[1];

    System.arraycopy(token, i, this.flags, 0, this.flags.length);

    i += this.flags.length;

    // The filler is skipped without comparing it to the expected bytes.
    i += filler.length;

    byte[] seqBytes = new byte[8];

    System.arraycopy(token, i, seqBytes, 0, seqBytes.length);

    i += 8;

    int j = 0;
    int eType = this.key.getEType();
    int checksumLength;
    // Both accepted eTypes use 12 checksum bytes; any other type falls back to 8.
    if (eType == 17) {
      checksumLength = 12;
    } else if (eType == 18) {
      checksumLength = 12;
    } else {
      checksumLength = 8;
    }

    // For example, with i at 16 and a 12-byte checksum, the token must be at least 28 bytes long.
    if (i + checksumLength > token.length) {
      I18NException.throwGSSException(
        GSSException.FAILURE, 
        0, 
        messages[4]);
    }

    byte[] checksumBytes = new byte[checksumLength];
    System.arraycopy(token, i, checksumBytes, 0, checksumLength);
    i += checksumLength;

    return new DecryptedToken(eType, header, seqBytes, checksumBytes, this.flags);
  }

  byte[] getMic() throws GSSException
  {
    // Any token type other than 3 is reported as UNAVAILABLE and includes the current type.
    if (this.tokenType == 3) {
      return this.mic;
    }
    I18NException.throwGSSException(
      GSSException.UNAVAILABLE, 
      0, 
      messages[1], 
      new Integer[] { 
      new Integer(
      this.tokenType) });

    return null;
  }

  int getSeqNumber()
  {
    return this.seqNumber;
  }

  MessageProp getMsgProp()
  {
    return this.msgProp;
  }

  byte[] getSealedData() throws GSSException
  {
    if (this.tokenType == 3)
    {
      return this.sealedData;
    }
    I18NException.throwGSSException(
      GSSException.UNAVAILABLE, 
      0, 
      messages[6], 
      new Integer[] { 
      new Integer(
      this.tokenType) });

    return null;
  }

  abstract void update(byte[] data, int offset, int length) throws GSSException;

  abstract byte[] finish() throws GSSException;

  /**
   * Passes data and header to computeChecksum in the opposite order from its own parameters.
   */
  protected byte[] getChecksum(byte[] header, byte[] data, EncryptionKey key, int usage, boolean initiator)
    throws GSSException
  {
    return computeChecksum(data, header, key, usage, initiator);
  }

  protected byte[] computeChecksum(byte[] data, byte[] header, EncryptionKey key, int usage, boolean initiator)
    throws GSSException
  {
    byte[] checksum = new Checksum(data, header, key, initiator, usage).compute();

    // At debug level 10, logs the thread name, the data, the header, the checksum and the usage
    // value.
    if (debug.on(10)) {
      debug.out(
        10, 
        messages[8] + 
        Thread.currentThread().getName() + 
        messages[10]);

      debug.out(
        10, 
        messages[7]);

      debug.out(10, data);
      debug.out(
        10, 
        messages[13]);

      debug.out(10, header);
      debug.out(
        10, 
        messages[11]);

      debug.out(10, checksum);
      debug.out(
        10, 
        messages[12] + 
        usage);
      debug.out(
        10, 
        messages[9]);
    }

    return checksum;
  }

  static
  {
    // message keys are stored XOR-encoded
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    // Each character is XORed with the mask entry at its index modulo 5, and the result is
    // interned into messages.
    int[] mask = { 122, 123, 80, 59, 113 };
    String[] decoded = new String[17];
    for (int n = 0; n < decoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        chars[i] = (char) (chars[i] ^ mask[i % 5]);
      }
      decoded[n] = new String(chars).intern();
    }
    messages = decoded;

    tokenId = new byte[] { 4, 4 };

    filler = new byte[] { -1, -1, -1, -1, -1 };
  }
}
