/*
 * Stores credentials, then looks them up by server, by client principal and by requested ticket
 * flags, both in a live cache and after reopening it from its file. A credential for a server
 * already in the cache replaces the older one only when its end time is later. Each cache saves to
 * and destroys only its own path.
 */
package com.ibm.security.krb5.internal.ccache;

import static com.ibm.security.krb5.internal.ccache.CreateOpenCacheTest.TGS;
import static com.ibm.security.krb5.internal.ccache.CreateOpenCacheTest.cred;
import static com.ibm.security.krb5.internal.ccache.CreateOpenCacheTest.name;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J3: store credentials and look them up in a reopened cache. */
class StoreLookupTest {

    /**
     * Ticket flag bits as held in a credential's flags word, used both on credentials and as
     * LoginOptions.
     */
    static final int FORWARDABLE = 0x40000000;
    static final int RENEWABLE = 0x00800000;

    @TempDir
    Path dir;

    @Test
    void savedCredentialsComeBackFromAReopenedCache() throws Exception {
        String path = dir.resolve("cc").toString();
        PrincipalName alice = name("alice@TEST.REALM");
        CredentialsCache cache = CredentialsCache.createAt(alice, path);
        cache.addCredential(cred(TGS, 2000000000L, FORWARDABLE));
        cache.addCredential(cred("host/server.test@TEST.REALM", 2000000000L, RENEWABLE));
        cache.save();

        // Reopening with the owning principal reads the saved file back.
        CredentialsCache back = CredentialsCache.fromPrincipalAndName(alice, path);
        assertEquals(alice, back.getPrincipal());
        assertEquals(2, back.getCredentials().length);
        assertEquals(TGS, back.getTgt().server.toString());
        assertArrayEquals(new byte[] {0x61, 1, 0}, back.getTgt().ticket);
        // Both lookups for alice give the first stored credential itself, not a copy, so
        // assertSame holds.
        assertSame(back.getCredentials()[0], back.getCredentialsFor(alice));
        assertSame(back.getCredentials()[0], back.getCredentialsWithOptions(null, alice));
        assertEquals("host/server.test@TEST.REALM",
                back.getCredentialsWithOptions(new LoginOptions(RENEWABLE), alice).server.toString());
    }

    @Test
    void eachCacheSavesToAndDestroysItsOwnFile() throws Exception {
        PrincipalName alice = name("alice@TEST.REALM");
        Path first = dir.resolve("first"), second = dir.resolve("second");
        CredentialsCache cache = CredentialsCache.createAt(alice, first.toString());
        // The second cache is created but never saved, so it opens with no credentials (null) yet
        // its file exists.
        CredentialsCache.createAt(alice, second.toString());
        cache.addCredential(cred(TGS, 2000000000L, 0));
        cache.save();
        assertEquals(1, CredentialsCache.fromName(first.toString()).getCredentials().length);
        assertNull(CredentialsCache.fromName(second.toString()).getCredentials());
        cache.destroy();
        // destroy removes the first file and leaves the second in place.
        assertTrue(Files.notExists(first) && Files.exists(second));
    }

    @Test
    void lookupsWithoutAMatchGiveNull() throws Exception {
        PrincipalName alice = name("alice@TEST.REALM");
        CredentialsCache cache = CredentialsCache.createAt(alice, dir.resolve("cc").toString());
        assertNull(cache.getTgt());
        assertNull(cache.getCredentialsFor(alice));
        cache.addCredential(cred("host/server.test@TEST.REALM", 2000000000L, FORWARDABLE));
        assertNull(cache.getTgt());
        assertNull(cache.getCredentialsFor(name("bob@TEST.REALM")));
        // The only credential has FORWARDABLE but not RENEWABLE, so a request for both finds none.
        assertNull(cache.getCredentialsWithOptions(new LoginOptions(FORWARDABLE | RENEWABLE), alice));
    }

    @Test
    void aNewerCredentialForTheSameServerReplacesTheOlder() throws Exception {
        CredentialsCache cache = CredentialsCache.createAt(name("alice@TEST.REALM"), dir.resolve("cc").toString());
        Credential older = cred(TGS, 1900000000L, 0);
        Credential newer = cred(TGS, 2000000000L, 0);
        cache.addCredential(newer);
        // The older credential has the same server and an earlier end time (1900000000 <
        // 2000000000 s), so it is dropped and newer stays.
        cache.addCredential(older);
        assertArrayEquals(new Credential[] {newer}, cache.getCredentials());
        cache.addCredential(cred("host/server.test@TEST.REALM", 1900000000L, 0));
        Credential newest = cred(TGS, 2100000000L, 0);
        // A different server adds a second entry; a TGS credential ending at 2100000000 s then
        // replaces newer, so there are still two.
        cache.addCredential(newest);
        assertEquals(2, cache.getCredentials().length);
        assertSame(newest, cache.getTgt());
    }
}
