/*
 * Builds and reads Kerberos V5 wrap tokens for GSS-API. A type-1 instance turns a message into an
 * outbound token with encode, and a type-2 instance parses and verifies a received token in
 * createToken. That produces a type-3 instance that only holds the recovered payload for
 * getPayload. Outbound tokens carry a header and raw MIC, followed either by the encrypted message
 * with header and MIC, or by the plain message and a keyed checksum. The privacy choice comes from
 * the MessageProp, but a supplied header's privacy bit overrides it and is written back into that
 * MessageProp.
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

/**
   Kerberos V5 GSS-API wrap token.
 */

class WrapToken4 extends KerberosToken {

  static final int	CONFOUNDER_LENGTH = 16;
  private static final int DEFAULT_CONFOUNDER_LENGTH = 16;

  private Debug 	debug = new Debug();

  // Token specifics
  private byte[] 	token;
  private int 		offset;
  private int 		length;
  /**
   * Separate copy of the message, filled only for type-3 tokens and returned by getPayload.
   */
  private byte[] 	payload;
  private boolean 	privacy = false;
  private static final String messages[];

  // Message table, stored XOR-obfuscated
  static {
    // Each entry becomes its message text by XORing every character with a mask picked by its
    // position modulo 5, so the pattern repeats every five characters. The results are interned
    // and indexed by the throw and debug calls below.
    String[] encoded = {
      "", "", "", "", "", "", "",
      "", "", "", "", "", "", "",
      "", "", "", "", "", "", "",
      "", "", "", "", "", "", "",
      "", "", "", "", "", "", ""
    };
    messages = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int k = 0; k < chars.length; k++) {
        int mask;
        switch (k % 5) {
          case 0:
            mask = 101;
            break;
          case 1:
            mask = 109;
            break;
          case 2:
            mask = 10;
            break;
          case 3:
            mask = 40;
            break;
          default:
            mask = 47;
            break;
        }
        chars[k] = (char) (chars[k] ^ mask);
      }
      messages[n] = new String(chars).intern();
    }
  }

  WrapToken4(int tokenType, byte[] token, int offset, int length, MessageProp inProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] header) throws GSSException {
    super(tokenType, header, inProp, seqNumber, initiator, key);

    // Rejected before any field or length arithmetic touches the array.
    if (token == null) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[17]);
    }
    this.token = token;
    this.offset = offset;
    this.length = length;

    this.privacy = inProp.getPrivacy();

    // keep a private copy unless the array holds exactly the token
    if (offset != 0 || token.length - offset != length) {
      if (token.length - offset < length) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[18],
                                        new Integer[] {new Integer(token.length), new Integer(offset), new Integer(length)});
      }
      byte[] copy = new byte[length];

      System.arraycopy(token, offset, copy, 0, length);
      this.token = copy;
      this.offset = 0;
    }

    // Type 3 is the unwrapped form built by unwrapToken; its payload is a separate array rather
    // than the token array itself.
    if (tokenType == 3) {
      this.payload = new byte[this.length];
      System.arraycopy(this.token, this.offset, this.payload, 0, this.length);
    }

    // A header's privacy bit overrides the requested setting and is written into the caller's
    // MessageProp, so the caller sees the effective value that is re-read below.
    if (header != null) {
      this.tokenBytes = header;
      if ((this.tokenBytes[0] & privacyFlags[0]) == privacyFlags[0]) {
        inProp.setPrivacy(true);
      } else {
        inProp.setPrivacy(false);
      }
    }
    privacy = inProp.getPrivacy();
  }

  /**
   * Constructor for subclasses that supply no message bytes: it runs only the shared setup and the
   * header privacy check, leaving token, offset, length and payload unset.
   */
  protected WrapToken4(int tokenType, byte[] header, MessageProp inProp, int seqNumber, boolean initiator, EncryptionKey key) throws GSSException {
    super(tokenType, header, inProp, seqNumber, initiator, key);
    if (header != null) {
      this.tokenBytes = header;
      if ((this.tokenBytes[0] & privacyFlags[0]) == privacyFlags[0]) {
        inProp.setPrivacy(true);
      } else {
        inProp.setPrivacy(false);
      }
    }

    privacy = inProp.getPrivacy();
  }

  @Override
  byte[] getPayload() throws GSSException {
    if (tokenType == 3) {
      return payload;
    }

    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[14],
                                    new Integer[] {new Integer(tokenType)});

    // the call above always throws; the compiler still needs a return
    return null;
  }

  @Override
  byte[] encode() throws GSSException {
    // Only type-1 instances hold an outbound message; any other type fails before output is built.
    if (tokenType != 1) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[8],
                                      new Integer[] {new Integer(tokenType)});
    }

    try {
      if (debug.on(6)) {
        debug.out(6, new StringBuilder(
                         messages[3]).append(length).append(messages[10]).append(offset).append(messages[1])
                     .toString());
        debug.out(6, token);
      }

      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      byte[] header = computeHeader();
      byte[] mic = new KerberosMicChecksum().computeRawMic(sequenceNumber, initiator, key);
      debug.out(10, messages[12]);
      debug.out(10, mic);
      // The computed header and MIC are copied back to back into one HEADER_SIZE array, so
      // together they must fit within HEADER_SIZE.
      byte[] headerAndMic = new byte[HEADER_SIZE];

      System.arraycopy(header, 0, headerAndMic, 0, header.length);
      System.arraycopy(mic, 0, headerAndMic, header.length, mic.length);

      // The sender uses its own role's seal usage, and unwrapToken uses the opposite one, so both
      // peers use the same usage for a given direction.
      int keyUsage = initiator ? INITIATOR_SEAL_USAGE : ACCEPTOR_SEAL_USAGE;
      byte[] encryptedContent = null;
      byte[] checksum = null;
      if (privacy) {
        if (debug.on(6)) {
          debug.out(6, messages[11]);
        }

        // payload followed by header and MIC, encrypted as one block
        byte[] contentInAndPadding = new byte[length + headerAndMic.length];
        System.arraycopy(token, offset, contentInAndPadding, 0, length);
        System.arraycopy(headerAndMic, 0, contentInAndPadding, length, headerAndMic.length);
        encryptedContent = new EncryptedData(key, contentInAndPadding, null, keyUsage).getBytes();

      } else {
        if (debug.on(6)) {
          debug.out(6, messages[13]);
        }
        // The checksum is computed before bytes 4 and 5 are filled. Those bytes then hold its
        // length big-endian: a 12-byte checksum gives 0 and 12.
        checksum = computeChecksum(headerAndMic, token, offset, length, keyUsage, key);
        // checksum length goes into header bytes 4 and 5
        headerAndMic[4] = (byte) (checksum.length >>> 8);
        headerAndMic[5] = (byte) checksum.length;
      }

      bos.write(headerAndMic);
      if (encryptedContent == null) {
        // Writing token whole is exact because the constructor leaves it holding only the message
        // bytes at offset 0.
        bos.write(token);
        bos.write(checksum);
      } else {
        bos.write(encryptedContent);
      }

      if (debug.on(6)) {
        debug.out(6, messages[5]);
        debug.out(6, headerAndMic);
        debug.out(6, messages[6]);
        debug.out(6, checksum);
        debug.out(6, messages[0]);
        debug.out(6, (encryptedContent == null ? token : encryptedContent));
        debug.out(6, messages[9]);
        debug.out(6, messages[7] + keyUsage);
      }

      return bos.toByteArray();

    } catch (GSSException ge) {
      // GSSExceptions pass through unchanged. A KrbException keeps its return code as the minor
      // status, and anything else is wrapped as a FAILURE carrying its text.
      throw ge;
    } catch (KrbException ke) {
      I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), messages[4],
                                      new String[] {ke.toString()});
    } catch (Exception ex) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2],
                                      new String[] {ex.toString()});
    }

    return null;
  }

  @Override
  Krb5Token createToken() throws GSSException {

    // Only type-2 instances hold a received token to unwrap.
    if (tokenType != 2) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[16],
                                      new Integer[] {new Integer(tokenType)});
    }

    if (debug.on(10)) {
      debug.out(10, messages[15]);
      debug.out(10, token);
    }

    return unwrapToken(token);

  }

  protected Krb5Token unwrapToken(byte[] token) throws GSSException {
    try {
      // parseToken supplies the header data, body, privacy flag, declared checksum length and
      // sequence bytes used below.
      InboundToken inbound = parseToken(token);
      debug.out(10, messages[22]);

      byte[] payload = null;
      byte[] header = inbound.getTokenData();
      byte[] body = inbound.getBody();
      // Reversed relative to encode, because the peer sealed with the usage of its own role.
      int keyUsage = initiator ? ACCEPTOR_SEAL_USAGE : INITIATOR_SEAL_USAGE;

      privacy = inbound.isPrivacy();
      if (privacy) {
        TokenDecryptor decryptor = new TokenDecryptor();

        decryptor.decrypt(body, key.getBytes(), null, keyUsage);
        byte[] decrypted = decryptor.decryptedData(null);
        // Drops the final 16 decrypted bytes: a 40-byte result leaves a 24-byte payload.
        payload = new byte[decrypted.length - 16]; // strip trailing header and MIC
        System.arraycopy(decrypted, 0, payload, 0, payload.length);
      } else {
        if (debug.on(10)) {
          debug.out(10, messages[19]);
        }

        // the last 12 bytes carry the received checksum
        int lengthFirstPart = body.length - 12;
        payload = new byte[lengthFirstPart];
        System.arraycopy(body, 0, payload, 0, lengthFirstPart);
        byte[] mic = null;
        mic = new byte[12];
        System.arraycopy(body, lengthFirstPart, mic, 0, 12);

        byte[] computeBytes = computeChecksum(inbound.getHeader(), payload, 0, payload.length, keyUsage, key);
        if (debug.on(10)) {
          debug.out(10, new StringBuilder(messages[23]).append(Thread.currentThread().getName()).append(messages[25]).toString());
          debug.out(10, messages[24]);
          debug.out(10, inbound.getHeader());
          debug.out(10, messages[21]);
          debug.out(10, payload);
          debug.out(10, messages[31]);
          debug.out(10, computeBytes);
          debug.out(10, messages[20] + offset+ messages[26] +  length);
          debug.out(10, messages[27]);
          debug.out(10, messages[32] + keyUsage);
        }

        // The declared length is checked first. MessageDigest.isEqual then compares the arrays
        // without stopping at the first differing byte, and either mismatch raises BAD_MIC.
        if (inbound.getChecksumLength() != computeBytes.length) {
          I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[29]);
        }
        if (!MessageDigest.isEqual(computeBytes, mic)) {
          if (debug.on(10)) {
            debug.out(10, messages[28]);
            debug.out(10, mic);
            debug.out(10, computeBytes);
          }
          I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[33]);
        }
      }

      if (debug.on()) {
        debug.out(10, messages[30]);
      }

      // The sequence number comes from the sequence bytes. The result is a type-3 token whose
      // constructor copies the payload and re-derives privacy from the original header's first
      // byte.
      int newSeqNumber = new KerberosMicChecksum().verifyRawMic(inbound.getSequenceBytes(), initiator, key);
      MessageProp newInProp = new MessageProp(privacy);
      return new WrapToken4(3, payload, 0, payload.length, newInProp, newSeqNumber, initiator, key, header);

    } catch (GSSException ge) {
      throw ge;
    } catch (Exception ex) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[34],
                                      new String[] {ex.toString()});
    }

    return null;
  }
}
