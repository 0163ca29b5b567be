/*
 * Builds and checks Kerberos wrap tokens whose allowed operations depend on the token type. For
 * type 1, encode emits a header followed by a checksum over the header and the held data. For type
 * 2, createToken parses the held bytes into a new type 3 token. For type 3, update verifies data
 * against the parsed mic, and finish returns a stored copy of the token bytes. Each of these
 * operations rejects any other type with a GSSException.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken3 extends Krb5Token2 {

    /**
     * After initData, buffer holds exactly length bytes starting at offset, and offset is 0 on
     * both paths.
     */
    private byte[] buffer;
    private int offset;
    private int length;
    /**
     * Private copy of the token bytes, set only for type 3 and returned by finish.
     */
    private byte[] trailer;
    private static final String[] messages;

    // Message texts are stored encoded and decoded when the class is loaded.
    static {
        messages = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode("")
        };
    }

    /**
     * XORs each character with a mask that cycles every five positions, then interns the result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 46;
                break;
            case 1:
                mask = 80;
                break;
            case 2:
                mask = 127;
                break;
            case 3:
                mask = 77;
                break;
            default:
                mask = 96;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    protected WrapToken3(int tokenType, byte[] data, int dataOffset, int dataLength, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags) throws GSSException {
        super(tokenType, prop, seqNumber, initiator, key, flags);
        this.initData(data, dataOffset, dataLength, flags);
    }

    /**
     * Leaves the data fields unset; the stream subclass uses this form and passes its own bytes to
     * decodeToken.
     */
    protected WrapToken3(int tokenType, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags) throws GSSException {
        super(tokenType, prop, seqNumber, initiator, key, flags);
    }

    /**
     * Used by decodeToken to build the type 3 result: mic and sealedData go to the parent, and the
     * full token bytes become the data.
     */
    private WrapToken3(int tokenType, byte[] data, int dataOffset, int dataLength, MessageProp prop, int seqNumber, boolean initiator, EncryptionKey key, byte[] mic, byte[] sealedData, byte[] flags) throws GSSException {
        super(tokenType, prop, seqNumber, initiator, key, mic, sealedData, flags);
        this.initData(data, dataOffset, dataLength, flags);
    }

    private void initData(byte[] data, int dataOffset, int dataLength, byte[] flags) throws GSSException {
        if (data == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
        }

        byte[] copy;
        // Copies unless the range is the whole array. For example, a 10-byte array with offset 2
        // and length 8 becomes a new 8-byte array at offset 0, while offset 0 with length 10 keeps
        // the caller's array.
        if (dataOffset != 0 || data.length - dataOffset != dataLength) {
            // Rejects a range that runs past the end; for example, a 10-byte array with offset 4
            // leaves 6 bytes, fewer than a length of 7.
            if (data.length - dataOffset < dataLength) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[]{new Integer(data.length), new Integer(dataOffset), new Integer(dataLength)});
            }

            copy = new byte[dataLength];
            System.arraycopy(data, dataOffset, copy, 0, dataLength);
            this.buffer = copy;
            this.offset = 0;
        } else {
            this.buffer = data;
            this.offset = dataOffset;
        }

        this.length = dataLength;
        // A null flags array keeps the flags the parent constructor set.
        if (flags != null) {
            this.flags = flags;
        }

        if (this.tokenType == 3) {
            copy = new byte[this.length];
            System.arraycopy(this.buffer, this.offset, copy, 0, this.length);
            this.trailer = copy;
        }

    }

    @Override
    byte[] encode() throws GSSException {
        if (this.tokenType != 1) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[16], new Integer[]{new Integer(this.tokenType)});
        }

        try {
            if (debug.on(6)) {
                debug.out(6, messages[18] + this.length + messages[17] + this.offset + messages[19]);
                debug.out(6, this.buffer);
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The header is written first because the checksum below covers the header together
            // with the data.
            byte[] header = this.buildHeader();
            stream.write(header);
            int keyUsage;
            if (this.initiator) {
                keyUsage = INITIATOR_SIGN_USAGE;
            } else {
                keyUsage = ACCEPTOR_SIGN_USAGE;
            }

            // Passing the whole buffer is correct because initData leaves it holding exactly the
            // data; the key usage matches this side of the context.
            byte[] checksum = this.getChecksum(header, this.buffer, this.key, keyUsage, true);
            stream.write(checksum);
            return stream.toByteArray();
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[15], new String[]{e.toString()});
            return null;
        }
    }

    @Override
    Krb5Token createToken() throws GSSException {
        if (this.tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[13], new Integer[]{new Integer(this.tokenType)});
        }

        if (debug.on(10)) {
            debug.out(10, messages[14]);
            debug.out(10, this.buffer);
        }

        return this.decodeToken(this.buffer);
    }

    protected Krb5Token decodeToken(byte[] data) throws GSSException {
        try {
            // The header is parsed first, then verifyRawMic checks the encrypted sequence number
            // with the key and returns it for the new token.
            DecryptedToken header = this.parseHeader(data);
            KerberosMicChecksum checksum = new KerberosMicChecksum();
            int seqNumber = checksum.verifyRawMic(header.getEncryptedSequence(), this.initiator, this.key);
            // MessageProp(false) marks the result as not confidential.
            MessageProp prop = new MessageProp(false);
            // The new token is type 3, holds the whole token as its data, and takes its mic,
            // sealed data and flags from the parsed header.
            return new WrapToken3(3, data, 0, data.length, prop, seqNumber, this.initiator, this.key, header.getMic(), header.getSealedData(), header.getFlags());
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2], new String[]{e.toString()});
            return null;
        }
    }

    @Override
    void update(byte[] data, int dataOffset, int dataLength) throws GSSException {
        if (this.tokenType != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[12], new Integer[]{new Integer(this.tokenType)});
        }

        // The chunk is copied so the checksum covers exactly dataLength bytes.
        byte[] chunk = new byte[dataLength];
        System.arraycopy(data, dataOffset, chunk, 0, dataLength);
        // Uses the peer's key usage, the reverse of encode: an initiator verifies what the
        // acceptor signed, and an acceptor verifies what the initiator signed.
        int keyUsage;
        if (this.initiator) {
            keyUsage = ACCEPTOR_SIGN_USAGE;
        } else {
            keyUsage = INITIATOR_SIGN_USAGE;
        }
        // The checksum covers the parsed sealedData followed by the chunk, and each call compares
        // it with the same stored mic.
        byte[] computed = this.getChecksum(this.sealedData, chunk, this.key, keyUsage, true);
        if (debug.on(10)) {
            debug.out(10, messages[11] + Thread.currentThread().getName() + messages[7]);
            debug.out(10, messages[9]);
            debug.out(10, computed);
            debug.out(10, messages[4]);
            debug.out(10, chunk);
            debug.out(10, messages[5]);
            debug.out(10, messages[8] + keyUsage);
        }

        // MessageDigest.isEqual compares the arrays in time that does not depend on where they
        // differ; a mismatch is reported as BAD_MIC.
        if (!MessageDigest.isEqual(computed, this.mic)) {
            if (debug.on(10)) {
                debug.out(10, messages[6]);
                debug.out(10, this.mic);
                debug.out(10, computed);
            }

            I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[10]);
        }

    }

    @Override
    byte[] finish() throws GSSException {
        // Only type 3 tokens have a trailer; every other type is reported as UNAVAILABLE.
        if (this.tokenType == 3) {
            return this.trailer;
        }

        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[3], new Integer[]{new Integer(this.tokenType)});
        return null;
    }
}
