/*
 * Reads the whole configuration file at once and keeps only the default_realm of [libdefaults]. A
 * read failure becomes a KrbException. A missing realm is not reported until getDefaultRealm is
 * called.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The [libdefaults] of the Kerberos configuration file: the java.security.krb5.conf
 * property, else the KRB5_CONFIG environment variable, else /etc/krb5.conf.
 */
public class Config {

    private final String defaultRealm;

    private Config(String defaultRealm) {
        this.defaultRealm = defaultRealm;
    }

    public static Config getInstance() throws KrbException {
        String path = System.getProperty("java.security.krb5.conf");
        if (path == null) {
            path = System.getenv("KRB5_CONFIG");
        }
        if (path == null) {
            path = "/etc/krb5.conf";
        }
        List<String> lines;
        try {
            // Only the first entry of a path list is read. For example, "a.conf:b.conf" on a
            // system whose separator is ':' reads a.conf.
            lines = Files.readAllLines(Paths.get(path.split(File.pathSeparator)[0]));
        } catch (IOException e) {
            throw new KrbException(e.toString());
        }
        String section = "";
        String realm = null;
        for (String line : lines) {
            line = line.trim();
            // After trimming, any line starting with '[' starts a new section, and a header must
            // equal "[libdefaults]" exactly to match.
            if (line.startsWith("[")) {
                section = line;
            } else if (section.equals("[libdefaults]") && line.startsWith("default_realm")) {
                int eq = line.indexOf('=');
                // The key must be exactly default_realm, so "default_realm_x = Y" is skipped. For
                // "default_realm = R" the value is R. A later match overrides an earlier one.
                if (eq > 0 && line.substring(0, eq).trim().equals("default_realm")) {
                    realm = line.substring(eq + 1).trim();
                }
            }
        }
        return new Config(realm);
    }

    public String getDefaultRealm() throws KrbException {
        // An empty value, such as "default_realm =", is refused here like a missing one.
        if (defaultRealm == null || defaultRealm.isEmpty()) {
            throw new KrbException("No default_realm in [libdefaults]");
        }
        return defaultRealm;
    }
}
