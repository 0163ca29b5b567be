package com.ibm.security.krb5;

/**
 * A Kerberos checksum: its type and its bytes.
 */
public class Checksum {

    private final byte[] checksum;
    private final int type;

    public Checksum(byte[] checksum, int type) {
        this.checksum = checksum.clone();
        this.type = type;
    }

    public byte[] getBytes() {
        return checksum.clone();
    }

    public int getType() {
        return type;
    }
}
