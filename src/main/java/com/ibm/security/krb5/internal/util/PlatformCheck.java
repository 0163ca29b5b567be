package com.ibm.security.krb5.internal.util;

/**
 * Tells whether the JVM runs on an EBCDIC platform (z/OS, OS/400).
 */
public class PlatformCheck {

    public static boolean isNativePlatform() {
        String os = System.getProperty("os.name", "");
        return os.equalsIgnoreCase("z/OS") || os.equalsIgnoreCase("OS/390")
               || os.equalsIgnoreCase("OS/400");
    }
}
