/*
 * Builds and reads the framed initial context token: a tag byte, a DER length, the mechanism OID
 * and the mechanism's own bytes. The first constructor takes a ready OID and inner token for
 * asn1Encode to frame. The byte-array constructor delegates to the stream constructor, which
 * checks the tag, calls readLength, reads exactly that many body bytes and splits them into the
 * OID and the rest. Every parse failure, an IOException included, is raised as a DEFECTIVE_TOKEN
 * GSSException.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The framing of an initial context token, RFC 2743 section 3.1: the tag 0x60,
 * a DER length, the mechanism OID, then the mechanism's own token.
 */
public class TokenHeader {

    private static final int TOKEN_TAG = 0x60;

    private final Oid mechanism;
    private final byte[] mechToken;

    public TokenHeader(Oid mechanism, byte[] mechToken) {
        this.mechanism = mechanism;
        this.mechToken = mechToken;
    }

    public TokenHeader(byte[] token, boolean mechTokenIncluded) throws GSSException {
        this(new ByteArrayInputStream(token), mechTokenIncluded);
    }

    /**
     * Reads one framed token from the stream, and nothing past it.
     */
    public TokenHeader(InputStream in, boolean mechTokenIncluded) throws GSSException {
        // The results are kept in locals so the final fields are assigned once, after the try;
        // throwGSSException always throws, so a failed parse never gets that far.
        Oid mech = null;
        byte[] inner = null;
        try {
            if (in.read() != TOKEN_TAG) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Bad token tag");
            }
            int length = readLength(in);
            // readNBytes returns fewer bytes than asked only when the stream ends, so a shorter
            // body means a truncated token.
            byte[] body = in.readNBytes(length);
            if (body.length != length) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Token too short");
            }
            ByteArrayInputStream bodyIn = new ByteArrayInputStream(body);
            mech = new Oid(bodyIn);
            // The OID is read from the start of the body and whatever follows it is the mechanism
            // token; when mechTokenIncluded is false those bytes are dropped and an empty array is
            // kept.
            inner = mechTokenIncluded ? bodyIn.readAllBytes() : new byte[0];
        } catch (IOException e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
        mechanism = mech;
        mechToken = inner;
    }

    private static int readLength(InputStream in) throws IOException, GSSException {
        // A first byte below 0x80 is the length itself; read() returns -1 at end of stream, which
        // also falls in that branch and is caught by the nested check.
        int first = in.read();
        if (first < 0x80) {
            if (first < 0) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Token too short");
            }
            return first;
        }
        // In the long form the low seven bits count the big-endian length bytes that follow, from
        // 1 to 4. For example, 0x82 0x01 0x2C gives a count of 2 and a length of 0x012C = 300.
        int count = first & 0x7F;
        if (count == 0 || count > 4) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Bad token length");
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            int b = in.read();
            if (b < 0) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Token too short");
            }
            length = (length << 8) | b;
        }
        // Four bytes with the top bit set overflow into a negative int, which is rejected here.
        if (length < 0) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Bad token length");
        }
        return length;
    }

    public byte[] asn1Encode() throws GSSException {
        byte[] oid = mechanism.getDER();
        int length = oid.length + mechToken.length;
        // The capacity allows for the tag and up to five length bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(length + 6);
        out.write(TOKEN_TAG);
        if (length < 0x80) {
            out.write(length);
        } else {
            // The smallest byte count that holds the length: 300 is above 0xFF but not above
            // 0xFFFF, so the count is 2 and the bytes written are 0x82, 0x01, 0x2C. write(int)
            // keeps only the low eight bits, so each shift picks out one byte, from the high byte
            // down.
            int count = (length > 0xFFFFFF) ? 4 : (length > 0xFFFF) ? 3 : (length > 0xFF) ? 2 : 1;
            out.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                out.write(length >>> (8 * i));
            }
        }
        out.write(oid, 0, oid.length);
        out.write(mechToken, 0, mechToken.length);
        return out.toByteArray();
    }

    public Oid getMechanism() {
        return mechanism;
    }

    public byte[] getMechToken() {
        return mechToken;
    }
}
