package com.ibm.security.krb5;

/**
 * Debug output of the Kerberos classes, printed to standard output when the
 * level set by the system property com.ibm.security.krb5.debug reaches the level asked.
 */
public class Krb5Debug {

    private static final int LEVEL = Integer.getInteger("com.ibm.security.krb5.debug", 0);

    private final String header;

    public Krb5Debug(String header) {
        this.header = header;
    }

    public static boolean on(int level) {
        return LEVEL >= level && LEVEL > 0;
    }

    public void out(int level, String text) {
        if (on(level)) {
            System.out.println(header + text);
        }
    }
}
