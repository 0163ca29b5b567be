package com.ibm.security.jgss;

/**
 * Switches of the GSS implementation read from system properties.
 */
public class GSSUtil {

    /**
     * Whether wrap tokens follow RFC 2478 behaviour; off unless the system
     * property com.ibm.security.jgss.rfc2478 is true.
     */
    public static boolean is2478Behavior() {
        return Boolean.getBoolean("com.ibm.security.jgss.rfc2478");
    }
}
