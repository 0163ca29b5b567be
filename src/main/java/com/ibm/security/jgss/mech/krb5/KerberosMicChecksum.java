/*
 * Builds and checks the eight-byte sequence-number block of Kerberos GSS tokens. computeMic and
 * verifyMic mirror each other: four bytes from the sequence number plus four direction filler
 * bytes are encrypted with triple DES for etype 16 or with a cipher for other etypes, or left as
 * is for etypes 17 and 18; verification undoes that, checks the filler and returns the number.
 * computeRawMic and verifyRawMic handle an unencrypted big-endian eight-byte form. The instance
 * holds only debug helpers, so calls can come in any order.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

/**
 * This class is responsible for computing MICs over sequence
 * numbers of (Krb5) gss messages.
 */

class KerberosMicChecksum {

    /**
     * Debug output.
     */
    private Debug debug;

    /**
     * Renders checksums and octets as hex for the debug output only.
     */
    private HexDumpEncoder hexEncoder;

    /**
     * Message texts, decoded when the class is loaded.
     */
    private static final String[] messages;

    static {
        // Each entry goes through decode once when the class loads, so messages lines up with it
        // index by index.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        messages = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            messages[i] = decode(encoded[i]);
        }
    }

    /**
     * XORs each char with one of five masks picked by its position mod 5, so char 0 uses 101 and
     * char 5 uses 101 again; the result is interned.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 101;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 10;
                    break;
                case 3:
                    mask = 4;
                    break;
                default:
                    mask = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    KerberosMicChecksum() {

        debug = new Debug();
        hexEncoder = new HexDumpEncoder();
    }


    /**
     * Compute "MIC" over sequence number.
     */
    byte[] computeMic(int seqNumber, boolean initiator, byte [] iv, EncryptionKey sessionKey)
    throws GSSException
    {
        try {
            // prepare raw octets for checksumming

            byte[] octets = new byte[8];


              // Only bytes 0 to 3 carry the sequence number; bytes 4 to 7 are the direction filler
              // set below.
              Krb5Token.writeIntLE(seqNumber, octets, 0);


            // fill up rest of octets: 4 zero or -1 bytes, depending on
            // whether locally initiated or not

            for (int i = 4; i < 8; ++i) {
                // The side computing as initiator writes 0x00 and the other side 0xFF; verifyMic
                // expects the opposite filler for its own role, so it accepts only blocks sent by
                // the peer.
                octets[i] = (byte) (initiator ? 0 : -1);
            }


            this.debug.out(6, messages[15] + seqNumber);

            this.debug.out(6, octets);


            // compute checksum: triple DES for etype 16, raw octets for
            // etypes 17 and 18, single DES otherwise
            byte[] checksum = null;

            if (sessionKey.getEType() == 16) {
                   // des3Encrypt works on a copy of the first eight iv bytes, so the caller's iv
                   // is unchanged.
                   checksum =  des3Encrypt(octets,sessionKey.getBytes(),iv,Cipher.ENCRYPT_MODE) ;
              } else if ((sessionKey.getEType() == 17) ||
                         (sessionKey.getEType() == 18)) {
                   checksum = octets;
              } else {

                 Cipher cipher = Cipher.getInstance(messages[12]);
                 // Only the first eight iv bytes are used; a shorter iv makes this throw, which
                 // the catch below turns into FAILURE.
                 IvParameterSpec ivSpec = new IvParameterSpec(iv,0,8);
                 SecretKey key = Krb5Token.makeDesKey(sessionKey.getBytes());
                 SecureRandom random = new SecureRandom();
                 cipher.init(Cipher.ENCRYPT_MODE, key,ivSpec,random);
                 checksum = cipher.doFinal(octets);
             }


            // The block must stay exactly eight bytes; any other cipher output, for example a
            // padded 16-byte result, is rejected.
            if (checksum.length != 8) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[14],
                    new Integer[]{new Integer(checksum.length), new Integer(octets.length)});
            }



            this.debug.out(6, messages[13] + hexEncoder.encode(checksum));
            return checksum;

        } catch (GSSException e) { throw e;
        } catch (Exception e) {
            // Non-GSS errors such as an unknown cipher name or a bad key are rethrown as FAILURE
            // carrying the exception text.
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[16],
                new String[]{e.toString()});

            return null;	// never happen
        }
    }

    /**
     * The mask keeps a negative int from being sign-extended: seqNumber -1 becomes
     * 0x00000000FFFFFFFF, so bytes 4 to 7 are 0xFF and bytes 0 to 3 are zero.
     */
    byte[] computeRawMic(int seqNumber, boolean initiator, EncryptionKey sessionKey)
    throws GSSException
    {
        // SND_SEQ: eight octets, big-endian (RFC 4121 section 4.2.6)
        byte[] octets = ByteBuffer.allocate(8).putLong(seqNumber & 0xFFFFFFFFL).array();

        // Etypes other than 17 and 18 return the same octets without the debug trace.
        if ((sessionKey.getEType() != 17) &&
            (sessionKey.getEType() != 18)) {
            return octets;
        }

        this.debug.out(6, messages[11] + hexEncoder.encode(octets));
        return octets;
    }

    int verifyRawMic(byte [] seqBytes,boolean initiator, EncryptionKey sessionKey)
    throws GSSException
    {
        try {

            byte[] checksum = null;
            // Works on a copy so the caller's seqBytes stay untouched.
            byte[] mic = new byte[seqBytes.length];
            System.arraycopy(seqBytes, 0, mic, 0, seqBytes.length);

            if ((sessionKey.getEType() == 17) ||
                (sessionKey.getEType() == 18)) {
                checksum = mic;
            }


            if (checksum.length != 8) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1],
                    new Integer[]{new Integer(checksum.length), new Integer(8)});
            }

            this.debug.out(10, messages[3] + this.hexEncoder.encode(checksum));

            // Reading eight bytes and keeping the low 32 bits undoes the mask in computeRawMic: 00
            // 00 00 00 FF FF FF FF gives -1 again.
            int seq = (int) ByteBuffer.wrap(checksum).getLong();
            this.debug.out(10, messages[2] + seq);
            return seq;

        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0],
                new String[]{e.toString()});
            return -1;	// doesn't matter what we return here...
        }
    }


    /**
     * Verify "MIC" over sequence number.
     * @param seqBytes the value we wanna verify.
     * @return sequence number if everything goes fine.
     */
    int verifyMic(byte [] seqBytes,boolean initiator, byte[] iv, EncryptionKey sessionKey)
    throws GSSException
    {
        try {
            byte[] checksum = null;
            byte[] mic = new byte[seqBytes.length];
            // The copy keeps decryption and the etype 17/18 path from touching the caller's array.
            System.arraycopy(seqBytes, 0, mic, 0, seqBytes.length);

            // Etype choice matches computeMic, with each cipher run in decrypt mode.
            if (sessionKey.getEType() == 16) {
               checksum =  des3Encrypt(mic,sessionKey.getBytes(),iv,Cipher.DECRYPT_MODE) ;
            } else if ((sessionKey.getEType() == 17) ||
                       (sessionKey.getEType() == 18)) {
                checksum = mic;
            } else {
                Cipher cipher = Cipher.getInstance(messages[6]);
                IvParameterSpec ivSpec = new IvParameterSpec(iv,0,8);
                SecretKey key = Krb5Token.makeDesKey(sessionKey.getBytes());
                SecureRandom random = new SecureRandom();
                cipher.init(Cipher.DECRYPT_MODE, key,ivSpec,random);
                checksum = cipher.doFinal(mic);
            }

            // Fewer than eight bytes would make the filler check below read past the end.
            if (checksum.length != 8) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[8],
                    new Integer[]{new Integer(checksum.length), new Integer(8)});
            }

            int i = 4;
            this.debug.out(10, messages[9] + this.hexEncoder.encode(checksum));
            // Each of bytes 4 to 7 must equal the filler; a single mismatch means the block did
            // not come from the peer with this key and iv, and raises BAD_MIC.
            for (byte filler = (byte) (initiator ? -1 : 0); i < 8; i++) {
                if (checksum[i] != filler) 
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[7]);
            }

            // Reads back the four bytes that computeMic wrote with writeIntLE.
            int seq = Krb5Token.bytesToIntLE(checksum);
            this.debug.out(10, messages[5] + seq);
            return seq;

        } catch (GSSException e) { throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[10],
                new String[]{e.toString()});
            return -1;	// doesn't matter what we return here...
        }
    }

    private byte[] des3Encrypt(byte[] data, byte[] key, byte[] iv, int mode)
    throws Exception {
       // A short iv is reported as FAILURE with its length and 8, before any copying.
       if (iv.length < 8) {
          I18NException.throwGSSException(GSSException.FAILURE, 0, messages[4],
                new Integer[]{new Integer(iv.length), new Integer(8)});
       }

       // Note - we do not want to modify the original iv here
       byte [] newIv = new byte[8];
       // Bytes past the eighth in a longer iv are ignored.
       System.arraycopy(iv, 0, newIv, 0, 8);

       return Des3EType.des3encrypt(data,newIv,key,mode);
    }
}
