package com.ibm.security.krb5.internal.ccache;

import static com.ibm.security.krb5.internal.ccache.CreateOpenCacheTest.kinitCache;
import static com.ibm.security.krb5.internal.ccache.CreateOpenCacheTest.name;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Caches that cannot be opened give null. */
class CacheFaultTest {

    @TempDir
    Path dir;

    @Test
    void missingForeignUnknownOrTruncatedCachesGiveNull() throws Exception {
        File f = kinitCache(dir);
        assertNull(CredentialsCache.fromPrincipalAndName(name("bob@TEST.REALM"), f.getPath()));
        assertNull(CredentialsCache.fromName(dir.resolve("none").toString()));
        assertNull(CredentialsCache.createAt(name("alice@TEST.REALM"), dir.resolve("no/such/dir/cc").toString()));
        byte[] bytes = Files.readAllBytes(f.toPath());
        Files.write(f.toPath(), Arrays.copyOf(bytes, 1000));
        assertNull(CredentialsCache.fromName(f.getPath()));
        bytes[1] = 5;
        Files.write(f.toPath(), bytes);
        assertNull(CredentialsCache.fromName(f.getPath()));
    }
}
