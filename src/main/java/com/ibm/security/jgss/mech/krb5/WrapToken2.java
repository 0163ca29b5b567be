/*
 * Builds, parses and checks Kerberos wrap tokens, switching behaviour on the integer mode held by
 * the WrapToken superclass. In mode 1, encode assembles the token, runs TokenCipher over it and
 * the payload, and writes the assembled token, a MIC over the cipher output and that output
 * itself. It then wraps the result in a header. In mode 2, createToken extracts the mechanism
 * token and unwrapToken parses it, checks the signing algorithm, verifies the MIC and builds a
 * mode-3 token. In mode 3, loadToken checks a received checksum region and encodeToken returns the
 * stored token copy. The payload kept as data/offset/length is normalised by initData.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken2 extends WrapToken {

    /**
     * The Debug instance gates the log output in encode (level 6) and in createToken (level 10).
     */
    private Debug debug = new Debug(); // for debugging purposes

    // Array holding payload
    private byte[] data;
    // Position in "data" of payload
    private int offset;
    // Length of payload in "data"
    private int length;

    // Copy of the encoded token, kept in mode 3
    private byte[] payload2;

    // Message table, filled by the decoder below
    private static final String[] STRINGS;

    static {
        // The sixteen entries are filled one per pass in index order. The first pass takes the
        // default case and fills index 0. Cases 0 to 13 each store at the current index and
        // advance it by one. Case 14 stores index 15 and publishes the table.
        String[] table = new String[16];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int nextCase = -1;
        decode: while (true) {
            int currentCase = nextCase;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // A one-character input goes to the XOR step first. Any other length goes straight to
            // the completion check.
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int cursor = position;
                    while (true) {
                        char ch = work[cursor];
                        int key;
                        // The key cycles through five fixed values by position. For example,
                        // position 9 gives 9 % 5 = 4, which falls to the default key 19.
                        switch (position % 5) {
                            case 0:
                                key = 46;
                                break;
                            case 1:
                                key = 120;
                                break;
                            case 2:
                                key = 72;
                                break;
                            case 3:
                                key = 104;
                                break;
                            default:
                                key = 19;
                                break;
                        }
                        work[cursor] = (char) (ch ^ key);
                        position++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        cursor = limit;
                    }
                    state = 1;
                    continue;
                }
                // When position reaches limit, the buffer is turned into an interned string and
                // assigned to table[index] by the switch below.
                if ((limit = limit) <= position) {
                    String decoded = new String(buffer).intern();
                    int cursor = limit;
                    switch (currentCase) {
                        case 0:
                            target[index] = decoded;
                            target = table;
                            index = 2;
                            encoded = "";
                            nextCase = 1;
                            continue decode;
                        case 1:
                            target[index] = decoded;
                            target = table;
                            index = 3;
                            encoded = "";
                            nextCase = 2;
                            continue decode;
                        case 2:
                            target[index] = decoded;
                            target = table;
                            index = 4;
                            encoded = "";
                            nextCase = 3;
                            continue decode;
                        case 3:
                            target[index] = decoded;
                            target = table;
                            index = 5;
                            encoded = "";
                            nextCase = 4;
                            continue decode;
                        case 4:
                            target[index] = decoded;
                            target = table;
                            index = 6;
                            encoded = "";
                            nextCase = 5;
                            continue decode;
                        case 5:
                            target[index] = decoded;
                            target = table;
                            index = 7;
                            encoded = "";
                            nextCase = 6;
                            continue decode;
                        case 6:
                            target[index] = decoded;
                            target = table;
                            index = 8;
                            encoded = "";
                            nextCase = 7;
                            continue decode;
                        case 7:
                            target[index] = decoded;
                            target = table;
                            index = 9;
                            encoded = "";
                            nextCase = 8;
                            continue decode;
                        case 8:
                            target[index] = decoded;
                            target = table;
                            index = 10;
                            encoded = "";
                            nextCase = 9;
                            continue decode;
                        case 9:
                            target[index] = decoded;
                            target = table;
                            index = 11;
                            encoded = "";
                            nextCase = 10;
                            continue decode;
                        case 10:
                            target[index] = decoded;
                            target = table;
                            index = 12;
                            encoded = "";
                            nextCase = 11;
                            continue decode;
                        case 11:
                            target[index] = decoded;
                            target = table;
                            index = 13;
                            encoded = "";
                            nextCase = 12;
                            continue decode;
                        case 12:
                            target[index] = decoded;
                            target = table;
                            index = 14;
                            encoded = "";
                            nextCase = 13;
                            continue decode;
                        case 13:
                            target[index] = decoded;
                            target = table;
                            index = 15;
                            encoded = "";
                            nextCase = 14;
                            continue decode;
                        // This is the final pass: only here is STRINGS assigned, so every entry is
                        // set before the field becomes visible.
                        case 14:
                            target[index] = decoded;
                            STRINGS = table;
                            break decode;
                        // This case is reached only on the first pass, when nextCase is still -1.
                        default:
                            target[index] = decoded;
                            target = table;
                            index = 1;
                            encoded = "";
                            nextCase = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    /**
     * This constructor is used when the payload is in memory, for encoding in mode 1 or for a
     * received array in mode 2. initData validates the region and may copy it.
     */
    protected WrapToken2(int mode,
                         byte[] data,
                         int offset,
                         int length,
                         MessageProp msgProp,
                         int seqNum,
                         boolean initiator,
                         EncryptionKey key,
                         ContextInfo contextInfo)
        throws GSSException {

        // note call to super's constructor first
        super(mode, msgProp, seqNum, initiator, key, contextInfo);

        initData(data, offset, length);
    }

    /**
     * This constructor leaves data null. Subclasses such as the stream variant use it and supply
     * their bytes another way.
     */
    protected WrapToken2(int mode,
                         MessageProp msgProp,
                         int seqNum,
                         boolean initiator,
                         EncryptionKey key,
                         ContextInfo contextInfo)
        throws GSSException {

        // note call to super's constructor first
        super(mode, msgProp, seqNum, initiator, key, contextInfo);
    }

    /**
     * Only unwrapToken calls this constructor, to build the mode-3 result. It passes the parsed
     * checksum as trailer and the parsed header as payload to the superclass, and
     * selectAlgorithm's result as the context.
     */
    private WrapToken2(int mode,
                       byte[] data,
                       int offset,
                       int length,
                       MessageProp msgProp,
                       int seqNum,
                       boolean initiator,
                       EncryptionKey key,
                       byte[] trailer,
                       byte[] payload,
                       ContextInfo contextInfo)
        throws GSSException {

        // note call to super's constructor first
        super(mode, msgProp, seqNum, initiator, key,
              trailer, payload, contextInfo);

        initData(data, offset, length);
    }

    /**
     * A null array is reported as a FAILURE with STRINGS[2].
     */
    private void initData(byte[] data, int offset, int length)
        throws GSSException {

        if (data == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                STRINGS[2]
            );
        }
        // Store input array and length of payload;
        // create a copy of input array unless the payload fills it
        this.data = data;
        this.offset = offset;
        this.length = length;
        // When offset is 0 and length covers the whole array, the caller's array is kept as is
        // with no copy. Later changes to that array by the caller are then seen here.
        if (offset == 0 &&
            data.length - offset == length) {
            ;
        } else {
            // This catches regions that run past the end of the array. For example, array length
            // 10, offset 6 and length 5 gives 10 - 6 = 4 < 5, which is reported with all three
            // numbers.
            if (data.length - offset < length) {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                    STRINGS[3],
                    new Integer[] {new Integer(data.length),
                                   new Integer(offset),
                                   new Integer(length) }
                );
            }
            // Create a copy of region of input array
            this.data = new byte[length];
            this.offset = 0;
            // The region is copied into a fresh array of exactly length bytes, which is why offset
            // was reset to 0. For example, length 10, offset 2 and length 5 copies bytes 2 to 6.
            System.arraycopy(data, offset, this.data, 0, length);
        }

        // Store copy of encoded token if necessary
        if (mode == 3) {
            // In mode 3 a separate copy of the whole token is kept for encodeToken. In that mode
            // unwrapToken passes the full buffer, so the no-copy branch above was taken and this
            // copy is the only one.
            payload2 = new byte[this.length];
            System.arraycopy(this.data, this.offset, payload2, 0, this.length);
        }
    }

    /**
     * Only a mode-1 token can be encoded. Any other mode is reported as UNAVAILABLE with the mode
     * as the argument.
     */
    @Override
    byte[] encode() throws GSSException {
        // Verify state
        if (mode != 1) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                STRINGS[4], new Integer [] {new Integer(mode)}
            );
        }

        try {
            if (debug.on(6)) {
                debug.out(6,
                    STRINGS[7] +
                    length + STRINGS[5] + offset + STRINGS[8]);
                debug.out(6, data);
            }

            ByteArrayOutputStream mos = new ByteArrayOutputStream();

            // get assembled token
            byte[] assembledToken;
            // The output order is the assembled token, then the MIC, then the cipher output, with
            // the header added around all three at the end.
            assembledToken = assembleToken();

            // write out assembled token
            mos.write(assembledToken);

            byte[] wtToken;
            // The cipher result depends on both the assembled token and the payload. It is used
            // twice: as MIC input and as the final section of the output.
            int etype = encKey.getEType();
            // get wrap token bytes for checksum computation
            wtToken =  new TokenCipher(assembledToken, data, encKey,
                                       etype, true).getResult();
            // The MIC binds the sequence number and the initiator flag to the cipher output, so a
            // receiver using a different sequence or direction gets a mismatch.
            mos.write(new KerberosMicChecksum().computeMic(
                            seqNumber, initiator, wtToken, encKey));

            // write out wrap token
            mos.write(wtToken);   // write it out

            return wrapHeader(mos.toByteArray());
        } catch (GSSException e) { throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                STRINGS[6], new String[] {e.toString()}
            );
        }
        return null;
    }

    /**
     * Only mode 2 parses an incoming token. The stored region is unwrapped using the offset and
     * length that initData may have normalised to 0 and the copy length.
     */
    @Override
    Krb5Token createToken()
        throws GSSException {

        // Verify state
        if (mode != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                STRINGS[13],
                new Integer[]{new Integer(mode)}
            );
        }

        if (debug.on(10)) {
            debug.out(10,
                STRINGS[11] +
                length + STRINGS[12] + offset + STRINGS[10]);
            debug.out(10, data);
        }

        return unwrapToken(extractMechToken(data, offset, length));
    }

    /**
     * Both WrapToken2 and StreamWrapToken2 use this method. The buffer must hold the mechanism
     * token that is already extracted.
     */
    protected Krb5Token unwrapToken(
        byte[] buffer)
        throws GSSException {

        try {

            ParsedToken2 pToken = parseToken(buffer);
            int signAlg = pToken.getSignAlg();

            // Only signing algorithm values 2 and 5 are accepted. Any other value is reported as
            // BAD_QOP with that value.
            if (signAlg != 2 && signAlg != 5) {
                I18NException.throwGSSException(GSSException.BAD_QOP,
                    0, STRINGS[15],
                    new Integer[] {new Integer(signAlg)}
                );
            }

            // verify MIC
            int seqNum =
                new KerberosMicChecksum().verifyMic(
                    pToken.getSequence(),  // raw sequence
                    initiator,
                    pToken.getChecksum(),  // checksum
                    encKey);        // key to use

            // instantiate the new WrapToken
            MessageProp msgProp = new MessageProp(false);// not
                                                            // priv
            WrapToken2 rWrapToken = new WrapToken2(3,
                buffer, 0, buffer.length,
                msgProp,
                seqNum,
                initiator,
                encKey,
                pToken.getChecksum(),  // trailer
                pToken.getHeader(),  // header
                selectAlgorithm(signAlg, encKey));

            return rWrapToken;
        } catch (GSSException e) { throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                STRINGS[14],
                new String[] { e.toString() }
            );
        }
        return null;
    }


    /**
     * Only the mode-3 token returned by unwrapToken can load data.
     */
    @Override
    void loadToken(byte[] buffer, int offset,
                    int length)
        throws GSSException {

        if (mode != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                0, STRINGS[0],
                new Integer [] {new Integer(mode)}
            );
        }

        // The local array named trailer holds the received region. It is distinct from the field
        // this.trailer, which holds the checksum parsed during unwrapToken.
        byte[] trailer = new byte[length];
        System.arraycopy(buffer, offset, trailer, 0, length);

        // The cipher is computed over the stored checksum and the received bytes. The result is
        // compared with this.payload, the header given to the constructor, and any mismatch is
        // reported as BAD_MIC.
        TokenCipher chkSum =
            new TokenCipher(this.trailer, trailer,
                            encKey, encKey.getEType(), // key, etype
                            true).compute();

        if (!chkSum.verify(this.payload)) {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                STRINGS[1]
            );
        }
    }


    @Override
    byte[] encodeToken()
        throws GSSException {

        // In mode 3 this returns payload2, the copy of the whole received token taken in initData.
        // Other modes are reported as UNAVAILABLE with the mode number.
        if (mode == 3) {
                return payload2;
        }

        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
            STRINGS[9], new Integer[]{new Integer(mode)}
        );

        return null;
    }
}
