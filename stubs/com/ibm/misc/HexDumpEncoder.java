/*
 * Stand-in for the maker's runtime class com.ibm.misc.HexDumpEncoder, which no
 * package registry serves: a plain hex dump of bytes for debug output.
 */
package com.ibm.misc;

public class HexDumpEncoder {

    public String encode(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; data != null && i < data.length; i++) {
            if (i % 16 == 0) {
                if (i > 0) {
                    sb.append('\n');
                }
                sb.append(String.format("%04x: ", i));
            }
            sb.append(String.format("%02x ", data[i] & 0xFF));
        }
        return sb.toString();
    }

    public String encodeBuffer(byte[] data) {
        return encode(data) + "\n";
    }
}
