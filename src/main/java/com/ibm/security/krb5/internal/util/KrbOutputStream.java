/*
 * Writes the big-endian fields that KrbInputStream reads: 4- and 2-byte integers, single bytes,
 * and strings written as a 4-byte byte count followed by the bytes. writeInt and writeShort go
 * through the fixed-width helpers, and writeString writes its length through writeInt, so an
 * override of writeInt also changes string prefixes. A static initializer picks one charset for
 * every instance, the same way the reader does. Because of BufferedOutputStream, bytes reach the
 * underlying stream only when the buffer fills or on flush or close.
 */
package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class KrbOutputStream extends BufferedOutputStream {

    protected int version = 1283;

    public KrbOutputStream(OutputStream outputStream) {
        super(outputStream);
    }

    public KrbOutputStream(OutputStream outputStream, int version) {
        super(outputStream);
        // Replaces the default of 1283 with the version the caller supplies.
        this.version = version;
    }

    public void writeInt(int i) throws IOException {
        writeIntFixed(i);
    }

    public void writeShort(int x) throws IOException {
        writeShortFixed(x);
    }

    public void writeByte(int i) throws IOException {
        // Only the low 8 bits are written; for example, 300 is written as 44.
        write(i & 255);
    }

    protected void writeIntFixed(int i) throws IOException {
        byte[] buf = new byte[4];
        // Unsigned shifts write the most significant byte first; for example, 258 becomes 00 00 01
        // 02, and -1 becomes FF FF FF FF.
        buf[0] = (byte)(i >>> 24 & 255);
        buf[1] = (byte)(i >>> 16 & 255);
        buf[2] = (byte)(i >>> 8 & 255);
        buf[3] = (byte)(i & 255);
        write(buf, 0, 4);
    }

    protected void writeShortFixed(int x) throws IOException {
        byte[] buf = new byte[2];
        // Only the low 16 bits are kept; for example, 70000 (0x11170) is written as 11 70, which
        // reads back as 4464.
        buf[0] = (byte)((x & 65280) >>> 8 & 255);
        buf[1] = (byte)(x & 255);
        write(buf, 0, 2);
    }

    protected void writeString(String s) throws IOException {
        // A null string writes nothing at all, not even a length prefix.
        if(s == null)
            return;
        byte[] encodedString = s.getBytes(charset);
        // An empty string writes only a zero length, and KrbInputStream.readString reads that back
        // as null.
        writeInt(encodedString.length);
        if(encodedString.length > 0)
            write(encodedString);
    }

    private static Charset charset;

    static {
        // pick the charset for string conversion
        String encoded = "";
        // State -1 picks the next step: a system property match leads to state 0,
        // PlatformCheck.isNativePlatform to state 1, and anything else to state 2; each of these
        // assigns charset and then leaves the loop.
        int state = -1;
        while(true) {
            String name = decodeString(toChars(encoded));
            switch(state) {
                case 0: {
                    String property = System.getProperty(name);
                    String choice;
                    int choiceState;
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
                    // An empty name falls back to the JVM default charset; any other name goes to
                    // Charset.forName, which throws if that charset is unknown and so fails class
                    // initialization.
                    charset = name.isEmpty() ? Charset.defaultCharset() : Charset.forName(name);
                    break;

                case 2:
                    charset = name.isEmpty() ? Charset.defaultCharset() : Charset.forName(name);
                    break;

                default:
                    if(!name.isEmpty() && System.getProperty(name).equals(decodeString(toChars("")))) {
                        encoded = "";
                        state = 0;
                        continue;
                    }
                    if(PlatformCheck.isNativePlatform()) {
                        encoded = "";
                        state = 1;
                        continue;
                    }
                    encoded = "";
                    state = 2;
                    continue;
            }
            break;
        }
    }

    // First step of decoding the obfuscated string constants
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            // The body runs once: only a one-char array gets past this check, and its char is
            // XORed with 0x1e.
            if(length != 1)
                return chars;
        } while(length == 0);
        chars[0] ^= 0x1e;
        return chars;
    }

    // Second step: XOR each char with a repeating five-value key
    private static String decodeString(char[] chars) {
        // The array is changed in place, and the result is interned; the keys differ from the
        // reader's, so the two classes cannot share this helper.
        int i = 0;
        while(i < chars.length) {
            int key;
            switch(i % 5) {
                case 0:
                    key = 3;
                    break;

                case 1:
                    key = 53;
                    break;

                case 2:
                    key = 116;
                    break;

                case 3:
                    key = 38;
                    break;

                default:
                    key = 30;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
