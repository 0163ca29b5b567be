/*
 * Checks that the default cache sits at user.home/user.name and that it is created, found by
 * principal and destroyed there. Both tests skip when KRB5CCNAME gives a file path, since that
 * would override the derived name. The tests change the user.home and user.name system properties,
 * so the values saved when the instance is built are put back after each test.
 */
package com.ibm.security.krb5.internal.ccache;

import static com.ibm.security.krb5.internal.ccache.CreateOpenCacheTest.name;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J5: the default cache path and destroy. Runs where KRB5CCNAME names no file path. */
class DefaultCacheTest {

    /**
     * Read when the test instance is built, before any test changes them.
     */
    private final String home = System.getProperty("user.home");
    private final String user = System.getProperty("user.name");

    @TempDir
    Path dir;

    @AfterEach
    void restore() {
        System.setProperty("user.home", home);
        System.setProperty("user.name", user);
    }

    @Test
    void defaultCacheIsCreatedOpenedAndDestroyed() throws Exception {
        // Skips the test when the environment already names a file cache.
        assumeTrue(FileCredentialsCache.canonicalPath(System.getenv("KRB5CCNAME")) == null);
        System.setProperty("user.home", dir.toString());
        String path = dir + File.separator + user;
        assertEquals(path, FileCredentialsCache.getDefaultCacheName());
        // createDefault must write to the same path getDefaultCacheName just gave.
        CredentialsCache made = CredentialsCache.createDefault(name("alice@TEST.REALM"));
        assertEquals(path, CredentialsCache.getDefaultPath());
        assertEquals("alice@TEST.REALM", CredentialsCache.getDefault().getPrincipal().toString());
        assertEquals("alice@TEST.REALM", CredentialsCache.fromPrincipal(name("alice@TEST.REALM")).getPrincipal().toString());
        // The default cache holds alice, so a lookup for bob gives null.
        assertNull(CredentialsCache.fromPrincipal(name("bob@TEST.REALM")));
        made.destroy();
        assertFalse(new File(path).exists());
        // Once the file is deleted, opening the default cache gives null.
        assertNull(FileCredentialsCache.openDefault());
    }

    @Test
    void withoutAHomeOrAUserTheNameComesFromWhatIsLeft() {
        assumeTrue(FileCredentialsCache.canonicalPath(System.getenv("KRB5CCNAME")) == null);
        System.clearProperty("user.home");
        // Without user.home the directory falls back to user.dir.
        assertEquals(System.getProperty("user.dir") + File.separator + user, FileCredentialsCache.getDefaultCacheName());
        System.setProperty("user.home", dir.toString());
        System.clearProperty("user.name");
        // Without user.name the path ends at the separator.
        assertEquals(dir + File.separator, FileCredentialsCache.getDefaultCacheName());
    }
}
