/*
 * Builds and reads the Kerberos AP-exchange tokens of a GSS mechanism, each an AP-REQ, AP-REP or
 * KRB-ERROR message prefixed by a two-byte token id. A messageType-1 token is created with
 * credentials and context settings. Its encode either serializes a supplied APReq or assembles one
 * from an authenticator whose checksum carries the channel-binding digest, context flags and an
 * optional delegated KRBCred. A messageType-2 token wraps received bytes, and createToken reads
 * their id to return a new messageType-3 token holding the parsed message, whose state decides
 * which getter answers. parseFields reads the checksum layout back into the confounder, flags and
 * KRBCred fields, and all failures surface as GSSException with texts from the static messages
 * table.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

class KrbApToken extends Krb5Token
{

    /**
     * Checksum type given to the Checksum that wraps the bytes from buildAuthChecksum in the
     * authenticator.
     */
    public static final int GSS_CHECKSUM_TYPE = 32771;
    /**
     * Equals the fixed prefix parseFields demands, four bytes of length, sixteen bytes, four bytes
     * of flags: 4 + 16 + 4 = 24; parseFields uses the literal 24 rather than this constant.
     */
    public static final int TOKEN_HEADER_LENGTH = 24;
    /**
     * The length value buildAuthChecksum writes first and parseFields rejects the token without.
     */
    public static final int CONFOUNDER_LENGTH = 16;
    static final byte NULL_BYTE = 0;
    private static final String messages[];

    /**
     * Ids that encode writes ahead of the ASN.1 message and createToken compares against; each is
     * exactly TOKEN_ID_LENGTH bytes.
     */
    public static final byte TOK_ID_AP_REQ[] = {
        1, 0
    };
    public static final byte TOK_ID_AP_REP[] = {
        2, 0
    };
    public static final byte TOK_ID_KRB_ERROR[] = {
        3, 0
    };
    public static final int TOKEN_ID_LENGTH = 2;
    /**
     * STATE_NONE remains only on tokens built from raw bytes, so every state-checking getter
     * refuses such a token until createToken has produced a parsed one.
     */
    static final int STATE_NONE = 0;
    static final int STATE_AP_REQ = 1;
    static final int STATE_AP_REP = 2;
    static final int STATE_KRB_ERROR = 3;
    private APRep apRep;
    private APReq apReq;
    private KRBError krbError;
    /**
     * Holds the caller's array by reference; tokenBytes is the copied slice that createToken
     * actually parses.
     */
    private byte rawToken[];
    /**
     * Tells which of apReq, apRep or krbError is meaningful; encode and the getters branch on it.
     */
    private int state;
    private APOptions apOptions;
    private int seqNumber;
    private ChannelBindingDigest channelBinding;
    /**
     * Filled by parseFields on the receiving side; contextFlags and krbCred are also given to the
     * sending constructor for the checksum.
     */
    private byte confounder[];
    private int contextFlags;
    private KRBCred krbCred;
    /**
     * Assigned only when encode builds an AP-REQ itself, so it stays null on every other path.
     */
    private Authenticator authenticator;
    private Credentials credentials;
    private byte tokenBytes[];
    private EncryptionKey subkey;
    /**
     * 1 marks a token to encode, 2 a raw token to parse, 3 a token produced by createToken;
     * constructors accept only these three values.
     */
    private int messageType;

    /**
     * Sending-side constructor: stores what encode needs and sets state AP_REQ with apReq still
     * null, which makes encode assemble the request; a null channelBinding gives the empty digest
     * and a null krbCred omits delegation.
     */
    KrbApToken(int messageType, APOptions apOptions, Credentials credentials, int seqNumber, ChannelBindingDigest channelBinding, int contextFlags, KRBCred krbCred, EncryptionKey subkey)
        throws GSSException
    {
        apRep = null;
        apReq = null;
        krbError = null;
        rawToken = null;
        state = STATE_NONE;
        this.apOptions = null;
        this.seqNumber = 0;
        this.channelBinding = null;
        confounder = null;
        this.contextFlags = 0;
        this.krbCred = null;
        authenticator = null;
        this.credentials = null;
        tokenBytes = null;
        this.subkey = null;
        // Values outside 1 to 3 raise a FAILURE GSSException; every constructor repeats this check
        // with its own message index.
        switch(messageType)
        {
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
            this.messageType = messageType;
            break;

        default:
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[26], new Integer[] {
                new Integer(messageType)
            });
            break;
        }
        state = STATE_AP_REQ;
        this.apOptions = apOptions;
        this.credentials = credentials;
        this.seqNumber = seqNumber;
        this.channelBinding = channelBinding;
        this.contextFlags = contextFlags;
        this.krbCred = krbCred;
        this.subkey = subkey;
    }

    /**
     * Wraps a ready AP-REQ; encode serializes it as given, and getAuthenticator returns null here
     * because only encode assigns the authenticator.
     */
    KrbApToken(int messageType, APReq apReq)
        throws GSSException
    {
        apRep = null;
        this.apReq = null;
        krbError = null;
        rawToken = null;
        state = STATE_NONE;
        apOptions = null;
        seqNumber = 0;
        channelBinding = null;
        confounder = null;
        contextFlags = 0;
        krbCred = null;
        authenticator = null;
        credentials = null;
        tokenBytes = null;
        subkey = null;
        switch(messageType)
        {
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
            this.messageType = messageType;
            break;

        default:
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[29], new Integer[] {
                new Integer(messageType)
            });
            break;
        }
        this.apReq = apReq;
        state = STATE_AP_REQ;
    }

    /**
     * Wraps an AP-REP with state AP_REP, so getApRep answers and the AP-REQ getters raise
     * UNAVAILABLE.
     */
    KrbApToken(int messageType, APRep apRep)
        throws GSSException
    {
        this.apRep = null;
        apReq = null;
        krbError = null;
        rawToken = null;
        state = STATE_NONE;
        apOptions = null;
        seqNumber = 0;
        channelBinding = null;
        confounder = null;
        contextFlags = 0;
        krbCred = null;
        authenticator = null;
        credentials = null;
        tokenBytes = null;
        subkey = null;
        switch(messageType)
        {
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
            this.messageType = messageType;
            break;

        default:
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3], new Integer[] {
                new Integer(messageType)
            });
            break;
        }
        this.apRep = apRep;
        state = STATE_AP_REP;
    }

    /**
     * Wraps a KRB-ERROR with state KRB_ERROR, so only getKrbError among the message getters
     * answers.
     */
    KrbApToken(int messageType, KRBError krbError)
        throws GSSException
    {
        apRep = null;
        apReq = null;
        this.krbError = null;
        rawToken = null;
        state = STATE_NONE;
        apOptions = null;
        seqNumber = 0;
        channelBinding = null;
        confounder = null;
        contextFlags = 0;
        krbCred = null;
        authenticator = null;
        credentials = null;
        tokenBytes = null;
        subkey = null;
        switch(messageType)
        {
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
            this.messageType = messageType;
            break;

        default:
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[28], new Integer[] {
                new Integer(messageType)
            });
            break;
        }
        this.krbError = krbError;
        state = STATE_KRB_ERROR;
    }

    /**
     * Copies len bytes starting at start into tokenBytes; a start or len beyond the array makes
     * System.arraycopy throw an unchecked exception instead of a GSSException, and state stays
     * NONE.
     */
    KrbApToken(int messageType, byte token[], int start, int len)
        throws GSSException
    {
        apRep = null;
        apReq = null;
        krbError = null;
        rawToken = null;
        state = STATE_NONE;
        apOptions = null;
        seqNumber = 0;
        channelBinding = null;
        confounder = null;
        contextFlags = 0;
        krbCred = null;
        authenticator = null;
        credentials = null;
        tokenBytes = null;
        subkey = null;
        switch(messageType)
        {
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
            this.messageType = messageType;
            break;

        default:
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[] {
                new Integer(messageType)
            });
            break;
        }
        rawToken = token;
        tokenBytes = new byte[len];
        System.arraycopy(rawToken, start, tokenBytes, 0, len);
    }

    /**
     * Only messageType 1 may encode. The result is the two-byte id followed by the message
     * encoding, for example 2, 0 and then the apRep bytes for an AP-REP token.
     */
    @Override
    byte[] encode()
        throws GSSException
    {
        if(messageType != 1)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[16], new Integer[] {
                new Integer(messageType)
            });
        }
        byte tokenId[] = null;
        byte msgBytes[] = null;
        try
        {
            if(state == STATE_AP_REQ)
            {
                tokenId = TOK_ID_AP_REQ;
                if(apReq != null)
                {
                    msgBytes = apReq.asn1Encode();
                } else
                {
                    // The checksum is built before the clock is read, and any GSSException from it
                    // passes straight out of encode.
                    byte chkSum[] = buildAuthChecksum();
                    KerberosTime krbTime = KerberosTime.now();
                    Realm realm = credentials.getClient().getRealm();
                    if(realm == null)
                    {
                        try
                        {
                            String realmStr = Config.getInstance().getDefaultRealm();
                            realm = new Realm(realmStr);
                        }
                        catch(RealmException realmExc) { }
                        catch(KrbException krbExc) { }
                        if(realm == null)
                        {
                            credentials.getServer().getRealm();
                        }
                    }
                    // The current time supplies both the microsecond field and the timestamp,
                    // while subkey and seqNumber travel inside the authenticator so the peer
                    // receives them.
                    authenticator = new Authenticator(credentials.getClient(), new Checksum(chkSum, GSS_CHECKSUM_TYPE), krbTime.getMicroSeconds(), krbTime, subkey, new Integer(seqNumber), null);
                    EncryptionKey sessionKey = credentials.getSessionKey();
                    EncryptedData encPart = null;
                    if(EncryptedData.isDesEncType(sessionKey.getEType()))
                    {
                        encPart = new EncryptedData(sessionKey, authenticator.asn1Encode(), 11);
                    } else
                    {
                        encPart = new EncryptedData(sessionKey, authenticator.asn1Encode(), 11);
                    }
                    // Storing the built request in apReq makes a later encode call return the same
                    // authenticator and timestamp instead of building new ones.
                    apReq = new APReq(apOptions, credentials.getTicket(), encPart);
                    msgBytes = apReq.asn1Encode();
                }
            } else
            if(state == STATE_AP_REP && apRep != null)
            {
                tokenId = TOK_ID_AP_REP;
                msgBytes = apRep.asn1Encode();
            } else
            if(state == STATE_KRB_ERROR && krbError != null)
            {
                tokenId = TOK_ID_KRB_ERROR;
                msgBytes = krbError.asn1Encode();
            } else
            {
                // Reached for a raw-bytes token in state NONE, or for state AP_REP or KRB_ERROR
                // whose message field is null.
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[17], new Integer[] {
                    new Integer(state)
                });
            }
            ByteArrayOutputStream token = new ByteArrayOutputStream();
            token.write(tokenId, 0, 2);
            token.write(msgBytes, 0, msgBytes.length);
            return token.toByteArray();
        }
        catch(GSSException gssExc)
        {
            throw gssExc;
        }
        catch(KrbException krbExc)
        {
            I18NException.throwGSSException(GSSException.FAILURE, krbExc.returnCode(), messages[19], new String[] {
                krbExc.toString()
            });
        }
        catch(Exception exc)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[18], new String[] {
                exc.toString()
            });
        }
        // Reached only if the handlers above return without throwing.
        return null;
    }

    /**
     * Only messageType 2 may parse. tokenBytes is split into the two-byte id and the rest, the
     * rest is decoded as the message the id names, and a new messageType-3 token is returned while
     * this one stays unchanged.
     */
    @Override
    Krb5Token createToken()
        throws GSSException
    {
        if(messageType != 2)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[12], new Integer[] {
                new Integer(messageType)
            });
        }
        byte tokenId[] = null;
        byte msgBytes[] = null;
        try
        {
            // If tokenBytes holds fewer than two bytes, arraycopy throws and the generic handler
            // reports FAILURE rather than DEFECTIVE_TOKEN.
            tokenId = new byte[2];
            System.arraycopy(tokenBytes, 0, tokenId, 0, tokenId.length);
            msgBytes = new byte[tokenBytes.length - tokenId.length];
            System.arraycopy(tokenBytes, tokenId.length, msgBytes, 0, msgBytes.length);
            if(Arrays.equals(tokenId, TOK_ID_AP_REQ))
            {
                APReq req = new APReq(msgBytes);
                // Passing 3 marks the result as a parsed token, which getContextFlags, getKrbCred
                // and getConfounder require.
                return new KrbApToken(3, req);
            }
            if(Arrays.equals(tokenId, TOK_ID_AP_REP))
            {
                APRep rep = new APRep(msgBytes);
                return new KrbApToken(3, rep);
            }
            if(Arrays.equals(tokenId, TOK_ID_KRB_ERROR))
            {
                KRBError err = new KRBError(msgBytes);
                return new KrbApToken(3, err);
            } else
            {
                // Unknown ids count as DEFECTIVE_TOKEN; the two bytes are printed in decimal and
                // joined, so an id of 4, 0 appears as "40".
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[14], new String[] {
                    Byte.toString(tokenId[0]) + Byte.toString(tokenId[1])
                });
                return null;
            }
        }
        catch(GSSException gssExc)
        {
            throw gssExc;
        }
        catch(KrbException krbExc)
        {
            I18NException.throwGSSException(GSSException.FAILURE, krbExc.returnCode(), messages[13], new String[] {
                krbExc.toString()
            });
        }
        catch(Exception exc)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[15], new String[] {
                exc.toString()
            });
        }
        return null;
    }

    int getState()
    {
        return state;
    }

    /**
     * Each getter returns its message only in the matching state and raises UNAVAILABLE with the
     * current state otherwise.
     */
    APRep getApRep()
        throws GSSException
    {
        if(state == STATE_AP_REP)
            return apRep;
        else
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[21], new Integer[] {
                new Integer(state)
            });
        return null;
    }

    APReq getApReq()
        throws GSSException
    {
        if(state == STATE_AP_REQ)
            return apReq;
        else
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[2], new Integer[] {
                new Integer(state)
            });
        return null;
    }

    KRBError getKrbError()
        throws GSSException
    {
        if(state == STATE_KRB_ERROR)
            return krbError;
        else
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[0], new Integer[] {
                new Integer(state)
            });
        return null;
    }

    /**
     * Always raises UNAVAILABLE, filling messages[23] with messages[22]; the byte[] return type
     * only satisfies the compiler.
     */
    byte[] throwUnsupported()
        throws GSSException
    {
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[23], new String[] {
            messages[22]
        });
        return null;
    }

    /**
     * Lays out the checksum bytes with intToBytesLE: the length 16 in four bytes, the
     * channel-binding digest or the empty digest, four bytes of context flags, and, when krbCred
     * is set, a two-byte option 1, a two-byte length and the KRBCred encoding; parseFields reads
     * the same order back.
     */
    private byte[] buildAuthChecksum()
        throws GSSException
    {
        try
        {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte bndDigest[] = null;
            byte confounderBytes[] = intToBytesLE(16);
            outStream.write(confounderBytes, 0, confounderBytes.length);
            if(channelBinding == null)
            {
                bndDigest = ChannelBindingDigest.emptyDigest();
            } else
            {
                // serialize is called before computeDigest on the same object, and that order is
                // kept here.
                channelBinding.serialize();
                bndDigest = channelBinding.computeDigest();
            }
            outStream.write(bndDigest, 0, bndDigest.length);
            byte flags[] = intToBytesLE(contextFlags);
            outStream.write(flags, 0, flags.length);
            if(krbCred != null)
            {
                // The option and length fields are two bytes each, matching the index += 2 steps
                // in parseFields.
                byte credDelegation[] = intToBytesLE(1, 2);
                outStream.write(credDelegation, 0, credDelegation.length);
                byte krbCredBytes[] = krbCred.asn1Encode();
                byte krbCredLen[] = intToBytesLE(krbCredBytes.length, 2);
                outStream.write(krbCredLen, 0, 2);
                outStream.write(krbCredBytes, 0, krbCredBytes.length);
            }
            return outStream.toByteArray();
        }
        catch(GSSException gssExc)
        {
            throw gssExc;
        }
        catch(KrbException krbExc)
        {
            I18NException.throwGSSException(GSSException.FAILURE, krbExc.returnCode(), messages[25], new String[] {
                krbExc.toString()
            });
        }
        catch(Exception exc)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[24], new String[] {
                exc.toString()
            });
        }
        return null;
    }

    /**
     * Fills confounder, contextFlags and, when present, krbCred from checksum bytes. Anything
     * shorter than 24 bytes is DEFECTIVE_TOKEN before any field is read.
     */
    void parseFields(byte fields[])
        throws GSSException
    {
        if(fields.length < 24)
        {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[11], new Integer[] {
                new Integer(fields.length), new Integer(24)
            });
        }
        try
        {
            int index = 0;
            int len = 0;
            byte temp[] = null;
            // The first four bytes must hold 16; that many bytes after them become confounder and
            // the next four become contextFlags, so exactly 24 bytes are consumed.
            len = bytesToIntLE(fields);
            index += 4;
            if(len != 16)
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[10] + len + messages[6] + 16);
            confounder = new byte[len];
            System.arraycopy(fields, index, confounder, 0, len);
            index += len;
            temp = new byte[4];
            System.arraycopy(fields, index, temp, 0, temp.length);
            contextFlags = bytesToIntLE(temp);
            index += temp.length;
            // Exactly 24 bytes means no delegation, and krbCred keeps whatever value it already
            // had.
            if(fields.length == 24)
                return;
            // With delegation at least 28 bytes are needed for the option and length fields; a
            // 26-byte input fails here.
            if(fields.length < 28)
            {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[7], new Integer[] {
                    new Integer(fields.length), new Integer(28)
                });
            }
            // skip the two-byte delegation option
            index += 2;
            temp = new byte[2];
            System.arraycopy(fields, index, temp, 0, temp.length);
            len = bytesToIntLE(temp, 2);
            index += 2;
            // The two-byte length must cover exactly the bytes after offset 28: for 128 bytes it
            // must be 100, and offsets 28 to 127 are decoded as the KRBCred.
            if(len != (fields.length - 24) - 4)
            {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[8], new Integer[] {
                    new Integer(len), new Integer((fields.length - 24) - 4)
                });
            }
            byte rawKrbCred[] = new byte[len];
            System.arraycopy(fields, index, rawKrbCred, 0, rawKrbCred.length);
            krbCred = new KRBCred(rawKrbCred);
        }
        catch(GSSException gssExc)
        {
            throw gssExc;
        }
        catch(KrbException krbExc)
        {
            I18NException.throwGSSException(GSSException.FAILURE, krbExc.returnCode(), messages[5], new String[] {
                krbExc.toString()
            });
        }
        catch(Exception exc)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[9], new String[] {
                exc.toString()
            });
        }
    }

    /**
     * Checks only the state, not messageType, and returns null unless encode assembled the AP-REQ
     * on this same object.
     */
    Authenticator getAuthenticator()
        throws GSSException
    {
        if(state != STATE_AP_REQ)
        {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[30], new Integer[] {
                new Integer(state)
            });
        }
        return authenticator;
    }

    /**
     * Requires a parsed token, messageType 3 in state AP_REQ; the value comes from parseFields, so
     * it is 0 until parseFields has run on this object.
     */
    int getContextFlags()
        throws GSSException
    {
        if(state != STATE_AP_REQ || messageType != 3)
        {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[20], new Integer[] {
                new Integer(state), new Integer(messageType)
            });
        }
        return contextFlags;
    }

    /**
     * Same precondition; null unless parseFields found delegation bytes.
     */
    KRBCred getKrbCred()
        throws GSSException
    {
        if(state != STATE_AP_REQ || messageType != 3)
        {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[4], new Integer[] {
                new Integer(state), new Integer(messageType)
            });
        }
        return krbCred;
    }

    /**
     * Same precondition; null until parseFields has run, and the array returned is the internal
     * one, not a copy.
     */
    byte[] getConfounder()
        throws GSSException
    {
        if(state != STATE_AP_REQ || messageType != 3)
        {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[27], new Integer[] {
                new Integer(state), new Integer(messageType)
            });
        }
        return confounder;
    }

    // Decodes one entry of the message table by XOR with a repeating five-value key
    private static String decode(String encoded)
    {
        char chars[] = encoded.toCharArray();
        int i = 0;
        while(i < chars.length)
        {
            int key;
            // The key is chosen by i modulo 5, so characters 2, 7 and 12 all use the same key
            // value.
            switch(i % 5)
            {
            case 0:
                key = 48;
                break;

            case 1:
                key = 2;
                break;

            case 2:
                key = 33;
                break;

            case 3:
                key = 65;
                break;

            default:
                key = 39;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        // intern returns the shared canonical instance of each decoded text.
        return (new String(chars)).intern();
    }

    /**
     * Builds messages once when the class loads; every index from 0 to 30 is referenced somewhere
     * in the class, and s has a fixed 31 slots, so encoded must not exceed 31 entries or the loop
     * overruns s.
     */
    static 
    {
        String encoded[] = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        String s[] = new String[31];
        for(int i = 0; i < encoded.length; i++)
        {
            s[i] = decode(encoded[i]);
        }
        messages = s;
    }

}
