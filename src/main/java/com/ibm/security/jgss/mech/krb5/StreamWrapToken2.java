/*
 * Supplies a wrap token whose received bytes are read from an InputStream instead of an in-memory
 * array. The constructor runs the WrapToken2 setup without a payload and keeps the stream.
 * createToken accepts only mode 2. It reads the mechanism token from the stream and passes it to
 * the inherited unwrapToken, which parses the token, verifies its MIC and returns a new mode-3
 * WrapToken2. Error texts come from a two-entry message table that is built once when the class is
 * initialised.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken2 extends WrapToken2 {

    // The InputStream from which data will be unwrapped
    private InputStream stream;

    // Message table, filled by the decoder below
    private static final String[] STRINGS;

    static {
        // The table is filled in two passes. The first pass takes the default case because
        // nextCase starts at -1, stores entry 0 and moves to index 1. The second pass (case 0)
        // stores entry 1, publishes the table as STRINGS and leaves the loop.
        String[] table = new String[2];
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
            // Input of exactly one character starts in the per-character step (state 0). Any other
            // input starts at the completion check.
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
                        // The key cycles through five fixed values by position modulo 5. For
                        // example, position 7 gives 7 % 5 = 2 and so key 49.
                        switch (position % 5) {
                            case 0:
                                key = 58;
                                break;
                            case 1:
                                key = 113;
                                break;
                            case 2:
                                key = 49;
                                break;
                            case 3:
                                key = 38;
                                break;
                            default:
                                key = 104;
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
                // Once position reaches limit, the buffer becomes an interned string and is stored
                // at the current index.
                if ((limit = limit) <= position) {
                    String decoded = new String(buffer).intern();
                    int cursor = limit;
                    switch (currentCase) {
                        case 0:
                            target[index] = decoded;
                            STRINGS = table;
                            break decode;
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
     * The superclass constructor must run first so that mode, key, sequence number and context are
     * set. No payload array is stored here; the payload comes later from the stream.
     */
    protected StreamWrapToken2(int mode,
                               InputStream stream,
                               MessageProp msgProp,
                               int seqNum,
                               boolean initiator,
                               EncryptionKey key,
                               ContextInfo contextInfo)
        throws GSSException {

        // note call to super's constructor first
        super(mode, msgProp, seqNum, initiator, key, contextInfo);

        // A null stream is reported as a FAILURE with STRINGS[1].
        if (stream != null) {
            this.stream = stream;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                STRINGS[1]);
        }

    }

    /**
     * Only a token built in mode 2 can create the unwrapped token. Any other mode is reported with
     * the mode number as the message argument.
     */
    @Override
    Krb5Token createToken()
        throws GSSException {

        // Verify state
        if (mode != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                STRINGS[0],
                new Integer[]{new Integer(mode)}
            );
        }

        // The stream is read here rather than in the constructor, so nothing is consumed from it
        // until createToken is called.
        return unwrapToken(extractMechToken(this.stream));
    }
}
