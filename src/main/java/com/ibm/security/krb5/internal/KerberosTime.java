package com.ibm.security.krb5.internal;

import java.time.Instant;

/**
 * A Kerberos time: milliseconds since the epoch, with the microseconds of its second.
 */
public class KerberosTime {

    private final long millis;
    private final int microSeconds;

    public KerberosTime(long millis) {
        this(millis, (int) Math.floorMod(millis, 1000L) * 1000);
    }

    private KerberosTime(long millis, int microSeconds) {
        this.millis = millis;
        this.microSeconds = microSeconds;
    }

    public static KerberosTime now() {
        Instant now = Instant.now();
        return new KerberosTime(now.toEpochMilli(), now.getNano() / 1000);
    }

    /** The time in milliseconds since the epoch. */
    public long getTime() {
        return millis;
    }

    /** The microseconds within the second. */
    public int getMicroSeconds() {
        return microSeconds;
    }

    public boolean equals(Object other) {
        return other instanceof KerberosTime && millis == ((KerberosTime) other).millis;
    }

    public int hashCode() {
        return Long.hashCode(millis);
    }

    public String toString() {
        return Instant.ofEpochMilli(millis).toString();
    }
}
