/*
 * Reads binary fields from a buffered byte stream: fixed 2- and 4-byte big-endian integers,
 * integers of any given width, and strings or byte arrays preceded by a 4-byte length. readString
 * calls readLengthPrefixedBytes, which calls readInt, and every read consumes bytes in turn, so
 * callers must read fields in the order they appear in the data. A static initializer fills a
 * table of message fragments for exception and debug text, then picks one charset that every
 * instance uses to turn bytes into strings.
 */
package com.ibm.security.krb5.internal.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.Krb5Debug;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class KrbInputStream extends BufferedInputStream {

    /**
     * Holds 1283 until readAndStoreShort overwrites it with a value read from the stream.
     */
    protected int version = 1283;

    public KrbInputStream(InputStream inputStream) {
        super(inputStream);
    }

    /**
     * Packs exactly i bytes into an int, most significant byte first, because bigEndian starts
     * true and nothing here changes it; for example, i = 3 with bytes 01 02 03 gives 0x010203 =
     * 66051, and i = 0 reads nothing and returns 0.
     */
    public int readIntOfLength(int i) throws IOException {
        byte[] buf = new byte[i];
        // readNBytes stops early only at end of stream, so a short count means the data ran out.
        if(readNBytes(buf, 0, i) != i)
            throw new EOFException();
        int value = 0;
        for(int index = 0; index < i; index++)
            if(bigEndian)
                value |= (buf[index] & 255) << (i - index - 1) * 8;
            else
                value |= (buf[index] & 255) << index * 8;

        return value;
    }

    public int readShort() throws IOException {
        // readShort and readInt are the overridable entry points; readLengthPrefixedBytes goes
        // through readInt, so an override also changes how length prefixes are read.
        return readShortFixed();
    }

    public int readInt() throws IOException {
        return readIntFixed();
    }

    /**
     * Returns the 2-byte value and also keeps it in version for later use.
     */
    public int readAndStoreShort() throws IOException {
        version = readShortFixed();
        return version;
    }

    protected int readIntFixed() throws IOException {
        byte[] buf = new byte[4];
        if(readNBytes(buf, 0, 4) != 4)
            throw new EOFException();
        // For example, bytes 00 00 01 02 give 258, and FF FF FF FF gives -1.
        return buf[3] & 255 | (buf[2] & 255) << 8 | (buf[1] & 255) << 16 | (buf[0] & 255) << 24;
    }

    protected int readShortFixed() throws IOException {
        byte[] buf = new byte[2];
        if(readNBytes(buf, 0, 2) != 2)
            throw new EOFException();
        // The result is unsigned, from 0 to 65535; for example, bytes FF FE give 65534.
        return buf[1] & 255 | (buf[0] & 255) << 8;
    }

    protected String readString() throws IOException {
        // A zero length comes back as null, so an empty string and a missing one both return null
        // here.
        byte[] bufArray = readLengthPrefixedBytes();
        if(bufArray != null) {
            String s = new String(bufArray, charset);
            if(Krb5Debug.on(9)) {
                // At debug level 9 this logs the thread name and the decoded text.
                Krb5Debug d = new Krb5Debug(strings[8] + Thread.currentThread().getName() + strings[10]);
                d.out(9, strings[9] + s);
            }
            return s;
        } else {
            return null;
        }
    }

    protected byte[] readLengthPrefixedBytes() throws IOException {
        // The length must be between zero and available(), so a length beyond what the stream
        // reports as ready fails at once instead of blocking.
        int len = readInt();
        if(len < 0)
            throw new IOException(strings[5] + len);
        if(len > available())
            throw new IOException(strings[2] + len);
        if(len > 0) {
            byte[] bufArray = new byte[len];
            // A read that returns fewer than len bytes fails, and the message gives both the
            // expected and the actual count.
            int ret = read(bufArray, 0, len);
            if(ret != len)
                throw new IOException(strings[3] + len + strings[0] + ret + strings[4]);
            if(Krb5Debug.on(9)) {
                Krb5Debug d = new Krb5Debug(strings[7] + Thread.currentThread().getName() + strings[1]);
                // At debug level 9 this logs a hex dump of the bytes just read.
                d.out(9, strings[6] + (new HexDumpEncoder()).encodeBuffer(bufArray));
            }
            return bufArray;
        } else {
            return null;
        }
    }

    private boolean bigEndian = true;
    /**
     * Set once by the static initializer and shared by every instance.
     */
    private static Charset charset;
    /**
     * Eleven fragments, used by index in the exception and debug messages above.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[11];
        int index = 0;
        String encoded = "";
        // The loop runs the state machine once: the default case stores entry 0, each case k
        // stores entry k + 1, and case 9 stores entry 10, publishes the array, then chooses the
        // charset and leaves through break init.
        int state = -1;
        init:
        while(true) {
            String value = decodeString(toChars(encoded));
            switch(state) {
                case 0:
                    decoded[index] = value;
                    index = 2;
                    encoded = "";
                    state = 1;
                    continue;

                case 1:
                    decoded[index] = value;
                    index = 3;
                    encoded = "";
                    state = 2;
                    continue;

                case 2:
                    decoded[index] = value;
                    index = 4;
                    encoded = "";
                    state = 3;
                    continue;

                case 3:
                    decoded[index] = value;
                    index = 5;
                    encoded = "";
                    state = 4;
                    continue;

                case 4:
                    decoded[index] = value;
                    index = 6;
                    encoded = "";
                    state = 5;
                    continue;

                case 5:
                    decoded[index] = value;
                    index = 7;
                    encoded = "";
                    state = 6;
                    continue;

                case 6:
                    decoded[index] = value;
                    index = 8;
                    encoded = "";
                    state = 7;
                    continue;

                case 7:
                    decoded[index] = value;
                    index = 9;
                    encoded = "";
                    state = 8;
                    continue;

                case 8:
                    decoded[index] = value;
                    index = 10;
                    encoded = "";
                    state = 9;
                    continue;

                case 9: {
                    decoded[index] = value;
                    // The table is assigned before the charset is chosen, so a failure in
                    // Charset.forName below still fails class initialization as a whole.
                    strings = decoded;
                    // pick the charset for string conversion
                    String charsetEncoded = "";
                    // At -1 the charset name comes from a system property match (state 0), from
                    // PlatformCheck.isNativePlatform (state 1), or from the fallback (state 2).
                    int charsetState = -1;
                    while(true) {
                        String name = decodeString(toChars(charsetEncoded));
                        switch(charsetState) {
                            case 0: {
                                String property = System.getProperty(name);
                                String choice;
                                int choiceState;
                                // This second check compares the property ignoring case and picks
                                // one of three charset names.
                                if(property != null && property.equalsIgnoreCase("")) {
                                    choice = "";
                                    choiceState = -1;
                                }
                                else if(PlatformCheck.isNativePlatform()) {
                                    choice = "";
                                    choiceState = 0;
                                }
                                else {
                                    choice = "";
                                    choiceState = 1;
                                }
                                String charsetName = decodeString(toChars(choice));
                                switch(choiceState) {
                                    case 0:
                                        charset = Charset.forName(charsetName);
                                        break;

                                    case 1:
                                        charset = Charset.forName(charsetName);
                                        break;

                                    default:
                                        charset = Charset.forName(charsetName);
                                        break;
                                }
                                break;
                            }

                            case 1:
                                // An empty name falls back to the JVM default charset; any other
                                // name goes to Charset.forName, which throws if that charset is
                                // unknown.
                                charset = name.isEmpty() ? Charset.defaultCharset() : Charset.forName(name);
                                break;

                            case 2:
                                charset = name.isEmpty() ? Charset.defaultCharset() : Charset.forName(name);
                                break;

                            default:
                                if(!name.isEmpty() && System.getProperty(name).equals(decodeString(toChars("")))) {
                                    charsetEncoded = "";
                                    charsetState = 0;
                                    continue;
                                }
                                if(PlatformCheck.isNativePlatform()) {
                                    charsetEncoded = "";
                                    charsetState = 1;
                                    continue;
                                }
                                charsetEncoded = "";
                                charsetState = 2;
                                continue;
                        }
                        // Every case except the default breaks out of the switch and reaches here,
                        // ending both loops.
                        break init;
                    }
                }

                default:
                    decoded[index] = value;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
        }
    }

    // First step of decoding the obfuscated string constants
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            // The body runs once: any length other than one returns the array unchanged, and a
            // one-char array leaves the loop and is XORed with 0x2e.
            if(length != 1)
                return chars;
        } while(length == 0);
        chars[0] ^= 0x2e;
        return chars;
    }

    // Second step: XOR each char with a repeating five-value key
    private static String decodeString(char[] chars) {
        // The array is changed in place, and the result is interned, so equal results share one
        // String instance; for example, index 7 uses the key for 7 % 5 = 2, which is 50.
        int i = 0;
        while(i < chars.length) {
            int key;
            switch(i % 5) {
                case 0:
                    key = 24;
                    break;

                case 1:
                    key = 3;
                    break;

                case 2:
                    key = 50;
                    break;

                case 3:
                    key = 98;
                    break;

                default:
                    key = 46;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
