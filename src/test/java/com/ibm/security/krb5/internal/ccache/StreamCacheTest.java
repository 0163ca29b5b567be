/*
 * Reads the kinit cache resource from an input stream rather than a file, with or without an
 * expected principal. A principal that differs from the cache's gives an IOException, and so does
 * saving, since the cache has no file behind it.
 */
package com.ibm.security.krb5.internal.ccache;

import static com.ibm.security.krb5.internal.ccache.CreateOpenCacheTest.TGS;
import static com.ibm.security.krb5.internal.ccache.CreateOpenCacheTest.name;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/** J4: a cache read from a stream. */
class StreamCacheTest {

    /**
     * Returns a fresh stream on each call, since reading a cache uses up its stream.
     */
    private static InputStream kinitCache() {
        return StreamCacheTest.class.getResourceAsStream("kinit.cc");
    }

    @Test
    void kinitCacheReadsFromAStream() throws Exception {
        // A null principal accepts whatever principal the cache holds.
        CredentialsCache cache = CredentialsCache.fromStream(null, kinitCache());
        assertEquals("alice@TEST.REALM", cache.getPrincipal().toString());
        assertEquals(3, cache.getCredentials().length);
        assertEquals(TGS, cache.getTgt().server.toString());
        // The TGT end time is in milliseconds since the epoch.
        assertEquals(1797531946000L, cache.getTgt().endTime.getTime());
        assertEquals(TGS, CredentialsCache.fromStream(name("alice@TEST.REALM"), kinitCache()).getTgt().server.toString());
    }

    @Test
    void anotherPrincipalOrASaveFails() throws Exception {
        assertThrows(IOException.class, () -> CredentialsCache.fromStream(name("bob@TEST.REALM"), kinitCache()));
        // A stream-read cache has no file to write to, so save fails.
        assertThrows(IOException.class, () -> CredentialsCache.fromStream(null, kinitCache()).save());
    }
}
