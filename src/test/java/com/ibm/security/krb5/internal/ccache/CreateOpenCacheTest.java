/*
 * Creates, reopens and rewrites file credential caches in every format version from 0x0501 to
 * 0x0504, and checks each against the system klist where it is present. A cache written by kinit
 * is copied from a test resource into a temporary directory so it can be saved back. Missing,
 * foreign, truncated or unknown-version caches must open as null. The helpers name, cred, TGS and
 * kinitCache are shared with the other cache tests in this package.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J2: create and open a cache in the credentials-cache file format. */
class CreateOpenCacheTest {

    /**
     * The ticket-granting service name that getTgt is expected to find.
     */
    static final String TGS = "krbtgt/TEST.REALM@TEST.REALM";

    @TempDir
    Path dir;

    /**
     * Names with a '/' get the service-instance name type (2) and others get the principal type,
     * which the version test reads back.
     */
    static PrincipalName name(String name) throws Exception {
        return new PrincipalName(name, name.contains("/") ? PrincipalName.KRB_NT_SRV_INST : PrincipalName.KRB_NT_PRINCIPAL);
    }

    /**
     * All times start at 1700000000000 ms, and the end time is taken in seconds and scaled to ms.
     * The three-byte ticket begins with 0x61, the DER application-1 tag of a Kerberos Ticket.
     */
    static Credential cred(String server, long endSeconds, int flags) throws Exception {
        KerberosTime start = new KerberosTime(1700000000000L);
        return new Credential(name("alice@TEST.REALM"), name(server), new EncryptionKey(new byte[] {1, 2, 3, 4}, 17, null),
                start, start, new KerberosTime(endSeconds * 1000), start, flags, new byte[] {0x61, 1, 0});
    }

    /** A copy of the cache Debian's kinit wrote for alice@TEST.REALM: a TGT, a host ticket and a config entry. */
    static File kinitCache(Path dir) throws IOException {
        // Copying the resource lets save() write to a file without touching the resource.
        File f = dir.resolve("kinit.cc").toFile();
        try (InputStream in = CreateOpenCacheTest.class.getResourceAsStream("kinit.cc")) {
            Files.copy(in, f.toPath());
        }
        return f;
    }

    /** Checks that klist -c lists the cache with these names; skipped where klist is absent. */
    static void assertKlistLists(File f, String... names) throws Exception {
        Process p;
        try {
            // Merging stderr into stdout means one read drains both streams, so klist cannot block
            // on a full pipe.
            p = new ProcessBuilder("klist", "-c", f.getPath()).redirectErrorStream(true).start();
        } catch (IOException e) {
            // assumeTrue(false) aborts the test as skipped; the return after it only lets the
            // compiler see p as assigned.
            assumeTrue(false, "klist is not on the PATH");
            return;
        }
        String out = new String(p.getInputStream().readAllBytes());
        // klist's output is the failure message, so a non-zero exit shows why.
        assertEquals(0, p.waitFor(), out);
        for (String n : names) {
            assertTrue(out.contains(n), out);
        }
    }

    @Test
    void createdCacheOpensAndKlistListsIt() throws Exception {
        String path = dir.resolve("cc").toString();
        CredentialsCache made = CredentialsCache.createAt(name("alice@TEST.REALM"), path);
        made.addCredential(cred(TGS, 2000000000L, 0));
        made.save();
        CredentialsCache read = CredentialsCache.fromName(path);
        assertEquals("alice@TEST.REALM", read.getPrincipal().toString());
        assertEquals(TGS, read.getCredentials()[0].server.toString());
        assertKlistLists(new File(path), "Default principal: alice@TEST.REALM", TGS);
    }

    @Test
    void kinitCacheOpensWithAllItsCredentialsAndSavesBack() throws Exception {
        File f = kinitCache(dir);
        CredentialsCache cache = FileCredentialsCache.open(null, f.getPath());
        // The kinit cache is format 0x0504, and its header's first tag is type 1.
        assertEquals(0x0504, cache.version);
        assertEquals(1, cache.header.tags[0]);
        // Three entries, so the config entry counts as a credential; the host ticket is at index
        // 2.
        assertEquals(3, cache.getCredentials().length);
        assertEquals(TGS, cache.getTgt().server.toString());
        assertEquals("host/server.test@TEST.REALM", cache.getCredentials()[2].server.toString());
        cache.save();
        // Reading with the owning principal after the save must still give all three entries.
        assertEquals(3, CredentialsCache.fromPrincipalAndName(name("alice@TEST.REALM"), f.getPath()).getCredentials().length);
        assertKlistLists(f, "Default principal: alice@TEST.REALM", TGS, "host/server.test@TEST.REALM");
    }

    /** 0x0501 and 0x0502 in the machine's byte order, 0x0501 without name types, 0x0503 with the key type twice. */
    @Test
    void everyFormatVersionRoundTripsAndKlistListsIt() throws Exception {
        // Each version is written to its own file, and klist checks them all after this loop.
        for (int version = 0x0501; version <= 0x0504; version++) {
            String path = dir.resolve("v" + version).toString();
            CredentialsCache cache = CredentialsCache.createAt(name("alice@TEST.REALM"), path);
            cache.version = version;
            Credential c = cred(TGS, 2000000000L, 0x40000000);
            // Address type 2 is an IPv4 address, so the entry carries one 4-byte loopback address.
            c.addressTypes = new int[] {2};
            c.addresses = new byte[][] {{127, 0, 0, 1}};
            c.secondTicket = new byte[] {0x61, 0};
            cache.addCredential(c);
            cache.save();
            Credential back = CredentialsCache.fromName(path).getCredentials()[0];
            // Version 0x0501 stores no name types, so the name reads back as 0, while later
            // versions keep 2.
            assertEquals(version == 0x0501 ? 0 : 2, back.server.getNameType());
            // The end time of 2000000000 seconds must come back as 2000000000000 ms.
            assertEquals(2000000000000L, back.endTime.getTime());
            assertEquals(17, back.key.getKeyType());
            assertArrayEquals(c.key.getBytes(), back.key.getBytes());
            assertArrayEquals(c.addresses[0], back.addresses[0]);
            assertArrayEquals(c.secondTicket, back.secondTicket);
            assertEquals(0x40000000, back.flags);
        }
        for (int version = 0x0501; version <= 0x0504; version++) {
            assertKlistLists(dir.resolve("v" + version).toFile(), TGS);
        }
    }

    @Test
    void missingForeignUnknownOrTruncatedCachesGiveNull() throws Exception {
        File f = kinitCache(dir);
        // The file belongs to alice, so asking for bob gives null rather than a cache.
        assertNull(CredentialsCache.fromPrincipalAndName(name("bob@TEST.REALM"), f.getPath()));
        assertNull(CredentialsCache.fromName(dir.resolve("none").toString()));
        // A parent directory that does not exist makes createAt give null.
        assertNull(CredentialsCache.createAt(name("alice@TEST.REALM"), dir.resolve("no/such/dir/cc").toString()));
        byte[] bytes = Files.readAllBytes(f.toPath());
        // 1000 bytes cuts the kinit file short.
        Files.write(f.toPath(), Arrays.copyOf(bytes, 1000));
        assertNull(CredentialsCache.fromName(f.getPath()));
        // bytes still holds the whole file; this changes the version to 0x0505, which no reader
        // knows.
        bytes[1] = 5;
        Files.write(f.toPath(), bytes);
        assertNull(CredentialsCache.fromName(f.getPath()));
    }
}
